/*
 * Wraps a failure as a checked IOException, keeping both the given message and its underlying
 * cause.
 */
package com.torbeno.cloud;

import java.io.IOException;

/**
 * 带消息和原因的 I/O 异常。
 */
public final class CloudIoException extends IOException {
    public CloudIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
