package com.dalrevex.sdk.common.interfaces;

/**
 * Receives the result of an SDK call; the game implements it.
 */
public interface Dispatcher<T> {
    void onSuccess(String key, T data);

    void onFailure(int code, String msg);
}
