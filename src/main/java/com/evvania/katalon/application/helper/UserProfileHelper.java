package com.evvania.katalon.application.helper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.logging.LogUtil;
import com.google.gson.reflect.TypeToken;

/**
 * Loads and saves the profile of the signed-in user. Every user's profile is kept in {@code user-profiles.json} of
 * the program's folder in the configuration area, keyed by the user's e-mail (the empty key before anyone signs
 * in).
 */
public class UserProfileHelper {

    public static final String USER_PROFILES_FILE = "user-profiles.json";

    private static final Type PROFILES_TYPE = new TypeToken<LinkedHashMap<String, UserProfile>>() {
    }.getType();

    /**
     * The signed-in user's saved profile; a new, empty one when they have none yet.
     */
    public static synchronized UserProfile getCurrentProfile() {
        String email = currentUserEmail();
        UserProfile profile = loadProfiles().get(email);
        return profile != null ? profile : new UserProfile(email);
    }

    public static synchronized void saveProfile(UserProfile profile) {
        Map<String, UserProfile> profiles = loadProfiles();
        profiles.put(profile.getEmail() != null ? profile.getEmail() : "", profile);
        try {
            Files.writeString(getProfilesFile().toPath(), JsonUtil.toJson(profiles), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.logError(e);
        }
    }

    private static String currentUserEmail() {
        String email = ApplicationContext.getInstance().getUserEmail();
        return email != null ? email : "";
    }

    private static Map<String, UserProfile> loadProfiles() {
        File file = getProfilesFile();
        if (file.isFile()) {
            try {
                Map<String, UserProfile> profiles = JsonUtil.fromJson(
                        Files.readString(file.toPath(), StandardCharsets.UTF_8), PROFILES_TYPE);
                if (profiles != null) {
                    return profiles;
                }
            } catch (IOException | RuntimeException e) {
                LogUtil.logError(e);
            }
        }
        return new LinkedHashMap<>();
    }

    private static File getProfilesFile() {
        return new File(ApplicationInfo.getApplicationFolder(), USER_PROFILES_FILE);
    }
}
