/*
 * Form-encodes a string. Characters in safeChars pass through, space becomes '+', and every other
 * character is encoded in the given charset and written as %xx with lowercase hex per byte. When
 * nothing changes, the input object itself is returned.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

final public class UrlEncoder
{
	/**
	 * Space is listed here so it takes the safe path, where it becomes '+'.
	 */
	static private String safeChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.*";

	static private boolean isSafeChar(int c)
	{
		int length = safeChars.length();
		boolean found = false;
		// Linear scan from the end of safeChars.
		while (--length >= 0)
		{
			if (safeChars.charAt(length) == c)
			{
				found = true;
				break;
			}
		}
		return found;
	}

	static public String encode(String s, String charset) throws UnsupportedEncodingException
	{
		// all safe chars implies no encoding is necessary (ie, input == output)
		boolean override = false;
		boolean shouldWrite = false;
		StringBuffer answer = new StringBuffer(s.length());
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10);
		OutputStreamWriter writer = new OutputStreamWriter(baos, charset);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (isSafeChar(c))
			{
				if (c == ' ')
				{
					c = '+';
					override = true;
				}
				answer.append(c);
				shouldWrite = true;
			}
			else
			{
				try
				{
					if (shouldWrite)
					{
						// After safe output, a new writer is created on the same stream before the
						// next unsafe character is encoded.
						writer = new OutputStreamWriter(baos, charset);
						shouldWrite = false;
					}
					writer.write(c);
					// A high surrogate followed by a low one is written as a pair so the charset
					// encodes one code point; i++ skips the consumed low half.
					if (c >= 0xd800 && c <= 0xdbff)
					{
						if (i + 1 < s.length())
						{
							int d = s.charAt(i + 1);
							if (d >= 0xdc00 && d <= 0xdfff)
							{
								writer.write(d);
								i++;
							}
						}
					}
					writer.flush();
				}
				catch (IOException ex)
				{
					// On a write error the partial bytes are dropped and the character is left out
					// of the output.
					baos.reset();
					continue;
				}
				byte[] ba = baos.toByteArray();
				for (int j = 0; j < ba.length; j++)
				{
					answer.append('%');
					// Masking after the shift handles negative bytes: 0xE4 is -28, -28>>4 is -2,
					// and -2&0xF is 14, giving 'e', so the pair is "%e4".
					answer.append(RadixDigit.toDigit((ba[j] >> 4) & 0xF, 16));
					answer.append(RadixDigit.toDigit(ba[j] & 0xF, 16));
				}
				baos.reset();
				override = true;
			}
		}
		// For example, "a b/" gives "a+b%2f" in UTF-8, while "abc" returns s itself.
		return (override ? answer.toString() : s);
	}
}
