package unnamed;

import javax.microedition.rms.RecordFilter;

public final class TimeRecordFilter2 implements RecordFilter {
   private byte[] timestampBytes = new byte[8];
   private boolean negate;

   // Matches records whose leading 8-byte timestamp lies in the future (inverted when negate is set).
   public final boolean matches(byte[] record) {
      // A record shorter than 8 bytes makes arraycopy throw. The buffer is reused across calls.
      System.arraycopy(record, 0, this.timestampBytes, 0, this.timestampBytes.length);
      long timestamp = TextUtils.readLong(this.timestampBytes);
      // `<` binds tighter than `^`, so negate flips the future test.
      return this.negate ^ System.currentTimeMillis() < timestamp;
   }
}
