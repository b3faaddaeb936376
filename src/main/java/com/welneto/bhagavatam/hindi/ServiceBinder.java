package com.welneto.bhagavatam.hindi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a service. It only holds a weak reference, so a client
 * that keeps the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
