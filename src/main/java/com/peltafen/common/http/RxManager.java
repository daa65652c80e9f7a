package com.peltafen.common.http;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/** Keeps a screen's subscriptions so that they can be disposed of together. */
public class RxManager {

    private final CompositeDisposable disposables = new CompositeDisposable();

    public void subscribe(Disposable disposable) {
        disposables.add(disposable);
    }

    public void unSubscribe() {
        disposables.clear();
    }
}
