/*
 * Exercises the embedded web server's handlers over HTTP: info, action, email template, remote
 * files, tracking and studio assist. Requests go through WebServerTest.send, which keeps the UI
 * event loop running while it waits. The effects are read from the user profile, from the tracking
 * record file, from dialogs that a timer poll closes, and from event broker topics. recorder
 * stores what arrives on those topics in posted, and awaitPosted spins the loop until a topic
 * shows up there. unsubscribe removes the recorder after each test.
 */
package com.evvania.katalon.webserver;

import static com.evvania.katalon.webserver.WebServerTest.get;
import static com.evvania.katalon.webserver.WebServerTest.request;
import static com.evvania.katalon.webserver.WebServerTest.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.EventHandler;

import com.evvania.katalon.ai.core.dto.StudioAssistChangeChatModeRequest;
import com.evvania.katalon.ai.core.dto.StudioAssistSettingRequest;
import com.evvania.katalon.ai.core.dto.StudioAssistToolCallRequest;
import com.evvania.katalon.application.ApplicationStarter;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.VersionUtil;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.application.WorkbenchApplicationStarter;
import com.evvania.katalon.core.util.ApplicationEdition;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.composer.handlers.CheckForUpdatesHandler;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.execution.util.EmailTemplateUtil;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.User;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Ui;
import com.evvania.katalon.webserver.constants.WebServerConstant;
import com.evvania.katalon.webserver.handlers.KatalonActionHandler;
import com.evvania.katalon.webserver.handlers.RemoteFileHandler;
import com.katalon.tracking.service.RecordingTrackingService;
import com.sun.net.httpserver.HttpServer;

public class WebServerHandlersTest {
    /**
     * The workbench-wide broker; every subscription of recorder must be undone in unsubscribe, or
     * it would outlive the test.
     */
    private final IEventBroker eventBroker = PlatformUI.getWorkbench().getService(IEventBroker.class);

    /**
     * Maps each topic to the data of the last event received on it; it is empty at the start of
     * each test because each test gets a new instance.
     */
    private final Map<String, Object> posted = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null values, so an event without data is stored as an empty
     * string; containsKey then shows that the event arrived whatever its data.
     */
    private final EventHandler recorder = event -> posted.put(event.getTopic(),
            event.getProperty(IEventBroker.DATA) != null ? event.getProperty(IEventBroker.DATA) : "");

    /**
     * Subscribes recorder to the five topics that the studio-assist endpoints post to, each named
     * with the ON_STUDIO_ASSIST_ prefix.
     */
    private void subscribeToStudioAssistEvents() {
        for (String topic : List.of("AUTO_REFRESH_SERVER", "SETTING", "DENY_TOOL_CALL", "CHANGE_CHAT_MODE",
                "AGENT_SETTING_TRACKING")) {
            eventBroker.subscribe("ON_STUDIO_ASSIST_" + topic, recorder);
        }
    }

    @AfterEach
    public void unsubscribe() {
        // unsubscribe takes the handler, not a topic, so it also covers the PROJECT/SETTINGS_PAGE
        // subscription made in the action test.
        eventBroker.unsubscribe(recorder);
    }

    private static String lastTrackedEvent() throws Exception {
        // Expects at least one recorded line; with an empty file lines.get(-1) throws instead of
        // returning.
        List<String> lines = Files.readAllLines(RecordingTrackingService.getRecordFile());
        return lines.get(lines.size() - 1);
    }

    private static String encode(String value) {
        // Form-encodes query values in UTF-8, so JSON braces, quotes, colons and slashes reach the
        // server as one parameter value.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        // Built on WebServerTest.request, so the path is resolved against the running server's
        // page URL.
        return send(request(path).POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    /**
     * Spins the UI loop, sleeping 5 ms when it is idle, until the topic has been recorded or 10000
     * ms pass. It returns null on timeout, which leaves the failure to the caller's assertion.
     */
    private Object awaitPosted(String topic) throws Exception {
        Display display = Display.getCurrent();
        long deadline = System.currentTimeMillis() + 10000;
        while (!posted.containsKey(topic) && System.currentTimeMillis() < deadline) {
            if (!display.readAndDispatch()) {
                Thread.sleep(5);
            }
        }
        return posted.get(topic);
    }

    @Test
    public void infoEndpointAnswersEachPieceOfInformation() throws Exception {
        // Each info value is checked against what the application reports directly.
        assertEquals(ApplicationInfo.versionNo(), get("api/info?info=VERSION").body());
        assertEquals(String.valueOf(VersionUtil.getCurrentVersion().getBuildNumber()),
                get("api/info?info=BUILD_NUMBER").body());
        assertEquals(String.valueOf(ProjectController.getInstance().getCurrentProject() != null),
                get("api/info?info=IS_OPENED_PROJECT").body());
        assertEquals(ApplicationEdition.get().name(), get("api/info?info=KATALON_EDITION").body());
        // With no activated session the license is answered as an empty JSON object.
        assertEquals("{}", get("api/info?info=LICENSE").body());

        HttpResponse<String> configuration = get("api/info?info=PROJECT_CONFIGURATION");
        assertEquals("application/json; charset=utf-8", configuration.headers().firstValue("Content-Type").get());
        // Parsed with the server's own Gson so the JSON types match, with booleans as Boolean.
        Map<?, ?> json = CustomRequest.GSON.fromJson(configuration.body(), Map.class);
        // inKsProject is true exactly when an analytics setting store exists, which the test
        // compares rather than fixing either value.
        assertEquals(AnalyticsSettingStore.getStore() != null, json.get("inKsProject"));
        assertEquals(PlatformUI.getWorkbench().getService(IDiscoveryController.class).getServerUrl(ServerType.TESTOPS),
                json.get("testOpsServerUrl"));

        // An unknown info name and a missing info parameter are both answered with 500.
        assertEquals(500, get("api/info?info=NO_SUCH_INFO").statusCode());
        assertEquals(500, get("api/info").statusCode());
    }

    @Test
    public void theActivatedUserReachesTheLicenseAndTheProfile() throws Exception {
        BundleContext context = FrameworkUtil.getBundle(WebServerHandlersTest.class).getBundleContext();
        // The starter is found in the OSGi service registry and cast to the workbench
        // implementation, which offers checkActivation.
        WorkbenchApplicationStarter starter = (WorkbenchApplicationStarter) context
                .getService(context.getServiceReference(ApplicationStarter.class));
        // Expiry is in epoch seconds, one day (86400 s) ahead, so the trial is valid for the whole
        // test.
        License trial = new License(LicenseType.TRIAL, null, null, false, System.currentTimeMillis() / 1000 + 86400);
        // The session is closed by try-with-resources, and finally clears the user email, so later
        // tests run without this signed-in user.
        try (ActivatedSession session = new ActivatedSession(trial, new User("tryer@example.com", "Tryer"), null)) {
            assertTrue(starter.checkActivation());
            HttpResponse<String> license = get("api/info?info=LICENSE");
            assertEquals(200, license.statusCode());
            // The license answer must now carry the trial type and an expiry date.
            assertTrue(license.body().contains("\"type\":\"TRIAL\"") && license.body().contains("expirationDate"));
            assertTrue(get("api/info?info=USER_PROFILE").body().contains("\"email\":\"tryer@example.com\""));
        } finally {
            ApplicationContext.getInstance().setUserEmail(null);
        }
    }

    @Test
    public void actionEndpointSavesBestPracticeReviewsAndChecksForUpdates() throws Exception {
        // nanoTime makes the URL unique, so reviews saved by earlier runs cannot answer the
        // lookups below.
        String url = "https://docs.example.test/practice-" + System.nanoTime();
        assertEquals(200, get("api/action?action=REVIEW_BEST_PRACTICE&url=" + encode(url) + "&review=true").statusCode());
        assertEquals(Boolean.TRUE, UserProfileHelper.getCurrentProfile().getBestPracticeReviews().get(url));
        get("api/action?action=REVIEW_BEST_PRACTICE&url=" + encode(url));
        assertEquals(Boolean.FALSE, UserProfileHelper.getCurrentProfile().getBestPracticeReviews().get(url));

        // The poll is set up before the request, because the handler may open a modal dialog whose
        // own event loop runs inside send; the poll's timer fires in that loop and closes it.
        String message = closeDialogWhenShown(CheckForUpdatesHandler.DIALOG_TITLE);
        assertEquals(200, get("api/action?action=CHECK_FOR_UPDATE").statusCode());
        // messages gets the key only once the poll has found and closed the dialog.
        Ui.waitUntil(() -> messages.containsKey(message));
        // The dialog's labels must report the running version as the latest one.
        assertTrue(messages.get(message).contains("latest version (" + ApplicationInfo.versionNo() + ")"));

        // Subscribed here, not in the helper, since only this test expects the settings page
        // event.
        eventBroker.subscribe("PROJECT/SETTINGS_PAGE", recorder);
        assertEquals(200, get("api/action?action=INTEGRATE_WITH_PLATFORM").statusCode());
        // The action is expected to post the analytics setting page id on the settings page topic.
        assertEquals(KatalonActionHandler.KATALON_ANALYTICS_SETTING_PAGE_ID, awaitPosted("PROJECT/SETTINGS_PAGE"));

        // A missing action parameter is answered with 200, while an unknown action name gives 500.
        assertEquals(200, get("api/action").statusCode());
        assertEquals(500, get("api/action?action=NO_SUCH_ACTION").statusCode());
    }

    /**
     * Filled by closeDialogWhenShown: each key is the one it returned, and each value is the
     * dialog's label texts.
     */
    private final Map<String, String> messages = new ConcurrentHashMap<>();

    /**
     * Closes the next dialog with the title once it shows (it may run its own event loop), keeping its message.
     */
    private String closeDialogWhenShown(String title) {
        // Title plus nanoTime keeps two waits for the same title from sharing a key.
        String key = title + System.nanoTime();
        Display display = Display.getCurrent();
        // A one-element array lets the lambda reschedule itself, which a lambda cannot do through
        // its own name.
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell shell : display.getShells()) {
                if (title.equals(shell.getText()) && shell.isVisible()) {
                    // Labels are read before close, because close disposes the shell and its
                    // widgets.
                    messages.put(key, labels(shell));
                    shell.close();
                    return;
                }
            }
            // Not found yet: try again in 50 ms, with no limit on the attempts.
            display.timerExec(50, poll[0]);
        };
        display.timerExec(50, poll[0]);
        return key;
    }

    /**
     * Collects label texts depth-first, each followed by a newline; controls that are neither
     * labels nor composites add nothing.
     */
    private static String labels(Composite composite) {
        StringBuilder text = new StringBuilder();
        for (Control child : composite.getChildren()) {
            if (child instanceof Label) {
                text.append(((Label) child).getText()).append('\n');
            } else if (child instanceof Composite) {
                text.append(labels((Composite) child));
            }
        }
        return text.toString();
    }

    @Test
    public void emailTemplateEndpointGivesTheOpenProjectsTemplateOrTheDefault() throws Exception {
        // A temporary parent folder keeps this project out of the default projects folder.
        Path parent = Files.createTempDirectory("email-template");
        ProjectEntity project = ProjectController.getInstance().openProject(ProjectController.getInstance()
                .newProject("Email " + System.nanoTime(), ProjectType.WEBUI, parent.toString()).getFolderLocation());
        try {
            // The template is written into the open project's settings folder, creating the folder
            // first if needed.
            File settings = new File(FileServiceConstant.getSettingsFolderLocation(project.getFolderLocation()),
                    "email.properties");
            settings.getParentFile().mkdirs();
            Files.writeString(settings.toPath(), "testSuiteHtmlTemplate=<p>mine</p>\n");
            // With a project open, the stored template is answered as it is.
            assertEquals("<p>mine</p>", get("api/email-template?type=TEST_SUITE").body());
            // setDefaults=true makes the endpoint give the default template although the project
            // has its own.
            assertEquals(EmailTemplateUtil.getHTMLTemplateForTestSuite(),
                    get("api/email-template?type=TEST_SUITE&setDefaults=true").body());
            // No template for test suite collections was stored, so the default is answered.
            assertEquals(EmailTemplateUtil.getEmailHTMLTemplateForTestSuiteCollection(),
                    get("api/email-template?type=TEST_SUITE_COLLECTION").body());
        } finally {
            // Closing in finally keeps a failed assertion from leaving the project open for later
            // tests.
            ProjectController.getInstance().closeProject();
        }
        // With no project open the test suite template is answered as an empty body.
        assertEquals("", get("api/email-template?type=TEST_SUITE").body());
        // An unknown template type is answered with 500.
        assertEquals(500, get("api/email-template?type=NO_SUCH_TEMPLATE").statusCode());
    }

    @Test
    public void remoteFilesComeFromTheRemoteHost() throws Exception {
        // The running server's remote file handler must fetch the welcome page from its remote
        // host.
        HttpResponse<String> page = get("marketing/welcome");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Welcome</h1>"));

        HttpResponse<String> missing = get("marketing/no-such-file.css");
        // A file the remote host does not have is answered with 404 and a fixed message body.
        assertEquals(404, missing.statusCode());
        assertEquals(WebServerConstant.MSG_CAN_NOT_LOAD_RESOURCE, missing.body());

        // a binary file comes byte for byte, here from a remote host that serves every byte value
        byte[] image = new byte[256];
        // Bytes 0 to 255; the cast wraps, so i equal to 200 is stored as -56, and every byte value
        // occurs once.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer remote = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        remote.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Made through ContextInjectionFactory, so its injected members are filled from the
        // workbench context as in the running server.
        RemoteFileHandler handler = ContextInjectionFactory.make(RemoteFileHandler.class,
                PlatformUI.getWorkbench().getService(IEclipseContext.class));
        // The handler is pointed at the local stand-alone remote server rather than its configured
        // host.
        handler.setRemoteUrl(URI.create("http://127.0.0.1:" + remote.getAddress().getPort()).toURL());
        // Mounted under /marketing/, so a request for /marketing/logo.png is passed to the handler
        // with that path.
        local.createContext("/marketing/", handler);
        remote.start();
        local.start();
        try {
            HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                    "http://127.0.0.1:" + local.getAddress().getPort() + "/marketing/logo.png")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Read as bytes rather than as a String, so any change to a non-text byte shows up in
            // the comparison.
            assertArrayEquals(image, file.body());
        } finally {
            // stop(0) closes both servers at once without waiting for open exchanges.
            remote.stop(0);
            local.stop(0);
        }
    }

    @Test
    public void trackingEndpointRecordsLinkAndAreaClicksAndAnswersPreflight() throws Exception {
        // A START_PAGE event with a URL is tracked as a link click that carries the URL.
        HttpResponse<String> link = get("api/tracking?event="
                + encode("{\"event\":\"START_PAGE\",\"area\":\"news\",\"url\":\"https://example.test/a\"}"));
        assertEquals(200, link.statusCode());
        // The answer allows any origin, so pages from other origins can call the endpoint.
        assertEquals("*", link.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(lastTrackedEvent().contains("\"start_page_link_clicked\""));
        assertTrue(lastTrackedEvent().contains("https://example.test/a"));

        get("api/tracking?event=" + encode("{\"event\":\"START_PAGE\",\"area\":\"news\",\"url\":\"\"}"));
        assertTrue(lastTrackedEvent().contains("\"start_page_area_clicked\""));

        // An unknown event name is answered with 500.
        assertEquals(500, get("api/tracking?event=" + encode("{\"event\":\"NO_SUCH_EVENT\"}")).statusCode());

        // A CORS preflight is answered with 204 and no body, and it must list GET among the
        // allowed methods.
        HttpResponse<String> preflight = send(request("api/tracking")
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build());
        assertEquals(204, preflight.statusCode());
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("GET"));
    }

    @Test
    public void studioAssistPostsAreHandedOnAsEvents() throws Exception {
        subscribeToStudioAssistEvents();

        // The REFRESH_SERVER setting action goes to its own topic, with the parsed request as
        // data.
        assertEquals(200, post("api/studio-assist/setting", "{\"action\":\"REFRESH_SERVER\"}").statusCode());
        assertInstanceOf(StudioAssistSettingRequest.class, awaitPosted("ON_STUDIO_ASSIST_AUTO_REFRESH_SERVER"));
        // Any other setting action goes to the general SETTING topic with its action name kept.
        post("api/studio-assist/setting", "{\"action\":\"SOMETHING_ELSE\"}");
        assertEquals("SOMETHING_ELSE",
                ((StudioAssistSettingRequest) awaitPosted("ON_STUDIO_ASSIST_SETTING")).getAction());

        assertEquals(200, post("api/studio-assist/tool-call", "{\"action\":\"DENY_TOOL_CALL\"}").statusCode());
        assertEquals(StudioAssistToolCallRequest.ToolCallAction.DENY_TOOL_CALL,
                ((StudioAssistToolCallRequest) awaitPosted("ON_STUDIO_ASSIST_DENY_TOOL_CALL")).getAction());

        assertEquals(200, post("api/studio-assist/chat-mode", "{\"mode\":\"AGENT\"}").statusCode());
        assertInstanceOf(StudioAssistChangeChatModeRequest.class, awaitPosted("ON_STUDIO_ASSIST_CHANGE_CHAT_MODE"));

        assertEquals(200, post("api/studio-assist/agent-setting-tracking", "{}").statusCode());
        // The recorder stores an empty string for an event without data, so this checks only that
        // the event arrived.
        assertTrue(awaitPosted("ON_STUDIO_ASSIST_AGENT_SETTING_TRACKING") != null);
    }

    @Test
    public void studioAssistPostsWithABadBodyGet400AndPostNothing() throws Exception {
        subscribeToStudioAssistEvents();
        // The JSON is cut off before its closing brace, which gives 400 with an empty body.
        HttpResponse<String> response = post("api/studio-assist/tool-call", "{\"action\":\"NOT_AN_ACTION\"");
        assertEquals(400, response.statusCode());
        assertEquals("", response.body());
        // An unclosed array gives 400 on the chat mode endpoint, while the setting endpoint
        // answers a bad body with 500.
        assertEquals(400, post("api/studio-assist/chat-mode", "[1, 2").statusCode());
        assertEquals(500, post("api/studio-assist/setting", "{").statusCode());
        // Waits, then drains every queued UI event, so an event posted by mistake would have
        // reached recorder before the check.
        Thread.sleep(200);
        while (Display.getCurrent().readAndDispatch()) {
            // deliver what was posted
        }
        assertTrue(posted.isEmpty());
    }
}
