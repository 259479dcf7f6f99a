/*
 * Binder that holds its service only weakly, so serviceRef.get() returns null once the service has
 * been collected.
 */
package com.valdedor.bara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for clients in the same process: hands out the service through a weak reference.
 */
class LocalBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
