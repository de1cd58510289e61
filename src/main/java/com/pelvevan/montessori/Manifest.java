/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.pelvevan.montessori;

public final class Manifest { 
    public static final class permission { 
        public static final java.lang.String C2D_MESSAGE="com.pelvevan.montessori.permission.C2D_MESSAGE";
    }
}
