/*
 * An eagerly created singleton that switches on Kerberos sign-in when a Kerberos configuration
 * file exists. enableKerberosIfSupported locates the file and records whether it exists; if it
 * does, it sets JVM-wide properties and installs a JAAS configuration. isKerberosSupported reports
 * the result of the last call. Both methods are synchronized on the instance, so the check waits
 * for a setup that is still running.
 */
package com.evvania.katalon.core.auth;

import java.io.File;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Sets up JAAS for Kerberos (SPNEGO) sign-in to proxies and servers, when the machine has a Kerberos
 * configuration: {@code java.security.krb5.conf} if set, else {@code KRB5_CONFIG}, else the system's file.
 */
public class JaasSetupService {

    private static final String KRB5_CONF_PROPERTY = "java.security.krb5.conf";

    private static final JaasSetupService INSTANCE = new JaasSetupService();

    /**
     * False until enableKerberosIfSupported runs, and each call overwrites it.
     */
    private boolean kerberosSupported;

    public static JaasSetupService getInstance() {
        return INSTANCE;
    }

    public synchronized void enableKerberosIfSupported() {
        File krb5Config = findKrb5Config();
        // isFile is false for a missing path and for a folder, so either case leaves Kerberos off
        // and changes no global setting.
        kerberosSupported = krb5Config.isFile();
        if (!kerberosSupported) {
            return;
        }
        // The found path is written back into the property, so a file found through KRB5_CONFIG or
        // the system default becomes the one the JVM reads.
        System.setProperty(KRB5_CONF_PROPERTY, krb5Config.getAbsolutePath());
        // lets the GSS layer log in by itself from the ticket cache
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        AppConfigurationEntry kerberosLogin = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                LoginModuleControlFlag.REQUIRED, Map.of("useTicketCache", "true", "doNotPrompt", "true"));
        // This replaces the JVM-wide JAAS configuration. Every login name, whatever it is, gets
        // the same single REQUIRED Krb5LoginModule entry, which takes credentials from the ticket
        // cache and never prompts.
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { kerberosLogin };
            }
        });
    }

    public synchronized boolean isKerberosSupported() {
        return kerberosSupported;
    }

    private static File findKrb5Config() {
        // The system property is used unless it is null, empty or whitespace; in that case the
        // environment variable is used instead.
        String configured = StringUtils.defaultIfBlank(System.getProperty(KRB5_CONF_PROPERTY),
                System.getenv("KRB5_CONFIG"));
        if (StringUtils.isNotBlank(configured)) {
            return new File(configured);
        }
        // Reached only when neither source is set: on Windows the file is krb5.ini in the WINDIR
        // folder, and elsewhere it is /etc/krb5.conf.
        return SystemUtils.IS_OS_WINDOWS ? new File(System.getenv("WINDIR"), "krb5.ini") : new File("/etc/krb5.conf");
    }
}
