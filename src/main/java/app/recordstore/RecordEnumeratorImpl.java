/*
 * Works in one of two modes. With a comparator, reset calls sortIds, which builds the order array
 * once, and next and previous then index into that array through enumeratedCount. Without one,
 * order stays null, and next and previous step currentId up or down, skipping ids that hasRecord
 * rejects. Both modes use the same hasRecord test, which checks the per-record file and then the
 * filter. hasNextElement compares enumeratedCount with the filtered count from getNumRecords.
 */
package app.recordstore;

import java.io.File;

import com.solsatra.android.startup.DeviceIdProvider;

/**
 * Walks record ids 1..recordCount of a store and skips ids whose file fileName_id is absent or
 * whose record the filter rejects. The order is by id, or the comparator's when one is given.
 */
class RecordEnumeratorImpl implements RecordEnumerator {

    RecordStore recordStore;

    /**
     * Net count of forward moves minus backward moves. In sorted mode it is also the index in
     * order of the next id to hand out.
     */
    int enumeratedCount;
    /**
     * -1 means not counted yet. getNumRecords fills it once. Reset leaves it as it is, so later
     * adds or deletes are not seen until rebuild clears it.
     */
    int cachedNumRecords = -1;
    /**
     * Last id returned in id-order mode, 0 before the first call, so the first nextRecordId starts
     * looking at id 1.
     */
    int currentId = 0;

    RecordFilter filter;
    ByteComparator comparator;
    /**
     * The ids in the comparator's order; null without a comparator.
     */
    int[] order;

    public RecordEnumeratorImpl(RecordStore store, RecordFilter pFilter,
            ByteComparator pComp, boolean keepUpdated) {
        if (pFilter == null && pComp == null || DeviceIdProvider.DEBUG) {
        }

        recordStore = store;
        filter = pFilter;
        comparator = pComp;
        // Calling reset here means a comparator's order array is built before the first next or
        // previous call.
        reset();
    }

    private boolean hasRecord(int id) {
        File f = DeviceIdProvider.getContext().getFileStreamPath(
                recordStore.fileName + "_" + id);
        // The && short-circuits, so the filter sees only records whose file exists. It receives
        // whatever getRecord returns, which is null when the file cannot be read.
        return f == null ? false : f.exists()
                && (filter == null || filter.matches(recordStore.getRecord(id)));
    }

    public int getNumRecords() {
        if (cachedNumRecords >= 0)
            return cachedNumRecords;

        cachedNumRecords = 0;
        try {
            int n = recordStore.getRecordCount();

            // Ids are tried from 1 up to the count byte of the store's main file. An id above that
            // count is never counted, even if its file exists.
            for (int id = 1; id <= n; id++) {
                if (hasRecord(id))
                    cachedNumRecords++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cachedNumRecords = 0;
        }

        return cachedNumRecords;
    }

    public void reset() {
        enumeratedCount = 0;
        currentId = 0;
        if (comparator != null) {
            sortIds();
        }
    }

    /**
     * Sorts the ids of the records present with the comparator, as a stable insertion sort.
     */
    private void sortIds() {
        // If getRecordCount throws, count stays 0 and the order array comes out empty.
        int count = 0;
        try {
            count = recordStore.getRecordCount();
        } catch (Exception e) {
        }
        order = new int[count];
        int n = 0;
        for (int id = 1; id <= count; id++) {
            if (hasRecord(id)) {
                byte[] record = recordStore.getRecord(id);
                int i = n++;
                // An earlier id moves right only while its record compares GREATER, so equal
                // records keep id order. Example: ids 1, 2, 3 with keys 5, 3, 5 give [1], then
                // [2,1], then [2,1,3].
                while (i > 0 && comparator.compare(recordStore.getRecord(order[i - 1]), record)
                        == ByteComparator.COMPARE_GREATER) {
                    order[i] = order[i - 1];
                    i--;
                }
                order[i] = id;
            }
        }
        // The array was sized for every id up to the count, so it is trimmed to the n ids that
        // passed hasRecord.
        int[] sorted = new int[n];
        System.arraycopy(order, 0, sorted, 0, n);
        order = sorted;
    }

    public void rebuild() {
        // Clearing the cache makes the next getNumRecords recount. reset then re-sorts, so
        // additions and deletions become visible.
        cachedNumRecords = -1;
        reset();
    }

    public int nextRecordId() throws InvalidRecordIdException {
        if (order != null) {
            // Sorted mode: once every id in order has been handed out, a further call throws
            // without changing the position.
            if (enumeratedCount >= order.length)
                throw new InvalidRecordIdException("position: " + enumeratedCount);
            return order[enumeratedCount++];
        }
        int nextId = currentId + 1;

        // Id mode: the next id after currentId is accepted if hasRecord passes; otherwise later
        // ids are scanned. Example: with ids 1 to 4 and id 2 deleted, currentId 1 yields 3.
        if (nextId > recordStore.recordCount || !hasRecord(nextId)) {
            while (nextId <= recordStore.recordCount && !hasRecord(nextId)) {
                nextId++;
            }

            // Throwing here leaves currentId and enumeratedCount unchanged, so a later call
            // retries from the same spot.
            if (nextId > recordStore.recordCount)
                throw new InvalidRecordIdException("id: " + nextId);

            enumeratedCount++;
            currentId = nextId;
        } else {
            enumeratedCount++;
            currentId = nextId;
        }

        return nextId;
    }

    public byte[] nextRecord() throws InvalidRecordIdException {
        return recordStore.getRecord(nextRecordId());
    }

    public byte[] previousRecord() throws InvalidRecordIdException {
        return recordStore.getRecord(previousRecordId());
    }

    public int previousRecordId() throws InvalidRecordIdException {
        if (order != null) {
            // enumeratedCount counts ids already handed out, and previous returns the one before
            // the last. Example: after nexts returning order[0] and order[1], the count is 2, and
            // previous drops it to 1 and returns order[0].
            if (enumeratedCount < 2)
                throw new InvalidRecordIdException("position: " + (enumeratedCount - 2));
            return order[--enumeratedCount - 1];
        }
        int prevId = currentId - 1;

        // Id mode scans downward. Example: with currentId 4 and id 3 missing, the result is 2.
        // Reaching 0 throws and leaves the position unchanged.
        if (prevId <= 0 || !hasRecord(prevId)) {
            while (prevId > 0 && !hasRecord(prevId)) {
                prevId--;
            }

            if (prevId < 1)
                throw new InvalidRecordIdException("id: " + prevId);

            enumeratedCount--;
            currentId = prevId;
        } else {
            enumeratedCount--;
            currentId = prevId;
        }

        return prevId;
    }

    public boolean hasNextElement() {
        // The first call triggers the filtered count. The bound then stays fixed until rebuild.
        return enumeratedCount < getNumRecords();
    }

    public boolean hasPreviousElement() {
        return enumeratedCount > 0;
    }

    public void destroy() {
    }

    /**
     * The flag passed here and to the constructor is not stored, so isKeepUpdated keeps returning
     * false.
     */
    public void setKeepUpdated(boolean p) {
    }

    public boolean isKeepUpdated() {
        return false;
    }
}
