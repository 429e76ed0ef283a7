/*
 * Fades a shell in or out in ten alpha steps, each run by a display timer 15 ms after the one
 * before. Each step schedules the next one, so a fade spreads over about 150 ms without blocking
 * the UI thread.
 */
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.widgets.Shell;

/**
 * Fade animations of popovers and other shells.
 */
public class AnimationUtil {

    private static final int STEPS = 10;

    private static final int STEP_TIME = 15;

    private AnimationUtil() {
    }

    /**
     * Shows the shell transparent and raises it to opaque.
     */
    public static void fadeIn(Shell shell) {
        if (ControlUtil.isDisposed(shell)) {
            return;
        }
        shell.setAlpha(0);
        shell.setVisible(true);
        step(shell, 1, true);
    }

    /**
     * Lowers the shell to transparent, then disposes it.
     */
    public static void fadeOut(Shell shell) {
        if (ControlUtil.isDisposed(shell)) {
            return;
        }
        step(shell, STEPS - 1, false);
    }

    /**
     * Sets alpha to 255 * step / STEPS, multiplying before dividing so that step 10 reaches
     * exactly 255. Fading in goes 25, 51, … up to 255 and then stops. Fading out goes from step 9
     * (229) down to 0, and the tick that sets 0 also disposes the shell.
     */
    private static void step(Shell shell, int step, boolean in) {
        shell.getDisplay().timerExec(STEP_TIME, () -> {
            // The shell may be closed between ticks, and touching a disposed shell would throw.
            if (shell.isDisposed()) {
                return;
            }
            shell.setAlpha(255 * step / STEPS);
            if (in && step < STEPS) {
                step(shell, step + 1, true);
            } else if (!in && step > 0) {
                step(shell, step - 1, false);
            } else if (!in) {
                shell.dispose();
            }
        });
    }
}
