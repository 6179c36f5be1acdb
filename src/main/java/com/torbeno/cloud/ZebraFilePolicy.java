package com.torbeno.cloud;

import java.io.File;

/** Decides whether a file is accepted; null means no decision. */
public final class ZebraFilePolicy {
    public final Boolean checkAccess(File file) {
        if (ZebraCoreRuntime.validateRulePackage(file.getAbsolutePath())) {
            return Boolean.TRUE;
        }
        // FALSE only when the runtime is loaded and supports rule packages; otherwise null.
        return ZebraCoreRuntime.LOADED && !ZebraCoreRuntime.rulePackageUnsupported ? Boolean.FALSE : null;
    }
}
