package com.evvania.katalon.webserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.Executors;

import javax.websocket.DeploymentException;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.ui.PlatformUI;
import org.glassfish.tyrus.server.Server;
import org.osgi.framework.FrameworkUtil;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.webserver.handlers.EmailTemplateHandler;
import com.evvania.katalon.webserver.handlers.KatalonActionHandler;
import com.evvania.katalon.webserver.handlers.KatalonInfoHandler;
import com.evvania.katalon.webserver.handlers.KatalonTrackingHandler;
import com.evvania.katalon.webserver.handlers.RemoteFileHandler;
import com.evvania.katalon.webserver.handlers.SSOAuthHandler;
import com.evvania.katalon.webserver.handlers.StaticFileHandler;
import com.evvania.katalon.webserver.handlers.StudioAssistAgentSettingTrackingHandler;
import com.evvania.katalon.webserver.handlers.StudioAssistChangeChatModeHandler;
import com.evvania.katalon.webserver.handlers.StudioAssistSettingHandler;
import com.evvania.katalon.webserver.handlers.StudioAssistToolCallHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The local web server that serves the program's pages and their endpoints. It listens on the loopback address only,
 * on the port of the system property {@value #PORT_PROPERTY} or, without it, on a free one. It is started once, on
 * first use, and runs until the program ends.
 */
public class WebViewController {
    public static final String PORT_PROPERTY = "com.evvania.katalon.webserver.port";

    public static final String SOCKET_PORT_PROPERTY = "com.evvania.katalon.webserver.socketPort";

    /**
     * The host whose files {@link RemoteFileHandler} serves (by default the server that discovery names).
     */
    public static final String REMOTE_URL_PROPERTY = "com.evvania.katalon.webserver.remoteUrl";

    /**
     * The page that sign-in redirects to: {@code getPage(SSO_CALLBACK_PAGE)} is the redirect URI.
     */
    public static final String SSO_CALLBACK_PAGE = "sso/callback";

    /**
     * The bundle folder that holds the pages.
     */
    public static final String WEB_ROOT_FOLDER = "resources/web";

    private static WebViewController instance;

    private HttpServer server;

    private Server socketServer;

    public static synchronized WebViewController getInstance() {
        if (instance == null) {
            instance = new WebViewController();
        }
        return instance;
    }

    /**
     * Starts the server unless it is already running. Safe to call from any thread, any number of times.
     */
    public synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            HttpServer newServer = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger(PORT_PROPERTY, 0)), 0);
            newServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "local-web-server");
                thread.setDaemon(true);
                return thread;
            }));
            createContexts(newServer);
            Server newSocketServer = startSocketServer();
            newServer.start();
            socketServer = newSocketServer;
            server = newServer;
        } catch (IOException e) {
            throw new UncheckedIOException("The local web server cannot start", e);
        } catch (DeploymentException e) {
            throw new IllegalStateException("The local WebSocket server cannot start", e);
        }
    }

    /**
     * Deploys {@link WebSocketServer}'s endpoint in a JSR-356 container (Tyrus on Grizzly) on the loopback address.
     */
    private Server startSocketServer() throws DeploymentException, IOException {
        Thread thread = Thread.currentThread();
        ClassLoader contextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(WebViewController.class.getClassLoader());
        try {
            Server webSocketServer = new Server(InetAddress.getLoopbackAddress().getHostAddress(),
                    Integer.getInteger(SOCKET_PORT_PROPERTY, freePort()), "", null,
                    WebSocketServer.WebSocketEndpoint.class);
            webSocketServer.start();
            return webSocketServer;
        } finally {
            thread.setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * A port free on the loopback address (Tyrus would take its fixed default port for 0).
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private void createContexts(HttpServer httpServer) throws MalformedURLException {
        httpServer.createContext("/", new StaticFileHandler(WEB_ROOT_FOLDER));
        httpServer.createContext("/api/info", make(KatalonInfoHandler.class));
        httpServer.createContext("/api/action", make(KatalonActionHandler.class));
        httpServer.createContext("/api/email-template", new EmailTemplateHandler());
        httpServer.createContext("/api/tracking", new KatalonTrackingHandler());
        httpServer.createContext("/api/studio-assist/setting", make(StudioAssistSettingHandler.class));
        httpServer.createContext("/api/studio-assist/tool-call", make(StudioAssistToolCallHandler.class));
        httpServer.createContext("/api/studio-assist/chat-mode", make(StudioAssistChangeChatModeHandler.class));
        httpServer.createContext("/api/studio-assist/agent-setting-tracking",
                make(StudioAssistAgentSettingTrackingHandler.class));
        httpServer.createContext("/marketing/", makeRemoteFileHandler());
        httpServer.createContext("/" + SSO_CALLBACK_PAGE, new SSOAuthHandler());
    }

    private RemoteFileHandler makeRemoteFileHandler() throws MalformedURLException {
        RemoteFileHandler remoteFileHandler = make(RemoteFileHandler.class);
        String remoteUrl = System.getProperty(REMOTE_URL_PROPERTY);
        if (remoteUrl == null) {
            remoteUrl = workbenchContext().get(IDiscoveryController.class).getServerUrl(ServerType.TESTOPS);
        }
        remoteFileHandler.setRemoteUrl(URI.create(remoteUrl).toURL());
        return remoteFileHandler;
    }

    /**
     * A handler with injected fields, made from the workbench's context.
     */
    private static <T> T make(Class<T> handlerClass) {
        return ContextInjectionFactory.make(handlerClass, workbenchContext());
    }

    private static IEclipseContext workbenchContext() {
        // before the workbench runs (e.g. signing in at the start) the OSGi services' context
        if (!PlatformUI.isWorkbenchRunning()) {
            return EclipseContextFactory
                    .getServiceContext(FrameworkUtil.getBundle(WebViewController.class).getBundleContext());
        }
        return PlatformUI.getWorkbench().getService(IEclipseContext.class);
    }

    public synchronized int getPort() {
        ensureStarted();
        return server.getAddress().getPort();
    }

    /**
     * @return the address of the WebSocket echo endpoint, e.g. {@code ws://localhost:<port>/socket}
     */
    public synchronized String getWebSocketUrl() {
        ensureStarted();
        return "ws://localhost:" + socketServer.getPort() + "/socket";
    }

    /**
     * @param pageAndQuery a page of the web root with its query, e.g. {@code "QuickStartPage.html?tour_type=..."}
     * @return the page's absolute URL on the local web server (started if it was not yet)
     */
    public String getPage(String pageAndQuery) {
        return "http://localhost:" + getPort() + "/" + pageAndQuery;
    }
}
