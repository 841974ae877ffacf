package com.elnobex.best.rock;

import android.os.Binder;

/**
 * Hands bound clients the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
