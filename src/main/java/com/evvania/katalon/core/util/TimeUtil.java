package com.evvania.katalon.core.util;

import java.util.Timer;
import java.util.TimerTask;

public class TimeUtil {

    /**
     * Runs the task once on a background thread after the delay (milliseconds).
     */
    public static Timer setTimeout(Runnable task, long delay) {
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    timer.cancel();
                }
            }
        }, Math.max(0, delay));
        return timer;
    }
}
