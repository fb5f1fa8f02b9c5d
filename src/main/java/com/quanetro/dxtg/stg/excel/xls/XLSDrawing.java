package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.SheetToGoErrors;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.Sheet;

import java.util.Vector;

class XLSDrawing {

    // shape cache
    private Shape[]           mShapeMap = new Shape[0];
    private Shape             mShapeComparator = new Shape();

    // ids and spids of added shapes, in the order they were added
    private IntVector         mAddedIds = new IntVector();
    private IntVector         mAddedSpids = new IntVector();
    
    // object property cache
    private MsofbtDgInfo      mDg;
    private EscherContainer   mActiveContainer;
    private Shape             mActiveShape = null;
    private EscherContainer   mDrawingContainer;
    private DDataBuffer       mDelayedWriteBuffer = null;

    // variable property cache
    private int               mDeletedShapeCount;
    private int               mDrawingParsePosition;
    private int               mDrawingBytesWritten;
    
    // other state variables
    private int               mSheetId;
    private boolean           mSheetDeleted;

    // escher record types
    private final static int msofbtClientData = 0xF011;
    private final static int msofbtClientAnchor = 0xF010;
    private final static int msofbtDg = 0xF008;
    private final static int msofbtDgContainer = 0xF002;
    private final static int msofbtSpgrContainer = 0xF003;
    private final static int msofbtSpContainer = 0xF004;
    private final static int msofbtOPT = 0xF00B;
    private final static int msofbtClientTextbox = 0xF00D;
    private final static int msofbtSp = 0xF00A;
    
    // escher OPT property values
    private final static int OPT_VISIBILITY_PID = 0x03BF;
    private final static int OPT_COMPLEX_FLAG = 0x8000;
    private final static int OPT_HIDDEN_FLAG = 0x0002;
    
    
    /*---------------------------------------------------------------------------
     * R E A D   A N D   W R I T E   D R I V E R   M E T H O D S :
     *--------------------------------------------------------------------------*/
    
    /*
     * Parses one MSODRAWING record.
     */
    void parseMSODRAWING (DDataBuffer recBuffer, int recLen) {
        
        // mDrawingParsePosition carries the byte position in the drawing across MSODRAWING
        // records, because containers may span several records. Container offsets are measured on
        // this same scale.
        int recPos = mDrawingParsePosition, recEndPos = recPos + recLen;
        
        // A null active container after the drawing container exists means the whole drawing has
        // been read, so any further MSODRAWING record is extra.
        if (mActiveContainer == null && mDrawingContainer != null)
            throw new SheetToGoException(SheetToGoErrors.TOO_MANY_DRAW_RECORDS);
        // Parsing cannot continue until the caller has handled the suspended client data, text or
        // chart of the current shape.
        if (mActiveShape != null && mActiveShape.suspendState != Shape.SUSPEND_STATE_NONE)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);

        // parse all msofbtDg, msofbtSp, and msofbtClientAnchor information contained within this MSODRAWING record
        while (recPos < recEndPos) {
            
            // obtain the type, instance, and length of this escher drawing record
            int fbtInstVer = recBuffer.readInt();
            int recLength = recBuffer.readInt();

            // parse the contents of the escher drawing object header
            int fbt = (fbtInstVer >>> 16) & 0x0000FFFF;
            int inst = (fbtInstVer & 0x0000FFF0) >>> 4;
            int ver = fbtInstVer & 0x0000000F;

            // save the file position immediately after this escher record
            int fbtEnd = recBuffer.getPosition() + recLength;
            
            // account for the escher header
            recPos += 8;
            
            // every record must lie within the container that holds it
            if (mActiveContainer == null && (mDrawingContainer != null || ver != 15))
                throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
            // The space left in the active container is its end (offset + length, header included)
            // minus the current position.
            if (recLength < 0 || (mActiveContainer != null &&
                    recLength > (mActiveContainer.offset + mActiveContainer.length) - recPos))
                throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
            
            if (ver == 15) {
                
                // this is a container -- read its children
                if (mDrawingContainer == null) {
                    // the first container becomes the top-level drawing container
                    mDrawingContainer = new EscherContainer(null, fbt, 0, recLength+8);
                    mActiveContainer = mDrawingContainer;
                } else {
                    EscherContainer child = new EscherContainer(mActiveContainer, fbt, (recPos-8), recLength+8);
                    mActiveContainer.children = (EscherContainer[])Arrays.add(mActiveContainer.children, child, true);
                    mActiveContainer = child;
                    // A shape is created for each SpContainer and appended unsorted. Its id is
                    // filled in later by setSuspendedClientData.
                    if (fbt == msofbtSpContainer) {
                        mActiveShape = new Shape();
                        mActiveShape.parentContainer = mActiveContainer;
                        mShapeMap = (Shape[])Arrays.add(mShapeMap, mActiveShape, true);
                    }
                }
                
            } else {

                // this is an atom -- it must end within this MSODRAWING record
                if (recLength > recEndPos - recPos)
                    throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);

                // copy the data out
                switch (fbt) {
                    
                    case msofbtDg: {
                        // The Dg atom must hold at least csp and spidCur, two 4-byte ints.
                        if (recLength < 8)
                            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
                        storeMsofbtDgInformation (recBuffer, inst);
                        break;
                    }
                        
                    // an empty client textbox suspends parsing until the caller
                    // has handled the text of the current shape
                    case msofbtClientTextbox: {

                        // Only an empty record suspends parsing. Non-empty records are skipped.
                        if (recLength == 0) {
                            if (mActiveShape == null)
                                throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
                            mActiveShape.suspendState = Shape.SUSPEND_STATE_TEXT;
                        }
                        break;
                    }
                        
                    case msofbtSp:
                        
                    case msofbtOPT:
                        break;
                    
                    // an empty client data record suspends parsing until the caller
                    // has handled the object data of the current shape
                    case msofbtClientData:

                        if (recLength == 0) {
                            if (mActiveShape == null)
                                throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
                            mActiveShape.suspendState = Shape.SUSPEND_STATE_DATA;
                        }
                        break;

                    case msofbtClientAnchor:
                        // 18 bytes are needed: 2 bytes of flags and eight 2-byte cell and offset
                        // values.
                        if (mActiveShape == null || recLength < 18)
                            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
                        storeMsofbtClientAnchorInformation (recBuffer);
                        break;
                        
                    default:
                        break;
                }

                recPos += recLength;

                // move the file pointer to the end of this atom
                recBuffer.setPosition (fbtEnd);
            }
            
            // leave every container that ends at the current position
            while (recPos == (mActiveContainer.offset + mActiveContainer.length)) {
                mActiveContainer = mActiveContainer.parent;
                if (mActiveContainer == null)
                    break;
            }
        }
        
        // save the file pointer of the next byte to be parsed
        mDrawingParsePosition = recPos;
    }
    
    
    /*
     * Writes one MSODRAWING record.
     * sourceRecBuffer - the actual sheet's MSODRAWING recBuffer when updating a sheet
     */
    void writeMSODRAWING (DDataBuffer sourceRecBuffer, int sourceRecLen, DDataBuffer destRecBuffer,
            Sheet sheet, int origSheetIndex, Vector dataMovements) {
        
        // Write replays the parse. Containers are matched through each parent's activeChild
        // counter in the same order they were parsed, and fbt is checked against the cached type.
        int recPos = mDrawingParsePosition, recEndPos = recPos + sourceRecLen;
        int initialWritePos = destRecBuffer.getPosition();
        boolean skipTransfer = false;
        
        boolean finishedMainSpgr = false;
        DDataBuffer originalDestBuffer = destRecBuffer;
        
        if (mActiveShape != null && mActiveShape.suspendState != Shape.SUSPEND_STATE_NONE)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        
        // once writing has been delayed, keep writing into the delayed buffer

        if (mDelayedWriteBuffer != null)
            destRecBuffer = mDelayedWriteBuffer;
        
        // write all msofbtDg, msofbtSp, msofbtOPT, and msofbtClientAnchor information contained within this MSODRAWING record
        while (recPos < recEndPos) {

            // obtain the type and length of this escher record
            int fbtInstVer = sourceRecBuffer.readInt();
            int recLength = sourceRecBuffer.readInt();
            
            // parse the contents of the escher drawing object header
            int fbt = (fbtInstVer >>> 16) & 0x0000FFFF;
            int ver = fbtInstVer & 0x0000000F;

            // save the file position immediately after this escher record
            int fbtEnd = sourceRecBuffer.getPosition() + recLength;
            
            // account for the escher header
            recPos += 8;
     
            if (ver == 15) {
                
                // this is a container -- find the matching cached container
                if (fbt == msofbtDgContainer)
                    mActiveContainer = mDrawingContainer;
                else
                    mActiveContainer = mActiveContainer.children[mActiveContainer.activeChild++];
                if (fbt != mActiveContainer.msofbt)
                    throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);

                // write edited container header information
                destRecBuffer.writeInt(fbtInstVer);
                // editedLength includes the 8-byte header, while the length field excludes it.
                destRecBuffer.writeInt(mActiveContainer.editedLength - 8);
                
                // set the current shape if this record is a SpContainer
                if (mActiveContainer.msofbt == msofbtSpContainer) {
                    mActiveShape = mShapeMap[findShape(mActiveContainer.objectId)];
                    // A deleted shape's records are all dropped. Its container header is
                    // overwritten by whatever is written next.
                    if (mActiveShape.isDeleted()) {
                        // we just wrote 8 bytes in front of the MSODRAWING record that we
                        // don't want.  Back up so we overwrite the bytes we just wrote.
                        destRecBuffer.setPosition(destRecBuffer.getPosition() - 8);
                    }
                
                } else
                    mActiveShape = null;
                
            } else {

                switch (fbt) {  
            
                    case msofbtDg: {    
                        
                        writeMsofbtDg (fbtInstVer, recLength, sourceRecBuffer, destRecBuffer);
                        skipTransfer = true;
                        break;
                    }

                    case msofbtSp:
                        break;
                    
                    case msofbtOPT: {
                        
                        if (mActiveShape.isDeleted()) {
                            break;  // doing continue; leaves the file pos unchanged
                        }
                        
                        writeMsofbtOPT (fbtInstVer, recLength, sourceRecBuffer, destRecBuffer, sheet, origSheetIndex, dataMovements);
                        skipTransfer = true;
                        break;
                    }
                    
                    case msofbtClientAnchor: {
                        
                        if (mActiveShape.isDeleted()) {
                            break;  // doing continue; leaves the file pos unchanged
                        }
                        
                        writeMsofbtClientAnchor (fbtInstVer, recLength, sourceRecBuffer, destRecBuffer, sheet, origSheetIndex, dataMovements);
                        skipTransfer = true;
                        break;

                    }
                    
                    case msofbtClientData: {
                        if (recLength == 0)
                            mActiveShape.suspendState = Shape.SUSPEND_STATE_DATA;
                        break;
                    }
                    
                    case msofbtClientTextbox: {
                        if (recLength == 0)
                            mActiveShape.suspendState = Shape.SUSPEND_STATE_TEXT;
                        break;
                    }
                    
                    default: {
                        break;
                    }
                }

                // copy all records not written above, unless they belong to a deleted shape
                if (mActiveShape != null && mActiveShape.isDeleted())
                    skipTransfer = true;
                if (!skipTransfer) {
                    
                    destRecBuffer.writeInt(fbtInstVer);
                    destRecBuffer.writeInt(recLength);
                    
                    destRecBuffer.write(sourceRecBuffer, recLength);
                }
                
                sourceRecBuffer.setPosition(fbtEnd);
                recPos += recLength;
                
                skipTransfer = false;
                
            }
       
            while (recPos == (mActiveContainer.offset + mActiveContainer.length)) {
                if (mActiveContainer.msofbt == msofbtSpgrContainer &&
                    mActiveContainer.parent.msofbt == msofbtDgContainer) {
                    finishedMainSpgr = true;
                }
                // Resetting activeChild lets a later write pass walk the same children from the
                // start.
                mActiveContainer.activeChild = 0;
                mActiveContainer = mActiveContainer.parent;
                if (mActiveContainer == null)
                    break;
            }
            
            // if we just finished writing the top-level msofbtSpgrContainer we need to buffer
            //    the rest of the drawing record
            if (finishedMainSpgr && mActiveContainer != null) {
                mDelayedWriteBuffer = new DDataBuffer(false);
                destRecBuffer = mDelayedWriteBuffer;
            }
            finishedMainSpgr = false;
        }

        // if writing ended in the delayed buffer, count the bytes written to the original buffer
        DDataBuffer buffer = (destRecBuffer == mDelayedWriteBuffer)? originalDestBuffer : destRecBuffer;
        
        // save the file position after writing all of the new MSODRAWING record updates
        mDrawingParsePosition = recPos;
        
        // store the total number of drawing bytes written so far
        mDrawingBytesWritten += buffer.getPosition() - initialWritePos;
    }
    
    
    /*
     * Updates the escher records of one added object in place.
     */
    void writeAddedObject (DDataBuffer data, int dataPos, int dataLength, Sheet sheet) {
        
        int startPos = dataPos, endPos = startPos + dataLength;
        
        data.setPosition(startPos);
        
        if (mActiveShape != null && mActiveShape.suspendState != Shape.SUSPEND_STATE_NONE)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
                 
        // update all msofbtSp, msofbtOPT, and msofbtClientAnchor information contained within this object data
        while (dataPos < endPos) {
            
            // obtain the type, instance, and length of this escher drawing record
            int fbtInstVer = data.readInt();
            int recLength = data.readInt();
            
            // parse the contents of the escher drawing object header
            int fbt = (fbtInstVer >>> 16) & 0x0000FFFF;
            int ver = fbtInstVer & 0x0000000F;
    
            // account for the escher header
            dataPos += 8;
            
            if (ver == 15) {
                
                // this is a container
                if (fbt != msofbtSpContainer)
                    throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
                
            } else {

                switch (fbt) {
                    
                    case msofbtClientData: {
                        mActiveShape.suspendState = Shape.SUSPEND_STATE_DATA;
                        break;
                    }
                    
                    case msofbtClientTextbox: {
                        mActiveShape.suspendState = Shape.SUSPEND_STATE_TEXT;
                        break;
                    }

                    case msofbtSp:
                        updateNewMsofbtSp (mActiveShape.clientObjectId, data, recLength);
                        break;
                    
                    case msofbtOPT:
                        updateNewMsofbtOPT (data, recLength, sheet);
                        break;
                        
                    case msofbtClientAnchor:
                        updateNewMsofbtClientAnchor (data, recLength, sheet);
                        break;
                        
                    default: {
                        data.skipBytes(recLength);
                        break;
                    }
                }

                dataPos += recLength;
            }
        }

        mDrawingBytesWritten += data.getPosition() - startPos;
    }
    
    
    /**
     * This drains at most maxWrite bytes per call. The buffer is cleared once it is empty, which
     * makes hasDelayedWrites return false.
     */
    void writeDelays (DDataBuffer destRecBuffer, int maxWrite) {
        
        // The buffer was filled by writing, so its position sits at its end. It is rewound to read
        // from the start.
        if (mDelayedWriteBuffer.getPosition() == mDelayedWriteBuffer.getLength())
            mDelayedWriteBuffer.setPosition(0);    
        
        int delayedSize = mDelayedWriteBuffer.getLength() - mDelayedWriteBuffer.getPosition();
        int bytesToWrite = Math.min(maxWrite, delayedSize);

        destRecBuffer.write(mDelayedWriteBuffer, bytesToWrite);
        mDelayedWriteBuffer.skipBytes(bytesToWrite);

        // increase the total number of bytes written
        mDrawingBytesWritten += bytesToWrite;
        
        if (mDelayedWriteBuffer.getPosition() == mDelayedWriteBuffer.getLength())
            mDelayedWriteBuffer = null;
    }
    
    
    /**
     * This is also true while a container of the drawing is still open, meaning more MSODRAWING
     * records are expected.
     */
    boolean isSuspended () {
        if ((mActiveShape != null && mActiveShape.suspendState != Shape.SUSPEND_STATE_NONE) ||
            (mDrawingContainer != null && mActiveContainer != null))
            return true;
        
        return false;
    }
    
    
    boolean hasDelayedWrites () {
        if (mDelayedWriteBuffer != null)
            return true;

        return false;
    }

    
    int getObjectTextOffset(int objectId) {
        
        int index = findShape(objectId);
        
        return mShapeMap[index].clientTextOffset;
    }
    
    
    void setObjectNoteRecAssociation(int objectId, int recOffset, int row, int col,
                                      boolean isVisible) {

        int index = findShape(objectId);
        if (index < 0)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);

        mShapeMap[index].noteRecOffset = recOffset;
        mShapeMap[index].noteRecRow = row;
        mShapeMap[index].noteRecColumn = col;
        mShapeMap[index].noteRecIsVisible = isVisible;
    }
    
    
    int getObjectNoteRecRow(int objectId) {
        int index = findShape(objectId);
        return mShapeMap[index].noteRecRow;
    }
    
    
    int getObjectNoteRecColumn(int objectId) {
        int index = findShape(objectId);
        return mShapeMap[index].noteRecColumn;
    }
    
    
    boolean getObjectNoteRecIsVisible(int objectId) {
        int index = findShape(objectId);
        return mShapeMap[index].noteRecIsVisible;
    }


    /*
     * Add one object to an existing sheet.
     * Returns the id of the object just added.
     */
    int addObject(int objectType, int objectDataLength, int row, int col) {
        
        EscherContainer msofbtDgContainer;
        EscherContainer msofbtSpgrContainer, newContainer;
        
        // calculate the next object id that can be used
        int objectId = 0;
        if (mShapeMap.length > 0)
            objectId = mShapeMap[mShapeMap.length-1].clientObjectId + 1;
        
        Shape newShape = new Shape();
        newShape.clientObjectId = objectId;
        newShape.clientObjectType = objectType;
        // New shapes start out saved, so an added comment is not treated as deleted on the next
        // write.
        newShape.flags |= Shape.SHAPE_FLAG_SAVED | Shape.SHAPE_FLAG_NEW;
        newShape.noteRecRow = row;
        newShape.noteRecColumn = col;
        mShapeMap = (Shape[])Arrays.add(mShapeMap, newShape, true);
        
        msofbtDgContainer = getMsofbtDgContainer();
        msofbtSpgrContainer = getTopMsofbtSpgrContainer(msofbtDgContainer);
        // The offset is -1 until saveEditedContainerOffsets places the container after the end of
        // the top group. Its length is the size of the object template.
        newContainer = new EscherContainer(msofbtSpgrContainer,
                msofbtSpContainer, -1, objectDataLength);
        newContainer.objectId = newShape.clientObjectId;
        newShape.parentContainer = newContainer;
        msofbtSpgrContainer.children =
            (EscherContainer[])Arrays.add(msofbtSpgrContainer.children, newContainer, true);

        return objectId;
    }
    
    
    /*
     * Copy an existing object to another sheet.
     * Returns the id of the object just added.
     */
    int copyObject(XLSDrawing sourceDrawing, int sourceObjectId,
                    int sourceObjectType, int sourceDataLength, int row, int col) {
        
        Shape sourceShape = sourceDrawing.mShapeMap[sourceDrawing.findShape(sourceObjectId)];
        
        // add a new shape to the shape map using addObject
        int newObjectId = addObject(sourceObjectType, sourceDataLength, row, col);
        
        // the shape just added is the last one in the shape map;
        // copy the source shape's information into it
        Shape shape = mShapeMap[mShapeMap.length-1];
        shape.clientTextOffset = sourceShape.clientTextOffset;
        shape.noteRecOffset = sourceShape.noteRecOffset;
        // only the size is kept; the location is computed when the object is written
        if (sourceShape.absLocation != null)
            shape.absLocation = new Rect(0, 0, sourceShape.absLocation.width, sourceShape.absLocation.height);
        shape.noteRecIsVisible = sourceShape.noteRecIsVisible;
        shape.flags |= Shape.SHAPE_FLAG_COPIED;        
        
        return newObjectId;
    }
 
    
    /*
     * Marks the object with the given id as saved.
     */
    void saveObject(int objectId) {
        int index = findShape(objectId);
        mShapeMap[index].flags |= Shape.SHAPE_FLAG_SAVED;
    }
    
    
    int loadNextAddedObject(int previousId) {
        
        // -1 starts at the first added id. It is decremented so the shared +1 below lands on it.
        if (previousId == -1) {
            // first added object in the drawing
            if (mAddedIds.size() == 0)
                previousId = -1;
            else
                previousId = mAddedIds.elementAt(0);
            
            if (previousId == -1)
                return -1;
            previousId--;
        }
        
        // Added objects are looked up as consecutive ids. Iteration ends at the first id with no
        // shape in the map.
        int nextId = previousId+1;
        int index = findShape(nextId);
        int result;
                
        if (index < 0) {
            result = -1;  // no further added object in the drawing            
        } else {
            mActiveShape = mShapeMap[index];
            result = mActiveShape.clientObjectId;
        }
        
        return result;
    }
    

    /**
     * Shapes are appended to the map in file order during parsing, and their ids arrive later
     * through setSuspendedClientData. This sort must therefore run before any findShape call.
     */
    void sort() {
        if (mShapeMap.length > 0)
            Arrays.sort(mShapeMap, mShapeComparator);
    }
    
    
    /*
     * Computes the shape location from the anchor coordinates for every
     * shape that has an anchor, converting the anchor offsets to pixels.
     */
    void computeCompatibleShapeLocations (Sheet sheet) {
        
        int x, numShapes;
        Shape shape;
        ShapeAnchor anchorCoords;
        
        numShapes = mShapeMap.length;
        
        for (x = 0; x < numShapes; x++) {
            
            // obtain a shape anchor associated to this shape
            shape = mShapeMap[x];
            anchorCoords = getShapeAnchorTempStorage (shape);
            if (anchorCoords == null) {
                // this shape has no anchor
                continue;
            }
            
            // convert all offsets in the shape anchor to pixels
            anchorCoords.leftCellOffset = convertColumnPercentToPixels(anchorCoords.leftCell, anchorCoords.leftCellOffset, sheet);
            anchorCoords.topCellOffset = convertRowPercentToPixels(anchorCoords.topCell, anchorCoords.topCellOffset, sheet);
            anchorCoords.rightCellOffset = convertColumnPercentToPixels(anchorCoords.rightCell, anchorCoords.rightCellOffset, sheet);
            anchorCoords.bottomCellOffset = convertRowPercentToPixels(anchorCoords.bottomCell, anchorCoords.bottomCellOffset, sheet);
            shape.leftCellPixelOffset = anchorCoords.leftCellOffset;
            shape.topCellPixelOffset = anchorCoords.topCellOffset;
            shape.rightCellPixelOffset = anchorCoords.rightCellOffset;
            shape.bottomCellPixelOffset = anchorCoords.bottomCellOffset;
            
            // determine the location of the current shape
            ExcelUtils.getLocationFromAnchor(sheet, anchorCoords, shape.absLocation);
        }
    }
    
    
    /*
     * Prepare this drawing for write.
     */
    void prepareForWrite(XLSDrawingGroup dggDrawing) {
        
        mActiveShape = null;
        mActiveContainer = null;
        mDrawingParsePosition = 0;
        mDrawingBytesWritten = 0;
        mDeletedShapeCount = 0;
        
        identifyAndCountEditedShapes(dggDrawing);
        determineEditedContainerLengths();
    }
    
    
    /*
     * Perform final data cleanup after writing.
     */
    void finishWrite() {
        
        int x;
        int numShapes = mShapeMap.length;
        Shape shape;
        
        // Order matters here. Offsets are computed from the old lengths, and the lengths are then
        // replaced by editedLength. Deleted shapes are removed only afterwards, because both
        // passes still look them up by findShape.
        saveEditedContainerOffsets();
        saveEditedContainerLengths();
        
        // all deleted objects must be removed from
        // the shape map and their parent containers
        
        for (x = numShapes - 1; x >= 0; x--) {
            
            shape = mShapeMap[x];
            
            if (shape.isDeleted()) {
                EscherContainer shapeContainer = shape.parentContainer;
                EscherContainer groupContainer = shapeContainer.parent;
                groupContainer.children = (EscherContainer[]) Arrays.remove(groupContainer.children, shapeContainer, true);
                mShapeMap = (Shape[])Arrays.remove(mShapeMap, shape, true);
                // This undoes the count from identifyAndCountEditedShapes, so it returns to 0 once
                // every deleted shape is gone.
                mDeletedShapeCount--;
            } else {
                if (shape.isCopied()) shape.flags &= ~Shape.SHAPE_FLAG_COPIED;
                if (shape.isAdded())  shape.flags &= ~Shape.SHAPE_FLAG_NEW;
                // SAVED is cleared after every write. Each comment must be marked again through
                // saveObject before the next write, or isDeleted treats it as deleted.
                shape.flags &= ~Shape.SHAPE_FLAG_SAVED;
            }
        }
        
        // reset added spid and id list
        mAddedIds.setSize(0);
        mAddedSpids.setSize(0);
    }

    
    
    /*---------------------------------------------------------------------------
     * G E N E R A L   P U B L I C   M E T H O D S :
     *--------------------------------------------------------------------------*/

    MsofbtDgInfo getMsofbtDgInfo() {
        return mDg;
    }
    
    
    void setSheetId(int id) {
        mSheetId = id;
    }
    
    
    int getSheetId() {
        return mSheetId;
    }

    
    void setIsSheetDeleted() {
        mSheetDeleted = true;
    }
    
    
    boolean getIsSheetDeleted() {
        return mSheetDeleted;
    }
    
    
    int getDrawingId() {
        return mDg.drawingId;
    }
    
    
    int getDrawingBytesWritten() {
        return mDrawingBytesWritten;
    }
    
    
    int getDeletedShapeCount() {
        return mDeletedShapeCount;
    }
    
    
    /*---------------------------------------------------------------------------
     * P R E S E N T L Y   S U S P E N D E D   I N F O R M A T I O N   A C C E S S :
     *--------------------------------------------------------------------------*/
    
    
    void setSuspendedClientData (int objectType, int objectId) {
        // This also stamps the id on the shape's container so the write pass can find the shape
        // through findShape.
        mActiveShape.clientObjectType = objectType;
        mActiveShape.clientObjectId = objectId;
        mActiveShape.parentContainer.objectId = mActiveShape.clientObjectId;
    }
    
    
    void setSuspendedClientTextbox (int textOffset) {
        mActiveShape.clientTextOffset = textOffset;
    }
    
    
    void markSuspendedClientDataHandled () {
        if (mActiveShape.suspendState != Shape.SUSPEND_STATE_DATA)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        
        // if this object is a chart (object type 5), the chart data
        // still has to be handled
        
        if (mActiveShape.clientObjectType == 5)
            mActiveShape.suspendState = Shape.SUSPEND_STATE_CHART;
        
        // otherwise mark the suspend state as cleared
        
        else
            mActiveShape.suspendState = Shape.SUSPEND_STATE_NONE;
    }
    
    
    void markSuspendedClientChartHandled ()  {
        if (mActiveShape.suspendState != Shape.SUSPEND_STATE_CHART)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        
        mActiveShape.suspendState = Shape.SUSPEND_STATE_NONE;
    }
    
    
    void markSuspendedClientTextboxHandled () {
        if (mActiveShape.suspendState != Shape.SUSPEND_STATE_TEXT)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        
        mActiveShape.suspendState = Shape.SUSPEND_STATE_NONE;
    }
    
    
    int getSuspendedClientObjectType () {
        return mActiveShape.clientObjectType;
    }
    
    
    int getSuspendedClientObjectId () {
        return mActiveShape.clientObjectId;
    }
    
    
    int getSuspendedClientTextbox () {
        return mActiveShape.clientTextOffset;
    }
    
    
    boolean getIsSuspendedClientObjectAdded () {
        return mActiveShape.isAdded();
    }
    
    
    boolean getIsSuspendedClientObjectCopied () {
        return mActiveShape.isCopied();
    }
    
    
    boolean getIsSuspendedClientObjectDeleted () {
        return mActiveShape.isDeleted();
    }
    
    
    
    /*---------------------------------------------------------------------------
     * G E N E R A L   P R I V A T E   M E T H O D S :
     *--------------------------------------------------------------------------*/
    
    // returns the index of a shape, given the shape's clientObjectId
    private int findShape(int objectId) {

        mShapeComparator.clientObjectId = objectId;
        
        return Arrays.binarySearch(mShapeMap, mShapeComparator, mShapeComparator, 0, mShapeMap.length);
    }
    
    
    private EscherContainer getMsofbtDgContainer() {
        
        if (mDrawingContainer.msofbt != msofbtDgContainer)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        return mDrawingContainer;
    }
    
    
    private EscherContainer getTopMsofbtSpgrContainer(EscherContainer msofbtDgContainer) {

        // The first child of the Dg container must be the top shape group. Added shapes are
        // attached there.
        if (msofbtDgContainer.children[0].msofbt != msofbtSpgrContainer)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        
        return msofbtDgContainer.children[0];
    }
    
    
    private void storeMsofbtDgInformation(DDataBuffer recBuffer, int instance) {
        
        mDg = new MsofbtDgInfo();
        
        mDg.drawingId = instance;
        mDg.csp = recBuffer.readInt();
        mDg.spidCur = recBuffer.readInt();
    }

    
    // parse an msofbtClientAnchor escher record
    private void storeMsofbtClientAnchorInformation(DDataBuffer recBuffer) {
        // skip the anchor flags
        recBuffer.skipBytes(2);
        ShapeAnchor anchorCoords = parseAnchorCoords(recBuffer);
        // store all shape layout data that needs to be preserved in order to detect changes in the
        // shape location when saving
        createShapeAnchorTempStorage(anchorCoords, mActiveShape);
    }
    
    
    // convert an msofbtClientAnchor to a ShapeAnchor structure
    private ShapeAnchor parseAnchorCoords(DDataBuffer recBuffer) {
        ShapeAnchor anchorCoords = new ShapeAnchor();
        anchorCoords.leftCell = recBuffer.readUnsignedShort();
        anchorCoords.leftCellOffset = recBuffer.readUnsignedShort();
        anchorCoords.topCell = recBuffer.readUnsignedShort();
        anchorCoords.topCellOffset = recBuffer.readUnsignedShort();
        anchorCoords.rightCell = recBuffer.readUnsignedShort();
        anchorCoords.rightCellOffset = recBuffer.readUnsignedShort();
        anchorCoords.bottomCell = recBuffer.readUnsignedShort();
        anchorCoords.bottomCellOffset = recBuffer.readUnsignedShort();
        return anchorCoords;
    }
    
        
    // store the anchor cells in the shape's absLocation and the raw anchor
    // offsets in the shape's pixel offset fields until they are converted
    private void createShapeAnchorTempStorage(ShapeAnchor anchor, Shape shape) {
        
        shape.absLocation = new Rect();
        shape.absLocation.topLeftX = anchor.leftCell;
        shape.absLocation.topLeftY = anchor.topCell;
        shape.absLocation.width = anchor.rightCell;
        shape.absLocation.height = anchor.bottomCell;
        
        shape.leftCellPixelOffset = anchor.leftCellOffset;
        shape.topCellPixelOffset = anchor.topCellOffset;
        shape.rightCellPixelOffset = anchor.rightCellOffset;
        shape.bottomCellPixelOffset = anchor.bottomCellOffset;
    }
    
    
    /*
     * reconstructs a ShapeAnchor from a Shape's absLocation and cell offsets 
     */
    private ShapeAnchor getShapeAnchorTempStorage (Shape shape) {
        
        ShapeAnchor anchor = null;
        
        if (shape.absLocation != null) {
            
            anchor = new ShapeAnchor();
            
            anchor.leftCell = shape.absLocation.topLeftX;
            anchor.topCell = shape.absLocation.topLeftY;
            anchor.rightCell = shape.absLocation.width;
            anchor.bottomCell = shape.absLocation.height;
            
            anchor.leftCellOffset = shape.leftCellPixelOffset;
            anchor.topCellOffset = shape.topCellPixelOffset;
            anchor.rightCellOffset = shape.rightCellPixelOffset;
            anchor.bottomCellOffset = shape.bottomCellPixelOffset;
        }
        
        return anchor;
    }
    
    
    /*
     * converts an offset within a column from an offset "out of 1024" to pixels 
     */
    private int convertColumnPercentToPixels (int columnIndex, int percentOutOf1024, Sheet sheet) {

        int width = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, columnIndex);
        // This scales a 0..1024 fraction of the column width and divides by 15, the same pixel
        // factor compareDrawings uses, rounding to nearest. For example, width 960 with offset 512
        // gives 960*0.5/15 = 32 pixels.
        return (int)(  ((float)width * ((float)percentOutOf1024/1024.0))/15 + 0.5);
    }

    
    /*
     * converts an offset within a row from an offset "out of 256" to pixels 
     */
    private int convertRowPercentToPixels (int rowIndex, int percentOutOf256, Sheet sheet) {
        
        int height = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
        // The row offset is a 0..256 fraction. For example, height 300 with offset 128 gives
        // 300*0.5/15 = 10 pixels.
        return (int)(  ((float)height * ((float)percentOutOf256/256.0))/15 + 0.5);
    }
    
    
    /*----------------------------------------------------------------------------
     * W R I T E   D R I V E R   E D I T   M E T H O D S :
     *----------------------------------------------------------------------------*/
    
    private void writeMsofbtDg (int fbtInstVer, int recLength,
                                DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer) {
        
        int fbt = (fbtInstVer>>>16) & 0x0000FFFF;
        int oldInst = (fbtInstVer & 0x0000FFF0) >>> 4;
        int ver = fbtInstVer & 0x0000000F;

        // The instance field is replaced with the drawing id, and csp and spidCur with the counts
        // updated by identifyAndCountEditedShapes.
        int inst = mDg.drawingId;
        
        // write edited escher header information
        destRecBuffer.writeInt(((fbt<<16)&0xFFFF0000)|((inst<<4)&0x0000FFF0)|(ver&0x0000000F));
        destRecBuffer.writeInt(recLength);
        
        // write all updated msofbtDg information
        destRecBuffer.writeInt(mDg.csp);
        destRecBuffer.writeInt(mDg.spidCur);
        
        // write all data after the msofbtDg information stored
        sourceRecBuffer.skipBytes(8);
        destRecBuffer.write(sourceRecBuffer, recLength - 8);
    }
    
    
    private void writeMsofbtOPT (int fbtInstVer, int recLength,
                                 DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer,
                                 Sheet sheet, int origSheetIndex, Vector dataMovements) {

        // write complete msofbtOPT record
        destRecBuffer.writeInt(fbtInstVer);
        destRecBuffer.writeInt(recLength);
        destRecBuffer.write(sourceRecBuffer, recLength);
        
        // determine if the object was a note (comment, object type 25)
        if (mActiveShape.clientObjectType == 25) {
            // determine the row and column at which the note resides
            int row = ExcelUtils.adjustRowForDataMovements(origSheetIndex, mActiveShape.noteRecRow, dataMovements);
            int column = ExcelUtils.adjustColumnForDataMovements(origSheetIndex, mActiveShape.noteRecColumn, dataMovements);
            boolean showComment = shouldCommentBeDisplayed(mActiveShape, sheet, row, column);
            // rewind back to msofbtOPT data append point
            destRecBuffer.setPosition(destRecBuffer.getPosition()-recLength);
            updateExistingVisibilityOption(destRecBuffer, recLength, !showComment);
        }
    }
    
    
    /*
     * a comment is displayed if it is visible and neither its row nor its column is hidden
     */
    private boolean shouldCommentBeDisplayed(Shape shape, Sheet sheet, int row, int column) {

        return mActiveShape.noteRecIsVisible &&
        !RowFormatPlex.isRowHidden(sheet.rowFormatRanges, sheet.rowFormatData, row) &&
            ColumnFormatPlex.getColumnHideState(sheet.columnFormatRanges, sheet.columnFormatData, column) == 0;
    }
    
    
    private int updateExistingVisibilityOption(DDataBuffer data, int dataLength, boolean hideComment) {
        int optionPos = -1;
        int processedByteCount = 0, complexByteCount = 0;

        // Each simple property is 6 bytes: a 2-byte pid and a 4-byte op. Complex data lies after
        // all the fixed entries, so the scan stops once the bytes left are only that complex data.
        // For example, with 30 bytes and one complex entry of 12 bytes, at most 3 entries are
        // read.
        while ((dataLength - processedByteCount) >= (complexByteCount + 6)) {
            
            int pid = data.readUnsignedShort();
            int op = data.readInt();

            processedByteCount += 6;

            // if complex flag is set, this op specifies a length. Keep track of it
            if ((pid & OPT_COMPLEX_FLAG) != 0)
                complexByteCount += op;
            if (pid != OPT_VISIBILITY_PID)
                continue;   // this is NOT the option that we're looking for

            // remember where the option starts
            optionPos = processedByteCount - 6;

            if (hideComment)
                op |= OPT_HIDDEN_FLAG;
            else
                op &= ~OPT_HIDDEN_FLAG;
            
            // This steps back over the 4-byte op just read so that the edited value replaces it in
            // place.
            data.setPosition(data.getPosition() - 4);
            data.writeInt(op);

            break;
        }
    
        // option not found: return a negative value based on the bytes processed
        if (optionPos == -1) {
            optionPos = -processedByteCount-1;
        }
        
        // This leaves the buffer positioned at the end of the OPT data whether or not the option
        // was found.
        data.skipBytes(dataLength - processedByteCount);

        return optionPos;
    }
    
    
    private void writeMsofbtClientAnchor (int fbtInstVer, int recLength,
                                          DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer,
                                          Sheet sheet, int origSheetIndex, Vector dataMovements) {

        // read the anchor flags and the escher anchor information
        int flags = sourceRecBuffer.readUnsignedShort();
        ShapeAnchor anchorCoords = parseAnchorCoords(sourceRecBuffer);
        
        // The source offsets are ignored. The shape's stored pixel offsets are used, then adjusted
        // for moved rows and columns.
        anchorCoords.leftCellOffset = mActiveShape.leftCellPixelOffset;
        anchorCoords.topCellOffset = mActiveShape.topCellPixelOffset;
        anchorCoords.rightCellOffset = mActiveShape.rightCellPixelOffset;
        anchorCoords.bottomCellOffset = mActiveShape.bottomCellPixelOffset;
            
        // move the object location to adjust for data movements, as the anchor flags allow
        if (mActiveShape.clientObjectType == 25) {
            
            ExcelUtils.adjustCommentLocationForDataMovements(anchorCoords, mActiveShape.absLocation, origSheetIndex,
                    mActiveShape.noteRecRow, mActiveShape.noteRecColumn,
                    sheet, (flags & 0x1) == 0, (flags & 0x2) == 0, dataMovements);
        } else {

            ExcelUtils.adjustShapeLocationForDataMovements(anchorCoords, mActiveShape.absLocation, origSheetIndex,
                    sheet, (flags & 0x1) == 0, (flags & 0x2) == 0, dataMovements);
        }

        // save the location of this object
        mActiveShape.leftCellPixelOffset = anchorCoords.leftCellOffset;
        mActiveShape.topCellPixelOffset = anchorCoords.topCellOffset;
        mActiveShape.rightCellPixelOffset = anchorCoords.rightCellOffset;
        mActiveShape.bottomCellPixelOffset = anchorCoords.bottomCellOffset;
        
        // write escher header information
        destRecBuffer.writeInt(fbtInstVer);
        destRecBuffer.writeInt(recLength);
        
        // write anchor flags and updated anchor information
        destRecBuffer.writeShort(flags);
        writeAnchorCoords(anchorCoords, destRecBuffer, sheet);
        // Bytes past the 18-byte anchor are copied unchanged.
        destRecBuffer.write(sourceRecBuffer, recLength - 18);
    }
    
    
    // convert a ShapeAnchor structure to an msofbtClientAnchor
    private void writeAnchorCoords(ShapeAnchor anchorCoords, DDataBuffer destRecBuffer,
                                   Sheet sheet) {
            
        // write anchor information
        destRecBuffer.writeShort(anchorCoords.leftCell);
        destRecBuffer.writeShort(convertPixelsToColumnPercent(anchorCoords.leftCell, anchorCoords.leftCellOffset, sheet));
        destRecBuffer.writeShort(anchorCoords.topCell);
        destRecBuffer.writeShort(convertPixelsToRowPercent(anchorCoords.topCell, anchorCoords.topCellOffset, sheet));
        destRecBuffer.writeShort(anchorCoords.rightCell);
        destRecBuffer.writeShort(convertPixelsToColumnPercent(anchorCoords.rightCell, anchorCoords.rightCellOffset, sheet));
        destRecBuffer.writeShort(anchorCoords.bottomCell);
        destRecBuffer.writeShort(convertPixelsToRowPercent(anchorCoords.bottomCell, anchorCoords.bottomCellOffset, sheet));
    }
    
    
    /*
     * converts an offset within a column from pixels to an offset "out of 1024"
     */
    private int convertPixelsToColumnPercent (int columnIndex, int pixelOffset, Sheet sheet) {

        int width = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, columnIndex);
        // This is the inverse of convertColumnPercentToPixels. For example, 32 pixels in a
        // 960-wide column gives 32*15/960*1024 = 512. Rounding on both passes can drift by one
        // unit.
        float temp = (float)(pixelOffset*15)/(float)width;
        int percentOutOf1024 = (int)(1024.0*temp + 0.5);
        return percentOutOf1024;
    }
    
    
    /*
     * converts an offset within a row from pixels to an offset "out of 256"
     */
    private int convertPixelsToRowPercent (int rowIndex, int pixelOffset, Sheet sheet) {

        int height = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
        // This is the inverse of convertRowPercentToPixels. For example, 10 pixels in a row of
        // height 300 gives 10*15/300*256 = 128.
        float temp = (float)(pixelOffset*15)/(float)height;
        int percentOutOf256 = (int)(256.0*temp + 0.5);
        return percentOutOf256;
    }

    
    // write the shape id of an added object into its msofbtSp record
    private void updateNewMsofbtSp (int newObjectId, DDataBuffer templateData, int dataLength) {
        
        // the spid was assigned to this object in identifyAndCountEditedShapes()
        int msoSpid = mAddedSpids.elementAt(mAddedIds.indexOf(newObjectId));
        
        // The first 4 bytes of Sp data take the spid assigned in identifyAndCountEditedShapes. The
        // rest of the record is left as it is.
        templateData.writeInt(msoSpid);
        templateData.skipBytes(dataLength - 4);
    }
    
    
    private void updateNewMsofbtOPT (DDataBuffer templateData, int dataLength, Sheet sheet) {

        boolean showComment = shouldCommentBeDisplayed(mActiveShape, sheet, mActiveShape.noteRecRow, mActiveShape.noteRecColumn);
        updateExistingVisibilityOption(templateData, dataLength, !showComment);
    }
    
    
    private void updateNewMsofbtClientAnchor (DDataBuffer templateData, int dataLength, Sheet sheet) {
        
        ShapeAnchor anchorCoords = new ShapeAnchor();
        int copiedWidth = -1;
        int copiedHeight = -1;
        
        if (mActiveShape.absLocation != null) {
            copiedWidth = mActiveShape.absLocation.width;
            copiedHeight = mActiveShape.absLocation.height;
        } else {
            mActiveShape.absLocation = new Rect();
        }

        // The default comment location at the note's row and column supplies the position. A
        // copied shape then takes back its width and height.
        ExcelUtils.getDefaultCommentLocation(sheet, mActiveShape.noteRecRow, mActiveShape.noteRecColumn, mActiveShape.absLocation);
        
        // preserve the size
        if (copiedWidth != -1) {
            mActiveShape.absLocation.width = copiedWidth;
            mActiveShape.absLocation.height = copiedHeight;
        }

        ExcelUtils.getAnchorFromLocation(sheet, mActiveShape.absLocation, anchorCoords);
       
        mActiveShape.leftCellPixelOffset = anchorCoords.leftCellOffset;
        mActiveShape.topCellPixelOffset = anchorCoords.topCellOffset;
        mActiveShape.rightCellPixelOffset = anchorCoords.rightCellOffset;
        mActiveShape.bottomCellPixelOffset = anchorCoords.bottomCellOffset;
        
        // skip anchor flags and write anchor information
        templateData.skipBytes(2);
        writeAnchorCoords(anchorCoords, templateData, sheet);
    }
    
    
    /*---------------------------------------------------------------------------
     * O B J E C T   A D D I T I O N   & D E L E T I O N   U P D A T E   M E T H O D S :
     *--------------------------------------------------------------------------*/
    
    
    /* 
     * This method updates the drawing group (dgg) and drawing (dg) instances to
     * take added and deleted objects into account for the sheet corresponding to
     * this XLSDrawing instance, and assigns a spid to every added object.
     */
    private void identifyAndCountEditedShapes(XLSDrawingGroup dggDrawing) {

        int c, n, spid, numClusters;
        
        int numShapes = mShapeMap.length;
        MsofbtDggInfo dgg = dggDrawing.getMsofbtDggInfo(); // drawing group
        MsofbtDgInfo dg = mDg;                  // drawing
        Shape shape;                            // single object
        
        // determine the cluster that is being edited
        numClusters = dgg.dgid.length;
        // This searches from the last cluster backwards so that spids are drawn from the newest
        // cluster owned by this drawing.
        for (c = numClusters - 1; (c >= 0) && (dgg.dgid[c] != dg.drawingId); c--)
            ;
        if (c < 0)
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_DRAWING);
        
        // determine the correct number of objects on this sheet
        for(n = 0; n < numShapes; n++) {

            shape = mShapeMap[n];

            // The counts in dgg and dg change in place, so this must run exactly once per write.
            // prepareForWrite resets mDeletedShapeCount just before calling it.
            if (shape.isDeleted()) {    // delete the number of objects in the sheet & delete a spid

                dgg.cspSaved--;
                dg.csp--;
                mDeletedShapeCount++;
                
            } else if (shape.isAdded()) {   // add the number of objects in the sheet & add a spid
                
                dgg.cspSaved++;
                dg.csp++;
                
                // start a new cluster if the current one is full
                if (dgg.cspidCur[c] == 1024) {
                    dgg.dgid = Arrays.add(dgg.dgid, dgg.dgid[c], true);
                    dgg.cspidCur = Arrays.add(dgg.cspidCur, 0, true);
                    dgg.cidcl++;
                    c = dgg.dgid.length - 1;
                }
                
                // For example, cluster index 0 with 3 spids already used gives spid 1*1024 + 3 =
                // 1027.
                spid = (c+1)*1024 + dgg.cspidCur[c];
                dgg.cspidCur[c]++;
                if (spid >= dgg.spidMax)
                    dgg.spidMax = spid + 1;
                if (spid > dg.spidCur)
                    dg.spidCur = spid;
                
                // remember the spid in the order in which the objects were added
                mAddedIds.addElement(shape.clientObjectId);
                mAddedSpids.addElement(spid);
            }
        }
    }
    
    
    /*
     * Determines and saves the length that the drawing container should have
     * after all edits are made.
     */
    private void determineEditedContainerLengths() {
        
        mDrawingContainer.editedLength = determineEditedContainerLength(mDrawingContainer);
    }
    
    
    private int determineEditedContainerLength(EscherContainer container) {
        
        int c, numChildren = container.children.length;
        EscherContainer child;
        Shape childShape;
        int editedLength = container.length;
        
        for (c = 0; c < numChildren; c++) {

            child = container.children[c];
            // Deleted shape containers drop out of the length, and added ones add their full
            // template length. For example, a group of 500 bytes with a deleted 100-byte child and
            // an added 80-byte child becomes 480.
            if (child.msofbt == msofbtSpContainer) {
                childShape = mShapeMap[findShape(child.objectId)];
                if (childShape.isDeleted()) {
                    editedLength -= child.length;
                    continue;
                } else if (childShape.isAdded()) {
                    editedLength += child.length;
                    child.editedLength = child.length;  // block copy of content
                    continue;
                }
            }
            child.editedLength = determineEditedContainerLength(child);
            // This subtracts whatever the nested container shrank by, or adds it back when it
            // grew, since the difference is negative.
            editedLength -= (child.length - child.editedLength);
        }
        
        return editedLength;
    }
    
    
    private void saveEditedContainerLengths() {

        saveEditedContainerLength(mDrawingContainer);
    }
    
    
    private void saveEditedContainerLength(EscherContainer container) {
        
        int c, numChildren = container.children.length;
        
        container.length = container.editedLength;
        container.editedLength = 0;
        
        for (c = 0; c < numChildren; c++) {
            saveEditedContainerLength(container.children[c]);
        }
    }
    
    
    private void saveEditedContainerOffsets() {
        
        saveEditedContainerOffset(mDrawingContainer, 0);
    }
    
    
    /**
     * Offsets must be saved before lengths. Added containers are placed at the parent's old offset
     * plus old length plus the accumulated delta, so finishWrite runs this while every length
     * still holds its pre-write value.
     */
    private int saveEditedContainerOffset(EscherContainer container, int byteDelta) {
        
        int c, numChildren = container.children.length;
        EscherContainer child;
        Shape childShape;
        
        // byteDelta is the total shift from earlier deleted and added siblings. For example, a
        // deleted 100-byte child followed by an added 60-byte child moves later containers by -40.
        container.offset += byteDelta;
        
        for (c = 0; c < numChildren; c++) {

            child = container.children[c];

            if (child.msofbt == msofbtSpContainer) {
                childShape = mShapeMap[findShape(child.objectId)];
                if (childShape.isDeleted()) {
                    byteDelta -= child.length;
                    continue;
                } else if (childShape.isAdded()) {
                    // added containers are placed after the end of their parent
                    child.offset = child.parent.offset + child.parent.length + byteDelta;
                    byteDelta += child.length;
                    continue;
                }
            }
            
            byteDelta = saveEditedContainerOffset(child, byteDelta);
        }
        
        return byteDelta;
    }
    
    
    
    /*---------------------------------------------------------------------------
     * T E S T   S U P P O R T   M E T H O D S :
     *--------------------------------------------------------------------------*/

    static void compareDrawings(XLSDrawing drawingOne, XLSDrawing drawingTwo) {

        if (drawingOne.mShapeMap.length != drawingTwo.mShapeMap.length)
            Debug.debug_assert(false, "mismatching shape map length in compareDrawings()");

        int x, shapeCount = drawingOne.mShapeMap.length;
        Shape shapeOne, shapeTwo;

        for (x = 0; x < shapeCount; x++) {

            shapeOne = drawingOne.mShapeMap[x];
            shapeTwo = drawingTwo.mShapeMap[x];

            if (shapeOne.clientObjectType != shapeTwo.clientObjectType)
                Debug.debug_assert(false, "clientObjectType mismatch in compareDrawings()");

            if (shapeOne.clientObjectId != shapeTwo.clientObjectId)
                Debug.debug_assert(false, "clientObjectId mismatch in compareDrawings()");

            if (shapeOne.clientTextOffset != shapeTwo.clientTextOffset)
                Debug.debug_assert(false, "clientTextOffset mismatch in compareDrawings()");

            if (shapeOne.noteRecOffset != shapeTwo.noteRecOffset)
                Debug.debug_assert(false, "noteRecOffset mismatch in compareDrawings()");

            if (shapeOne.noteRecRow != shapeTwo.noteRecRow)
                Debug.debug_assert(false, "noteRecRow mismatch in compareDrawings()");
            
            if (shapeOne.noteRecColumn != shapeTwo.noteRecColumn)
                Debug.debug_assert(false, "noteRecColumn mismatch in compareDrawings()");
            
            if (shapeOne.noteRecIsVisible != shapeTwo.noteRecIsVisible)
                Debug.debug_assert(false, "noteRecIsVisible mismatch in compareDrawings()");
            
            // Pixel offsets may differ by 1, and absLocation values by 15, one pixel's worth at
            // the same factor used in the conversions.
            int PIXEL_LOCATION_FORGIVENESS = 1;
            int TWIP_LOCATION_FORGIVENESS = PIXEL_LOCATION_FORGIVENESS * 15;
            
            if ( Math.abs(shapeOne.leftCellPixelOffset - shapeTwo.leftCellPixelOffset) > PIXEL_LOCATION_FORGIVENESS  ||
                 Math.abs(shapeOne.topCellPixelOffset - shapeTwo.topCellPixelOffset) > PIXEL_LOCATION_FORGIVENESS  ||
                 Math.abs(shapeOne.rightCellPixelOffset - shapeTwo.rightCellPixelOffset) > PIXEL_LOCATION_FORGIVENESS  ||
                 Math.abs(shapeOne.bottomCellPixelOffset - shapeTwo.bottomCellPixelOffset) > PIXEL_LOCATION_FORGIVENESS )
                Debug.debug_assert(false, "pixel location mismatch in compareDrawings()");
            
            if (shapeOne.absLocation != null  &&  shapeTwo.absLocation != null) {

                if ( Math.abs(shapeOne.absLocation.topLeftX - shapeTwo.absLocation.topLeftX) > TWIP_LOCATION_FORGIVENESS  ||
                     Math.abs(shapeOne.absLocation.topLeftY - shapeTwo.absLocation.topLeftY) > TWIP_LOCATION_FORGIVENESS  ||
                     Math.abs(shapeOne.absLocation.height - shapeTwo.absLocation.height) > TWIP_LOCATION_FORGIVENESS  ||
                     Math.abs(shapeOne.absLocation.width - shapeTwo.absLocation.width) > TWIP_LOCATION_FORGIVENESS )
                    Debug.debug_assert(false, "absolute location mismatch in compareDrawings()");
                
            } else if (shapeOne.absLocation != null || shapeTwo.absLocation != null) {
                
                Debug.debug_assert(false, "absLocation existence mismatch in compareDrawings()");
            }

            if (shapeOne.flags != shapeTwo.flags)
                Debug.debug_assert(false, "flags mismatch in compareDrawings()");

            // Both drawings must be fully parsed, with no shape left suspended.
            if (shapeOne.suspendState != Shape.SUSPEND_STATE_NONE ||
                shapeTwo.suspendState != Shape.SUSPEND_STATE_NONE)
                Debug.debug_assert(false, "shapes are not fully parsed in compareDrawings()");
            
            if (shapeOne.parentContainer.msofbt != shapeTwo.parentContainer.msofbt)
                Debug.debug_assert(false, "mismatched parent container types in compareDrawings()");
        }

        if (drawingOne.mSheetDeleted  ||  drawingTwo.mSheetDeleted)
            Debug.debug_assert(false, "comparing deleted sheets in compareDrawings()");
        
        if (drawingOne.mActiveContainer != null  || drawingTwo.mActiveContainer != null)
            Debug.debug_assert(false, "active container not cleared in compareDrawings()");
        
        if (drawingOne.mAddedIds.size() > 0  || drawingTwo.mAddedIds.size() > 0)
            Debug.debug_assert(false, "written id vector not cleared in compareDrawings()");
        
        if (drawingOne.mAddedSpids.size() > 0  || drawingTwo.mAddedSpids.size() > 0)
            Debug.debug_assert(false, "written spid vector not cleared in compareDrawings()");
        
        if (drawingOne.mDelayedWriteBuffer != null  ||  drawingTwo.mDelayedWriteBuffer != null)
            Debug.debug_assert(false, "delayed writes left over or not written in compareDrawings()");
        
        if (drawingOne.mDeletedShapeCount != 0  || drawingTwo.mDeletedShapeCount != 0)
            Debug.debug_assert(false, "deleted shapes left over or not deleted in compareDrawings()");
        
        if (drawingOne.mDg.drawingId != drawingTwo.mDg.drawingId ||
            drawingOne.mDg.spidCur != drawingTwo.mDg.spidCur ||
            drawingOne.mDg.csp != drawingTwo.mDg.csp)
            Debug.debug_assert(false, "dg info mismatch in compareDrawings()");
    
        compareContainers(drawingOne.mDrawingContainer, drawingTwo.mDrawingContainer);
    }
    
    
    static void compareContainers(EscherContainer containerOne, EscherContainer containerTwo) {
        
        int c;
        
        if (containerOne.msofbt != containerTwo.msofbt)
            Debug.debug_assert(false, "container type mismatch in compareContainers()");

        if (containerOne.offset != containerTwo.offset)
            Debug.debug_assert(false, "container offset mismatch in compareContainers()");

        if (containerOne.length != containerTwo.length)
            Debug.debug_assert(false, "container length mismatch in compareContainers()");
        
        if (containerOne.objectId != containerTwo.objectId)
            Debug.debug_assert(false, "object id mismatch in compareContainers()");
        
        if (containerOne.activeChild != 0  ||
            containerTwo.activeChild != 0)
            Debug.debug_assert(false, "bad active child in compareContainers()");
        
        // editedLength is zeroed by saveEditedContainerLength after each write, so any nonzero
        // value means finishWrite did not run.
        if (containerOne.editedLength != 0  ||
            containerTwo.editedLength != 0)
            Debug.debug_assert(false, "writer length not cleared after save in compareContainers()");
     
        if (containerOne.parent != null && containerTwo.parent != null) {

            if (containerOne.parent.msofbt != containerTwo.parent.msofbt)
                Debug.debug_assert(false, "parent type mismatch in compareContainers()");
            
        } else if (containerOne.parent != null || containerTwo.parent != null) {
            
            Debug.debug_assert(false, "parent existence mismatch in compareContainers()");
        }
        
        if (containerOne.children.length != containerTwo.children.length)
            Debug.debug_assert(false, "child mismatch in compareContainers()");

        for (c = 0; c < containerOne.children.length; c++) {
            compareContainers(containerOne.children[c], containerTwo.children[c]);
        }
    }
    
    
    
    /*---------------------------------------------------------------------------
     * B U I L T - I N   D A T A   S T R U C T U R E S :
     *--------------------------------------------------------------------------*/
    
    // cached shape property structure
    private static class Shape implements Comparator {
        
        // shape edit flags
        static final int SHAPE_FLAG_SAVED  = 0x0001;
        static final int SHAPE_FLAG_NEW    = 0x0002;
        static final int SHAPE_FLAG_COPIED = 0x0004;
        
        static final int SUSPEND_STATE_NONE  = 0x00000000;
        static final int SUSPEND_STATE_DATA  = 0x00000001;
        static final int SUSPEND_STATE_TEXT  = 0x00000002;
        static final int SUSPEND_STATE_CHART = 0x00000003;
        
        int clientObjectType;
        int clientObjectId;
        int clientTextOffset;
        int noteRecOffset;
        int noteRecRow;
        int noteRecColumn;
        boolean noteRecIsVisible;
        int leftCellPixelOffset;
        int topCellPixelOffset;
        int rightCellPixelOffset;
        int bottomCellPixelOffset;
        Rect absLocation;
        int flags;
        int suspendState;
        EscherContainer parentContainer;
        
        Shape () {
            flags = 0;
            suspendState = SUSPEND_STATE_NONE;
        }

        boolean isAdded () {
            return ((flags & SHAPE_FLAG_NEW) != 0);
        }
        
        boolean isCopied () {
            return ((flags & SHAPE_FLAG_COPIED) != 0);
        }
        
        boolean isSaved () {
            return ((flags & SHAPE_FLAG_SAVED) != 0);
        }
        
        // a comment (object type 25) that was not saved is deleted
        boolean isDeleted() {
            return ((clientObjectType == 25) && ((flags & SHAPE_FLAG_SAVED)==0));
        }
        
        public int compare(Object left, Object right) {
            
            Shape s1 = (Shape)left;
            Shape s2 = (Shape)right;
            
            return ((s1.clientObjectId < s2.clientObjectId)? -1 : ((s1.clientObjectId > s2.clientObjectId)? 1 : 0));
        }
    }
    
    
    private static class EscherContainer {
        int msofbt;
        int offset;
        int length;
        int editedLength;
        int activeChild;
        int objectId;
        EscherContainer parent = null;
        EscherContainer[] children = new EscherContainer[0];
        
        EscherContainer(EscherContainer parent, int msofbt, int offset, int length) {
            this.msofbt = msofbt;
            this.offset = offset;
            this.length = length;
            this.parent = parent;
        }
    }
    
}
