package org.openqa.asayer;

import java.util.Map;

import org.openqa.grid.internal.utils.DefaultCapabilityMatcher;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * This matcher checks for resolution specific matching
 */
public class CustomMatcher extends DefaultCapabilityMatcher {

	private final String resolution = "resolution";

	@Override
	public boolean matches(Map<String, Object> nodeCapability, Map<String, Object> requestedCapability) {
		
		boolean basicChecks = super.matches(nodeCapability, requestedCapability);
		boolean anyResolution = !requestedCapability.containsKey(resolution);
		
		boolean combined = basicChecks && (anyResolution || requestedCapability.get(resolution).equals(nodeCapability.get(resolution)));
		
		ChromeOptions c = new ChromeOptions();
		c.addArguments("--start-fullscreen");
		c.addArguments("--user-data-dir=c:/asayer_logs");	
		requestedCapability.putIfAbsent("chromeOptions", c);
		
		System.out.println(requestedCapability);
		return combined;
	}
}
