/*
 * Stand-in for the vendor's sign-in and licence client. Sign-in by browser works against the sign-in
 * server (the loopback VendorServer by default): it builds the sign-in request and exchanges the code
 * the page gave for a token. Every activation (password, browser sign-in, offline licence file) is
 * refused: the program is never activated by it, whatever the server answers.
 */
package com.evvania.katalon.stubs.services;

import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.machine.utils.MachineUtil;
import com.evvania.katalon.session.core.model.AdministrationManagedKsSetting;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionController;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class SessionController implements ISessionController {

    private static final String PREFIX = "SessionException: ";

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private final Gson gson = new Gson();

    /** Never given a licence: the stand-in activates nothing. */
    private final Session session = new Session();

    private IDiscoveryController discoveryController;

    public void setDiscoveryController(IDiscoveryController discoveryController) {
        this.discoveryController = discoveryController;
    }

    @Override
    public Session getSession() {
        return session;
    }

    /**
     * The stand-in never activates, so there is no session to end.
     */
    @Override
    public void deactivate() {
    }

    @Override
    public boolean isActivated() {
        return session.getLicense() != null;
    }

    @Override
    public UserInfo getUserInfo() {
        return session.getUserInfo();
    }

    /**
     * Administrators' settings come with an activated organization: none here.
     */
    @Override
    public AdministrationManagedKsSetting getAdministrationManagedKsSetting() {
        return null;
    }

    @Override
    public Date getExpirationOnline(String feature) throws SessionException {
        throw refusal(post("/api/expiration", Map.of("feature", String.valueOf(feature)), null));
    }

    @Override
    public Session activateWithPassword(String email, String password) throws SessionException {
        throw refusal(post("/api/activate",
                Map.of("email", email, "password", password, "machine_id", MachineUtil.getMachineId()), null));
    }

    @Override
    public AuthenticationRequest setupAuthenticationRequest() throws SessionException {
        String serverUrl = discoveryController.getDiscoveryServerUrl();
        String redirectUri = serverUrl + "/sign-in/callback";
        String state = UUID.randomUUID().toString();
        String authenticationUrl = serverUrl + "/sign-in?redirect_uri="
                + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8) + "&state=" + state;
        return new AuthenticationRequest(authenticationUrl, redirectUri, state);
    }

    @Override
    public AuthenticationToken exchangeKatOneToken(AuthenticationRequest request) throws SessionException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("code", String.valueOf(request.getCode()));
        form.put("redirect_uri", String.valueOf(request.getRedirectUri()));
        HttpResponse<String> response = post("/api/token", form, null);
        JsonObject answer = parse(response.body());
        if (response.statusCode() != 200 || answer == null || !answer.has("access_token")) {
            throw refusal(response);
        }
        return new AuthenticationToken(answer.get("access_token").getAsString(),
                answer.has("refresh_token") ? answer.get("refresh_token").getAsString() : null);
    }

    @Override
    public Session completeActivation(AuthenticationToken token, AuthenticationRequest request)
            throws SessionException {
        throw refusal(post("/api/activate", Map.of("machine_id", MachineUtil.getMachineId()),
                token != null ? token.getAccessToken() : null));
    }

    @Override
    public boolean checkTestingOfflineLicense(File licenseFile) throws SessionException {
        return namesThisMachine(licenseFile);
    }

    @Override
    public void activateOffline(File licenseFile) throws SessionException {
        if (!namesThisMachine(licenseFile)) {
            throw new SessionException(PREFIX + "The licence file is not issued for this machine");
        }
        throw new SessionException(PREFIX + "Offline licences are refused: the licence file cannot be verified");
    }

    private boolean namesThisMachine(File licenseFile) throws SessionException {
        try {
            return Files.readString(licenseFile.toPath(), StandardCharsets.ISO_8859_1)
                    .contains(MachineUtil.getMachineId());
        } catch (IOException e) {
            throw new SessionException(PREFIX + "The licence file cannot be read", e);
        }
    }

    private HttpResponse<String> post(String path, Map<String, String> form, String accessToken)
            throws SessionException {
        String serverUrl = discoveryController.getDiscoveryServerUrl();
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(serverUrl + path)).timeout(TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
                            .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                                    + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                            .collect(Collectors.joining("&"))));
            if (accessToken != null) {
                request.header("Authorization", "Bearer " + accessToken);
            }
            return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new SessionException(PREFIX + "Unable to reach the server " + serverUrl, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SessionException(PREFIX + "Interrupted", e);
        }
    }

    /**
     * The server's reason, or its whole answer when that is no JSON (e.g. an HTML page from an address
     * that is no licence server). Any other answer, a 2xx one too, is refused as well.
     */
    private SessionException refusal(HttpResponse<String> response) {
        JsonObject answer = parse(response.body());
        if (answer != null && answer.has("message")) {
            return new SessionException(PREFIX + answer.get("message").getAsString());
        }
        if (answer == null && !response.body().isBlank()) {
            return new SessionException(PREFIX + response.body());
        }
        return new SessionException(PREFIX + "The server's answer holds no licence that this program accepts");
    }

    private JsonObject parse(String body) {
        try {
            return gson.fromJson(body, JsonObject.class);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
