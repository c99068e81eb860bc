package com.dortefen.xxzl.ianus.safety;

/**
 * Base MVP presenter, attached to and detached from a view.
 */
public interface Presenter<T extends BaseView> {
    void detach();

    /**
     * Implementations may load state here, so call it before the other presenter methods.
     */
    void attach(T v);
}
