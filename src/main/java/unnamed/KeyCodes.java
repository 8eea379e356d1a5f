/*
 * Mutable static fields hold distinct negative key codes for the four directions, fire and two
 * soft keys.
 */
package unnamed;

public final class KeyCodes {
    public static int up = -1;
    public static int down = -2;
    public static int left = -3;
    public static int right = -4;
    public static int fire = -5;
    public static int softLeft = -6;
    public static int softRight = -7;
}
