/*
 * Re-enters the service's onStartCommand with a saved intent and start id. Only the staleness
 * check holds service.lock; onStartCommand runs after the lock is released. Flags are passed as 0,
 * and startId is the one captured when the task was created.
 */
package tasks;

import android.content.Intent;

import com.torbeno.cloud.DaguoVpnService;

/**
 * Posted to the main thread once a boot connect has prepared its intent: starts the connect from
 * that intent, unless a stop or a newer attempt made the generation stale meanwhile.
 */
public final class PostConnectTask implements Runnable {
    public final int generation;
    public final int startId;
    public final DaguoVpnService service;
    public final Intent intent;

    public PostConnectTask(int generation, int startId, DaguoVpnService service, Intent intent) {
        this.generation = generation;
        this.startId = startId;
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        synchronized (service.lock) {
            if (service.isStale(generation)) {
                return;
            }
        }
        service.onStartCommand(intent, 0, startId);
    }
}
