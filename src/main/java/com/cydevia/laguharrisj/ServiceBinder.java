package com.cydevia.laguharrisj;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; weakly, so the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
