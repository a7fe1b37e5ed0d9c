package org.openqa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.openqa.grid.selenium.GridLauncherV3;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/*
 * The grid the README starts, for the tests: the API stand-in (stubs/ApiStandIn.java) and a hub in
 * this JVM, once for all tests, and Chrome nodes as separate processes. The JVM settings that point
 * the hub at the stand-in come from the pom's surefire argLine.
 */
public class Grid {
    public static final String HUB = "http://localhost:4444";
    public static final String PAGE = "data:text/html,<title>Stand-in page</title><p id='here'>here</p>";
    private static final Path STAND_IN = Paths.get(System.getProperty("standIn.dir", "target/stand-in"));
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        Files.createDirectories(STAND_IN);
        Files.deleteIfExists(STAND_IN.resolve("requests.log"));
        Process standIn = new ProcessBuilder(java(), "stubs/ApiStandIn.java", STAND_IN.toString())
                .redirectErrorStream(true).redirectOutput(STAND_IN.resolve("stand-in.out").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        await("the stand-in on port 443", () -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                return true;
            }
        });
        GridLauncherV3.main(new String[] {"-role", "hub", "-port", "4444",
                "-servlets", "org.openqa.asayer.IsNodeRegistred,com.aimmac23.hub.servlet.HubVideoDownloadServlet", "-capabilityMatcher", "org.openqa.asayer.CustomMatcher"});
        started = true;
    }

    /* a Chrome node with the README's arguments, short polling settings, and the given extra arguments */
    public static Process startNode(int port, String... extra) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-Dwebdriver.chrome.driver=/usr/bin/chromedriver",
                "-cp", "target/lib/*", GridLauncherV3.class.getName(), "-role", "node", "-hub", HUB + "/grid/register",
                "-host", "127.0.0.1", "-port", String.valueOf(port),
                "-nodePolling", "500", "-downPollingLimit", "1", "-unregisterIfStillDownAfter", "1000"));
        command.addAll(Arrays.asList(extra));
        Process node = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/node-" + port + ".out")).start();
        await("node " + port + " registered", () -> isRegistered("http://127.0.0.1:" + port));
        return node;
    }

    public static void stopNode(Process node, int port) throws Exception {
        node.destroy();
        node.waitFor();
        await("node " + port + " unregistered", () -> !isRegistered("http://127.0.0.1:" + port));
    }

    public static boolean isRegistered(String node) throws Exception {
        return get("/grid/admin/IsNodeRegistred?ip=" + node).getBoolean("found");
    }

    public static JSONObject get(String path) throws Exception {
        try (Scanner in = new Scanner(new URL(HUB + path).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /* a 3.x session in headless Chrome, with the given capabilities as name, value pairs (no platform unless given) */
    public static RemoteWebDriver session(String... capabilities) throws Exception {
        DesiredCapabilities caps = new DesiredCapabilities();
        caps.setBrowserName("chrome");
        for (int i = 0; i < capabilities.length; i += 2) caps.setCapability(capabilities[i], capabilities[i + 1]);
        Map<String, Object> options = new HashMap<>();
        options.put("args", Arrays.asList("--headless", "--no-sandbox"));
        caps.setCapability("goog:chromeOptions", options);
        return new RemoteWebDriver(new URL(HUB + "/wd/hub"), caps);
    }

    /* what the stand-in received, in order, as {host, method, path, body} */
    public static List<JSONObject> requests() throws Exception {
        Path log = STAND_IN.resolve("requests.log");
        if (!Files.exists(log)) return new ArrayList<>();
        return Files.readAllLines(log).stream().map(JSONObject::new).collect(Collectors.toList());
    }

    /* the requests from index `from` on whose path ends with the given one, with their bodies parsed */
    public static List<JSONObject> posted(int from, String path) throws Exception {
        List<JSONObject> all = requests();
        return all.subList(from, all.size()).stream().filter(r -> r.getString("path").endsWith(path))
                .map(r -> new JSONObject(r.getString("body")).put("_host", r.getString("host"))).collect(Collectors.toList());
    }

    /* waits until a request whose path ends with `path` and whose parsed body passes the test has come */
    public static JSONObject awaitPosted(int from, String path, Predicate<JSONObject> test) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(path, () -> (found[0] = posted(from, path).stream().filter(test).findFirst().orElse(null)) != null);
        return found[0];
    }

    /* the given keys' values of each body, joined by spaces */
    public static List<String> values(List<JSONObject> bodies, String... keys) {
        return bodies.stream().map(b -> Arrays.stream(keys).map(k -> String.valueOf(b.get(k))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    /* the stand-in keeps a PNG under the file name that ends the URL */
    public static void assertStoredPng(String url) throws Exception {
        byte[] png = Files.readAllBytes(STAND_IN.resolve("files").resolve(url.substring(url.lastIndexOf('/') + 1)));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    /* waits until the hub has run the proxy's afterSession through and released the session */
    public static void awaitReleased(String key) throws Exception {
        await("session " + key + " released", () -> !get("/grid/api/testsession?session=" + key).getBoolean("success"));
    }

    /* starts a node with the given proxy, stops it, and answers what the proxy then posted to the path */
    public static JSONObject nodeDown(int port, String proxy, String path) throws Exception {
        Process node = startNode(port, "-proxy", proxy, "-browser", "browserName=chrome,platform=LINUX");
        int from = requests().size();
        stopNode(node, port);
        return awaitPosted(from, path, b -> true);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) return;
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(250);
        }
        assertTrue("timed out waiting for " + what, check.ok());
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
