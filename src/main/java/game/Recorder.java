package game;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A static Recorder class, with methodes to save and read saved data.
 */
public class Recorder
{
	private static String storeName = "Raziel";
	/**
	 * All data lives in one record of this many bytes; an index must be below it.
	 */
	private static int recordSize = 15;

	/**
	 * Reads the byte stored at the given index, or 0 if nothing is stored.
	 */
	public static byte getRecord(int dataIndex)
	{
		byte value = 0;
		byte[] data = new byte[recordSize];

		try
		{
			// Fails into the catch, returning 0, when initRecorder has not created the store.
			RecordStore recordStore = RecordStore.openRecordStore(storeName, false);

			if (recordStore.getNumRecords() > 0)
			{
				recordStore.getRecord(1, data, 0);
				// An index of recordSize or more throws, is caught and yields 0.
				value = data[dataIndex];
			}

			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		System.gc();

		return value;
	}

	/**
	 * Creates the record store with default data if it is empty.
	 */
	public static void initRecorder()
	{
		byte[] data = new byte[recordSize];

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);

			if (recordStore.getNumRecords() == 0)
			{
				// Pushing the "fresh game" data to the record store.
				for (int i = 0; i < recordSize; ++i)
				{
					data[i] = 0;
				}
				// Slot 8 starts at 2 in a fresh game; all other slots start at 0.
				data[8] = 2;

				recordStore.addRecord(data, 0, recordSize);
			}

			recordStore.closeRecordStore();
		}
		catch (RecordStoreException exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Stores a byte at the given index.
	 */
	public static void saveRecord(int dataIndex, byte value)
	{
		byte[] data = new byte[recordSize];

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, false);

			// Rewrites the whole record to change one byte, so the record must already exist.
			recordStore.getRecord(1, data, 0);
			data[dataIndex] = value;
			recordStore.setRecord(1, data, 0, recordSize);

			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		System.gc();
	}
}
