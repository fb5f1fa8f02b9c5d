/*
 * Describes how a selection relates to tables through a deletion mode, a flag bitmask and a level.
 * reset returns all three to zero, which means normal deletion with no flags.
 */
package com.quanetro.dxtg.wtg;

final class TableSelectionInfo {
    // Possible values for textDeletionMode
    final static int TEXT_DELETE_MODE_NORMAL = 0;
    final static int TEXT_DELETE_MODE_MERGE_PARAGRAPHS = 1;
    final static int TEXT_DELETE_MODE_CELL_BY_CELL = 2; // selection across multiple table cells
    int textDeletionMode;

    // Possible bitmask values for tableSelectionFlags
    final static int SELECTION_STARTS_IN_TABLE = 0x01;
    final static int SELECTION_ENDS_IN_TABLE = 0x02;
    final static int SELECTION_CONTAINED_IN_TABLE = 0x04;
    final static int SELECTION_CONTAINED_IN_CELL = 0x08;
    final static int UNEVEN_TABLE_SELECTION = 0x10;
    /**
     * Each flag is its own bit, so flags combine by OR. For example, starting and ending in a
     * table gives 0x01 | 0x02 = 0x03.
     */
    int tableSelectionFlags;
    
    int level;

    void reset() {
        textDeletionMode = TEXT_DELETE_MODE_NORMAL;
        tableSelectionFlags = 0;
        level = 0;
    }

}
