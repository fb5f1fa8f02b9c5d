/*
 * Parses a CLX block into two parts: the leading grpprl entries, kept as raw bytes so a piece
 * descriptor's prm can look them up, and a PieceTable built from the bytes after the piece-table
 * type marker. load, whether called directly or through createDefault, must run before the other
 * methods, since they read mData, mPieceTable and mClxGrpprlInfoSize. save writes only the type
 * marker and the piece table, and finalizeThis sets the Fib's CLX length to match, so the grpprl
 * prefix is not written back.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;
import java.io.IOException;

class Clx
{
	private static final int CLX_TYPE_GRPPRL = 1;
	private static final int CLX_TYPE_PIECE_TABLE = 2;
	
	/**
	 * A prm holds one of two things: a grpprl index (bit 0 set, index in bits 1-15), or a single
	 * sprm index in bits 1-7 with its one-byte value in bits 8-15.
	 */
	private static final int PRM_FCOMPLEX_MASK = 0x0001;
	private static final int PRM_ISPRM_MASK = 0x00FE;
	private static final int PRM_ISPRM_SHIFT = 1;
	private static final int PRM_VAL_MASK = 0xFF00;
	private static final int PRM_VAL_SHIFT = 8;
	private static final int PRM_IGRPPRL_MASK = 0xFFFE;
	private static final int PRM_IGRPPRL_SHIFT = 1;

	private DataBuffer mData;
	/**
	 * Byte count of the grpprl entries before the piece-table marker, which is also the marker's
	 * offset within the CLX.
	 */
	private int mClxGrpprlInfoSize;
	private PieceTable mPieceTable;
	private	Word97Fib mFib;
	
	Clx( Word97Fib fib )
	{
		mFib = fib;
	}
	
	void load( DataBuffer parseData ) throws EOFException
	{
		//setup variables
		int clxLength = parseData.getLength();
		
		if( clxLength <= 0 )
		{
			throw new WordToGoException( WordToGoErrors.MISSING_CLX );
		}

		byte clxType;
		int grpprlLen;
		parseData.setPosition( 0 );

		while( parseData.getPosition() < clxLength )
		{
			clxType = parseData.readByte();
			if( clxType == CLX_TYPE_GRPPRL )
			{
				grpprlLen = parseData.readUnsignedShort();
				// Rejects an entry whose declared length runs past the end of the CLX, before
				// skipping over it.
				if( grpprlLen > clxLength - parseData.getPosition() )
				{
					throw new WordToGoException( -1005 );
				}
				parseData.skipBytes( grpprlLen );
			}
			else if( clxType == CLX_TYPE_PIECE_TABLE )
			{
				mClxGrpprlInfoSize = parseData.getPosition() - 1;
				break;
			}
			else
			{
				throw new WordToGoException( WordToGoErrors.UNKNOWN_CLX_TYPE );
			}
		}
		
		mData = new DataBuffer( mClxGrpprlInfoSize, false );
		parseData.setPosition( 0 );
		mData.write( parseData, mClxGrpprlInfoSize );
        
        // Skips the type byte so the PieceTable starts at its own length field; the Fib length is
        // then cut by the prefix size, because the prefix is now held separately in mData.
        parseData.setPosition( mClxGrpprlInfoSize + 1 );
        mPieceTable = new PieceTable( parseData );
        mFib.setDataLength( Fib.CLX, 
        					mFib.getDataLength( Fib.CLX ) - mClxGrpprlInfoSize );
	}
	
	void createDefault() throws IOException
	{
		DataBuffer data = new DataBuffer( false );
		// 0x10 covers two 4-byte character positions (0 and the main-domain text count) plus one
		// 8-byte piece descriptor: 4 + 4 + 2 + 4 + 2 = 16.
		int pieceTableLen = 0x10;
		int flags = 0x40;

		data.writeByte( CLX_TYPE_PIECE_TABLE );
		data.writeInt( pieceTableLen );
		data.writeInt( 0 );
		data.writeInt( mFib.getDomainTextCount( Fib.MAIN_DOMAIN ) );
		data.writeShort( flags );
		data.writeInt( 0x40001000 ); //piece descriptor, fc
		data.writeShort( 0 ); //piece descriptor, prm
		
		// The entry is registered with the full 21-byte length; load then reduces it by the grpprl
		// prefix, which is 0 bytes here.
		mFib.addDataEntry( Fib.CLX );
		mFib.setDataLength( Fib.CLX, data.getLength() );
		
		load( data );
	}
	
	void finalizeThis()
	{
		mFib.setDataLength( Fib.CLX, mPieceTable.getSize() + 1 ); //+1 for CLX_TYPE_PIECE_TABLE
	}
	
	void save( DataBuffer saveData )
	{
		saveData.writeByte( CLX_TYPE_PIECE_TABLE );
		mPieceTable.save( saveData );
	}
	
	PieceTable getPieceTable()
	{
		return mPieceTable;
	}
	
	int getFastSaveFormattingSize()
	{
		return mClxGrpprlInfoSize;
	}
	
	void getGrpprlFromPrm( short prm, DataBuffer grpprl )  throws EOFException
	{
		// Example: prm 0x0007 has bit 0 set and selects grpprl index 3; prm 0x1234 has it clear
		// and gives sprm index 26 with value 0x12.
		if( (prm & PRM_FCOMPLEX_MASK) != 0 )
		{
			//grpprl pangs in the clx
			int grpprlIndex = (prm & PRM_IGRPPRL_MASK) >> PRM_IGRPPRL_SHIFT;
			findGrpprlInClx( grpprlIndex, grpprl );
		}
		else
		{
			int sprmIndex = (prm & PRM_ISPRM_MASK) >> PRM_ISPRM_SHIFT;
			int value = (prm & PRM_VAL_MASK) >> PRM_VAL_SHIFT;
			SprmUtils.convertGrpprlInRgsprm( sprmIndex, value, grpprl );
		}
	}
	
	private void findGrpprlInClx( int grpprlIndex, DataBuffer grpprl )  throws EOFException
	{
		int currentIndex = 0;
		int clxType;
		int grpprlLen;
		int dataLen = mData.getLength(); //cached length of mData
		
		grpprl.setLength( 0 );
		mData.setPosition( 0 );
		
		while( mData.getPosition() < dataLen ) //using cached data length
		{
			// Entries are counted in order from zero, and the walk stops at the piece-table
			// marker, which ends the stored prefix.
			clxType = mData.readUnsignedByte();
			if( clxType == CLX_TYPE_GRPPRL )
			{
				grpprlLen = mData.readUnsignedShort();

				if( currentIndex == grpprlIndex )
				{
					grpprl.write( mData, grpprlLen );
					break;
				}
				
				currentIndex++;
				mData.skipBytes( grpprlLen );
			}
			else if( clxType == CLX_TYPE_PIECE_TABLE )
			{
				break;
			}
			else
			{
				throw new WordToGoException( WordToGoErrors.UNKNOWN_CLX_TYPE );
			}
		}
		
		// A missing index and a matching entry of length zero both leave grpprl empty and raise
		// the same error.
		if( grpprl.getLength() == 0 )
		{
			throw new WordToGoException( WordToGoErrors.MISSING_CLX_GRPPRL );
		}
	}
	
	void verifyDataIntegrity( int maxFC ) throws EOFException
	{
		mPieceTable.verifyDataIntegrity( mFib.getDocumentTextCount(), maxFC );
	}
}
