package unnamed;

final public class RadixDigit
{
	static public char toDigit(int i, int radix)
	{
		if (i >= radix || i < 0 || radix < 2 || radix > 36)
		{
			return '\0';
		}
		
		return (char)(i < 10 ? ('0' + i) : ('a' + i - 10));
	}
}
