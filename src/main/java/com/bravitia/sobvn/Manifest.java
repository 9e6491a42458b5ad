package com.bravitia.sobvn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name used to guard cloud-to-device messages sent to this package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravitia.sobvn.permission.C2D_MESSAGE";
    }
}
