/*
 * Reports a Selenium Grid node's lifecycle to a remote HTTP API while keeping the default
 * remote-proxy behaviour. The constructor registers the node with a capability string and its
 * session capacity. beforeSession resets per-session state kept in the TestSession and marks the
 * node busy; for LINUX sessions a background thread first asks the API to create a node and
 * records its id-to-IP mapping. afterCommand records one Step per command and takes a screenshot
 * when a step fails. afterSession uploads the screenshots in batches on background threads, posts
 * the steps and a video link, and marks the node idle; for LINUX it waits for the upload threads
 * before asking for node deletion. HTTP failures are caught and printed rather than rethrown.
 */
package org.openqa.asayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.openqa.grid.common.RegistrationRequest;
import org.openqa.grid.common.exception.RemoteException;
import org.openqa.grid.common.exception.RemoteNotReachableException;
import org.openqa.grid.internal.Registry;
import org.openqa.grid.internal.TestSession;
import org.openqa.grid.selenium.proxy.DefaultRemoteProxy;
import org.openqa.grid.web.servlet.handler.RequestType;
import org.openqa.grid.web.servlet.handler.SeleniumBasedRequest;
import org.openqa.grid.web.servlet.handler.SeleniumBasedResponse;
import org.openqa.selenium.remote.DesiredCapabilities;

/*
 * Asayer proxy for selenium requests.
 */
public class AsayerProxy extends DefaultRemoteProxy {
    /**
     * Receives the node's remote-host string in afterSession when a LINUX node is torn down.
     */
    private final String DELETE_LINUX_NODE_ENDPOINT = "https://api.grid-service.example/dev/selenium/node/delete_node_by_ip";
    //TODO : Should come from request instead of constant variable
    private final int HUB_PORT = 4444;
    /**
     * Sent as a string in the create-node request built in beforeSession.
     */
    private final int LINUX_NODE_TTL = 0;
    private final String NODE_USER = "grid-user";
    private final String S3_PREFIX = "https://s3-us-west-2.amazonaws.com/run-screenshots/";
    private final String UPLOAD_SCREENSHOT_ENDPOINT = "https://api.grid-service.example/dev/screenshot/upload";
    private final String UPLOAD_SCREENSHOT_LIST_ENDPOINT = "https://api.grid-service.example/dev/screenshot/upload/list";
    private final String ADD_NODE_ENDPOINT = "https://api.grid-service.example/dev/selenium/node/add";
    private final String CREATE_NODE_ENDPOINT = "https://api.grid-service.example/dev/selenium/node/create";
    private final String SUBMIT_ALL_STEPS_ENDPOINT = "https://api.grid-service.example/dev/session/steps";
    private final String SUBMIT_STEP_ENDPOINT = "https://dashboard.grid-service.example/submit_step";
    /**
     * Largest number of screenshots sent in one upload request; uploadScreenshotsList(TestSession)
     * splits the session's list into batches of this size.
     */
    private final int SCREENSHOT_LIST_MAX_SIZE = 20;

    /**
     * Number of screenshot-upload threads that have not finished. It is incremented inside the
     * synchronized uploadScreenshotsList(List) and decremented by the thread itself while holding
     * this proxy's monitor.
     */
    private int threadsInExecution = 0;

    /**
     * Created by waitForThreads from the current thread count; upload threads count it down only
     * when it is non-null.
     */
    private CountDownLatch latch;

    /**
     * Registers the node with the API as soon as the grid creates the proxy. Any failure is
     * printed and swallowed, so the proxy is still constructed.
     */
    public AsayerProxy(RegistrationRequest request, Registry registry) {
        super(request, registry);
        
        
        // Send ADD node request to the API
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost nodeAddRequest;
        nodeAddRequest = new HttpPost(ADD_NODE_ENDPOINT);
        try {

            // The proxy's toString is used as the node identity and is split at its last colon
            // below. If it has no colon, substring(0, -1) throws, and the catch skips
            // registration.
            String node = this.toString();
            String hub = InetAddress.getLocalHost().getHostName();
            String caps = "";
            //Get capabilities string representing the node -- "firefox-50-LINUX"
            java.lang.reflect.Method getConfigurationMethod = request.getClass().getMethod("getConfiguration");
            DesiredCapabilities lastCapability = null;

            Object configuration = getConfigurationMethod.invoke(request);

            java.lang.reflect.Field capabilitiesField = configuration.getClass().getField("capabilities");

            @SuppressWarnings("unchecked")
            java.util.Collection<DesiredCapabilities> capabilities = (java.util.Collection<DesiredCapabilities>) capabilitiesField
                    .get(configuration);

            // Appends browser and version for each capability. For example, firefox/50 followed by
            // chrome/60 on LINUX gives "-firefox-50-chrome-60", and "-LINUX" is added below.
            for (DesiredCapabilities cap : capabilities) {
                caps += "-" + (cap.getCapability("browserName"));
                caps += "-" + (cap.getCapability("version"));
                lastCapability = cap;
            }

            // An empty capabilities collection leaves caps empty and the node is reported as ALL;
            // otherwise only the last capability's platform is appended.
            if(caps == ""){
                caps = "ALL";
            }else{
                // Also add the platform of the last capability
                caps += "-" + lastCapability.getCapability("platform");
            }

            java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

            //Get max available values from the node configuration
            java.lang.reflect.Field maxSessionField = configuration.getClass().getField("maxSession");
            maxSessionField.setAccessible( true );
            // maxSession is sent both as the currently available count and as the initial count.
            Integer maxSessions = (Integer) maxSessionField.get(configuration);
            System.out.println("MAxSession :::: ==== "+maxSessions);
            JSONObject json = new JSONObject();
            //Remove port number from node
            json.put("node", node.substring(0, node.lastIndexOf(':')));
            json.put("hub", hub);
            //Keep only port
            json.put("port", node.substring(node.lastIndexOf(':')+1));
            json.put("user", NODE_USER);
            json.put("timestamp", timestamp.getTime());
            json.put("available", maxSessions);
            json.put("init", maxSessions);
            json.put("caps", caps);
           
            StringEntity params = new StringEntity(json.toString());

            nodeAddRequest.addHeader("content-type", "application/json");
            nodeAddRequest.setEntity(params);

            // The response is not read; the client is closed in the finally block either way.
            httpClient.execute(nodeAddRequest);
        } catch (Exception e) {
            System.out.println("error while: " + nodeAddRequest);
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }

    }


    /**
     * Resets session state, marks the node busy (asynchronously for LINUX), then posts a Start
     * Session step at once.
     */
    @Override
    public void beforeSession(TestSession session) {
        System.out.println("== beforeSession ==");
        // need to reset for having own step counter for each session
        session.put("stepCounter", 0);
        session.put("screenshots", new Vector<Screenshot>());
        session.put("steps", new Vector<Step>());
        
        // Launch a machine if the node is LINUX
        if (String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")) {
            // Create the node in a separate thread
            Thread t = new Thread( new Runnable(){
            // Creates the node, then posts the IP mapping, then sets status "ontest". The status
            // update runs even if node creation failed, because both try blocks swallow their
            // errors.
            public void run(){
            System.out.println("Creating a linux node..");

            // Falls back to "localhost" when the public address cannot be fetched.
            String hubIp = getHubIp();
            JSONObject json = new JSONObject();

            // Any "blink" text is stripped from browserName, so "chromeblink" is sent as "chrome".
            json.put("browser", session.getRequestedCapabilities().get("browserName").toString().replaceAll("blink",""));
            json.put("ttl", String.valueOf(LINUX_NODE_TTL));
            json.put("hub_ip", hubIp);

            HttpClient httpClientForNodeCreate = HttpClientBuilder.create().build();
            HttpPost requestForNodeCreate;
            requestForNodeCreate = new HttpPost(CREATE_NODE_ENDPOINT);

            HttpClient httpClientForMapper = HttpClientBuilder.create().build();
            HttpPost requestForMapper = new HttpPost("https://api.grid-service.example/dev/selenium/mapper/add");

            try {

                StringEntity paramsForNodeCreate = new StringEntity(json.toString());

                requestForNodeCreate.addHeader("content-type", "application/json");
                requestForNodeCreate.setEntity(paramsForNodeCreate);

                HttpResponse responseForNodeCreate = httpClientForNodeCreate.execute(requestForNodeCreate);

                ResponseHandler<String> handler = new BasicResponseHandler();
                String res = handler.handleResponse(responseForNodeCreate);

                String nodeId = "";
                JsonParser jsonParser = new JsonParser();
                JsonElement root = jsonParser.parse(res);
                // Expects a response with a top-level id and request.configuration.id; the latter
                // is used as the node's IP in the mapping.
                nodeId = root.getAsJsonObject().get("id").getAsString();
                String nodeIp = root.getAsJsonObject().get("request").getAsJsonObject().get("configuration").getAsJsonObject().get("id").getAsString();

                json = new JSONObject();
                json.put("ip", nodeIp);
                json.put("id", nodeId);

                // Nested so that a mapper failure is reported separately and cannot skip closing
                // the node-create client in the outer finally.
                try {
                    StringEntity paramsForMapper = new StringEntity(json.toString());

                    requestForMapper.addHeader("content-type", "application/json");
                    requestForMapper.setEntity(paramsForMapper);

                    httpClientForMapper.execute(requestForMapper);
                } catch (Exception e) {
                    System.out.println("error while: " + requestForMapper);
                    e.printStackTrace();
                } finally {
                    HttpClientUtils.closeQuietly(httpClientForMapper);
                }

            } catch (Exception e) {
                System.out.println("error while: " + requestForNodeCreate);
                e.printStackTrace();
            } finally {
                HttpClientUtils.closeQuietly(httpClientForNodeCreate);
            }

            /* Send request to update node status on Database */

            String node = AsayerProxy.this.toString();
            updateNodeStatus(node, "ontest");

            }});
            // This thread is not counted in threadsInExecution, so waitForThreads in afterSession
            // does not wait for it.
            t.start();

        }else{

            String node = this.toString();
            // Non-LINUX sessions reuse an existing node, so the status is updated on the calling
            // thread.
            updateNodeStatus(node, "ontest");
        }

        // add step that session has started
        super.beforeSession(session);
        String label ="Start Session"; 
        String input ="";
        String info="";
        String screenshotURL="";
        
        // Sent immediately rather than queued in "steps". The external key may not be assigned
        // yet, in which case the literal "null" is sent.
        sendRequest(SUBMIT_STEP_ENDPOINT, (new Step(label,input,info,session.getInternalKey(),(session.getExternalKey()!=null?session.getExternalKey().getKey():"null"),screenshotURL)).getJSONObject());
    }

    @SuppressWarnings("unchecked")
    private void sendSteps(TestSession session) {
		System.out.println("=== sending session steps");
		
		for(Step s : (List<Step>) session.get("steps"))
			sendRequest(SUBMIT_STEP_ENDPOINT, s.getJSONObject());

		System.out.println("=== sending session steps ended");
		
	}

	/**
	 * Asks a public IP-echo service for this host's address as plain text.
	 */
	private String getHubIp() {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpGet request = new HttpGet("https://api.ipify.org?format=text");
        try {
            HttpResponse res = httpClient.execute(request);
            ResponseHandler<String> handler = new BasicResponseHandler();
            return handler.handleResponse(res);
        } catch (Exception e) {
            System.out.println("error while: " + request);
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
        // Reached only when the request or response handling threw.
        return "localhost";
    }



    /**
     * Order matters: screenshot batches are started first, steps and the video link follow, and
     * only then is the node marked idle. For LINUX, node deletion waits for the uploads.
     */
    @Override
    public void afterSession(TestSession session) {
        System.out.println("=== afterSession ===");
        uploadScreenshotsList(session);
        sendSteps(session);
        // Unlike beforeSession, this assumes the external key is set by the end of the session.
        endAsayerSession(session.getExternalKey().getKey());   
        String node = this.toString();
        updateNodeStatus(node, "idle");
        // Check if the node is LINUX, if so delete the node

        if (String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")) {
            // Blocks until the screenshot-upload threads counted so far have finished, so the node
            // is not deleted while its uploads are running.
            waitForThreads();
            // The proxy's remote host, as text, identifies the node to delete.
            String nodeIp = this.getRemoteHost().toString();

            JSONObject json = new JSONObject();
            json.put("ip", nodeIp);

            HttpClient httpClientForNodeDestroy = HttpClientBuilder.create().build();
            HttpPost requestForNodeDestroy;
            requestForNodeDestroy = new HttpPost(DELETE_LINUX_NODE_ENDPOINT);

            System.out.println("Deleting node");
            System.out.println(json.toString());

            try {

                StringEntity paramsForNodeDestroy = new StringEntity(json.toString());

                requestForNodeDestroy.addHeader("content-type", "application/json");
                requestForNodeDestroy.setEntity(paramsForNodeDestroy);

                HttpResponse responseForNodeDestroy = httpClientForNodeDestroy.execute(requestForNodeDestroy);
                ResponseHandler<String> handlerForNodeDestroy = new BasicResponseHandler();

                String res = handlerForNodeDestroy.handleResponse(responseForNodeDestroy);

                System.out.println(res);

            } catch (Exception e) {
                System.out.println("error while: " + requestForNodeDestroy);
                e.printStackTrace();
            } finally {
                HttpClientUtils.closeQuietly(httpClientForNodeDestroy);
            }

        }

        super.afterSession(session);
    }

    @Override
    public void beforeCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
        super.beforeCommand(session, request, response);
    }

    /**
     * Builds a Step from the command's label, request body and response value, and queues it in
     * "steps" for afterSession.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void afterCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
        String label = request.getRequestURI();
        SeleniumBasedRequest seleniumRequest = SeleniumBasedRequest.createFromRequest(request, getRegistry());
        // Add step to steps list
        String screenshotURL="";
       // Requests whose text contains "log" or "screenshot", and stop-session requests, produce no
       // step, but they still advance the step counter below.
       if(!request.toString().contains("log") && 
        		!request.toString().contains("screenshot") &&
        		seleniumRequest.getRequestType()!=RequestType.STOP_SESSION  
        		) {     	
    	    String input= "";
            String info="";
            label=AsayerHelper.getLabelFromRequest(seleniumRequest, session);
            input=getInputFromRequest(seleniumRequest);       	
            info=getOutputFromResponse(response);           
            if(label!="Start Session" && label!="Start New Session") {
            	screenshotURL="";
	            // Only failed steps get a screenshot, named after the current counter value; other
	            // steps keep an empty URL.
	            if(isFailedStep(response))
	            	screenshotURL=this.takeAndUploadScreenshot(session,(Integer) session.get("stepCounter"));           
            }	
            
            ((List<Step>) session.get("steps")).add( (new Step(AsayerHelper.escapeQuotes(label),input,info,session.getInternalKey(),session.getExternalKey().getKey(),screenshotURL)));
        }
       // increase step counter
       session.put("stepCounter", (Integer) session.get("stepCounter") + 1);
       // Because stepCounter advances for skipped commands too, step numbers in screenshot names
       // can have gaps.
       super.afterCommand(session, request, response);
    }

	/**
	 * A forwarded response with a non-zero status counts as failed; a response without a status
	 * field counts as passed.
	 */
	private boolean isFailedStep(HttpServletResponse response) {
		//TODO: try better way
		JSONObject json= new JSONObject(((SeleniumBasedResponse)response).getForwardedContent());
		if(json.has("status") && json.getInt("status")!=0)
			return true;
		return false;
	}

	/**
	 * Does nothing when no upload thread is running; otherwise the latch is sized to the current
	 * count and the caller waits until each thread counts down.
	 */
	private void waitForThreads() {
        if (threadsInExecution > 0) {
            try {
                synchronized (this) {
                    latch = new CountDownLatch(threadsInExecution);
                }
                latch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: 45 screenshots are sent as two batches of 20 and then a final batch of 5, each on
     * its own upload thread.
     */
    @SuppressWarnings("unchecked")
    private void uploadScreenshotsList(TestSession session) {
        List<Screenshot> screenshots = (List<Screenshot>) session.get("screenshots");
        while (screenshots.size() > SCREENSHOT_LIST_MAX_SIZE) {
            Vector<Screenshot> sublist = new Vector<Screenshot>(screenshots.subList(0, SCREENSHOT_LIST_MAX_SIZE));
            screenshots.removeAll(sublist);
            uploadScreenshotsList(sublist);
        }
        if (screenshots.size() > 0) {
            uploadScreenshotsList(screenshots);
        }
    }

    /**
     * Posts the session id with a video URL built from that id, e.g. id abc gives a file named
     * video-abc.mp4.
     */
    private void endAsayerSession(String sessionId) {
		System.out.println("=== ending asayer session");
		JSONObject json = new JSONObject();
		json.put("id", sessionId);
        json.put("video", "https://s3.eu-central-1.amazonaws.com/selenium-videos/video-" + sessionId + ".mp4");
		sendRequest("https://dashboard.grid-service.example/submit_video", json);
    }

    // upload the given screenshots in a new thread
    private synchronized void uploadScreenshotsList(final List<Screenshot> v) {
        // increase thread counter
        this.threadsInExecution++;
        // asynchronous uploading
        new Thread(new Runnable() {
            // Runs off the grid's thread, so afterSession returns without waiting unless
            // waitForThreads is called.
            public void run() {
                JSONObject json = new JSONObject();
                json.put("screenshots", v);
                System.out.println("=== uploading images: " + v.size());
                sendRequest(UPLOAD_SCREENSHOT_LIST_ENDPOINT, json);
                System.out.println("==== asynchronious upload finished");
                // Holds the proxy's monitor so that the decrement and the countdown cannot
                // interleave with waitForThreads creating the latch.
                synchronized (AsayerProxy.this) {
                    AsayerProxy.this.threadsInExecution--;
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts JSON and treats any status other than 200 as an error. The error is printed with its
     * response body, and no exception reaches the caller.
     */
    private void sendRequest(String endpoint, JSONObject json) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost request = new HttpPost(endpoint);

        try {
            StringEntity params = new StringEntity(json.toString());
            request.setEntity(params);
            request.addHeader("content-type", "application/json");
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("error " + response.getStatusLine().getStatusCode()
                        + EntityUtils.toString(response.getEntity()));
            }
            System.out.println("resp: " + EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            System.out.println("error while: " + request);
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /*
     * take screenshot of current page
     * return JSONOBJect with base64 data
     */
    private JSONObject takeScreenShot(TestSession session) {
        // Stays "{}" when the request fails, so the caller sees no "value" and records no
        // screenshot.
        String json_string = "{}";

        HttpClient screenshotClient = HttpClientBuilder.create().build();
        // Fetches the screenshot through the local hub port, which then forwards it to the node
        // running the session.
        HttpGet screenshotRequest = new HttpGet(
                "http://localhost:" + this.HUB_PORT + "/wd/hub/session/" + session.getExternalKey() + "/screenshot");
        HttpResponse screenshot = null;
        try {
            screenshot = screenshotClient.execute(screenshotRequest);
            json_string = EntityUtils.toString(screenshot.getEntity());

        } catch (Exception e) {
            System.out.println("error while: " + screenshotRequest);
            e.printStackTrace();
        } finally {
            HttpClientUtils.closeQuietly(screenshotClient);
        }
        return new JSONObject(json_string);
    }

    /**
     * Example: external key abc at step 7 gives the S3 prefix followed by abc_7.jpeg.
     */
    private String generateScreenshotURL(TestSession session,int stepNumber) {
		return this.S3_PREFIX + session.getExternalKey().getKey() + "_" + stepNumber + ".jpeg";

	}

	/**
	 * Queues the base64 image for the batch upload in afterSession and returns the URL it will
	 * have, before that upload has happened.
	 */
	@SuppressWarnings("unchecked")
	private String takeAndUploadScreenshot(TestSession session,int stepNumber) {		
        String screenshotBase64 = "";
		JSONObject jsonObj = takeScreenShot(session);
        if (jsonObj.has("value")){
            screenshotBase64 = jsonObj.getString("value");
 			((List<Screenshot>) session.get("screenshots")).add(new Screenshot(screenshotBase64, session.getExternalKey().getKey(), stepNumber));
            return generateScreenshotURL(session, stepNumber);
 		}else
 			return "";

	}

	/**
	 * Sends one delete request for each RemoteNotReachableException in the list, so repeated
	 * events cause repeated requests.
	 */
	@Override
	public void onEvent(List<RemoteException> events, RemoteException lastInserted) {
        System.out.println("== onEvent: " + events);
        for (RemoteException e : events) {
            if (e instanceof RemoteNotReachableException) {
                System.out.println(String.format("Node is DOWN !! %s", this));
                // Delete node from node list
                String node = this.toString();
                String hubIp = getHubIp();
                JSONObject json = new JSONObject();
                json.put("id", node);
                json.put("hub_ip", hubIp);
                sendRequest("https://api.grid-service.example/dev/selenium/node/delete", json);
            }
        }
        super.onEvent(events, lastInserted);
    }

    /**
     * The id sent is always this proxy's toString, the same value the constructor used for
     * registration.
     */
    private void updateNodeStatus(String node_id, String status) {
        String node = this.toString();
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("id", node);
        sendRequest("https://api.grid-service.example/dev/selenium/node/update", json);
    }

    
    
 
	/**
	 * The request body becomes the step input; a request that is not a SeleniumBasedRequest fails
	 * this cast.
	 */
	private String getInputFromRequest(HttpServletRequest request) {	
		//TODO adjust to only webdriver request
		return  ((SeleniumBasedRequest)request).getBody();
	}
	
	
	/**
	 * Returns the forwarded response's value as text, or an empty string when the value is missing
	 * or JSON null.
	 */
	private String getOutputFromResponse(HttpServletResponse response) {
		JSONObject json= new JSONObject(((SeleniumBasedResponse)response).getForwardedContent());
		return ((json.has("value") && !json.get("value").toString().equals("null")? json.get("value").toString() : ""));
	}
    
}
