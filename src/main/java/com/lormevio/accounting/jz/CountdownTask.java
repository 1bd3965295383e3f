/*
 * Bridges a Timer thread to the main thread: each run sends message 0 to the screen's handler,
 * which updates the countdown.
 */
package com.lormevio.accounting.jz;

import java.util.TimerTask;

/**
 * One countdown tick, handed to the screen's handler.
 */
class CountdownTask extends TimerTask {
    private final RegisterVerifyCodeActivity activity;

    CountdownTask(RegisterVerifyCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.sendEmptyMessage(0);
    }
}
