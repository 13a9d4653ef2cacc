/*
 * Stand-in for the analytics service: each call logs what it was given, nothing is sent anywhere.
 */
package com.miletia.bigfoot.sounds;

import android.util.Log;

import java.util.Map;

/**
 * Each static method writes one info-level line to the Android log under one shared tag and keeps
 * no state.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String event, String value, Map<String, String> parameters) {
        Log.i(TAG, "event " + event + ": " + value + " " + parameters);
    }

    public static void trackEventDetail(String event, String detail, Map<String, String> parameters) {
        Log.i(TAG, "event detail " + event + ": " + detail + " " + parameters);
    }

    public static void commit() {
        Log.i(TAG, "commit");
    }

    public static void endEvent(String event) {
        Log.i(TAG, "end event " + event);
    }

    public static void flush() {
        Log.i(TAG, "flush");
    }
}
