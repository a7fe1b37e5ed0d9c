package org.openqa.asayer;

import com.aimmac23.hub.proxy.VideoProxy;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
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

public class AsayerProxy extends VideoProxy {
	
	public AsayerProxy(RegistrationRequest request, Registry registry) {
        super(request, registry);
        // Register this node with the node service
        HttpClient httpClient = HttpClientBuilder.create().build();
        try {
	        
	        HttpPost request1 = new HttpPost("https://nodes-api.example/dev/selenium/node/add");
	        
	        String node = toString();
	        String hub = InetAddress.getLocalHost().getHostName(); 
	        // the capabilities are read from the request's configuration via reflection
	    	Method getConfigurationMethod = request.getClass().getMethod("getConfiguration");
			Object configurationObj = getConfigurationMethod.invoke(request);
			String caps = "";
			@SuppressWarnings("unchecked")
			Collection<DesiredCapabilities> capabilities = (Collection<DesiredCapabilities>) configurationObj.getClass().getField("capabilities").get(configurationObj);
			for(DesiredCapabilities cap : capabilities){
				caps += "-"+cap.getCapability("browserName");
				caps += "-"+cap.getCapability("version");
				caps += "-"+cap.getCapability("platform");
			}
			if(caps==""){
				caps="ALL";
			}
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
	        String urlParameters = "{\n" + 
					"	\"node\" :\""+node.substring(0,node.lastIndexOf(':'))+"\",\n"+
					"	\"hub\" : \""+hub+"\",\n"+
					"	\"port\": \""+node.substring(node.lastIndexOf(':')+1)+"\",\n"+
					"	\"user\": \"Tamsin\",\n"+
					"	\"timestamp\": "+timestamp.getTime()+",\n"+
					"	\"caps\": \""+caps+"\"\n"+
					"}";
			
	        StringEntity params = new StringEntity(urlParameters);
	        request1.addHeader("content-type", "application/json");
	        request1.setEntity(params);
	        httpClient.execute(request1);
	        
        } catch(Exception e) {
        	e.printStackTrace();
        	
        } finally {
        	HttpClientUtils.closeQuietly(httpClient);
        }
    }
	
	@Override
	public void beforeSession(TestSession session) {
		// Request Start information:
		String params = "{\n" + 
				"	\"name\": "+toJsonString(session.getRequestedCapabilities().get("name"))+",\n"+
				"	\"browser\": "+toJsonString(session.getRequestedCapabilities().get("browserName"))+",\n"+
				"	\"os\": "+toJsonString(session.getRequestedCapabilities().get("platform"))+",\n"+
				"	\"api_key\": "+toJsonString(session.getRequestedCapabilities().get("apikey"))+",\n"+
				"	\"id\": "+toJsonString(session.getInternalKey())+"\n"+
				"}";
		
		 HttpClient httpClient = HttpClientBuilder.create().build();

	     HttpPost request = new HttpPost("https://sessions-api.example/submit_session");
	     try {
		     StringEntity params1 = new StringEntity(params);
		     request.addHeader("content-type", "application/json");
		     request.setEntity(params1);
		     httpClient.execute(request);
	     } catch (Exception e) {
	    	 
	    	 e.printStackTrace();
         } finally {
	    	 HttpClientUtils.closeQuietly(httpClient);
         }
		
		
		
		if(String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")) {
			// Request a new Linux node
			String paramsStringForNodeCreate = "{\n" + 
					"	\"browser\": "+toJsonString(session.getRequestedCapabilities().get("browserName"))+"\n"+
					"}";
			
			HttpClient httpClientForNodeCreate = HttpClientBuilder.create().build();

		     HttpPost requestForNodeCreate = new HttpPost("https://nodes-api.example/dev/selenium/node/create");
		     try {
			     StringEntity paramsForNodeCreate = new StringEntity(paramsStringForNodeCreate);
			     requestForNodeCreate.addHeader("content-type", "application/json");
			     requestForNodeCreate.setEntity(paramsForNodeCreate);
			     httpClientForNodeCreate.execute(requestForNodeCreate);
			  
		     } catch (Exception e) {
		    	 
		    	 e.printStackTrace();
	         } finally {
		    	 HttpClientUtils.closeQuietly(httpClientForNodeCreate);
	         }
		}
	        
		
		//Update node status to ontest
	
		String node = toString();
		updateNodeStatus(node,"ontest",String.valueOf(session.getRequestedCapabilities().get("apikey")));
		// beforeSession Original method
		super.beforeSession(session);
	}

	@Override
	public void afterSession(TestSession session) {
		
			   // Upload the session video
			   String videoParams = "{\n" +
						"	\"url\": \"http://grid-hub.example/grid/admin/HubVideoDownloadServlet?sessionId="+session.getExternalKey()+"\",\n"+
						"	\"session_id\": \""+session.getInternalKey()+"\"\n"+
						"}";
				 HttpClient httpClientForS3 = HttpClientBuilder.create().build();
				 String videoUrl = "";
			     HttpPost requestS3 = new HttpPost("https://nodes-api.example/dev/selenium/upload_video");
			     try {
				     StringEntity paramsS3 = new StringEntity(videoParams);
				     requestS3.addHeader("content-type", "application/json");
				     requestS3.setEntity(paramsS3);
				     HttpResponse responseS3 = httpClientForS3.execute(requestS3);
				     ResponseHandler<String> handlerForS3 = new BasicResponseHandler();
				     videoUrl = handlerForS3.handleResponse(responseS3);       
				  
			     } catch (Exception e) {
			    	 
			    	 e.printStackTrace();
		         } finally {
			    	 HttpClientUtils.closeQuietly(httpClientForS3);
		         }
		    
			   
			// Request Finish information:
				String params = "{\n" +
						"	\"video\": \""+videoUrl+"\",\n"+
						"	\"id\": \""+session.getInternalKey()+"\"\n"+
						"}";
						 HttpClient httpClient = HttpClientBuilder.create().build();
	
					     HttpPost request = new HttpPost("https://sessions-api.example/submit_video");
					     try {
						     StringEntity params1 = new StringEntity(params);
						     request.addHeader("content-type", "application/json");
						     request.setEntity(params1);
						     httpClient.execute(request);
						  
					     } catch (Exception e) {
					    	 
					    	 e.printStackTrace();
				         } finally {
					    	 HttpClientUtils.closeQuietly(httpClient);
				         }
		
	
				

				 //Update node status to idle
		  
		  String node = toString();
		  updateNodeStatus(node,"idle","--");

		 
		// afterSession original method
		
		super.afterSession(session);
		
	}
	
	
	@Override
	public void beforeCommand(TestSession session, HttpServletRequest request,HttpServletResponse response) {
		// beforeCommand Original method
		super.beforeCommand(session, request, response);
		
		
	}
	
	
	@Override
	public void afterCommand(TestSession session, HttpServletRequest request,HttpServletResponse response) {
		String label = request.getRequestURI();
		String info = "";
		SeleniumBasedRequest helper = SeleniumBasedRequest.createFromRequest(request, getRegistry());
		String screenshotBase64 = "";
		String screenshotURL = "";
		if(!request.toString().contains("screenshot") && helper.getRequestType()!=RequestType.STOP_SESSION){
			
			label = getLabelFromRequest(request, session);
			screenshotURL = "\"\"";
			if(label!="Start Session"){
				
				HttpClient screenshotClient = HttpClientBuilder.create().build();
				
			    HttpGet screenshotRequest = new HttpGet("http://localhost:4444/"+"/wd/hub/session/"+session.getExternalKey()+"/screenshot");
			    try {
			    	HttpResponse screenshot = screenshotClient.execute(screenshotRequest);
				    ResponseHandler<String> handlerSC = new BasicResponseHandler();
				    screenshotBase64 = handlerSC.handleResponse(screenshot);
				  //JSON from String to Object
				 	  JsonElement root = new JsonParser().parse(screenshotBase64);
				 	  screenshotBase64 = root.getAsJsonObject().get("value").getAsString();
				 		
				 	  
					   // Upload the screenshot
						Timestamp timestamp = new Timestamp(System.currentTimeMillis());
						String screenshotParams = "{\n" +
								"	\"data\": \""+screenshotBase64+"\",\n"+
								"	\"name\": \""+session.getInternalKey()+timestamp.getTime()+"\"\n"+
								"}";
						 HttpClient httpClientForS3 = HttpClientBuilder.create().build();
					     HttpPost requestS3 = new HttpPost("https://screenshots-api.example/poc/screenshot");
					     try {
						     StringEntity paramsS3 = new StringEntity(screenshotParams);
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
					     
			        }catch (Exception e) {
			            e.printStackTrace();
			        } finally {
			            HttpClientUtils.closeQuietly(screenshotClient);
			        }
			}
			
			
		
			
		// Request Finish information:
			String paramsStep = "{\n" +
					"	\"label\": "+toJsonString(label)+",\n"+
					"	\"info\": "+toJsonString(info)+",\n"+
					"	\"id\": "+toJsonString(session.getInternalKey())+",\n"+
					"	\"screenshot_url\": "+screenshotURL+"\n"+
					"}";
					 HttpClient httpClientForStep = HttpClientBuilder.create().build();

				     HttpPost request1 = new HttpPost("https://sessions-api.example/submit_step");
				     try {
					     StringEntity paramsForStep = new StringEntity(paramsStep);
					     request1.addHeader("content-type", "application/json");
					     request1.setEntity(paramsForStep);
					     httpClientForStep.execute(request1);
				     
					     new BasicResponseHandler();
					    
				     } catch (Exception e) {
				    	 
				    	 e.printStackTrace();
			         } finally {
				    	 HttpClientUtils.closeQuietly(httpClientForStep);
			         }
			
		}
		
		// Linux nodes are destroyed after the command that ends the session
		
		if(helper.getRequestType()==RequestType.STOP_SESSION && String.valueOf(session.getRequestedCapabilities().get("platform")).toUpperCase().equals("LINUX")) {
				
		//Request Destroy (Trash) the Instance:
			String nodeIp = getRemoteHost().toString();
			String paramsStringForNodeDestroy = "{\n" + 
				"	\"nodeUrl\": \""+nodeIp+"\"\n" 
				+ "}";
			
			HttpClient httpClientForNodeDestroy = HttpClientBuilder.create().build();

		     HttpPost requestForNodeDestroy = new HttpPost("https://nodes-api.example/dev/selenium/node/destroy");
		     try {
			     StringEntity paramsForNodeDestroy = new StringEntity(paramsStringForNodeDestroy);
			     requestForNodeDestroy.addHeader("content-type", "application/json");
			     requestForNodeDestroy.setEntity(paramsForNodeDestroy);

			     httpClientForNodeDestroy.execute(requestForNodeDestroy);  
			     new BasicResponseHandler();
			  
		     } catch (Exception e) {
		    	 
		    	 e.printStackTrace();
	         } finally {
		    	 HttpClientUtils.closeQuietly(httpClientForNodeDestroy);
	         }
	        
		}
		
		// afterCommand Original method
		super.afterCommand(session, request, response);
     
	}

	@Override
	public void onEvent(List<RemoteException> events, RemoteException lastInserted) {
		for (RemoteException e : events) {
            if (e instanceof RemoteNotReachableException) {
                System.out.println(String.format("Node is DOWN !! %s", this));
                HttpClient httpClient = HttpClientBuilder.create().build();
                try {
        	        
        	        HttpPost request1 = new HttpPost("https://nodes-api.example/dev/selenium/node/delete");
        	        
        	        String node = toString();
        	        String urlParameters = "{\n" + 
        					"	\"id\" :\""+node+"\"\n"+
        					"}";
        	      
        	        StringEntity params = new StringEntity(urlParameters);
        	        request1.addHeader("content-type", "application/json");
        	        request1.setEntity(params);
        	        httpClient.execute(request1);
                }catch(Exception e1){
                	e1.printStackTrace();
                } finally {
                	HttpClientUtils.closeQuietly(httpClient);
                }
            }
		}
		super.onEvent(events, lastInserted);
	}
	
	private void updateNodeStatus(String node_id,String status,String user){
		
		String node = toString();
		String paramsForNodeUpdate = "{\n" + 
				"	\"status\": "+toJsonString(status)+",\n"+
				"	\"user\": "+toJsonString(user)+",\n"+
				"	\"id\": "+toJsonString(node)+"\n"+
				"}";
				 HttpClient httpClientForNodeUpdate = HttpClientBuilder.create().build();

			     HttpPost requestForNodeUpdate = new HttpPost("https://nodes-api.example/dev/selenium/node/update");
			     try {
				     StringEntity paramsEntForNodeUpdate = new StringEntity(paramsForNodeUpdate);
				     requestForNodeUpdate.addHeader("content-type", "application/json");
				     requestForNodeUpdate.setEntity(paramsEntForNodeUpdate);
				     httpClientForNodeUpdate.execute(requestForNodeUpdate);
				  
			     } catch (Exception e) {
			    	 
			    	 e.printStackTrace();
		         } finally {
			    	 HttpClientUtils.closeQuietly(httpClientForNodeUpdate);
		         }
		
	}
	
	private static String toJsonString(Object value) {
		return new JsonPrimitive(String.valueOf(value)).toString();
	}
	
	private String getLabelFromRequest(HttpServletRequest request, TestSession session){
		String label = request.toString();
		if(request.getRequestURI().equals("/wd/hub/session")){
			label = "Start Session";
		} else if(request.getRequestURI().matches("/wd/hub/session/"+session.getExternalKey()+"/element/.*/click")) {
			label = "Click";
		} else if(request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/element")){
			 try{
				 BufferedReader reader = request.getReader();
				 JsonElement root = new JsonParser().parse(reader.readLine());
				 String using = root.getAsJsonObject().get("using").getAsString();
				 String value = root.getAsJsonObject().get("value").getAsString();
				 if(value.indexOf('[') < value.lastIndexOf(']'))
					 value = value.substring(value.indexOf('[')+1, value.lastIndexOf(']'));
				 value = value.replace('"', ' ');
				 label = "Find Element using "+using+": "+value;
			 } catch (IOException e1) {
	        	e1.printStackTrace();
	         }
		} else if(request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/title")){
			//get title
			label = "Get Title";
			 
		} else if(request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/url") && "GET".equals(request.getMethod())){
			label = "Get Current URL";
		} else if(request.getRequestURI().equals("/wd/hub/session/"+session.getExternalKey()+"/url") && "POST".equals(request.getMethod())){
			try{
				 //parsing the request body
				 BufferedReader reader = request.getReader();
				 JsonElement root = new JsonParser().parse(reader.readLine());
				 String url = root.getAsJsonObject().get("url").getAsString();
				 label = "Open URL: "+url;
			 } catch (IOException e1) {
	        	e1.printStackTrace();
	         }
			 
		} 
		return label;
	}

}
