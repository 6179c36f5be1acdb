/*
 * Runs one of two jobs, chosen by which constructor set kind. Kind 1 submits b_2(14, worker.c) to
 * worker.f, then either calls worker.a(request, i) when the active network is connected or submits
 * an e_2 built from the same arguments. On a_2 it passes i + 1 to worker.d.a. Kind 0 switches the
 * owner's country and region only if the captured epoch still matches and the VPN is connected or
 * connecting. Either way the completion signal is released.
 */
package com.torbeno.cloud;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import r0.e_2;
import r0.g_2;
import l0.j_2;
import s0.d_2;
import s0.i_2;
import t0.a_2;
import t0.c_2;
import F1.b_2;

public final class DispatchTask implements Runnable {
    /**
     * The fields are untyped so both jobs share one class; run casts them back according to kind.
     */
    public final int kind;
    public final Object receiver;
    public final int index;
    public final Object argument;
    public final Object callback;

    public DispatchTask(g_2 worker, j_2 request, int i, Runnable runnable) {
        kind = 1;
        receiver = worker;
        argument = request;
        index = i;
        callback = runnable;
    }

    public DispatchTask(NativeBusinessOwner owner, int i, AtomicBoolean atomicBoolean, CountDownLatch countDownLatch) {
        kind = 0;
        receiver = owner;
        index = i;
        argument = atomicBoolean;
        callback = countDownLatch;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 1: {
                g_2 worker = (g_2) receiver;
                j_2 request = (j_2) argument;
                int i = index;
                Runnable runnable = (Runnable) callback;
                c_2 executor = worker.f;
                try {
                    d_2 store = worker.c;
                    // A null worker.c throws NullPointerException before anything is submitted; it
                    // is not a_2, so it propagates after the finally block runs.
                    Objects.requireNonNull(store);
                    i_2 serialExecutor = (i_2) executor;
                    serialExecutor.k(new b_2(14, store));
                    // A null active network counts as disconnected, and worker.a is called directly
                    // only when connected.
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) worker.a_3.getSystemService("connectivity")).getActiveNetworkInfo();
                    boolean isNetworkConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
                    if (isNetworkConnected) {
                        worker.a(request, i);
                    } else {
                        e_2 retry = new e_2(worker, request, i);
                        i_2 retryExecutor = (i_2) executor;
                        retryExecutor.k(retry);
                    }
                } catch (a_2 e) {
                    int tries = i + 1;
                    // On a_2, worker.d.a receives the attempt count plus one.
                    worker.d.a(request, tries, false);
                } finally {
                    // runnable runs whether the work succeeds or throws.
                    runnable.run();
                }
                break;
            }
            case 0: {
                NativeBusinessOwner owner = (NativeBusinessOwner) receiver;
                int i = index;
                AtomicBoolean flag = (AtomicBoolean) argument;
                CountDownLatch latch = (CountDownLatch) callback;
                try {
                    // Skipped when the connection moved on. For example, a task created with index
                    // 4 does nothing once connectionEpoch is 5. flag becomes true only after
                    // switchCountryAndRegion returns normally.
                    if (owner.connectionEpoch.get() == i && (owner.vpnConnected || owner.vpnConnecting)) {
                        owner.switchCountryAndRegion();
                        flag.set(true);
                    }
                } finally {
                    // Counted down in finally, so a thread waiting on the latch is released even
                    // when the switch throws.
                    latch.countDown();
                } break;
            }
        }
    }
}
