/*
 * Runs a four-step workspace tour on the UI thread. One HighlightOverlay on the main shell is
 * shared by all steps, and each click on it advances the tour. Each step finds a part of the main
 * window by its visible text and highlights that part's container. The first step also adds three
 * labelled toolbar highlights on staggered timers. All steps and the click handler are set up
 * before overlay.open and tour.start, and the overlay is closed when the tour ends.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ComponentEventUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.composer.components.util.UITimeUtil;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

public class KatalonWorkspaceTourHandler {
    @Execute
    public void execute() {
        // The tour is built inside asyncExec because it creates and finds SWT widgets, which is
        // only allowed on the UI thread.
        UISynchronizeService.asyncExec(() -> {
            KatalonTour workspaceTour = new KatalonTour(QuickStartTourType.KATALON_WORKSPACE);

            HighlightOverlay overlay = createOverlay();

            addStep1Toolbar(workspaceTour, overlay);

            addStep2TestExplorer(workspaceTour, overlay);

            addStep3EditorView(workspaceTour, overlay);

            addStep4ResultView(workspaceTour, overlay);

            // This listener and the click counter added in createOverlay both run on each click,
            // so every click advances the tour and is also counted.
            ComponentEventUtil.onClick(overlay, event -> {
                workspaceTour.next();
            });

            overlay.open();

            workspaceTour.start();
        });
    }

    private void addStep1Toolbar(KatalonTour workspaceTour, HighlightOverlay overlay) {
        Shell mainShell = ShellManager.getMainShell();

        workspaceTour.addStep(step -> {
            ToolItem buttonGit = (ToolItem) ComponentFinder.findByTypeAndText(mainShell, ToolItem.class, "Git");

            if (buttonGit != null) {
                // The Git item's ToolBar sits inside a larger composite, and that composite is
                // highlighted so the whole toolbar row is covered.
                Composite toolbar = buttonGit.getParent().getParent();
                overlay.add(toolbar, false);
            }
            

            // The three timers fire at 100, 1100 and 2100 ms, so the labels appear about one
            // second apart.
            UITimeUtil.setTimeout(() -> {
                // If the user has moved past this step, or the overlay was closed, the delayed
                // callback does nothing.
                if (!workspaceTour.isCurStep(step) || overlay.isDisposed()) {
                    return;
                }

                if (buttonGit != null && buttonGit.getParent() != null) {
                    overlay.add(buttonGit.getParent(), "Katalon Plugins");
                }
            }, 100);

            UITimeUtil.setTimeout(() -> {
                if (!workspaceTour.isCurStep(step) || overlay.isDisposed()) {
                    return;
                }

                ToolItem buttonRecordWeb = (ToolItem) ComponentFinder.findByTypeAndText(mainShell, ToolItem.class,
                        "Record Web");

                if (buttonRecordWeb != null && buttonRecordWeb.getParent() != null) {
                    overlay.add(buttonRecordWeb.getParent(), "Spy and Recorder Tools");
                }
            }, 1100);

            UITimeUtil.setTimeout(() -> {
                if (!workspaceTour.isCurStep(step) || overlay.isDisposed()) {
                    return;
                }

                ToolItem buttonCLI = (ToolItem) ComponentFinder.findByTypeAndText(mainShell, ToolItem.class,
                        "Build CMD");

                if (buttonCLI != null && buttonCLI.getParent() != null) {
                    overlay.add(buttonCLI.getParent(), "Quick Actions");
                }
            }, 2100);
        });

        // This is registered here, but it closes the overlay when the whole tour ends, not only
        // this step.
        workspaceTour.onEnd(() -> overlay.close());
    }

    private void addStep2TestExplorer(KatalonTour workspaceTour, HighlightOverlay overlay) {
        Shell mainShell = ShellManager.getMainShell();

        workspaceTour.addStep(step -> {
            Composite testExplorer = (Composite) ComponentFinder.findByText(mainShell, "Tests Explorer");

            // Clears the previous step's highlights, including the timed labels from step 1,
            // before the new part is added.
            overlay.removeAll();

            // A part the user has closed is not found, and then nothing is highlighted.
            if (testExplorer != null) {
                overlay.add(testExplorer.getParent());
            }
        });
    }

    private void addStep3EditorView(KatalonTour workspaceTour, HighlightOverlay overlay) {
        Shell mainShell = ShellManager.getMainShell();

        workspaceTour.addStep(step -> {
            Composite quickStart = (Composite) ComponentFinder.findByText(mainShell, "Studio Walkthrough");

            overlay.removeAll();

            if (quickStart != null) {
                overlay.add(quickStart.getParent());
            }
        });
    }

    private void addStep4ResultView(KatalonTour workspaceTour, HighlightOverlay overlay) {
        Shell mainShell = ShellManager.getMainShell();

        workspaceTour.addStep(step -> {
            Composite selfHealingInsights = (Composite) ComponentFinder.findByText(mainShell,
                    "Self-healing Insights");

            overlay.removeAll();

            if (selfHealingInsights != null) {
                overlay.add(selfHealingInsights.getParent());
            }
        });
    }

    private HighlightOverlay createOverlay() {
        HighlightOverlay overlay = new HighlightOverlay(ShellManager.getMainShell());

        ComponentEventUtil.onClick(overlay, event -> {
            // Keeps a running click count in the widget's data, starting from 0 when the data is
            // unset. For example, the eleventh click raises it to 11, which is above 10 and closes
            // the overlay.
            event.widget.setData((event.widget.getData() != null ? (int) event.widget.getData() : 0) + 1);

            if (event.widget.getData() != null && (int) event.widget.getData() > 10) {
                overlay.close();
            }
        });

        return overlay;
    }
}
