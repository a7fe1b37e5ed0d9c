/*
 * A Selenium Grid remote proxy that reports node lifecycle and command traffic to external HTTP
 * services. When constructed, it posts the node's host, port, hub host name and a summary of its
 * capabilities to a node registry. Before a session it adds Chrome arguments and, for Linux
 * requests, starts a background thread that asks a node service to create a node, maps the new
 * node's address to its id, and marks this node as in test. After a session it marks the node idle
 * and, for Linux, asks for the node to be deleted by address. After most commands it works out a
 * readable label and the input, fetches and uploads a screenshot through the hub, and posts a step
 * record. Each outbound call builds its JSON by string concatenation, uses its own HttpClient
 * closed in a finally block, and prints and swallows exceptions before the grid callback goes on
 * to the superclass.
 */
package org.openqa.asayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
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
import org.openqa.grid.selenium.proxy.DefaultRemoteProxy;
import org.openqa.grid.web.servlet.handler.RequestType;
import org.openqa.grid.web.servlet.handler.SeleniumBasedRequest;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Grid proxy whose lifecycle hooks each make their own HTTP calls and then hand off to
 * DefaultRemoteProxy. The class holds no fields, so the hooks share no state except this proxy's
 * string form and the session's capabilities.
 */
public class AsayerProxy extends DefaultRemoteProxy {


    /**
     * Registers the node with the registry as soon as the grid builds the proxy. The superclass
     * constructor runs first, so toString and the request configuration are ready. A failed
     * registration only prints a stack trace, and the proxy is still created.
     */
    public AsayerProxy(RegistrationRequest request, Registry registry) {
        super(request, registry);
        HttpClient httpClient = HttpClientBuilder.create().build();
        try {
            HttpPost request1 = new HttpPost("https://nodes-api.example/dev/selenium/node/add");


            String node = this.toString();
            String hub = InetAddress.getLocalHost().getHostName();

            String caps = "";
            // getConfiguration is found by reflection and its public "capabilities" field is read
            // the same way. If either is missing, the exception goes to the catch below and no
            // registration is sent.
            Method getConfigurationMethod = request.getClass().getMethod("getConfiguration");
            Object configuration = getConfigurationMethod.invoke(request);
            // Each capability adds three dash-prefixed values. For browserName chrome, version 70
            // and platform LINUX this gives "-chrome-70-LINUX". A missing key is concatenated as
            // "null".
            for(DesiredCapabilities cap : (Collection<DesiredCapabilities>)configuration.getClass().getField("capabilities").get(configuration)){
                caps += "-"+ cap.getCapability("browserName");
                caps += "-"+ cap.getCapability("version");
                caps += "-"+ cap.getCapability("platform");
            }
            // With no capabilities the loop never runs, caps is still the initial empty literal,
            // and it becomes "ALL".
            if(caps == "")  caps = "ALL";

            // Only getTime is used, so the registry gets epoch milliseconds as a bare JSON number.
            java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
            String urlParameters =  "{\n" +
                    "\t\"node\" :\"" + node.substring(0, node.lastIndexOf(':')) +"\",\n" +
                    "\t\"hub\" : \"" + hub+"\",\n" +
                    "\t\"port\": \"" + node.substring(node.lastIndexOf(':') + 1 )+"\",\n" +
                    "\t\"user\": \"demo_user\",\n" +
                    "\t\"timestamp\": " + timestamp.getTime() +",\n" +
                    "\t\"caps\": \"" +caps+ "\"\n"+
                    "}";
            StringEntity params =new StringEntity(urlParameters);
            request1.addHeader("content-type", "application/json");
            request1.setEntity(params);
            // The registry's response is not read; the finally block closes the client.
            httpClient.execute(request1);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }


    /**
     * Adds chromeOptions to every session, whatever browser was requested. For Linux sessions it
     * also provisions a node on a separate thread. It does not wait for that thread, so
     * super.beforeSession runs at once.
     */
    public void beforeSession(TestSession session) {
        ChromeOptions c = new ChromeOptions();
        c.addArguments("--start-fullscreen");
        c.addArguments("--user-data-dir=c:/asayer_logs");
        session.getRequestedCapabilities().put("chromeOptions", c);
        // String.valueOf turns a missing platform into "null", so only platforms that match LINUX
        // in any letter case start the thread.
        if(String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX") ){
        // The node create, mapper and status calls run on this thread, so the grid's session setup
        // is not held up by three network round trips.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Creating a linux node..");
                // Falls back to "localhost" if the public IP lookup fails.
                String hubIp = getHubIp();
                // Removes "blink" from the browser name, so "chromeblink" is sent as "chrome". The
                // ttl is fixed at 0. A missing browserName throws here, before any request is
                // made, and ends the thread.
                String paramsStringForNodeCreate = "{" +
                        "\"browser\": \"" + session.getRequestedCapabilities().get("browserName").toString().replaceAll("blink", "") + "\"," +
                        "\"ttl\":0," +
                        "\"hub_ip\": \"" + hubIp + "\"}";

                HttpClient httpClientForNodeCreate = HttpClientBuilder.create().build();
                HttpPost requestForNodeCreate = new HttpPost("https://nodes-api.example/dev/selenium/node/create");
                try {
                    StringEntity paramsForNodeCreate = new StringEntity(paramsStringForNodeCreate);
                    requestForNodeCreate.addHeader("content-type", "application/json");
                    requestForNodeCreate.setEntity(paramsForNodeCreate);
                    HttpResponse responseForNodeCreate = httpClientForNodeCreate.execute(requestForNodeCreate);
                    ResponseHandler<String> handler = new BasicResponseHandler();
                    // BasicResponseHandler throws on a status of 300 or more. The outer catch then
                    // skips the mapper call.
                    String res = handler.handleResponse(responseForNodeCreate);
                    String nodeId = "";
                    JsonElement root = new JsonParser().parse(res);
                    // The node id comes from the top-level "id". The node's address comes from
                    // request.configuration.id in the same response. If either path is absent, an
                    // exception skips the mapper call.
                    nodeId = root.getAsJsonObject().get("id").getAsString();
                    String nodeIp = root.getAsJsonObject().get("request").getAsJsonObject().get("configuration").getAsJsonObject().get("id").getAsString();
                    String mapperParams = "{\n" +
                            "\t\"ip\": \"" + nodeIp + "\",\n" +
                            "\t\"id\": \"" + nodeId + "\"\n" +
                            "}";

                    // Separate client and try block, so a failed mapper call is only printed and
                    // the create client is still closed in the outer finally.
                    HttpClient httpClientForMapper = HttpClientBuilder.create().build();
                    HttpPost requestForMapper = new HttpPost("https://nodes-api.example/dev/selenium/mapper/add");
                    try {
                        StringEntity paramsForMapper = new StringEntity(mapperParams);
                        requestForMapper.addHeader("content-type", "application/json");
                        requestForMapper.setEntity(paramsForMapper);
                        httpClientForMapper.execute(requestForMapper);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        HttpClientUtils.closeQuietly(httpClientForMapper);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    HttpClientUtils.closeQuietly(httpClientForNodeCreate);
                }
                // Runs after both try blocks, so the node is marked "ontest" even when creation or
                // mapping failed. The user sent is the session's "apikey" capability, which
                // becomes "null" when absent.
                String node = AsayerProxy.this.toString();
                AsayerProxy.this.updateNodeStatus(node, "ontest", String.valueOf(session.getRequestedCapabilities().get("apikey")));
            }

        });  //assign the runnable to the thread
        t.start();
        }
        super.beforeSession(session);

    }

    /**
     * Asks a public IP lookup service for this host's address as plain text. Any transport error
     * or a status of 300 or more (which BasicResponseHandler turns into a ClientProtocolException)
     * falls through to "localhost".
     */
    private String getHubIp(){
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet("https://api.ipify.org?format=text");
        try {
            HttpResponse res = httpClient.execute(request);
            ResponseHandler<String> handler = new BasicResponseHandler();
            return handler.handleResponse(res);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
        return "localhost";
    }
    /**
     * Every session end marks the node "idle" with user "--" before anything else. For sessions
     * that requested Linux, it also asks the node service to delete the node. super.afterSession
     * runs last.
     */
    public void afterSession(TestSession session) {
        String node = this.toString();
        this.updateNodeStatus(node, "idle", "--");
        if(String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")){

            String nodeIp = this.getRemoteHost().toString();
            String paramsStringForNodeDestroy = "{\n" +
                    "\t\"ip\": \"" + nodeIp + "\"\n" +
                    "}";

            HttpClient httpClientForNodeDestroy = HttpClientBuilder.create().build();
            HttpPost requestForNodeDestroy = new HttpPost("https://nodes-api.example/dev/selenium/node/delete_node_by_ip");
            System.out.println("Deleting node");

            System.out.println(paramsStringForNodeDestroy);
            try {
                StringEntity paramsForNodeDestroy = new StringEntity(paramsStringForNodeDestroy);
                requestForNodeDestroy.addHeader("content-type", "application/json");
                requestForNodeDestroy.setEntity(paramsForNodeDestroy);
                HttpResponse responseForNodeDestroy = httpClientForNodeDestroy.execute(requestForNodeDestroy);
                ResponseHandler<String> handlerForNodeDestroy = new BasicResponseHandler();
                // The deletion response is only printed. A status of 300 or more throws and lands
                // in the catch.
                String res = handlerForNodeDestroy.handleResponse(responseForNodeDestroy);
                System.out.println(res);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpClientUtils.closeQuietly(httpClientForNodeDestroy);
            }
        }
        super.afterSession(session);
    }

    /**
     * Adds nothing to the superclass. All recording happens after the command.
     */
    public void beforeCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
             super.beforeCommand(session, request, response);
    }

    /**
     * Records each command as a step once the node has answered. Requests whose string form
     * mentions "log" or "screenshot", and stop-session requests, are passed straight to the
     * superclass with nothing posted.
     */
    public void afterCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {

        // Only kept for skipped requests; every recorded step gets its label from
        // getLabelFromRequest.
        String label = request.getRequestURI() ;
        String info = "";
        // Wraps the raw request so its request type can be checked. The wrapper is also what gets
        // passed to the label and input helpers.
        SeleniumBasedRequest seleniumRequest = SeleniumBasedRequest.createFromRequest(request, getRegistry());
        String screenshotBase64 = "";
        String screenshotURL = "";
        if (request.toString().contains("log") ||  request.toString().contains("screenshot")|| seleniumRequest.getRequestType() == RequestType.STOP_SESSION) {

        } else {
            label = getLabelFromRequest(seleniumRequest, session);
            String input = getInputFromRequest(seleniumRequest);
            // screenshotURL goes into the step body without quotes. This default is therefore the
            // JSON empty string, and a successful upload's response text replaces it as it comes.
            screenshotURL = "\"\"";
            // New-session steps are posted without a screenshot.
            if (!label.equals("Start New Session")) {
                HttpClient screenshotClient = HttpClientBuilder.create().build();
                // The screenshot is fetched through a hub assumed to be on localhost port 4444,
                // using the client-facing external session key.
                HttpGet screenshotRequest = new HttpGet("http://localhost:4444/wd/hub/session/"+session.getExternalKey()+"/screenshot");
                try{
                    HttpResponse screenshot = screenshotClient.execute(screenshotRequest);
                    ResponseHandler<String> handlerSC= new BasicResponseHandler();
                String responseSC = handlerSC.handleResponse(screenshot);
                JsonElement root = new JsonParser().parse(responseSC);
                // The WebDriver screenshot response carries the base64 image in "value". A missing
                // field throws, and the outer catch keeps the empty default URL.
                screenshotBase64 = root.getAsJsonObject().get("value").getAsString();
                java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
                    // The upload name is the internal key followed directly by epoch milliseconds.
                    // For key "abc" and time 1234 it is "abc1234".
                    String screenshotParams = "{\n" +
                        "\t\"data\": \"" + screenshotBase64 + "\",\n" +
                                "\t\"name\": \"" + session.getInternalKey() + timestamp.getTime() +"\"\n" +
                        "}";
                    // The upload has its own try block, so an upload failure keeps the default URL
                    // while the step is still posted below.
                    HttpClient httpClientForS3 = HttpClientBuilder.create().build();
                    HttpPost requestS3 = new HttpPost("https://screenshots-api.example/poc/screenshot");
                    try {
                        StringEntity paramsS3 = new StringEntity(screenshotParams);
                        requestS3.addHeader("content-type", "application/json");
                        requestS3.setEntity(paramsS3);
                        HttpResponse responseS3 = httpClientForS3.execute(requestS3);
                        ResponseHandler<String> handlerForS3 = new BasicResponseHandler();
                        screenshotURL =  handlerForS3.handleResponse(responseS3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        HttpClientUtils.closeQuietly(httpClientForS3);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                } finally {
                    HttpClientUtils.closeQuietly(screenshotClient);
                }
            }
            // Only label and input go through escapeQuotes. info is always empty, and the session
            // keys are inserted as they are.
            String paramsStep = "{\n" +
                    "\t\"label\": \"" + escapeQuotes(label) +"\",\n" +
                    "\t\"input\": \"" + escapeQuotes(input) +"\",\n" +
                    "\t\"info\": \""+ info +"\",\n" +
                    "\t\"id\": \"" + session.getInternalKey() +"\",\n" +
                    "\t\"ext\": \"" + session.getExternalKey() +"\",\n" +
                    "\t\"screenshot_url\": "+ screenshotURL +"\n" +
                    "}";
            System.out.println(paramsStep);
            HttpClient httpClientForStep = HttpClientBuilder.create().build();
            HttpPost request1 = new HttpPost("https://steps.example/submit_step");
            try {
                StringEntity paramsForStep = new StringEntity(paramsStep);
                request1.addHeader("content-type", "application/json");
                request1.setEntity(paramsForStep);
                // Sent whether or not a screenshot was taken. The response is ignored.
                httpClientForStep.execute(request1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                HttpClientUtils.closeQuietly(httpClientForStep);
            }

        }
        super.afterCommand(session, request, response);
    }

    /**
     * Escapes each backslash and double quote so the text can sit inside a JSON string. For a"b\c
     * it returns a\"b\\c. All other characters, control characters included, are copied unchanged.
     */
    private String escapeQuotes(String input){
        String progress = "";
        for(int c = 0; c<input.length(); c++ ){
            char ch = input.charAt(c);
            if(ch == '\\'){
                progress += "\\\\";
            }else if (ch == '"'){
                 progress += "\\\"";
            } else {
                progress += ch;
            }
        }
        return progress;
    }


    /**
     * Each RemoteNotReachableException in the list sends its own delete request, with a fresh hub
     * IP lookup. Two such events mean two deletes. Other exception types only reach the
     * superclass.
     */
    public void onEvent(List<RemoteException> events, RemoteException lastInserted) {

        for (RemoteException e : events) {
            if (e instanceof RemoteNotReachableException) {
                System.out.println(String.format("Node is DOWN !! %s", this));
                //Node is unavailable
                HttpClient httpClient = HttpClientBuilder.create().build();
                try {
                    HttpPost request1 = new HttpPost("https://nodes-api.example/dev/selenium/node/delete");
                    String node = this.toString();
                    String hubIp = getHubIp();
                    // The node is identified by this proxy's full string form plus the hub's
                    // public address, or "localhost" if the lookup failed.
                    String urlParameters =  "{\n" +
                            "\t\"id\" :\"" + node +"\",\n" +
                            "\t\"hub_ip\" :\"" + hubIp +"\"\n"+
                            "}";
                    StringEntity params =new StringEntity(urlParameters);
                    request1.addHeader("content-type", "application/json");
                    request1.setEntity(params);
                    httpClient.execute(request1);

                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    HttpClientUtils.closeQuietly(httpClient);
                }
            }
        }

        super.onEvent(events, lastInserted);
    }



    /**
     * Posts a status change to the node registry. The id in the body is always this proxy's own
     * string form. Errors are printed and swallowed, so callers carry on either way.
     */
    private void updateNodeStatus(String node_id, String status, String user){
        String node = this.toString();
        String paramsForNodeUpdate = "{\n" +
                "\t\"status\": \""+ status +"\",\n" +
                "\t\"user\": \"" + user + "\",\n" +
                "\t\"id\": \"" + node + "\"\n" +
                "}";

        HttpClient httpClientForNodeUpdate = HttpClientBuilder.create().build();
        HttpPost requestForNodeUpdate = new HttpPost("https://nodes-api.example/dev/selenium/node/update");
        try {
            StringEntity paramsEntForNodeUpdate = new StringEntity(paramsForNodeUpdate);
            requestForNodeUpdate.addHeader("content-type", "application/json");
            requestForNodeUpdate.setEntity(paramsEntForNodeUpdate);
            httpClientForNodeUpdate.execute(requestForNodeUpdate);
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClientForNodeUpdate);
        }
    }

    /**
     * Returns the first line of a POST body, or "" for other methods, an empty body (readLine
     * gives null) or a read error. A multi-line body is cut to its first line.
     */
    private String getInputFromRequest(HttpServletRequest request){
        String input = "";
        try {
            if(request.getMethod().equals("POST")) {
                input = Objects.toString(request.getReader().readLine(), "");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return input;
    }

    /**
     * Maps a WebDriver request to a readable label by testing URI and HTTP method in order; the
     * first match wins. Fixed paths use equals. Paths with an element id or cookie name use a
     * regex in which ".*" matches any text, even an empty one or one with slashes. For example,
     * GET ".../cookie/sid" fails the exact "/cookie" test and matches "Get Named Cookie". The
     * session's external key is part of every pattern, so requests for another session fall to the
     * last branch. If nothing matches, the label is built from one path segment.
     */
    private String getLabelFromRequest(HttpServletRequest request, TestSession session){
        String label = request.toString();
        if(request.getRequestURI().equals("/wd/hub/session") && request.getMethod().equals("POST")){
            label = "Start New Session";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()) && request.getMethod().equals("DELETE")){
            label = "Quit Session";
        }else  if (request.getRequestURI().equals("/wd/hub/status") && request.getMethod().equals("GET")){
            label = "Get Status";
        }else  if (request.getRequestURI().equals("/wd/hub/sessions") && request.getMethod().equals("GET")){
            label = "Get Sessions List";
        }else  if (request.getRequestURI().equals("/wd/hub/session") && request.getMethod().equals("GET")){
            label = "Get Session Capabilites";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/timeouts") && request.getMethod().equals("GET")){
            label = "Get Session Timeouts";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/timeouts") && request.getMethod().equals("POST")){
            label = "Set Session Timeouts";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/url") && request.getMethod().equals("GET")){
            label = "Get Current URL";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/url") && request.getMethod().equals("POST")){
            label = "Open URL";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/back") && request.getMethod().equals("POST")){
            label = "Go Back";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/forward") && request.getMethod().equals("POST")){
            label = "Go Forward";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/refresh") && request.getMethod().equals("POST")){
            label = "Refresh";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/title") && request.getMethod().equals("GET")){
            label = "Get Title";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window") && request.getMethod().equals("GET")){
            label = "Get Current Window Handle";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window") && request.getMethod().equals("POST")){
            label = "Switch to Window";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window") && request.getMethod().equals("DELETE")){
            label = "Close Window";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window/handles") && request.getMethod().equals("GET")){
            label = "Get Window Handles";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/frame") && request.getMethod().equals("POST")){
            label = "Switch to Frame";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/frame/parent") && request.getMethod().equals("POST")){
            label = "Switch to Parent Frame";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window/rect") && request.getMethod().equals("GET")){
            label = "Get Window Rect";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window/rect") && request.getMethod().equals("POST")){
            label = "Set Window Rect";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window/maximize") && request.getMethod().equals("POST")){
            label = "Maximize Window";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/log") && request.getMethod().equals("POST")){
            label = "Get Logs";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window/minimize") && request.getMethod().equals("POST")){
            label = "Minimize Window";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/window/fullscreen") && request.getMethod().equals("POST")){
            label = "Fullscreen Window";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/element/active") && request.getMethod().equals("GET")){
            label = "Get Active Element";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/element") && request.getMethod().equals("POST")){
            label = "Find Element";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/elements") && request.getMethod().equals("POST")){
            label = "Find Elements";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/element") && request.getMethod().equals("POST")){
            label = "Find Child Element";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/elements") && request.getMethod().equals("POST")){
            label = "Find Child Elements";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/selected") && request.getMethod().equals("GET")){
            label = "Is Element Selected?";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/attribute/.*") && request.getMethod().equals("GET")){
            label = "Get Element Attribute";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/property/.*") && request.getMethod().equals("GET")){
            label = "Get Element Property";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/css/.*") && request.getMethod().equals("GET")){
            label = "Get Element Value of CSS Property";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/text") && request.getMethod().equals("GET")){
            label = "Get Element Text";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/name") && request.getMethod().equals("GET")){
            label = "Get Element Tag Name";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/rect") && request.getMethod().equals("GET")){
            label = "Get Element Rect";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/enabled") && request.getMethod().equals("GET")){
            label = "Is Element Enabled?";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/displayed") && request.getMethod().equals("GET")){
            label = "Is Element Displayed?";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/equals/.*") && request.getMethod().equals("GET")){
            label = "Element Equals";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/clear") && request.getMethod().equals("POST")){
            label = "Clear Element";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/click") && request.getMethod().equals("POST")){
            label = "Click Element";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/value") && request.getMethod().equals("POST")){
            label = "Send Keys to Element";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/source") && request.getMethod().equals("GET")){
            label = "Get Page Source";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/execute/sync") && request.getMethod().equals("POST")){
            label = "Execute Script";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/execute/async") && request.getMethod().equals("POST")){
            label = "Execute Async Script";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/cookie") && request.getMethod().equals("GET")){
            label = "Get All Cookies";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/cookie/.*") && request.getMethod().equals("GET")){
            label = "Get Named Cookie";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/cookie") && request.getMethod().equals("POST")){
            label = "Add Cookie";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/cookie") && request.getMethod().equals("DELETE")){
            label = "Delete All Cookies";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/cookie/.*") && request.getMethod().equals("DELETE")){
            label = "Delete Named Cookie";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/alert/dismiss") && request.getMethod().equals("POST")){
            label = "Dismiss Alert";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/alert/accept") && request.getMethod().equals("POST")){
            label = "Accept Alert";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/alert/text") && request.getMethod().equals("GET")){
            label = "Get Alert Text";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/alert/text") && request.getMethod().equals("POST")){
            label = "Send Keys to Alert";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/alert/credentials") && request.getMethod().equals("POST")){
            label = "Set Alert Credentials";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/screenshot") && request.getMethod().equals("GET")){
            label = "Take Screenshot";
        }else  if (request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/screenshot") && request.getMethod().equals("GET")){
            label = "Take Element Screenshot";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/actions") && request.getMethod().equals("POST")){
            label = "Make Actions";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/actions") && request.getMethod().equals("DELETE")){
            label = "Release Actions";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/ime/available_engines") && request.getMethod().equals("GET")){
            label = "Get List of Available IME Engines";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/ime/active_engines") && request.getMethod().equals("GET")){
            label = "Get Active IME Engine";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/ime/activated") && request.getMethod().equals("GET")){
            label = "Is IME Activated?";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/ime/activate") && request.getMethod().equals("POST")){
            label = "Activate IME Engine";
        }else  if (request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/ime/deactivate") && request.getMethod().equals("POST")){
            label = "Deactivate IME Engine";
        }else{
            // Fall back to the command segment of the URI, capitalized
            int x = 5;
            // Element URIs have two more segments before the command. For
            // "/wd/hub/session/K/element/E/foo" the split gives eight parts and index 7 is "foo".
            if(request.getRequestURI().contains("element")){
                x = 7;
            }
            // Caps the index at the last part that split returns. For "/wd/hub/session/K/print",
            // six parts give min(5, 5) = 5, which is "print", and the label becomes "Print".
            x = Math.min(x, request.getRequestURI().split("/").length - 1);
            label = (request.getRequestURI().split("/")[x].substring(0, 1)).toUpperCase() + request.getRequestURI().split("/")[x].substring(1);
        }
        return label;
    }
}
