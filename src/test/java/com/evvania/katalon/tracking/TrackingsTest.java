/*
 * Calls the login-dialog tracking twice and reads the recording service's file, which gets one
 * JSON line per event. The first line must carry the event name, the action and a properties map
 * built from the arguments. The second must show that an empty Optional leaves the remember_me key
 * out.
 */
package com.evvania.katalon.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.tracking.service.Trackings;
import com.katalon.tracking.service.RecordingTrackingService;

public class TrackingsTest {

    @Test
    public void trackedEventReachesTheRegisteredTrackingService() throws Exception {
        Path record = RecordingTrackingService.getRecordFile();
        // Deleting the record first means the line count below sees only the events of this test.
        Files.deleteIfExists(record);

        Trackings.trackLoginDialogAction("sign-in", Optional.of(true));
        Trackings.trackLoginDialogAction("offline-activation", Optional.empty());

        List<String> lines = Files.readAllLines(record, StandardCharsets.UTF_8);
        // Exactly two lines: one per tracking call, in call order.
        assertEquals(2, lines.size());
        Map<?, ?> first = JsonUtil.fromJson(lines.get(0), Map.class);
        assertEquals("KATALON_STUDIO_USED", first.get("event"));
        assertEquals("login_dialog_action", first.get("action"));
        assertEquals(Map.of("action", "sign-in", "remember_me", true),
                ((Map<?, ?>) first.get("data")).get("properties"));
        Map<?, ?> second = JsonUtil.fromJson(lines.get(1), Map.class);
        // With Optional.empty() the key is absent altogether, rather than present with a null or
        // false value.
        assertTrue(!((Map<?, ?>) ((Map<?, ?>) second.get("data")).get("properties")).containsKey("remember_me"));
    }
}
