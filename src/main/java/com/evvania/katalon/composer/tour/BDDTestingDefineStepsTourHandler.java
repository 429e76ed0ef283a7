/*
 * Runs a four-step tour on writing BDD step definitions, on the UI thread. First beforeStartTour
 * collapses the explorer, expands Include, scripts and groovy, and opens the sample Divide.groovy.
 * The steps then point at the groovy folder, the opened editor (twice) and the console part stack.
 * Step 1 creates mainOverlay, which steps 2 and 3 reuse and the end handler closes, and step 2
 * stores stepDefinitionEditor for step 3, so the steps depend on running in the order they are
 * added.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.SystemFileController;
import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.core.webui.util.OSUtil;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.dal.fileservice.manager.EntityFileServiceManager;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import java.io.File;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class BDDTestingDefineStepsTourHandler {
    /**
     * Opened by step 1's beforeStep and closed in the end handler; null until step 1 runs.
     */
    private HighlightOverlay mainOverlay;
    /**
     * Set in beforeStartTour; every explorer event here goes through it, so beforeStartTour has to
     * run before any step.
     */
    private IEventBroker eventBroker;
    /**
     * Filled by step 2's target lookup and reused as step 3's target; it holds whatever that
     * lookup returned, null included.
     */
    private Composite stepDefinitionEditor;
    private ProjectEntity currentProject;
    
    /**
     * Relative to the project folder; openGroovyFile joins it to the project's folder location.
     */
    private String SCRIPT_GROOVY_OPEN_FILE_PATH = "Include/scripts/groovy/operations/Divide.groovy";
    private String GROOVY_FOLDER_NAME = "groovy";

    @Execute
    public void execute() {

        UISynchronizeService.asyncExec(() -> {
            KatalonTour defineStepsTour = new KatalonTour(QuickStartTourType.BDD_TESTING_STEP_DEFINITION);

            // Runs before the tour starts, so the explorer and editor already show what steps 1
            // and 2 look for.
            beforeStartTour();

            addStep1CreateNewStepDefinition(defineStepsTour, "introduce-groovy-folder",
                    "Steps in the feature files must be defined before use.\r\n" +
                            "\nTo create new step definitions, in the [Include/scripts/groovy] folder, right-click > [New] > [Step Definition].\r\n" +
                            "\r\n" +
                            "For now, let's open one of our sample step definition files.", "");

            addStep2ViewBDDGroovyEditor(defineStepsTour, "introduce-step-definition-file",
                    "In the editor view, you can input the step definition class in Java or Groovy.", "");

            addStep3DefineStepToExecute(defineStepsTour, "introduce-keyword-usage",
                    "Define steps to execute the scenario in the feature files. You can reuse Katalon Studio built-in keywords in step definition files.\r\n" +
                    "\r\n" +
                    "Here, we defined the \"When\" step with the def syntax, in which we use the \"callTestCase\" built-in keyword.", "");

            addStep4TryToRunBDD(defineStepsTour, "introduce-test-case-tour",
                    "Now that you have a feature file and its step definition file, let's try to run your first BDD test case, shall we?", "");

            // Every end is tracked, closes the overlay and makes the recorder and saving dialogs
            // closable again. Skipped or normally finished tours are marked complete, with
            // BDD_TESTING_ADDING_TO_TEST_CASE as the next tour. A skip stops there, and a normal
            // finish also opens the quick-start overview. A terminated tour gets only the cleanup.
            defineStepsTour.onEnd(() -> {
                Trackings.trackTourAction(defineStepsTour.getType().name(), TourAction.END.name());
                DialogUtil.close(mainOverlay);
                DialogUtil.setCanClose(ShellManager.getWebRecorderDialog(), true);
                DialogUtil.setCanClose(ShellManager.getTestCaseSavingDialog(), true);
                DialogUtil.setCanClose(ShellManager.getTestObjectsSavingDialog(), true);
                
                if (defineStepsTour.isSkipped() || !defineStepsTour.isTerminated()) {
                    // Mark this was completed
                    UserProfile curProfile = UserProfileHelper.getCurrentProfile();
                    curProfile.addCompletedTour(QuickStartTourType.BDD_TESTING_STEP_DEFINITION.name());
                    UserProfileHelper.saveProfile(curProfile);
                    TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.BDD_TESTING_ADDING_TO_TEST_CASE);
                    if (defineStepsTour.isSkipped()) {
                        return;
                    }
                }
                
                if (!defineStepsTour.isTerminated()) {
                    QuickStartTourType tourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
                    new OpenQuickStartOverviewHandler().execute(tourType,
                            QuickStartTourType.BDD_TESTING_STEP_DEFINITION,
                            QuickStartTourType.BDD_TESTING_ADDING_TO_TEST_CASE);
                }
            });

            defineStepsTour.start();
        });

    }

    /**
     * Step 1 points at the groovy folder, searched in the main shell by its text. Its beforeStep
     * creates and opens the shared overlay and sets it as the step's overlay and parent overlay;
     * later steps reuse it instead of making their own.
     */
    private void addStep1CreateNewStepDefinition(KatalonTour defineStepsTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);

        stepInfo.dialogFinder = timer -> ShellManager.getMainShell();

        stepInfo.targetFinder = (mainShell) -> ComponentFinder.findByText(mainShell, GROOVY_FOLDER_NAME);

        stepInfo.triggerWhenClickTarget = true;
        stepInfo.nextable = true;
        stepInfo.keepOverlay = true;

        stepInfo.beforeStep = () -> {
            mainOverlay = createOverlay();
            mainOverlay.open();
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };

        createStep(defineStepsTour, stepInfo);
    }
    
    private void addStep2ViewBDDGroovyEditor(KatalonTour defineStepsTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);
        
        // Reuses step 1's overlay and posts an expand for the last widget labelled operations,
        // using its data as the tree entity. If no such widget exists, widgets.get throws
        // IndexOutOfBoundsException.
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
            List<Widget> widgets = ComponentFinder.findAllByText(ShellManager.getMainShell(), "operations");
            eventBroker.post("EXPLORER/EXPAND_TREE_ENTITY", widgets.get(widgets.size() - 1).getData());
        };
        
        // args[1] is the guiding dialog's area and args[2] the target's; x is fixed at 20 and y is
        // the target height minus the dialog height, e.g. 600 and 180 give (20, 420).
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            Rectangle dialogArea = (Rectangle) args[1];
            Rectangle targetArea = (Rectangle) args[2];

            return new Point(20, targetArea.height - dialogArea.height);
        };
        stepInfo.marginLeftXButton = 13;
        
        stepInfo.dialogFinder = timer -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> {
            // Searches the editor part stack for the Divide.groovy editor with a pattern of any
            // text followed by the quoted file name; Pattern.quote keeps the dot literal.
            Composite editorPartStack = (Composite) KatalonPartHelper.getEditorPartStack().getWidget();
            String editorTabNamePattern = MessageFormat.format("/.*{0}/",
                    Pattern.quote("Divide.groovy"));
            stepDefinitionEditor = (Composite) ComponentFinder.findByTypeAndText(editorPartStack, Composite.class,
                    editorTabNamePattern);
            return stepDefinitionEditor;
        };
        
        stepInfo.keepOverlay = true;
        
        stepInfo.nextable = true;
        
        createStep(defineStepsTour, stepInfo);
    }

    private void addStep3DefineStepToExecute(KatalonTour defineStepsTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);

        // Step 3 shows a new message over the same overlay and editor as step 2.
        stepInfo.beforeStep = () -> {
            stepInfo.overlay = mainOverlay;
            stepInfo.parentOverlay = mainOverlay;
        };

        // Uses a fixed offset of 280 on Windows and 100 elsewhere, so a target height of 600 gives
        // (20, 320) on Windows and (20, 500) otherwise.
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            Rectangle targetArea = (Rectangle) args[2];

            return new Point(20, targetArea.height - (OSUtil.isWindows() ? 280 : 100));
        };
        stepInfo.marginLeftXButton = 13;

        stepInfo.dialogFinder = timer -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> {
            return stepDefinitionEditor;
        };

        stepInfo.nextable = true;

        createStep(defineStepsTour, stepInfo);
    }

    /**
     * Step 4 targets the console part stack and, unlike the earlier steps, assigns no overlay in a
     * beforeStep.
     */
    private void addStep4TryToRunBDD(KatalonTour defineStepsTour, String name, String title, String description) {
        StepInfo stepInfo = new StepInfo(name, title, description);

        stepInfo.dialogFinder = timer -> ShellManager.getMainShell();
        stepInfo.targetFinder = (mainShell) -> (Composite) KatalonPartHelper.getConsolePartStack().getWidget();

        stepInfo.nextable = true;
        stepInfo.keepOverlay = true;

        stepInfo.nextButtonText = "Next";
        stepInfo.blockingUI = false;

        stepInfo.ignoreFocusRegion = true;
        // Puts the dialog in the target's bottom-right corner with an 8 px inset: target (0, 500,
        // 1000, 300) and dialog 300x150 give (692, 642).
        stepInfo.guidingDialogPositionProvider = (shell, args) -> {
            Rectangle dialogArea = (Rectangle) args[1];
            Rectangle targetArea = (Rectangle) args[2];

            return new Point(targetArea.x + targetArea.width - dialogArea.width - 8,
                    targetArea.y + targetArea.height - dialogArea.height - 8);
        };

        createStep(defineStepsTour, stepInfo);
    }
    
    /**
     * Collapses the explorer first so the expansions below start from a known tree. Errors while
     * expanding or opening are logged and swallowed, so the tour still starts after such a
     * failure.
     */
    private void beforeStartTour() {
        eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
        currentProject = ProjectController.getInstance().getCurrentProject();
        eventBroker.send("EXPLORER/COLLAPSE_ALL_ITEMS", null);

        try {
            expandFolders();
            openGroovyFile();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
    }
    
    /**
     * Returns at once if a tree item named groovy is already visible. Otherwise it expands
     * Include, then the scripts folder, then the groovy folder; send delivers each event
     * synchronously, so each level is handled before the next is requested. If no Include item is
     * found, getData throws, and beforeStartTour logs it.
     */
    private void expandFolders() throws Exception {
        Shell mainShell = ShellManager.getMainShell();
        Object target = ComponentFinder.findByText(mainShell, GROOVY_FOLDER_NAME);
        if (target != null && target instanceof TreeItem) {
            return;
        }

        TreeItem item = (TreeItem) ComponentFinder.findByText(mainShell, "Include");
        eventBroker.send("EXPLORER/EXPAND_TREE_ENTITY", item.getData());

        String scriptFolderPath = FileServiceConstant.getScriptFolderLocation(currentProject.getFolderLocation());
        FolderTreeEntity tree = new FolderTreeEntity(EntityFileServiceManager.getFolder(new File(scriptFolderPath)),
                null);
        eventBroker.send("EXPLORER/EXPAND_TREE_ENTITY", tree);

        String groovyFolderPath = FileServiceConstant.getGroovyScriptFolderLocation(currentProject.getFolderLocation());
        tree = new FolderTreeEntity((FolderEntity) EntityFileServiceManager.get(new File(groovyFolderPath)), null);
        eventBroker.send("EXPLORER/EXPAND_TREE_ENTITY", tree);
    }
    
    /**
     * Resolves the sample file against a freshly read current project and asks the explorer to
     * open it, giving step 2 an editor tab to find.
     */
    private void openGroovyFile() throws ControllerException {
        ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
        String filePath = Paths.get(currentProject.getFolderLocation(),
                SCRIPT_GROOVY_OPEN_FILE_PATH).toString();
        eventBroker.send("EXPLORER/OPEN_SELECTED_ITEM",
                SystemFileController.getInstance().getSystemFile(filePath, currentProject));
    }

    /**
     * Nearly transparent overlay over the main shell. A click event reporting count 5 closes it
     * and is tracked as BROKEN for this tour.
     */
    private static HighlightOverlay createOverlay() {
        HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());
        overlay.setAlpha(20);
        ComponentEventUtil.onClick(overlay, event -> {
            if (event.count == 5) {
                overlay.close();
                Trackings.trackTourAction(QuickStartTourType.BDD_TESTING_STEP_DEFINITION.name(), TourAction.BROKEN.name());
            }
        });
        return overlay;
    }

    /**
     * Wraps each step in a GeneralTourStep bound to the tour and appends it, so steps are added in
     * the order the add methods are called.
     */
    private static void createStep(KatalonTour defineStepsTour, StepInfo stepInfo) {
        defineStepsTour.addStep(new GeneralTourStep(defineStepsTour, stepInfo));
    }
}
