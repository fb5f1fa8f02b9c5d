package com.quanetro.dxtg.wtg;

// used to store information about the location of a block 
// in the line table
final class VerticalBlockLocation
{
	// the start offset of the block
	int startOffset;
	
	// the block's starting pixel
	int startPixel;
	
	// the type of the block
	int type;
	
	
	// reset to clean state
	void reset()
	{
		// Restores the same zeroed values a new instance starts with.
		startOffset = 0;
		startPixel = 0;
		type = 0;
	}
}
