/*
 * Supplies threads with a fixed name that is easy to spot in thread dumps; as daemons they do not
 * keep the JVM alive by themselves.
 */
package com.torbeno.cloud;

import java.util.concurrent.ThreadFactory;

/**
 * 创建名为 "support-deadline" 的守护线程。
 */
public final class SupportDeadlineThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "support-deadline");
        thread.setDaemon(true);
        return thread;
    }
}
