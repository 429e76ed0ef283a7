package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.exception.HttpException;

import java.io.IOException;
import java.net.URI;

/**
 * The program's HTTP client.
 */
public interface IHttpClient {

    /**
     * GETs the URI; an error status gives a {@code ResponseErrorException} with that status.
     */
    HttpResponse get(URI uri, HttpOptions options) throws HttpException, IOException;
}
