/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package com.melvodor.koshien_pocket;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.melvodor.koshien_pocket.permission.C2D_MESSAGE";
  }
}
