/*
 * Sends two requests to a TestOps server and reads their JSON answers with one shared Gson.
 * requestToken posts the user's credentials as a password-grant form and maps the answer onto
 * AnalyticsTokenInfo. getExpirationTrial sends an access token as a bearer header and reads one
 * date field. Both go through execute, which builds a new client for each call and turns any
 * status of 400 or more into an AnalyticsApiException whose message errorOf takes from the answer.
 */
package com.evvania.katalon.integration.analytics.providers;

import com.evvania.katalon.integration.analytics.entity.AnalyticsTokenInfo;
import com.evvania.katalon.integration.analytics.exceptions.AnalyticsApiException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Calls the TestOps (analytics) server's account API: tokens for a user's credentials and the end of the
 * user's trial.
 */
public class AnalyticsApiProvider {

    private static final Gson GSON = new Gson();

    private AnalyticsApiProvider() {
    }

    public static AnalyticsTokenInfo requestToken(String serverUrl, String email, String password)
            throws IOException, AnalyticsApiException {
        HttpPost request = new HttpPost(serverUrl + "/api/token");
        // The form fields are those of the OAuth 2 resource-owner password grant; UTF-8 encoding
        // keeps non-ASCII e-mails and passwords intact.
        List<NameValuePair> form = List.of(new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("username", email), new BasicNameValuePair("password", password));
        request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return GSON.fromJson(execute(request), AnalyticsTokenInfo.class);
    }

    /**
     * When the user's trial ends, or null without a trial.
     */
    public static Date getExpirationTrial(String serverUrl, String accessToken)
            throws IOException, AnalyticsApiException {
        HttpGet request = new HttpGet(serverUrl + "/api/users/me/trial");
        request.setHeader("Authorization", "Bearer " + accessToken);
        JsonObject trial = GSON.fromJson(execute(request), JsonObject.class);
        // The value is read as epoch milliseconds; an absent expirationDate and a JSON null both
        // give null.
        return trial.has("expirationDate") && !trial.get("expirationDate").isJsonNull()
                ? new Date(trial.get("expirationDate").getAsLong())
                : null;
    }

    private static String execute(HttpUriRequest request) throws IOException, AnalyticsApiException {
        // createSystem makes the client follow the JVM's proxy and SSL system properties. The
        // client and the response are both closed when the block ends, also when the status check
        // throws.
        try (CloseableHttpClient client = HttpClients.createSystem();
                CloseableHttpResponse response = client.execute(request)) {
            // An answer without an entity is read as empty text, so the status check and errorOf
            // always get a string.
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new AnalyticsApiException(errorOf(body));
            }
            return body;
        }
    }

    /**
     * For example, a body of {"message":"Bad credentials"} gives "Bad credentials". A JSON object
     * without message, or text that is not JSON, gives the body itself.
     */
    private static String errorOf(String body) {
        try {
            JsonObject error = GSON.fromJson(body, JsonObject.class);
            if (error != null && error.has("message")) {
                return error.get("message").getAsString();
            }
        } catch (JsonParseException e) {
            // not a JSON answer: the answer itself is the reason
        }
        return body;
    }
}
