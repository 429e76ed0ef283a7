/*
 * Shows a survey web page in an embedded Chromium browser inside a modal dialog, and lets that
 * page talk back by navigating to deep-link URLs that start with the survey prefix. The location
 * listener cancels those navigations and passes them to handleCallbackUrl. There the URI path
 * picks the action: /onboard records the user's experience level and first project type and then
 * closes, /navigate opens an http or https destination externally, and /close just closes. Callers
 * read the recorded values through the getters after the dialog ends. Off Linux, a translucent
 * overlay shell is opened as the parent and is closed along with the dialog.
 */
package com.evvania.katalon.composer.quickstart;

import com.equo.chromium.swt.Browser;
import com.evvania.katalon.application.userprofile.UserExperienceLevel;
import com.evvania.katalon.composer.components.impl.overlay.OverlayShell;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.entity.project.QuickStartProjectType;

import java.net.URI;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class QuickStartDialogV3 extends Dialog {

    private static final String DEEP_LINK_SURVEY_PREFIX = "katalonstudio://survey"; //$NON-NLS-1$

    private static final String ONBOARD_PATH = "/onboard"; //$NON-NLS-1$
    private static final String CLOSE_PATH = "/close"; //$NON-NLS-1$
    private static final String NAVIGATE_PATH = "/navigate"; //$NON-NLS-1$

    private static final String FIRST_PROJECT_PARAM = "firstProject"; //$NON-NLS-1$
    private static final String FIRST_PROJECT_VALUE_WEB = "web-testing"; //$NON-NLS-1$
    private static final String FIRST_PROJECT_VALUE_MOBILE = "mobile-testing"; //$NON-NLS-1$
    private static final String FIRST_PROJECT_VALUE_API = "api-testing"; //$NON-NLS-1$
    private static final String FIRST_PROJECT_VALUE_DESKTOP = "desktop-testing"; //$NON-NLS-1$
    private static final String FIRST_PROJECT_VALUE_BDD = "bdd-testing"; //$NON-NLS-1$

    private static final String DEST_PARAM = "dest"; //$NON-NLS-1$

    /**
     * Maps the firstProject query value sent by the page to a project type; an unknown value looks
     * up to null through getOrDefault and leaves projectType unchanged.
     */
    private static final Map<String, QuickStartProjectType> projectTypeMap = Map.of(
            FIRST_PROJECT_VALUE_WEB, QuickStartProjectType.WEBUI,
            FIRST_PROJECT_VALUE_MOBILE, QuickStartProjectType.MOBILE,
            FIRST_PROJECT_VALUE_API, QuickStartProjectType.API,
            FIRST_PROJECT_VALUE_DESKTOP, QuickStartProjectType.DESKTOP,
            FIRST_PROJECT_VALUE_BDD, QuickStartProjectType.BDD
    );
    /**
     * A browser to show the survey
     */
    private Browser browser;

    private int dialogWidth;

    private int dialogHeight;

    private boolean closeable;

    /**
     * These defaults, EXPERIENCED and WEBUI, are what callers get when the page closes without a
     * usable onboarding callback.
     */
    private UserExperienceLevel userLevel = UserExperienceLevel.EXPERIENCED;

    private QuickStartProjectType projectType = QuickStartProjectType.WEBUI;

    /**
     * Becomes true only when /onboard carries a firstProject value found in projectTypeMap.
     */
    private boolean finishedOnboardingSurvey = false;

    public void setUrl(String url) {
        // The browser field is assigned in createContents, so this works only after the dialog's
        // contents exist.
        browser.setUrl(url);
    }

    public UserExperienceLevel getUserLevel() {
        return userLevel;
    }

    public QuickStartProjectType getProjectType() {
        return projectType;
    }

    public boolean isFinishedOnboardingSurvey() {
        return finishedOnboardingSurvey;
    }

    public QuickStartDialogV3(Shell parentShell, int dialogWidth, int dialogHeight, boolean closeable) {
        // initBackdrop is static because it runs as the super-constructor argument, before this
        // instance is usable; its result becomes the dialog's parent shell.
        super(initBackdrop(parentShell));
        this.dialogWidth = dialogWidth;
        this.dialogHeight = dialogHeight;
        this.closeable = closeable;
    }

    protected static Shell initBackdrop(Shell parentShell) {
        // On Linux no overlay is made and the caller's shell is the parent.
        if (SystemUtils.IS_OS_LINUX) {
            return parentShell;
        }

        OverlayShell backdrop = new OverlayShell(parentShell, SWT.PRIMARY_MODAL);
        backdrop.setBackground(ColorUtil.themeColor("#E3E3E3", "#000"));
        // An alpha of 200 out of 255 leaves the backdrop mostly opaque over the parent window.
        backdrop.setAlpha(200);
        backdrop.open();
        return backdrop.getShell();
    }

    @Override
    public boolean close() {
        // Off Linux the parent shell is the backdrop, so closing it removes the overlay; on Linux
        // the parent is the caller's own shell and must stay open.
        if (!SystemUtils.IS_OS_LINUX) {
            getParentShell().close();
        }
        browser.close();
        return super.close();
    }

    @Override
    protected int getShellStyle() {
        // When not closeable the title bar gets no close button, so the page's /onboard or /close
        // callback is the way to end the dialog.
        int canCloseBit = isCloseable() ? SWT.CLOSE : SWT.NONE;
        int canResizeBit = isResizable() ? SWT.RESIZE : SWT.NONE;
        return SWT.TITLE | SWT.PRIMARY_MODAL | canCloseBit | canResizeBit;
    }

    /**
     * Specify if the shell is closeable or not
     */
    protected boolean isCloseable() {
        return closeable;
    }

    /**
     * Specify if the shell is resizable or not
     */
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Width and height are scaled by ComponentUtil.applyScaleFactor; centerDialog applies the
        // same scaling so the position matches the real size.
        newShell.setSize(ComponentUtil.applyScaleFactor(dialogWidth), ComponentUtil.applyScaleFactor(dialogHeight));
    }

    @Override
    public int open() {
        Shell shell = getShell();
        centerDialog(shell);
        return super.open();
    }

    private void centerDialog(Shell shell) {
        Rectangle parentBounds = getParentShell().getBounds();
        // Example at scale 1: parent x=100 and width 1200 with dialogWidth 800 gives x = 100 +
        // (1200 - 800) / 2 = 300.
        int x = parentBounds.x + (parentBounds.width - ComponentUtil.applyScaleFactor(dialogWidth)) / 2;
        int y = parentBounds.y + (parentBounds.height - ComponentUtil.applyScaleFactor(dialogHeight)) / 2;
        shell.setLocation(x, y);
    }

    @Override
    protected Control createContents(Composite container) {
        browser = ComponentBuilder.browser(container, 327688).fill().build();

        // intercept the location change event to prevent the browser from loading the URL
        browser.addLocationListener(new LocationListener() {
            @Override
            public void changing(LocationEvent event) {
                String location = event.location;
                // Any other URL is left to load normally in the browser.
                if (!location.startsWith(DEEP_LINK_SURVEY_PREFIX)) {
                    return;
                }
                // Setting doit to false cancels the navigation, so the survey page stays shown
                // while the callback is handled.
                event.doit = false;

                handleCallbackUrl(location);
            }

            @Override
            public void changed(LocationEvent event) {
            }
        });

        return container;
    }

    private void handleCallbackUrl(String location) {
        try {
            URI uri = new URI(location);
            String path = uri.getPath(); // Eg: /onboard, /navigate, /close

            URIBuilder uriBuilder = new URIBuilder(uri);

            // convert from List<NameValuePair> to Map
            Map<String, String> queryParams = uriBuilder.getQueryParams().stream()
                    .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));

            if (ONBOARD_PATH.equals(path)) {
                if (queryParams.containsKey(FIRST_PROJECT_PARAM)) {
                    String firstProject = queryParams.get(FIRST_PROJECT_PARAM);
                    // FRESHER is set whenever firstProject is present, even if its value is
                    // unknown; in that case projectType keeps its default and the survey is not
                    // marked finished.
                    userLevel = UserExperienceLevel.FRESHER;
                    QuickStartProjectType quickStartProjectType = projectTypeMap.getOrDefault(firstProject, null);
                    if (quickStartProjectType != null) {
                        projectType = quickStartProjectType;
                        finishedOnboardingSurvey = true;
                    }
                }
                // Onboarding closes the dialog whether or not a usable firstProject was sent.
                close();
            } else if (NAVIGATE_PATH.equals(path)) {
                if (queryParams.containsKey(DEST_PARAM)) {
                    String dest = queryParams.get(DEST_PARAM);
                    // The scheme check means only http and https targets are launched externally;
                    // other schemes, relative links and a missing value are ignored. A malformed
                    // dest makes new URI throw, and that exception is logged below.
                    String destScheme = dest != null ? new URI(dest).getScheme() : null;
                    if ("http".equalsIgnoreCase(destScheme) || "https".equalsIgnoreCase(destScheme)) { //$NON-NLS-1$ //$NON-NLS-2$
                        Program.launch(dest); // to open URL in external browser
                    }
                }
            } else if (CLOSE_PATH.equals(path)) {
                close();
            }
        } catch (Exception e) {
            // Any failure is only logged, and the dialog stays open.
            LoggerSingleton.logError(e, "Error when handle the callback"); //$NON-NLS-1$
        }
    }
}
