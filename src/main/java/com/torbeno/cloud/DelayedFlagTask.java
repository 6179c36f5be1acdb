package com.torbeno.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

// Sleeps for the given delay, sets the flag, then cancels the runtime start
// identified by token.
public final class DelayedFlagTask implements Runnable {
    public final long delayMillis;
    public final AtomicBoolean flag;
    public final long token;

    public DelayedFlagTask(long delayMillis, AtomicBoolean updateInProgress, long token) {
        this.delayMillis = delayMillis;
        this.flag = updateInProgress;
        this.token = token;
    }

    @Override
    public void run() {
        try {
			// The flag is set before cancelStart runs. An interrupt during the sleep skips both
			// steps.
			Thread.sleep(delayMillis);
			flag.set(true);
			ZebraCoreRuntime.cancelStart(token);
		} catch (InterruptedException ignored) {
		}
    }
}
