package com.evvania.katalon.application.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

import com.evvania.katalon.logging.LogUtil;

/**
 * The program's version and its application properties, kept in {@code application.properties} of the program's
 * folder in the configuration area (shared by every workspace).
 */
public class ApplicationInfo {

    public static final String APPLICATION_PROPERTIES_FILE = "application.properties";

    public static final String KAT_ONE_SERVER_PROPERTY = "katOneServer";

    /**
     * The sign-in server when the properties name none: this machine.
     */
    public static final String DEFAULT_KAT_ONE_SERVER = "http://localhost";

    private static final String LOGIN_METHOD_PROPERTY = "loginMethod";

    private static final String BROWSER_LAUNCH_MODE_PROPERTY = "browserLaunchMode";

    private static final String AUTHENTICATION_TYPE_PROPERTY = "authenticationType";

    private static final String AUTHENTICATION_SUB_DOMAIN_PROPERTY = "authenticationSubDomain";

    /**
     * The version of the program, "major.minor.micro".
     */
    public static String versionNo() {
        Version version = FrameworkUtil.getBundle(ApplicationInfo.class).getVersion();
        return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
    }

    /**
     * The released version the program's downloads are published under.
     */
    public static String officialReleaseVersion() {
        return versionNo();
    }

    /**
     * The sign-in (account) server: the {@code katOneServer} application property, else the system property of
     * that name, else this machine.
     */
    public static String getKatOneServer() {
        String server = getAppProperty(KAT_ONE_SERVER_PROPERTY);
        if (server == null || server.isBlank()) {
            server = System.getProperty(KAT_ONE_SERVER_PROPERTY, DEFAULT_KAT_ONE_SERVER);
        }
        return server;
    }

    public static void setLoginMethod(LoginMethod loginMethod) {
        setAppProperty(LOGIN_METHOD_PROPERTY, loginMethod != null ? loginMethod.name() : null);
    }

    /**
     * Where single sign-on opens its page; inside the program unless the properties say {@code SYSTEM}.
     */
    public static BrowserLaunchMode getBrowserLaunchMode() {
        String value = getAppProperty(BROWSER_LAUNCH_MODE_PROPERTY);
        return BrowserLaunchMode.SYSTEM.name().equalsIgnoreCase(value) ? BrowserLaunchMode.SYSTEM
                : BrowserLaunchMode.EMBEDDED;
    }

    public static void setAuthenticationType(String type) {
        setAppProperty(AUTHENTICATION_TYPE_PROPERTY, type);
    }

    public static void clearAuthenticationType() {
        setAppProperty(AUTHENTICATION_TYPE_PROPERTY, null);
    }

    public static void setAuthenticationSubDomain(String subDomain) {
        setAppProperty(AUTHENTICATION_SUB_DOMAIN_PROPERTY, subDomain);
    }

    public static void clearAuthenticationSubDomain() {
        setAppProperty(AUTHENTICATION_SUB_DOMAIN_PROPERTY, null);
    }

    public static synchronized String getAppProperty(String name) {
        return loadAppProperties().getProperty(name);
    }

    /**
     * Stores the property (null removes it) and saves the properties file.
     */
    public static void setAppProperty(String name, String value) {
        try {
            storeAppProperty(name, value);
        } catch (IOException e) {
            LogUtil.logError(e);
        }
    }

    /**
     * As {@link #setAppProperty(String, String)}, telling when the file cannot be written.
     */
    public static synchronized void storeAppProperty(String name, String value) throws IOException {
        Properties properties = loadAppProperties();
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
        try (OutputStream output = Files.newOutputStream(getAppPropertiesFile().toPath())) {
            properties.store(output, null);
        }
    }

    private static Properties loadAppProperties() {
        Properties properties = new Properties();
        File file = getAppPropertiesFile();
        if (file.isFile()) {
            try (InputStream input = Files.newInputStream(file.toPath())) {
                properties.load(input);
            } catch (IOException e) {
                LogUtil.logError(e);
            }
        }
        return properties;
    }

    private static File getAppPropertiesFile() {
        return new File(getApplicationFolder(), APPLICATION_PROPERTIES_FILE);
    }

    /**
     * The program's own folder in the configuration area (created when missing).
     */
    public static File getApplicationFolder() {
        File configuration;
        try {
            configuration = new File(Platform.getConfigurationLocation().getURL().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            configuration = new File(Platform.getConfigurationLocation().getURL().getPath());
        }
        File folder = new File(configuration, FrameworkUtil.getBundle(ApplicationInfo.class).getSymbolicName());
        folder.mkdirs();
        return folder;
    }
}
