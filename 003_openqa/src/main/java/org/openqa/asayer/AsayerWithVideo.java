/*
 * Hooks a Selenium Grid remote proxy's node registration, session start and end, each forwarded
 * command, and node-unreachable events, and reports each of them as a JSON POST to external HTTP
 * services. The constructor announces the node and its capabilities. beforeSession adds Chrome
 * options and, on a Linux platform, asks in a background thread for a node to be created and
 * mapped. afterCommand turns each WebDriver command into a readable step, with a screenshot where
 * possible. afterSession submits the session video, marks the node idle and deletes Linux nodes.
 * Every call builds its own HttpClient, closes it in a finally block and only prints failures, so
 * a failed report never stops the grid flow or the superclass hook that follows.
 */
package org.openqa.asayer;

import com.aimmac23.hub.proxy.VideoProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.openqa.grid.common.RegistrationRequest;
import org.openqa.grid.common.exception.RemoteException;
import org.openqa.grid.common.exception.RemoteNotReachableException;
import org.openqa.grid.internal.Registry;
import org.openqa.grid.internal.TestSession;
import org.openqa.grid.web.servlet.handler.RequestType;
import org.openqa.grid.web.servlet.handler.SeleniumBasedRequest;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Holds no fields of its own; the only state shared across its methods is the proxy's string form
 * and the superclass's registry and remote host.
 */
public class AsayerWithVideo extends VideoProxy {

    /**
     * Runs the superclass setup first, so this proxy's string form and registry are ready, and
     * then registers the node remotely. Any failure in that step is printed and does not stop the
     * proxy from being created.
     */
    public AsayerWithVideo(RegistrationRequest request, Registry registry) {
        super(request, registry);

        // Closed in the finally block below whether or not the POST succeeds.
        HttpClient client = HttpClientBuilder.create().build();
        try {


            HttpPost request1 = new HttpPost("https://grid-api.example/dev/selenium/node/add");

            String node = this.toString();
            String hub = InetAddress.getLocalHost().getHostName();

            String caps = "";
            // the configuration is read reflectively to collect the registered capabilities
            Method method = request.getClass().getMethod("getConfiguration");
            // Reads the configuration by reflection, so a request type with no public
            // getConfiguration method, or with no public capabilities field on its result, throws
            // here. The catch block then skips the whole registration POST.
            Object conf = method.invoke(request);
            for (DesiredCapabilities cap : (Collection<DesiredCapabilities>) conf.getClass().getField("capabilities").get(conf)) {
                // Each capability appends three dash-prefixed values. Two entries, chrome/60/LINUX
                // and firefox/55/WINDOWS, give "-chrome-60-LINUX-firefox-55-WINDOWS". A missing
                // capability value is concatenated as the text "null".
                caps = caps + "-" + cap.getCapability("browserName");
                caps = caps + "-" + cap.getCapability("version");
                caps = caps + "-" + cap.getCapability("platform");
            }

            // With no capabilities the loop adds nothing and the field is sent as ALL.
            if (caps == "")
                caps = "ALL";


            // Only the epoch milliseconds of this timestamp go into the body.
            Timestamp date = new Timestamp(System.currentTimeMillis());

            String urlParameters = "{\n"
                    + "	\"node\" :\"" + node.substring(0, node.lastIndexOf(':')) + "\",\n"
                    + "	\"hub\" : \"" + hub + "\",\n"
                    + "	\"port\": \"" + node.substring(node.lastIndexOf(':') + 1) + "\",\n"
                    + "	\"user\": \"Jordan\",\n"
                    + "	\"timestamp\": " + date.getTime() + ",\n"
                    + "	\"caps\": \"" + caps + "\""
                    + "\n}";
            StringEntity params = new StringEntity(urlParameters);
            request1.addHeader("content-type", "application/json");
            request1.setEntity(params);
            // The response is neither read nor checked, so a rejected registration is not noticed
            // here.
            client.execute(request1);


        } catch (Exception ex) {
            // Catches reflection, host lookup and HTTP errors alike and only prints them.
            ex.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(client);
        }


    }

    /**
     * Adjusts the requested capabilities before the superclass hook runs. On a Linux platform it
     * also starts, without waiting for it, a thread that asks for a node to be created, maps it,
     * and marks this node as in test.
     */
    @Override
    public void beforeSession(final TestSession session) {

        // These two arguments are added to every session, whatever the requested browser.
        ChromeOptions c = new ChromeOptions();
        c.addArguments("--start-fullscreen");
        c.addArguments("--user-data-dir=c:/asayer_logs");

        // Stored under the chromeOptions key of the requested capabilities map, replacing any
        // value the client sent under that key.
        session.getRequestedCapabilities().put("chromeOptions", c);

        // String.valueOf turns a missing platform into "null", which is not LINUX. The
        // upper-casing makes "linux" and "Linux" match too.
        if (String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")) {

            // The remote calls run on this thread, so beforeSession and the superclass hook return
            // without waiting for them.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    System.out.println("Creating a linux node..");


                    // Resolved once per node creation, and it may fall back to "localhost" if the
                    // lookup fails.
                    String hub_ip = getHubIp();
                    JsonObject nodeCreateJson = new JsonObject();
                    // Removes every "blink" substring from the requested browser name before it is
                    // sent as the browser field.
                    nodeCreateJson.addProperty("browser", session.getRequestedCapabilities().get("browserName").toString().replaceAll("blink", ""));
                    nodeCreateJson.addProperty("ttl", 0);
                    nodeCreateJson.addProperty("hub_ip", hub_ip);
                    String paramsStringForNodeCreate = nodeCreateJson.toString();
                    HttpClient clientForNodeCreate = HttpClientBuilder.create().build();
                    HttpPost requestForNodeCreate = new HttpPost("https://grid-api.example/dev/selenium/node/create");
                    try {

                        StringEntity paramsForNodeCreate = new StringEntity(paramsStringForNodeCreate);

                        requestForNodeCreate.addHeader("content-type", "application/json");
                        requestForNodeCreate.setEntity(paramsForNodeCreate);
                        // If the create call fails here or below, the catch at the end skips the
                        // mapper call. The status update after that block still runs.
                        HttpResponse responseForNodeCreate = clientForNodeCreate.execute(requestForNodeCreate);

                        ResponseHandler<String> handler = new BasicResponseHandler();

                        // BasicResponseHandler throws for any status of 300 or more, so only a
                        // successful response reaches the JSON parsing.
                        String res = handler.handleResponse(responseForNodeCreate);


                        String nodeId = "";
                        JsonElement root = new JsonParser().parse(res);
                        // The node id is the top-level id field of the create response.
                        nodeId = root.getAsJsonObject().get("id").getAsString();

                        // The node IP is read from request.configuration.id of the same response.
                        // A response without that path throws and skips the mapper call.
                        String nodeIp = root.getAsJsonObject().get("request").getAsJsonObject().get("configuration").getAsJsonObject().get("id").getAsString();


                        // Pairs the new node's IP with its id. The values are concatenated into
                        // the JSON as they are.
                        String mapperParams = "{\n"
                                + "	\"ip\": \"" + nodeIp + "\",\n"
                                + "	\"id\": \"" + nodeId + "\"\n"
                                + "}";

                        HttpClient httpClientForMapper = HttpClientBuilder.create().build();
                        HttpPost requestForMapper = new HttpPost("https://grid-api.example/dev/selenium/mapper/add");

                        // A separate try, so a mapper failure is printed without affecting the
                        // create step's cleanup or the status update that follows.
                        try {

                            StringEntity paramsForMapper = new StringEntity(mapperParams);

                            requestForMapper.addHeader("content-type", "application/json");
                            requestForMapper.setEntity(paramsForMapper);
                            httpClientForMapper.execute(requestForMapper);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            HttpClientUtils.closeQuietly(httpClientForMapper);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        HttpClientUtils.closeQuietly(clientForNodeCreate);
                    }

                    // Uses the enclosing proxy's string form, not the anonymous Runnable's.
                    String node = AsayerWithVideo.this.toString();
                    // Runs whether or not the create and mapper calls succeeded. The user is the
                    // session's apikey capability, or the text "null" when it is absent.
                    updateNodeStatus(node, "ontest", String.valueOf(session.getRequestedCapabilities().get("apikey")));


                }
            });
            t.start();
        }

        super.beforeSession(session);
    }

    /**
     * Returns the body of an external request as the hub address. Any transport or protocol
     * failure, including a non-2xx status rejected by the handler, falls through to "localhost".
     */
    private String getHubIp() {

        HttpClient client = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet("https://api.ipify.org?format=text");
        try {

            HttpResponse res = client.execute(request);
            ResponseHandler<String> handler = new BasicResponseHandler();

            // The finally block still closes the client after this return value is computed.
            return handler.handleResponse(res);

        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(client);
        }

        // Reached only when one of the two catch blocks has run.
        return "localhost";

    }

    /**
     * Runs four reports in order, each in its own try: video upload, video submission with the
     * upload result, idle status, and deletion for Linux nodes. Only then does it run the
     * superclass hook, so a failed report never blocks session cleanup.
     */
    @Override
    public void afterSession(TestSession session) {


        // Looked up once more here instead of reusing a stored value, because nothing is cached
        // between calls.
        String hubIp = this.getHubIp();

        String videoParams = "{\n"
                + "	\"url\": \"http://" + hubIp + ":4444/grid/admin/HubVideoDownloadServlet?sessionId=" + session.getExternalKey() + "\",\n"
                + "	\"session_id\": \"" + session.getInternalKey() + "\"\n"
                + "}";


        HttpClient httpClientForS3 = HttpClientBuilder.create().build();
        HttpPost requestS3 = new HttpPost("https://api.video.example/dev/selenium/upload_video");

        // Stays empty if the upload fails, and the empty string is still submitted below.
        String videoUrl = "";

        try {

            StringEntity paramsS3 = new StringEntity(videoParams);

            requestS3.addHeader("content-type", "application/json");
            requestS3.setEntity(paramsS3);
            HttpResponse responseS3 = httpClientForS3.execute(requestS3);
            ResponseHandler<String> handlerForS3 = new BasicResponseHandler();
            // The whole response body is taken as the video URL.
            videoUrl = handlerForS3.handleResponse(responseS3);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClientForS3);
        }


        // Links the video URL to the external session key, while the upload above used the
        // internal key.
        String params1 = "{\n"
                + "	\"video\": \"" + videoUrl + "\",\n"
                + "	\"id\": \"" + session.getExternalKey() + "\"\n"
                + "}";

        HttpClient client = HttpClientBuilder.create().build();

        HttpPost request1 = new HttpPost("https://steps.example/submit_video");

        try {
            StringEntity params = new StringEntity(params1);
            request1.addHeader("content-type", "application/json");
            request1.setEntity(params);
            client.execute(request1);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(client);
        }


        String node = this.toString();
        // Marks the node idle with "--" as the user. updateNodeStatus identifies the node by this
        // proxy's string form.
        updateNodeStatus(node, "idle", "--");


        // Same platform test as in beforeSession, so only nodes that may have been created for
        // Linux sessions are deleted.
        if (String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")) {


            // The node is deleted by the string form of the remote host URL this proxy forwards
            // to.
            String nodeIp = this.getRemoteHost().toString();


            String paramsStringForNodeDestroy = "{\n"
                    + "	\"ip\": \"" + nodeIp + "\"\n"
                    + "}";

            HttpClient clientForNodeDestroy = HttpClientBuilder.create().build();
            HttpPost requestForNodeDestroy = new HttpPost("https://grid-api.example/dev/selenium/node/delete_node_by_ip");

            System.out.println("Deleting node");
            System.out.println(paramsStringForNodeDestroy);
            try {

                StringEntity paramsForNodeDestroy = new StringEntity(paramsStringForNodeDestroy);

                requestForNodeDestroy.addHeader("content-type", "application/json");
                requestForNodeDestroy.setEntity(paramsForNodeDestroy);
                HttpResponse responseForNodeDestroy = clientForNodeDestroy.execute(requestForNodeDestroy);
                ResponseHandler<String> handlerForNodeDestroy = new BasicResponseHandler();
                // Read only so that it can be printed. A non-2xx status throws here and is printed
                // by the catch.
                String res = handlerForNodeDestroy.handleResponse(responseForNodeDestroy);

                System.out.println(res);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                HttpClientUtils.closeQuietly(clientForNodeDestroy);
            }
        }


        // Called last, after every report has been attempted.
        super.afterSession(session);
    }

    @Override
    public void beforeCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
        super.beforeCommand(session, request, response);
    }


    /**
     * Builds a step record for each forwarded command that passes the filter: a label, the first
     * body line and a screenshot URL. It posts the record and always runs the superclass hook
     * afterwards.
     */
    @Override
    public void afterCommand(final TestSession session, HttpServletRequest request, HttpServletResponse response) {

        String label = request.getRequestURI();
        String info = "";


        // Wraps the servlet request so its request type can be checked and it can be passed to the
        // label and input helpers.
        SeleniumBasedRequest r = SeleniumBasedRequest.createFromRequest(request, getRegistry());
        String screenshotBase64 = "";
        String screenshotURL = "";

        // Skips requests whose string form contains "log" or "screenshot", and session stops. The
        // screenshot GET this method sends contains "screenshot", so it is never itself reported
        // as a step.
        if ((!request.toString().contains("log")) && (!request.toString().contains("screenshot")) && (r.getRequestType() != RequestType.STOP_SESSION)) {

            // Replaces the raw URI label with a readable command name.
            label = getLabelFromRequest(r, session);

            String input = getInputFromRequest(r);

            // Holds a JSON empty-string literal, quotes included, because it is spliced into the
            // step body without quotes.
            screenshotURL = "\"\"";
            // A new session gets no screenshot and keeps the empty-string value.
            if (!label.equals("Start New Session")) {


                HttpClient clientSC = HttpClientBuilder.create().build();
                // The screenshot is fetched by sending a WebDriver command back through the hub on
                // localhost port 4444, keyed by the external session id.
                HttpGet requestSC = new HttpGet("http://localhost:4444/wd/hub/session/" + session.getExternalKey() + "/screenshot");


                try {

                    HttpResponse screenshot = clientSC.execute(requestSC);

                    ResponseHandler<String> handlerSC = new BasicResponseHandler();
                    screenshotBase64 = handlerSC.handleResponse(screenshot);
                    JsonElement root = new JsonParser().parse(screenshotBase64);
                    // Only the value field of the screenshot response, the base64 image, is
                    // uploaded.
                    screenshotBase64 = root.getAsJsonObject().get("value").getAsString();

                    Timestamp date = new Timestamp(System.currentTimeMillis());

                    // The name is the internal key followed by the current milliseconds: key k1 at
                    // 1234 ms gives "k11234".
                    String screenshotParams = "{\n"
                            + "	\"data\": \"" + screenshotBase64 + "\",\n"
                            + "	\"name\": \"" + session.getInternalKey() + date.getTime() + "\"\n"
                            + "}";

                    HttpClient httpClientForS3 = HttpClientBuilder.create().build();
                    HttpPost requestS3 = new HttpPost("https://screenshots.example/poc/screenshot");


                    try {

                        StringEntity paramsS3 = new StringEntity(screenshotParams);

                        requestS3.addHeader("content-type", "application/json");
                        requestS3.setEntity(paramsS3);
                        HttpResponse responseS3 = httpClientForS3.execute(requestS3);

                        ResponseHandler<String> handlerForS3 = new BasicResponseHandler();
                        // Whatever the upload service returns becomes the raw JSON value of
                        // screenshot_url, so it must already be valid JSON, such as a quoted
                        // string.
                        screenshotURL = handlerForS3.handleResponse(responseS3);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        HttpClientUtils.closeQuietly(httpClientForS3);
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    HttpClientUtils.closeQuietly(clientSC);
                }
            }


            // Only label and input go through escapeQuotes. info is always empty here, and the two
            // keys are inserted as they are.
            String paramsStep = "{\n"
                    + "	\"label\": \"" + escapeQuotes(label) + "\",\n"
                    + "	\"input\": \"" + escapeQuotes(input) + "\",\n"
                    + "	\"info\": \"" + info + "\",\n"
                    + "	\"id\": \"" + session.getInternalKey() + "\",\n"
                    + "	\"ext\": \"" + session.getExternalKey() + "\",\n"
                    + "	\"screenshot_url\": " + screenshotURL + "\n"
                    + "}";

            System.out.println(paramsStep);

            HttpClient clientForStep = HttpClientBuilder.create().build();

            HttpPost request1 = new HttpPost("https://steps.example/submit_step");


            try {
                StringEntity paramsForStep = new StringEntity(paramsStep);

                request1.addHeader("content-type", "application/json");
                request1.setEntity(paramsForStep);
                clientForStep.execute(request1);


            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                HttpClientUtils.closeQuietly(clientForStep);
            }


        }
        // Runs for filtered and reported commands alike.
        super.afterCommand(session, request, response);
    }


    /**
     * Makes a string safe to place inside a JSON string literal by escaping backslashes and double
     * quotes, one character at a time. For example, a"b\c becomes a\"b\\c. Other characters,
     * control characters included, are copied unchanged.
     */
    private String escapeQuotes(String input) {

        String progress = "";

        for (int c = 0; c < input.length(); c++) {
            char ch = input.charAt(c);
            // Each input character is examined once, so the backslash added before a quote is
            // never escaped again.
            if (ch == '\\') {
                progress += "\\\\";
            } else if (ch == '\"') {
                progress += "\\\"";
            } else {
                progress += ch;
            }
        }

        return progress;
    }

    /**
     * For every RemoteNotReachableException in the list, not just the last one inserted, posts a
     * delete for this node. A list holding two such events sends two deletes. The superclass then
     * handles the events as usual.
     */
    @Override
    public void onEvent(List<RemoteException> events, RemoteException lastInserted) {

        for (RemoteException e : events) {

            if (e instanceof RemoteNotReachableException) {
                System.out.println(String.format("Node is DOWN !! %s", this));

                HttpClient client = HttpClientBuilder.create().build();
                try {


                    HttpPost request1 = new HttpPost("https://grid-api.example/dev/selenium/node/delete");

                    String node = this.toString();
                    // The hub address is looked up again for each unreachable event.
                    String hubIp = this.getHubIp();


                    // The node is identified by the proxy's full string form, port included,
                    // unlike the constructor's split node and port fields.
                    String urlParameters = "{\n"
                            + "	\"id\" :\"" + node + "\",\n"
                            + "	\"hub_ip\" :\"" + hubIp + "\"\n"
                            + "}";
                    StringEntity params = new StringEntity(urlParameters);
                    request1.addHeader("content-type", "application/json");
                    request1.setEntity(params);
                    client.execute(request1);


                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    HttpClientUtils.closeQuietly(client);
                }
            }

        }

        // Runs after every delete attempt, whether or not it succeeded.
        super.onEvent(events, lastInserted);

    }


    /**
     * Posts the given status and user for this node. The id sent is always this proxy's string
     * form.
     */
    private void updateNodeStatus(String node_id,
                                  String status,
                                  String user) {

        String node = this.toString();

        // Gson's JsonObject escapes quotes and backslashes in the values, unlike the hand-built
        // bodies elsewhere in this class.
        JsonObject nodeUpdateJson = new JsonObject();
        nodeUpdateJson.addProperty("status", status);
        nodeUpdateJson.addProperty("user", user);
        nodeUpdateJson.addProperty("id", node);
        String paramsForNodeUpdate = nodeUpdateJson.toString();

        HttpClient clientForNodeUpdate = HttpClientBuilder.create().build();
        HttpPost requestForNodeUpdate = new HttpPost("https://grid-api.example/dev/selenium/node/update");
        try {
            StringEntity paramsEntForNodeUpdate = new StringEntity(paramsForNodeUpdate);
            requestForNodeUpdate.addHeader("content-type", "application/json");
            requestForNodeUpdate.setEntity(paramsEntForNodeUpdate);
            clientForNodeUpdate.execute(requestForNodeUpdate);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(clientForNodeUpdate);
        }
    }


    /**
     * Returns the first line of a POST body, or an empty string for other methods, for an empty
     * body, or when reading fails.
     */
    private String getInputFromRequest(HttpServletRequest request) {

        String input = "";
        try {
            if (request.getMethod().equals("POST")) {
                // readLine returns null at the end of the stream, and Objects.toString turns that
                // into "".
                input = Objects.toString(request.getReader().readLine(), "");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return input;
    }

    /**
     * Checks the URI and HTTP method against the WebDriver endpoints in order, and the first match
     * wins. Exact endpoints use equals and parameterised ones use a regular expression with the
     * external key built in, where .* can span slashes. Anything unmatched falls back to a segment
     * of the URI.
     */
    private String getLabelFromRequest(HttpServletRequest request, final TestSession session) {

        // maps the WebDriver endpoint and method to a readable command name
        String label = request.toString();

        // The same path with GET gives "Get Session Capabilites" further down, so the method is
        // part of every test.
        if (request.getRequestURI().equals("/wd/hub/session") && request.getMethod().equals("POST")) {
            label = "Start New Session";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey()) && request.getMethod().equals("DELETE")) {
            label = "Quit Session";
        } else if (request.getRequestURI().equals("/wd/hub/status") && request.getMethod().equals("GET")) {
            label = "Get Status";
        } else if (request.getRequestURI().equals("/wd/hub/sessions") && request.getMethod().equals("GET")) {
            label = "Get Sessions List";
        } else if (request.getRequestURI().equals("/wd/hub/session") && request.getMethod().equals("GET")) {
            label = "Get Session Capabilites";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/timeouts") && request.getMethod().equals("GET")) {
            label = "Get Session Timeouts";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/timeouts") && request.getMethod().equals("POST")) {
            label = "Set Session Timeouts";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/url") && request.getMethod().equals("GET")) {
            label = "Get Current URL";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/url") && request.getMethod().equals("POST")) {
            label = "Open URL";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/back") && request.getMethod().equals("POST")) {
            label = "Go Back";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/forward") && request.getMethod().equals("POST")) {
            label = "Go Forward";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/refresh") && request.getMethod().equals("POST")) {
            label = "Refresh";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/title") && request.getMethod().equals("GET")) {
            label = "Get Title";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window") && request.getMethod().equals("GET")) {
            label = "Get Current Window Handle";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window") && request.getMethod().equals("POST")) {
            label = "Switch to Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window") && request.getMethod().equals("DELETE")) {
            label = "Close Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/handles") && request.getMethod().equals("GET")) {
            label = "Get Window Handles";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/frame") && request.getMethod().equals("POST")) {
            label = "Switch to Frame";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/frame/parent") && request.getMethod().equals("POST")) {
            label = "Switch to Parent Frame";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/rect") && request.getMethod().equals("GET")) {
            label = "Get Window Rect";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/rect") && request.getMethod().equals("POST")) {
            label = "Set Window Rect";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/maximize") && request.getMethod().equals("POST")) {
            label = "Maximize Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/log") && request.getMethod().equals("POST")) {
            label = "Get Logs";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/minimize") && request.getMethod().equals("POST")) {
            label = "Minimize Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/fullscreen") && request.getMethod().equals("POST")) {
            label = "Fullscreen Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/element/active") && request.getMethod().equals("GET")) {
            label = "Get Active Element";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/element") && request.getMethod().equals("POST")) {
            label = "Find Element";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/elements") && request.getMethod().equals("POST")) {
            label = "Find Elements";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/element") && request.getMethod().equals("POST")) {
            label = "Find Child Element";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/elements") && request.getMethod().equals("POST")) {
            label = "Find Child Elements";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/selected") && request.getMethod().equals("GET")) {
            label = "Is Element Selected?";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/attribute/.*") && request.getMethod().equals("GET")) {
            label = "Get Element Attribute";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/property/.*") && request.getMethod().equals("GET")) {
            label = "Get Element Property";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/css/.*") && request.getMethod().equals("GET")) {
            label = "Get Element Value of CSS Property";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/text") && request.getMethod().equals("GET")) {
            label = "Get Element Text";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/name") && request.getMethod().equals("GET")) {
            label = "Get Element Tag Name";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/rect") && request.getMethod().equals("GET")) {
            label = "Get Element Rect";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/enabled") && request.getMethod().equals("GET")) {
            label = "Is Element Enabled?";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/displayed") && request.getMethod().equals("GET")) {
            label = "Is Element Displayed?";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/equals/.*") && request.getMethod().equals("GET")) {
            label = "Element Equals";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/clear") && request.getMethod().equals("POST")) {
            label = "Clear Element";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/click") && request.getMethod().equals("POST")) {
            label = "Click Element";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/value") && request.getMethod().equals("POST")) {
            label = "Send Keys to Element";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/source") && request.getMethod().equals("GET")) {
            label = "Get Page Source";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/execute/sync") && request.getMethod().equals("POST")) {
            label = "Execute Script";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/execute/async") && request.getMethod().equals("POST")) {
            label = "Execute Async Script";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/cookie") && request.getMethod().equals("GET")) {
            label = "Get All Cookies";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/cookie/.*") && request.getMethod().equals("GET")) {
            label = "Get Named Cookie";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/cookie") && request.getMethod().equals("POST")) {
            label = "Add Cookie";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/cookie") && request.getMethod().equals("DELETE")) {
            label = "Delete All Cookies";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/cookie/.*") && request.getMethod().equals("DELETE")) {
            label = "Delete Named Cookie";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/dismiss") && request.getMethod().equals("POST")) {
            label = "Dismiss Alert";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/accept") && request.getMethod().equals("POST")) {
            label = "Accept Alert";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/text") && request.getMethod().equals("GET")) {
            label = "Get Alert Text";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/text") && request.getMethod().equals("POST")) {
            label = "Send Keys to Alert";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/credentials") && request.getMethod().equals("POST")) {
            label = "Set Alert Credentials";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/screenshot") && request.getMethod().equals("GET")) {
            label = "Take Screenshot";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/screenshot") && request.getMethod().equals("GET")) {
            label = "Take Element Screenshot";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/actions") && request.getMethod().equals("POST")) {
            label = "Make Actions";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/actions") && request.getMethod().equals("DELETE")) {
            label = "Release Actions";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/available_engines") && request.getMethod().equals("GET")) {
            label = "Get List of Available IME Engines";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/active_engines") && request.getMethod().equals("GET")) {
            label = "Get Active IME Engine";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/activated") && request.getMethod().equals("GET")) {
            label = "Is IME Activated?";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/activate") && request.getMethod().equals("POST")) {
            label = "Activate IME Engine";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/deactivate") && request.getMethod().equals("POST")) {
            label = "Deactivate IME Engine";
        } else {
            // unknown commands: capitalised command segment of the URI
            int x = 0;
            // Element URIs have two more segments, so the command segment sits further along.
            // /wd/hub/session/abc/element/e1/foo splits into ["", wd, hub, session, abc, element,
            // e1, foo], and index 7 is "foo".
            if (request.getRequestURI().contains("element")) {
                x = 7;
            } else {
                x = 5;
            }
            // Clamps the index to the last segment for short URIs. /wd/hub/foo splits into 4
            // parts, so x becomes min(5, 3) = 3 and the segment is "foo".
            x = Math.min(x, request.getRequestURI().split("/").length - 1);
            // Upper-cases the first letter of the chosen segment, so "foo" becomes "Foo".
            label = request.getRequestURI().split("/")[x].substring(0, 1).toUpperCase() + request.getRequestURI().split("/")[x].substring(1);

        }

        return label;
    }
}
