/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.obnotra.apps.localledge;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.obnotra.apps.localledge.permission.C2D_MESSAGE";
  }
}
