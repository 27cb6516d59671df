/*
 * Holds the binding-variable id constants; only `_all` is defined.
 */
package se.tv4.nordicplayer;

public class BR {
  public static final int _all = 0;
}
