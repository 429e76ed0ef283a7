/*
 * Holds the callbacks and end state of one tour step: run() calls every listener added with
 * addRunner, and next() or stop() end the step through notifyEnd. notifyEnd sets the ended flag,
 * then calls the public onEnd listeners before the internal ones. stop also sets the interrupted
 * flag. isEnded is true if either flag is set, so a later next or stop returns without notifying
 * again.
 */
package com.evvania.katalon.composer.tour;

import java.util.ArrayList;
import java.util.List;

public class KatalonTourStep {
    /**
     * Kept apart from endListeners so clearEndInternal can drop these callbacks while leaving
     * onEnd callbacks in place.
     */
    private List<StepListener> internalEndListeners = new ArrayList<>();

    private List<StepListener> endListeners = new ArrayList<>();

    private List<StepListener> runListeners = new ArrayList<>();

    private boolean isInterrupted;

    private boolean isEnded;

    public KatalonTourStep(StepListener runner) {
        this.addRunner(runner);
    }

    public KatalonTourStep addRunner(StepListener runner) {
        this.runListeners.add(runner);
        return this;
    }

    public void run() {
        runListeners.forEach(runner -> runner.run(this));
    }

    public void next() {
        if (isEnded()) {
            return;
        }

        notifyEnd();
    }

    public void stop() {
        if (isEnded()) {
            return;
        }

        setInterrupted(true);

        notifyEnd();
    }

    public void onEnd(StepListener callback) {
        endListeners.add(callback);
    }

    public void onEndInternal(StepListener callback) {
        internalEndListeners.add(callback);
    }
    
    public void clearEndInternal() {
        internalEndListeners.clear();
    }

    /**
     * Unlike next and stop, this does not check isEnded, so each direct call runs every end
     * listener again.
     */
    public void notifyEnd() {
        setEnded(true);
        
        endListeners.forEach(endListener -> endListener.run(this));
        
        internalEndListeners.forEach(endListener -> endListener.run(this));
    }

    public boolean isInterrupted() {
        return isInterrupted;
    }

    public void setInterrupted(boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }

    public boolean isEnded() {
        // Interruption alone counts as ended, even if setEnded(false) was called afterwards.
        if (isInterrupted || isEnded) {
            return true;
        }

        return false;
    }

    public void setEnded(boolean isEnded) {
        this.isEnded = isEnded;
    }

    public interface StepListener {
        void run(KatalonTourStep step);
    }
}
