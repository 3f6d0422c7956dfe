package com.dalrevex.sdk.common.utils;

/**
 * Holds the lock time, in ms, between two accepted clicks; CallbackHelper only constructs it.
 */
public class ClickLocker {
    private final long lockTime;

    public ClickLocker(long lockTime) {
        this.lockTime = lockTime;
    }
}
