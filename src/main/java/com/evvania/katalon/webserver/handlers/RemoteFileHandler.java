/*
 * Relays incoming HTTP requests to a remote host. customHandle copies the request headers,
 * retargets them at the remote host and strips conditional headers. getResource then rebuilds the
 * request URI on the remote scheme, host and port, and fetches it through the injected client with
 * the authentication proxy settings. On success the remote headers and body are sent back; an
 * error status becomes a fixed message, and URI or client failures become a 500. setRemoteUrl must
 * be called before any request, because url starts null and getResource then throws.
 */
package com.evvania.katalon.webserver.handlers;

import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.ResponseErrorException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.webserver.CustomHttpHandler;
import com.evvania.katalon.webserver.CustomRequest;
import com.evvania.katalon.webserver.constants.WebServerConstant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URIBuilder;

public class RemoteFileHandler extends CustomHttpHandler {

    @Inject
    INetworkPreferences networkPreferences;

    @Inject
    private IHttpClient httpClient;

    /**
     * Remote origin: only its scheme, host and port are used, while the path and query come from
     * the incoming URI.
     */
    private URL url;

    public RemoteFileHandler() throws NetworkErrorException {
    }

    @Override
    public void customHandle(CustomRequest req) throws IOException {
        byte[] content = null;
        try {
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : req.getRequest().getRequestHeaders().entrySet()) {
                String headerName = entry.getKey();
                List<String> headerValues = entry.getValue();
                // Multi-valued headers are folded into one comma-joined value, e.g. values [a, b]
                // become "a,b", since this map holds one string per name.
                headers.put(headerName, headerValues.stream().collect(Collectors.joining(",")));
            }

            // Replaces the local server's host so the remote side sees its own host name.
            headers.put("Host", url.getHost());
            // Both spellings are removed because map keys are case-sensitive; without the
            // validators the remote side returns a full body rather than a 304.
            headers.remove("If-Modified-Since");
            headers.remove("If-modified-since");
            headers.remove("If-None-Match");
            headers.remove("If-none-match");
            headers.put("Cache-Control", "no-store, no-cache, max-age=0, must-revalidate, proxy-revalidate");

            HttpResponse res = getResource(req, headers);

            content = res.getBody();

            // Remote headers are copied onto the local response before the body is sent.
            for (Map.Entry<String, String> header : res.getHeaders()) {
                req.setHeader(header.getKey(), header.getValue());
            }
        } catch (ResponseErrorException e) {
            // can not load remote URL
            req.send(e.getStatusCode(), WebServerConstant.MSG_CAN_NOT_LOAD_RESOURCE);
            // Returning here keeps the final send from running after an error response was already
            // sent.
            return;
        } catch (URISyntaxException | HttpException e) {
            // unable to load page due to internal server
            req.send(500, "Internal server error");
            return;
        }
        req.send(content);
    }
    
    private HttpResponse getResource(CustomRequest req, Map<String, String> headers) throws IOException, URISyntaxException, HttpException {
        if (url == null) {
            throw new IllegalStateException("URL for the remote S3 is not set.");
        }
        URI uri = new URIBuilder(req.getURI()).setScheme(url.getProtocol()).setHost(url.getHost())
                .setPort(url.getPort()).build();
        
        ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);
        HttpOptions httpOptions = new HttpOptions.Builder().headers(headers).proxy(proxyConfig).build();

        // Only GET is forwarded; other methods throw UnsupportedOperationException, which
        // customHandle does not catch.
        if (req.getMethod().equalsIgnoreCase("GET")) {
            return httpClient.get(uri, httpOptions);
        } else {
            throw new UnsupportedOperationException(MessageFormat.format("Unsupported method {0}", req.getMethod()));
        }
    }

    public void setRemoteUrl(URL url) {
        this.url = url;
    }

}
