package com.evvania.katalon.marketing.core.sevices;

import com.evvania.katalon.marketing.core.model.MarketingUrl;
import com.evvania.katalon.marketing.core.model.MarketingWelcomePageContext;
import com.evvania.katalon.session.core.model.AuthenticationToken;

import java.io.IOException;

/**
 * Gives the addresses of the marketing pages meant for the signed-in user.
 */
public interface IMarketingService {

    MarketingUrl getUrl(MarketingWelcomePageContext context, AuthenticationToken token) throws IOException;
}
