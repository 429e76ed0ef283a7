package com.evvania.katalon.webserver.dto;

import com.evvania.katalon.session.core.model.AuthenticationToken;

/**
 * Pairs the session authentication token with the studio app state; the no-argument constructor
 * leaves both null until the setters run.
 */
public class WebPageRequest {

	private AuthenticationToken authToken;

	private StudioAppState studioAppState;
	
	public WebPageRequest() {
	}
	
	public WebPageRequest(AuthenticationToken authToken, StudioAppState studioAppState) {
		super();
		this.authToken = authToken;
		this.studioAppState = studioAppState;
	}

	/**
	 * @return the authToken
	 */
	public AuthenticationToken getAuthToken() {
		return authToken;
	}

	/**
	 * @param authToken the authToken to set
	 */
	public void setAuthToken(AuthenticationToken authToken) {
		this.authToken = authToken;
	}

	/**
	 * @return the studioAppState
	 */
	public StudioAppState getStudioAppState() {
		return studioAppState;
	}

	/**
	 * @param studioAppState the studioAppState to set
	 */
	public void setStudioAppState(StudioAppState studioAppState) {
		this.studioAppState = studioAppState;
	}
	
	
	
}
