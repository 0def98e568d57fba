/*
 * Drives periodic repaints: turning it on starts a Timer that sends an empty message with code 1
 * to the handler at once and then every 200 ms, and turning it off cancels and drops that timer.
 * Asking for the state it already has does nothing.
 */
package app.geo;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class RefreshTimer {

    private Timer timer = null;
    private boolean running = false;
    private Handler handler;

    public RefreshTimer(Handler handler) {
        this.handler = handler;
    }

    public void setRunning(boolean running) {
        if (running && !this.running) {
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    }, 0, 200);
        }
        if (!running && this.running) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        this.running = running;
    }
}
