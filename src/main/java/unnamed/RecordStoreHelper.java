/*
 * Static wrappers around MIDP RecordStore. Each call opens a named store, performs one operation
 * and closes the store in a finally block, turning RecordStoreException into a false, 0 or null
 * result. Reads put each record's id in the first 8 bytes of the returned array, ahead of the
 * record data. packEntry and packPlurk serialise values through one static ByteArrayOutputStream
 * and DataOutputStream pair that openBuffer creates and closeBuffer discards. Because that pair is
 * shared, these two methods must not run at the same time on different threads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {

    /**
     * Set only between openBuffer and closeBuffer; null at all other times.
     */
    private static ByteArrayOutputStream buffer;
    private static DataOutputStream dataOut;

    /**
     * creates a new Record Store.
     * 
     * @param name  the name of the store.
     * @return true if the store was created.
     */
    public static boolean createStore(String name) {
        boolean ok = false;
        RecordStore store = null;
        try {
            // The true flag creates a missing store, so this also succeeds when the store already
            // exists.
            store = RecordStore.openRecordStore(name, true);
            // Private mode keeps other MIDlet suites from accessing the store.
            store.setMode(RecordStore.AUTHMODE_PRIVATE, false);
            ok = true;
        } catch (Exception ex) {
            String s = "createRecordStore=" + ex.toString();
        } finally {
            // Closing is attempted even after a failure, and errors from closing are swallowed so
            // they never change the result.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {}
            store = null;
        }
        return ok;
    }

    public static boolean deleteStore(String name) {
        boolean ok = false;
        try {
            // Fails if the store is missing or still open, and that failure is reported as false.
            RecordStore.deleteRecordStore(name);
            ok = true;
        } catch (RecordStoreException ex) {
            String s = "deleteRecordStore=" + ex.toString();
        }
        return ok;
    }

    public static boolean deleteRecord(String name, int recordId) {
        boolean ok = false;
        RecordStore store = null;
        try {
            // Ids of zero or below never touch the store and still report true, since RMS ids
            // start at 1.
            if (recordId > 0) {
                store = RecordStore.openRecordStore(name, false);
                store.deleteRecord(recordId);
            }
            ok = true;
        } catch (RecordStoreException ex) {
            String s = "deleteData=" + ex.toString();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
            store = null;
        }
        return ok;
    }

    /**
     * writes data into the Record Store.<br>
     * if recordId names an existing record, that record is replaced; otherwise a new record is added.
     * 
     * @param name the name of this RecordStore.
     * @param bytes the raw data.
     * @param recordId the id of the record to replace.
     * @return the id of the record, or 0 on failure.
     */
    public static int writeRecord(String name, byte[] bytes, int recordId, int offset, final int length) {
        RecordStore store = null;
        int pos;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Only an existing id is replaced. A non-positive or stale id falls through to
            // addRecord, which issues a fresh id, so callers must keep the returned value.
            if (recordId > 0 && hasRecord(store, recordId)) {
                // return original recordId; update(replace) exists data.
                store.setRecord(recordId, bytes, offset, length);
                pos = recordId;
            } else {
                // add a new record
                pos = store.addRecord(bytes, offset, length);
            }
        } catch (RecordStoreException ex) {
            // RMS never issues 0 as a record id, so 0 serves as the failure value.
            pos = 0;
            String s = "setData=" + ex.toString();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
            store = null;
        }
        return pos;
    }

    private static boolean hasRecord(RecordStore store, int recordId) throws RecordStoreException {
        try {
            // An unknown or deleted id throws InvalidRecordIDException and counts as absent. A
            // record with no data returns null, so it is also treated as absent and gets re-added.
            // Other store errors propagate to writeRecord's catch.
            return store.getRecord(recordId) != null;
        } catch (InvalidRecordIDException ex) {
            return false;
        }
    }

    public static int saveRecord(final String name, final byte[] bytes, final int recordId) {
        // The whole array is written; a null array throws here instead of returning 0.
        return writeRecord(name, bytes, recordId, 0, bytes.length);
    }

    /**
     * reads all records that pass the filter, in the comparator's order.<br>
     * the first 8 bytes of each entry hold the record id, the record data follows.
     * 
     * @param name the name of this RecordStore.
     * @param filter the object implemented RecordFilter interface, or null to read all records.
     * @param comparator the object implemented RecordComparator interface, or null get data
     *            unordered.
     * @return the records, or null if the store could not be read.
     */
    public static byte[][] loadRecords(String name, RecordFilter filter, RecordComparator comparator) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        byte[][] records = null;
        // Reused for every record and refilled with each id by TextUtils.writeLong.
        final byte[] idBytes = new byte[8];
        
        try {
            store = RecordStore.openRecordStore(name, false);

            int j = 0, id;
            // With keepUpdated false the enumeration is a snapshot, so numRecords matches the
            // number of loop passes.
            enumeration = store.enumerateRecords(filter, comparator, false);
            records = new byte[enumeration.numRecords()][];
            
            while (enumeration.hasNextElement()) {
                id = enumeration.nextRecordId();
                // Reserves 8 leading bytes because getRecord writes the data from offset 8: a
                // 12-byte record yields a 20-byte entry.
                records[j] = new byte[8 + store.getRecordSize(id)];
                //read the bytes from the record
                store.getRecord(id, records[j], 8);
                
                TextUtils.writeLong(idBytes, id);
                // patch the 1st 8 bytes as ID
                System.arraycopy(idBytes, 0, records[j], 0, idBytes.length);
                j++;
            }
        } catch (RecordStoreException ex) {
            // Any failure discards partial results. An empty store gives a zero-length array, not
            // null.
            records = null;
            String s = "getAllByteArrayData=" + ex.toString();
        } finally {
            // The enumeration is destroyed before the store is closed.
            if (enumeration != null) {
                enumeration.destroy();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
            enumeration = null;
            store = null;
        }
        return records;
    }

    /**
     * adds the bytes as a new record, creating the store if needed, and prints the store stats.
     */
    public static boolean replaceRecords(String name, byte[] bytes) {
        RecordStore store = null;
        boolean ok = false;
        try {
            // Existing records are kept and the bytes are appended as one more record. With null
            // bytes only the stats are printed.
            store = RecordStore.openRecordStore(name, true);
            if (bytes != null) {
                store.addRecord(bytes, 0, bytes.length);
            }
            dumpStats(store);
            ok = true;
        } catch (RecordStoreException ex) {
            String s = "setAllByteArrayData=" + ex.toString();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
            store = null;
        }
        return ok;
    }

    public static byte[] loadRecord(String name, int id) {
        RecordStore store = null;
        
        byte[] bytes = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // An unknown id throws a RecordStoreException subtype, so null is returned. Otherwise
            // the layout is the same id-prefixed form that loadRecords uses.
            bytes = new byte[8 + store.getRecordSize(id)];
            // read the bytes from the record
            store.getRecord(id, bytes, 8);
            // patch the 1st 8 bytes as ID
            byte[] idBytes = new byte[8];
            TextUtils.writeLong(idBytes, id);
            System.arraycopy(idBytes, 0, bytes, 0, idBytes.length);
        } catch (RecordStoreException ex) {
            String s = "getData=" + ex.toString();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
            store = null;
        }
        return bytes;
    }

    public static boolean storeExists(String name) {
        RecordStore store = null;
        boolean ok = false;
        try {
            // Opening without the create flag is the existence test, and the store is closed again
            // right away.
            store = RecordStore.openRecordStore(name, false);
            ok = true;
        } catch (RecordStoreException ex) {
            String s = "isAlive=" + ex.toString();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
            store = null;
        }
        return ok;
    }

    /**
     * Layout: an 8-byte state, then the recipient as writeUTF output with a 2-byte length, then
     * the content bytes with no length, so a reader takes the content as running to the end.
     */
    public static byte[] packEntry(String recipient, long state, byte[] content) {
        byte[] bytes = null;
        try {
            openBuffer();
            writeEntry(recipient, state, content);
            // The bytes are copied out before closeBuffer drops the stream. Any exception, such as
            // a null recipient or content, returns null.
            bytes = buffer.toByteArray();
        } catch (Exception ex) {
            String s = "getBytes=" + ex.toString();
        } finally {
            closeBuffer();
        }
        return bytes;
    }

    public static byte[] packPlurk(final Hashtable plurk) {
        byte[] temp = null;
        try {
            String ids, id_owner, type, unread;
            ids = (String) plurk.get("plurk_id");
            id_owner = (String) plurk.get("owner_id");
            type = (String) plurk.get("plurk_type");
            unread = (String) plurk.get("is_unread");
            // expires 14 days from now
            final long expired = System.currentTimeMillis() + 14 * 24 * 3600 * 1000;
            // A missing or non-numeric field throws NumberFormatException, and the method returns
            // null.
            final long id = Long.parseLong(ids);
            final long idOwner = Long.parseLong(id_owner);
            final byte plurkType = Byte.parseByte(type);
            final byte isUnread = Byte.parseByte(unread);
            // The whole map, including the fields parsed above, is serialised as JSON after the
            // fixed fields.
            final String qualifier = new JSONObject(plurk).toString();
            openBuffer();
            writePlurk(expired, id, idOwner, plurkType, isUnread, qualifier);
            temp = buffer.toByteArray();
        } catch (Exception ex) {
            String s = "getBytes=" + ex.toString();
        } finally {
            closeBuffer();
        }
        return temp;
    }

    private static DataOutputStream openBuffer() {
        // Each call replaces the shared pair; both pack methods call closeBuffer in finally.
        buffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(buffer);
        return dataOut;
    }

    private static void closeBuffer() {
        // Each stream is closed and nulled on its own, so a failure on one still clears the other.
        try {
            if (dataOut != null) {
                dataOut.close();
            }
        } catch (Exception e) {
        } finally {
            dataOut = null;
        }
        try {
            if (buffer != null) {
                buffer.close();
            }
        } catch (Exception e) {
        } finally {
            buffer = null;
        }
    }

    private static void writeEntry(String recipient, long state, byte[] content) throws IOException {
        dataOut.writeLong(state);
        dataOut.writeUTF(recipient);
        dataOut.write(content);
    }

    private static void writePlurk(long expired, long id, long idOwner, byte plurkType, byte isUnread, String qualifier) throws IOException {
        // A fixed 26-byte header (three longs and two bytes) comes first, then the JSON with a
        // 2-byte length prefix. writeUTF throws above 65535 encoded bytes, which packPlurk turns
        // into null.
        dataOut.writeLong(expired);
        dataOut.writeLong(id);
        dataOut.writeLong(idOwner);
        dataOut.writeByte(plurkType);
        dataOut.writeByte(isUnread);
        dataOut.writeUTF(qualifier);
    }

    private static void dumpStats(RecordStore store) throws RecordStoreException {
        System.out.println("===RMS===");
        // Prints the store name, used and available bytes, record count, version and last-modified
        // time to standard output.
        System.out.println(store.getName() + "=" + store.getSize() + "/" + store.getSizeAvailable());
        System.out.println("NumRecords=" + store.getNumRecords());
        System.out.println("Version=" + store.getVersion());
        System.out.println("LastModified=" + store.getLastModified());
        System.out.println("===RMS===");
    }

}
