/*
 * Stand-in for the usage-tracking server: instead of sending, it records each event it is given, to the log and as
 * one JSON line in tracking-events.jsonl next to the program's log file (the workspace's .metadata folder).
 * Registered as the ITrackingService OSGi service (OSGI-INF/tracking-service.xml).
 */
package com.katalon.tracking.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.katalon.tracking.domain.model.TrackingRequest;

public class RecordingTrackingService implements ITrackingService {

    public static final String RECORD_FILE_NAME = "tracking-events.jsonl";

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordingTrackingService.class);

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    @Override
    public synchronized void trackUsage(TrackingRequest request) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("time", Instant.now().toString());
        record.put("event", request.getEvent() != null ? request.getEvent().name() : null);
        record.put("action", request.getAction());
        record.put("data", request.getTrackingData());
        String line = gson.toJson(record);
        LOGGER.info("Tracked: {}", line);
        try {
            Files.writeString(getRecordFile(), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOGGER.warn("Cannot record the tracked event", e);
        }
    }

    public static Path getRecordFile() throws IOException {
        Path folder = Platform.getLogFileLocation().toFile().toPath().getParent();
        Files.createDirectories(folder);
        return folder.resolve(RECORD_FILE_NAME);
    }
}
