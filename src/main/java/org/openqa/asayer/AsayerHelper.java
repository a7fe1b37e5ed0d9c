/*
 * Turns text and incoming WebDriver HTTP requests into strings for display or for embedding. One
 * static helper escapes backslashes and double quotes so that a value can sit inside a
 * double-quoted literal. The other compares a servlet request's URI and HTTP method with a chain
 * of known routes, most of them built from the grid session's external key, and returns a readable
 * command name. The two helpers share no state and can be called in any order. The label helper is
 * package-private, so only code in this package can call it.
 */
package org.openqa.asayer;

import javax.servlet.http.HttpServletRequest;

import org.openqa.grid.internal.TestSession;

/**
 * Holds only static methods and no fields, so no instance is needed to use it.
 */
public class AsayerHelper {
    // escapes every double quote and backslash
    public static String escapeQuotes(String input) {
        // Starts empty, so an empty input returns an empty string, while a null input fails with a
        // NullPointerException at the length call in the loop test before anything is returned.
        String progress = "";
        // Walks the input one char at a time, so each half of a surrogate pair is copied
        // unchanged, since neither half equals a quote or a backslash.
        for (int c = 0; c < input.length(); c++) {
            char ch = input.charAt(c);
            // A backslash becomes two backslashes and a double quote gets a backslash in front of
            // it, while every other char, including single quotes and newlines, is appended as is.
            // For example the four chars a, quote, b, backslash come out as the six chars a,
            // backslash, quote, b, backslash, backslash.
            if (ch == '\\') {
                progress += "\\\\";
            } else if (ch == '"') {
                progress += "\\\"";
            } else {
                progress += ch;
            }
        }
        // Each input char adds one or two chars, so the result length is the input length plus the
        // count of quotes and backslashes.
        return progress;
    }


    /**
     * Builds a display name for one WebDriver call by testing the request against a fixed chain of
     * URI and method pairs, where the first match wins. Session URIs are built from this session's
     * external key, so a request carrying another session's id matches none of them and reaches
     * the fallback at the end. URI and method comparisons are both case-sensitive, so a lowercase
     * method such as post also falls through.
     */
    static String getLabelFromRequest (HttpServletRequest request, TestSession session) {
        // This starting value is replaced on every path, since each branch and the fallback assign
        // the label.
        String label = request.toString();
        // Only a POST to /wd/hub/session is labelled without touching the session. Any other
        // request reaches the next test, which calls getExternalKey, so a null session there
        // throws a NullPointerException.
        if (request.getRequestURI().equals("/wd/hub/session") && request.getMethod().equals("POST")) {
            label = "Start New Session";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey()) && request.getMethod().equals("DELETE")) {
            label = "Quit Session";
        } else if (request.getRequestURI().equals("/wd/hub/status") && request.getMethod().equals("GET")) {
            label = "Get Status";
        } else if (request.getRequestURI().equals("/wd/hub/sessions") && request.getMethod().equals("GET")) {
            label = "Get Sessions List";
        } else if (request.getRequestURI().equals("/wd/hub/session") && request.getMethod().equals("GET")) {
            label = "Get Session Capabilites";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/timeouts") && request.getMethod().equals("GET")) {
            label = "Get Session Timeouts";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/timeouts/implicit_wait") && request.getMethod().equals("POST")) {
            label = "Implicitly Wait";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/timeouts/async_script") && request.getMethod().equals("POST")) {
            label = "Set Script Timeout";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/timeouts") && request.getMethod().equals("POST")) {
            label = "Set Session Timeouts";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/url") && request.getMethod().equals("GET")) {
            label = "Get Current URL";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/url") && request.getMethod().equals("POST")) {
            label = "Open URL";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/back") && request.getMethod().equals("POST")) {
            label = "Go Back";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/forward") && request.getMethod().equals("POST")) {
            label = "Go Forward";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/refresh") && request.getMethod().equals("POST")) {
            label = "Refresh";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/title") && request.getMethod().equals("GET")) {
            label = "Get Title";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window") && request.getMethod().equals("GET")) {
            label = "Get Current Window Handle";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window") && request.getMethod().equals("POST")) {
            label = "Switch to Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window") && request.getMethod().equals("DELETE")) {
            label = "Close Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/handles") && request.getMethod().equals("GET")) {
            label = "Get Window Handles";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/frame") && request.getMethod().equals("POST")) {
            label = "Switch to Frame";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/frame/parent") && request.getMethod().equals("POST")) {
            label = "Switch to Parent Frame";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/rect") && request.getMethod().equals("GET")) {
            label = "Get Window Rect";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/rect") && request.getMethod().equals("POST")) {
            label = "Set Window Rect";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/maximize") && request.getMethod().equals("POST")) {
            label = "Maximize Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/log") && request.getMethod().equals("POST")) {
            label = "Get Logs";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/minimize") && request.getMethod().equals("POST")) {
            label = "Minimize Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/window/fullscreen") && request.getMethod().equals("POST")) {
            label = "Fullscreen Window";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/element/active") && request.getMethod().equals("GET")) {
            label = "Get Active Element";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/element") && request.getMethod().equals("POST")) {
            label = "Find Element";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/elements") && request.getMethod().equals("POST")) {
            label = "Find Elements";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/element") && request.getMethod().equals("POST")) {
            label = "Find Child Element";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/elements") && request.getMethod().equals("POST")) {
            label = "Find Child Elements";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/selected") && request.getMethod().equals("GET")) {
            label = "Is Element Selected?";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/attribute/.*") && request.getMethod().equals("GET")) {
            label = "Get Element Attribute";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/property/.*") && request.getMethod().equals("GET")) {
            label = "Get Element Property";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/css/.*") && request.getMethod().equals("GET")) {
            label = "Get Element Value of CSS Property";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/text") && request.getMethod().equals("GET")) {
            label = "Get Element Text";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/name") && request.getMethod().equals("GET")) {
            label = "Get Element Tag Name";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/rect") && request.getMethod().equals("GET")) {
            label = "Get Element Rect";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/enabled") && request.getMethod().equals("GET")) {
            label = "Is Element Enabled?";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/displayed") && request.getMethod().equals("GET")) {
            label = "Is Element Displayed?";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/equals/.*") && request.getMethod().equals("GET")) {
            label = "Element Equals";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/clear") && request.getMethod().equals("POST")) {
            label = "Clear Element";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/click") && request.getMethod().equals("POST")) {
            label = "Click Element";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/value") && request.getMethod().equals("POST")) {
            label = "Send Keys to Element";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/source") && request.getMethod().equals("GET")) {
            label = "Get Page Source";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/execute/sync") && request.getMethod().equals("POST")) {
            label = "Execute Script";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/execute/async") && request.getMethod().equals("POST")) {
            label = "Execute Async Script";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/cookie") && request.getMethod().equals("GET")) {
            label = "Get All Cookies";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/cookie/.*") && request.getMethod().equals("GET")) {
            label = "Get Named Cookie";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/cookie") && request.getMethod().equals("POST")) {
            label = "Add Cookie";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/cookie") && request.getMethod().equals("DELETE")) {
            label = "Delete All Cookies";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/cookie/.*") && request.getMethod().equals("DELETE")) {
            label = "Delete Named Cookie";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/dismiss") && request.getMethod().equals("POST")) {
            label = "Dismiss Alert";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/accept") && request.getMethod().equals("POST")) {
            label = "Accept Alert";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/text") && request.getMethod().equals("GET")) {
            label = "Get Alert Text";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/text") && request.getMethod().equals("POST")) {
            label = "Send Keys to Alert";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/alert/credentials") && request.getMethod().equals("POST")) {
            label = "Set Alert Credentials";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/screenshot") && request.getMethod().equals("GET")) {
            label = "Take Screenshot";
        } else if (request.getRequestURI().matches("/wd/hub/session/" + session.getExternalKey() + "/element/.*/screenshot") && request.getMethod().equals("GET")) {
            label = "Take Element Screenshot";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/actions") && request.getMethod().equals("POST")) {
            label = "Make Actions";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/actions") && request.getMethod().equals("DELETE")) {
            label = "Release Actions";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/available_engines") && request.getMethod().equals("GET")) {
            label = "Get List of Available IME Engines";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/active_engines") && request.getMethod().equals("GET")) {
            label = "Get Active IME Engine";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/activated") && request.getMethod().equals("GET")) {
            label = "Is IME Activated?";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/activate") && request.getMethod().equals("POST")) {
            label = "Activate IME Engine";
        } else if (request.getRequestURI().equals("/wd/hub/session/" + session.getExternalKey() + "/ime/deactivate") && request.getMethod().equals("POST")) {
            label = "Deactivate IME Engine";
        } else {
            // Fallback: splitting on slashes drops trailing empty strings, so the last non-empty
            // segment is taken even when the URI ends in a slash. For example
            // /wd/hub/session/abc/touch/long_press yields long_press. A URI made only of slashes
            // splits into zero elements, and this index then throws
            // ArrayIndexOutOfBoundsException.
            label = request.getRequestURI().split("/")[request.getRequestURI().split("/").length - 1];
            // Upper-cases only the first char, so long_press becomes Long_press. An empty URI
            // splits into a single empty string, and substring(0, 1) on it throws
            // StringIndexOutOfBoundsException.
            label = label.substring(0, 1).toUpperCase() + label.substring(1);
            // The pattern is a regex, but an underscore has no special meaning in one, so each
            // underscore becomes a space and Long_press ends as Long press. Because capitalizing
            // happens first, a segment that starts with an underscore ends up with a leading space
            // and no capital letter.
            label = label.replaceAll("_", " ");
        }
        // The label is never null here, since each branch assigns either a literal or a string
        // built from the URI.
        return label;
    }

}
