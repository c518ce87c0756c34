package com.mivorio.dev847738.app989449;

import android.os.Binder;

/**
 * The binder the app's services hand to the screens that bind to them: it holds the service
 * weakly, so a bound screen does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final java.lang.ref.WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new java.lang.ref.WeakReference<T>(service);
    }
}
