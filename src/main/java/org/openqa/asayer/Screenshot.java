/*
 * Mutable holder for one screenshot upload: the image text, the session id and the step number.
 */
package org.openqa.asayer;

public class Screenshot {
	private String screenshot;
	private String sessionId;
	private int step;

	public Screenshot(String screenshot, String sessionId, int step) {
		this.screenshot = screenshot;
		this.sessionId = sessionId;
		this.step = step;
	}

	public String getScreenshot() {
		return screenshot;
	}

	public void setScreenshot(String screenshot) {
		this.screenshot = screenshot;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	/**
	 * Builds JSON-like text by hand with no escaping: both strings are quoted, step is bare, and a
	 * null field shows as the quoted text null, so step 3 ends the text with "step":3}.
	 */
	@Override
	public String toString() {
		return "{" +
				"\"screenshot\":\"" + screenshot + '\"' +
				", \"sessionId\":\"" + sessionId + '\"' +
				", \"step\":" + step +
				'}';
	}
}
