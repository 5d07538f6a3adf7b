package com.elsadex.suarapikatburungtrucukan.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds only a weak
 * reference, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    public ServiceBinder(final T service) {
        this.service = new WeakReference<T>(service);
    }
}
