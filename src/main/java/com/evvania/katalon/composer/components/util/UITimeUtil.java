package com.evvania.katalon.composer.components.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;

import com.evvania.katalon.composer.components.log.LoggerSingleton;

/**
 * Timers whose conditions and callbacks run on the UI thread. A wait never checks its condition
 * synchronously: the first check comes one poll period after the call, so whatever the caller
 * starts next (a button's own action, a dialog opening) runs first.
 */
public class UITimeUtil {

    /** Poll period of {@link #waitFor}. */
    public static final long POLL_PERIOD = 100L;

    /**
     * A condition checked on each poll. The timer lets the condition stop the wait itself.
     */
    public interface WaitForCondition {
        boolean test(Timer timer);
    }

    /**
     * Work repeated on each interval. The timer lets the work stop the interval itself.
     */
    public interface IntervalCallback {
        void run(Timer timer);
    }

    private UITimeUtil() {
    }

    /**
     * A timer that remembers being cancelled, so that checks already queued on the UI thread do
     * not run after it.
     */
    private static class UITimer extends Timer {
        private volatile boolean cancelled;

        UITimer() {
            super(UITimeUtil.class.getSimpleName(), true);
        }

        @Override
        public void cancel() {
            cancelled = true;
            super.cancel();
        }
    }

    private static Display getDisplay() {
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    public static Timer waitFor(WaitForCondition condition) {
        return waitFor(condition, null, 0);
    }

    public static Timer waitFor(WaitForCondition condition, Runnable callback) {
        return waitFor(condition, callback, 0);
    }

    /**
     * Polls the condition every {@link #POLL_PERIOD} ms until it holds, then runs the callback. A
     * timeout of 0 or less waits without limit; past the timeout the wait stops silently.
     */
    public static Timer waitFor(WaitForCondition condition, Runnable callback, long timeout) {
        Display display = getDisplay();
        UITimer timer = new UITimer();
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        AtomicBoolean queued = new AtomicBoolean();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timer.cancelled || display.isDisposed()) {
                    timer.cancel();
                    return;
                }
                if (!queued.compareAndSet(false, true)) {
                    return;
                }
                display.asyncExec(() -> {
                    try {
                        if (timer.cancelled) {
                            return;
                        }
                        if (condition.test(timer)) {
                            timer.cancel();
                            if (callback != null) {
                                callback.run();
                            }
                        } else if (System.currentTimeMillis() >= deadline) {
                            timer.cancel();
                        }
                    } catch (RuntimeException e) {
                        timer.cancel();
                        LoggerSingleton.logError(e);
                    } finally {
                        queued.set(false);
                    }
                });
            }
        }, POLL_PERIOD, POLL_PERIOD);
        return timer;
    }

    /**
     * Runs the callback once on the UI thread after the delay (never synchronously).
     */
    public static Timer setTimeout(Runnable callback, long delay) {
        Display display = getDisplay();
        UITimer timer = new UITimer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (display.isDisposed()) {
                    return;
                }
                display.asyncExec(callback);
            }
        }, Math.max(0, delay));
        return timer;
    }

    /**
     * Runs the callback on the UI thread every period until the timer is cancelled.
     */
    public static Timer setInterval(IntervalCallback callback, long period) {
        Display display = getDisplay();
        UITimer timer = new UITimer();
        AtomicBoolean queued = new AtomicBoolean();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timer.cancelled || display.isDisposed()) {
                    timer.cancel();
                    return;
                }
                if (!queued.compareAndSet(false, true)) {
                    return;
                }
                display.asyncExec(() -> {
                    try {
                        if (!timer.cancelled) {
                            callback.run(timer);
                        }
                    } catch (RuntimeException e) {
                        timer.cancel();
                        LoggerSingleton.logError(e);
                    } finally {
                        queued.set(false);
                    }
                });
            }
        }, period, period);
        return timer;
    }

    /**
     * Null-safe.
     */
    public static void cancel(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }
}
