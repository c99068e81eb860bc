/*
 * Holds the look of the verify screens: text, title and subtitle styling, backgrounds, navigation
 * bar color, and logo and close views. Values are read only through getters. Unassigned fields
 * keep Java defaults: null for the title, subtitle, drawables and views, and 0 for sizes and
 * colors.
 */
package com.dortefen.xxzl.ianus.safety;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewConfig {
    private int textColor;
    private float textSize;

    private String title;
    private float subtitleSize;
    private int titleColor;
    private String subtitle;

    private Drawable background;
    private Drawable buttonBackground;
    private int navBarColor;

    /**
     * Holds View instances directly, so they stay reachable for as long as this config is
     * referenced.
     */
    private View logoView;
    private View closeView;

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    public int getNavBarColor() {
        return navBarColor;
    }

    public View getLogoView() {
        return logoView;
    }

    public Drawable getBackground() {
        return background;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public float getSubtitleSize() {
        return subtitleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public Drawable getButtonBackground() {
        return buttonBackground;
    }

    public View getCloseView() {
        return closeView;
    }
}
