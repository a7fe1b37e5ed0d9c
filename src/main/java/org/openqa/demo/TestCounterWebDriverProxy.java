/*
 * Acts as a Selenium grid node proxy that reports the node's life and its test sessions to outside
 * HTTP services, on top of the video recording it inherits. The constructor registers the node,
 * the session hooks post session details and a video link, afterCommand posts a screenshot and a
 * step for most commands, and onEvent unregisters the node once it is unreachable. Every report
 * builds its own HttpClient, closes it in a finally block, and only prints any exception. Because
 * of that, a failed report never stops the grid hook, and each overridden hook still calls its
 * super method.
 */
package org.openqa.demo;

import com.aimmac23.hub.proxy.VideoProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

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
import org.openqa.grid.common.RegistrationRequest;
import org.openqa.grid.common.exception.RemoteException;
import org.openqa.grid.common.exception.RemoteNotReachableException;
import org.openqa.grid.internal.Registry;
import org.openqa.grid.internal.TestSession;
import org.openqa.grid.web.servlet.handler.RequestType;
import org.openqa.grid.web.servlet.handler.SeleniumBasedRequest;
import org.openqa.selenium.remote.DesiredCapabilities;

public class TestCounterWebDriverProxy extends VideoProxy {

	/**
	 * Announces the new node by posting JSON with its host, port, hub URL, a capability summary
	 * and the current time in milliseconds.
	 */
	public TestCounterWebDriverProxy(RegistrationRequest req, Registry registry) {
		super(req, registry);
		
		HttpClient httpClient = HttpClientBuilder.create().build();
		try {
			System.out.println(String.format("Node is UP !! %s", this));
			HttpPost postRequest = new HttpPost("https://node-registry.example/dev/selenium/node/add");

			String node= this.toString();
			String hub= registry.getHub().getUrl().toString();
			String caps = "";
			System.out.print("Dcaps: ");
			System.out.println(req.getConfiguration());

			// the capabilities list is read reflectively from the registration configuration
			Method getConfigurationMethod = req.getClass().getMethod("getConfiguration");  
			Object configuration = getConfigurationMethod.invoke(req); 
			// Reads the public capabilities field of the configuration object. Each entry appends
			// three dash-prefixed values, and a missing capability becomes the text null. For
			// example, firefox with no version on LINUX adds "-firefox-null-LINUX".
			for(DesiredCapabilities cap   : (Collection<DesiredCapabilities>) configuration.getClass().getField("capabilities")
					.get(configuration)) { 
				System.out.println(cap);
				caps+="-"+cap.getCapability("browserName"); 
				caps+="-"+cap.getCapability("version"); 
				caps+="-"+cap.getCapability("platform"); 
			} 
			// If the loop appended nothing, caps still holds the same empty literal, so the
			// reference comparison matches and "ALL" is sent.
			if (caps=="") caps="ALL";
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			
			
			String urlParameters ="{\n"
					+ "	\"node\" :\""+node.substring(0, node.lastIndexOf(':'))+"\",\n"
					+ "	\"hub\" : \""+hub+"\",\n"
					+ "	\"port\": \""+node.substring(node.lastIndexOf(':')+1)+"\",\n"
					+ "	\"user\": \"grid-user\",\n"
					+ "	\"timestamp\": "+timestamp.getTime()+",\n"
					+ "	\"caps\": \""+caps+"\"\n"
					+ "}";
			System.out.println(urlParameters);
			StringEntity params = new StringEntity(urlParameters);
			postRequest.addHeader("content-type", "application/json");
			postRequest.setEntity(params);
			// BasicResponseHandler throws on any status of 300 or above, so a rejected
			// registration ends up in the catch block below.
			HttpResponse response = httpClient.execute(postRequest);
			ResponseHandler<String> handler = new BasicResponseHandler();
			System.out.println(handler.handleResponse(response));

		} catch (Exception ex) {
			// Construction carries on even when registration fails, so the proxy is still created.
			ex.printStackTrace();

		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}


	}


	/**
	 * Posts the requested name, browser, platform, api key and the session's internal key. Keys
	 * absent from the request appear as the text null, because jsonEscape passes the value through
	 * String.valueOf.
	 */
	@Override
	public void beforeSession(TestSession session) {
		System.out.println("------- Before Session --------");
		System.out.println(session.toString());
		System.out.println("------------------");
		String sessionJson="{\n"
				+ "	\"name\": \""+jsonEscape(session.getRequestedCapabilities().get("name"))+"\",\n"
				+ "	\"browser\": \""+jsonEscape(session.getRequestedCapabilities().get("browserName"))+"\",\n"
				+ "	\"os\": \""+jsonEscape(session.getRequestedCapabilities().get("platform"))+"\",\n"
				+ "	\"api_key\": \""+jsonEscape(session.getRequestedCapabilities().get("apikey"))+"\",\n"
				+ "	\"id\": \""+jsonEscape(session.getInternalKey())+"\"\n"
				+ "}";
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost postRequest = new HttpPost("https://sessions.example/submit_session");
		try {
			StringEntity params = new StringEntity(sessionJson);
            postRequest.addHeader("content-type", "application/json");
            postRequest.setEntity(params);
			
			HttpResponse response = httpClient.execute(postRequest);
			ResponseHandler<String> handler = new BasicResponseHandler();
			System.out.println(handler.handleResponse(response));

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		// Runs only after the report attempt, which cannot throw out of this method.
		super.beforeSession(session);
	}

	// Escapes a value for use inside a JSON string literal
	private static String jsonEscape(Object value) {
		// Backslashes must be replaced first. Otherwise the backslashes added for quotes would be
		// doubled again. For example, a"b becomes a\"b, and null becomes "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * Posts a download link for the session's recording to the video servlet on the local hub. The
	 * link is built from the external key, and the internal key links it to the session report.
	 */
	@Override
	public void afterSession(TestSession session) {
		System.out.println("------- After Session --------");
		System.out.println(session.toString());
		System.out.println("------------------");
		String videoJson="{\n"
				+ "	\"video\": \""+jsonEscape("http://localhost:4444/grid/admin/HubVideoDownloadServlet?sessionId="+session.getExternalKey())+"\",\n"
				+ "	\"id\": \""+jsonEscape(session.getInternalKey())+"\"\n"
				+ "}";
		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost postRequest = new HttpPost("https://sessions.example/submit_video");
		try {
			StringEntity params = new StringEntity(videoJson);
			postRequest.addHeader("content-type", "application/json");
			postRequest.setEntity(params);

			HttpResponse response = httpClient.execute(postRequest);
			ResponseHandler<String> handler = new BasicResponseHandler();
			System.out.println(handler.handleResponse(response));

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		super.afterSession(session);
	}

	/**
	 * Only logs the request and response around the inherited command handling.
	 */
	@Override
	public void beforeCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
		System.out.println("------- Before Command --------");
		System.out.println(request.toString());
		System.out.println("------------------");
		super.beforeCommand(session, request, response);
		System.out.println("------------------");
		System.out.println(response.toString());
		System.out.println("------------------");
	}

	/**
	 * For each qualifying command, takes a screenshot through the hub, uploads it, and posts a
	 * step that carries the command's URI and the returned screenshot URL.
	 */
	@Override
	public void afterCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
		System.out.println("------- After Command --------");
		System.out.println(request.toString());
		System.out.println("------------------");

		String label = request.getRequestURI();
		SeleniumBasedRequest seleniumRequest = SeleniumBasedRequest.createFromRequest(request, getRegistry());
		String screenshotBase64 = "";
		// Holds two quote characters, so the step JSON gets an empty string when the upload fails.
		// Otherwise the upload response body is inserted unescaped and must itself be a JSON
		// value.
		String screenshotURL = "\"\"";
		// Skips stop-session commands, and any request whose text contains "screenshot".
		if (!request.toString().contains("screenshot") && seleniumRequest.getRequestType() != RequestType.STOP_SESSION) {
			HttpClient screenshotClient = HttpClientBuilder.create().build();
			HttpGet screenshotRequest = new HttpGet("http://localhost:4444/wd/hub/session/" + session.getExternalKey() + "/screenshot");
			try {
				HttpResponse screenshotResponse = screenshotClient.execute(screenshotRequest);
				ResponseHandler<String> screenshotHandler = new BasicResponseHandler();
				screenshotBase64 = screenshotHandler.handleResponse(screenshotResponse);
				// A WebDriver screenshot response is a JSON object whose value field holds the
				// base64 image.
				JsonElement root = new JsonParser().parse(screenshotBase64);
				screenshotBase64 = root.getAsJsonObject().get("value").getAsString();

				Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				// The upload name is the internal key followed by the time in milliseconds. For
				// example, key "abc" at 1234 gives "abc1234".
				String screenshotJson="{\n"
						+ "	\"data\": \""+jsonEscape(screenshotBase64)+"\",\n"
						+ "	\"name\": \""+jsonEscape(session.getInternalKey() + timestamp.getTime())+"\"\n"
						+ "}";

				// This nested try keeps an upload failure separate from a capture failure. Either
				// way, screenshotURL keeps its default and the step is still posted below.
				HttpClient httpClientForS3 = HttpClientBuilder.create().build();
				HttpPost requestS3 = new HttpPost("https://screenshots.example/poc/screenshot");
				try {
					StringEntity paramsS3 = new StringEntity(screenshotJson);
					requestS3.addHeader("content-type", "application/json");
					requestS3.setEntity(paramsS3);
					HttpResponse responseS3 = httpClientForS3.execute(requestS3);
					ResponseHandler<String> handlerForS3 = new BasicResponseHandler();
					screenshotURL = handlerForS3.handleResponse(responseS3);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					HttpClientUtils.closeQuietly(httpClientForS3);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				HttpClientUtils.closeQuietly(screenshotClient);
			}

			// Posted whether or not the screenshot succeeded.
			String stepJson="{\n"
					+ "	\"label\": \""+jsonEscape(label)+"\",\n"
					+ "	\"id\": \""+jsonEscape(session.getInternalKey())+"\",\n"
					+ "	\"screenshot_url\": "+screenshotURL+"\n"
					+ "}";

			HttpClient httpClientForStep = HttpClientBuilder.create().build();
			HttpPost postRequest = new HttpPost("https://sessions.example/submit_step");
			try {
				StringEntity params = new StringEntity(stepJson);
				postRequest.addHeader("content-type", "application/json");
				postRequest.setEntity(params);
				HttpResponse responseStep = httpClientForStep.execute(postRequest);
				ResponseHandler<String> handlerStep = new BasicResponseHandler();
				System.out.println(handlerStep.handleResponse(responseStep));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				HttpClientUtils.closeQuietly(httpClientForStep);
			}
		}
		super.afterCommand(session, request, response);

		System.out.println("------------------");
		System.out.println(response.toString());
		System.out.println("------------------");
	}

	/**
	 * Each RemoteNotReachableException in the list sends its own delete request, so two such
	 * events send two requests. Unlike the registration, the id here is the whole toString text,
	 * not split into host and port.
	 */
	@Override
	public void onEvent(List<RemoteException> events, RemoteException lastInserted) {
		for (RemoteException e : events) {
			if (e instanceof RemoteNotReachableException) {
				System.out.println(String.format("Node is DOWN !! %s", this));
				HttpClient httpClient = HttpClientBuilder.create().build();
				try {
					HttpPost postRequest = new HttpPost("https://node-registry.example/dev/selenium/node/delete");

					String node= this.toString();
					String urlParameters ="{\n"
							+ "	\"id\" :\""+node+"\"\n"
							+ "}";
					StringEntity params = new StringEntity(urlParameters);
					postRequest.addHeader("content-type", "application/json");
					postRequest.setEntity(params);
					HttpResponse response = httpClient.execute(postRequest);
					ResponseHandler<String> handler = new BasicResponseHandler();
					System.out.println(handler.handleResponse(response));

				} catch (Exception ex) {
					ex.printStackTrace();

				} finally {
					HttpClientUtils.closeQuietly(httpClient);
				}
			}
		}
		// Runs after every unreachable event has been reported, whether or not any request
		// succeeded.
		super.onEvent(events, lastInserted);
	}

}
