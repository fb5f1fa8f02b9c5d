/*
 * Keeps, for the main document and for headers, a shape anchor plex, a textbox text plex and a
 * textbox break plex, plus the drawing layer that maps shape IDs to shape data. Load, finalize,
 * save and verify calls go to the matching plexes. Queries map a character position to an anchor
 * entry, then send that entry's shape ID to the drawing layer. Text edits shift every affected
 * plex so they stay aligned, and a textbox whose text is emptied has its entry marked reusable.
 * Two scratch records are shared by all queries, so a value read into them lasts only until the
 * next lookup.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.util.Vector;

class ShapeMgr implements TextBoxBoundsHelper {

    /**
     * Scratch anchor record that each anchor lookup overwrites; callers read it right after the
     * lookup that filled it.
     */
    private WdSPA mLocalSpa;
    /**
     * Scratch textbox record that is overwritten by each textbox scan and by destroyTextbox.
     */
    private WdTXBXS mLocalTxbxs;


    private Fib mFib;
    private Spa mSpaMom;
    private Spa mSpaHdr;
    private TextboxText mTxbxTxtMom;
    private TextboxText mTxbxTxtHdr;
    private TextboxBreak mTxbxBkdMom;
    private TextboxBreak mTxbxBkdHdr;
    private EscherLayer mEscherLayer;


    /**
     * Each anchor plex gets this manager and the delete queue, so deleting a textbox shape can
     * look up and queue that textbox's text range.
     */
    ShapeMgr(Fib fib, Vector deleteQueue) throws EOFException {
        mLocalSpa = new WdSPA();
        mLocalTxbxs = new WdTXBXS();

        mFib = fib;
        mSpaMom = new Spa(fib, Fib.PLC_SPA_MOM, deleteQueue, this);
        mSpaHdr = new Spa(fib, Fib.PLC_SPA_HDR, deleteQueue, this);
        mTxbxTxtMom = new TextboxText(fib, Fib.PLCF_TXBX_TXT);
        mTxbxTxtHdr = new TextboxText(fib, Fib.PLCF_HDR_TXBX_TXT);
        mTxbxBkdMom = new TextboxBreak(fib, Fib.PLCF_TXBX_BKD);
        mTxbxBkdHdr = new TextboxBreak(fib, Fib.PLCF_TXTX_HDR_BKD);

        mEscherLayer = new EscherLayer(fib);
    }


    void loadDggInfo(DataBuffer parseData) throws EOFException {
        mEscherLayer.load(parseData);
    }


    void loadMainShapes(DataBuffer parseData) throws EOFException {
        mSpaMom.load(parseData);
    }


    void loadHeaderShapes(DataBuffer parseData) throws EOFException {
        mSpaHdr.load(parseData);
    }


    void loadMainTextboxText(DataBuffer parseData) throws EOFException {
        mTxbxTxtMom.load(parseData);
    }


    void loadHeaderTextboxText(DataBuffer parseData) throws EOFException {
        mTxbxTxtHdr.load(parseData);
    }


    void loadMainTextboxBreaks(DataBuffer parseData) throws EOFException {
        mTxbxBkdMom.load(parseData);
    }


    void loadHeaderTextboxBreaks(DataBuffer parseData) throws EOFException {
        mTxbxBkdHdr.load(parseData);
    }


    /**
     * The drawing layer is finalized after all six plexes.
     */
    void finalizeThis() throws EOFException {
        mSpaMom.finalizeThis();
        mSpaHdr.finalizeThis();
        mTxbxTxtMom.finalizeThis();
        mTxbxTxtHdr.finalizeThis();
        mTxbxBkdMom.finalizeThis();
        mTxbxBkdHdr.finalizeThis();

        mEscherLayer.finalizeThis();
    }


    void saveDggInfo(DataBuffer saveData) {
        mEscherLayer.save(saveData);
    }


    void saveMainShapes(DataBuffer saveData) {
        mSpaMom.save(saveData);
    }


    void saveHeaderShapes(DataBuffer saveData) {
        mSpaHdr.save(saveData);
    }


    void saveMainTextboxText(DataBuffer saveData) {
        mTxbxTxtMom.save(saveData);
    }


    void saveHeaderTextboxText(DataBuffer saveData) {
        mTxbxTxtHdr.save(saveData);
    }


    void saveMainTextboxBreaks(DataBuffer saveData) {
        mTxbxBkdMom.save(saveData);
    }


    void saveHeaderTextboxBreaks(DataBuffer saveData) {
        mTxbxBkdHdr.save(saveData);
    }


    /**
     * Only the main textbox plex is scanned; header textboxes never make this return true.
     */
    boolean hasLinkedTextboxes() throws EOFException {
        int i;
        int numEntries;

        for (numEntries = mTxbxTxtMom.getEntryCount(), i = 0; i < numEntries; i++) {
            mTxbxTxtMom.getRangeByIndex(i, null, mLocalTxbxs);

            // An entry counts only if cTxbx is above 1, fReusable is zero, and lid is neither 0
            // nor -1, so entries cleared by destroyTextbox (lid 0) never match.
            if ( (mLocalTxbxs.cTxbx > 1) && (mLocalTxbxs.fReusable == 0) &&
                 (mLocalTxbxs.lid != 0) && (mLocalTxbxs.lid != -1) ) {
            
                break;
            }
        }

        // The loop breaks early only on a match, so i stays below numEntries exactly when an entry
        // qualified; with no entries this returns false.
        return (i < numEntries);
    }


    void translateTextboxTextPlex(WordToGoFile file) throws EOFException {
        mTxbxTxtMom.translatePlex(file, mEscherLayer);
    }


    int getShapeType(int charOffset) throws EOFException {
        int domain, domainOffset;

        // The domain is taken from the document position, and the lookup uses the position
        // relative to that domain's start.
        domain = mFib.getDomain(charOffset);
        domainOffset = mFib.documentCP2DomainCP(charOffset);

        // Every domain other than the main one reads the header anchor plex.
        if (domain == Fib.MAIN_DOMAIN) {
            mSpaMom.getPointByOffset(domainOffset, mLocalSpa);
        }
        else {
            mSpaHdr.getPointByOffset(domainOffset, mLocalSpa);
        }

        // The shape ID from the anchor entry is the key the drawing layer uses.
        return mEscherLayer.getShapeType(mLocalSpa.spid);
    }


    void getShapeDimensions(int charOffset, XYDimension dimensions) throws EOFException {
        // This method can only be called if the domain is main document

        mSpaMom.getPointByOffset(charOffset, mLocalSpa);

        // Math.abs keeps the size positive if the corners are stored reversed, e.g. xaLeft 500 and
        // xaRight 200 give a width of 300.
        dimensions.width = Math.abs(mLocalSpa.xaRight - mLocalSpa.xaLeft);
        dimensions.height = Math.abs(mLocalSpa.yaBottom - mLocalSpa.yaTop);
    }


    int getTextboxIDByMarker(int markerOffset) throws EOFException {
        // This method can only be called if the sub-document is main document

        mSpaMom.getPointByOffset(markerOffset, mLocalSpa);

        return mEscherLayer.getTextboxID(mLocalSpa.spid);
    }


    void getTextboxRangeByID(int domain, int shapeID, Range textRange) throws
    EOFException {

        TextboxText textPlex;
        int leadID, i, numEntries;

        // The shape ID becomes a textbox ID, which is compared against each entry's lid.
        leadID = mEscherLayer.getTextboxID(shapeID);

        // Any domain other than TEXTBOX_DOMAIN searches the header textbox plex.
        textPlex = (domain == Fib.TEXTBOX_DOMAIN) ? mTxbxTxtMom : mTxbxTxtHdr;

        for (numEntries = textPlex.getEntryCount(), i = 0; i < numEntries; i++) {
            textPlex.getRangeByIndex(i, null, mLocalTxbxs);

            if (mLocalTxbxs.lid == leadID) {
                break;
            }
        }

        // Reaching the end of the scan without a match means no textbox text exists for this
        // shape.
        if (i >= numEntries) {
            throw new WordToGoException(WordToGoErrors.MISSING_TEXTBOX);
        }

        // Fetch only the text range of the matching entry
        textPlex.getRangeByIndex(i, textRange, null);
        // The last character is left out of the range, so a stored range 10..15 comes back as
        // 10..14.
        textRange.end--;
    }


    @Override
    public int getTextboxStartByOffset(int domain, int offset) throws EOFException {
        TextboxText textPlex;

        // The same choice as getTextboxRangeByID: TEXTBOX_DOMAIN uses the main plex, and anything
        // else uses the header plex.
        textPlex = (domain == Fib.TEXTBOX_DOMAIN) ? mTxbxTxtMom : mTxbxTxtHdr;

        return textPlex.getRangeStartByOffset(offset);
    }


    int getGraphicOffsetByMarker(int markerOffset) throws EOFException {
        // This method can only be called if the sub-document is main document

        mSpaMom.getPointByOffset(markerOffset, mLocalSpa);

        return mEscherLayer.getGraphicOffset(mLocalSpa.spid);
    }


    void addFinalEOP() throws EOFException {
        // The main anchor plex's last offset grows by one, to cover the added paragraph mark.
        mSpaMom.setLastOffset(mSpaMom.getLastOffset() + 1);
    }


    void addText(int cp, int domain, int amount) {
        // cp is made relative to its domain: with the domain starting at 1000, cp 1010 gives
        // domainCP 10.
        int domainCP = cp - mFib.getDomainStartCP(domain);

        // The main anchor plex always shifts, using document positions, whatever the domain.
        mSpaMom.addText(cp, amount);

        switch (domain) {
            // Each domain-specific plex shifts using domain-relative positions; other domain
            // values change only the main anchor plex.
            case 2 :
                mSpaHdr.addText(domainCP, amount);
                break;

            case 5 :
                mTxbxTxtMom.addText(domainCP, amount);
                mTxbxBkdMom.addText(domainCP, amount);
                break;

            case 6 :
                mTxbxTxtHdr.addText(domainCP, amount);
                mTxbxBkdHdr.addText(domainCP, amount);
                break;

            default :
                break;
        }
    }


    void removeText(int startCP, int endCP) throws EOFException {
        int domain, domainStartCP, domainEndCP, newStartCP, newEndCP;

        // The whole range is assumed to lie in the domain that contains startCP.
        domain = mFib.getDomain(startCP);
        domainStartCP = mFib.documentCP2DomainCP(startCP);
        // endCP is exclusive, so endCP - 1 is mapped and 1 is added back; an end that sits on the
        // next domain's start is then never mapped into that domain. For a domain starting at
        // 1000, the range 1010..1015 becomes 10..15.
        domainEndCP = mFib.documentCP2DomainCP(endCP - 1) + 1;

        mSpaMom.removeText(startCP, endCP);

        switch (domain) {
            case 2 :
                mSpaHdr.removeText(domainStartCP, domainEndCP);
                break;

            case 5 :
                mTxbxTxtMom.removeText(domainStartCP, domainEndCP);
                mTxbxBkdMom.removeText(domainStartCP, domainEndCP);

                // After the cut, the textbox range that contains the removal point is read again.
                newStartCP = mTxbxTxtMom.getRangeStartByOffset(domainStartCP);
                newEndCP = mTxbxTxtMom.getRangeEndByOffset(domainStartCP);

                // is the range empty?
                if (newEndCP == (newStartCP + 1)) {
                    destroyTextbox(mTxbxTxtMom, newStartCP);
                }
                break;

            case 6 :
                mTxbxTxtHdr.removeText(domainStartCP, domainEndCP);
                mTxbxBkdHdr.removeText(domainStartCP, domainEndCP);

                newStartCP = mTxbxTxtHdr.getRangeStartByOffset(domainStartCP);
                newEndCP = mTxbxTxtHdr.getRangeEndByOffset(domainStartCP);

                // is the range empty?
                if (newEndCP == (newStartCP + 1)) {
                    destroyTextbox(mTxbxTxtHdr, newStartCP);
                }
                break;

            default :
                break;
        }
    }


    /**
     * Overwrites the textbox entry that holds targetCP with a reusable record, so later scans that
     * match on lid or on fReusable skip it.
     */
    private void destroyTextbox(TextboxText storyPlex, int targetCP) throws EOFException {
        mLocalTxbxs.cTxbx = -1;
        mLocalTxbxs.cReusable = 0;
        mLocalTxbxs.fReusable = (byte) 0x01;
        mLocalTxbxs.reserved = -1;
        mLocalTxbxs.lid = 0;
        mLocalTxbxs.txidUndo = 0;

        // The entry's text bounds are set to -1 along with the record.
        storyPlex.setRangeByIndex(storyPlex.getRangeIndex(targetCP), -1,
            -1, mLocalTxbxs);
    }


    void verifyDataIntegrity() throws EOFException {
        mSpaMom.verifyDataIntegrity();
        mSpaHdr.verifyDataIntegrity();
        mTxbxTxtMom.verifyDataIntegrity();
        mTxbxTxtHdr.verifyDataIntegrity();
        mTxbxBkdMom.verifyDataIntegrity();
        mTxbxBkdHdr.verifyDataIntegrity();
    }
}
