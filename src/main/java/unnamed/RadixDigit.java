/*
 * Converts one digit value to its lowercase character in a radix: toDigit(11, 16) gives 'b' ('a' +
 * 11 - 10), and toDigit(7, 16) gives '7'.
 */
package unnamed;

final public class RadixDigit
{
	static public char toDigit(int i, int radix)
	{
		// Out-of-range digits or radixes give '\0' instead of throwing.
		if (i >= radix || i < 0 || radix < Character.MIN_RADIX || radix > Character.MAX_RADIX)
		{
			return '\0';
		}
		
		return (char)(i < 10 ? ('0' + i) : ('a' + i - 10));
	}
}
