package org.openqa.asayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.Grid;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.remote.RemoteWebDriver;

public class AsayerProxyTest {
    static final String API = "api.grid-service.example", NODE = "http://127.0.0.1:5561";
    private static Process node;

    @BeforeClass
    public static void startNode() throws Exception {
        Grid.start();
        node = Grid.startNode(5561, "-proxy", AsayerProxy.class.getName(),
                "-browser", "browserName=chrome,maxInstances=1,platform=WINDOWS", "-browser", "browserName=chrome,maxInstances=1,platform=LINUX");
    }

    @AfterClass
    public static void stopNode() throws Exception {
        Grid.stopNode(node, 5561);
    }

    @Test
    public void recordsTheSessionAndItsSteps() throws Exception {
        JSONObject added = Grid.awaitPosted(0, "/dev/selenium/node/add", b -> b.getString("port").equals("5561"));
        assertEquals(API, added.get("_host"));
        assertEquals("http://127.0.0.1", added.get("node"));
        assertEquals(5, added.getInt("available"));
        assertEquals(5, added.getInt("init"));

        int from = Grid.requests().size();
        // no platform asked
        RemoteWebDriver driver = Grid.session();
        String key = driver.getSessionId().toString();
        driver.get(Grid.PAGE);
        driver.findElement(By.id("here"));
        assertEquals("Stand-in page", driver.getTitle());
        try {
            driver.findElement(By.id("missing"));
            fail();
        } catch (NoSuchElementException expected) {
        }
        driver.quit();

        Grid.awaitPosted(from, "/dev/selenium/node/update", b -> b.getString("status").equals("idle"));
        JSONObject shots = Grid.awaitPosted(from, "/dev/screenshot/upload/list", b -> true);
        assertEquals(Arrays.asList(NODE + " ontest", NODE + " idle"), Grid.values(Grid.posted(from, "/dev/selenium/node/update"), "id", "status"));

        List<JSONObject> steps = Grid.posted(from, "/submit_step");
        assertEquals(Arrays.asList("Start Session", "Start New Session", "Open URL", "Find Element", "Get Title", "Find Element"),
                Grid.values(steps, "label"));
        assertEquals(Grid.PAGE, new JSONObject(steps.get(2).getString("input")).getString("url"));
        assertEquals("Stand-in page", steps.get(4).getString("info"));
        assertEquals("", steps.get(4).getString("screenshot_url"));
        assertEquals(key, steps.get(5).getString("ext"));
        assertEquals("https://s3-us-west-2.amazonaws.com/run-screenshots/" + key + "_4.jpeg", steps.get(5).getString("screenshot_url"));

        JSONObject shot = shots.getJSONArray("screenshots").getJSONObject(0);
        assertEquals(key + " 4", shot.getString("sessionId") + " " + shot.getInt("step"));
        Grid.assertStoredPng(key + "_4.png");
        assertEquals(key, Grid.awaitPosted(from, "/submit_video", b -> true).getString("id"));
        // not a Linux session: no Linux node is created or deleted
        assertTrue(Grid.posted(from, "/node/create").isEmpty());
        assertTrue(Grid.posted(from, "/mapper/add").isEmpty());
        assertTrue(Grid.posted(from, "/node/delete_node_by_ip").isEmpty());
        Grid.awaitReleased(key);
    }

    @Test
    public void aLinuxSessionCreatesAndDeletesALinuxNode() throws Exception {
        int from = Grid.requests().size();
        // another session runs on the node meanwhile: each keeps its own steps
        RemoteWebDriver other = Grid.session("platform", "WINDOWS");
        String key = other.getSessionId().toString();
        other.get(Grid.PAGE);
        RemoteWebDriver linux = Grid.session("platform", "LINUX");
        other.quit();
        linux.quit();

        JSONObject deleted = Grid.awaitPosted(from, "/dev/selenium/node/delete_node_by_ip", b -> true);
        assertEquals(NODE, deleted.getString("ip"));
        JSONObject created = Grid.posted(from, "/dev/selenium/node/create").get(0);
        assertEquals("chrome 0 127.0.0.1", created.getString("browser") + " " + created.getString("ttl") + " " + created.getString("hub_ip"));
        JSONObject mapped = Grid.awaitPosted(from, "/dev/selenium/mapper/add", b -> true);
        assertTrue(mapped.getString("id").startsWith("node-"));
        assertTrue(mapped.getString("ip").startsWith("http://"));
        Grid.awaitReleased(key);
        List<JSONObject> steps = Grid.posted(from, "/submit_step");
        steps.removeIf(s -> !s.getString("ext").equals(key));
        assertEquals(Arrays.asList("Start New Session", "Open URL"), Grid.values(steps, "label"));
    }

    @Test
    public void aNodeThatGoesDownIsDeleted() throws Exception {
        JSONObject deleted = Grid.nodeDown(5562, AsayerProxy.class.getName(), "/dev/selenium/node/delete");
        assertEquals(API, deleted.get("_host"));
        assertEquals("http://127.0.0.1:5562 127.0.0.1", deleted.getString("id") + " " + deleted.getString("hub_ip"));
    }
}
