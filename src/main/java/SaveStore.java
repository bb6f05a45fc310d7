import javax.microedition.rms.RecordStore;

public final class SaveStore {

    RecordStore store;
    String storeName = "";
    int position = 0;
    byte[] buffer;
    byte mode = 0;
    /**
     * Everything is held in one fixed 900-byte buffer stored as record 1.
     */
    int limit = 900;
    int recordCount;

    public SaveStore(final String storeName) {
        this.storeName = storeName;
        buffer = new byte[this.limit];
    }

    // Return	*	n if successful ie. number of records
    // -1 if failed
    //
    // This means 0 records is valid
    public final int openForRead() {
        mode = 1;
        position = 0;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            recordCount = store.getNumRecords();
            if (recordCount > 0) {
                // Loads record 1 into the buffer; an empty store leaves the buffer unchanged.
                store.getRecord(1, buffer, 0);
            }
            store.closeRecordStore();
        } catch (final Exception ignored) {
            return -1;
        }

        return recordCount;
    }

    // Return	*	n if successful ie. number of records
    // -1 if failed
    //
    // This means 0 records is valid
    public final int openForWrite() {
        mode = 2;
        position = 0;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            recordCount = store.getNumRecords();
        } catch (final Exception ignored) {
            return -1;
        }

        return recordCount;
    }

    public final boolean closeAndFlush() {

        // Only write mode persists; openForRead has already closed the store, so after a read mode
        // is simply reset.
        if (mode == 2) {
            try {
                if (recordCount == 0) {
                    // The first save adds record 1; later saves overwrite it. The whole buffer is
                    // written regardless of position.
                    store.addRecord(buffer, 0, buffer.length);
                } else {
                    store.setRecord(1, buffer, 0, buffer.length);
                }
                store.closeRecordStore();
            } catch (final Exception ignored) {
                try {
                    store.closeRecordStore();
                } catch (final Exception alreadyClosed) {
                }
                return false;
            }
        }

        mode = 0;
        return true;
    }

    public final byte readByte() {
        // Reads past the limit return 0 instead of failing.
        if (position >= limit) {
            return 0;
        }
        return buffer[position++];
    }

    public final void writeByte(final byte value) {
        // Writes past the limit are silently dropped.
        if (position >= limit) {
            return;
        }
        buffer[position++] = value;
    }
}
