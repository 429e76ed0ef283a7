package com.evvania.katalon.composer.components.impl.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.evvania.katalon.composer.components.log.LoggerSingleton;

/**
 * Reads resources shipped in the bundles.
 */
public class ResourcesUtil {

    private ResourcesUtil() {
    }

    /**
     * The whole stream; a missing stream gives an empty array. The stream is closed unless
     * keepOpen.
     */
    public static byte[] readResource(InputStream inputStream, boolean keepOpen) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        try {
            return inputStream.readAllBytes();
        } finally {
            if (!keepOpen) {
                inputStream.close();
            }
        }
    }

    /**
     * The UTF-8 text of a file of the bundle that holds the class (path from the bundle's root),
     * or null when it cannot be read.
     */
    public static String getFileContent(Class<?> bundleClass, String path) {
        Bundle bundle = FrameworkUtil.getBundle(bundleClass);
        URL url = bundle != null ? FileLocator.find(bundle, new Path(path), null)
                : bundleClass.getClassLoader().getResource(path);
        if (url == null) {
            return null;
        }
        try {
            return new String(readResource(url.openStream(), false), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LoggerSingleton.logError(e);
            return null;
        }
    }
}
