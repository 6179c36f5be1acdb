package com.torbeno.cloud;

import java.security.KeyPair;

/** A key pair with its label. */
public final class NamedKeyPair {
    public final String label;
    public final KeyPair keyPair;

    /**
     * Neither argument is checked, so label and keyPair may be null.
     */
    public NamedKeyPair(String label, KeyPair keyPair) { this.label = label; this.keyPair = keyPair; }
}
