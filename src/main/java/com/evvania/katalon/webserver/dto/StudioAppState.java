/*
 * A mutable bean carrying two strings: the local API server URL and the current theme. The
 * no-argument constructor leaves both null until the setters run. WebPageRequest bundles it with
 * an authentication token.
 */
package com.evvania.katalon.webserver.dto;

public class StudioAppState {

	private String localApiServerUrl;
	
	public StudioAppState() {
	}
	
	public StudioAppState(String localApiServerUrl, String currentTheme) {
		super();
		this.localApiServerUrl = localApiServerUrl;
		this.currentTheme = currentTheme;
	}

	public String getLocalApiServerUrl() {
		return this.localApiServerUrl;
	}
	
	public void setLocalApiServerUrl(String localApiServerUrl) {
		this.localApiServerUrl = localApiServerUrl;
	}

	private String currentTheme;

	/**
	 * @return the currentTheme
	 */
	public String getCurrentTheme() {
		return currentTheme;
	}

	/**
	 * @param currentTheme the currentTheme to set
	 */
	public void setCurrentTheme(String currentTheme) {
		this.currentTheme = currentTheme;
	}
}
