/*
 * Stores one status byte for each of six streams, keyed by a single-bit stream flag such as 0x04
 * for slot 2. isSet turns true after the first put.
 */
package com.obterel.KX.manager.devices;

public class StreamStatusTable
{
	private boolean hasValues;
	private byte[] values;

	public StreamStatusTable()
	{
		hasValues = false;
		values = new byte[6];

                for (int i = 0; i < 6; ++i){
                        values[i] = 0;
                }
	}

	public boolean isSet()
	{
		return hasValues;
	}

	/**
	 * A flag that is not a single bit in the low six positions stores nothing, yet it still marks
	 * the table as set; get then returns 0 for it.
	 */
	public void put(byte index, byte status)
	{
		int i = indexOf(index);
		if (i >= 0)
		{
			values[i] = status;
		}
		hasValues = true;
	}

	public byte get(byte index)
	{
		return getByIndex(indexOf(index));
	}

	public byte getByIndex(int index)
	{
		return index >= 0 ? values[index] : 0;
	}

	public byte[] getValues()
	{
		return values;
	}

	// maps a single-bit stream flag to its slot
	private int indexOf(byte index)
	{
		for (int i = 0; i < 6; ++i)
		{
			if (index == (1 << i))
			{
				return i;
			}
		}

		return -1;
	}

}
