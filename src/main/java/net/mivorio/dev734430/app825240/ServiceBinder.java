package net.mivorio.dev734430.app825240;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak, so service.get() gives
 * null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
