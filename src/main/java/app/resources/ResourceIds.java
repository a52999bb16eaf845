/*
 * Three integer resource identifiers fixed as compile-time constants.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstResId = 2131296455;
    public static final int secondResId = 2131296661;
    public static final int thirdResId = 2131296766;
}
