/*
 * Runs one tour step configured entirely by a StepInfo. When the step runs, it tracks the step,
 * runs any beforeStep hook, and then either hands control to mainScript or waits for the step's
 * dialog and target widget. Once both are found, it opens or reuses a HighlightOverlay and, after
 * popoverDelayTime, anchors a GuidingPopover to the target. The popover's return code steers the
 * tour when the popover is disposed. The step's end handler closes the popover, clears highlights
 * and stores the overlay in stepInfo.overlay.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.addons.QuickStartController;
import com.evvania.katalon.composer.components.impl.overlay.GuidingPopover;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.impl.util.PlatformUtil;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ControlUtil;
import com.evvania.katalon.composer.components.util.DialogUtil;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;
import com.evvania.katalon.tracking.service.Trackings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class GeneralTourStep extends KatalonTourStep {
	public GeneralTourStep(KatalonTour tour, StepInfo stepInfo) {
		super(new StepListener() {
			@Override
			public void run(KatalonTourStep step) {
				// Tracking depends on the quick start part's current tour type, not on this tour's
				// own type, so a step of any tour goes untracked while BDD_TESTING is current
				// there.
				QuickStartTourType currentTourType = QuickStartController.getCurrentTourTypeFromQuickStartPart();
				if (currentTourType != QuickStartTourType.BDD_TESTING) {
					Trackings.trackTourStep(tour.getType().name(), stepInfo.name);
				}
				if (stepInfo.beforeStep != null) {
					stepInfo.beforeStep.run();
				}

				// A mainScript replaces all default handling, so no dialog wait, overlay or
				// popover is created for this step.
				if (stepInfo.mainScript != null) {
					stepInfo.mainScript.run();
					return;
				}

				// By default the start condition polls dialogFinder until it returns a shell; a
				// custom waitToStart replaces that check, and dialogFinder is then called once
				// with a null timer.
				UITimeUtil.WaitForCondition waitForDialog = dialogTimer -> stepInfo.dialogFinder.find(dialogTimer) != null;
				UITimeUtil.WaitForCondition waitToStart = stepInfo.waitToStart != null ? stepInfo.waitToStart : waitForDialog;

				UITimeUtil.waitFor(waitToStart, () -> {
					Shell stepDialog = stepInfo.dialogFinder.find(null);

					if (stepInfo.setupDialog != null) {
						stepInfo.setupDialog.call(stepDialog);
					}

					// The target is searched inside the found dialog and polled until non-null;
					// this inner wait reuses waitToStartTimeout.
					UITimeUtil.waitFor(targetTimer -> stepInfo.targetFinder.find(stepDialog) != null, () -> {
						Widget target = stepInfo.targetFinder.find(stepDialog);
						Widget secondTarget = stepInfo.secondTarget;

						// Reuses the overlay a previous step stored in stepInfo.overlay during its
						// end handling, so one overlay can span several steps; a closed one is not reused.
						HighlightOverlay stepOverlay = !ControlUtil.isDisposed(stepInfo.overlay) ? stepInfo.overlay
								: new HighlightOverlay(stepDialog);

						// Alpha is 0 whenever PlatformUtil.isSonomaOrLater is true; otherwise it
						// is 1 when clicking the overlay closes the step, else 40.
						int alpha = PlatformUtil.isSonomaOrLater() ? 0 : (stepInfo.clickOverlayToClose ? 1 : 40);
						stepOverlay.setAlpha(alpha);
						stepOverlay.setBlockingUI(stepInfo.blockingUI);
						stepOverlay.setIgnoreFocusRegion(stepInfo.ignoreFocusRegion);

						UITimeUtil.setTimeout(() -> {
							// The popover is created after popoverDelayTime, and by then the
							// overlay may be gone or the tour ended.
							if (ControlUtil.isDisposed(stepOverlay) || tour.isTerminated()) {
								return;
							}

							stepOverlay.add(target, stepInfo.highlightAreaProvider);

							GuidingPopover stepInfoPopover = new GuidingPopover(stepOverlay, stepInfo.title,
									stepInfo.description, !ControlUtil.isDisposed(target) ? target : stepDialog);
							stepInfoPopover.setMarginLeftXButton(stepInfo.marginLeftXButton);

							stepInfoPopover.setPositionProvider(stepInfo.guidingDialogPositionProvider);

							stepInfoPopover.setUseNextButton(stepInfo.nextable);
							stepInfoPopover.setNextButtonText(stepInfo.nextButtonText);
							stepInfoPopover.setOnNextListener(stepInfo.onNextListener);

							stepInfoPopover.setNumSteps(tour.getNumSteps());
							stepInfoPopover.setCurStepIndex(tour.getCurStepIndex());

							// The survey's code is stored on the popover for the dispose listener
							// below. The hook returns true for every code except 0, and 0, 1 and
							// 16 are tracked as continue, skip and remind.
							if (stepInfo.hasActionBeforeClose) {
								stepInfoPopover.setBeforeClose(() -> {
									Trackings.trackTourAction(tour.getType().name(), TourAction.CLOSE.name());
									TourCancellationSurvey confirmDialog = new TourCancellationSurvey(ShellManager.getLastActiveAliveShell());
									int returnCode = confirmDialog.open();
									stepInfoPopover.setReturnCode(returnCode);

									if (returnCode == 0) {
										Trackings.trackTourAction(tour.getType().name(), TourAction.CONTINUE.name());
									}
									if (returnCode == 1) {
										Trackings.trackTourAction(tour.getType().name(), TourAction.SKIP.name());
									}
									if (returnCode == 16) {
										Trackings.trackTourAction(tour.getType().name(), TourAction.REMIND.name());
									}

									if (returnCode != 0) {
										return true;
									}

									return false;
								});
							} else {
								// Cleared explicitly so no survey is shown for this popover.
								stepInfoPopover.setBeforeClose(null);
							}

							// A custom handler alone still replaces the target's click action, but
							// the popover then closes only if triggerWhenClickTarget is set.
							if (stepInfo.triggerWhenClickTarget || stepInfo.customClickHandler != null) {
								ComponentEventUtil.replaceClickAction(target, event -> {
									if (step.isEnded()) {
										return;
									}

									// Clicks with detail SWT.ARROW are cancelled before the custom handler
									// runs. The custom handler can also clear doit to keep the
									// popover open.
									if (event.detail == SWT.ARROW) {
										event.doit = false;
									}

									if (stepInfo.customClickHandler != null) {
										stepInfo.customClickHandler.handleEvent(event);
									}

									if (!event.doit) {
										return;
									}

									if (stepInfo.triggerWhenClickTarget) {
										DialogUtil.close(stepInfoPopover);
									}
								});
							}

							// The second target comes straight from stepInfo.secondTarget rather
							// than from a finder, and gets no custom handler.
							if (stepInfo.triggerWhenClickSecondTarget && stepInfo.secondTarget != null) {
								ComponentEventUtil.replaceClickAction(secondTarget, event -> {
									if (step.isEnded()) {
										return;
									}

									if (event.detail == SWT.ARROW) {
										event.doit = false;
									}

									if (!event.doit) {
										return;
									}

									if (stepInfo.triggerWhenClickSecondTarget) {
										DialogUtil.close(stepInfoPopover);
									}
								});
							}

							// Every route that disposes the popover ends here: code 0 advances, 1
							// finishes, and any other code stops the tour. The isEnded guard keeps
							// the close done by the end handler from moving the tour again.
							stepInfoPopover.addDisposeListener(event -> {
								if (step.isEnded()) {
									return;
								}

								if (stepInfoPopover.getReturnCode() == 0) {
									tour.next();
									return;
								}

								if (stepInfoPopover.getReturnCode() == 1) {
									tour.finish();
								} else {
									tour.stop();
								}
							});

							// The overlay is stored in stepInfo.overlay even when it was just
							// closed; a disposed overlay fails the reuse check, so the next user
							// builds a new one.
							step.onEnd(endedStep -> {
								DialogUtil.close(stepInfoPopover);
								stepOverlay.removeAll();

								// The overlay survives only when keepOverlay is set and the step
								// ended without interruption.
								if (!stepInfo.keepOverlay || endedStep.isInterrupted()) {
									DialogUtil.close(stepOverlay);
								}

								stepInfo.overlay = stepOverlay;

								if (stepInfo.afterStep != null) {
									stepInfo.afterStep.run();
								}
							});

							// With clickOverlayToClose, both the popover and the overlay close;
							// otherwise a click only returns focus to an open popover.
							ComponentEventUtil.onClick(stepOverlay, event -> {
								if (stepInfo.clickOverlayToClose) {
									DialogUtil.close(stepInfoPopover);
									DialogUtil.close(stepOverlay);
								}

								if (!stepInfoPopover.isDisposed()) {
									stepInfoPopover.forceFocus();
								}
							});

							// A click on the parent overlay re-highlights this step and brings its
							// popover and shell to the front. This is skipped when the parent
							// overlay is this same overlay.
							if (stepOverlay != stepInfo.parentOverlay) {
								ComponentEventUtil.onClick(stepInfo.parentOverlay, event -> {
									if (!stepInfoPopover.isDisposed()) {
										stepOverlay.highlight();
										stepInfoPopover.getParent().getShell().forceActive();
										stepInfoPopover.forceActive();
									}
								});
							}

							// With noToolTip the popover is built and wired but never opened.
							if (!stepInfo.noToolTip) {
								stepInfoPopover.open();
							}

							if (stepInfo.waitToEnd != null) {
								// Polling stops when the step ends or the overlay is disposed;
								// otherwise step.next runs once waitToEnd returns true.
								UITimeUtil.waitFor(endTimer -> {
									if (step.isEnded() || ControlUtil.isDisposed(stepOverlay)) {
										endTimer.cancel();
										return false;
									}

									return stepInfo.waitToEnd.test(endTimer);
								}, () -> {
									step.next();
								});
							}
						}, stepInfo.popoverDelayTime);

						// A reused overlay that is still visible is left as it is; only a new or
						// hidden one is opened.
						if (!ControlUtil.isDisposed(stepOverlay) && !stepOverlay.isVisible()) {
							stepOverlay.open();
						}

						// Runs right after the overlay setup, outside the delayed popover
						// callback.
						if (stepInfo.additionalScript != null) {
							stepInfo.additionalScript.run(step);
						}
					}, stepInfo.waitToStartTimeout);
				}, stepInfo.waitToStartTimeout);
			}
		});
	}
}
