package com.meltador.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name prefixed with the app package, as C2D messaging requires.
     */
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.meltador.app.permission.C2D_MESSAGE";
    }
}
