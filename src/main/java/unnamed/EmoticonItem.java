/*
 * A ProfileImage that also holds a string value, such as an emoticon code.
 */
package unnamed;

public final class EmoticonItem extends ProfileImage {
    public String value;

    public EmoticonItem(Widget parent) {
        super(parent);
    }
}
