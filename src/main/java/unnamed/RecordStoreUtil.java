/*
 * Static wrappers that each open the named RMS store, creating it if absent, perform one operation
 * and close it. All methods share the static store handle, and closeStore in each finally block
 * closes it if an exception left it open. Every exception is swallowed, so a failure shows up only
 * as no change, a null record or a count of 0.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public abstract class RecordStoreUtil
{
    private static RecordStore store;

    static {
        RecordStoreUtil.store = null;
    }

    public static void deleteStore(final String storeName) {
        try {
            // The store is opened and closed first because deleteRecordStore throws while the
            // store is open; opening also creates the store, so deleting a name that did not exist
            // still succeeds.
            RecordStoreUtil.store = RecordStore.openRecordStore(storeName, true);
            RecordStoreUtil.store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            // Clearing the handle after a normal close stops closeStore from closing it a second
            // time.
            RecordStoreUtil.store = null;
        }
        catch (Exception ex) {}
        finally {
            closeStore();
        }
    }

    public static void saveRecord(final String storeName, final byte[] data) {
        try {
            RecordStoreUtil.store = RecordStore.openRecordStore(storeName, true);
            // addRecord appends a new record; the id that RMS assigns is not returned to the
            // caller.
            RecordStoreUtil.store.addRecord(data, 0, data.length);
            RecordStoreUtil.store.closeRecordStore();
            RecordStoreUtil.store = null;
        }
        catch (Exception ex) {}
        finally {
            closeStore();
        }
    }

    public static void updateRecord(final String storeName, final int recordId, final byte[] data) {
        try {
            RecordStoreUtil.store = RecordStore.openRecordStore(storeName, true);
            RecordStoreUtil.store.setRecord(recordId, data, 0, data.length);
            RecordStoreUtil.store.closeRecordStore();
            RecordStoreUtil.store = null;
        }
        catch (Exception ex) {}
        finally {
            closeStore();
        }
    }

    /**
     * Returns null when the store or recordId cannot be read.
     */
    public static byte[] loadRecord(final String storeName, final int recordId) {
        byte[] record = null;
        try {
            RecordStoreUtil.store = RecordStore.openRecordStore(storeName, true);
            record = RecordStoreUtil.store.getRecord(recordId);
            RecordStoreUtil.store.closeRecordStore();
            RecordStoreUtil.store = null;
        }
        catch (Exception ex) {}
        finally {
            closeStore();
        }
        return record;
    }

    public static int countRecords(final String storeName) {
        int numRecords = 0;
        try {
            RecordStoreUtil.store = RecordStore.openRecordStore(storeName, true);
            numRecords = RecordStoreUtil.store.getNumRecords();
            // The store is left open here and is closed by the finally block after the count is
            // returned.
            return numRecords;
        }
        catch (Exception ex) {
            return 0;
        }
        finally {
            closeStore();
        }
    }

    private static void closeStore() {
        try {
            if (RecordStoreUtil.store != null) {
                RecordStoreUtil.store.closeRecordStore();
                RecordStoreUtil.store = null;
            }
        }
        catch (Exception ex) {}
    }
}
