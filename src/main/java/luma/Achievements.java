/*
 * Tracks ten achievement flags, queues newly earned ones for popup dialogs and saves them in two
 * record stores. The constructor publishes itself in the static current reference and loads two
 * stores: a line-based one holding four gameplay counters kept on the canvas, and a binary one
 * holding the flags and per-slot texts. If the binary record is absent or does not match, it falls
 * back to a blank state. Gameplay code calls unlock, which saves at once, and showNextPopup later
 * takes one queued entry per call. release clears the queue and the static reference.
 */
package luma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class Achievements
{
	/**
	 * Static handle through which gameplay code reaches the live instance; it is null before the
	 * constructor runs and after release.
	 */
	public static Achievements current;
	private static final String STORE_NAME = "SCLNTWRKNG";
	private static final String COUNTER_STORE_NAME = "ACHIEVENTS";
	private static final int STORE_RECORD_ID = 1;
	private static final int STORE_FORMAT_VERSION = 1;
	private static final int MAX_POPUP_FIELDS = 3;
	private LumaCanvas game;
	private int pendingId;
	/**
	 * FIFO of Integer slot numbers: unlock adds to the end and showNextPopup removes from the
	 * front.
	 */
	private Vector pendingQueue;
	protected boolean[] unlocked;
	private int total;
	private int unlockedCount;

	private String notice;

	private String caption;

	private String hint;

	private boolean hasSaved;
	private String unlockedList;
	/**
	 * Per-slot text fields, MAX_POPUP_FIELDS strings per slot, all empty after resetState and
	 * saved after the flags.
	 */
	private String[][] texts;

	public Achievements(LumaCanvas game, int slotCount)
	{
		current = this;
		this.game = game;
		total = 10;
		pendingQueue = new Vector();
		resetState();
		hasSaved = loadProgress();
		if (hasSaved)
		{
			buildUnlockedList();
		}
		else {
			// A failed load may have filled some flags before stopping, so resetting again
			// discards that partial data.
			resetState();
		}
	}

	public final void release()
	{
		pendingQueue.removeAllElements();
		current = null;
	}

	public final void resetState()
	{
		notice = "";
		caption = "";
		hint = "";
		unlocked = new boolean[total];
		texts = new String[total][MAX_POPUP_FIELDS];
		for (int i = 0; i < total; i++)
		{
			for (int j = 0; j < MAX_POPUP_FIELDS; j++)
			{
				texts[i][j] = "";
			}

		}
		unlockedList = "";
		unlockedCount = 0;
	}

	private void buildUnlockedList()
	{
		// Rebuilds a semicolon-separated index string, e.g. flags 0 and 2 set give "0;2" with
		// unlockedCount 2.
		unlockedCount = 0;
		unlockedList = "";
		for (int i = 0; i < total; i++)
		{
			if (unlocked[i])
			{
				if (unlockedList.length() > 0)
					unlockedList = unlockedList.concat(";");
				unlockedList = unlockedList.concat(Integer.toString(i));
				unlockedCount++;
			}
		}
		// With nine or more flags set, slot 9 is listed even if its flag is still false; the flag
		// itself is not changed here.
		if (unlockedCount >= total - 1 && !unlocked[9])
		{
			if (unlockedList.length() > 0)
				unlockedList = unlockedList.concat(";");
			unlockedList = unlockedList.concat(Integer.toString(9));
		}
	}

	/**
	 * Slots already set are ignored, so each slot is queued and counted once; slot must lie in
	 * 0..9 or the array access throws.
	 */
	protected final void unlock(final int slot)
	{
		if (unlocked[slot])
			return;
		unlocked[slot] = true;
		pendingQueue.addElement(new Integer(slot));
		unlockedCount++;

		// the last achievement is granted once all the others are unlocked
		if (unlockedCount >= total - 1 && !unlocked[9])
		{
			unlocked[9] = true;
			pendingQueue.addElement(new Integer(9));
		}
		// Saves on every new unlock, which also rewrites the counter store through reportAll.
		saveProgress();
	}

	protected final boolean saveProgress()
	{
		reportAll();

		RecordStore store = null;
		ByteArrayOutputStream bytesOut = null;
		DataOutputStream dataOut = null;
		try
		{
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store == null)
				return false;
			bytesOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(bytesOut);
			// Record layout: version, slot count, one boolean per slot, then three UTF strings per
			// slot; loadProgress reads in the same order.
			dataOut.writeInt(STORE_FORMAT_VERSION);
			dataOut.writeInt(total);
			for (int i = 0; i < total; i++)
			{
				dataOut.writeBoolean(unlocked[i]);
			}

			for (int i = 0; i < total; i++)
			{
				for (int j = 0; j < MAX_POPUP_FIELDS; j++)
				{
					dataOut.writeUTF(texts[i][j]);
				}

			}
			final byte[] buffer = bytesOut.toByteArray();
			// An empty store gets its first record through addRecord, which RMS numbers 1 to match
			// STORE_RECORD_ID; later saves overwrite that record.
			if (0 == store.getNumRecords())
				store.addRecord(buffer, 0, buffer.length);
			else
				store.setRecord(STORE_RECORD_ID, buffer, 0, buffer.length);
			return true;
		}
		catch (Exception ignored)
		{
			// Any RMS or I/O failure is reported only as false.
			return false;
		}
		finally
		{
			try
			{
				if (dataOut != null)
					dataOut.close();

				if (bytesOut != null)
					bytesOut.close();
				if (store != null)
					store.closeRecordStore();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private final boolean loadProgress()
	{
		game.openRecord(COUNTER_STORE_NAME);

		final Vector vector = game.readRecordLines();
		game.closeRecord();
		// At least four lines are needed; with fewer, the canvas counters keep their current
		// values.
		if (vector.size() > 3)
		{
			game.progressCount = Integer.parseInt(vector.elementAt(0).toString().trim());
			game.splitCount = Integer.parseInt(vector.elementAt(1).toString().trim());
			game.sparkSpawns = Integer.parseInt(vector.elementAt(2).toString().trim());
			game.fireBonusCount = Integer.parseInt(vector.elementAt(3).toString().trim());
		}

		RecordStore store = null;
		ByteArrayInputStream bytesIn = null;
		DataInputStream dataIn = null;
		try
		{
			store = RecordStore.openRecordStore(STORE_NAME, true);
			if (store == null || 0 == store.getNumRecords())
				return false;
			bytesIn = new ByteArrayInputStream(store.getRecord(STORE_RECORD_ID));
			dataIn = new DataInputStream(bytesIn);
			// A different version or slot count returns false, so the constructor resets to a
			// blank state.
			if (STORE_FORMAT_VERSION != dataIn.readInt() || total != dataIn.readInt())
				return false;
			for (int i = 0; i < total; i++)
			{
				unlocked[i] = dataIn.readBoolean();
			}

			for (int i = 0; i < total; i++)
			{
				for (int j = 0; j < MAX_POPUP_FIELDS; j++)
				{
					texts[i][j] = dataIn.readUTF();
				}
			}

			return true;
		}
		catch (Exception ignored)
		{
			return false;
		}
		finally
		{
			try
			{
				if (dataIn != null)
					dataIn.close();

				if (bytesIn != null)
					bytesIn.close();
				if (store != null)
					store.closeRecordStore();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	protected final void reportAll()
	{
		// Deletes and recreates the counter store so it holds exactly four lines, in the order
		// loadProgress parses them.
		LumaCanvas.deleteRecord(COUNTER_STORE_NAME);
		game.openRecord(COUNTER_STORE_NAME);
		game.writeRecordLine(String.valueOf(game.progressCount));
		game.writeRecordLine(String.valueOf(game.splitCount));
		game.writeRecordLine(String.valueOf(game.sparkSpawns));
		game.writeRecordLine(String.valueOf(game.fireBonusCount));

		game.closeRecord();
	}

	protected static String titleFor(int slot)
	{
		// Builds a lookup key such as "ACH_TITLE_3" for slot 3.
		return Strings.get("ACH_"
			+ "TITLE_" + slot);
	}

	protected final void showNextPopup()
	{
		// While paused the queue is left intact for a later call.
		if (game.paused)
			return;
		if (pendingQueue.isEmpty())
			return;
		// The oldest entry is removed before the state check, so in states 5, 1, 17, 2 and 4 it is
		// dropped without a dialog.
		final Integer integer = (Integer) pendingQueue.elementAt(0);
		pendingQueue.removeElementAt(0);
		pendingId = integer.intValue();
		if (game.state != 5 && game.state != 1	&& game.state != 17
			&& game.state != 2	&& game.state != 4  )
		{
			final String title = titleFor(pendingId);
			final String descr = Strings.get("ACH_" + "DESCR_"
				+ pendingId);
			final int x = game.getWidth() >> 1;
			final int y = game.getHeight() >> 1;
			final String cmd = Strings.get("LUMA_MENU_CLOSE");
			final int flags = 0x30;
			// The dialog is centred on screen and carries slot+1, e.g. 4 for slot 3.
			final int returnState = pendingId + 1;
			game.showDialog(title, descr, x, y, 0, "", "", cmd, flags, returnState, new DialogListener(game));
		}
	}
}
