/*
 * A Binder carrying a weak reference to its service; clients call serviceRef.get(), which returns
 * null once the service has been collected.
 */
package com.valtavel.khaled.elrrashed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return from onBind. It holds its service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
