/*
 * Answers whether a node with a given host is registered with the hub. GET and POST both reach
 * process, which writes a JSON object whose found flag is true if any proxy's remote host string
 * equals the ip request parameter.
 */
package org.openqa.asayer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.grid.common.exception.GridException;
import org.openqa.grid.internal.ProxySet;
import org.openqa.grid.internal.Registry;
import org.openqa.grid.internal.RemoteProxy;
import org.openqa.grid.web.servlet.RegistryBasedServlet;

public class IsNodeRegistred extends RegistryBasedServlet {

    private static final long serialVersionUID = -1975392591408983229L;

    public IsNodeRegistred() {
        this(null);
    }

    public IsNodeRegistred(Registry registry) {
        super(registry);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }


    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        process(req, resp);
    }

    /**
     * The status is set to 200 before the lookup, and a JSON error is rethrown as a GridException.
     */
    protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/json");
        response.setCharacterEncoding("UTF-8");
        response.setStatus(200);
        try {
            // A missing ip parameter arrives as null, matches no proxy, and yields found false.
            JSONObject res = getResponse(request.getParameter("ip"));

            response.getWriter().print(res);
            response.getWriter().close();
        } catch (JSONException e) {
            throw new GridException(e.getMessage());
        }
    }



    private JSONObject getResponse(String ip) throws IOException, JSONException {
        JSONObject requestJSON = new JSONObject();
		
		ProxySet proxies = getRegistry().getAllProxies();
        boolean found = false;
		for (RemoteProxy proxy : proxies) {
        	System.out.println(proxy.getRemoteHost());
        	System.out.println(ip);
            // The comparison is exact and case-sensitive against the remote host's full string
            // form, and the first match ends the loop.
            if(proxy.getRemoteHost().toString().equals(ip)) {
                found = true;
                break;
            }
        }
        requestJSON.put("found",found);



        return requestJSON;
    }
}
