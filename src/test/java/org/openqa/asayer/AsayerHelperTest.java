package org.openqa.asayer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.openqa.grid.internal.ExternalSessionKey;
import org.openqa.grid.internal.TestSession;

public class AsayerHelperTest {
    private static String label(String method, String uri) {
        TestSession session = new TestSession(null, new HashMap<>(), System::currentTimeMillis);
        session.setExternalKey(new ExternalSessionKey("abc"));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(AsayerHelperTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, m, args) -> m.getName().equals("getMethod") ? method : m.getName().equals("getRequestURI") ? uri : method + " " + uri);
        return AsayerHelper.getLabelFromRequest(request, session);
    }

    @Test
    public void labelsFromTheRequest() {
        assertEquals("Open URL", label("POST", "/wd/hub/session/abc/url"));
        assertEquals("Get Current URL", label("GET", "/wd/hub/session/abc/url"));
        assertEquals("Click Element", label("POST", "/wd/hub/session/abc/element/0.5-1/click"));
        // an unknown command: its last path part, capitalised, with spaces for underscores
        assertEquals("Touch flick", label("POST", "/wd/hub/session/abc/touch_flick"));
    }

    @Test
    public void escapeQuotesEscapesQuotesAndBackslashes() {
        assertEquals("say \\\"hi\\\"", AsayerHelper.escapeQuotes("say \"hi\""));
        assertEquals("a\\\\nb", AsayerHelper.escapeQuotes("a\\nb"));
    }
}
