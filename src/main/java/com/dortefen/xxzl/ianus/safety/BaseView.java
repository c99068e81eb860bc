package com.dortefen.xxzl.ianus.safety;

/**
 * Base MVP view.
 */
public interface BaseView {
}
