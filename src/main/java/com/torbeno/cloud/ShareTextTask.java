/*
 * Opens the system share chooser for a piece of text on behalf of the owner and reports the result
 * through a future. The share goes ahead only if the session token and generation still match the
 * values captured when the task was built and the host window is active. The future completes
 * exactly once, with "opened", "unsupported" or the exception.
 */
package com.torbeno.cloud;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.concurrent.CompletableFuture;

public final class ShareTextTask implements Runnable {
    public final NativeBusinessOwner owner;
    public final String sessionToken;
    public final long generation;
    public final String shareText;
    /**
     * The caller reads the result from this future.
     */
    public final CompletableFuture result;

    public ShareTextTask(NativeBusinessOwner owner, String sessionToken, long generationId, String shareText, CompletableFuture result) {
        this.owner = owner;
        this.sessionToken = sessionToken;
        this.generation = generationId;
        this.shareText = shareText;
        this.result = result;
    }

    @Override
    public final void run() {
        openShareSheet();
    }

    private void openShareSheet() {
        try {
            owner.requireCurrentRequest();
            // Any mismatch is treated as a changed login and fails the future instead of opening a
            // share sheet for a stale session.
            if (!sessionToken.equals(owner.sessionToken)
                    || generation != owner.generation()
                    || owner.hostWindow() == null
                    || !owner.hostWindow().isWindowActive()) {
                throw new IllegalStateException("登录已变更，请重试");
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shareText);
            // A chooser with a null title lets the user pick any app that accepts plain text.
            owner.startActivity(Intent.createChooser(sendIntent, null));
            result.complete("opened");
        } catch (android.content.ActivityNotFoundException error) {
            result.complete("unsupported");
        } catch (Exception error) {
            result.completeExceptionally(error);
        }
    }
}
