package com.calteto.maroc.fm;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it only holds a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
