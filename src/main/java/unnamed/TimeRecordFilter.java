/*
 * Record store filter that reads a record's first 8 bytes with TextUtils.readLong as an expiry
 * time. It matches records not yet expired, or only expired ones when inverted.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

final public class TimeRecordFilter implements RecordFilter
{
	private boolean inverted;
	/**
	 * Reused on each call to hold the 8 leading bytes; a record shorter than 8 bytes makes
	 * arraycopy throw.
	 */
	private byte[] buffer = new byte[8];

	public TimeRecordFilter(boolean timeInverted)
	{
		inverted = timeInverted;
	}

	/**
	 * Leaves inverted false, so unexpired records match.
	 */
	public TimeRecordFilter()
	{
		
	}

	final public boolean matches(byte[] data)
	{		
		System.arraycopy(data, 0, buffer, 0, buffer.length);
		long expireTime = TextUtils.readLong(buffer);
		// The XOR flips the test: an expiry in the future gives true normally and false when
		// inverted.
		return inverted ^ (System.currentTimeMillis() < expireTime);
	}
}
