package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.wtg.wtgfile.AutoNumberFormat;
import com.quanetro.dxtg.wtg.wtgfile.CharFormat;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.ParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

import java.io.InputStream;

/** DataProvider
    Defines an interface used to obtain Word document data.
 */
public interface DataProvider {

    /**
     * DataChangeComparator and DeleteItemComparator order entries by these numeric values.
     * DOMAIN_FILLER_CHAR (-2) sorts first and DOMAIN_TEXTBOX (4) sorts after the other domains.
     */
    static final int DOMAIN_UNKNOWN = -1;
    static final int DOMAIN_MAIN = 0;
    static final int DOMAIN_FOOTNOTE = 1;
    static final int DOMAIN_COMMENT = 2;
    static final int DOMAIN_ENDNOTE = 3;
    /**
     * Textbox content is identified by a textbox ID as well as by this domain.
     */
    static final int DOMAIN_TEXTBOX = 4;
    /**
     * setDataChangeToFillerDomain assigns this to every DataChange, so that it matches no real
     * domain.
     */
    static final int DOMAIN_FILLER_CHAR = -2;

    static final int DATA_TYPE_PLAIN_TEXT = 0;
    static final int DATA_TYPE_TABLE = 1;

    /** getChart
        @param offset The offset of the chart to get.
        @return the Chart object.
     */
    Chart getChart(int offset);

    void setParaHeight(int paraOffset, int height);

    int getNumPixels(int domain);

    /** getRowInfo
        Get the range and format of a table row.
     */
    void getRowInfo(int offset, int tableLevel, DataRange range, 
                    RowFormat rowFmt);

    /** getTotalNumChars
        Get the total count of all characters in the document
     */
    int getTotalNumChars();

    /** getDomain
        Return the subdocument domain that a document offset lives under
     */
    int getDomain(int offset);

    /** getDataRange
        Set the range in a DataRange that the reference character and related 
        fields are in.
     */
    int getDataRange(int offset, int tableLevel, DataRange range);

    /** getDisplayableRange
        Set the range in a DisplayableRange that fields and related characters are in.
     */
    boolean getDisplayableRange(int offset, DisplayableRange range);

    /** getSelection
        Get the current selection range.
     */
    void getSelection(DataRange range);

    /** getBookmarkName
        Get the name of a numbered bookmark.
     */
    String getBookmarkName(int whichBookmark);

    /** getNumBookmarks
        Get the number of bookmarks in the document
     */
    int getNumBookmarks();

    /** getBookmarkRange
        Get the range of a numbered bookmark
     */
    void getBookmarkRange(int whichBookmark, DataRange range);

    /** getText
        Get document text in the range (startOffset, startOffset + charCount - 1)
        and write it into dest at the offset specified by destOffset. The returned
        value is the number of characters written.
     */
    int getText(int startOffset, int charCount, char[] dest, int destOffset);

    /** getCharRunInfo
        Get the character attributes for the character run containing a specified
        offset. The caller must pre-allocate the retCharFmt object.
     */
    void getCharRunInfo(int offset, DataRange retChar, CharFormat retCharFmt);

    int getEndnoteReferenceOffset(int offset);

    int getFootnoteReferenceOffset(int offset);

    String getEndnoteReferenceText(int offset);

    String getFootnoteReferenceText(int offset);

    String getCommentReferenceText(int offset);

    int getCommentReferenceOffset(int offset);

    /**
     * Methods that return void and take a DataRange write their result into the caller's object.
     */
    void getFootnoteRange(int offset, DataRange range);

    void getEndnoteRange(int offset, DataRange range);

    void getCommentRange(int offset, DataRange range);

    int getCommentAuthorID(int offset);

    /**
     * Takes one of the DOMAIN_* constants.
     */
    void getDomainRange(int domain, DataRange range);

    void getTextboxRange(int offset, DataRange range);

    boolean getTextboxRangeByOffset(int offset, DataRange range);

    boolean checkForFootnotes();

    boolean checkForEndnotes();

    boolean checkForComments();

    int getGraphicId(int offset);

    int getGraphicType(int offset);

    /** getGraphicDimensions
        Get graphic size info of a numbered picture
     */
    XYDimension getGraphicDimensions(int offset);

    /** getGraphic
        Get the contents of a numbered picture
     */
    InputStream getGraphic(int offset);

    boolean getCurrentRevision(Revision revision);

    boolean getRevision(Revision revision, int offset);

    void getAutoNumberCharacterFormat(int offset, int listIndex, int level, CharFormat charFmt);

    void getParaInfo(int offset, ParaBounds paraBnds, ParaFormat paraFmt);

    void getAutoNumberFormat(int offset, AutoNumberFormat autoNumFmt);

    String getAutoNumberString(int offset);

    void getFont(int fontIndex, FontInfo fontInfo);

    int getNumFonts();

    UIListManager getListManager();

    boolean isTrackChangesEnabled();

    int isMatchingListAbove(UIListFormat listfmt, UIListManager listManager);

    /**
     * Takes one of the DOMAIN_* constants.
     */
    boolean doesDomainExist(int domain);

    int getCellIndex(int offset, int tableLevel);

    void getCellRange(int offset, int tableLevel, DataRange range);

    void getCellRangeFromCellIndex(int rowStart, int tableLevel, int cellIndex, DataRange range);

    void getVisibleParagraphBounds(int offset, DataRange range);

    void getVerticalBlockByPixelOffset(int startOffset, int pixelOffset, int startPixel, VerticalBlockLocation location);

    void getVerticalBlockByCharOffset(int charOffset, int startOffset, int startPixel, VerticalBlockLocation location);

    void getVisibleWordBounds(int offset, boolean forward, DataRange range);

    void resetViewData();

    void getFieldInformation(int offset, FieldInfo fieldInfo);

    boolean getEditableRange(int offset, DataRange range);

    void getHyperlink(HyperlinkInfo hyperlinkInfo);

    void getPredictiveComposedRange(DataRange range);
}
