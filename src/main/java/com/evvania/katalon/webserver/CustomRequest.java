package com.evvania.katalon.webserver;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberStrategy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

/**
 * One request to the local web server. {@code send} completes the response; {@link #end()} completes it with an empty
 * 200 if nothing was sent yet, then closes the exchange (calling it again does nothing).
 */
public class CustomRequest {
    /**
     * JSON numbers become Integer (or Long) when integral, Double otherwise.
     */
    public static final ToNumberStrategy INTEGRAL_NUMBERS = in -> {
        String number = in.nextString();
        if (number.matches("-?\\d+")) {
            long value = Long.parseLong(number);
            return (value == (int) value) ? (Number) Integer.valueOf((int) value) : (Number) Long.valueOf(value);
        }
        return Double.valueOf(number);
    };

    /**
     * Writes objects as JSON; a Throwable (which Gson cannot reflect on) is written as its type and message.
     */
    public static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(INTEGRAL_NUMBERS)
            .registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (error, type, context) -> {
                JsonObject json = new JsonObject();
                json.addProperty("type", error.getClass().getName());
                json.addProperty("message", error.getMessage());
                return json;
            })
            .create();

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private final HttpExchange request;

    private Map<String, String> queries;

    private String requestData;

    private boolean responded;

    private boolean ended;

    public CustomRequest(HttpExchange request) {
        this.request = request;
    }

    public HttpExchange getRequest() {
        return request;
    }

    public URI getURI() {
        return request.getRequestURI();
    }

    public String getMethod() {
        return request.getRequestMethod();
    }

    /**
     * @return the URL-decoded value of the query parameter, or null when it is absent
     */
    public String query(String name) {
        if (queries == null) {
            queries = new HashMap<>();
            String rawQuery = getURI().getRawQuery();
            if (StringUtils.isNotEmpty(rawQuery)) {
                for (String pair : rawQuery.split("&")) {
                    int separator = pair.indexOf('=');
                    String key = separator < 0 ? pair : pair.substring(0, separator);
                    String value = separator < 0 ? "" : pair.substring(separator + 1);
                    queries.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return queries.get(name);
    }

    public void setHeader(String name, Object value) {
        request.getResponseHeaders().set(name, String.valueOf(value));
    }

    /**
     * Sends the status line and headers; a length of -1 means the response has no body.
     */
    public void sendResponseHeaders(int statusCode, long length) throws IOException {
        responded = true;
        request.sendResponseHeaders(statusCode, length);
    }

    public void send(String body) throws IOException {
        send(HttpURLConnection.HTTP_OK, body);
    }

    public void send(int statusCode, String body) throws IOException {
        setDefaultContentType("text/html; charset=utf-8");
        send(statusCode, StringUtils.defaultString(body).getBytes(StandardCharsets.UTF_8));
    }

    public void send(byte[] content) throws IOException {
        send(HttpURLConnection.HTTP_OK, content);
    }

    /**
     * Sends the object as JSON, e.g. {@code 123}, {@code true} or an object's fields.
     */
    public void send(Object object) throws IOException {
        setDefaultContentType("application/json; charset=utf-8");
        send(HttpURLConnection.HTTP_OK, GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    private void send(int statusCode, byte[] content) throws IOException {
        sendResponseHeaders(statusCode, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream body = request.getResponseBody()) {
                body.write(content);
            }
        }
        end();
    }

    private void setDefaultContentType(String contentType) {
        if (!request.getResponseHeaders().containsKey("Content-Type")) {
            setHeader("Content-Type", contentType);
        }
    }

    public boolean isResponded() {
        return responded;
    }

    public void end() throws IOException {
        if (ended) {
            return;
        }
        if (!responded) {
            sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
        }
        ended = true;
        request.close();
    }

    public String getRequestDataAsString() throws IOException {
        if (requestData == null) {
            requestData = new String(request.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        return requestData;
    }

    /**
     * @return the JSON body as a map, integral numbers as Integer
     */
    public Map<String, Object> getRequestObject() {
        try {
            return GSON.fromJson(getRequestDataAsString(), MAP_TYPE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
