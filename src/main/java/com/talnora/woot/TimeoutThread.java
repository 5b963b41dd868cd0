/*
 * Watchdog that interrupts the thread passed to its constructor once more than 15 seconds of 100
 * ms ticks build up without a reset; interrupting the watchdog itself also ends its loop.
 */
package com.talnora.woot;

import java.util.logging.Logger;

public class TimeoutThread extends Thread {

    private static final String TAG = "TimeoutThread";
    private static final int TIMEOUT_MS = 15000;
    private static final int TICK_MS = 100;
    private boolean keep_going = true;
    private int m_elapsed;
    private Thread parentThread;
    private Logger log;

    public TimeoutThread(Thread parent) {
        log = Logger.getLogger(TAG);
        parentThread = parent;
        m_elapsed = 0;
    }

    public synchronized void reset() {
        m_elapsed = 0;
    }

    public void run() {

        while (keep_going) {

            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, but this pass still adds its tick and may still fire
                // timeout.
                keep_going = false;
            }

            synchronized (this) {

                // Runs under the same lock as reset, so a reset is never lost between tick and
                // test; the count first exceeds 15000 on the 151st tick.
                m_elapsed += TICK_MS;

                if (m_elapsed > TIMEOUT_MS) {
                    timeout();
                }
            }
        }
    }

    public void timeout() {

        log.severe("Network timeout occurred.... interrupting");

        parentThread.interrupt();
        keep_going = false;
    }

}
