/*
 * Flags once, at class load, whether the device locale is zh-TW, ignoring case.
 */
package unnamed;

public final class LocaleCheck
{

    public static final boolean traditionalChinese = "zh-TW".equalsIgnoreCase(System.getProperty("microedition.locale"));

}
