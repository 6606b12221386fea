package com.velvetec.util;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The application context the library works with, held weakly.
 */
public class WeakContext {
    private static WeakReference<Context> context = new WeakReference<>(null);

    /**
     * Sets the context; its application context is kept.
     */
    public static void setContext(Context ctx) {
        context = new WeakReference<>(ctx == null ? null : ctx.getApplicationContext());
    }

    /**
     * @return the context, or null when it is gone or was never set
     */
    public static Context getContext() {
        return context.get();
    }

    /**
     * @return the named system service, or null without a context
     */
    public static Object getSystemService(String name) {
        Context ctx = context.get();
        return ctx == null ? null : ctx.getSystemService(name);
    }
}
