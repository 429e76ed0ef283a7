/*
 * Holds an ordered list of steps and runs them one at a time. start(index) marks a tour as running
 * in TourStatusPreference and runs that step. Each step's internal end callback starts the next
 * step until the last one has ended. notifyEnd then clears the running mark and calls the single
 * end listener. stop() and finish() stop the current step and end the tour at once, setting the
 * terminated or skipped flag for the listener to read; start() clears both flags.
 */
package com.evvania.katalon.composer.tour;

import com.evvania.katalon.application.preference.TourStatusPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KatalonTour {

    private Map<Object, Object> data = new HashMap<Object, Object>();

    private List<KatalonTourStep> steps = new ArrayList<>();

    private KatalonTourStep curStep;

    /**
     * Only one listener is kept; a later onEnd call replaces it.
     */
    private Runnable endListener;

    private boolean isTerminated;

    private boolean isSkipped;

    private QuickStartTourType type;

    /*
     * preferences that store current status of tour
     */
    private TourStatusPreference pref = new TourStatusPreference();

    public KatalonTour(QuickStartTourType type) {
        this.type = type;
    }

    public QuickStartTourType getType() {
        return type;
    }

    public void setType(QuickStartTourType type) {
        this.type = type;
    }

    public boolean isTerminated() {
        return isTerminated;
    }

    public void setTerminated(boolean isTerminated) {
        this.isTerminated = isTerminated;
    }

    public boolean isSkipped() {
        return isSkipped;
    }

    public void setSkipped(boolean isSkipped) {
        this.isSkipped = isSkipped;
    }

    public Object getData(Object key) {
        return data.get(key);
    }

    public Object setData(Object key, Object value) {
        return data.put(key, value);
    }

    public List<KatalonTourStep> getSteps() {
        return steps;
    }

    public void setSteps(List<KatalonTourStep> steps) {
        this.steps = steps;
    }

    public void addStep(KatalonTourStep.StepListener step) {
        steps.add(new KatalonTourStep(step));
    }

    public void addStep(KatalonTourStep step) {
        steps.add(step);
    }

    public void start() {
        start(0);
    }

    /**
     * An index outside 0 to size-1, or an empty step list, ends the tour at once. In that case
     * notifyEnd runs right after the running mark is set.
     */
    public void start(int index) {
        setTerminated(false);
        setSkipped(false);

        // mark that a tour is running
        pref.setIsInTour(true);

        if (index < 0 || index >= steps.size()) {
            notifyEnd();
            return;
        }

        KatalonTourStep firstStep = steps.get(index % steps.size());

        if (firstStep == null) {
            notifyEnd();
            return;
        }

        runStep(firstStep);
    }

    private void runStep(KatalonTourStep step) {
        curStep = step;

        if (step == null) {
            return;
        }

        step.setEnded(false);
        step.setInterrupted(false);

        step.clearEndInternal();
        // A stopped step reports itself as interrupted and does not advance. After the last step,
        // the tour ends instead of wrapping around.
        step.onEndInternal(finishedStep -> {
            if (finishedStep.isInterrupted()) {
                return;
            }

            boolean isLastStep = getCurStepIndex() == steps.size() - 1;
            if (isLastStep) {
                notifyEnd();
                return;
            }

            runNextStep();
        });

        step.run();
    }

    private void runNextStep() {
        KatalonTourStep nextStep = getNextStep();
        runStep(nextStep);
    }

    public void next() {
        if (curStep != null) {
            curStep.next();
        }
    }

    /**
     * The index is read before the step is stopped. Going back from step 0 calls start(-1), which
     * ends the tour.
     */
    public void back() {
        int curStepIndex = getCurStepIndex();
        if (curStep != null) {
            curStep.stop();
        }
        start(curStepIndex - 1);
    }

    /**
     * Called only when the current step is not the last one, so i+1 is in range. For example, from
     * index 2 of 7 it returns step 3.
     */
    private KatalonTourStep getNextStep() {
        int curStepIndex = getCurStepIndex();
        if (curStepIndex == steps.size()) {
            return null;
        }
        int nextStepIndex = (curStepIndex + 1) % steps.size();
        return steps.get(nextStepIndex);
    }

    public int getNumSteps() {
        return steps.size();
    }

    /**
     * Returns -1 when there is no current step.
     */
    public int getCurStepIndex() {
        return curStep == null ? -1 : steps.indexOf(curStep);
    }

    public KatalonTourStep getCurStep() {
        return curStep;
    }

    public boolean isCurStep(KatalonTourStep step) {
        if (step == curStep) {
            return true;
        }
        return false;
    }

    /**
     * Marks the tour as skipped rather than terminated, and then ends it directly without waiting
     * for the step callbacks.
     */
    public void finish() {
        setSkipped(true);
        if (curStep != null) {
            curStep.stop();
        }
        notifyEnd();
    }

    public void stop() {
        setTerminated(true);
        if (curStep != null) {
            curStep.stop();
        }
        notifyEnd();
    }

    public void onEnd(Runnable callback) {
        endListener = callback;
    }

    /**
     * The running mark is cleared before the listener runs, so the listener already sees no tour
     * in progress.
     */
    public void notifyEnd() {

        /*
         * mark that no tour is running
         */
        pref.setIsInTour(false);

        if (endListener != null) {
            endListener.run();
        }
    }
}
