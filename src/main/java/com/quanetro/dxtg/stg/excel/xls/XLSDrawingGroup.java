package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.SheetToGoErrors;
import com.quanetro.dxtg.stg.SheetToGoException;

class XLSDrawingGroup {
	//----------------------------------------
	// Constants
	//----------------------------------------
	private final static int msofbtDggContainer	= 0xF000;
	private final static int msofbtDgg			= 0xF006;

	//----------------------------------------
	// Public member functions
	//----------------------------------------
	void parseMSODRAWINGGROUP( DDataBuffer recBuffer, int recLen ) {
		// Examine the record for DrawingGroup data.
		// This function handles this data in three parts:

		// part 1; initial container+atom
		if (mParsePosition == 0) {
			int fbt1 = (recBuffer.readInt() >> 16) & 0xffff;	// record type of the container
			int cb1  = recBuffer.readInt();					// length of the container
			int fbt2 = (recBuffer.readInt() >> 16) & 0xffff;	// record type of the dgg atom
			int cb2  = recBuffer.readInt();					// length of this atom

			if (fbt1 != msofbtDggContainer || fbt2 != msofbtDgg) {
				throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );
			}

			mDggContainerEnd = 8+cb1;			// absolute position of end of Dgg container
			mDggAtomEnd = (8+8) + cb2;			// absolute position of end of Dgg atom
			storeMsofbtDggInformation( recBuffer, recLen-(8+8), cb2 );

			mParsePosition += recLen;
		}

		// part 2; continuation of atom
		else if (mParsePosition < mDggAtomEnd) {
			storeContinuedMsofbtDggInformation( recBuffer, recLen, mDggAtomEnd-mParsePosition);

			mParsePosition += recLen;
		}

		// part 3; garbage after end
		else {
			mParsePosition += recLen;
		}
	}
	
	void writeMSODRAWINGGROUP( DDataBuffer sourceRecBuffer, int sourceRecLen, DDataBuffer destRecBuffer, int overflowPoint, OverflowBuffers overflowBuffers ) {
		/*
		 Cluster information is maintained internally while parsing. On write, the headers are
		 copied with adjusted lengths, the clusters are written from the internal tables, and any
		 added clusters are appended, spilling into overflow buffers when the record is full.
		 */

		int originalSourcePos = sourceRecBuffer.getPosition();	// remember, so we can calculate something later
		int editedDggAtomLength;
		int originalDggALength;
		int sizeDiff;
		int parsedSourceBytes;
		int remainingSourceBytes;

		if (mParsePosition == 0) {
			// Record modifications must be written in place:
			// - length of dggContainer
			// - length of dggContainer's dgg record

			// The size of any information we're adding is <size-of-cluster>*<number-of-clusters-being-added>
			editedDggAtomLength = (mDgg.dgid.length * 8) + 16;

			sourceRecBuffer.skipBytes( 4 );		// skip past MSONVerInst etc
			sourceRecBuffer.readInt();			// skip past our size field
			sourceRecBuffer.skipBytes( 4 );		// skip past MSONVerInst etc
			originalDggALength = sourceRecBuffer.readInt();	// read the original dgg atom length

			sizeDiff = editedDggAtomLength - originalDggALength;
			if (sizeDiff < 0)
				throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );
			
			sourceRecBuffer.setPosition( originalSourcePos );
			destRecBuffer.writeInt( sourceRecBuffer.readInt() );						// copy
			destRecBuffer.writeInt( sourceRecBuffer.readInt() + sizeDiff);	// length of dggContainer -- modified
			destRecBuffer.writeInt( sourceRecBuffer.readInt() );						// copy
			destRecBuffer.writeInt( sourceRecBuffer.readInt() + sizeDiff);	// length of dgg -- modified
			writeMsofbtDggUpdates( sourceRecBuffer, destRecBuffer, sourceRecLen-(8+8), originalDggALength );

			if (mWrittenClusters == mParsedClusters) {	// all original clusters are written; append any added cluster(s)
				writeMsofbtDggAdditions( destRecBuffer, overflowPoint, overflowBuffers );
			}

			// copy any remaining source to our output
			parsedSourceBytes = sourceRecBuffer.getPosition() - originalSourcePos;	// work out how much has been read
			remainingSourceBytes = sourceRecLen - parsedSourceBytes;				// how much is remaining
			if (mWrittenClusters > mParsedClusters) {	// clusters were added, so the rest goes into another, overflow buffer
				overflowBuffers.array = (DDataBuffer[]) Arrays.add(overflowBuffers.array, new DDataBuffer(false), true);
				DDataBuffer destRecBuffer1 = overflowBuffers.array[overflowBuffers.array.length-1];

				destRecBuffer1.write( sourceRecBuffer, remainingSourceBytes );
			}
			else
				destRecBuffer.write( sourceRecBuffer, remainingSourceBytes );

			mParsePosition += sourceRecLen;
		}

		// part 2; continuation of atom
		else if (mParsePosition < mDggAtomEnd) {
			writeContinuedMsofbtDggUpdates( sourceRecBuffer, destRecBuffer, sourceRecLen, mDggAtomEnd-mParsePosition);

			if (mWrittenClusters == mParsedClusters) {	// all original clusters are written; append any added cluster(s)
				writeMsofbtDggAdditions( destRecBuffer, overflowPoint, overflowBuffers );
			}

			// copy any remaining source to our output
			parsedSourceBytes = sourceRecBuffer.getPosition() - originalSourcePos;	// work out how much has been read
			remainingSourceBytes = sourceRecLen - parsedSourceBytes;				// how much is remaining
			if (mWrittenClusters > mParsedClusters) {	// clusters were added, so the rest goes into another, overflow buffer
				overflowBuffers.array = (DDataBuffer[]) Arrays.add(overflowBuffers.array, new DDataBuffer(false), true);
				DDataBuffer destRecBuffer1 = overflowBuffers.array[overflowBuffers.array.length-1];

				destRecBuffer1.write( sourceRecBuffer, remainingSourceBytes );
			}
			else
				destRecBuffer.write( sourceRecBuffer, remainingSourceBytes );

			mParsePosition += sourceRecLen;
		}

		// part 3; garbage after end
		else {
			destRecBuffer.write( sourceRecBuffer, sourceRecLen );	// copy
			mParsePosition += sourceRecLen;
		}
	}

	//----------------------------------------
	// Package level functions
	//----------------------------------------
	void addDrawing( XLSDrawing drawing ) {
		// Adding a drawing:
		//  - add a cluster to the per-drawing lists (dgid[] and cspidCur[])
		//  - increase cidcl by the number of clusters we are adding
		//  - increase cdgSaved by the number of drawings we are adding
		//  - assign the new drawing id to the drawing

		// find largest drawing id
		int clusterIndex;
		int numDrawGroups = mDgg.dgid.length;
		int largestDrawingId = 0;

		for (clusterIndex=0; clusterIndex<numDrawGroups; ++clusterIndex)
			if (mDgg.dgid[clusterIndex] > largestDrawingId)
				largestDrawingId = mDgg.dgid[clusterIndex];
		++largestDrawingId;		// the new drawing's id is 1 greater than the previous largest

		++mDgg.cdgSaved;
		++mDgg.cidcl;
		mDgg.dgid = Arrays.add( mDgg.dgid, largestDrawingId, true);	// true -> add to end of array
		mDgg.cspidCur = Arrays.add( mDgg.cspidCur, 0, true);		// true -> add to end of array

		// now add new drawing information
		MsofbtDgInfo dg = drawing.getMsofbtDgInfo();

		dg.drawingId = largestDrawingId;
	}

	void removeDrawing( XLSDrawing drawing ) {
		MsofbtDgInfo dg = drawing.getMsofbtDgInfo();
		int shapesOnDrawing = dg.csp;

		if (mDgg.cspSaved >= shapesOnDrawing)
			mDgg.cspSaved -= shapesOnDrawing;
		
		if (mDgg.cdgSaved >= 1)
			--mDgg.cdgSaved;

		// find the drawing's cluster and zero out its id
		int numClusters = mDgg.dgid.length;

		for (int clusterIndex=0; clusterIndex<numClusters; ++clusterIndex)
			if (mDgg.dgid[clusterIndex] == dg.drawingId)
				mDgg.dgid[clusterIndex] = 0;
	}
	
	boolean isSuspended() {		// true if (some) parsing has been done and more remains
		return (mParsePosition < mDggContainerEnd);
	}
	
	boolean isValid() {
		if (mParsePosition != mDggContainerEnd)
			return false;
		
		if (mParsedClusters != mDgg.cidcl-1)
			return false;
		
		return true;
	}
		
	void prepareForWrite() {
		mWrittenClusters = 0;
		mParsePosition = 0;
	}
	
	void finishWrite() {
		int addedClusters = (mWrittenClusters - mParsedClusters);
		int deltaClusters = addedClusters*8;
		mDggAtomEnd += deltaClusters;
		mDggContainerEnd += deltaClusters;
		
		mParsedClusters += addedClusters;	// now equal to mWrittenClusters
		mWrittenClusters = 0;
		mParsePosition = 0;
	}
	
	MsofbtDggInfo getMsofbtDggInfo() {
		return mDgg;
	}
	
	//----------------------------------------
	// Private (internal) functions
	//----------------------------------------
	private void storeMsofbtDggInformation( DDataBuffer recBuffer, int remainingRecordBytes, int remainingDggBytes ) {
		mDgg = new MsofbtDggInfo();

		mDgg.spidMax = recBuffer.readInt();
		mDgg.cidcl = recBuffer.readInt();
		mDgg.cspSaved = recBuffer.readInt();
		mDgg.cdgSaved = recBuffer.readInt();

		// Drawing-specific information is kept in two tables, one
		// entry per drawing.
		// We store it as two arrays, dgid and cspidCur.
		// The dgid entry for each drawing specifies the ID of that 
		// drawing.

		// The cluster table lies inside the atom, so the atom length bounds its size.
		if (mDgg.cidcl < 1 || remainingDggBytes < 16 || mDgg.cidcl-1 > (remainingDggBytes-16)/8)
			throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );

		mDgg.dgid = new int[mDgg.cidcl-1];
		mDgg.cspidCur = new int[mDgg.cidcl-1];

		int i;
		int clusterBytes = Math.min(remainingRecordBytes-16, remainingDggBytes-16);		// how much data is available for clusters in this record
		if (clusterBytes % 8 != 0)
			throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );
		
		int availableIdclCount = clusterBytes/8;
		if (availableIdclCount < 0 || availableIdclCount > mDgg.dgid.length)
			throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );
		for (i=0; i<availableIdclCount; ++i) {
			mDgg.dgid[i] = recBuffer.readInt();
			mDgg.cspidCur[i] = recBuffer.readInt();
		}

		mParsedClusters = i;
	}

	private void storeContinuedMsofbtDggInformation( DDataBuffer recBuffer, int recLen, int remainingDggBytes ) {
		int clusterBytes = Math.min(recLen, remainingDggBytes);		// how much data is available for clusters in this record
		if (clusterBytes % 8 != 0)
			throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );
		if (clusterBytes > 0 && clusterBytes/8 > mDgg.dgid.length - mParsedClusters)
			throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );
		
		while (clusterBytes > 0) {
			mDgg.dgid[mParsedClusters] = recBuffer.readInt();
			mDgg.cspidCur[mParsedClusters] = recBuffer.readInt();
			clusterBytes -= 8;
			++mParsedClusters;
		}
		
		int positionCheck = remainingDggBytes - clusterBytes;
		if (positionCheck < 0)
			throw new SheetToGoException( SheetToGoErrors.CORRUPT_DRAWING );
	}

	private void writeMsofbtDggUpdates( DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer, int remainingSourceBytes, int remainingDggBytes ) {
		destRecBuffer.writeInt( mDgg.spidMax );
		destRecBuffer.writeInt( mDgg.cidcl );
		destRecBuffer.writeInt( mDgg.cspSaved );
		destRecBuffer.writeInt( mDgg.cdgSaved );
		
		sourceRecBuffer.skipBytes( 16 );		// fast-forward past those
		
		int i;
		int clusterBytes = Math.min(remainingSourceBytes-16, remainingDggBytes-16);		// how much data is available for clusters in this record
		int availableIdclCount = clusterBytes/8;
		for (i=0; i<availableIdclCount; ++i) {
			destRecBuffer.writeInt( mDgg.dgid[i] );
			destRecBuffer.writeInt( mDgg.cspidCur[i] );
			sourceRecBuffer.skipBytes( 8 );			// fast-forward past those
		}
		
		mWrittenClusters = i;
	}
	
	private void writeContinuedMsofbtDggUpdates( DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer, int remainingSourceBytes, int remainingDggBytes ) {
		int clusterBytes = Math.min(remainingSourceBytes, remainingDggBytes);		// how much data is available for clusters in this record
		
		while (clusterBytes > 0) {
			destRecBuffer.writeInt( mDgg.dgid[mWrittenClusters] );
			destRecBuffer.writeInt( mDgg.cspidCur[mWrittenClusters] );
			sourceRecBuffer.skipBytes( 8 );			// fast-forward past those
			clusterBytes -= 8;
			++mWrittenClusters;
		}
	}

	private void writeMsofbtDggAdditions( DDataBuffer destRecBuffer, int overflowPoint, OverflowBuffers overflowBuffers ) {
		// Writes the clusters not yet written; when the current record reaches
		// the overflow point, writing continues in a new overflow buffer.

		int totalClusters = mDgg.dgid.length;
		
		while (mWrittenClusters < totalClusters) {
			if ((destRecBuffer.getPosition() == overflowPoint)) {		// ensure we won't hit end of allocated memory on this write
				overflowBuffers.array = (DDataBuffer[]) Arrays.add(overflowBuffers.array, new DDataBuffer(false), true);
				destRecBuffer = overflowBuffers.array[overflowBuffers.array.length-1];
			}
			destRecBuffer.writeInt( mDgg.dgid[mWrittenClusters] );
			destRecBuffer.writeInt( mDgg.cspidCur[mWrittenClusters] );
			++mWrittenClusters;
		}
	}

	//----------------------------------------
	// Static (global) functions
	//----------------------------------------	
	static void compareDrawingGroups( XLSDrawingGroup groupOne, XLSDrawingGroup groupTwo ) {
		if (groupOne == null && groupTwo == null)
			return;
		
		if (groupOne.mDgg.cidcl != groupTwo.mDgg.cidcl ||
				groupOne.mDgg.spidMax != groupTwo.mDgg.spidMax ||
				groupOne.mDgg.cdgSaved != groupTwo.mDgg.cdgSaved || 
				groupOne.mDgg.cspSaved != groupTwo.mDgg.cspSaved || 
				groupOne.mDgg.dgid.length != groupTwo.mDgg.dgid.length || 
				groupOne.mDgg.cspidCur.length != groupTwo.mDgg.cspidCur.length) {
			
				Debug.debug_assert(false, "dgg header mismatch in compareDrawingGroups()");
		}

		int clusterCount = groupOne.mDgg.dgid.length;
		for (int c=0; c<clusterCount; ++c) {
			if (groupOne.mDgg.dgid[c] != groupTwo.mDgg.dgid[c] ||
					groupOne.mDgg.cspidCur[c] != groupTwo.mDgg.cspidCur[c]) {
				Debug.debug_assert(false, "dgg cluster mismatch in compareDrawingGroups()");
			}
		}
		
		if (groupOne.mDggContainerEnd != groupTwo.mDggContainerEnd ||
				groupOne.mDggAtomEnd != groupTwo.mDggAtomEnd) {
			Debug.debug_assert(false, "dgg end position mismatch in compareDrawingGroups()");
		}
		if (groupOne.mParsedClusters != groupTwo.mParsedClusters)
			Debug.debug_assert(false, "different parsed cluster counts in compareDrawings()");
		if (groupOne.mWrittenClusters > 0 || groupTwo.mWrittenClusters > 0)
			Debug.debug_assert(false, "written cluster count not cleared in compareDrawings()");
	}

	//----------------------------------------
	// Private member variables
	//----------------------------------------

	// Drawing Group Atom information
	private MsofbtDggInfo mDgg;

	private int mDggContainerEnd;	// absolute stream position + 1 (end of everything)
	private int mDggAtomEnd;		// absolute stream position + 1 (end of atom)

	// Only used in parsing MSODRAWINGGROUP Record
	private int mParsedClusters;	// cluster count we have read in
	private int mParsePosition;		// absolute stream position

	// Only used in writing MSODRAWINGGROUP Record
	private int mWrittenClusters;	// cluster count we have copied-or-written
}
