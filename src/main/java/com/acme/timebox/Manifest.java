/*
 * Declares one permission name as a string constant, timebox.
 */
package com.acme.timebox;

public final class Manifest {
  public static final class permission {
    public static final String timebox="getui.permission.GetuiService.com.acme.timebox";
  }
}
