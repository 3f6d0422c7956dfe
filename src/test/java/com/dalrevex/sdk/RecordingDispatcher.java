package com.dalrevex.sdk;

import com.dalrevex.sdk.common.interfaces.Dispatcher;

import java.util.ArrayList;
import java.util.List;

/** Plays the game's dispatcher in tests: records each call as one line. */
public class RecordingDispatcher<T> implements Dispatcher<T> {
    public final List<String> calls = new ArrayList<>();

    @Override
    public void onSuccess(String key, T data) {
        calls.add("onSuccess " + key + " " + data);
    }

    @Override
    public void onFailure(int code, String msg) {
        calls.add("onFailure " + code + " " + msg);
    }
}
