/*
 * Checks that only a user's theme choice is tracked, and only once. Two themes are registered on
 * the workbench theme engine. One is applied with the flag false and the other twice with it true.
 * The event loop then runs for two seconds, and the recording file must hold exactly one
 * change_theme event for the dark theme, with preferences as source.
 */
package com.evvania.katalon.tracking.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.evvania.katalon.core.util.internal.JsonUtil;
import com.katalon.tracking.service.RecordingTrackingService;

public class ThemeTrackingAddonTest {

    @Test
    public void aPickedThemeIsTrackedOnceAndARestoredOneIsNot() throws Exception {
        IThemeEngine engine = PlatformUI.getWorkbench().getService(MApplication.class).getContext()
                .get(IThemeEngine.class);
        assertNotNull(engine);
        // Both themes share one stylesheet; the test needs only their ids and labels to differ.
        String bundleCss = "platform:/plugin/com.evvania.katalon/css/test-theme.css";
        ITheme katalon = engine.registerTheme("com.evvania.katalon.theme.default", "Katalon Default", bundleCss);
        ITheme dark = engine.registerTheme("org.eclipse.e4.ui.css.theme.e4_dark", "Dark", bundleCss);
        Path record = RecordingTrackingService.getRecordFile();
        // Removing the record means any line found later comes from the theme changes below.
        Files.deleteIfExists(record);

        engine.setTheme(katalon, false); // applied as at start-up
        engine.setTheme(dark, true); // picked by the user
        engine.setTheme(dark, true); // the same again
        // Tracking may be triggered through queued UI work, so the loop must run before the file
        // is read.
        spin();

        // With nothing tracked the file may not exist, so an empty list is used and the assertion
        // fails on the count; the message shows the recorded lines.
        List<String> lines = Files.exists(record) ? Files.readAllLines(record, StandardCharsets.UTF_8) : List.of();
        assertEquals(1, lines.size(), lines.toString());
        Map<?, ?> event = JsonUtil.fromJson(lines.get(0), Map.class);
        assertEquals("change_theme", event.get("action"));
        assertEquals(Map.of("theme", "Dark", "source", "preferences"), event.get("data"));
    }

    /**
     * Runs the event loop for a fixed 2000 ms instead of until a condition, so that a second,
     * unwanted event would also have time to arrive and be counted.
     */
    private static void spin() {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
