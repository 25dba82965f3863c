package app.game;

import javax.microedition.rms.RecordStore;

/** Record 1 of a named record store: read, write and delete. */
public final class RecordStore2 {

	/** The record's bytes, or null when the store or its record does not exist. */
	public static byte[] readRecord(String name) {
		// Any failure, a missing store included, gives null. The store is closed on every path.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	/**
	 * Keeps one record per store: record 1 is overwritten when present, otherwise it is added.
	 * Failures are printed, not thrown.
	 */
	public static void writeRecord(String name, byte[] bytes) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	/**
	 * A store that does not exist is ignored.
	 */
	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
