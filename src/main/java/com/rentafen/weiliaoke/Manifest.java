/*
 * Holds the app's custom permission names as string constants in a nested permission class, so
 * code can refer to them without repeating the literals.
 */
package com.rentafen.weiliaoke;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.rentafen.weiliaoke.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.rentafen.weiliaoke.permission.MIPUSH_RECEIVE";
        public static final String weiliaoke = "getui.permission.GetuiService.com.rentafen.weiliaoke";
    }
}
