package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;

import java.io.EOFException;

/**
 * This class represents the headers plex in a Word 8 file.
 */
class Hdd extends RangePlex
{
	private final static int DATA_SIZE = 0;
	/**
	 * Six entries come before all sections, and section n starts at 6 + 6n. Section 2, for
	 * example, starts at 18.
	 */
	private final static int HDD_NUM_DEFAULT_ENTRIES = 6;
	private final static int HDD_ENTRIES_PER_SECTION = 6;

	//-------------------------------------------------------------------
	// MAJOR PUBLIC ROUTINES
	//-------------------------------------------------------------------

	/**
	 * Constructor
	 * @param fib the FIB we are translating
	 * @throws EOFException
	 */
	Hdd(Fib fib)throws EOFException
	{
		super(fib, Fib.PLCF_HDD, DATA_SIZE);
	}

	/**
	 * Determine if a section index contains headers/footers
	 * @param sectionIndex the section to check for
	 * @return true if the section contains headers or footers
	 */
	boolean doesSectionContainData(int sectionIndex)
	{
		boolean doesContainData = false;
		int entryCount = getEntryCount();
		int startIndex;

		if (entryCount > 0)
		{
			// Get the starting index of this section.  If it is greater
			// than the count of entries, then the section does not contain
			// any data.  We must subtract the count of 'extra' entries
			// in the hdd since they aren't actually part of the section
			// entries.
			startIndex = HDD_NUM_DEFAULT_ENTRIES +
						 (sectionIndex * HDD_ENTRIES_PER_SECTION);
			// Trailing extra entries are excluded. With 20 entries and 2 extra, section 1 (start
			// 12) has data but section 2 (start 18) does not.
			if (entryCount - mExtraEntryCount > startIndex)
				doesContainData = true;
		}

		return doesContainData;
	}

	/**
	 * Get the section header start/end point for the given section: the
	 * start of the section's first entry and the end of its last entry.
	 */
	void getRangeForSection(int sectionIndex, Range textRange)
	{
		// Get the starting index of this section
		int startIndex = HDD_NUM_DEFAULT_ENTRIES +
						 (sectionIndex * HDD_ENTRIES_PER_SECTION);
		int endIndex = startIndex + HDD_ENTRIES_PER_SECTION;

		// Get the header marks for this section
		textRange.start = getRangeStartByIndex(startIndex);
		// The end comes from the section's last entry, endIndex - 1.
		textRange.end = getRangeEndByIndex(endIndex - 1);
	}

	/**
	 * Remove the set of section header references for the provided section
	 */
	void removeSectionHeaders(int sectionIndex)
	{
		int startIndex = HDD_NUM_DEFAULT_ENTRIES +
						 (sectionIndex * HDD_ENTRIES_PER_SECTION);
		// Entries are deleted from the last down so each remaining index still names its intended
		// entry.
		int endIndex = startIndex + HDD_ENTRIES_PER_SECTION;
		// Start minus end is negative, so the shift moves later headers back. A section spanning
		// 100 to 160 gives -60.
		int deltaLen = getRangeStartByIndex(startIndex) - getRangeEndByIndex(endIndex - 1);

		// Delete all the entries for this section
		for (int i = endIndex - 1; i >= startIndex; i--)
			deleteAt(i);

		// Shift all the headers that occur thereafter down
		shiftRanges(startIndex - 1, deltaLen);
	}
}
