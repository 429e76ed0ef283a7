package com.evvania.katalon.composer.handlers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.osgi.framework.Version;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.logging.LogUtil;

/**
 * Asks the update server (the setting {@value #UPDATE_SERVER_URL_PROPERTY}) for the latest version of the program,
 * whose {@code /latest} answers {@code {"version": "x.y.z"}}, and tells the user whether a newer one is out.
 */
public class CheckForUpdatesHandler {
    public static final String UPDATE_SERVER_URL_PROPERTY = "com.evvania.katalon.updateServerUrl";

    public static final String DIALOG_TITLE = "Check for Updates";

    /**
     * @param silent when true, the user hears only of a newer version (not that there is none, nor of a failure)
     */
    public void checkForUpdate(boolean silent) {
        Thread.ofVirtual().start(() -> {
            String message;
            boolean newerVersion = false;
            try {
                String latestVersion = getLatestVersion();
                newerVersion = Version.parseVersion(latestVersion)
                        .compareTo(Version.parseVersion(ApplicationInfo.versionNo())) > 0;
                message = newerVersion
                        ? MessageFormat.format("Version {0} is available (you have {1}).", latestVersion,
                                ApplicationInfo.versionNo())
                        : MessageFormat.format("You have the latest version ({0}).", ApplicationInfo.versionNo());
            } catch (Exception e) {
                LogUtil.logError(e);
                message = "The update server cannot be reached. Please try again later.";
            }
            if (newerVersion || !silent) {
                String text = message;
                UISynchronizeService.asyncExec(
                        () -> MessageDialog.openInformation(ShellManager.getMainShell(), DIALOG_TITLE, text));
            }
        });
    }

    private String getLatestVersion() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(System.getProperty(UPDATE_SERVER_URL_PROPERTY) + "/latest"))
                        .build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IllegalStateException("The update server answered " + response.statusCode());
        }
        return (String) JsonUtil.fromJson(response.body(), Map.class).get("version");
    }
}
