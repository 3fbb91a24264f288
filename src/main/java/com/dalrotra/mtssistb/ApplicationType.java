/*
 * Enumerates four application kinds: system Android, hybrid, Android and unknown.
 */
package com.dalrotra.mtssistb;

public enum ApplicationType {
    SYSTEM_ANDROID,
    HYBRID,
    ANDROID,
    UNKNOWN
}
