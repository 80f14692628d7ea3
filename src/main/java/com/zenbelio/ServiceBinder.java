package com.zenbelio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the local service itself. */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
