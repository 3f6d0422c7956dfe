package com.dalrevex.sdk.common.utils;

import android.content.Context;

/**
 * Looks resources up by name in the context's package, so SDK code needs no R class.
 */
public class Resource {
    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
