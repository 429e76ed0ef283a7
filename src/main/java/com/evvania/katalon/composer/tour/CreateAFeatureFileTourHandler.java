/*
 * Builds and starts a seven-step guided tour that opens a sample BDD feature file, runs it and
 * shows the console result. execute() queues the tour's construction on the UI thread. Each
 * addStep method fills a StepInfo with callbacks and hands it to createStep, which appends it to
 * the tour, so the call order in execute() is the order the steps run. Step 1 opens the shared
 * mainOverlay, which later steps reuse through their beforeStep and the end handler closes. The
 * target finders fill includeItem, plusFeatureItem and testCaseEditor, and the highlight and
 * position providers of the same step read them.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.composer.handlers.OpenQuickStartOverviewHandler;
import com.evvania.katalon.composer.helpers.KatalonPartHelper;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.SystemFileController;
import com.evvania.katalon.controller.exception.ControllerException;
import com.evvania.katalon.dal.fileservice.FileServiceConstant;
import com.evvania.katalon.dal.fileservice.manager.EntityFileServiceManager;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.tracking.service.Trackings;
import com.evvania.katalon.util.TourEventBroker;

import jakarta.inject.Inject;

import java.io.File;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.regex.Pattern;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class CreateAFeatureFileTourHandler {
	/**
	 * Opened only in step 1's beforeStep and reused as the overlay of later steps, so step 1 must
	 * run before any step that reads it; the end handler closes it.
	 */
	private HighlightOverlay mainOverlay;

	/**
	 * Kept so that a repeated click on the Run arrow can cancel the earlier menu-polling timer
	 * before starting a new one.
	 */
	private Timer waitForRunMenuTimer;

	/**
	 * Injected, but openOneFeatureFile and expandFolders overwrite it with the singleton's broker
	 * before posting.
	 */
	@Inject
	IEventBroker eventBroker;

	/**
	 * Used both to build the path opened in step 3 and to match that editor's tab text, so the two
	 * stay consistent only through this single field.
	 */
	private String aFeatureFile = "Divide.feature";

	private Composite testCaseEditor;

	/**
	 * Set on each poll of step 2's target finder and read by its highlight area provider as the
	 * top row of the highlighted block.
	 */
	private Widget includeItem;

	/**
	 * Bottom row of step 2's highlighted block, set alongside includeItem.
	 */
	private Widget plusFeatureItem;
	/**
	 * Assigned as step 6's waitToStartTimeout for its wait until no launcher is running.
	 */
	private static int WAIT_FOR_DONE_FEATURE_FILE_EXECUTION_TO_START_TIMEOUT = 100000;

	@Execute
	public void execute() {
		// The tour is built and started asynchronously on the UI thread, so execute returns before
		// any step is shown.
		UISynchronizeService.asyncExec(() -> {
			KatalonTour theFirstBddTour = new KatalonTour(QuickStartTourType.BDD_TESTING_FEATURE_FILE);
			// Step 1
			addStep1OpenSampleFeatureFiles(theFirstBddTour, "open-sample-feature-files",
					"You can find feature files in the [Include/features] folder. To create a new feature file, "
							+ "right-click > [New] > [New Feature File].\r\n" + "\r\n"
							+ "For now, let's open one of our sample feature files.", //$NON-NLS-1$ //$NON-NLS-2$
					"");
			//Step 2
			addStep2AdviseOrganizingFeatureFiles(theFirstBddTour, "advise-organizing-feature-files", 
					"It's better to organize your feature files with a multi-level system.\r\n" + "\r\n"
							+ "A feature file can contain many scenarios. "
							+ "However, you should have one scenario per feature file for easy maintenance.",
					"");
			// Step 3
			addStep3HighlightFeatureFile(theFirstBddTour, "open-divide-feature-file",
					"Input your testing scenario in the feature file editor. Steps in the scenario will then be defined by step definitions.\r\n"
							+ "\r\n" + "Here, we created a simple scenario in the [Divide] feature file.",
					"");
			// Step 4
			addStep4RunFeatureFile(theFirstBddTour, "run-feature-file",
					"In Katalon Studio, you can run the feature file directly with this [Run] button here. Let's try it!",
					"");
			// Step 5
			addStep5WaitForLauncher(theFirstBddTour, "wait-for-launcher", "", "");
			// Step 6
			addStep6CheckTheResult(theFirstBddTour, "check-the-result",
					"Okay, it's done! Let's check the result to make sure that all the tests were passed!", "");
			// Step 7
			addStep7PrepareToGoToTheNextTour(theFirstBddTour, "prepare-to-go-to-the-next-tour",
					"Next, we will define and link the steps in the feature files.", "");
			
			// Runs once the tour ends, whether it finished, was skipped or was terminated, and
			// first releases the overlay and the dialogs' close lock.
			theFirstBddTour.onEnd(() -> {
				//track theFirstBddTour End state
				Trackings.trackTourAction(theFirstBddTour.getType().name(), TourAction.END.name());

				DialogUtil.close(mainOverlay);

				// allow user to close dialog again
				DialogUtil.setCanClose(ShellManager.getWebRecorderDialog(), true);
				DialogUtil.setCanClose(ShellManager.getTestCaseSavingDialog(), true);
				DialogUtil.setCanClose(ShellManager.getTestObjectsSavingDialog(), true);

				//don't complete the tour if theTour is terminated after finishing last step
				if (theFirstBddTour.isSkipped() || !theFirstBddTour.isTerminated()) {
					// Reached when the tour was skipped or ended without termination; both cases
					// mark this tour completed in the saved profile.
					UserProfile curProfile = UserProfileHelper.getCurrentProfile();
					curProfile.addCompletedTour(QuickStartTourType.BDD_TESTING_FEATURE_FILE.name());
					UserProfileHelper.saveProfile(curProfile);
					
					// reload the quick start page
					TourEventBroker.refreshPageAfterCompletedTour(QuickStartTourType.BDD_TESTING_STEP_DEFINITION);
					
					// A skipped tour stops here, after being marked complete but before any
					// redirect to the overview.
					if (theFirstBddTour.isSkipped()) {
						return;
					}
				}
				
				// don't redirect to Quick Start Overview if terminated
				if (!theFirstBddTour.isTerminated()) {
					// Only a tour that was not terminated gets here, and it opens the overview
					// with the step-definition tour as the next one.
					QuickStartTourType tourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
					new OpenQuickStartOverviewHandler().execute(tourType, 
							QuickStartTourType.BDD_TESTING_FEATURE_FILE, QuickStartTourType.BDD_TESTING_STEP_DEFINITION);
				}
			});

			// Called after all steps and the end handler are registered.
			theFirstBddTour.start();
		});
	}
	
	private void addStep1OpenSampleFeatureFiles(KatalonTour theFirstBddTour, String name, String title, String description) {
		StepInfo stepInfo = new StepInfo(name, title, description);
		// The only step that creates the overlay; steps 2 to 7 assume mainOverlay is already set.
		stepInfo.beforeStep = () -> {
			mainOverlay = createOverlay();
			mainOverlay.open();
			
			stepInfo.overlay = mainOverlay;
			stepInfo.parentOverlay = mainOverlay;
		};
		
		// Every step that has a dialog finder searches the main shell; step 1 targets the first
		// widget whose text is "Include".
		stepInfo.dialogFinder = timer -> ShellManager.getMainShell();

		stepInfo.targetFinder = mainShell -> {
			return ComponentFinder.findByText(mainShell, "Include");
		};
		
		stepInfo.keepOverlay = true;
		stepInfo.nextable = true;
		
		createStep(theFirstBddTour, stepInfo);
	}
	
	private void addStep2AdviseOrganizingFeatureFiles(KatalonTour theFirstBddTour, String name, String title, String description) {
		StepInfo stepInfo = new StepInfo(name, title, description);
		stepInfo.beforeStep = () -> {
			stepInfo.overlay = mainOverlay;
			stepInfo.parentOverlay = mainOverlay;
			
			// Failures here, such as the Include tree item not being found yet, are logged so the
			// step still proceeds.
			try {
				expandFolders();
			} catch (Exception e) {
				LogUtil.logError(e);
			}
		};
		
		// Stretches the highlight from the Include row down to the Plus.feature row: with Include
		// at y=100, height 20, and Plus.feature at y=180, the area starts at y=100 with height
		// 80+20=100 and keeps Include's x and width.
		stepInfo.highlightAreaProvider = (target, parentShell) -> {
			Rectangle upperRect = ComponentUtil.getScreenArea(includeItem, parentShell);
			Rectangle lowerRect = ComponentUtil.getScreenArea(plusFeatureItem, parentShell);
			Rectangle targetArea = ComponentUtil.getScreenArea(target, parentShell);
			
			targetArea.y = upperRect.y;
			
			// left side aligned with the upper item
			targetArea.x = upperRect.x;
			
			// height is the distance between 2 items + upper item height
			targetArea.height = Math.abs(lowerRect.y - upperRect.y) + upperRect.height;

			// width is the width of the upper item
			targetArea.width = upperRect.width;

			return targetArea;
		};
		
		stepInfo.dialogFinder = timer -> ShellManager.getMainShell();

		// Both items are looked up again on every call; null is returned until both exist, and the
		// target itself is the Include item, whose area the provider above reshapes.
		stepInfo.targetFinder = mainShell -> {
			// wait till feature items have been created
			includeItem = ComponentFinder.findByText(mainShell, "Include");
			plusFeatureItem = ComponentFinder.findByText(mainShell, "Plus.feature");
			if (includeItem == null || plusFeatureItem == null) {
				return null;
			}

			return ComponentFinder.findByText(mainShell, "Include");
		};
		
		stepInfo.keepOverlay = true;
		stepInfo.nextable = true;
		
		// place the dialog next to the item
		stepInfo.guidingDialogPositionProvider = (shell, args) -> {
			Rectangle targetArea = (Rectangle) args[2];
			return new Point(targetArea.x +  targetArea.width, targetArea.y - targetArea.height);
		};
		
		createStep(theFirstBddTour, stepInfo);
	}

	private void addStep3HighlightFeatureFile(KatalonTour theFirstBddTour, String name, String title, String description) {
		StepInfo stepInfo = new StepInfo(name, title, description);
		stepInfo.beforeStep = () -> {
			stepInfo.overlay = mainOverlay;
			stepInfo.parentOverlay = mainOverlay;
			
			// Opening the file here, before the target finder runs, is what lets the editor tab
			// appear for the finder to match.
			openOneFeatureFile();
		};
		
		stepInfo.dialogFinder = timer -> ShellManager.getMainShell();

		stepInfo.targetFinder = mainShell -> {
			Composite editorPartStack = (Composite) KatalonPartHelper.getEditorPartStack().getWidget();

			// Pattern.quote escapes the dot in the file name, so only tab text ending in the
			// literal name (after any prefix) matches.
			String editorTabNamePattern = MessageFormat.format("/.*{0}/", Pattern.quote(aFeatureFile));
			testCaseEditor = ComponentFinder.findByTypeAndText(editorPartStack, Composite.class, editorTabNamePattern);
			return testCaseEditor;
		};

		stepInfo.guidingDialogPositionProvider = (shell, args) -> {
			Rectangle dialogArea = (Rectangle) args[1];
			Rectangle targetArea = (Rectangle) args[2];
			
			// Places the dialog left of the editor, bottom-aligned, with an 8 px gap: target
			// x=300, y=50, height 400 and a 250x150 dialog give (42, 292).
			return new Point(targetArea.x - dialogArea.width - 8, targetArea.y + targetArea.height - dialogArea.height - 8);
		};
		
		stepInfo.marginLeftXButton = 13;
		
		stepInfo.keepOverlay = true;
		stepInfo.nextable = true;
		
		createStep(theFirstBddTour, stepInfo);
	}
	
	private void addStep4RunFeatureFile(KatalonTour theFirstBddTour, String name, String title, String description) {
		StepInfo stepInfo = new StepInfo(name, title, description);
		stepInfo.beforeStep = () -> {
			stepInfo.overlay = mainOverlay;
			stepInfo.parentOverlay = mainOverlay;
		};
		
		stepInfo.dialogFinder = timer -> ShellManager.getMainShell();
		
		stepInfo.targetFinder = mainShell -> {
			// Matches the tool item whose text starts with "Run".
			Widget runToolItem = ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "/Run.*/");
			return runToolItem;
		};

		// Only clicks on the dropdown arrow are handled; the Run menu is polled for until it
		// exists, then passed to handleDropdownClick with a callback that advances the tour.
		stepInfo.customClickHandler = event -> {
			if (event.detail == SWT.ARROW) {
				Widget runButton = ComponentFinder.findByTypeAndText(ShellManager.getMainShell(), ToolItem.class, "/Run.*/");
				
				// Cancelling first keeps repeated arrow clicks from stacking several pollers.
				UITimeUtil.cancel(waitForRunMenuTimer);
				UITimeUtil.waitFor(timer -> {
					// Stored on every poll so the next arrow click can cancel this timer.
					waitForRunMenuTimer = timer;
					// wait till the dropdown menu of the Run button is available
					if (ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run") != null) {
						return true;
					}
					return false;
				}, () -> {
					Menu runMenu = ComponentFinder.findByTypeAndText(runButton, Menu.class, "Run");
					ComponentEventUtil.handleDropdownClick(runMenu, event, () -> theFirstBddTour.next());
				}, 0);
			}
		};
		
		stepInfo.keepOverlay = true;
		stepInfo.triggerWhenClickTarget = true;
		
		createStep(theFirstBddTour, stepInfo);
	}
	
	private void addStep5WaitForLauncher(KatalonTour theFirstBddTour, String name, String title, String description) {
		StepInfo stepInfo = new StepInfo(name, title, description);
		// This step has no text, dialog finder or target; its mainScript polls until a launcher is
		// running and then advances, so step 6 begins only after execution has started.
		stepInfo.waitToStartTimeout = 0;

		stepInfo.mainScript = () -> {
			// when the launcher has started, go to the next tour step
			UITimeUtil.waitFor(timer -> LauncherManager.getInstance().isAnyLauncherRunning(), () -> theFirstBddTour.next());
		};
		
		createStep(theFirstBddTour, stepInfo);
	}
	
	private void addStep6CheckTheResult(KatalonTour theFirstBddTour, String name, String title, String description) {
		StepInfo stepInfo = new StepInfo(name, title, description);
		stepInfo.beforeStep = () -> stepInfo.overlay = mainOverlay;
		
		stepInfo.dialogFinder = timer -> ShellManager.getMainShell();

		stepInfo.targetFinder = mainShell -> {
			return (Composite) KatalonPartHelper.getConsolePartStack().getWidget();
		};
		
		// wait until no launcher is running any more
		stepInfo.waitToStartTimeout = WAIT_FOR_DONE_FEATURE_FILE_EXECUTION_TO_START_TIMEOUT;
		// Pairs with step 5: step 5 waits for a launcher to start, this waits for all launchers to
		// stop, so the result is shown after the run finishes.
		stepInfo.waitToStart = timer -> {
			return !LauncherManager.getInstance().isAnyLauncherRunning();
		};

		stepInfo.guidingDialogPositionProvider = (shell, args) -> {
			Rectangle dialogArea = (Rectangle) args[1];
			Rectangle targetArea = (Rectangle) args[2];
			
			// Puts the dialog in the console's bottom-right corner with an 8 px inset: target x=0,
			// y=500, 800x200 and a 300x100 dialog give (492, 592).
			return new Point(targetArea.x + targetArea.width - dialogArea.width - 8, targetArea.y + targetArea.height - dialogArea.height - 8);
		};

		stepInfo.nextButtonText = "Clap!";
		stepInfo.keepOverlay = true;
		stepInfo.nextable = true;

		createStep(theFirstBddTour, stepInfo);
	}
	
	private void addStep7PrepareToGoToTheNextTour(KatalonTour theFirstBddTour, String name, String title, String description) {
		StepInfo stepInfo = new StepInfo(name, title, description);
		stepInfo.beforeStep = () -> {
			stepInfo.overlay = mainOverlay;
		};
		
		stepInfo.dialogFinder = timer -> ShellManager.getMainShell();

		stepInfo.targetFinder = mainShell -> {
			return (Composite) KatalonPartHelper.getConsolePartStack().getWidget();
			
		};

		stepInfo.guidingDialogPositionProvider = (shell, args) -> {
			Rectangle dialogArea = (Rectangle) args[1];
			Rectangle targetArea = (Rectangle) args[2];
			
			return new Point(targetArea.x + targetArea.width - dialogArea.width - 8, targetArea.y + targetArea.height - dialogArea.height - 8);
		};

		stepInfo.blockingUI = false;
		stepInfo.ignoreFocusRegion = true;

		stepInfo.nextButtonText = "Next";
		stepInfo.ignoreFocusRegion = true;
		stepInfo.nextable = true;

		createStep(theFirstBddTour, stepInfo);
	}
	
	/**
	 * Steps are appended, so their position in the tour is the order in which the addStep methods
	 * are called.
	 */
	private static void createStep(KatalonTour theFirstBddTour, StepInfo stepInfo) {
		theFirstBddTour.addStep(new GeneralTourStep(theFirstBddTour, stepInfo));
	}

	private static HighlightOverlay createOverlay() {
		HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());
		// Low alpha keeps the workbench visible under the overlay.
		overlay.setAlpha(20);
		
		ComponentEventUtil.onClick(overlay, event -> {
			// 5 consecutive clicks to break the tour
			if (event.count == 5) {
				// Closing the overlay this way is tracked as a broken tour, separate from the END
				// tracking in the tour's end handler.
				overlay.close();

				//track Tour State
                Trackings.trackTourAction(
						QuickStartTourType.BDD_TESTING_FEATURE_FILE.name(),
						TourAction.BROKEN.name() );
			}
		});

		return overlay;
	}
	
	private void openOneFeatureFile() {
		// Replaces the injected broker with the singleton's before posting.
		eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
		try {
			// dispatch `open selected tree item` event from explorer
			ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();
			// Resolves Include/features/operations/Divide.feature under the project folder and
			// posts it as the explorer's open-item event; a ControllerException is only logged,
			// leaving step 3's finder with no editor to match.
			String filePath = Paths.get(currentProject.getFolderLocation(), "Include/features/operations/" + aFeatureFile).toString();
			eventBroker.post("EXPLORER/OPEN_SELECTED_ITEM", SystemFileController.getInstance().getSystemFile(filePath, currentProject));
		} catch (ControllerException e) {
			LogUtil.logError(e);
		}
	}
	
	private void expandFolders() throws Exception {
		eventBroker = EventBrokerSingleton.getInstance().getEventBroker();
		Shell mainShell = ShellManager.getMainShell();
		ProjectEntity currentProject = ProjectController.getInstance().getCurrentProject();

		// expand top level folder Include
		TreeItem treeItem = (TreeItem) ComponentFinder.findByText(mainShell, "Include");
		// A missing Include item makes getData throw, and that exception reaches step 2's catch;
		// the posts go top-down so each parent is expanded before its child.
		eventBroker.post("EXPLORER/EXPAND_TREE_ENTITY", treeItem.getData());

		// expand second level folder Include/features
		String featuresFolderPath = FileServiceConstant.getFeatureFolderLocation(currentProject.getFolderLocation());
		// The features folder entity is built with a null parent, directly from its file location.
		FolderTreeEntity tree = new FolderTreeEntity(EntityFileServiceManager.getFolder(new File(featuresFolderPath)), null);
		eventBroker.post("EXPLORER/EXPAND_TREE_ENTITY", tree);

		// expand third level folder Include/features/operations
		String operationsFolderPath = FileServiceConstant
				.getOperationsFeaturesFolderLocation(currentProject.getFolderLocation());
		tree = new FolderTreeEntity((FolderEntity) EntityFileServiceManager.get(new File(operationsFolderPath)), null);
		eventBroker.post("EXPLORER/EXPAND_TREE_ENTITY", tree);
	}
}
