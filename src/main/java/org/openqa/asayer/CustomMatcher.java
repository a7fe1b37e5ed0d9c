/*
 * Adds a case-insensitive platformName rule to the default capability match; with no requested
 * platformName, the default result stands.
 */
package org.openqa.asayer;

import java.util.Map;

import org.openqa.grid.internal.utils.DefaultCapabilityMatcher;

public class CustomMatcher extends DefaultCapabilityMatcher {
	private final String platformName= "platformName";

	@Override
	public  boolean matches(Map<String, Object> nodeCapability, Map<String, Object> requestedCapability) {

			boolean basicChecks = super.matches(nodeCapability,requestedCapability);

			boolean found = false;

			if (!requestedCapability.containsKey(platformName)) {
				found = basicChecks;
			} else {
				// The node's own platformName is preferred, otherwise its platform value is
				// compared. For example, requested LINUX matches node platform linux, and a
				// missing platform becomes null and fails.
				if (nodeCapability.containsKey(platformName))
					found = basicChecks && nodeCapability.get(platformName).toString().toLowerCase().equals(requestedCapability.get(platformName).toString().toLowerCase());
				else
					found = basicChecks && String.valueOf(nodeCapability.get("platform")).toLowerCase().equals(requestedCapability.get(platformName).toString().toLowerCase());
			}

			return found;


	}
}
