package com.torbeno.cloud;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * kind 0 closes the tracker and fails its pending request. kind 1 asks for notification
 * permission. Any other kind disconnects the HttpURLConnection payload.
 */
public final class WindowTask implements Runnable {
    private static final int NOTIFICATION_REQUEST_CODE = 1441;

    public final int kind;
    public final Object payload;

    public WindowTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ActivityRequestTracker tracker =
                        (ActivityRequestTracker) payload;
                PendingRequest request;
                synchronized (tracker) {
                    // Once closed is set, launches and permission prompts for this tracker give
                    // up.
                    tracker.closed = true;
                    tracker.permissionMessage =
                            "窗口已关闭或重建，请重新连接";
                    request = tracker.pending;
                    if (request != null && !request.completed) {
                        request.completed = true;
                        // Remembering the id lets cancelById still accept a late result for this
                        // request.
                        tracker.rememberId(request.id);
                        tracker.pending = null;
                    } else {
                        request = null;
                    }
                    ((WeakReference<?>) tracker.activityRef.ref).clear();
                }
                // The request is completed outside the tracker lock.
                if (request != null) {
                    ConnectionAttempt attempt = request.context;
                    attempt.owner.complete(
                            attempt.counter,
                            attempt.limit,
                            request.token,
                            false,
                            "窗口已关闭或重建，请重新连接",
                            attempt.callback);
                }
                return;
            }

            case 1: {
                ActivityRequestTracker tracker =
                        (ActivityRequestTracker) payload;
                synchronized (tracker) {
                    // The lock is held only to read closed; the activity lookup happens after it.
                    if (tracker.closed) return;
                }
                Activity activity =
                        (Activity) ((WeakReference<?>) tracker.activityRef.ref).get();
                // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU).
                if (activity != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && activity.checkSelfPermission(
                                Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[] {
                                Manifest.permission.POST_NOTIFICATIONS
                            },
                            NOTIFICATION_REQUEST_CODE);
                }
                return;
            }

            default:
                ((HttpURLConnection) payload).disconnect();
                return;
        }
    }
}
