/*
 * Holds a custom permission name as a public string constant.
 */
package com.bralelio.appimage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bralelio.appimage.permission.C2D_MESSAGE";
    }
}
