/*
 * Static helpers that each wrap one Android or JDK call: they build a notification channel, a
 * delegate-last class loader or an OptionalInt, or they close a stream. Two no-argument methods
 * have empty bodies.
 */
package com.google.common.base;

import android.app.NotificationChannel;

import dalvik.system.DelegateLastClassLoader;

import java.util.OptionalInt;
import java.util.stream.BaseStream;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel createNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ DelegateLastClassLoader createDelegateLastClassLoader(String str, ClassLoader classLoader) {
        // The new loader searches its own path before asking the parent.
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* synthetic */ OptionalInt createOptionalInt(int i) {
        // The result is always present.
        return OptionalInt.of(i);
    }

    public static /* synthetic */ void reserve() {
    }

    public static /* synthetic */ void closeStream(BaseStream baseStream) {
        // Closing runs any close handlers registered on the stream.
        baseStream.close();
    }

    public static /* synthetic */ void reserveAgain() {
    }
}
