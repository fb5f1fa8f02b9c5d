/*
 * Reads fixed 16-byte graphic records by index from the inherited mData buffer. Each record holds
 * an int id at byte 0, an int type at byte 4, and width and height ints at bytes 8 and 12. Every
 * getter seeks to index * 16 plus the field offset, and a read past the end is rethrown as a
 * WordToGoException.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.XYDimension;

import java.io.EOFException;

class GraphicsPlex extends WordToGoPointPlex
{
    int getGraphicType(final int index) {
        final int graphicPos = index * 16 + 4;
        try {
            this.mData.setPosition(graphicPos);
            return this.mData.readInt();
        }
        catch (EOFException e) {
            throw new WordToGoException(e);
        }
    }
    
    int getGraphicId(final int index) {
        final int graphicPos = index * 16;
        try {
            this.mData.setPosition(graphicPos);
            return this.mData.readInt();
        }
        catch (EOFException e) {
            throw new WordToGoException(e);
        }
    }
    
    /**
     * Fills the caller's dim in place; the two reads run back to back, so the height comes from
     * byte 12.
     */
    void getDimensions(final int index, final XYDimension dim) {
        final int dimensionsPos = index * 16 + 8;
        try {
            this.mData.setPosition(dimensionsPos);
            dim.width = this.mData.readInt();
            dim.height = this.mData.readInt();
        }
        catch (EOFException e) {
            throw new WordToGoException(e);
        }
    }
    
    /**
     * Reads the same id field at offset 0 as getGraphicId.
     */
    int getGraphicID(final int index) {
        final int graphicIDPos = index * 16;
        try {
            this.mData.setPosition(graphicIDPos);
            return this.mData.readInt();
        }
        catch (EOFException e) {
            throw new WordToGoException(e);
        }
    }
}
