/*
 * Exception for XML pull parsing errors. Its message joins an optional text, the parser's position
 * description and the cause, and it keeps the cause so printStackTrace can print the nested trace.
 */
package unnamed;

final public class PositionedException extends Exception
{
	public Throwable cause;

	public PositionedException(String message, org.xmlpull.v1.XmlPullParser t, Throwable ex)
	{
		// Each part is optional: with message "bad tag" and no parser or cause, the message is
		// "bad tag " with its trailing space.
		super(
				(message == null ? "" : (message + " "))
				+ (t == null ? "" : ("(position:" + t.getPositionDescription() + ") "))
				+ (ex == null ? "" : ("caused by: " + ex))
				);
		cause = ex;
	}

	public void printStackTrace()
	{
		if (cause != null)
		{
			// Locks System.err so the heading and the nested trace print together, relative to
			// other code that synchronizes on it.
			synchronized (System.err)
			{
				System.err.println(super.getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
		else
		{
			super.printStackTrace();
		}
	}
}
