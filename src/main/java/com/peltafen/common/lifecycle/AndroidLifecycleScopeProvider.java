/*
 * Wraps AutoDispose's androidx AndroidLifecycleScopeProvider behind a class of this package. from
 * builds the wrapped provider for an owner and an end event, and each LifecycleScopeProvider
 * method forwards to it. Subscriptions scoped by it are disposed when the owner reaches that
 * event.
 */
package com.peltafen.common.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.lifecycle.CorrespondingEventsFunction;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.Observable;

/** Ends subscriptions at the given event of an androidx lifecycle (AutoDispose's archcomponents provider). */
public class AndroidLifecycleScopeProvider implements LifecycleScopeProvider<Lifecycle.Event> {

    /**
     * The provider every call is delegated to. It is named in full because this class has the same
     * simple name.
     */
    private final com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider provider;

    /**
     * Private, so instances are made only through from.
     */
    private AndroidLifecycleScopeProvider(LifecycleOwner owner, Lifecycle.Event untilEvent) {
        provider = com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider.from(owner, untilEvent);
    }

    public static AndroidLifecycleScopeProvider from(LifecycleOwner owner, Lifecycle.Event untilEvent) {
        return new AndroidLifecycleScopeProvider(owner, untilEvent);
    }

    @Override
    public Observable<Lifecycle.Event> lifecycle() {
        return provider.lifecycle();
    }

    @Override
    public CorrespondingEventsFunction<Lifecycle.Event> correspondingEvents() {
        return provider.correspondingEvents();
    }

    @Override
    public Lifecycle.Event peekLifecycle() {
        return provider.peekLifecycle();
    }
}
