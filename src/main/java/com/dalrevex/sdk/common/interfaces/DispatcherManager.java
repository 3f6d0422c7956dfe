/*
 * Forwards an SDK result to the dispatcher passed with it, through one shared instance made on
 * first use; with a null dispatcher, onSuccess and onFailure return without doing anything.
 */
package com.dalrevex.sdk.common.interfaces;

/**
 * Hands results to the game's dispatchers; a null dispatcher is skipped.
 */
public class DispatcherManager {
    private static volatile DispatcherManager INSTANCE;

    public static DispatcherManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DispatcherManager.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one instance; volatile makes the finished object visible to both.
                if (INSTANCE == null) {
                    INSTANCE = new DispatcherManager();
                }
            }
        }
        return INSTANCE;
    }

    private DispatcherManager() {

    }

    public <T> void onSuccess(Dispatcher<T> dispatcher, String key, T data) {
        if (dispatcher != null) {
            dispatcher.onSuccess(key, data);
        }
    }

    public void onFailure(Dispatcher<?> dispatcher, int code, String msg) {
        if (dispatcher != null) {
            dispatcher.onFailure(code, msg);
        }
    }
}
