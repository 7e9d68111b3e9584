import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps all scores in the record store "Diamond2", which is created if it does not exist.
 */
public final class ScoreStore {

    private RecordStore store = null;
    private String cachedData = null;

    /**
     * Creates a RecordStore object which provides means of storing/retrieving
     * persistent data.
     */
    public ScoreStore() {
		try {
			store = RecordStore.openRecordStore("Diamond2", true);
			System.out.println("Open Record");
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Appends a string of text as a new record and, if data was already
     * stored, also overwrites record 1 with it.
     * 
     * @param text
     *            text to store
     */
    public final void save(String text) throws RecordStoreException {
	// Loading first tells whether any record exists yet. Every save appends a new record, so the
	// record count grows by one per call.
	cachedData = this.load();
	try {
	    byte[] data = text.getBytes();
	    store.addRecord(data, 0, data.length);
	} catch (RecordStoreNotOpenException e) {
	    e.printStackTrace();
	} catch (RecordStoreException e) {
	    e.printStackTrace();
	}

	// When data already existed, record 1 also gets the new text. load returns the last record
	// either way.
	if (cachedData != null) {
	    byte[] data = text.getBytes();
	    store.setRecord(1, data, 0, data.length);
	}
    }

    /**
     * Reads and returns the text of the last record in the persistent data
     * store.
     * 
     * @return the string read in, or the cached data if there is an error
     */
    public final String load() {
	// Reads every record in order, and the last readable one wins. The buffer only grows, to fit
	// the largest record.
	try {
	    int numData = 0;

	    byte[] data = new byte[50];

	    numData = store.getNumRecords();
	    System.out.println("Sum record: " + numData);
	    for (int i = 1; i <= numData; i++) {
		try {
		    int recordSize = store.getRecordSize(i);
		    if (recordSize > data.length)
			data = new byte[recordSize];
		    int numBytes = store.getRecord(i, data, 0);
		    // cachedData persists between calls. With no records, load returns the previous value,
		    // which is null at first.
		    cachedData = new String(data, 0, numBytes);
		} catch (RecordStoreNotOpenException e) {
		    e.printStackTrace();
		} catch (InvalidRecordIDException e) {
		    e.printStackTrace();
		} catch (RecordStoreException e) {
		    e.printStackTrace();
		}
	    }
	} catch (RecordStoreNotOpenException e) {
	    e.printStackTrace();
	}
	return cachedData;
    }
}
