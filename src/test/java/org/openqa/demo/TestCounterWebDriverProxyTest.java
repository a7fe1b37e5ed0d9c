package org.openqa.demo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.Grid;
import org.openqa.selenium.remote.RemoteWebDriver;

public class TestCounterWebDriverProxyTest {
    private static Process node;

    @BeforeClass
    public static void startNode() throws Exception {
        Grid.start();
        node = Grid.startNode(5591, "-proxy", TestCounterWebDriverProxy.class.getName(), "-browser", "browserName=chrome,platform=WINDOWS");
    }

    @AfterClass
    public static void stopNode() throws Exception {
        Grid.stopNode(node, 5591);
    }

    @Test
    public void reportsTheSessionItsStepsAndVideo() throws Exception {
        JSONObject added = Grid.awaitPosted(0, "/dev/selenium/node/add", b -> b.getString("port").equals("5591"));
        assertEquals("node-registry.example", added.get("_host"));

        int from = Grid.requests().size();
        RemoteWebDriver driver = Grid.session("platform", "WINDOWS", "name", "a \"quoted\" name", "apikey", "k1");
        String key = driver.getSessionId().toString();
        driver.get(Grid.PAGE);
        driver.quit();

        JSONObject video = Grid.awaitPosted(from, "/submit_video", b -> true);
        assertEquals("sessions.example", video.get("_host"));
        assertEquals("http://localhost:4444/grid/admin/HubVideoDownloadServlet?sessionId=" + key, video.getString("video"));
        JSONObject session = Grid.posted(from, "/submit_session").get(0);
        assertEquals("sessions.example", session.get("_host"));
        assertEquals(Arrays.asList("a \"quoted\" name chrome WINDOWS k1 " + video.getString("id")),
                Grid.values(Arrays.asList(session), "name", "browser", "os", "api_key", "id"));

        List<JSONObject> steps = Grid.posted(from, "/submit_step");
        assertEquals(Arrays.asList("/wd/hub/session", "/wd/hub/session/" + key + "/url"),
                Grid.values(steps, "label"));
        JSONObject open = steps.get(1);
        assertEquals("sessions.example " + video.getString("id"), open.get("_host") + " " + open.getString("id"));
        Grid.assertStoredPng(open.getString("screenshot_url"));
    }

    @Test
    public void aStepWhoseScreenshotFailsIsReportedWithoutOne() throws Exception {
        int from = Grid.requests().size();
        RemoteWebDriver driver = Grid.session("platform", "WINDOWS");
        // the open alert fails the screenshot after the command
        driver.get("data:text/html,<script>alert('hi')</script>");
        driver.quit();
        Grid.awaitPosted(from, "/submit_video", b -> true);
        assertEquals("", Grid.posted(from, "/submit_step").get(1).getString("screenshot_url"));
    }

    @Test
    public void aNodeThatGoesDownIsDeleted() throws Exception {
        JSONObject deleted = Grid.nodeDown(5592, TestCounterWebDriverProxy.class.getName(), "/dev/selenium/node/delete");
        assertEquals("node-registry.example", deleted.get("_host"));
        assertEquals("http://127.0.0.1:5592", deleted.getString("id"));
    }
}
