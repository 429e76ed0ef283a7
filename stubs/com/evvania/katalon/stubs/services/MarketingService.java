/*
 * Stand-in for the vendor's marketing service: asks the marketing server (the discovery server, by
 * default the loopback VendorServer) for the address of a page for the signed-in user.
 */
package com.evvania.katalon.stubs.services;

import com.evvania.katalon.discovery.core.services.IDiscoveryController;
import com.evvania.katalon.marketing.core.model.MarketingUrl;
import com.evvania.katalon.marketing.core.model.MarketingWelcomePageContext;
import com.evvania.katalon.marketing.core.sevices.IMarketingService;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class MarketingService implements IMarketingService {

    private IDiscoveryController discoveryController;

    public void setDiscoveryController(IDiscoveryController discoveryController) {
        this.discoveryController = discoveryController;
    }

    @Override
    public MarketingUrl getUrl(MarketingWelcomePageContext context, AuthenticationToken token) throws IOException {
        HttpRequest request = HttpRequest
                .newBuilder(URI.create(discoveryController.getDiscoveryServerUrl() + "/api/marketing/url?page="
                        + context.getPage()))
                .header("Authorization", "Bearer " + token.getAccessToken()).build();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request,
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("The marketing server answered " + response.statusCode());
            }
            JsonObject answer = new Gson().fromJson(response.body(), JsonObject.class);
            return new MarketingUrl(answer.get("url").getAsString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
