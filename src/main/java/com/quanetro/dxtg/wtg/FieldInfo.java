package com.quanetro.dxtg.wtg;

/**
 * A field holds either a link or a bookmark index, never both; the setter called last fixes the
 * type.
 */
class FieldInfo {
    // CONSTANTS
    static final int FIELD_TYPE_UNSUPPORTED_FIELD = -0x01;   // Undetermined or unknown field
    static final int FIELD_TYPE_EXTERNAL_HYPERLINK = 0x01;
    static final int FIELD_TYPE_INTERNAL_HYPERLINK = 0x02;
    static final int FIELD_TYPE_PAGE_REF = 0x03;
    static final int FIELD_TYPE_TOC = 0x04;
    
    // PROPERTIES
    private int mType = FIELD_TYPE_UNSUPPORTED_FIELD;
    private int mFieldStartOffset;
    private int mFieldEndOffset;
    // Use only one of the following (which one is based on the field type)
    private String mLink;
    private int mBookmarkIndex;
    
    // CONSTRUCTORS
    /** Constructor. */
    FieldInfo() {}
    
    // FUNCTIONAL FIELDS
    /** Returns the type of the field. 
     *  @return One of the FIELD_TYPE_* constants */
    int getFieldType() { return mType; }
    /** Returns the start offset, in global cooridnates, of this field. */
    int getFieldStartOffset() { return mFieldStartOffset; }
    /** Returns the end offset, in global cooridnates, of this field. */
    int getFieldEndOffset() { return mFieldEndOffset; }
    /** Sets the start offset, in global cooridnates, of this field. */
    void setFieldStartOffset(int offset) { mFieldStartOffset = offset; }
    /** Sets the end offset, in global cooridnates, of this field. */
    void setFieldEndOffset(int offset) { mFieldEndOffset = offset; }
    /** Clears (invalidates) the field information. */
    void clear() {
        mType = FIELD_TYPE_UNSUPPORTED_FIELD;
        mFieldStartOffset = 0;
        mFieldEndOffset = 0;
        mLink = null;
        mBookmarkIndex = 0;
    }
    
    /** Returns the external hyperlink link, or null for other field types. */
    String getExternalHyperlinkData() { return (FIELD_TYPE_EXTERNAL_HYPERLINK == mType) ? mLink : null; }
    /** Sets the external hyperlink link of this field. */
    void setExternalHyperlinkData(String link) { mLink = link; mType = FIELD_TYPE_EXTERNAL_HYPERLINK; }
    
    /** Returns the bookmark index of an internal hyperlink, or -1 for other field types. */
    int getInternalHyperlinkData() { return (FIELD_TYPE_INTERNAL_HYPERLINK == mType) ? mBookmarkIndex : -1 ; }
    /** Sets the bookmark of this internal hyperlink field. */
    void setInternalHyperlinkData(int bookmarkIndex) { mBookmarkIndex = bookmarkIndex; mType = FIELD_TYPE_INTERNAL_HYPERLINK; }
    
    /** Returns the bookmark index of a PageRef field, or 0 for other field types. */
    int getPageRefData() { return (FIELD_TYPE_PAGE_REF == mType) ? mBookmarkIndex : 0 ; }
    /** Sets the bookmark of this internal PageRef field. */
    void setPageRefData(int bookmarkIndex) { mBookmarkIndex = bookmarkIndex; mType = FIELD_TYPE_PAGE_REF; }
    
    /** Sets the field info type to TOC field. */
    void setTableOfContentsData() {
        mType = FIELD_TYPE_TOC;
    }
}
