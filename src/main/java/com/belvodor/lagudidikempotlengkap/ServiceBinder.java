/*
 * Lets a bound client in the same process reach the service object directly, through a weak
 * reference that is fixed when the binder is made.
 */
package com.belvodor.lagudidikempotlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's own process: a bound client takes the service itself
 * from serviceReference. The reference is weak, so a client holding the binder does not keep a
 * destroyed service alive, and get() may then yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
