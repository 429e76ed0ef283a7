/*
 * Turns hex strings into SWT colours and caches them, one Color per distinct upper-cased string.
 * The theme helpers pick the light or dark string from the system theme each time they are called,
 * so their result follows whatever theme is current at that call.
 */
package com.evvania.katalon.composer.components.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The toolkit's colours, with light and dark theme variants.
 */
public class ColorUtil {

    /**
     * Must be declared before the constants below, because static fields initialise in textual
     * order and getColor needs the map already built.
     */
    private static final Map<String, Color> COLORS = new ConcurrentHashMap<>();

    public static final Color PRIMARY_COLOR = getColor("#1847ED");

    public static final Color GRAY_BADGE_COLOR = getColor("#EEEEF1");

    private ColorUtil() {
    }

    /**
     * The colour of a "#RRGGBB" or "#RGB" hex string.
     */
    public static Color getColor(String hex) {
        // Upper-casing the key makes "#abc" and "#ABC" share one cached Color. The "#" is
        // optional. A three-digit form is doubled, so "#1AF" becomes "11AAFF" before parsing. A
        // non-hex string makes Integer.parseInt throw NumberFormatException.
        return COLORS.computeIfAbsent(hex.toUpperCase(), key -> {
            String digits = key.startsWith("#") ? key.substring(1) : key;
            if (digits.length() == 3) {
                digits = "" + digits.charAt(0) + digits.charAt(0) + digits.charAt(1) + digits.charAt(1)
                        + digits.charAt(2) + digits.charAt(2);
            }
            int rgb = Integer.parseInt(digits, 16);
            // Shifts the parsed 24-bit value to split it into red, green and blue bytes.
            return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        });
    }

    public static boolean isDarkTheme() {
        return Display.isSystemDarkTheme();
    }

    public static Color themeColor(String light, String dark) {
        return getColor(isDarkTheme() ? dark : light);
    }

    public static Color themeColor(Color light, Color dark) {
        return isDarkTheme() ? dark : light;
    }

    public static Color getTextWhiteColor() {
        return getColor("#FFFFFF");
    }

    public static Color getTextBlackColor() {
        return getColor("#233145");
    }

    public static Color getTextErrorColor() {
        return getColor("#D0021B");
    }

    public static Color getWhiteBackgroundColor() {
        return getColor("#FFFFFF");
    }

    public static Color getBlackBackgroundColor() {
        return getColor("#1E1E1E");
    }

    public static Color getToolBarForegroundColor() {
        return themeColor("#233145", "#E1E1E1");
    }
}
