/*
 * Drives the activation dialogs end to end, as a user would, against the discovery and license
 * servers the framework is set up with. The run helper opens a dialog on the test thread, which is
 * the UI thread. The dialog blocks there in its own event loop while a driver thread finds
 * widgets, types and clicks through syncExec and asyncExec. It polls until expected text or shells
 * show up. Every test ends by exiting the dialog and checks that the session is still not
 * activated. The before and after hooks set the enterprise edition, restore the discovery URL and
 * rerun discovery.
 */
package com.evvania.katalon.activation.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.ApplicationStarter;
import com.evvania.katalon.application.constants.ApplicationMessageConstants;
import com.evvania.katalon.application.utils.ApplicationProxyUtil;
import com.evvania.katalon.composer.components.controls.FileInput;
import com.evvania.katalon.composer.components.controls.SimpleTextField;
import com.evvania.katalon.composer.components.controls.TextField;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.composer.helpers.AuthenticationController;
import com.evvania.katalon.constants.MessageConstants;
import com.evvania.katalon.core.application.WorkbenchApplicationStarter;
import com.evvania.katalon.core.model.KatalonEdition;
import com.evvania.katalon.core.network.ProxyInformation;
import com.evvania.katalon.core.util.ApplicationEdition;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.machine.utils.MachineUtil;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.session.core.services.ISessionService;
import com.evvania.katalon.webserver.WebViewController;
import com.katalon.platform.api.network.ApplicationProxyPreference.ProxyOption;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The activation gate and its dialogs, driven as a user would: the dialog opens on the UI thread, a
 * driver thread finds widgets and acts through syncExec.
 */
public class ActivationTest {

    /**
     * Milliseconds that each waitUntil may poll. A whole run gets four times this, 80 seconds.
     */
    private static final long TIMEOUT = 20000;

    private final BundleContext bundleContext = FrameworkUtil.getBundle(ActivationTest.class).getBundleContext();

    /**
     * The OSGi services' context; the controllers below come from it rather than from a workbench.
     */
    private final IEclipseContext serviceContext = EclipseContextFactory.getServiceContext(bundleContext);

    private final ISessionController sessionController = serviceContext.get(ISessionController.class);

    private final IDiscoveryController discoveryController = serviceContext.get(IDiscoveryController.class);

    /**
     * Captured when the test instance is made, so restore can put back the discovery server that
     * the tests started with.
     */
    private final String discoveryServerUrl = discoveryController.getDiscoveryServerUrl();

    /**
     * Display.getCurrent is null off the UI thread, so the tests must run on the UI thread; run()
     * pumps its events.
     */
    private final Display display = Display.getCurrent();

    @BeforeEach
    public void enterpriseEdition() {
        // The edition is read from this system property, which selects the enterprise activation
        // flow for each test.
        System.setProperty(ApplicationEdition.EDITION_PROPERTY, KatalonEdition.ENTERPRISE.name());
    }

    @AfterEach
    public void restore() {
        System.clearProperty(ApplicationEdition.EDITION_PROPERTY);
        discoveryController.setDiscoveryServerUrl(discoveryServerUrl);
        discoveryController.discover();
    }

    /**
     * checkActivation blocks while the dialog shows; exiting from the confirmation makes it return
     * false with nothing activated.
     */
    @Test
    public void gateShowsTheDialogUntilActivatedAndExitEndsTheStart() throws Exception {
        AtomicReference<Boolean> passed = new AtomicReference<>();
        run(() -> passed.set(starter().checkActivation()), () -> {
            Shell dialog = waitForShell(shell -> shell.getData() instanceof ModernActivationDialog);
            exit(dialog);
        });
        assertFalse(passed.get());
        assertFalse(sessionController.isActivated());
    }

    /**
     * In the license-server dialog the text fields come in this order: 0 is the server address
     * (prefilled with the discovery URL), 1 is the email and 2 is the masked password.
     */
    @Test
    public void licenseServerSignInIsRefusedAndItsErrorPathsShow() throws Exception {
        AtomicInteger result = new AtomicInteger();
        run(() -> result.set(WorkbenchApplicationStarter.openActivationDialog(null)), () -> {
            Shell dialog = waitForShell(shell -> shell.getData() instanceof ModernActivationDialog);
            press(find(dialog, Canvas.class, withCanvasText("License server")));
            Shell licenseServer = waitForShell(shellWithText(Label.class, MessageConstants.LOG_IN_WITH_LICENSE_SERVER));
            List<TextField> fields = onUi(() -> findAll(licenseServer, TextField.class, field -> true));
            Canvas logIn = find(licenseServer, Canvas.class, withCanvasText(MessageConstants.Account_LOG_IN));
            assertEquals(discoveryServerUrl, onUi(() -> fields.get(0).getText()));
            assertTrue(onUi(() -> (fields.get(2).getStyle() & SWT.PASSWORD) != 0));

            // blank and invalid fields keep "Log in" disabled
            setText(fields.get(1), "not an email");
            assertFalse(onUi(logIn::isEnabled));
            setText(fields.get(1), "user@example.com");
            assertFalse(onUi(logIn::isEnabled));
            setText(fields.get(2), "secret");
            assertTrue(onUi(logIn::isEnabled));

            click(logIn);
            waitForText(licenseServer, "Activation refused");

            // an address where no server listens
            String offline = "http://127.0.0.1:" + freePort();
            setText(fields.get(0), offline);
            click(logIn);
            waitForText(licenseServer, "Unable to connect to");

            // an address that answers with web pages instead of the licence API
            setText(fields.get(0), WebViewController.getInstance().getPage("").replaceAll("/$", ""));
            click(logIn);
            waitForText(licenseServer, "The license server address invalid!");

            // The Cancel link is selected asynchronously because the dialog it closes blocks the
            // UI thread.
            select(find(licenseServer, Link.class, withText(Link.class, "Cancel")));
            waitUntil(() -> onUi(licenseServer::isDisposed));
            exit(dialog);
        });
        assertEquals(Dialog.CANCEL, result.get());
        assertFalse(sessionController.isActivated());
    }

    /**
     * Two license files: one naming this machine's id and one naming another id. The first is only
     * confirmed as matching and the second is rejected; neither activates.
     */
    @Test
    public void offlineLicenseNamingThisMachineIsOnlyConfirmedAndNeverActivates() throws Exception {
        File testing = File.createTempFile("testing", ".lic");
        Files.writeString(testing.toPath(), "machine=" + MachineUtil.getMachineId());
        File other = File.createTempFile("other", ".lic");
        Files.writeString(other.toPath(), "machine=0000");
        AtomicInteger result = new AtomicInteger();
        run(() -> result.set(WorkbenchApplicationStarter.openActivationDialog(null)), () -> {
            Shell dialog = waitForShell(shell -> shell.getData() instanceof ModernActivationDialog);
            press(find(dialog, Canvas.class, withCanvasText("Offline license")));
            Shell offline = waitForShell(shellWithText(Label.class, "Offline activation"));
            assertNotNull(find(offline, Label.class, withText(Label.class, MachineUtil.getMachineId())));
            FileInput fileInput = find(offline, FileInput.class, input -> true);
            Canvas activate = find(offline, Canvas.class, withCanvasText("Activate"));
            assertFalse(onUi(activate::isEnabled));

            onUi(() -> fileInput.setText(testing.getAbsolutePath()));
            click(activate);
            waitForText(offline, ApplicationMessageConstants.TESTING_LICENSE_MACHINE_ID_CORRECT);
            assertFalse(sessionController.isActivated());

            onUi(() -> fileInput.setText(other.getAbsolutePath()));
            click(activate);
            waitForText(offline, ApplicationMessageConstants.LICENSE_INVALID);

            // going back is no activation: the sign-in dialog shows again
            select(find(offline, Link.class, withText(Link.class, "Back to Sign in")));
            waitUntil(() -> onUi(() -> offline.isDisposed() && dialog.isVisible()));
            exit(dialog);
        });
        assertEquals(Dialog.CANCEL, result.get());
        assertFalse(sessionController.isActivated());
    }

    /**
     * First checks that Cancel in the browser sign-in dialog closes it with CANCEL. Then it signs
     * in on the page, which yields a code, but the activation is still refused.
     */
    @Test
    public void browserSignInGetsACodeAndTokenButActivationIsRefused() throws Exception {
        run(() -> WorkbenchApplicationStarter.openActivationDialog(null), () -> {
            Shell dialog = waitForShell(shell -> shell.getData() instanceof ModernActivationDialog);
            // Cancel in the sign-in page's dialog closes it as cancelled
            LoginBrowserDialog cancelled = openLoginBrowserDialog(dialog);
            Label cancel = find(cancelled.getShell(), Label.class, withText(Label.class, "Cancel"));
            // Sent asynchronously: the listener closes a dialog that owns the UI loop, and a
            // syncExec here would block the driver.
            display.asyncExec(() -> cancel.notifyListeners(SWT.MouseUp, new Event()));
            // A closed JFace dialog has no shell, so a null shell means the dialog has closed.
            waitUntil(() -> onUi(() -> cancelled.getShell() == null));
            assertEquals(Dialog.CANCEL, cancelled.getReturnCode());

            LoginBrowserDialog login = openLoginBrowserDialog(dialog);
            // the user signs in on the sign-in page, which redirects to the redirect URI with a code
            onUi(() -> login.browser.execute("document.querySelector('button[value=LOGIN]').click()"));
            waitForText(dialog, "Activation refused");
            exit(dialog);
        });
        assertFalse(sessionController.isActivated());
    }

    @Test
    public void systemBrowserCallbackReachesTheDialogWhichExchangesTheCodeOnce() throws Exception {
        run(() -> WorkbenchApplicationStarter.openActivationDialog(null), () -> {
            Shell dialog = waitForShell(shell -> shell.getData() instanceof ModernActivationDialog);
            // The dialog's authRequest is given a fresh authentication request directly, so the
            // callback below has a redirect URI that the dialog expects.
            ModernActivationDialog activationDialog = onUi(() -> (ModernActivationDialog) dialog.getData());
            activationDialog.authRequest = com.evvania.katalon.composer.helpers.SSOController.getInstance()
                    .buildAuthenticationRequest();
            // what the system browser does: the sign-in page redirects to the local callback
            java.net.http.HttpResponse<String> callback = java.net.http.HttpClient.newBuilder()
                    .followRedirects(java.net.http.HttpClient.Redirect.ALWAYS).build()
                    .send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(discoveryServerUrl
                            + "/sign-in/authorize?context=LOGIN&redirect_uri=" + java.net.URLEncoder.encode(
                                    activationDialog.authRequest.getRedirectUri(), "UTF-8")))
                            .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
            assertTrue(callback.body().contains("Authenticate successfully"));
            // a second exchange of the code would be refused as "Invalid grant"
            waitForText(dialog, "Activation refused");
            exit(dialog);
        });
        assertFalse(sessionController.isActivated());
    }

    /**
     * A first run changes the remember-me choice and saves a manual proxy. A second run checks
     * that both come back, and the proxy is reset at the end.
     */
    @Test
    public void rememberMeChoiceIsKeptAndProxySettingsSaveAndLoad() throws Exception {
        ISessionService sessionService = serviceContext.get(ISessionService.class);
        sessionService.setRememberMeOption(RememberMeOption.UNSET);
        run(() -> WorkbenchApplicationStarter.openActivationDialog(null), () -> {
            Shell dialog = waitForShell(shell -> shell.getData() instanceof ModernActivationDialog);
            Button rememberMe = find(dialog, Button.class, withText(Button.class, MessageConstants.LBL_REMEMBER_ME));
            // An UNSET option shows as checked, and opening the dialog already stores API_KEY.
            assertTrue(onUi(rememberMe::getSelection));
            assertEquals(RememberMeOption.API_KEY, sessionService.getRememberMeOption());
            onUi(() -> {
                rememberMe.setSelection(false);
                rememberMe.notifyListeners(SWT.Selection, new Event());
            });
            assertEquals(RememberMeOption.DO_NOT_REMEMBER, sessionService.getRememberMeOption());

            select(find(dialog, Link.class, withText(Link.class, "Advanced settings")));
            Shell proxy = waitForShell(shell -> "Authentication Proxy Configurations".equals(shell.getText()));
            // find and findAll call syncExec, which runs at once when already on the UI thread, so
            // nesting them inside onUi is fine.
            onUi(() -> {
                Button manual = find(proxy, Button.class, withText(Button.class, "Manual proxy configuration"));
                manual.setSelection(true);
                manual.notifyListeners(SWT.Selection, new Event());
                List<SimpleTextField> fields = findAll(proxy, SimpleTextField.class, field -> true);
                // Field 0 is the proxy host and field 1 the port, parsed later into 3128.
                fields.get(0).setText("proxy.example");
                fields.get(1).setText("3128");
            });
            click(find(proxy, Canvas.class, withCanvasText("OK")));
            waitUntil(() -> onUi(proxy::isDisposed));
            exit(dialog);
        });
        ProxyInformation saved = ApplicationProxyUtil.getAuthProxyInformation();
        assertEquals(ProxyOption.MANUAL_CONFIG.name(), saved.getProxyOption());
        assertEquals("proxy.example", saved.getProxyServerAddress());
        assertEquals(3128, saved.getProxyServerPort());

        run(() -> WorkbenchApplicationStarter.openActivationDialog(null), () -> {
            Shell dialog = waitForShell(shell -> shell.getData() instanceof ModernActivationDialog);
            assertFalse(onUi(find(dialog, Button.class, withText(Button.class, MessageConstants.LBL_REMEMBER_ME))::getSelection));
            select(find(dialog, Link.class, withText(Link.class, "Advanced settings")));
            Shell proxy = waitForShell(shell -> "Authentication Proxy Configurations".equals(shell.getText()));
            assertEquals("proxy.example", onUi(() -> findAll(proxy, SimpleTextField.class, field -> true).get(0).getText()));
            onUi(() -> proxy.close());
            waitUntil(() -> onUi(proxy::isDisposed));
            exit(dialog);
        });
        // Resets the saved proxy so that later tests and runs do not go through the made-up host.
        ApplicationProxyUtil.saveAuthProxyInformation(new ProxyInformation());
    }

    /**
     * A sign-in request from elsewhere opens the account dialog in simple mode, with no Advanced
     * settings link.
     */
    @Test
    public void signInRequestOpensTheDialogInSimpleMode() throws Exception {
        run(() -> AuthenticationController.getInstance().requestAuthenticationOnline(), () -> {
            Shell dialog = waitForShell(shell -> "Katalon account".equals(shell.getText()));
            assertTrue(onUi(() -> findAll(dialog, Link.class, withText(Link.class, "Advanced settings")).isEmpty()));
            exit(dialog);
        });
    }

    /** The program's registered starter (whose making registered the sign-in request listener). */
    private WorkbenchApplicationStarter starter() {
        return (WorkbenchApplicationStarter) bundleContext
                .getService(bundleContext.getServiceReference(ApplicationStarter.class));
    }

    // ---- driving the UI

    /**
     * Runs the opener on the UI thread (it blocks in the dialog's own loop) and the driver on another
     * thread; whatever the driver leaves open is closed.
     */
    private void run(Runnable opener, ThrowingRunnable driver) throws Exception {
        // Set in finally so the pump loop can end even when the opener throws.
        AtomicReference<Boolean> opened = new AtomicReference<>(false);
        display.asyncExec(() -> {
            try {
                opener.run();
            } finally {
                opened.set(true);
            }
        });
        CompletableFuture<Void> driving = CompletableFuture.runAsync(() -> {
            try {
                driver.run();
            } catch (Exception e) {
                // Wrapped unchecked so runAsync can carry the driver's failure into the future.
                throw new IllegalStateException(e);
            } finally {
                display.asyncExec(() -> {
                    for (Shell shell : display.getShells()) {
                        // Only the program's modern dialogs are disposed, which unblocks a loop
                        // left waiting by a failed driver.
                        if (shell.getData() instanceof BaseModernDialog) {
                            shell.dispose();
                        }
                    }
                });
            }
        });
        long end = System.currentTimeMillis() + 4 * TIMEOUT;
        // The test thread is the UI thread, so it must dispatch events itself until both sides
        // have finished or 4 × TIMEOUT has passed.
        while (!(driving.isDone() && opened.get()) && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                // An empty 20 ms timer wakes display.sleep, because the driver finishing on
                // another thread posts no event that would.
                display.timerExec(20, () -> {
                });
                display.sleep();
            }
        }
        // Rethrows a driver failure, wrapped in an ExecutionException, so the test fails with the
        // driver's cause.
        driving.get();
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** "Log in from Browser", once the dialog is unblocked; the sign-in page's dialog once it shows the page. */
    private LoginBrowserDialog openLoginBrowserDialog(Shell dialog) throws Exception {
        // The button stays disabled while the dialog is busy, so the press waits until it is
        // enabled.
        Canvas logIn = find(dialog, Canvas.class, withCanvasText("Log in from Browser"));
        waitUntil(() -> onUi(logIn::isEnabled));
        press(logIn);
        AtomicReference<LoginBrowserDialog> login = new AtomicReference<>();
        waitUntil(() -> onUi(() -> {
            for (Shell shell : display.getShells()) {
                // Waits until the login dialog's browser shows the sign-in page, not just until
                // the dialog shell appears.
                if (shell.getData() instanceof LoginBrowserDialog loginDialog
                        && loginDialog.browser.getText().contains("Sign in")) {
                    login.set(loginDialog);
                    return true;
                }
            }
            return false;
        }));
        return login.get();
    }

    /** X on the dialog, then "Exit Application" in the confirmation. */
    private void exit(Shell dialog) throws Exception {
        // Closed asynchronously because closing opens a confirmation that blocks the UI thread;
        // the driver then answers it.
        display.asyncExec(dialog::close);
        Shell confirmation = waitForShell(shellWithText(Label.class, "Confirmation"));
        click(find(confirmation, Canvas.class, withCanvasText("Exit Application")));
        waitUntil(() -> onUi(dialog::isDisposed));
    }

    /**
     * syncExec runs the supplier on the UI thread and blocks the caller until it returns; the
     * AtomicReference carries the result back to the calling thread.
     */
    private <T> T onUi(Supplier<T> supplier) {
        AtomicReference<T> value = new AtomicReference<>();
        display.syncExec(() -> value.set(supplier.get()));
        return value.get();
    }

    private void onUi(Runnable runnable) {
        display.syncExec(runnable);
    }

    /**
     * Polls every 50 ms for up to TIMEOUT, about 400 tries, then fails the test. Conditions that
     * touch widgets must wrap themselves in onUi.
     */
    private void waitUntil(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    private Shell waitForShell(Predicate<Shell> predicate) throws InterruptedException {
        AtomicReference<Shell> found = new AtomicReference<>();
        waitUntil(() -> onUi(() -> {
            for (Shell shell : display.getShells()) {
                // Only visible shells count, and the first match in the display's shell order
                // wins.
                if (shell.isVisible() && predicate.test(shell)) {
                    found.set(shell);
                    return true;
                }
            }
            return false;
        }));
        return found.get();
    }

    private void waitForText(Shell shell, String text) throws InterruptedException {
        // Checks isDisposed first because SWT throws when a disposed shell is asked for its
        // children; a closed shell simply keeps waiting.
        waitUntil(() -> onUi(() -> !shell.isDisposed() && (!findAll(shell, Link.class, withText(Link.class, text)).isEmpty()
                || !findAll(shell, Label.class, withText(Label.class, text)).isEmpty())));
    }

    private static <W extends Control> Predicate<Shell> shellWithText(Class<W> type, String text) {
        // Matches a shell holding any visible control of that type whose text contains the given
        // text, such as a dialog's title label.
        return shell -> !findAll(shell, type, withText(type, text)::test).isEmpty();
    }

    private static <W extends Control> Predicate<W> withText(Class<W> type, String text) {
        return control -> {
            // Only Label, Link and Button have text here; any other control gets "", which matches
            // only an empty search text.
            String value = control instanceof Label label ? label.getText()
                    : control instanceof Link link ? link.getText()
                            : control instanceof Button button ? button.getText() : "";
            // A substring match, so "Cancel" also matches "Cancel all"; hidden controls never
            // match.
            return value != null && value.contains(text) && control.isVisible();
        };
    }

    private static Predicate<Canvas> withCanvasText(String text) {
        // The Canvas buttons draw their text, so the text is kept as widget data under TEXT_KEY
        // and is compared exactly.
        return canvas -> text.equals(canvas.getData(ComponentDataUtil.TEXT_KEY));
    }

    private <W extends Control> W find(Shell shell, Class<W> type, Predicate<W> predicate) {
        return onUi(() -> {
            List<W> found = findAll(shell, type, predicate);
            // Fails with the widget type's name when nothing matches; otherwise returns the first
            // match in depth-first order.
            assertNotEquals(0, found.size(), "no " + type.getSimpleName() + " found");
            return found.get(0);
        });
    }

    /**
     * Walks the tree depth first, testing each child before its own children. Widgets may only be
     * read on the UI thread, so callers run this inside onUi.
     */
    private static <W extends Control> List<W> findAll(Composite parent, Class<W> type, Predicate<W> predicate) {
        List<W> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && predicate.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(findAll(composite, type, predicate));
            }
        }
        return found;
    }

    private void setText(TextField field, String text) {
        onUi(() -> field.setText(text));
    }

    /** A mouse press with the first button, as the sign-in dialog's buttons take it. */
    private void press(Canvas canvas) {
        Event event = new Event();
        event.button = 1;
        display.asyncExec(() -> canvas.notifyListeners(SWT.MouseDown, event));
    }

    /** Clicks once the button is enabled again, as a user would (an attempt blocks the dialog until it ends). */
    private void click(Canvas canvas) throws InterruptedException {
        // Waits until the button is enabled, because an earlier attempt keeps it disabled until it
        // ends; the buttons act on MouseUp.
        waitUntil(() -> onUi(canvas::isEnabled));
        Event event = new Event();
        event.button = 1;
        display.asyncExec(() -> canvas.notifyListeners(SWT.MouseUp, event));
    }

    /** Selects the link later on the UI thread, as what it opens blocks until closed. */
    private void select(Link link) {
        // Selecting the link opens or closes a dialog, which would block a synchronous call.
        display.asyncExec(() -> link.notifyListeners(SWT.Selection, new Event()));
    }

    /**
     * Binds an ephemeral port and releases it, so the returned port is free but not listening and
     * connections to it are refused.
     */
    private static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
