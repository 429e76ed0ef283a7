/*
 * Decides whether a theme switch should be reported and with which source, using state shared by
 * the menu, startup and change callbacks. Callers record the current theme with rememberTheme and
 * may flag the next change through onMenuSelection or ignoreStartupChange. onThemeChanged then
 * uses those flags once, updates the remembered theme and sends at most one event through the
 * injected tracking service.
 */
package com.evvania.katalon.tracking.theme.service;

import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;
import com.evvania.katalon.tracking.theme.model.ThemeChangeTrackingData;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Objects;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class ThemeTrackingService {

    private static final Logger logger = LoggerFactory.getLogger(ThemeTrackingService.class);

    @Inject
    private ITrackingService trackingService;

    private enum Source {
        PREFERENCES, WINDOW_MENU
    }

    /**
     * One-shot hints for the next onThemeChanged call, which resets them to PREFERENCES, null and
     * false before acting on them.
     */
    private Source nextSource = Source.PREFERENCES;

    private String menuTheme;

    private String currentThemeId;

    private String currentTheme;

    private boolean ignoreNextChange;

    public void rememberTheme(String themeId, String themeLabel) {
        currentThemeId = themeId;
        currentTheme = ThemeChangeTrackingData.normalizeTheme(themeId, themeLabel);
    }
    
    public void onMenuSelection(String selectedThemeId, String selectedThemeLabel) {
        // Picking the theme that is already active from the menu must not produce an event, so the
        // following change callback is told to skip.
        if (isCurrentTheme(selectedThemeId, selectedThemeLabel)) {
            ignoreNextChange = true;
            nextSource = Source.PREFERENCES;
            menuTheme = null;
            return;
        }

        ignoreNextChange = false;
        nextSource = Source.WINDOW_MENU;
        menuTheme = selectedThemeLabel;
    }

    public void ignoreStartupChange() {
        ignoreNextChange = true;
        nextSource = Source.PREFERENCES;
        menuTheme = null;
    }

    public void onThemeChanged(String themeId, String themeLabel) {
        Source source = nextSource;
        String selectedMenuTheme = menuTheme;
        // The flags are read and cleared first, so each hint applies to exactly one change, even
        // when that change returns early.
        boolean ignore = ignoreNextChange;
        nextSource = Source.PREFERENCES;
        menuTheme = null;
        ignoreNextChange = false;

        String theme = ThemeChangeTrackingData.normalizeTheme(themeId, themeLabel);
        // This comparison must run before rememberTheme overwrites the stored id and label; in the
        // reverse order every change would look unchanged.
        boolean themeChanged = !isCurrentTheme(themeId, theme);
        rememberTheme(themeId, themeLabel);

        if (ignore) {
            return;
        }

        if (!themeChanged) {
            return;
        }

        // Menu switches report the label the user picked, while other switches report the
        // normalized label of the new theme.
        if (source == Source.WINDOW_MENU) {
            track(selectedMenuTheme, ThemeChangeTrackingData.SOURCE_WINDOW_MENU);
        } else {
            track(theme, ThemeChangeTrackingData.SOURCE_PREFERENCES);
        }
    }

    private boolean isCurrentTheme(String themeId, String theme) {
        // A matching id or a matching label is each enough on its own to count as the current
        // theme.
        return Objects.equals(currentThemeId, themeId) || Objects.equals(currentTheme, theme);
    }

    private void track(String theme, String source) {
        // With no injected service nothing is sent, and failures from the service are logged
        // instead of being thrown back into the UI callback.
        if (trackingService == null) {
            return;
        }

        try {
            trackingService.trackUsage(
                    TrackingRequest.builder()
                            .event(TrackingEventEnum.KATALON_STUDIO_USED)
                            .action(ThemeChangeTrackingData.TRACKING_ACTION)
                            .trackingData(
                                    ThemeChangeTrackingData.builder()
                                            .theme(theme)
                                            .source(source)
                                            .build())
                            .build());
        } catch (Exception e) {
            logger.error("Failed to track theme change.", e);
        }
    }
}
