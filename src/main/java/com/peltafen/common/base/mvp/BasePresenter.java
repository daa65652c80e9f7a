package com.peltafen.common.base.mvp;

/**
 * A presenter between view V and model M. The model comes from {@link #getModel()} when the
 * presenter is made; the view sets {@link #mIView} to itself and then calls {@link #onDataStart()}.
 */
public abstract class BasePresenter<M, V> {

    public M mIModel;
    public V mIView;

    public BasePresenter() {
        mIModel = getModel();
    }

    public abstract M getModel();

    public abstract void onDataStart();
}
