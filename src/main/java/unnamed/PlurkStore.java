/*
 * Keeps an in-memory index from plurk id to record id over the "RMS_PLURKS" record store, held in
 * one static instance. The constructor rebuilds the index from stored record headers and wipes and
 * recreates the store when they can't be read. save, delete and contains keep the index in step
 * with the store, and sortedPlurks loads every indexed record and orders them by id. reset
 * discards the store and the instance together.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PlurkStore {

	private static PlurkStore instance = new PlurkStore();

	/**
	 * Keys and values are both decimal strings; the record id is parsed back with Integer.parseInt
	 * whenever a record is read or deleted.
	 */
	private Hashtable plurkIndex;

	private PlurkStore() {
		this.plurkIndex = new Hashtable();
		if (RecordStoreHelper.storeExists("RMS_PLURKS")) {
			try {
				byte[][] loadRecords;
				// A null result leaves the index empty and the store untouched.
				if ((loadRecords = RecordStoreHelper.loadRecords("RMS_PLURKS",
						new TimeRecordFilter(), null)) == null) {
					return;
				}
				this.loadEntries(loadRecords);
				new StringBuffer("load ").append(this.getClass().getName())
						.append("=").append(loadRecords.length).toString();
			} catch (Exception ex) {
				// Any read failure, including one rethrown by loadEntries, deletes the whole store
				// and starts empty, so a single unreadable record loses every stored plurk.
				new StringBuffer("load ").append(this.getClass().getName())
						.append("=").append(ex.toString()).toString();
				RecordStoreHelper.deleteStore("RMS_PLURKS");
				RecordStoreHelper.createStore("RMS_PLURKS");
				new StringBuffer("init ").append(this.getClass().getName())
						.toString();
			}
		} else {
			RecordStoreHelper.createStore("RMS_PLURKS");
			new StringBuffer("init ").append(this.getClass().getName())
					.toString();
		}
	}

	private void loadEntries(final byte[][] records) throws Exception {
		try {
			final byte[] buffer = new byte[8];
			for (int i = 0; i < records.length; ++i) {
				// record header: record id at 0, plurk id at 16, type flag at 32
				System.arraycopy(records[i], 0, buffer, 0, buffer.length);
				final long recordId = TextUtils.readLong(buffer);
				System.arraycopy(records[i], 16, buffer, 0, buffer.length);
				final long plurkId = TextUtils.readLong(buffer);
				System.arraycopy(records[i], 24, buffer, 0, buffer.length);
				// The type byte is turned into its decimal text, so only records with type value 2
				// or 3 are indexed. Other records remain in the store but are never reached
				// through the index.
				final String type = new StringBuffer().append(records[i][32]).toString();
				if ("3".equals(type) || "2".equals(type)) {
					this.plurkIndex.put(new StringBuffer().append(plurkId).toString(),
							new StringBuffer().append(recordId).toString());
				}
			}
		} catch (Exception ex) {
			new StringBuffer(String.valueOf(this.getClass().getName()))
					.append(".setBean=").append(ex.toString()).toString();
			// The cause is not passed on; the constructor only needs to know that loading failed.
			throw new Exception();
		}
	}

	public static synchronized PlurkStore getInstance() {
		return PlurkStore.instance;
	}

	public final boolean save(final Hashtable hashtable) {
		if (hashtable == null || hashtable.isEmpty()) {
			return false;
		}
		try {
			final byte[] packed = RecordStoreHelper.packPlurk(hashtable);
			final int recordId = RecordStoreHelper.saveRecord("RMS_PLURKS", packed, 0);
			// The index gains an entry only for a positive record id, but the method returns true
			// whenever no exception was thrown.
			if (recordId > 0) {
				final String plurkId = (String) hashtable
						.get("plurk_id");
				this.plurkIndex
						.put(plurkId, new StringBuffer().append(recordId).toString());
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final boolean delete(final String plurkId) {
		try {
			final String recordKey = (String) this.plurkIndex
					.get(plurkId);
			// An id with no record counts as already deleted.
			if (TextUtils.isBlank(recordKey)) {
				return true;
			}
			final int recordId;
			if ((recordId = Integer.parseInt(recordKey)) > 0
					&& RecordStoreHelper.deleteRecord("RMS_PLURKS", recordId)) {
				// If the record deletion reports failure, the index entry stays, so a later delete
				// can retry it.
				this.plurkIndex.remove(plurkId);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final boolean contains(final String plurkId) {
		if (TextUtils.isBlank(plurkId)) {
			return false;
		}
		return this.plurkIndex.containsKey(plurkId);
	}

	// highest plurk id first
	public final Vector sortedPlurks() {
		long highest = 0;
		long lowest = 0;
		final Vector<Hashtable> vector = new Vector<Hashtable>();
		final Enumeration keys = this.plurkIndex.keys();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			final Hashtable plurk = this.loadPlurk(key);
			if (plurk == null || plurk.isEmpty()) {
				continue;
			}
			long id;
			// Builds a list sorted from highest id to lowest by insertion. Ids above the current
			// first go to the front and ids below the current last go to the end. Any other id
			// scans back from the end for the first larger id and goes right after it; with [30,
			// 10], id 20 stops at 30 and gives [30, 20, 10].
			if ((id = Long.parseLong(key)) > highest) {
				vector.insertElementAt(plurk, 0);
			} else if (id < lowest) {
				vector.addElement(plurk);
			} else {
				for (int i = vector.size(); --i >= 0;) {
					if (id < Long.parseLong((String) vector
							.elementAt(i).get("plurk_id"))) {
						vector.insertElementAt(plurk, i + 1);
						break;
					}
				}
			}
			// highest and lowest are read again from the two ends of the list after every insert.
			highest = Long.parseLong((String) vector
					.firstElement().get("plurk_id"));
			lowest = Long.parseLong((String) vector
					.lastElement().get("plurk_id"));
		}
		return vector;
	}

	private Hashtable loadPlurk(final String plurkId) {
		String recordKey;
		// The record is found through the index, so only indexed plurks can load. A decode failure
		// returns null, which sortedPlurks skips.
		if ((recordKey = (String) this.plurkIndex.get(plurkId)) != null) {
			final byte[] record = RecordStoreHelper.loadRecord("RMS_PLURKS",
					Integer.parseInt(recordKey));
			try {
				// payload follows the 36-byte header
				return new Response(new String(record, 36, record.length - 36,
						"UTF-8")).toHashtable();
			} catch (Exception ex) {
				new StringBuffer(String.valueOf(this.getClass().getName()))
						.append(".getPlurk=").append(ex.toString()).toString();
			} finally {
				System.gc();
			}
		}
		return null;
	}

	public static void reset() {
		RecordStoreHelper.deleteStore("RMS_PLURKS");
		// The new instance finds no store and creates an empty one.
		PlurkStore.instance = new PlurkStore();
	}

}
