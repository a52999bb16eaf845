/*
 * Holds three fixed style resource identifiers: base, light and dark.
 */
package theme;

public final class ThemeResources {
    public static final int styleBase =
            2131821091;
    public static final int styleLight =
            2131821103;
    public static final int styleDark =
            2131821104;
}
