package com.evvania.katalon.core.application;

import com.evvania.katalon.activation.dialog.AuthenRequestOptions;
import com.evvania.katalon.activation.dialog.ModernActivationDialog;
import com.evvania.katalon.application.ApplicationStarter;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.helpers.AuthenticationController;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.session.core.services.ISessionController;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the workbench (3.x compatibility layer on the program's Application.e4xmi) in the main thread,
 * behind the activation gate: an unactivated program shows the activation dialog first and goes on to
 * the workbench only once activated; "ACTIVATION/CHECKED" is posted when the workbench has started.
 */
public class WorkbenchApplicationStarter implements ApplicationStarter {

    public static final String PERSPECTIVE_ID = "com.evvania.katalon.perspective";

    public static final String ACTIVATION_CHECKED = "ACTIVATION/CHECKED";

    public WorkbenchApplicationStarter() {
        // a request for sign-in (e.g. the account menu's "Log in") opens the activation dialog
        AuthenticationController.getInstance().onAuthenticationRequested(
                options -> Display.getDefault().syncExec(() -> {
                    openActivationDialog(options);
                    takeSession(getContext().get(ISessionController.class));
                }));
    }

    @Override
    public Object start(IApplicationContext context) {
        Display display = PlatformUI.createDisplay();
        try {
            if (!checkActivation()) {
                return IApplication.EXIT_OK;
            }
            int returnCode = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return PERSPECTIVE_ID;
                }

                @Override
                public void postStartup() {
                    getWorkbenchConfigurer().getWorkbench().getService(IEventBroker.class).post(ACTIVATION_CHECKED,
                            null);
                }
            });
            return returnCode == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    /**
     * The start-up gate: opens the activation dialog unless the program is activated.
     * 
     * @return whether the program is activated afterwards (false when the user chose to exit)
     */
    public boolean checkActivation() {
        ISessionController sessionController = getContext().get(ISessionController.class);
        if (!sessionController.isActivated()) {
            openActivationDialog(null);
        }
        return takeSession(sessionController);
    }

    /**
     * Hands the user of an activated session on to the {@link ApplicationContext}.
     * 
     * @return whether the program is activated
     */
    private static boolean takeSession(ISessionController sessionController) {
        if (sessionController.isActivated()) {
            ApplicationContext.getInstance().setSession(sessionController.getSession());
        }
        return sessionController.isActivated();
    }

    /**
     * Opens the activation dialog, made with injection, and waits until it closes. The servers are
     * discovered first, unless they are already.
     * 
     * @param options the request's options, or null for the full dialog
     */
    public static int openActivationDialog(AuthenRequestOptions options) {
        IDiscoveryController discoveryController = getContext().get(IDiscoveryController.class);
        if (!discoveryController.isDiscovered()) {
            discoveryController.discover();
        }
        Shell parentShell = options != null ? options.getParentShell() : null;
        ModernActivationDialog dialog = new ModernActivationDialog(parentShell, options);
        ContextInjectionFactory.inject(dialog, getContext());
        return dialog.open();
    }

    /**
     * The workbench's context once it runs, else (at the gate) the OSGi services'.
     */
    private static IEclipseContext getContext() {
        if (PlatformUI.isWorkbenchRunning()) {
            return PlatformUI.getWorkbench().getService(IEclipseContext.class);
        }
        return EclipseContextFactory
                .getServiceContext(FrameworkUtil.getBundle(WorkbenchApplicationStarter.class).getBundleContext());
    }

    @Override
    public void stop() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        IWorkbench workbench = PlatformUI.getWorkbench();
        Display display = workbench.getDisplay();
        display.syncExec(() -> {
            if (!display.isDisposed()) {
                workbench.close();
            }
        });
    }
}
