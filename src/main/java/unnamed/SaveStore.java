/*
 * Stores ints and int arrays in RMS, one record store per key, with the value in record 1 written
 * as big-endian ints by DataOutputStream. The save methods overwrite record 1 when the store
 * exists and add it otherwise. The load methods return -1 or null when the store is absent or
 * reading fails. initStores seeds the default stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import mtime.game.GameText;

public final class SaveStore
{
	/**
	 * openRecordStore with create set to false throws when the store is missing, and the catch
	 * turns that into false.
	 */
	private static boolean exists(String key)
	{
		try
		{
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(key, false)) == null)
				return false;
			rs.closeRecordStore();
			return true;
		}
		catch (Exception ex)
		{
		}
		return false;
	}

	/**
	 * Returns -1 for a missing store or any failure, so that result cannot be told apart from a
	 * stored -1.
	 */
	public static int loadInt(String key)
	{
		try
		{
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(key, false)) != null)
			{
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(bin);
				int ret;
				ret = din.readInt();
				din.close();
				bin.close();
				rs.closeRecordStore();
				return ret;
			}
		}
		catch (Exception ex)
		{
		}
		return -1;
	}

	public static void saveInt(String key, int i)
	{
		try
		{
			// An existing store already holds record 1 and is overwritten. A new store gets its
			// first record from addRecord, and RMS numbers the first record 1.
			if (exists(key))
			{
				RecordStore rs = RecordStore.openRecordStore(key, true);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				dout.writeInt(i);
				byte[] bytes = bout.toByteArray();
				rs.setRecord(1, bytes, 0, bytes.length);
				dout.close();
				bout.close();
				rs.closeRecordStore();
			}
			else
			{
				RecordStore rs;
				if ((rs = RecordStore.openRecordStore(key, true)) == null)
					return;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				dout.writeInt(i);
				byte[] bytes = bout.toByteArray();
				rs.addRecord(bytes, 0, bytes.length);
				dout.close();
				bout.close();
				rs.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads six ints from record 1 into a new array. Returns null when the store is absent or any
	 * read fails, for example when the record is shorter than 24 bytes.
	 */
	public static int[] loadArray(String key, int length)
	{
		int[] dt = new int[6];
		try
		{
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(key, false)) != null)
			{
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				DataInputStream din = new DataInputStream(bin);
				for (int i = 0; i < dt.length; ++i)
					dt[i] = din.readInt();
				din.close();
				bin.close();
				rs.closeRecordStore();
			}
			else
				dt = null;
		}
		catch (Exception ex)
		{
			return null;
		}
		return dt;
	}

	public static void saveArray(String key, int[] data)
	{
		try
		{
			if (exists(key))
			{
				RecordStore rs = RecordStore.openRecordStore(key, true);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				for (int i = 0; i < data.length; ++i)
					dout.writeInt(data[i]);
				byte[] bytes = bout.toByteArray();
				rs.setRecord(1, bytes, 0, bytes.length);
				dout.close();
				bout.close();
				rs.closeRecordStore();
			}
			else
			{
				RecordStore rs;
				if ((rs = RecordStore.openRecordStore(key, true)) == null)
					return;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				for (int i = 0; i < data.length; ++i)
					dout.writeInt(data[i]);
				byte[] bytes = bout.toByteArray();
				rs.addRecord(bytes, 0, bytes.length);
				dout.close();
				bout.close();
				rs.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Creates each missing store with a default: llk1_newgame and llk1_try set to 1, llk1_hold set
	 * to six -1 values, and each item key set to 1. Existing stores keep their values. Returns
	 * true only when llk1_try was missing.
	 */
	public final boolean initStores()
	{
		boolean bl = false;
		try
		{
			int[] iArr = new int[]{-1, -1, -1, -1, -1, -1};
			if (!exists("llk1_newgame"))
				saveInt("llk1_newgame", 1);
			if (!exists("llk1_try"))
			{
				saveInt("llk1_try", 1);
				bl = true;
			}
			if (!exists("llk1_hold"))
				saveArray("llk1_hold", iArr);
			for (byte b = 0; b < 3; ++b)
			{
				if (!exists(GameText.itemKeys[b]))
					saveInt(GameText.itemKeys[b], 1);
			}
		}
		catch (Exception ex)
		{
		}
		return bl;
	}
}
