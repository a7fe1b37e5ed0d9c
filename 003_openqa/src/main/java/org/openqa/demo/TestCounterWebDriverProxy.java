/*
 * Reports a Selenium Grid node's lifecycle and its test sessions to external HTTP services by
 * hooking into the proxy callbacks. On creation, the proxy posts the node's host, port, hub URL
 * and a capability summary. When the node is unreachable, it posts a delete. Around each session
 * it posts session metadata and a video link, and after most commands it captures a screenshot
 * through the hub, uploads it and posts a step record carrying the returned URL. Each call builds
 * its own client, closes it in a finally block and prints failures instead of throwing them, so
 * the superclass hooks still run. The session's internal key ties the session, video and step
 * records together.
 */
package org.openqa.demo;

import com.aimmac23.hub.proxy.VideoProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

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
	 * Reporting runs after super so the proxy is fully built first; every failure, including
	 * reflection and HTTP errors, is caught and printed, so construction never fails because of
	 * it.
	 */
	public TestCounterWebDriverProxy(RegistrationRequest request, Registry registry) {
		super(request, registry);
		HttpClient httpClient = HttpClientBuilder.create().build();
		try {

			System.out.println(String.format("Node is UP !! %s", this));
			HttpPost post = new HttpPost("https://nodes.example/dev/selenium/node/add");
			// The address is split at the last colon: a string ending in "host:5555" gives node
			// "host" and port "5555". With no colon, substring(0, -1) throws and the catch block
			// skips the post.
			String node = this.toString();
			String hub = registry.getHub().getUrl().toString();
			String caps = "";

			System.out.print("Dcaps: ");
			System.out.println(request.getConfiguration());
			// the capabilities list is read from the configuration's public field via reflection
			Method getConfigurationMethod = request.getClass().getMethod("getConfiguration");
			Object configuration = getConfigurationMethod.invoke(request);
			// getField only finds public fields, so a missing or non-public "capabilities" field
			// throws into the catch and no registration is posted.
			for (DesiredCapabilities cap : (Collection<DesiredCapabilities>) configuration.getClass().getField("capabilities").get(configuration)) {
				System.out.println(cap);
				// Each capability adds three dash-prefixed segments, so browser firefox, version
				// 52 and platform LINUX give "-firefox-52-LINUX"; an absent capability appears as
				// "null".
				caps += "-" + cap.getCapability("browserName");
				caps += "-" + cap.getCapability("version");
				caps += "-" + cap.getCapability("platform");
			}

			// With no capabilities the loop never reassigns caps, so it still holds the same
			// interned literal and the summary becomes ALL.
			if ("" == caps) {
				caps = "ALL";
			}

			// Only the epoch-millisecond value is sent, as a bare JSON number.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			// The JSON is built by hand; string values go through jsonString so quotes and control
			// characters are escaped.
			String urlParameters =
				"{\n" +
				"	\"node\" :" + jsonString(node.substring(0, node.lastIndexOf(':'))) + ",\n" +
				"	\"hub\" : " + jsonString(hub) + ",\n"+
				"	\"port\": " + jsonString(node.substring(node.lastIndexOf(':') + 1)) + ",\n" +
				"	\"user\": \"Jordan\",\n" +
				"	\"timestamp\": " + timestamp.getTime() + ",\n" +
				"	\"caps\": " + jsonString(caps) + "\n" +
				"}";

			System.out.println(urlParameters);

			StringEntity params = new StringEntity(urlParameters);
			post.addHeader("content-type", "application/json");
			post.setEntity(params);

			HttpResponse httpResponse =  httpClient.execute(post);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for any status of 300 or above, so an error reply
			// reaches the catch block instead of being printed as a body.
			System.out.println(responseHandler.handleResponse(httpResponse));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

	@Override public void beforeSession(TestSession session) {
		System.out.println("------- Before Session --------");
		System.out.println(session.toString());
		System.out.println("------------------");

		// Values come from the client's requested capabilities; a missing key such as apikey is
		// sent as the string "null", not as JSON null.
		String body =
			"{\n" +
			"	\"name\": " + jsonString(session.getRequestedCapabilities().get("name")) + ",\n" +
			"	\"browser\": " + jsonString(session.getRequestedCapabilities().get("browserName")) + ",\n" +
			"	\"os\": " + jsonString(session.getRequestedCapabilities().get("platform")) + ",\n" +
			"	\"api_key\": " + jsonString(session.getRequestedCapabilities().get("apikey")) + ",\n" +
			"	\"id\": " + jsonString(session.getInternalKey()) + "\n" +
			"}";

		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost("https://reports.example/submit_session");
		StringEntity params;
		try {
			params = new StringEntity(body);
			post.addHeader("content-type", "application/json");
			post.setEntity(params);
			HttpResponse httpResponse =  httpClient.execute(post);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			System.out.println(responseHandler.handleResponse(httpResponse));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}

		// The report is sent before the superclass hook, so a slow endpoint delays the
		// superclass's session setup.
		super.beforeSession(session);
	}

	@Override public void afterSession(TestSession session) {
		System.out.println("------- After Session --------");
		System.out.println(session.toString());
		System.out.println("------------------");

		// The video link uses the external key, the WebDriver session id, while "id" uses the
		// internal key so this record matches the one posted in beforeSession.
		String body =
			"{\n" +
			"	\"video\": " + jsonString("http://localhost:4444/grid/admin/HubVideoDownloadServlet?sessionId=" + session.getExternalKey()) + ",\n" +
			"	\"id\": " + jsonString(session.getInternalKey()) + "\n" +
			"}";

		HttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost post = new HttpPost("https://reports.example/submit_video");
		StringEntity params;
		try {
			params = new StringEntity(body);
			post.addHeader("content-type", "application/json");
			post.setEntity(params);
			HttpResponse httpResponse =  httpClient.execute(post);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			System.out.println(responseHandler.handleResponse(httpResponse));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}

		super.afterSession(session);
	}

	/**
	 * Only logs the request and response around the superclass hook; no reporting happens here.
	 */
	@Override public void beforeCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
		System.out.println("------- Before Command --------");
		System.out.println(request.toString());
		System.out.println("------------------");
		super.beforeCommand(session, request, response);
		System.out.println("------------------");
		System.out.println(response.toString());
		System.out.println("------------------");
	}

	/**
	 * The whole event list is scanned, not just lastInserted, so each RemoteNotReachableException
	 * in it sends its own delete post, and duplicates send repeats.
	 */
	@Override public void onEvent(List<RemoteException> events, RemoteException lastInserted) {
		for (RemoteException e : events) {
			if (e instanceof RemoteNotReachableException) {
				System.out.println(String.format("Node is DOWN !! %s", this));
				HttpClient httpClient = HttpClientBuilder.create().build();
				try {
					HttpPost post = new HttpPost("https://nodes.example/dev/selenium/node/delete");
					String node = this.toString();
					String urlParameters =
						"{\n" +
						"	\"id\" :" + jsonString(node) + "\n" +
						"}";
					StringEntity params = new StringEntity(urlParameters);
					post.addHeader("content-type", "application/json");
					post.setEntity(params);

					HttpResponse httpResponse =  httpClient.execute(post);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					System.out.println(responseHandler.handleResponse(httpResponse));

				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					HttpClientUtils.closeQuietly(httpClient);
				}
			}
		}
		// The superclass still receives every event after the delete posts.
		super.onEvent(events, lastInserted);
	}

	@Override public void afterCommand(TestSession session, HttpServletRequest request, HttpServletResponse response) {
		System.out.println("------- After Command --------");
		System.out.println(request.toString());
		System.out.println("------------------");

		// The step label is the raw request path, for example a URL or click command under the
		// session.
		String label = request.getRequestURI();
		SeleniumBasedRequest seleniumRequest = SeleniumBasedRequest.createFromRequest(request, getRegistry());
		String screenshotBase64 = "";
		// This value is inserted into the step JSON without jsonString, so it starts as a JSON
		// empty-string literal, and the upload reply replaces it as-is.
		String screenshotURL = "\"\"";
		// Skipped when the request's string form mentions "screenshot" or the command ends the
		// session; otherwise a step is always posted, even if capture or upload failed.
		if (!request.toString().contains("screenshot") && seleniumRequest.getRequestType() != RequestType.STOP_SESSION) {
			HttpClient screenshotClient = HttpClientBuilder.create().build();
			HttpGet screenshotRequest = new HttpGet("http://localhost:4444//wd/hub/session/" + session.getExternalKey() + "/screenshot");
			try {
				HttpResponse screenshotResponse =  screenshotClient.execute(screenshotRequest);
				ResponseHandler<String> screenshotHandler = new BasicResponseHandler();
				screenshotBase64 = screenshotHandler.handleResponse(screenshotResponse);
				// Under the WebDriver protocol the screenshot reply wraps the base64 image in its
				// "value" field.
				JsonElement root = new JsonParser().parse(screenshotBase64);
				screenshotBase64 = root.getAsJsonObject().get("value").getAsString();

				Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				// The upload name is the internal key followed by the millisecond time, so key
				// "ab12" at 1000 gives "ab121000".
				String screenshotParams =
					"{\n" +
					"	\"data\": " + jsonString(screenshotBase64) + ",\n" +
					"	\"name\": " + jsonString(session.getInternalKey() + timestamp.getTime()) + "\n" +
					"}";

				HttpClient httpClientForS3 = HttpClientBuilder.create().build();
				HttpPost requestS3 = new HttpPost("https://screenshots.example/poc/screenshot");
				// The nested try keeps an upload failure from skipping the step post;
				// screenshotURL then stays an empty string.
				try {
					StringEntity paramsS3 = new StringEntity(screenshotParams);
					requestS3.addHeader("content-type", "application/json");
					requestS3.setEntity(paramsS3);
					HttpResponse responseS3 =  httpClientForS3.execute(requestS3);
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

			String paramsStep =
				"{\n" +
				"	\"label\": " + jsonString(label) + ",\n" +
				"	\"id\": " + jsonString(session.getInternalKey()) + ",\n" +
				"	\"screenshot_url\": " + screenshotURL + "\n" +
				"}";

			HttpClient httpClientForStep = HttpClientBuilder.create().build();
			HttpPost post = new HttpPost("https://reports.example/submit_step");
			StringEntity paramsForStep;
			try {
				paramsForStep = new StringEntity(paramsStep);
				post.addHeader("content-type", "application/json");
				post.setEntity(paramsForStep);
				HttpResponse responseStep =  httpClientForStep.execute(post);
				ResponseHandler<String> handlerStep = new BasicResponseHandler();
				System.out.println(handlerStep.handleResponse(responseStep));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				HttpClientUtils.closeQuietly(httpClientForStep);
			}
		}
		// The superclass runs after the step post, so reporting latency is added to every command.
		super.afterCommand(session, request, response);

		System.out.println("------------------");
		System.out.println(response.toString());
		System.out.println("------------------");
	}

	/**
	 * String.valueOf turns null into "null", and JsonPrimitive.toString wraps the text in quotes
	 * with escaping, so a"b becomes "a\"b".
	 */
	private static String jsonString(Object value) {
		return new JsonPrimitive(String.valueOf(value)).toString();
	}
}
