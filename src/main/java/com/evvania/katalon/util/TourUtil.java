/*
 * Chooses which quick-start tour applies and keeps two process-wide flags about tours. Project
 * types map to tours through a fixed map, and quick-start sample choices map through a switch.
 * getNextTour walks the current profile's completed tour names to pick the next step. The
 * BDD-sample and in-tour flags are plain static fields that callers set and read.
 */
package com.evvania.katalon.util;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.tour.QuickStartTourType;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.entity.project.QuickStartProjectType;

import java.util.EnumMap;
import java.util.List;

public class TourUtil {
    /**
     * Both flags start false and change only through the setters below.
     */
    private static boolean isUsingBDDSample = false;

    private static boolean isInTour = false;

    private static final EnumMap<ProjectType, QuickStartTourType> QUICK_START_TYPE_MAP = new EnumMap<>(
            ProjectType.class);
    static {
        QUICK_START_TYPE_MAP.put(ProjectType.WEBUI, QuickStartTourType.WEB_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.WEBSERVICE, QuickStartTourType.API_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.MOBILE, QuickStartTourType.MOBILE_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.DESKTOP, QuickStartTourType.DESKTOP_TESTING);
        // GENERIC projects share the web tour. Any ProjectType not put here makes
        // getCurProjectTourType return null.
        QUICK_START_TYPE_MAP.put(ProjectType.GENERIC, QuickStartTourType.WEB_TESTING);
    }

    /**
     * With no open project, this returns the first-project tour.
     */
    public static QuickStartTourType getCurProjectTourType() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        if (project != null) {
            ProjectType projectType = project.getType();
            return QUICK_START_TYPE_MAP.get(projectType);
        }

        return QuickStartTourType.CREATE_FIRST_PROJECT;
    }

    /**
     * Each later check overrides the earlier ones, so the furthest completed stage decides the
     * result. For example, if QuickStartController reports API_TESTING and the completed tours
     * hold CREATE_FIRST_PROJECT and API_TESTING, the result is TEST_PLANNING. Adding
     * TEST_CLOUD_TESTING to that list gives SET_UP_KRE.
     */
    public static QuickStartTourType getNextTour() {
        QuickStartTourType targetTour = QuickStartTourType.CREATE_FIRST_PROJECT;
        UserProfile curProfile = UserProfileHelper.getCurrentProfile();
        QuickStartTourType projectTour = QuickStartController.getCurProjectTourType();
        List<String> completedTours = curProfile.getCompletedTours();
        if (completedTours.contains(QuickStartTourType.CREATE_FIRST_PROJECT.name())) {
            targetTour = QuickStartController.getCurProjectTourType();
            // If the first-project tour is done but no project-specific tour applies, the web tour
            // is chosen.
            if (targetTour.equals(QuickStartTourType.CREATE_FIRST_PROJECT)) {
                targetTour = QuickStartTourType.WEB_TESTING;
            }
        }
        // The project's own tour counts only when it is a real tour, not the first-project
        // placeholder.
        if (!projectTour.equals(QuickStartTourType.CREATE_FIRST_PROJECT)
                && completedTours.contains(projectTour.name())) {
            targetTour = QuickStartTourType.TEST_PLANNING;
        }
        if (completedTours.contains(QuickStartTourType.TEST_PLANNING.name())) {
            targetTour = QuickStartTourType.ANALYZE_TEST_ACTIVITIES;
        }
        if (completedTours.contains(QuickStartTourType.ANALYZE_TEST_ACTIVITIES.name())) {
            targetTour = QuickStartTourType.TEST_CLOUD_TESTING;
        }
        if (completedTours.contains(QuickStartTourType.TEST_CLOUD_TESTING.name())) {
            targetTour = QuickStartTourType.SET_UP_KRE;
        }

        return targetTour;
    }

    /**
     * The BDD sample gets its own tour, which the project-type map has no entry for. Any unlisted
     * value falls back to the web tour.
     */
    public static QuickStartTourType getProjectTourType(QuickStartProjectType quickStartProjectType) {
        switch (quickStartProjectType) {
            case WEBUI:
                return QuickStartTourType.WEB_TESTING;
            case MOBILE:
                return QuickStartTourType.MOBILE_TESTING;
            case API:
                return QuickStartTourType.API_TESTING;
            case DESKTOP:
                return QuickStartTourType.DESKTOP_TESTING;
            case BDD:
                return QuickStartTourType.BDD_TESTING;
            default:
                return QuickStartTourType.WEB_TESTING;
        }
    }

    public static boolean isUsingBDDSampleProject() {
        return isUsingBDDSample;
    }

    public static void setIsUsingBDDSampleProject(boolean isUsingBDD) {
        TourUtil.isUsingBDDSample = isUsingBDD;
    }

    public static boolean isInTour() {
        return isInTour;
    }

    public static void setInTour(boolean isInTour) {
        TourUtil.isInTour = isInTour;
    }

}
