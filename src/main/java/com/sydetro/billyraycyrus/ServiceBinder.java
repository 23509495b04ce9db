/*
 * Wraps a local service in a Binder so that bound clients can call it directly.
 */
package com.sydetro.billyraycyrus;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process reach the service
 * instance through serviceRef; the weak reference lets a destroyed service be collected while a
 * client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check the result before
     * using it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
