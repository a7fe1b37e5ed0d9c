/*
 * Reports a video-recording grid node's lifecycle to remote HTTP services while keeping the
 * inherited video behaviour. Construction registers the node with a capability summary and its
 * session count. beforeSession marks the node busy, may request an extra Linux node in a
 * background thread, and posts a start step. afterCommand posts one step per qualifying command,
 * with an optional screenshot. afterSession publishes the video link, marks the node idle and may
 * delete a Linux node, and onEvent deletes the node record when it unregisters. Each request uses
 * its own client, closed in a finally block, and HTTP failures are printed rather than rethrown.
 */
package org.openqa.asayer;

import com.aimmac23.hub.proxy.VideoProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.openqa.grid.common.RegistrationRequest;
import org.openqa.grid.common.exception.RemoteException;
import org.openqa.grid.common.exception.RemoteUnregisterException;
import org.openqa.grid.internal.Registry;
import org.openqa.grid.internal.TestSession;
import org.openqa.grid.web.servlet.handler.RequestType;
import org.openqa.grid.web.servlet.handler.SeleniumBasedRequest;
import org.openqa.selenium.remote.DesiredCapabilities;

public class AsayerWithVideo extends VideoProxy {
	/**
	 * uploadScreenshot posts its form-encoded uploads here, and the response body becomes the
	 * step's screenshot_url.
	 */
	private final String UPLOAD_SCREENSHOT_ENDPOINT = "https://screenshots.gridservice.example/prod/uploadTEst";
	/**
	 * Every afterCommand call increments this, including commands that post no step. It is sent as
	 * the step number of each screenshot upload, so uploaded step numbers can skip values.
	 */
	private int stepCounter =0;
  public AsayerWithVideo(RegistrationRequest request, Registry registry) {
	    super(request, registry);
		HttpClient httpClient = HttpClientBuilder.create().build();
	    try {

			HttpPost request1 = new HttpPost("https://api.gridservice.example/dev/selenium/node/add");
			// The proxy's string form is split at its last colon: the part before goes out as node
			// and the part after as port, so a value ending in :5555 reports port 5555. With no
			// colon, substring(0, -1) throws and the catch below skips registration.
			String node = toString();
			String hub = InetAddress.getLocalHost().getHostName();
			String caps = "";


			// the node configuration is read reflectively to get its capabilities and maxSession
			Method getConfigurationMethod = request.getClass().getMethod("getConfiguration");
			DesiredCapabilities lastCapability=null;
			Object configuration = getConfigurationMethod.invoke(request);
			// Each capability adds -browserName-version to the summary, and the platform of the
			// last one is appended afterwards. For example, chrome 60 then firefox 55 on LINUX
			// gives -chrome-60-firefox-55-LINUX.
			for (DesiredCapabilities cap : (Collection<DesiredCapabilities>) configuration.getClass().getField("capabilities").get(configuration)) {
				caps += "-" + cap.getCapability("browserName");
				caps += "-" + cap.getCapability("version");
				lastCapability=	cap;
			}

			// A node that lists no capabilities reports ALL and never reads lastCapability, which
			// is still null in that case.
			if (caps == "") caps = "ALL";
			else{caps +="-"+ lastCapability.getCapability("platform");
				}

			Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			Field maxSessionField = configuration.getClass().getField("maxSession");
			maxSessionField.setAccessible(true);
			// Both available and init in the payload start at this value, so a node with
			// maxSession 5 registers with 5 of 5 free.
			Integer maxSessions =  (Integer) maxSessionField.get(configuration);
			System.out.println("MAxSession :::: ====" + maxSessions);
			String urlParameters = "{\n" +
					"\t\"node\" :\"" + node.substring(0, node.lastIndexOf(':')) + "\",\n" +
					"\t\"hub\" : \"" + hub + "\",\n" +
					"\t\"port\": \"" + node.substring(node.lastIndexOf(':') + 1) + "\",\n" +
					"\t\"user\": \"Jordan\",\n" +
					"\t\"timestamp\": " + timestamp.getTime() + ",\n" +
					"\t\"available\": " + maxSessions + ",\n" +
					"\t\"init\": " + maxSessions + ",\n" +
					"\t\"caps\": \"" + caps + "\"\n" +
					"}";

			StringEntity params = new StringEntity(urlParameters);
			request1.addHeader("content-type", "application/json");
			request1.setEntity(params);
			// The response is neither read nor checked; only a thrown exception counts as failure.
			httpClient.execute(request1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		stepCounter=0;
  }

	/**
	 * Runs in three steps: an optional Linux node request that does not block, the ontest status
	 * update before the inherited session setup, then a Start Session step posted to the dashboard
	 * after it.
	 */
	@Override
	public void beforeSession(TestSession session) {
		// String.valueOf turns a missing platform into the text null, which fails the check, and
		// upper-casing lets linux or Linux match.
		if(String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")){
			// A separate thread keeps node creation, and the mapper request that depends on its
			// reply, off the session-start path; its outcome is only printed.
			Thread t = new Thread(new Runnable(){

				public void run(){

					System.out.println("Creating a linux node..");
					String hubIp = getHubIp();
					JsonObject nodeCreateJson = new JsonObject();
					// Every occurrence of blink is removed from the requested browser name, and
					// ttl is sent as 0 along with the hub address from getHubIp.
					nodeCreateJson.addProperty("browser", session.getRequestedCapabilities().get("browserName").toString().replaceAll("blink",""));
					nodeCreateJson.addProperty("ttl", 0);
					nodeCreateJson.addProperty("hub_ip", hubIp);
					String paramsStringForNodeCreate = nodeCreateJson.toString();
					HttpClient httpClientForNodeCreate = HttpClientBuilder.create().build();
					HttpPost requestForNodeCreate = new HttpPost("https://api.gridservice.example/dev/selenium/node/create");
					try{
						StringEntity paramsForNodeCreate = new StringEntity(paramsStringForNodeCreate);
						requestForNodeCreate.addHeader("content-type", "application/json");
						requestForNodeCreate.setEntity(paramsForNodeCreate);
						HttpResponse responseForNodeCreate = httpClientForNodeCreate.execute(requestForNodeCreate);
						ResponseHandler<String> handler = new BasicResponseHandler();
						String res = handler.handleResponse(responseForNodeCreate);
						String nodeId="",nodeIp="";
						// The node id is the top-level id of the reply and the node address is
						// read from request.configuration.id. If either path is missing, the parse
						// throws and no mapper entry is posted.
						JsonElement root = new JsonParser().parse(res);
						nodeId=root.getAsJsonObject().get("id").getAsString();
						nodeIp=root.getAsJsonObject().get("request").getAsJsonObject().get("configuration").getAsJsonObject().get("id").getAsString();
						String mapperParams= "{\n\t\"ip\": \""+nodeIp+"\",\n\t\"id\": \""+nodeId+"\"\n}";
						HttpClient httpClientForMapper = HttpClientBuilder.create().build();
						HttpPost requestForMapper = new HttpPost("https://api.gridservice.example/dev/selenium/mapper/add");
						// The inner try stops a mapper failure from skipping its own client's
						// close, while the creation client is still closed by the outer finally.
						try{
							StringEntity paramsForMapper = new StringEntity(mapperParams);
							requestForMapper.addHeader("content-type", "application/json");
							requestForMapper.setEntity(paramsForMapper);
							httpClientForMapper.execute(requestForMapper);
						}catch(Exception e){
							e.printStackTrace();
						}finally{
							HttpClientUtils.closeQuietly(httpClientForMapper);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						HttpClientUtils.closeQuietly(httpClientForNodeCreate);
					}

				}
			});
			t.start();

		}

		String node = toString();
		updateNodeStatus(node,"ontest");


		super.beforeSession(session);
		// The start step carries empty input, info and screenshot fields. Unlike afterCommand,
		// screenshot_url is placed inside quotes here, so it arrives as an empty JSON string.
		String label = "Start Session", input= "" , info = "", screenshotURL = "";

		String paramsStep = "{\n" +
				"\t\"label\": \""+AsayerHelper.escapeQuotes(label)+"\",\n" +
				"\t\"input\": \""+AsayerHelper.escapeQuotes(input)+"\",\n" +
				"\t\"info\": \""+ info+"\",\n" +
				"\t\"id\": \""+session.getInternalKey()+"\",\n" +
				"\t\"ext\": \""+session.getExternalKey()+"\",\n" +
				"\t\"screenshot_url\": \""+screenshotURL+"\"\n" +
				"}";
		System.out.println(paramsStep);
		HttpClient httpClientForStep = HttpClientBuilder.create().build();
		HttpPost request1 = new HttpPost("https://dashboard.gridservice.example/submit_step");
		try{
			StringEntity paramsForStep = new StringEntity(paramsStep);
			request1.addHeader("content-type", "application/json");
			request1.setEntity(paramsForStep);
			// The dashboard reply is read only to print it; a status of 300 or more makes
			// BasicResponseHandler throw, which the catch prints.
			HttpResponse responseStep = httpClientForStep.execute(request1);
			ResponseHandler<String> handlerStep = new BasicResponseHandler();
			String resStep = handlerStep.handleResponse(responseStep);
			System.out.println(resStep);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			HttpClientUtils.closeQuietly(httpClientForStep);
		}

	}

	/**
	 * Returns the body of a plain-text GET to an external address service as the hub address.
	 * BasicResponseHandler throws a ClientProtocolException for a status of 300 or more, so an
	 * error status falls through to the localhost default, just as a network failure does.
	 */
	private String getHubIp(){
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpGet request = new HttpGet("https://api.ipify.org?format=text");
		try{
			HttpResponse res = httpClient.execute(request);
			ResponseHandler<String> handler = new BasicResponseHandler();
			return handler.handleResponse(res);
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		return "localhost";

	}

	/**
	 * Steps run in a fixed order: ask for the hub-hosted video to be uploaded, pass the returned
	 * link to the dashboard, mark the node idle, delete a Linux node after a pause, and only then
	 * run the inherited afterSession.
	 */
	@Override
  public void afterSession(TestSession session) {
      String hubIp =getHubIp();
      // The video is addressed on this hub's port 4444 download servlet by the external session
      // key, while session_id carries the internal key.
      String videoParams = "{\n" +
				"\t\"url\": \"http://"+hubIp+":4444/grid/admin/HubVideoDownloadServlet?sessionId="+session.getExternalKey()+"\",\n" +
				"\t\"session_id\": \""+session.getInternalKey()+"\"\n" +
				"}";
      HttpClient httpClientForS3 = HttpClientBuilder.create().build();
      HttpPost requestS3 = new HttpPost("https://api.gridservice.example/dev/selenium/upload_video");
      // This stays empty if the upload request fails, and the dashboard post below still goes out
      // with that empty value; otherwise the reply body is used verbatim as the link.
      String videoUrl ="";
      try{
	      StringEntity paramsS3 = new StringEntity(videoParams);
	      requestS3.addHeader("content-type", "application/json");
	      requestS3.setEntity(paramsS3);
	      HttpResponse responseS3 = httpClientForS3.execute(requestS3);
	      ResponseHandler<String> handlerForS3 = new BasicResponseHandler();
	      videoUrl = handlerForS3.handleResponse(responseS3);
      }catch(Exception e){
	e.printStackTrace();
      }finally{
	HttpClientUtils.closeQuietly(httpClientForS3);
      }



      String params1= "{\n\t\"video\": \""+videoUrl+"\",\n\t\"id\": \""+session.getExternalKey()+"\"\n}";
      HttpClient httpClient = HttpClientBuilder.create().build();
      HttpPost request1 = new HttpPost("https://dashboard.gridservice.example/submit_video");
      try{
	StringEntity params = new StringEntity(params1);
	request1.addHeader("content-type", "application/json");
	request1.setEntity(params);
	httpClient.execute(request1);
      }catch (Exception e) {
	e.printStackTrace();
      }finally{
	HttpClientUtils.closeQuietly(httpClient);
      }

		String node = toString();
		updateNodeStatus(node,"idle");

		// This is the same platform test as beforeSession, so only sessions that asked for Linux
		// delete the node.
		if(String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")){

		try{
			// Blocks the session-ending thread for 10 seconds before deleting; an interruption is
			// printed and deletion goes ahead at once.
			Thread.sleep(10000);
		}catch (InterruptedException e) {
    	e.printStackTrace();
  	}

			// The node to delete is named by its remote host's string form.
			String nodeIp = getRemoteHost().toString();
			String paramsStringForNodeDestroy = "{\n\t\"ip\": \""+nodeIp+"\"\n}";
			HttpClient httpClientForNodeDestroy = HttpClientBuilder.create().build();
			HttpPost requestForNodeDestroy = new HttpPost("https://api.gridservice.example/dev/selenium/node/delete_node_by_ip");
			System.out.println("Deleting node");

			System.out.println(paramsStringForNodeDestroy);


			try{

					StringEntity paramsForNodeDestroy = new StringEntity(paramsStringForNodeDestroy);
					requestForNodeDestroy.addHeader("content-type", "application/json");
					requestForNodeDestroy.setEntity(paramsForNodeDestroy);
					HttpResponse responseForNodeDestroy = httpClientForNodeDestroy.execute(requestForNodeDestroy);
					ResponseHandler<String> handlerForNodeDestroy = new BasicResponseHandler();
					String res = handlerForNodeDestroy.handleResponse(responseForNodeDestroy);
					System.out.println(res);
				}catch (Exception e) {
				e.printStackTrace();
			}finally{
				HttpClientUtils.closeQuietly(httpClientForNodeDestroy);
			}

		}

    super.afterSession(session);
  }

  /**
   * Only prints the request before handing it to the inherited handler.
   */
  @Override
  public void beforeCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
    System.out.println("== beforeCommand Video ==");

    System.out.println(request);
    super.beforeCommand(session, request, response);
  }

  /**
   * Counts the command, then posts a step for it unless it is filtered out, and calls the
   * inherited afterCommand last.
   */
  @Override
  public void afterCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
		stepCounter++;
    String label = request.getRequestURI();
    String input="", info ="";
    // The raw servlet request is wrapped in the grid's request type so its request type and body
    // can be examined.
    SeleniumBasedRequest seleniumRequest = SeleniumBasedRequest.createFromRequest(request, getRegistry());
    String screenshotURL ="";
    // Requests whose string form contains log or screenshot, and stop-session requests, post no
    // step, although the counter above has already advanced for them.
    if(!request.toString().contains("log") && !request.toString().contains("screenshot") && !(seleniumRequest.getRequestType() == RequestType.STOP_SESSION)){
      label = AsayerHelper.getLabelFromRequest(seleniumRequest,session);
			// Input is the first body line of a POST, or empty for other methods.
			input = getInputFromRequest(seleniumRequest);

			// screenshot_url is inserted into the payload without surrounding quotes, so this
			// default is a literal pair of quotes, giving an empty JSON string; an upload reply
			// replaces it verbatim.
			screenshotURL = "\"\"";
			if(label != "Start Session"){
				screenshotURL=uploadScreenshot(session,screenshotURL);
			}


      // Label and input pass through AsayerHelper.escapeQuotes, while info and the session keys
      // are inserted as they are.
      String paramsStep = "{\n" +
              "\t\"label\": \""+AsayerHelper.escapeQuotes(label)+"\",\n" +
              "\t\"input\": \""+AsayerHelper.escapeQuotes(input)+"\",\n" +
              "\t\"info\": \""+ info+"\",\n" +
              "\t\"id\": \""+session.getInternalKey()+"\",\n" +
              "\t\"ext\": \""+session.getExternalKey()+"\",\n" +
              "\t\"screenshot_url\": "+screenshotURL+"\n" +
              "}";
      System.out.println(paramsStep);
      HttpClient httpClientForStep = HttpClientBuilder.create().build();
      HttpPost request1 = new HttpPost("https://dashboard.gridservice.example/submit_step");
      try{
        StringEntity paramsForStep = new StringEntity(paramsStep);
        request1.addHeader("content-type", "application/json");
        request1.setEntity(paramsForStep);
        httpClientForStep.execute(request1);
      }catch (Exception e) {
        e.printStackTrace();
      }finally{
        HttpClientUtils.closeQuietly(httpClientForStep);
      }

    }
    super.afterCommand(session, request, response);
  }

		/**
		 * Fetches the session's screenshot, then posts it as a form with the external session key
		 * and the current step counter. Returns the upload reply body, or the passed-in default if
		 * either request or the session key lookup throws.
		 */
		private String uploadScreenshot(TestSession session, String screenshotURL){
			  HttpClient screenshotClient = HttpClientBuilder.create().build();
      	// The screenshot is read back through this same host on port 4444, addressed by the
      	// external session key.
      	HttpGet screenshotRequest = new HttpGet("http://localhost:4444/wd/hub/session/" + session.getExternalKey() + "/screenshot");
			try{
				HttpResponse screenshot = screenshotClient.execute(screenshotRequest);
				ResponseHandler<String> handlerSC = new BasicResponseHandler();
				// The whole response body is forwarded unparsed as the screenshot field.
				String screenshotBase64 = handlerSC.handleResponse(screenshot);
				HttpClient httpClientForS3 = HttpClientBuilder.create().build();
				HttpPost requestS3 = new HttpPost(UPLOAD_SCREENSHOT_ENDPOINT);
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("screenshot", screenshotBase64));
                params.add(new BasicNameValuePair("sessionId",session.getExternalKey().getKey()));
            params.add(new BasicNameValuePair("step",stepCounter+""));
            System.out.println("robin Video =============================================================>");
            System.out.println(params);

				requestS3.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
				// The inner try closes the upload client even when the upload fails, while the
				// outer finally closes the fetch client.
				try{
					requestS3.addHeader("content-type", "application/x-www-form-urlencoded");
					HttpResponse responseS3 = httpClientForS3.execute(requestS3);
					ResponseHandler<String> handlerForS3 = new BasicResponseHandler();
					screenshotURL = handlerForS3.handleResponse(responseS3);

				}catch (Exception e) {
			  	e.printStackTrace();
				}finally{
					HttpClientUtils.closeQuietly(httpClientForS3);
				}
		}catch (Exception e) {
			  e.printStackTrace();
			}finally{
				HttpClientUtils.closeQuietly(screenshotClient);
			}
			System.out.println(screenshotURL);
			return screenshotURL;
		}

  /**
   * Every RemoteUnregisterException in the list, not only the newest, triggers a delete request
   * naming this node by its full string form and the hub address; the inherited onEvent runs after
   * the loop.
   */
  @Override
  public void onEvent(List<RemoteException> eventList, RemoteException lastInsertedElement) {
    for (RemoteException e : eventList) {
      if (e instanceof RemoteUnregisterException) {
        System.out.println(String.format("Node is DOWN !! %s", this));
        HttpClient httpClient = HttpClientBuilder.create().build();
        try{
          HttpPost request1 = new HttpPost("https://api.gridservice.example/dev/selenium/node/delete");
          String node = toString();
          String hubIp = getHubIp();
		  String urlParameters = "{\n" +
				  "\t\"id\" :\""+node+"\",\n" +
				  "\t\"hub_ip\" :\""+hubIp+"\"\n" +
				  "}";
		  StringEntity params = new StringEntity(urlParameters);
		  request1.addHeader("content-type", "application/json");
		  request1.setEntity(params);
		  HttpResponse resS = httpClient.execute(request1);

		  ResponseHandler<String> handler = new BasicResponseHandler();
		  String res = handler.handleResponse(resS);
		  System.out.println(res);
        }
        catch (Exception e1) {
		  e1.printStackTrace();
        }
        finally {
          HttpClientUtils.closeQuietly(httpClient);
        }
      }
    }
		super.onEvent(eventList, lastInsertedElement);
  }

	/**
	 * Posts the given status with this proxy's full string form as id, the same form onEvent uses
	 * for deletion; the callers shown pass ontest and idle.
	 */
	private void updateNodeStatus(String node_id, String status){
		String node = toString();
		String paramsForNodeUpdate = "{\n\t\"status\": \""+status+"\",\n\t\"id\": \""+node+"\"\n}";
		HttpClient httpClientForNodeUpdate = HttpClientBuilder.create().build();
		HttpPost requestForNodeUpdate = new HttpPost("https://api.gridservice.example/dev/selenium/node/update");
		try{
			StringEntity paramsEntForNodeUpdate = new StringEntity(paramsForNodeUpdate);
			requestForNodeUpdate.addHeader("content-type", "application/json");
			requestForNodeUpdate.setEntity(paramsEntForNodeUpdate);
			httpClientForNodeUpdate.execute(requestForNodeUpdate);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			HttpClientUtils.closeQuietly(httpClientForNodeUpdate);
		}
	}


	/**
	 * Only POST bodies are read, and only their first line. Objects.toString maps the null of an
	 * empty body to an empty string, and a read error is printed and gives an empty result.
	 */
	private String getInputFromRequest(HttpServletRequest request) {
		String input = "";
		try {
			if (request.getMethod().equals("POST")) {
				input = Objects.toString(request.getReader().readLine(), "");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return input;
	}
}
