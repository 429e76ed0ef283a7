package com.evvania.katalon.tracking.theme;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.osgi.service.event.Event;

import com.evvania.katalon.tracking.theme.service.ThemeTrackingService;

/**
 * Joins the theme engine to {@link ThemeTrackingService}: a theme the user picks (the engine persists it) is a
 * change to track, while a theme the engine applies without persisting it (the one restored at start-up) only
 * becomes the current theme.
 */
public class ThemeTrackingAddon {

    @Inject
    private ThemeTrackingService themeTrackingService;

    @Inject
    @Optional
    void themeChanged(@UIEventTopic(IThemeEngine.Events.THEME_CHANGED) Event event) {
        if (!(event.getProperty(IThemeEngine.Events.THEME) instanceof ITheme theme)) {
            return;
        }
        if (Boolean.TRUE.equals(event.getProperty(IThemeEngine.Events.RESTORE))) {
            themeTrackingService.onThemeChanged(theme.getId(), theme.getLabel());
        } else {
            themeTrackingService.rememberTheme(theme.getId(), theme.getLabel());
        }
    }
}
