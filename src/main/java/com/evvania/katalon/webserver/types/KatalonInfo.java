package com.evvania.katalon.webserver.types;

/**
 * The pieces of information a page asks for with {@code ?info=} (KatalonInfoHandler).
 */
public enum KatalonInfo {
    VERSION, BUILD_NUMBER, USER_PROFILE, PROJECT_CONFIGURATION, IS_OPENED_PROJECT, IS_ON_PREM_ACTIVATION,
    KATALON_EDITION, LICENSE
}
