package com.katalon.composer.core.webview.browserfunction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

/**
 * Stand-in for the outside browser-function bridge of the web views: it lets a page call Java functions by dotted
 * names (e.g. {@code startPageView.fetchKSVersion(requestId)}) and answers the page's requests by id.
 * <p>
 * It is built on SWT's {@link BrowserFunction}: one dispatcher function is installed in the page, and after each load
 * a script defines every registered name (creating {@code window.startPageView} and so on) and the object
 * {@code window.BrowserFunctionBridge} with {@code request(fn, extra)} (calls {@code fn(requestId, extra)} and returns
 * a Promise of the answer), then fires the window event {@code browserfunctionbridgeready}. Arguments travel as JSON
 * (integral numbers arrive as Integer); answers are sent on the UI thread.
 */
public class BrowserFunctionBridge {
    private static final Logger logger = LoggerFactory.getLogger(BrowserFunctionBridge.class);

    private static final String DISPATCHER_NAME = "__browserFunctionBridgeCall";

    private static final Type LIST_TYPE = new TypeToken<List<Object>>() {
    }.getType();

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(in -> {
        String number = in.nextString();
        if (number.matches("-?\\d+")) {
            long value = Long.parseLong(number);
            return (value == (int) value) ? (Number) Integer.valueOf((int) value) : (Number) Long.valueOf(value);
        }
        return Double.valueOf(number);
    }).registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (error, type, context) -> {
        JsonObject json = new JsonObject();
        json.addProperty("type", error.getClass().getName());
        json.addProperty("message", error.getMessage());
        return json;
    }).create();

    private static final String BOOTSTRAP_SCRIPT = """
            (function() {
                var bridge = window.BrowserFunctionBridge = window.BrowserFunctionBridge || { pending: {}, nextId: 1 };
                bridge.request = function(fn, extra) {
                    var id = 'rpc-' + (bridge.nextId++);
                    return new Promise(function(resolve, reject) {
                        bridge.pending[id] = { resolve: resolve, reject: reject };
                        fn(id, extra);
                    });
                };
                bridge.settle = function(id, value, failed) {
                    var pending = bridge.pending[id];
                    if (pending) {
                        delete bridge.pending[id];
                        failed ? pending.reject(value) : pending.resolve(value);
                    }
                };
                bridge.define = function(name) {
                    var parts = name.split('.'), owner = window;
                    for (var i = 0; i < parts.length - 1; i++) {
                        owner = owner[parts[i]] = owner[parts[i]] || {};
                    }
                    owner[parts[parts.length - 1]] = function() {
                        return %s(name, JSON.stringify(Array.prototype.slice.call(arguments)));
                    };
                };
                %s.forEach(bridge.define);
                window.dispatchEvent(new Event('browserfunctionbridgeready'));
            })();
            """;

    private final Browser browser;

    private final Map<String, Invocation> functions = new LinkedHashMap<>();

    private boolean pageLoaded;

    public BrowserFunctionBridge(Browser browser) {
        this.browser = browser;
        new BrowserFunction(browser, DISPATCHER_NAME) {
            @Override
            public Object function(Object[] arguments) {
                dispatch((String) arguments[0], (String) arguments[1]);
                return null;
            }
        };
        browser.addProgressListener(ProgressListener.completedAdapter(event -> {
            pageLoaded = true;
            installFunctions();
        }));
    }

    public void registerBrowserFunction(String name, Callback0 callback) {
        register(name, arguments -> callback.apply());
    }

    public <A> void registerBrowserFunction(String name, Class<A> argumentType, Callback1<A> callback) {
        register(name, arguments -> callback.apply(convert(arguments, 0, argumentType)));
    }

    public <A, B> void registerBrowserFunction(String name, Class<A> firstArgumentType, Class<B> secondArgumentType,
            Callback2<A, B> callback) {
        register(name, arguments -> callback.apply(convert(arguments, 0, firstArgumentType),
                convert(arguments, 1, secondArgumentType)));
    }

    /**
     * Resolves the page's pending request {@code requestId} with the result (as JSON).
     */
    public void sendRpcResponse(Browser target, String requestId, Object result) {
        settle(target, requestId, result, false);
    }

    /**
     * Rejects the page's pending request {@code requestId} with the error (as JSON).
     */
    public void sendRpcError(Browser target, String requestId, Object error) {
        settle(target, requestId, error, true);
    }

    private void settle(Browser target, String requestId, Object value, boolean failed) {
        String script = "window.BrowserFunctionBridge && window.BrowserFunctionBridge.settle(" + GSON.toJson(requestId)
                + ", " + GSON.toJson(value) + ", " + failed + ");";
        if (target.isDisposed()) {
            return;
        }
        target.getDisplay().asyncExec(() -> {
            if (!target.isDisposed()) {
                target.execute(script);
            }
        });
    }

    private void register(String name, Invocation invocation) {
        functions.put(name, invocation);
        if (pageLoaded) {
            installFunctions();
        }
    }

    private void installFunctions() {
        if (!browser.isDisposed()) {
            browser.execute(BOOTSTRAP_SCRIPT.formatted(DISPATCHER_NAME, GSON.toJson(functions.keySet())));
        }
    }

    private void dispatch(String name, String argumentsJson) {
        Invocation invocation = functions.get(name);
        if (invocation == null) {
            logger.warn("No browser function named " + name);
            return;
        }
        try {
            List<Object> arguments = GSON.fromJson(argumentsJson, LIST_TYPE);
            invocation.invoke(arguments != null ? arguments : new ArrayList<>());
        } catch (Exception e) {
            logger.error("Browser function " + name + " failed", e);
        }
    }

    private static <T> T convert(List<Object> arguments, int index, Class<T> type) {
        Object value = index < arguments.size() ? arguments.get(index) : null;
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        return GSON.fromJson(GSON.toJsonTree(value), type);
    }

    private interface Invocation {
        void invoke(List<Object> arguments);
    }

    @FunctionalInterface
    public interface Callback0 {
        void apply();
    }

    @FunctionalInterface
    public interface Callback1<A> {
        void apply(A argument);
    }

    @FunctionalInterface
    public interface Callback2<A, B> {
        void apply(A firstArgument, B secondArgument);
    }
}
