/*
 * Tests the embedded web server that WebViewController starts: pages served from the bundle with
 * content types, the index page for unknown paths, and HEAD requests. It also checks that
 * concurrent first calls start one loopback server, and that the WebSocket endpoint echoes text
 * and binary messages. The package-private send, get and request helpers are shared with
 * WebServerHandlersTest. send keeps the UI event loop turning while it waits.
 */
package com.evvania.katalon.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class WebServerTest {
    /**
     * One client for every request and for the WebSocket.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Sends the request without blocking the UI thread (some handlers run code on it) and returns the response.
     */
    static HttpResponse<String> send(HttpRequest request) throws Exception {
        // Sent asynchronously, so this thread stays free to dispatch UI events that a handler may
        // wait on.
        CompletableFuture<HttpResponse<String>> response = CLIENT.sendAsync(request,
                HttpResponse.BodyHandlers.ofString());
        Display display = Display.getCurrent();
        long deadline = System.currentTimeMillis() + 20000;
        while (!response.isDone() && System.currentTimeMillis() < deadline) {
            // Display.getCurrent is null off the UI thread, so such a caller only sleeps between
            // checks.
            if (display == null || !display.readAndDispatch()) {
                Thread.sleep(5);
            }
        }
        // If the 20000 ms deadline has passed and the response is still pending, get waits one
        // more second and then throws TimeoutException; a failed request throws
        // ExecutionException.
        return response.get(1, TimeUnit.SECONDS);
    }

    static HttpResponse<String> get(String pageAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(WebViewController.getInstance().getPage(pageAndQuery))).build());
    }

    static HttpRequest.Builder request(String pageAndQuery) {
        // Returns the builder so callers can set another method or a body before building.
        return HttpRequest.newBuilder(URI.create(WebViewController.getInstance().getPage(pageAndQuery)));
    }

    @Test
    public void pagesAreServedFromTheBundleWithIndexAsFallback() throws Exception {
        HttpResponse<String> page = get("QuickStartPage.html?tour_type=WEB_TESTING&completed_tours=");
        assertEquals(200, page.statusCode());
        assertEquals("text/html", page.headers().firstValue("Content-Type").orElse(null));
        assertTrue(page.body().contains("startPageView"));
        // The content type follows the file extension: .js as text/javascript, .png as image/png.
        assertEquals("text/javascript", get("js/pages.js").headers().firstValue("Content-Type").orElse(null));
        assertEquals("image/png", get("sso/authenticated.png").headers().firstValue("Content-Type").orElse(null));

        HttpResponse<String> unknown = get("no/such/page");
        // An unknown path is answered with 200 and the body of index.html.
        assertEquals(200, unknown.statusCode());
        assertEquals(get("index.html").body(), unknown.body());

        HttpResponse<String> head = send(request("KREExecutionInstruction.html?os=macosx")
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build());
        // HEAD must give the same Content-Length as the byte length of a GET body, with the query
        // present on the HEAD request only.
        assertEquals(200, head.statusCode());
        assertEquals(String.valueOf(get("KREExecutionInstruction.html").body().getBytes().length),
                head.headers().firstValue("Content-Length").orElse(null));
        // HEAD on empty.txt is expected to be answered with 400.
        assertEquals(400, send(request("empty.txt").method("HEAD", HttpRequest.BodyPublishers.noBody()).build())
                .statusCode());
    }

    @Test
    public void serverStartsOnceOnLoopbackWhicheverThreadAsksFirst() throws Exception {
        // Concurrent set, because the virtual threads add to it at the same time.
        Set<Integer> ports = ConcurrentHashMap.newKeySet();
        Set<Thread> threads = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            // Four virtual threads race to start the server; ensureStarted must let only one of
            // them create it.
            threads.add(Thread.ofVirtual().start(() -> {
                WebViewController.getInstance().ensureStarted();
                ports.add(WebViewController.getInstance().getPort());
            }));
        }
        for (Thread thread : threads) {
            // Waits at most 10000 ms for each thread.
            thread.join(10000);
        }
        // A single port, equal to the one now reported, shows that every thread saw the same
        // server.
        assertEquals(Set.of(WebViewController.getInstance().getPort()), ports);
        assertTrue(WebViewController.getInstance().getPage("a.html?b=c")
                .equals("http://localhost:" + ports.iterator().next() + "/a.html?b=c"));

        // The server is private to WebViewController, so reflection reads it to check its bind
        // address.
        HttpServer server = (HttpServer) field(WebViewController.getInstance(), "server");
        // Bound to the loopback address, so only local clients can connect.
        assertEquals(InetAddress.getLoopbackAddress(), server.getAddress().getAddress());
    }

    @Test
    public void webSocketEndpointEchoesTextAndBinaryMessages() throws Exception {
        CompletableFuture<String> text = new CompletableFuture<>();
        CompletableFuture<ByteBuffer> binary = new CompletableFuture<>();
        WebSocket socket = CLIENT.newWebSocketBuilder()
                .buildAsync(URI.create(WebViewController.getInstance().getWebSocketUrl()), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        text.complete(data.toString());
                        // The client delivers the next message only after request(1); without it a
                        // second message would never arrive.
                        webSocket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                        binary.complete(data);
                        webSocket.request(1);
                        return null;
                    }
                })
                .get(10, TimeUnit.SECONDS);
        socket.sendText("hello", true).get(10, TimeUnit.SECONDS);
        assertEquals("hello", text.get(10, TimeUnit.SECONDS));
        socket.sendBinary(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), true).get(10, TimeUnit.SECONDS);
        // ByteBuffer.equals compares the remaining bytes, so position and capacity do not matter.
        assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), binary.get(10, TimeUnit.SECONDS));
        // Ends with a normal close handshake, waiting at most 10 seconds for it to be sent.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        // setAccessible lets the private field be read.
        field.setAccessible(true);
        return field.get(owner);
    }
}
