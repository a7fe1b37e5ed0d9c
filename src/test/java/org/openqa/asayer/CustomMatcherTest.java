package org.openqa.asayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CustomMatcherTest {
    private final CustomMatcher matcher = new CustomMatcher();

    private static Map<String, Object> caps(String... pairs) {
        Map<String, Object> caps = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) caps.put(pairs[i], pairs[i + 1]);
        return caps;
    }

    @Test
    public void platformNameRules() {
        // no platformName asked: the default matcher decides
        assertTrue(matcher.matches(caps("browserName", "chrome", "platform", "LINUX"), caps("browserName", "chrome")));
        assertFalse(matcher.matches(caps("browserName", "chrome", "platform", "LINUX"), caps("browserName", "firefox")));
        // the node's platformName, without regard to case
        assertTrue(matcher.matches(caps("browserName", "chrome", "platformName", "Linux", "platform", "WINDOWS"),
                caps("browserName", "chrome", "platformName", "LINUX")));
        // else the node's platform
        assertTrue(matcher.matches(caps("browserName", "chrome", "platform", "LINUX"), caps("platformName", "linux")));
        // a different platformName, or a default check that fails, is no match
        assertFalse(matcher.matches(caps("browserName", "chrome", "platformName", "windows"), caps("platformName", "linux")));
        assertFalse(matcher.matches(caps("browserName", "chrome", "platform", "LINUX"), caps("browserName", "firefox", "platformName", "linux")));
        // a node with neither
        assertFalse(matcher.matches(caps("browserName", "chrome"), caps("platformName", "linux")));
    }
}
