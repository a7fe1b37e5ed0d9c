package org.openqa.asayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.Grid;
import org.openqa.selenium.remote.RemoteWebDriver;

public class AsayerWithVideoTest {
    static final String API = "api.gridservice.example", NODE = "http://127.0.0.1:5581";
    private static Process node;

    @BeforeClass
    public static void startNode() throws Exception {
        Grid.start();
        node = Grid.startNode(5581, "-proxy", AsayerWithVideo.class.getName(), "-browser", "browserName=chrome,platform=WINDOWS");
    }

    @AfterClass
    public static void stopNode() throws Exception {
        Grid.stopNode(node, 5581);
    }

    @Test
    public void recordsTheSessionWithScreenshotsAndVideo() throws Exception {
        JSONObject added = Grid.awaitPosted(0, "/dev/selenium/node/add", b -> b.getString("port").equals("5581"));
        assertEquals(API, added.get("_host"));
        assertEquals("1 1", added.getInt("available") + " " + added.getInt("init"));

        int from = Grid.requests().size();
        // no platform asked
        RemoteWebDriver driver = Grid.session();
        String key = driver.getSessionId().toString();
        driver.get(Grid.PAGE);
        // a command posted with no body at all
        HttpURLConnection refresh = (HttpURLConnection) new URL(Grid.HUB + "/wd/hub/session/" + key + "/refresh").openConnection();
        refresh.setRequestMethod("POST");
        assertEquals(200, refresh.getResponseCode());
        assertEquals("Stand-in page", driver.getTitle());
        driver.quit();

        Grid.awaitPosted(from, "/dev/selenium/node/update", b -> b.getString("status").equals("idle"));
        assertEquals(Arrays.asList(NODE + " ontest", NODE + " idle"), Grid.values(Grid.posted(from, "/dev/selenium/node/update"), "id", "status"));

        List<JSONObject> steps = Grid.posted(from, "/submit_step");
        assertEquals(Arrays.asList("Start Session", "Start New Session", "Open URL", "Refresh", "Get Title"),
                Grid.values(steps, "label"));
        assertEquals("", steps.get(3).getString("input"));
        JSONObject open = steps.get(2);
        assertEquals(Grid.PAGE, new JSONObject(open.getString("input")).getString("url"));
        assertEquals(key, open.getString("ext"));
        Grid.assertStoredPng(open.getString("screenshot_url"));

        JSONObject upload = Grid.posted(from, "/dev/selenium/upload_video").get(0);
        assertEquals("http://127.0.0.1:4444/grid/admin/HubVideoDownloadServlet?sessionId=" + key, upload.getString("url"));
        assertEquals(open.getString("id"), upload.getString("session_id"));
        JSONObject video = Grid.posted(from, "/submit_video").get(0);
        assertEquals(key, video.getString("id"));
        assertTrue(video.getString("video"), video.getString("video").startsWith("https://" + API + "/files/"));
        Grid.awaitReleased(key);
    }

    @Test
    public void aNodeThatStaysDownIsDeleted() throws Exception {
        JSONObject deleted = Grid.nodeDown(5582, AsayerWithVideo.class.getName(), "/dev/selenium/node/delete");
        assertEquals(API, deleted.get("_host"));
        assertEquals("http://127.0.0.1:5582 127.0.0.1", deleted.getString("id") + " " + deleted.getString("hub_ip"));
    }
}
