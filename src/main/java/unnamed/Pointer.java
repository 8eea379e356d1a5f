/*
 * Holds the pointer coordinates in static fields shared by all code.
 */
package unnamed;

public final class Pointer {
    public static int x;
    public static int y;

    public Pointer() {
    }
}
