/*
 * Holds a Word document-properties block as raw bytes and moves selected fields between those
 * bytes and a WordToGoFile. The bytes arrive either through load, which copies a parsed buffer, or
 * through createDefault, which builds a zeroed 500-byte block with fixed field values, registers
 * it in the FIB and then calls load. finalizeThis records the current byte length in the FIB, and
 * save writes the bytes out unchanged. translateDocProperties reads footnote, endnote, hidden-text
 * and revision fields, and enableTrackChanges rewrites one bit in place. Every method except
 * translateDocProperties needs load or createDefault to have run first, because it dereferences
 * mData.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;

class Dop
{

    /**
     * FIB given at construction; only finalizeThis uses it, while createDefault works on the FIB
     * passed to it.
     */
    private Word97Fib mFib;

    /**
     * Property bytes; null until load or createDefault runs.
     */
    private DataBuffer mData;

    /**
     * Length of the default block; the highest field written, two bytes at offset 494, ends inside
     * it.
     */
    private static final int DOP_SIZE = 500;

    /**
     * Clears the two low bits, so shifting right by 2 gives the start-at number: (0x0004 & 0xFFFC)
     * >> 2 = 1.
     */
    private static final int DOP_FNDEND_STARTAT_MASK = 0xFFFC;
    private static final int DOP_FPAG_HIDDEN_MASK = 0x0004;
    private static final int DOP_REV_MARKING_MASK = 0x8000;

    private static final int DOP_OFFSET_FFACINGPAGES = 0;
    private static final int DOP_OFFSET_RNCFTN =  2;
    private static final int DOP_OFFSET_FOUTLINEDIRTYSAVE = 4;
    private static final int DOP_OFFSET_FONLYMACPICS = 5;
    private static final int DOP_OFFSET_FBACKUP = 6;
    private static final int DOP_OFFSET_SUPPRESSTOPSPACING = 7;
    private static final int DOP_OFFSET_DXATAB = 10;
    private static final int DOP_OFFSET_HOTZ = 14;
    private static final int DOP_OFFSET_NREVISION = 32;
    private static final int DOP_OFFSET_WVKSAVED = 82;
    private static final int DOP_OFFSET_RNCEDN = 52;
    private static final int DOP_OFFSET_EPC = 54;
    private static final int DOP_OFFSET_DOGRID = 400;
    private static final int DOP_OFFSET_LVL = 410;
    private static final int DOP_OFFSET_NFCFTNREF = 492;
    private static final int DOP_OFFSET_NFCEDNREF = 494;

    Dop( Word97Fib fib )
    {
        mFib = fib;
    }

    void load( DataBuffer parseData )
            throws EOFException
    {
        // Writes the bytes into a new buffer rather than keeping parseData, starting at its array
        // start and covering getLength bytes.
        mData = new DataBuffer( false );
        mData.write( parseData.getArray(),
                     parseData.getArrayStart(), parseData.getLength() );
    }

    void createDefault( Word97Fib fib ) throws IOException
    {
        DataBuffer data = new DataBuffer( DOP_SIZE, false );

        // Sets the length first and then zeroes, so every field not written below reads as 0.
        data.setLength( DOP_SIZE );
        data.zero();

        byte fpc = 0x02;
        fpc |= 0x20;
        data.setPosition( DOP_OFFSET_FFACINGPAGES );
        data.writeByte( fpc );

        // The low two bits stay 0 and the start-at bits give 1, which translateDocProperties
        // reports as footnoteStartAtValue.
        short rncFtn = (short)( 0x0000 | 0x0004 );
        data.setPosition( DOP_OFFSET_RNCFTN );
        data.writeShort( rncFtn );

        byte fOutlineDirtySave = ( 0x01 | 0x30 );
        data.setPosition( DOP_OFFSET_FOUTLINEDIRTYSAVE );
        data.writeByte( fOutlineDirtySave );

        byte fOnlyMacPics = 0x08;
        data.setPosition( DOP_OFFSET_FONLYMACPICS );
        data.writeByte( fOnlyMacPics );

        byte fBackup = ( 0x04 | 0x08 );
        data.setPosition( DOP_OFFSET_FBACKUP );
        data.writeByte( fBackup );

        byte fPagSuppressTopSpacing = 0;

        fPagSuppressTopSpacing |= ( 0x08 | 0x10 );

        data.setPosition( DOP_OFFSET_SUPPRESSTOPSPACING );
        data.writeByte( fPagSuppressTopSpacing );

        short dxaTab = 720;
        data.setPosition( DOP_OFFSET_DXATAB );
        data.writeShort( dxaTab );

        short dxaHotZ = 360;
        data.setPosition( DOP_OFFSET_HOTZ );
        data.writeShort( dxaHotZ );

        short nRevision = 1;
        data.setPosition( DOP_OFFSET_NREVISION );
        data.writeShort( nRevision );

        short rncEdn = (short)( 0x0000 | 0x0004 );
        data.setPosition( DOP_OFFSET_RNCEDN );
        data.writeShort( rncEdn );

        short epc = ( 0x0003 | 0x1000 );
        data.setPosition( DOP_OFFSET_EPC );
        data.writeShort( epc );

        short wvkSaved = ( 0x0001 | 0x0320 );
        data.setPosition( DOP_OFFSET_WVKSAVED );
        data.writeShort( wvkSaved );

        // These five shorts are written back to back, covering offsets 400 to 409, so the lvl
        // field at 410 follows directly.
        short xaGrid = 0x708;
        short yaGrid = 0x5A0;
        short dxaGrid = 0xB4;
        short dyaGrid = 0xB4;
        short dyGridDisplay =
                ( 0x0001 |
                  0x0080 |
                  0x0100 );
        // 0x8000 is out of range for a short initializer, so it is added with |=, whose implicit
        // narrowing makes the value negative.
        dyGridDisplay |= 0x8000;
        data.setPosition( DOP_OFFSET_DOGRID );
        data.writeShort( xaGrid );
        data.writeShort( yaGrid );
        data.writeShort( dxaGrid );
        data.writeShort( dyaGrid );
        data.writeShort( dyGridDisplay );

        short lvl = ( 0x0012 |
                      0x1000 |
                      0x2000 );
        data.setPosition( DOP_OFFSET_LVL );
        data.writeShort( lvl );

        short nfcFtn = 0;
        data.setPosition( DOP_OFFSET_NFCFTNREF );
        data.writeShort( nfcFtn );

        short nfcEdn = 2;
        data.setPosition( DOP_OFFSET_NFCEDNREF );
        data.writeShort( nfcEdn );

        // Registers the DOP entry with length 500, then load copies the block into mData so the
        // rest of the class treats it like parsed data.
        fib.addDataEntry( Fib.DOP );
        fib.setDataLength( Fib.DOP, data.getLength() );
        load( data );
    }

    void finalizeThis() throws EOFException
    {
        // Keeps the FIB length entry equal to the current size of mData.
        mFib.setDataLength( Fib.DOP,
                            mData.getLength() );
    }

    void save( DataBuffer saveData )
    {
        saveData.write( mData.getArray(),
                        mData.getArrayStart(),
                        mData.getLength() );
    }

    /**
     * Transfers values from the internal data to the document properties
     * of a WordToGoFile.
     *
     * @param file file whose document properties are filled in
     */
    void translateDocProperties( WordToGoFile file )
            throws EOFException
    {
        // Returns with the properties untouched when neither load nor createDefault has run.
        if( mData == null )
        {
            return;
        }
        mData.setPosition( DOP_OFFSET_NFCFTNREF);
        file.mDocumentProperties.footnoteFormatType = mData.readShort();

        mData.setPosition( DOP_OFFSET_RNCFTN );
        file.mDocumentProperties.footnoteStartAtValue =
                ( mData.readShort() & DOP_FNDEND_STARTAT_MASK )  >> 2;

        mData.setPosition( DOP_OFFSET_NFCEDNREF);
        file.mDocumentProperties.endnoteFormatType = mData.readShort();

        mData.setPosition( DOP_OFFSET_RNCEDN );
        file.mDocumentProperties.endnoteStartAtValue =
                ( mData.readShort() & DOP_FNDEND_STARTAT_MASK )  >> 2;

        mData.setPosition( DOP_OFFSET_FBACKUP );
        // Reads a short at offset 6 and tests bit 0x0004.
        file.mDocumentProperties.displayHiddenText =
                ( mData.readShort() & DOP_FPAG_HIDDEN_MASK ) != 0;

        mData.setPosition( DOP_OFFSET_FOUTLINEDIRTYSAVE );
        file.mDocumentProperties.trackRevisions =
                ( mData.readShort() & DOP_REV_MARKING_MASK ) != 0;
    }

    /**
     * Toggles the revision marking.
     *
     */
    void enableTrackChanges( boolean enable ) throws EOFException
    {
        mData.setPosition( DOP_OFFSET_FOUTLINEDIRTYSAVE );
        // Reads the value unsigned, so the int holds 0 to 0xFFFF and setting bit 15 keeps it
        // positive.
        int fRevMarking = mData.readUnsignedShort();
        if( enable )
        {
            fRevMarking |= DOP_REV_MARKING_MASK;
        }
        else
        {
            // XOR with all ones gives 0xFFFF7FFF, which clears only bit 15.
            fRevMarking &= ( DOP_REV_MARKING_MASK ^ 0xFFFFFFFF );
        }
        // Moves back because the read advanced the position by two bytes.
        mData.setPosition( DOP_OFFSET_FOUTLINEDIRTYSAVE );
        mData.writeShort( fRevMarking );
    }
}
