/*
 * Holds a single integer constant, _all, equal to zero.
 */
package se.tv4.fotbollskanalen;

public class BR {
    public static final int _all = 0;

    public BR() {
    }
}
