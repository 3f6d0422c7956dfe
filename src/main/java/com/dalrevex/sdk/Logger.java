package com.dalrevex.sdk;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes the SDK's diagnostic lines, e.g. print("UnionVK - init", message), to the Android log.
 */
public class Logger {
    private static final String TAG = "DalrevexSDK";

    public static void print(Object... args) {
        Log.i(TAG, Arrays.toString(args));
    }
}
