package com.torbeno.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

// Sleeps for the given delay, sets the flag, then cancels the runtime start
// identified by cancellation.
public final class DelayedFlagTask implements Runnable {
    public final long delayMillis;
    public final AtomicBoolean timedOut;
    public final long cancellation;

    public DelayedFlagTask(long delayMillis, AtomicBoolean timedOut, long cancellation) {
        this.delayMillis = delayMillis;
        this.timedOut = timedOut;
        this.cancellation = cancellation;
    }

    @Override
    public void run() {
        try {
			// The flag is set before cancelStart runs. An interrupt during the sleep skips both
			// steps.
			Thread.sleep(delayMillis);
			timedOut.set(true);
			ZebraCoreRuntime.cancelStart(cancellation);
		} catch (InterruptedException ignored) {
		}
    }
}
