/*
 * Listens on the application event broker and shows or hides the getting-started parts as projects
 * open and close. When a project opens, it reads the current user profile and picks a testing
 * type, forced to BDD when the sample-project flag is set. Users not flagged as old then get
 * either the quick start overview and page or the tutorials part; for everyone it then marks the
 * first project as created and clears the flag. When a project closes, it hides the tutorials and
 * quick start parts. Static helpers map project types and quick-start choices to tour types, and
 * flags in the user profile, read and saved around each step, decide which steps still run.
 */
package com.evvania.katalon.addons;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.handlers.OpenQuickStartPageHandler;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.composer.helpers.PartHelper;
import com.evvania.katalon.composer.preferences.TutorialPreferenceStore;
import com.evvania.katalon.composer.quickstart.ExecuteFirstTestSuccessfullyDialog;
import com.evvania.katalon.composer.quickstart.ExecuteFirstTestUnsuccessfullyDialog;
import com.evvania.katalon.composer.quickstart.QuickCreateFirstWebUITestCase;
import com.evvania.katalon.composer.tour.QuickStartTourType;
import com.evvania.katalon.composer.tutorial.Tutorial;
import com.evvania.katalon.composer.tutorial.TutorialCollection;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.TimeUtil;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.project.ProjectType;
import com.evvania.katalon.entity.project.QuickStartProjectType;
import com.evvania.katalon.execution.launcher.result.ILauncherResult;
import com.evvania.katalon.feature.TestOpsConfiguration;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.util.TourUtil;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This addon controls the appearance of Getting Started related parts:
 * 
 * Start Page, Overview, Tutorials, Quick Start are shown/hidden properly when
 * projects open/close
 * 
 * Specific events(open/close projects, run projects...) trigger proper part
 * actions.
 * 
 */
@SuppressWarnings("restriction")
public class QuickStartController {

    @Inject
    private ISessionController sessionController;

    @Inject
    private TestOpsConfiguration testOpsConfiguration;

    /**
     * Filled once by the static block below and read by getCurProjectTourType; a project type with
     * no entry makes get return null.
     */
    public static EnumMap<ProjectType, QuickStartTourType> QUICK_START_TYPE_MAP = new EnumMap<ProjectType, QuickStartTourType>(
            ProjectType.class);
    static {
        QUICK_START_TYPE_MAP.put(ProjectType.WEBUI, QuickStartTourType.WEB_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.WEBSERVICE, QuickStartTourType.API_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.MOBILE, QuickStartTourType.MOBILE_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.DESKTOP, QuickStartTourType.DESKTOP_TESTING);
        QUICK_START_TYPE_MAP.put(ProjectType.GENERIC, QuickStartTourType.GENERIC_TESTING);
    }

    /**
     * Looks up the open project's type, so a DESKTOP project gives DESKTOP_TESTING; with no
     * project open it falls back to the WEBUI entry, WEB_TESTING.
     */
    public static QuickStartTourType getCurProjectTourType() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        if (project != null) {
            ProjectType projectType = project.getType();
            return QUICK_START_TYPE_MAP.get(projectType);
        }
        return QUICK_START_TYPE_MAP.get(ProjectType.WEBUI);
    }

    /**
     * Unlike the map above, this covers BDD, which has no ProjectType entry; a value with no case
     * falls through to WEB_TESTING, and a null argument throws NullPointerException from the enum
     * switch.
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
        }
        return QuickStartTourType.WEB_TESTING;
    }

    public static QuickStartTourType getCurrentTourTypeFromQuickStartPart() {
        String quickStartPartId = "com.evvania.katalon.part.quickStart";
        MPart quickStartPart = PartHelper.findPart(quickStartPartId);
        // The quick start part keeps its current tour type in its container data
        if (quickStartPart != null && !StringUtils.isEmpty(quickStartPart.getContainerData())) {
            // The stored text must be an exact constant name such as "API_TESTING"; any other
            // non-empty text makes valueOf throw IllegalArgumentException.
            QuickStartTourType testingType = QuickStartTourType.valueOf(quickStartPart.getContainerData());
            return testingType;
        }
        // Reached when the part is not found or its container data is null or empty, since
        // StringUtils.isEmpty covers both.
        return getCurProjectTourType();
    }

    /**
     * Runs after injection, so the eventBroker field declared further down is already set when the
     * subscriptions below are made.
     */
    @PostConstruct
    public void init() {
        eventBroker.subscribe("ACTIVATION/CHECKED", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
            }
        });

        eventBroker.subscribe("ACTIVATION/DEACTIVATED", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
            }
        });

        // Get project-open event from System
        eventBroker.subscribe("PROJECT/OPENED", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                handleProjectOpened();
            }
        });

        // Get project-close event from System
        eventBroker.subscribe("PROJECT/CLOSED", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                handleProjectClosed();
            }
        });

        // Get recorder-done event
        eventBroker.subscribe("RECORDER/DONE_FIRST_RECORD", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                handleFirstRecordDone();
            }
        });

        eventBroker.subscribe("FIRST_TEST_CASE_CREATED", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                handleFirstTestCaseCreated();
            }
        });

        eventBroker.subscribe("EXECUTE/EXECUTE_TEST_CASE_COMPLETED", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                // Do Nothing
            }
        });

    }

    /**
     * Injected before init runs; init subscribes every handler through it.
     */
    @Inject
    IEventBroker eventBroker;

    /**
     * The preferred type is resolved before the old/new split so the BDD override applies only to
     * the new-user path, which is the only one that uses it.
     */
    private void handleProjectOpened() {
        UserProfile curUser = UserProfileHelper.getCurrentProfile();

        QuickStartProjectType quickStartProjectType = curUser.getPreferredTestingType();
        // The sample-project flag wins over the stored preference, so a user who prefers WEBUI but
        // opened the BDD sample gets the BDD tour.
        if (TourUtil.isUsingBDDSampleProject()) {
            quickStartProjectType = QuickStartProjectType.BDD;
        }

        if (curUser.isOldUser()) {
            handleProjectOpenedForOldUsers();
        } else {
            handleProjectOpenedForNewUsers(quickStartProjectType);
        }

        // Re-reads the profile after the branch methods, which fetch and save their own copies,
        // before marking the first project as created.
        curUser = UserProfileHelper.getCurrentProfile();
        curUser.setDoneCreateFirstProject(true);
        UserProfileHelper.saveProfile(curUser);
        // Cleared after every open, so the BDD override affects only the project open that
        // immediately follows setting the flag.
        TourUtil.setIsUsingBDDSampleProject(false);

    }

    private void handleProjectOpenedForOldUsers() {
        // Do nothing
    }

    /**
     * WEBUI, API and BDD go through the guided tour path; any other choice, such as MOBILE or
     * DESKTOP, goes to the tutorials path. A null value throws from the switch.
     */
    private void handleProjectOpenedForNewUsers(QuickStartProjectType quickStartProjectType) {
        switch (quickStartProjectType) {
        case WEBUI:
        case API:
        case BDD:
            handleFirstProjectOpenedWithNewKatalonTour(quickStartProjectType);
            break;
        default:
            handleFirstOtherProjectTypeOpened();
            break;
        }

    }

    /**
     * Runs two independent steps against the same profile: the one-time overview, then the quick
     * start page, which can open on every project open until its tours are done.
     */
    private void handleFirstProjectOpenedWithNewKatalonTour(QuickStartProjectType quickStartProjectType) {
        UserProfile curUser = UserProfileHelper.getCurrentProfile();
        QuickStartTourType quickStartType = getProjectTourType(quickStartProjectType);

        
        // The overview flag is set and saved even when the tour was already completed and nothing
        // opened, so this block runs at most once per profile.
        if (!curUser.isDoneQuickStartOverview()) {
            if (!curUser.hasCompletedTour(quickStartType.name())) {
                if (quickStartType != QuickStartTourType.BDD_TESTING) {
                    new OpenQuickStartOverviewHandler().execute(quickStartType, null, quickStartType);
                }
                else {
                    // For BDD the overview receives the feature-file tour as its second tour
                    // argument, where the other types pass null.
                    new OpenQuickStartOverviewHandler().execute(quickStartType,
                            QuickStartTourType.BDD_TESTING_FEATURE_FILE, quickStartType);
                }
            }
            curUser.setDoneQuickStartOverview(true);
            UserProfileHelper.saveProfile(curUser);
        }

        
        // Both the type's own tour and the TEST_PLANNING tour must be completed; a user who
        // finished WEB_TESTING but not TEST_PLANNING still gets the page.
        boolean hasCompletedAllTours = curUser.hasCompletedTour(quickStartType.name())
                && curUser.hasCompletedTour(QuickStartTourType.TEST_PLANNING.name());
        
        if (!hasCompletedAllTours) {
            // Both branches open the same page; the only difference is that the first time, the
            // survey flag is set and saved before the page opens.
            if (curUser.isDoneFirstTimeUseSurvey()) {
                new OpenQuickStartPageHandler().execute(quickStartProjectType);
            } else {
                curUser.setDoneFirstTimeUseSurvey(true);
                UserProfileHelper.saveProfile(curUser);
                new OpenQuickStartPageHandler().execute(quickStartProjectType);
            }
        }
    }

    private void quickCreateFirstWebUITestCase() {
        TimeUtil.setTimeout(() -> {
            UserProfile currentProfile = UserProfileHelper.getCurrentProfile();

            if (!currentProfile.isNewUser()) {
                return;
            }

            if (currentProfile.isDoneCreateFirstTestCase()) {
                return;
            }

            if (!currentProfile.isPreferWebUI()) {
                return;
            }

            UISynchronizeService.syncExec(() -> {
                QuickCreateFirstWebUITestCase quickCreateFirstTestCaseDialog = new QuickCreateFirstWebUITestCase(
                        ShellManager.getMainShell());

                quickCreateFirstTestCaseDialog.open();

                currentProfile.setDoneCreateFirstTestCase(true);
                currentProfile.setPreferredBrowser(quickCreateFirstTestCaseDialog.getPreferredBrowser());
                currentProfile.setPreferredSite(quickCreateFirstTestCaseDialog.getPreferredSite());
                UserProfileHelper.saveProfile(currentProfile);

                EventBrokerSingleton.getInstance().getEventBroker()
                        .send("KATALON/RECORD", null);
            });

        }, 3000L);
    }

    /**
     * The project type comes from the open project and can be null when none is open; it is passed
     * as is to the tutorial lookup.
     */
    private void handleFirstOtherProjectTypeOpened() {
        ProjectType projectType = getProjectType();

        UserProfile curUser = UserProfileHelper.getCurrentProfile();
        // A user whose tutorials for this type are all complete, or whose collection could not be
        // loaded, sees no change to the parts.
        if (hasCompletedAllTutorials(curUser.getEmail(), projectType)) {
            return;
        }

        // Hides the start page so the tutorials part, activated next with false, is what remains
        // in view.
        PartHelper.hidePart(KatalonPartHelper.getStartPage());
        KatalonPartHelper.activateTutorialsPart(false);

    }

    private void handleProjectClosed() {
        // When project closed, hide the tutorials and quick start parts
        PartHelper.hidePart(KatalonPartHelper.getTutorialsPart());
        PartHelper.hidePart(KatalonPartHelper.getQuickStartPart());
    }

    private void handleFirstRecordDone() {
    }

    private void handleFirstTestCaseCreated() {
    }

    private void handleRunTestCaseJobCompleted(ILauncherResult result) {
        if (result == null) {
            return;
        }
        ProjectEntity curProject = ProjectController.getInstance().getCurrentProject();
        ProjectType projectType = getProjectType();
        UserProfile curUser = UserProfileHelper.getCurrentProfile();

        if (!(curProject != null && projectType == ProjectType.WEBUI)
                || (curUser.isOldUser() || !curUser.isPreferWebUI())) {
            return;
        }

        if (curUser.isDoneRunFirstTestCasePass() || curUser.isDoneRunFirstTestCaseFail()) {
            return;
        }
        
        curUser.setDoneRunFirstTestCase(true);
        UserProfileHelper.saveProfile(curUser);
        
        UISynchronizeService.syncExec(() -> {
            if (result.getReturnCode() == 0) {
                // Run test case successfully
              
                if (curUser.isDoneRunFirstTestCasePass()) {
                    return;
                }
                
                curUser.setDoneRunFirstTestCasePass(true);
                UserProfileHelper.saveProfile(curUser);
                ExecuteFirstTestSuccessfullyDialog congratulationDialog = new ExecuteFirstTestSuccessfullyDialog(
                        Display.getCurrent().getActiveShell());
                congratulationDialog.open();
                // Mark the first two tutorials as read
                markTutorialsAsRead(curUser.getEmail(), projectType, 2);
            } else {
                // Run test case wrongly
                if (curUser.isDoneRunFirstTestCaseFail()) {
                    return;
                }
                curUser.setDoneRunFirstTestCaseFail(true);
                UserProfileHelper.saveProfile(curUser);
                ExecuteFirstTestUnsuccessfullyDialog troubleshootDialog = new ExecuteFirstTestUnsuccessfullyDialog(
                        Display.getCurrent().getActiveShell());
                troubleshootDialog.open();
                // Mark the first tutorial as read
                markTutorialsAsRead(curUser.getEmail(), projectType, 1);

            }
            KatalonPartHelper.activateTutorialsPart();
        });

    }

    /**
     * Returns null when no project is open, so callers comparing the result with a ProjectType
     * must allow for null.
     */
    private ProjectType getProjectType() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();

        if (project == null) {
            return null;
        }

        ProjectType projectType = project.getType();
        return projectType;
    }

    private void markTutorialsAsRead(String userEmail, ProjectType projectType, int numSkip) {
        // Syncs the collection for this user first, so the read flags are set on the synced
        // tutorials before the whole collection is written back.
        TutorialCollection tutorialCollection = TutorialCollection.syncWithRemote(userEmail);
        List<Tutorial> tutorials = tutorialCollection.getTutorialsByProjectType(projectType);
        // The count is capped by the list size; for example, numSkip 2 with one tutorial marks
        // only that one. An unset list marks nothing.
        for (int i = 0; tutorials != null && i < numSkip && i < tutorials.size(); i++) {
            tutorials.get(i).setRead(true);
        }
        // Writes the list back even when it is null or nothing was marked, then saves the
        // collection.
        tutorialCollection.setTutorialsByProjectType(tutorials, projectType);
        try {
            // A failed save is only logged, so the in-memory read flags can differ from what is
            // stored.
            TutorialPreferenceStore.saveTutorialCollection(tutorialCollection);
        } catch (IOException e) {
            LoggerSingleton.logError(e);
        }
    }

    /**
     * Treats a null collection as completed, so handleFirstOtherProjectTypeOpened returns early
     * instead of opening the tutorials part.
     */
    private boolean hasCompletedAllTutorials(String user, ProjectType projectType) {
        TutorialCollection tutorialCollection = TutorialCollection.syncWithRemote(user);
        if (tutorialCollection != null) {
            return tutorialCollection.isCompleted(projectType);
        }
        return true;
    }
}
