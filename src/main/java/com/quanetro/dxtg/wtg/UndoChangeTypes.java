package com.quanetro.dxtg.wtg;

/**
 * Change type codes. Each value must stay distinct from the others.
 */
class UndoChangeTypes
{
	static final int TEXT_CHANGE = 1;
	static final int FORMAT_CHANGE = 2;
	static final int REPLACE_ALL_CHANGE = 3; // Replace All or any operation that moves many pages/webs at the same time
	static final int TABLE_STRUCTURE_CHANGE = 4; // cell insertion, deletion, etc.
	static final int TABLE_FORMAT_CHANGE = 5; // table width/border changes, etc.
	static final int HYPERLINK_CHANGE = 6;
	static final int DOMAIN_CREATION_CHANGE = 7;
}
