/*
 * Supplies the label string displayed for a data value.
 */
package unnamed;

public interface Labeled {
	/**
	 * 取得資料值所顯示的標籤字串
	 */
	public abstract String getLabel();
}
