/*
 * Loads the program's images once, as static fields, by finding each file in this class's own OSGi
 * bundle and creating an SWT Image from it. All of them are created together during class
 * initialisation, in declaration order. URI_IMG_WELCOME is the exception: it is a platform:/plugin
 * URI string, and nothing is loaded for it here.
 */
package com.evvania.katalon.constants;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.FrameworkUtil;

/**
 * The program's images, from the bundle's icons/ folder. They are made when this class is first used, which must
 * be on the user-interface thread.
 */
public class ImageConstants {

    /**
     * Used only to build the URI string below; getImage finds its bundle from the class, not from
     * this id.
     */
    private static final String BUNDLE_ID = "com.evvania.katalon";

    public static final String URI_IMG_WELCOME = "platform:/plugin/" + BUNDLE_ID + "/icons/welcome.png";

    public static final Image IMG_BRANDING_KSE = getImage("icons/branding_kse.png");

    public static final Image IMG_BRANDING_KS = getImage("icons/branding_ks.png");

    public static final Image G2_REVIEW_ICON = getImage("icons/g2_review.png");

    public static final Image IMG_KATALON_ACCOUNT_24 = getImage("icons/account_24.png");

    public static final Image KATALON_SUPPORT_PORTAL_24 = getImage("icons/support_portal_24.png");

    public static final Image KATALON_FORUM_24 = getImage("icons/forum_24.png");

    public static final Image KATALON_ONBOARDING_HUB_48 = getImage("icons/onboarding_hub_48.png");

    /**
     * The path is resolved relative to the bundle root, e.g. "icons/forum_24.png". Each call makes
     * a new Image, which holds an operating-system resource, so each constant is one live image
     * for as long as the class is loaded.
     */
    private static Image getImage(String path) {
        URL entry = FrameworkUtil.getBundle(ImageConstants.class).getEntry(path);
        return ImageDescriptor.createFromURL(entry).createImage();
    }
}
