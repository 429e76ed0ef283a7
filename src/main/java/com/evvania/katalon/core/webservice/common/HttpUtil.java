/*
 * Sends GET requests with Apache HttpClient and turns any transport failure or HTTP error status
 * into a checked SendRequestException. A new client is built for each request and reads its proxy
 * and other settings from Java system properties. The shared kerberosSupported flag, set through
 * its setter, decides whether that client registers SPNEGO as its authentication scheme.
 */
package com.evvania.katalon.core.webservice.common;

import com.evvania.katalon.core.webservice.exception.SendRequestException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP requests of the program, through the system's proxy settings; with Kerberos supported they
 * answer SPNEGO challenges from the user's ticket.
 */
public class HttpUtil {

    /**
     * Volatile, so a change made on one thread is seen by clients built on other threads.
     */
    private static volatile boolean kerberosSupported;

    public static void setKerberosSupported(boolean supported) {
        kerberosSupported = supported;
    }

    public static boolean isKerberosSupported() {
        return kerberosSupported;
    }

    /**
     * GETs the URL and answers its body; a failed request or an error status is a {@link SendRequestException}.
     */
    public static String getStringContent(String url) throws SendRequestException {
        // Try-with-resources closes the response and then the client, even when the status check
        // throws.
        try (CloseableHttpClient client = newClient();
                CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            // The body is read before the status is checked, which consumes the entity. A response
            // without an entity counts as an empty body.
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            // Any 4xx or 5xx status fails; lower statuses, including 204 with an empty body,
            // return normally.
            if (status >= 400) {
                throw new SendRequestException("GET " + url + " answered " + status);
            }
            return body;
        } catch (IOException | IllegalArgumentException e) {
            throw new SendRequestException(e);
        }
    }

    private static CloseableHttpClient newClient() {
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
        if (kerberosSupported) {
            // Only SPNEGO is registered, so with Kerberos on, the client answers no other
            // challenge, such as Basic.
            builder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider> create()
                    .register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true))
                    .build());
            // HttpClient only answers a challenge when the provider returns credentials for the
            // scope, so an empty credentials object is registered for AuthScope.ANY.
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // the ticket is the credential: SPNEGO takes it from the JAAS login, not from here
            credentials.setCredentials(AuthScope.ANY, new Credentials() {
                @Override
                public Principal getUserPrincipal() {
                    return null;
                }

                @Override
                public String getPassword() {
                    return null;
                }
            });
            builder.setDefaultCredentialsProvider(credentials);
        }
        return builder.build();
    }
}
