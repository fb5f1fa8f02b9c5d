/*
 * Holds shape anchor entries of 26 bytes each for either the main document or headers, the domain
 * being chosen from the plex type. Deleting an entry whose shape is a textbox first queues that
 * textbox's text range on the shared delete queue, then removes the anchor.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.wtg.word.DomainRange;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;
import java.util.Vector;

class Spa extends PointPlex {

    private static final int DATA_SIZE = 26;


    private Vector mDeleteQueue;
    private ShapeMgr mShapeManager;
    private int mDomain;


    Spa(Fib fib, int dataType, Vector deleteQueue, ShapeMgr shapeManager) throws EOFException {
        super(fib, dataType, DATA_SIZE);

        mDeleteQueue = deleteQueue;
        mShapeManager = shapeManager;

        // A plex type other than the two anchor types leaves mDomain at its default of 0.
        switch (dataType) {
            case Fib.PLC_SPA_MOM :
                mDomain = Fib.MAIN_DOMAIN;
                break;

            case Fib.PLC_SPA_HDR :
                mDomain = Fib.HEADER_DOMAIN;
                break;

            default :
                break;
        }
    }


    @Override
    public void deleteAt(int deleteIndex) throws EOFException {
        int deleteCP;
        DomainRange range;

        deleteCP = getPointByIndex(deleteIndex, null);

        // getShapeType takes a document position, so the stored domain-relative position is
        // converted first.
        if (mShapeManager.getShapeType(mFib.domainCP2DocumentCP(mDomain, deleteCP)) ==
            EscherLayer.SHAPE_TEXTBOX) {
        
            range = new DomainRange();
            // Main anchors point into the main textbox domain; header anchors point into the
            // header textbox domain.
            range.domain = (mType == Fib.PLC_SPA_MOM) ? Fib.TEXTBOX_DOMAIN :
                Fib.HEADER_TEXTBOX_DOMAIN;

            mShapeManager.getTextboxRangeByID(range.domain, getShapeID(deleteIndex), range);

            // Queue the textbox text range, in its own domain's character positions
            mDeleteQueue.addElement(range);
        }

        // The base deletion runs last, because getShapeID reads the entry's bytes, which this call
        // removes.
        super.deleteAt(deleteIndex);
    }


    /**
     * The shape ID is the first int of the entry, found at index times the entry size.
     */
    private int getShapeID(int index) throws EOFException {
        mData.setPosition(mDataSize * index);

        return mData.readInt();
    }
}
