/*
 * Holds one user's onboarding state as plain fields with getters and setters. The field
 * initialisers give a new profile the survey defaults. The collection accessors replace a null
 * list or map, which a profile read back from JSON may carry, before using it. The experience
 * level is read only through isNewUser and isOldUser.
 */
package com.evvania.katalon.application.userprofile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evvania.katalon.entity.project.QuickStartProjectType;

/**
 * What the program remembers about one user's onboarding: their survey answers, the tours they completed, the
 * first steps they took and the best practices they reviewed. Saved as JSON by {@code UserProfileHelper}.
 */
public class UserProfile {

    /**
     * This is the key UserProfileHelper saves the profile under. A null e-mail is saved under the
     * empty key.
     */
    private String email;

    // until the onboarding survey is answered, a user has the survey's own defaults (QuickStartDialogV3)
    private UserExperienceLevel experienceLevel = UserExperienceLevel.EXPERIENCED;

    /**
     * With this default, isPreferWebUI answers true for a profile that has never been set.
     */
    private QuickStartProjectType preferredTestingType = QuickStartProjectType.WEBUI;

    /**
     * This field can be null after loading. Reach it through getCompletedTours, which puts back an
     * empty list.
     */
    private List<String> completedTours = new ArrayList<>();

    /**
     * Nothing here counts opens. The caller reads the value, changes it and sets it back.
     */
    private int numberOfOpenTimes;

    private boolean doneFirstQuickStartTour;

    private boolean doneCreateFirstProject;

    private boolean doneQuickStartOverview;

    private boolean doneFirstTimeUseSurvey;

    private boolean doneCreateFirstTestCase;

    private String preferredBrowser;

    private String preferredSite;

    private boolean doneRunFirstTestCase;

    private boolean doneRunFirstTestCasePass;

    private boolean doneRunFirstTestCaseFail;

    private boolean skipFeedback;

    /**
     * This field can be null after loading. addBestPracticeReview recreates it, but
     * getBestPracticeReviews returns the field unchanged.
     */
    private Map<String, Boolean> bestPracticeReviews = new LinkedHashMap<>();

    public UserProfile() {
    }

    /**
     * The e-mail may be null or empty. UserProfileHelper stores a null e-mail under the empty key.
     */
    public UserProfile(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setExperienceLevel(UserExperienceLevel experienceLevel) {
        this.experienceLevel = experienceLevel;
    }

    /**
     * A user who said they are new to test automation.
     */
    public boolean isNewUser() {
        // Only FRESHER counts as new. If the level is null, isNewUser and isOldUser both answer
        // false.
        return experienceLevel == UserExperienceLevel.FRESHER;
    }

    /**
     * A user who said they are experienced in test automation.
     */
    public boolean isOldUser() {
        // Because the level defaults to EXPERIENCED, a new profile reads as an old user until the
        // survey sets the level.
        return experienceLevel == UserExperienceLevel.EXPERIENCED;
    }

    public QuickStartProjectType getPreferredTestingType() {
        return preferredTestingType;
    }

    public void setPreferredTestingType(QuickStartProjectType preferredTestingType) {
        this.preferredTestingType = preferredTestingType;
    }

    public boolean isPreferWebUI() {
        return preferredTestingType == QuickStartProjectType.WEBUI;
    }

    public List<String> getCompletedTours() {
        // The list is recreated on demand, so callers always get a list they can add to.
        if (completedTours == null) {
            completedTours = new ArrayList<>();
        }
        return completedTours;
    }

    /**
     * Records the tour as completed; a tour completed before is kept once.
     */
    public void addCompletedTour(String tour) {
        // The duplicate check uses String.equals, so "Tour" and "tour" are recorded as two
        // separate entries.
        if (!getCompletedTours().contains(tour)) {
            // The getter call in the condition has already made completedTours non-null.
            completedTours.add(tour);
        }
    }

    public boolean hasCompletedTour(String tour) {
        // Going through the getter means a loaded profile without the list answers false instead
        // of throwing.
        return getCompletedTours().contains(tour);
    }

    public int getNumberOfOpenTimes() {
        return numberOfOpenTimes;
    }

    public void setNumberOfOpenTimes(int numberOfOpenTimes) {
        // The value is stored as given; negative counts are not rejected.
        this.numberOfOpenTimes = numberOfOpenTimes;
    }

    public void setDoneFirstQuickStartTour(boolean doneFirstQuickStartTour) {
        this.doneFirstQuickStartTour = doneFirstQuickStartTour;
    }

    public void setDoneCreateFirstProject(boolean doneCreateFirstProject) {
        this.doneCreateFirstProject = doneCreateFirstProject;
    }

    public boolean isDoneQuickStartOverview() {
        return doneQuickStartOverview;
    }

    public void setDoneQuickStartOverview(boolean doneQuickStartOverview) {
        this.doneQuickStartOverview = doneQuickStartOverview;
    }

    public boolean isDoneFirstTimeUseSurvey() {
        return doneFirstTimeUseSurvey;
    }

    public void setDoneFirstTimeUseSurvey(boolean doneFirstTimeUseSurvey) {
        this.doneFirstTimeUseSurvey = doneFirstTimeUseSurvey;
    }

    public boolean isDoneCreateFirstTestCase() {
        return doneCreateFirstTestCase;
    }

    public void setDoneCreateFirstTestCase(boolean doneCreateFirstTestCase) {
        this.doneCreateFirstTestCase = doneCreateFirstTestCase;
    }

    public void setPreferredBrowser(String preferredBrowser) {
        this.preferredBrowser = preferredBrowser;
    }

    public void setPreferredSite(String preferredSite) {
        this.preferredSite = preferredSite;
    }

    public void setDoneRunFirstTestCase(boolean doneRunFirstTestCase) {
        this.doneRunFirstTestCase = doneRunFirstTestCase;
    }

    public boolean isDoneRunFirstTestCasePass() {
        return doneRunFirstTestCasePass;
    }

    public void setDoneRunFirstTestCasePass(boolean doneRunFirstTestCasePass) {
        this.doneRunFirstTestCasePass = doneRunFirstTestCasePass;
    }

    public boolean isDoneRunFirstTestCaseFail() {
        return doneRunFirstTestCaseFail;
    }

    public void setDoneRunFirstTestCaseFail(boolean doneRunFirstTestCaseFail) {
        this.doneRunFirstTestCaseFail = doneRunFirstTestCaseFail;
    }

    public void setSkipFeedback(boolean skipFeedback) {
        this.skipFeedback = skipFeedback;
    }

    /**
     * The user's verdict on the best-practice page at that address (a later review replaces an earlier one).
     */
    public void addBestPracticeReview(String url, boolean review) {
        // The map is recreated here for profiles loaded without one.
        if (bestPracticeReviews == null) {
            bestPracticeReviews = new LinkedHashMap<>();
        }
        // put replaces an earlier verdict for the same address. LinkedHashMap keeps that address
        // at its original position in the iteration order.
        bestPracticeReviews.put(url, review);
    }

    public Map<String, Boolean> getBestPracticeReviews() {
        // Returns the live map, so the caller's changes affect this profile. It is null if the
        // profile was loaded without one and no review has been added since.
        return bestPracticeReviews;
    }
}
