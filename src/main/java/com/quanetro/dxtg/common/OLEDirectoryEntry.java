package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;

/* CFBFULLVIEW memory view of directory entry */
/* total entry length is 128 bytes */
public final class OLEDirectoryEntry
{

	public static final byte TYPE_INVALID = 0;
	public static final byte TYPE_STORAGE = 1;
	public static final byte TYPE_STREAM = 2;
	public static final byte TYPE_LOCK_BYTES = 3;
	public static final byte TYPE_PROPERTY = 4;
	public static final byte TYPE_ROOT = 5;

	/**
	 * The name holds at most 32 chars. A 32-char name has no terminator, and a longer one throws
	 * in initDefaultEntry.
	 */
	public char[] ab = new char[32]; // directory entry name
	public short cb; // name length in bytes, including the terminator
	public byte mse; // TYPE_{INVALID,STORAGE,STREAM,ROOT}
	public byte bflags;
	public int sidLeftSib;
	public int sidRightSib;
	public int sidChild;
	public byte[] clsId = new byte[16]; // CLSID

	public int dwUserFlags;
	public TIME_T createTime = new TIME_T();
	public TIME_T modifyTime = new TIME_T();
	public int sectStart;
	public int ulSize;
	public byte[] reserved = new byte[4];

	/**
	 * A time value split into two 32-bit halves.
	 */
	static final class TIME_T
	{
		int dwLowDateTime;
		int dwHighDateTime;
	}

	/**
	 * Initialize a new Root type directory entry. Used to create new structured
	 * storage files.
	 */
	public void initDefaultRootEntry()
	{
		initDefaultEntry("Root Entry");

		mse = TYPE_ROOT;

		//  Init clsId[]
		Arrays.zero(clsId);
		clsId[0] = 0x06;
		clsId[1] = (byte) 0x09;
		clsId[2] = 0x02;
		clsId[8] = (byte) 0xC0;
		clsId[15] = 0x46;
	}

	/**
	 * Initialize a new Stream type directory entry. Used to create new
	 * structured storage files.
	 */
	public void initDefaultStreamEntry(String name)
	{
		initDefaultEntry(name);

		mse = TYPE_STREAM;

	}

	private void initDefaultEntry(String name)
	{
		for (int i = 0; i < name.length(); i++)
			ab[i] = name.charAt(i);
		if (name.length() < ab.length)
			ab[name.length()] = 0;

		// The name is counted in UTF-16 bytes including the terminator. For example, "Root Entry"
		// has 10 chars, giving 22.
		cb = (short) ((name.length() + 1) << 1);

		bflags = 0;
		sidLeftSib = -1;
		sidRightSib = -1;
		sidChild = -1;

		//  Init clsId[]
		Arrays.zero(clsId);

		dwUserFlags = 0;

		createTime.dwHighDateTime = 0;
		createTime.dwLowDateTime = 0;

		modifyTime.dwHighDateTime = 0;
		modifyTime.dwLowDateTime = 0;

		sectStart = 0;

		ulSize = 0;

		Arrays.zero(reserved);
	}

	//  Copy an old directory entry into this one.
	//  Usage: OLEDirectoryEntry one, two; one.copy(two);
	public void copy(OLEDirectoryEntry other)
	{
		for (int i = 0; i < 32; i++)
			ab[i] = other.ab[i];
		cb = other.cb;
		mse = other.mse;
		bflags = other.bflags;
		sidLeftSib = other.sidLeftSib;
		sidRightSib = other.sidRightSib;
		sidChild = other.sidChild;
		for (int i = 0; i < 16; i++)
			clsId[i] = other.clsId[i];
		dwUserFlags = other.dwUserFlags;
		createTime.dwLowDateTime = other.createTime.dwLowDateTime;
		createTime.dwHighDateTime = other.createTime.dwHighDateTime;
		modifyTime.dwLowDateTime = other.modifyTime.dwLowDateTime;
		modifyTime.dwHighDateTime = other.modifyTime.dwHighDateTime;
		sectStart = other.sectStart;
		ulSize = other.ulSize;
		for (int i = 0; i < 4; i++)
			reserved[i] = other.reserved[i];
	}

	/**
	 * The order is by name length first and only then by char value, so it is not alphabetical.
	 */
	public static int compare(OLEDirectoryEntry de1, OLEDirectoryEntry de2)
	{
		//  If one of the strings is shorter then it is "less" than the other.
		if (de1.cb < de2.cb)
			return -1;
		if (de1.cb > de2.cb)
			return 1;

		//  Maybe the directory entries are the same, now compare them character by character.
		int numChars = (de1.cb - 2) >> 1;
		for (int i = 0; i < numChars; i++)
		{
			if (de1.ab[i] < de2.ab[i])
				return -1;
			if (de1.ab[i] > de2.ab[i])
				return 1;
		}

		//  If we get here, they're the exact same value.
		return 0;
	}

}
