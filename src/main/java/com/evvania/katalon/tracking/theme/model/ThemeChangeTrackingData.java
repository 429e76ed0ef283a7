/*
 * Tracking payload for a theme switch, holding a normalized theme label and where the switch came
 * from, plus constants for the event action, known theme ids, sources and labels. normalizeTheme
 * maps a raw theme id and label onto one of four labels, and the builder fills the two final
 * fields.
 */
package com.evvania.katalon.tracking.theme.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.katalon.tracking.domain.model.TrackingData;

/**
 * A null theme or source is left out of the serialized JSON instead of being written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeChangeTrackingData extends TrackingData {

    public static final String TRACKING_ACTION = "change_theme";

    public static final String THEME_ID_KATALON_DEFAULT = "com.evvania.katalon.theme.default";

    public static final String THEME_ID_ECLIPSE_DEFAULT = "org.eclipse.e4.ui.css.theme.e4_default";

    public static final String THEME_ID_ECLIPSE_DARK = "org.eclipse.e4.ui.css.theme.e4_dark";

    public static final String SOURCE_WINDOW_MENU = "window_menu";

    public static final String SOURCE_PREFERENCES = "preferences";

    public static final String THEME_KATALON_DEFAULT = "Katalon Default";

    public static final String THEME_CLASSIC = "Classic";

    public static final String THEME_DARK = "Dark";

    public static final String THEME_LIGHT = "Light";

    private final String theme;

    private final String source;

    /**
     * Checks run in a fixed order and the first match wins, so a Katalon default id beats a "Dark"
     * label. Unmatched or all-null input falls back to "Katalon Default", so the result is never
     * null.
     */
    public static String normalizeTheme(String themeId, String themeLabel) {
        if (THEME_ID_KATALON_DEFAULT.equals(themeId)
                || THEME_KATALON_DEFAULT.equals(themeLabel)) {
            return THEME_KATALON_DEFAULT;
        }

        // This is a prefix match, so any id that starts with the Eclipse dark id maps to "Dark";
        // the null check keeps startsWith from being called on null.
        if ((themeId != null && themeId.startsWith(THEME_ID_ECLIPSE_DARK))
                || THEME_DARK.equals(themeLabel)) {
            return THEME_DARK;
        }

        if ((themeId != null && themeId.startsWith(THEME_ID_ECLIPSE_DEFAULT))
                || THEME_LIGHT.equals(themeLabel)) {
            return THEME_LIGHT;
        }

        // Classic has no id constant and is recognised only by its label.
        if (THEME_CLASSIC.equals(themeLabel)) {
            return THEME_CLASSIC;
        }

        return THEME_KATALON_DEFAULT;
    }

    private ThemeChangeTrackingData(Builder builder) {
        this.theme = builder.theme;
        this.source = builder.source;
    }

    public String getTheme() {
        return theme;
    }

    public String getSource() {
        return source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String theme;

        private String source;

        private Builder() {
        }

        public Builder theme(final String theme) {
            this.theme = theme;
            return this;
        }

        public Builder source(final String source) {
            this.source = source;
            return this;
        }

        public ThemeChangeTrackingData build() {
            return new ThemeChangeTrackingData(this);
        }
    }
}
