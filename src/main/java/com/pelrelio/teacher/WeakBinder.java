package com.pelrelio.teacher;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class WeakBinder<S> extends Binder
{
    /** The weak reference to the managed object. */
    private WeakReference<S> ref;

    /**
     * Creates a new weak binder
     *
     * @param object The object managed by the weak binder.
     */
    public WeakBinder(S object)
    {
        // Held weakly, so this binder alone does not keep the object alive.
        ref = new WeakReference<S>(object);
    }
}
