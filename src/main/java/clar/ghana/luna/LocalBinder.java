/*
 * Hands clients only a weak reference, so holding the binder does not keep the service alive, and
 * serviceRef.get() may return null.
 */
package clar.ghana.luna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for a service that runs in this process. Clients reach the service through serviceRef.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
