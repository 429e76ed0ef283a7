/*
 * Serves an HTML email template: customHandle answers CORS preflight, reads "type" and
 * "setDefaults" from the query, then sends either the built-in default template or the one saved
 * in the open project's email settings. The settings store is rebuilt on each request and reaches
 * the two helpers through a field, so it must be assigned before they run.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.execution.setting.EmailSettingStore;
import com.evvania.katalon.execution.util.EmailTemplateUtil;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;
import com.evvania.katalon.webserver.types.HTMLEmailTemplate;

import java.io.IOException;

public class EmailTemplateHandler extends CustomHttpHandler {

	private EmailSettingStore settingStore;

	@Override
	public void customHandle(CustomRequest req) throws IOException {
		if (handlePreflightRequestAndCORS(req)) {
			return;
		}

		// Rebuilt per request so the stored templates come from whichever project is open now.
		settingStore = new EmailSettingStore(ProjectController.getInstance().getCurrentProject());

		String rawRequestedTemplate = req.query("type");
		boolean isSetDefaults = Boolean.parseBoolean(req.query("setDefaults"));
		// An unknown or missing type makes valueOf throw, so the method exits without sending or
		// calling req.end.
		HTMLEmailTemplate requestedTemplate = HTMLEmailTemplate.valueOf(rawRequestedTemplate);

		switch (requestedTemplate) {
			case TEST_SUITE:
				req.send(getEmailHTMLTemplateForTS(isSetDefaults));
				break;
			case TEST_SUITE_COLLECTION:
				req.send(getEmailHTMLTemplateForTSC(isSetDefaults));
				break;
		}

		req.end();
	}

	private String getEmailHTMLTemplateForTS(boolean isSetDefaults) {
		try {
			// setDefaults=true returns the built-in template, ignoring any customised one in the
			// project.
			if (isSetDefaults) {
				return EmailTemplateUtil.getHTMLTemplateForTestSuite();
			} else {
				return settingStore.getEmailHTMLTemplateForTestSuite();
			}
		} catch (Exception e) {
			LoggerSingleton.logError(e);
		}
		// Any failure is logged and an empty string is sent, so the client gets an empty body
		// rather than an error status.
		return "";
	}

	private String getEmailHTMLTemplateForTSC(boolean isSetDefaults) {
		try {
			if (isSetDefaults) {
				return EmailTemplateUtil.getEmailHTMLTemplateForTestSuiteCollection();
			} else {
				return settingStore.getEmailHTMLTemplateForTestSuiteCollection();
			}
		} catch (Exception e) {
			LoggerSingleton.logError(e);
		}
		return "";
	}
}
