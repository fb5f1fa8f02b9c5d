package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.util.Vector;

public class WordToGoUIListManager implements UIListManager {
	static final int NUM_PRE_DEFINED_BULLETED_LISTS = 5;
	static final int NUM_PRE_DEFINED_NUMBERED_LISTS = 5;
	static final int NUM_PRE_DEFINED_OUTLINE_LISTS = 5;

	private WordToGoFile mFile;
	private ParaFormattingPlex mParaFormatPlex;
	private Vector mUniqueListCache;
	
	private int mNumUniqueListOverridesProcessed;
	private IntVector mUniqueListOverrideCache;
	private boolean mUniqueListOverrideCacheCreated;
		
	public WordToGoUIListManager()
	{
		mUniqueListCache = new Vector();       
	}

	void init(WordToGoFile file, ParaFormattingPlex paraFormatPlex)
	{
		mFile = file;
		mParaFormatPlex = paraFormatPlex; 
	}

	/**
	 * This method returns the number of list formats available for the given list type.
	 * @param listFormatType The list format type.
	 * @return The number of lists for the given list format type.
	 */
	public int getUniqueListCount(int listFormatType) {
		// Types 0 to 2 are fixed template sets of five, while type 3 scans the document's
		// overrides. Any other type counts as 0.
		int count = 0;
		switch (listFormatType) { 
			case BULLET_LIST_FORMAT:
				count = NUM_PRE_DEFINED_BULLETED_LISTS;
				break;
			case NUMBER_LIST_FORMAT:
				count = NUM_PRE_DEFINED_NUMBERED_LISTS;
				break;
			case OUTLINE_LIST_FORMAT:
				count = NUM_PRE_DEFINED_OUTLINE_LISTS;
				break;
			case CUSTOM_LIST_FORMAT:
				// count custom list entries.
				count = getCustomListCount();
				break;
		}
		return count;
	}

	/**
	 * Returns the list format for the given list format type and index value.
	 * @param listFormatType The type of list format.
	 * @param index The index of the list format.
	 * @return A UIListFormat object.
	 */
	public UIListFormat getUniqueListFormat(int listFormatType, int index) {
		UIListFormat uiListFormat = null;

		switch (listFormatType) {
			case BULLET_LIST_FORMAT:
				if (index < NUM_PRE_DEFINED_BULLETED_LISTS) {
					uiListFormat = new WordToGoUIListFormat();
					// init the list format.
					((WordToGoUIListFormat)uiListFormat).init(mFile);
					
					// create a bulleted list.
					createBulletedList(uiListFormat, index);
				} 
				break;			
			case NUMBER_LIST_FORMAT:
				if (index < NUM_PRE_DEFINED_NUMBERED_LISTS) {
					uiListFormat = new WordToGoUIListFormat();
					// init the list format.
					((WordToGoUIListFormat)uiListFormat).init(mFile);

					// create a numbered list.
					createNumberedList(uiListFormat, index);
				} 
				break;
			case OUTLINE_LIST_FORMAT:
				if (index < NUM_PRE_DEFINED_OUTLINE_LISTS) {
					uiListFormat = new WordToGoUIListFormat();
					// init the list format.
					((WordToGoUIListFormat)uiListFormat).init(mFile);

					// create an outline numbered list.
					createOutlineNumberedList(uiListFormat, index);
				}
				break;
			case CUSTOM_LIST_FORMAT:
 				// Custom formats come from the cache, so repeated calls return the same shared
 				// instance. The predefined types build a new one each time.
 				if (index < mUniqueListCache.size()) {
					uiListFormat = (UIListFormat)mUniqueListCache.elementAt(index);
				} else {
					uiListFormat = createCustomListFormat(index);
				}
				break;
		}
		return uiListFormat;
	}

	/**
	 * Retrieves the default list format based on the list format type.
	 * @param listFormatType The list format type.
	 * @return A UIListFormat object.
	 */
	public UIListFormat getDefaultListFormat(int listFormatType) {
		// Types other than 0 and 1 get an initialized format with no template applied.
		UIListFormat uiListFormat = new WordToGoUIListFormat();
		
		// init the list format.
		((WordToGoUIListFormat)uiListFormat).init(mFile);
		
		// create the default list formatting for the given type.
		if (listFormatType == BULLET_LIST_FORMAT) {
			createBulletedList(uiListFormat, 0);
		} else if (listFormatType == NUMBER_LIST_FORMAT) {
			createNumberedList(uiListFormat, 0);
		}

		return uiListFormat;
	}

	/**
	 * listIndex is a 1-based list override index. An invalid one leaves the format only
	 * initialized.
	 */
	UIListFormat getListFormatByID(int listIndex) {
		UIListFormat uiListFormat = new WordToGoUIListFormat();
		
		// init the list format.
		((WordToGoUIListFormat)uiListFormat).init(mFile);
		
		loadExistingListFormat(uiListFormat, listIndex);
		
		return uiListFormat;
	}
	
	private void createNumberedList(UIListFormat listFormat, int templateId) {
		// init template list.
		((WordToGoUIListFormat)listFormat).createNumberedList(templateId);
	}

	private void createBulletedList(UIListFormat listFormat, int templateId) {
		// init template list.
		((WordToGoUIListFormat)listFormat).createBulletedList(templateId);
	}

	private void createOutlineNumberedList(UIListFormat listFormat, int templateId) {
		// init template list.
		((WordToGoUIListFormat)listFormat).createOutlineNumberedList(templateId);
	}

	/**
	 * Asks for each next index until null, which pushes every override through the cache. The
	 * count is then the cache size, and once all entries are processed this returns at once.
	 */
	private int getCustomListCount() {
		UIListFormat uiListFormat;
		int uniqueListIndex = mUniqueListCache.size();
		do {
			uiListFormat = createCustomListFormat(uniqueListIndex);
			uniqueListIndex++;
		} while (uiListFormat != null);

		return mUniqueListCache.size();
	}

	/**
	 * Builds unique custom lists in order until the cache reaches index + 1. Progress through the
	 * override entries is kept in mNumUniqueListOverridesProcessed, so each entry is examined once
	 * per manager and later calls resume where earlier ones stopped.
	 */
	private UIListFormat createCustomListFormat(int index) {
		UIListFormat uiListFormat = null;

		// The override indexes are collected from the paragraph plex once, on first use.
		if (!mUniqueListOverrideCacheCreated) {
			mUniqueListOverrideCache = mParaFormatPlex.countUniqueListOverrideEntries();
			mUniqueListOverrideCacheCreated = true;
		}

		boolean isDuplicate;
		int listOverrideIndex;
		int uniqueListOverrideCount = mUniqueListOverrideCache.size();
		
		while ((index >= mUniqueListCache.size()) &&
			   (mNumUniqueListOverridesProcessed < uniqueListOverrideCount)) {
			 uiListFormat = new WordToGoUIListFormat();
			// init the list format
			((WordToGoUIListFormat)uiListFormat).init(mFile);

			isDuplicate = true;
			
			// search until we find a list we havent already processed on this file.
			while (isDuplicate &&
				   (mNumUniqueListOverridesProcessed < uniqueListOverrideCount)) {
				listOverrideIndex =  mUniqueListOverrideCache.elementAt(mNumUniqueListOverridesProcessed);
				// An invalid entry leaves isDuplicate true, so the search moves on to the next
				// entry.
				if (isValidListOverride(listOverrideIndex)) {
					loadExistingListFormat(uiListFormat, listOverrideIndex);
					isDuplicate = searchListCache(uiListFormat);
					if (!isDuplicate) {
						mUniqueListCache.addElement(uiListFormat);
					}
				}
				mNumUniqueListOverridesProcessed++;
			}
		}
		// Here the overrides ran out first: the last format built was a duplicate or never loaded,
		// so null is returned. Otherwise the last one built is the cache entry at index.
		if ((uiListFormat != null)  && (index >= mUniqueListCache.size())) {
			uiListFormat = null;
		}

		return uiListFormat;		
	}

	/**
	 * Override indexes are 1-based: index n maps to mListOverrides[n - 1]. The entry must exist
	 * and point at an abstract list within mListFormats.
	 */
	private boolean isValidListOverride(int listOverrideIndex) {
		if (mFile.mListOverrides == null || listOverrideIndex < 1 ||
			listOverrideIndex > mFile.mListOverrides.length ||
			mFile.mListOverrides[listOverrideIndex - 1] == null) {
			return false;
		}
		int abstractListIndex = mFile.mListOverrides[listOverrideIndex - 1].abstractListIndex;
		return mFile.mListFormats != null && abstractListIndex >= 0 &&
			abstractListIndex < mFile.mListFormats.length;
	}

	private void loadExistingListFormat(UIListFormat uiListFormat, int listOverrideIndex) {
		if (!isValidListOverride(listOverrideIndex)) {
			return;
		}
		// get the list format that corresponds to this list override.
		WordToGoUIListFormat listFormatWord = (WordToGoUIListFormat)uiListFormat;
		int abstractListIndex = mFile.mListOverrides[listOverrideIndex - 1].abstractListIndex;
		listFormatWord.serializeIn(mFile.mListFormats[abstractListIndex]);
		listFormatWord.setBaseListOverrideIndex(listOverrideIndex);

		// restore level formatting.
		listFormatWord.interpretRequiredListFormatting();
	}

	/**
	 * This is a linear scan by equals, so each dedup check grows with the cache.
	 */
	private boolean searchListCache(UIListFormat targetFormat) {
		boolean found = false;
		UIListFormat testFormat;

		for (int i = 0; i < mUniqueListCache.size(); i++) {
			testFormat = (UIListFormat)mUniqueListCache.elementAt(i);
			if (testFormat.equals(targetFormat)) {
				found = true;
				break;
			}
		}
		return found;
	}

}
