/*
 * Exposes a notification's identifier and message text through two getters.
 */
package com.evvania.katalon.composer.toolbar.notification;

public interface INotificationContent {

	public String getId();
	public String getMessage();
}
