/*
 * Performs GET requests with Apache HttpClient. get copies the option headers onto the request,
 * builds a new client for each call through newClient and closes it together with the answer. It
 * maps statuses of 400 or more to ResponseErrorException and failed connections to
 * NetworkErrorException. newClient picks the proxy from the ProxyConfig and adds Kerberos support
 * when the static kerberosSupported flag is set. Because the flag is static, setting it affects
 * clients built afterwards by any instance.
 */
package com.evvania.katalon.network.apache.services;

import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.ResponseErrorException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.katalon.platform.api.network.ApplicationProxyPreference.ProxyOption;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The program's Apache HTTP client. Kerberos (SPNEGO) authentication is used only once the start-up has
 * found it supported.
 */
public class ApacheHttpClient implements IHttpClient {

    /**
     * Volatile, so a value set by the thread that runs the start-up check is seen by threads that
     * later build clients; it is false until set.
     */
    private static volatile boolean kerberosSupported;

    public static void setKerberosSupported(boolean supported) {
        kerberosSupported = supported;
    }

    public static boolean isKerberosSupported() {
        return kerberosSupported;
    }

    @Override
    public HttpResponse get(URI uri, HttpOptions options) throws HttpException, IOException {
        HttpGet request = new HttpGet(uri);
        // setHeader replaces any earlier header of the same name, so each option header appears
        // once on the request.
        options.getHeaders().forEach(request::setHeader);
        // the client sets these itself from the request it sends
        request.removeHeaders("Content-Length");
        request.removeHeaders("Transfer-Encoding");
        try (CloseableHttpClient client = newClient(options.getProxy());
                CloseableHttpResponse response = client.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read in full before the status check, so an error answer's text can go
            // into the exception; no entity gives an empty array.
            byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
            if (statusCode >= 400) {
                // The body is decoded as UTF-8 whatever charset the answer names; for example, a
                // 404 with body "Not found" gives ResponseErrorException(404, "Not found").
                throw new ResponseErrorException(statusCode, new String(body, StandardCharsets.UTF_8));
            }
            List<Map.Entry<String, String>> headers = new ArrayList<>();
            for (Header header : response.getAllHeaders()) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(header.getName(), header.getValue()));
            }
            return new HttpResponse(statusCode, headers, body);
        } catch (HttpHostConnectException e) {
            throw new NetworkErrorException(e.getMessage(), e);
        }
    }

    private CloseableHttpClient newClient(ProxyConfig proxy) throws HttpException {
        HttpClientBuilder builder = HttpClients.custom();
        CredentialsProvider credentials = new BasicCredentialsProvider();
        // A null proxy or NO_PROXY leaves the builder without proxy settings, so the connection is
        // direct. USE_SYSTEM makes the client read the JVM's proxy system properties.
        if (proxy != null && proxy.getProxyOption() == ProxyOption.USE_SYSTEM) {
            builder.useSystemProperties();
        } else if (proxy != null && proxy.getProxyOption() == ProxyOption.MANUAL_CONFIG) {
            // A SOCKS setting is refused before any client is built, so no connection is
            // attempted.
            if (StringUtils.equalsIgnoreCase(proxy.getServerType(), "SOCKS")) {
                throw new HttpException("SOCKS proxies are not supported for this request");
            }
            // The scheme comes from the server type: "HTTPS" becomes "https" and a blank type
            // becomes "http". The credentials are scoped to this host and port, so they go only to
            // the proxy.
            builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort(),
                    StringUtils.defaultIfBlank(proxy.getServerType(), "http").toLowerCase()));
            if (StringUtils.isNotBlank(proxy.getUsername())) {
                credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            }
        }
        if (kerberosSupported) {
            // This registry replaces the default one, so only SPNEGO, Basic and Digest are
            // available; true tells the SPNEGO factory to strip the port from the service name.
            // The SPNEGO credentials entry below uses a scope of any host, port and realm.
            builder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider> create()
                    .register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true))
                    .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                    .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                    .build());
            // SPNEGO takes the Kerberos ticket of the logged-in user, not these (empty) credentials
            credentials.setCredentials(new AuthScope(null, -1, null, AuthSchemes.SPNEGO), new Credentials() {
                @Override
                public Principal getUserPrincipal() {
                    return null;
                }

                @Override
                public String getPassword() {
                    return null;
                }
            });
        }
        // One provider holds both the proxy credentials and the SPNEGO entry; when neither applies
        // it stays empty.
        return builder.setDefaultCredentialsProvider(credentials).build();
    }
}
