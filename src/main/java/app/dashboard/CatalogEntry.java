/*
 * Immutable holder for one catalog item: display name, short label, the package name used for
 * matching, ARGB color and icon file name.
 */
package app.dashboard;

public final class CatalogEntry {
    public final String name;
    public final String shortName;
    public final String packageName;
    public final int color;
    public final String iconFile;

    public CatalogEntry(String name, String shortName, String packageName, int color, String iconFile) {
        this.name = name;
        this.shortName = shortName;
        this.packageName = packageName;
        this.color = color;
        this.iconFile = iconFile;
    }
}
