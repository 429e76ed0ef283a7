/*
 * Signs in a fresh test user: signIn sets a unique email on the application context, loads the
 * current profile, stores the two onboarding answers and saves it, and signOut clears the email
 * again.
 */
package com.evvania.katalon.tests;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserExperienceLevel;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.entity.project.QuickStartProjectType;

/**
 * Tests only: signs in a fresh user with the given onboarding answers.
 */
public class Profiles {

    public static UserProfile signIn(UserExperienceLevel level, QuickStartProjectType preferredTestingType) {
        // nanoTime makes each call use a new address, so the profile loaded below starts from a
        // user no earlier call has touched.
        String email = "user" + System.nanoTime() + "@test.example";
        ApplicationContext.getInstance().setUserEmail(email);
        UserProfile profile = UserProfileHelper.getCurrentProfile();
        profile.setExperienceLevel(level);
        profile.setPreferredTestingType(preferredTestingType);
        UserProfileHelper.saveProfile(profile);
        return profile;
    }

    public static void signOut() {
        ApplicationContext.getInstance().setUserEmail(null);
    }
}
