package org.openqa.asayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.Grid;
import org.openqa.selenium.remote.RemoteWebDriver;

/* the hub's own jobs: the IsNodeRegistred servlet and the CustomMatcher, with two plain Chrome nodes */
public class HubJobsTest {
    private static Process linux, windows;

    @BeforeClass
    public static void startNodes() throws Exception {
        Grid.start();
        // registered first, so that only the matcher keeps a linux session from it
        windows = Grid.startNode(5572, "-browser", "browserName=chrome,maxInstances=1,platform=WINDOWS");
        linux = Grid.startNode(5571, "-browser", "browserName=chrome,maxInstances=1,platform=LINUX");
    }

    @AfterClass
    public static void stopNodes() throws Exception {
        Grid.stopNode(linux, 5571);
        Grid.stopNode(windows, 5572);
    }

    @Test
    public void isNodeRegistredFindsOnlyRegisteredNodes() throws Exception {
        assertTrue(Grid.isRegistered("http://127.0.0.1:5571"));
        assertFalse(Grid.isRegistered("http://127.0.0.1:5579"));
    }

    @Test
    public void platformNameChoosesTheNodeWhosePlatformMatches() throws Exception {
        RemoteWebDriver driver = Grid.session("platformName", "linux");
        try {
            assertEquals("http://127.0.0.1:5571", Grid.get("/grid/api/testsession?session=" + driver.getSessionId()).getString("proxyId"));
        } finally {
            driver.quit();
        }
    }
}
