package com.dortefen.certify.thrid.parallaxbacklayout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity that can be dragged back by its edge, showing the previous activity behind it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface ParallaxBack {

    Edge edge() default Edge.LEFT;

    Layout layout() default Layout.PARALLAX;

    enum Edge {
        LEFT(1), RIGHT(2), TOP(4), BOTTOM(8);

        private final int value;

        Edge(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum Layout {
        COVER(0), PARALLAX(1), SLIDE(2);

        private final int value;

        Layout(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
