package com.dortefen.certify.widget;

/** Hears a touch on the IndexBar: where it is (0 to 1 down the bar) and the section there. */
public interface IndexScrollListener {
    void onScrolled(float offset, int sectionPosition);
}
