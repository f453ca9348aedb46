/*
 * A client reaches the service through serviceReference.get(). That call returns null once the
 * service has been collected, so every caller must check for null before using it.
 */
package com.selririx.praiseandworshipsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. It only holds a weak reference, so a client keeping the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
