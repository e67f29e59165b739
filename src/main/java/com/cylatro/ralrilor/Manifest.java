/*
 * Holds Android permission names as string constants in a nested class; one is prefixed with this
 * package's name.
 */
package com.cylatro.ralrilor;

public final class Manifest {
  public static final class permission {
    public static final String DEVICE_POWER = "android.permission.DEVICE_POWER";

    public static final String C2D_MESSAGE="com.cylatro.ralrilor.permission.C2D_MESSAGE";
  }
}
