/*
 * Runs a two-step tour on the main window against two buttons that the setup adds there, and
 * checks the popovers, overlay, survey, user profile and tracking record. Each test builds the
 * tour with twoStepTour, starts it and finds each step's popover among the overlay's child shells.
 * Clicks are made by sending Selection to buttons and MouseUp to other widgets. The survey opens
 * modally inside the click on the popover's X, so answerSurvey must be called before that click:
 * it sets a timer that finds the survey from the survey's own event loop and clicks the chosen
 * answer. The fields secondClicks and ended are set by listeners and read by the waits.
 */
package com.evvania.katalon.composer.tour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.composer.components.impl.overlay.FullScreenWebView;
import com.evvania.katalon.composer.components.impl.overlay.GuidingPopover;
import com.evvania.katalon.composer.components.impl.overlay.HighlightOverlay;
import com.evvania.katalon.composer.components.util.ComponentDataUtil;
import com.evvania.katalon.composer.components.util.ComponentFinder;
import com.evvania.katalon.composer.components.util.ShellManager;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.tests.ActivatedSession;
import com.evvania.katalon.tests.Ui;
import com.katalon.tracking.service.RecordingTrackingService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tour engine on the main window: steps shown as popovers over a dimming overlay, advanced by Next and by a
 * click on the step's target, and ended through the survey that the popover's X opens.
 */
public class GuidedTourTest {

    /**
     * The survey shell is found by this title.
     */
    static final String SURVEY_TITLE = "You are about to skip the onboarding tour";

    /**
     * Both targets are placed on this shell, and every step's dialog finder returns it.
     */
    private final Shell mainShell = ShellManager.getMainShell();

    private ActivatedSession session;

    private Composite area;

    private Button first;

    private Button second;

    /**
     * Counts selections reaching the second button's own listener, so a target click can be shown
     * to keep the button's action.
     */
    private int secondClicks;

    /**
     * Set by the tour's end callback; the waits use it to know that the tour has finished.
     */
    private boolean ended;

    @BeforeEach
    public void setUp() throws Exception {
        session = new ActivatedSession(LicenseType.ENTERPRISE, false);
        // Deleting the record makes tracked see only the events of this test.
        Files.deleteIfExists(RecordingTrackingService.getRecordFile());
        // two targets on the main window, above its parts
        area = new Composite(mainShell, SWT.NONE);
        // Bounds are relative to the main shell; the buttons span 10 to 130 and 150 to 270 across
        // the 300-pixel area, so they do not overlap.
        area.setBounds(100, 100, 300, 60);
        first = new Button(area, SWT.PUSH);
        first.setText("First target");
        first.setBounds(10, 10, 120, 30);
        second = new Button(area, SWT.PUSH);
        second.setText("Second target");
        second.setBounds(150, 10, 120, 30);
        second.addListener(SWT.Selection, event -> secondClicks++);
        area.moveAbove(null);
    }

    @AfterEach
    public void tearDown() {
        // Disposes any overlay left by a tour that did not end, before its targets are disposed.
        for (Shell shell : ShellManager.getShells()) {
            if (shell instanceof HighlightOverlay) {
                shell.dispose();
            }
        }
        area.dispose();
        session.close();
    }

    @Test
    public void twoStepTourAdvancesOnNextThenOnATargetClickThatKeepsTheTargetsOwnAction() {
        KatalonTour tour = twoStepTour(true, false);
        tour.start();
        // the first wait does not check at once: nothing is shown before the event loop runs
        assertNull(overlay());

        // Passing null accepts whichever popover appears first.
        GuidingPopover firstPopover = waitForPopover(null);
        assertEquals(0, tour.getCurStepIndex());
        assertNotNull(ComponentFinder.findByText(firstPopover, "Step 1 of 2"));
        // Next moves the tour from step index 0 to 1.
        click(ComponentFinder.findByTypeAndText(firstPopover, Button.class, GuidingPopover.DEFAULT_NEXT_TEXT));

        // The first popover is passed in so the wait ignores it while it may still be visible.
        GuidingPopover secondPopover = waitForPopover(firstPopover);
        assertEquals(1, tour.getCurStepIndex());
        assertTrue(firstPopover.isDisposed());
        // The second step reacts to a click on its target, and as the last step that click ends
        // the tour.
        click(second);

        Ui.waitUntil(() -> ended);
        // One click counted: the tour neither swallowed nor repeated the target's own selection.
        assertEquals(1, secondClicks);
        assertTrue(secondPopover.isDisposed());
        // A tour that ran to its end is neither skipped nor terminated.
        assertFalse(tour.isSkipped() || tour.isTerminated());
    }

    @Test
    public void closingThePopoverAsksTheSurveyWhereKeepLearningContinuesAndSkipFinishesTheTour() {
        KatalonTour tour = twoStepTour(true, true);
        tour.start();
        GuidingPopover popover = waitForPopover(null);

        // The timer must be set before the click, because the click blocks in the survey's modal
        // loop.
        answerSurvey("Keep learning >>");
        click(closeButton(popover));
        // After "Keep learning" the popover stays open and the tour goes on.
        assertFalse(popover.isDisposed());
        assertFalse(ended);

        answerSurvey("Skip this tour");
        click(closeButton(popover));
        Ui.waitUntil(() -> ended);
        assertTrue(tour.isSkipped());
        assertTrue(popover.isDisposed());
        assertNull(overlay());
        // Skipping records the first quick start tour as done in the user profile.
        assertTrue(JsonUtil.toJson(UserProfileHelper.getCurrentProfile()).contains("\"doneFirstQuickStartTour\":true"));
        // Both answers leave a tour action event, the first one CONTINUE and the second SKIP.
        assertTrue(tracked(QuickStartTourType.KATALON_WORKSPACE, "tour_action", "action", TourAction.CONTINUE.name()));
        assertTrue(tracked(QuickStartTourType.KATALON_WORKSPACE, "tour_action", "action", TourAction.SKIP.name()));
    }

    @Test
    public void remindMeLaterStopsTheTour() {
        KatalonTour tour = twoStepTour(true, true);
        tour.start();
        GuidingPopover popover = waitForPopover(null);

        answerSurvey("Remind me later");
        click(closeButton(popover));
        Ui.waitUntil(() -> ended);
        // "Remind me later" ends the tour as terminated rather than skipped.
        assertTrue(tour.isTerminated());
        assertFalse(tour.isSkipped());
        assertNull(overlay());
        assertTrue(tracked(QuickStartTourType.KATALON_WORKSPACE, "tour_action", "action", TourAction.REMIND.name()));
    }

    /**
     * Both steps use the main shell as their dialog; only the second step ends on a target click,
     * and its target is found by text instead of directly.
     */
    private KatalonTour twoStepTour(boolean firstNextable, boolean secondNextable) {
        KatalonTour tour = new KatalonTour(QuickStartTourType.KATALON_WORKSPACE);
        StepInfo firstStep = step("first", first);
        firstStep.nextable = firstNextable;
        StepInfo secondStep = step("second", second);
        // found as the tours find "/Run.*/": by a regular expression over the visible text
        secondStep.targetFinder = shell -> ComponentFinder.findByTypeAndText(shell, Button.class, "/Second t.*/");
        secondStep.nextable = secondNextable;
        secondStep.triggerWhenClickTarget = true;
        tour.addStep(new GeneralTourStep(tour, firstStep));
        tour.addStep(new GeneralTourStep(tour, secondStep));
        tour.onEnd(() -> ended = true);
        return tour;
    }

    private StepInfo step(String name, Widget target) {
        StepInfo info = new StepInfo(name, "This is the " + name + " target", "");
        // The timer argument is ignored; the dialog is always the main shell.
        info.dialogFinder = timer -> mainShell;
        info.targetFinder = shell -> target;
        return info;
    }

    /**
     * Returns the first overlay among the shells, or null when no tour is showing one.
     */
    static HighlightOverlay overlay() {
        for (Shell shell : ShellManager.getShells()) {
            if (shell instanceof HighlightOverlay) {
                return (HighlightOverlay) shell;
            }
        }
        return null;
    }

    /**
     * The open popover of a step, other than the one given.
     */
    static GuidingPopover waitForPopover(GuidingPopover previous) {
        GuidingPopover[] found = new GuidingPopover[1];
        // Checked on every loop turn, because the overlay and its popover appear only after the
        // event loop has run.
        Ui.waitUntil(() -> {
            HighlightOverlay overlay = overlay();
            if (overlay == null) {
                return false;
            }
            // Popovers are child shells of the overlay, so only the overlay's shells are searched.
            for (Shell shell : overlay.getShells()) {
                if (shell instanceof GuidingPopover && shell != previous && shell.isVisible()) {
                    found[0] = (GuidingPopover) shell;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Label closeButton(GuidingPopover popover) {
        return ComponentFinder.findByTypeAndText(popover, Label.class, GuidingPopover.CLOSE_TEXT);
    }

    static void click(Widget widget) {
        // Finders return null when nothing matches, so a failed lookup stops the test here.
        assertNotNull(widget);
        Event event = new Event();
        widget.notifyListeners(widget instanceof Button ? SWT.Selection : SWT.MouseUp, event);
    }

    /**
     * Clicks the survey's button once the survey opens (it opens modally inside the click on X).
     */
    static void answerSurvey(String answer) {
        whenOpen(SURVEY_TITLE, survey -> {
            // Survey buttons are canvases whose text is kept as widget data, so it is read with
            // ComponentDataUtil; every canvas with the answer's text is clicked.
            for (Canvas button : ComponentFinder.findAllByType(survey, Canvas.class)) {
                if (answer.equals(ComponentDataUtil.getText(button))) {
                    click(button);
                }
            }
        });
    }

    /**
     * Runs the action on the shell with the title once it is open, from whichever event loop runs then (a modal
     * dialog runs its own).
     */
    static void whenOpen(String title, Consumer<Shell> action) {
        Display display = Display.getCurrent();
        // The timer runs on the UI thread from whichever loop dispatches it, including the
        // survey's modal loop; it tries again every 50 ms until the shell is open and visible,
        // then runs the action once.
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                Shell shell = ComponentFinder.findShell(title);
                if (shell == null || !shell.isVisible()) {
                    display.timerExec(50, this);
                    return;
                }
                action.accept(shell);
            }
        });
    }

    static Shell overview() {
        // Returns null when the full-screen web view is not open.
        return ComponentFinder.findShell(FullScreenWebView.NAME);
    }

    /**
     * Whether the tracking record holds the event of the tour with the property.
     */
    static boolean tracked(QuickStartTourType tour, String action, String property, String value) {
        try {
            Path record = RecordingTrackingService.getRecordFile();
            // A missing record file is read as having no events.
            List<String> lines = Files.isRegularFile(record) ? Files.readAllLines(record, StandardCharsets.UTF_8)
                    : List.of();
            for (String line : lines) {
                Map<?, ?> event = JsonUtil.fromJson(line, Map.class);
                // Each line is an event whose data holds a properties map; the tour is matched by
                // its enum name.
                Map<?, ?> properties = (Map<?, ?>) ((Map<?, ?>) event.get("data")).get("properties");
                if (action.equals(event.get("action")) && tour.name().equals(properties.get("tour"))
                        && value.equals(properties.get(property))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // IO and parse errors become unchecked, so callers can use this inside assertions.
            throw new IllegalStateException(e);
        }
    }

    static UserProfile profile() {
        return UserProfileHelper.getCurrentProfile();
    }
}
