package com.quanetro.dxtg.common;

public class ColorUtils {
	public final static int BLACK 			  = 0x000000;
	public final static int WHITE			  = 0xffffff;
	public final static int RED 			  = 0xff0000;
	public final static int GREEN 			  = 0x00ff00;
	public final static int BLUE 			  = 0x0000ff;
	public final static int YELLOW 			  = 0xffff00;
	public final static int MAGENTA			  = 0xff00ff;
	public final static int CYAN			  = 0x00ffff;
	public final static int DARK_RED 		  = 0x800000;
	public final static int DARK_GREEN 		  = 0x008000;
	public final static int DARK_BLUE 		  = 0x000080;
	public final static int DARK_YELLOW 	  = 0x808000;
	public final static int DARK_CYAN 		  = 0x008080;
	public final static int LIGHT_GRAY 		  = 0xc0c0c0;
	public final static int DARK_GRAY 		  = 0x808080;
	public final static int DARK_MAGENTA 	  = 0x800080;
	
	/**
	 * 40 entries, black first and white last. Indexes from mapRGBToColorIndex on this palette stay
	 * valid only while this order stays fixed.
	 */
	private static int[] colorArray = {BLACK, 	   10040064, 	  3355392,
		13056, 	   13158, 		  DARK_BLUE,
		3355545,	   3355443, 	  DARK_RED, 	 16737792,
		DARK_YELLOW,   DARK_GREEN,	  DARK_CYAN, 	 BLUE,
		6710937, 	   DARK_GRAY, 	  RED, 			 16750848,
		10079232,	   3381606,		  3394764, 		 3368703,
		6684774,	   10066329,	  MAGENTA, 		 16763904,
		YELLOW, 	   GREEN, 		  CYAN,			 52479,
		10040166, 	   LIGHT_GRAY,    16751052,	 16764057,
		16777113, 	   13434828,	  13434879,		 10079487,
		13408767, 	   WHITE};
		
	/**
	 * Returns the array itself, not a copy, so a caller that writes to it changes the palette for
	 * everyone.
	 */
	public static int[] getColorArray() {
		return colorArray;
	}
	/**
	 * 
	 * Given an rgb value and an array of rgb values, returns the index of 
	 * the color from colorChoices that is the closest in value to rgb.
	 * @param rgb
	 * @param colorChoices
	 * @return index
	 */
	public static int mapRGBToColorIndex(int rgb, int[] colorChoices) {
					
	    int delta = 0;
	    int minDelta = Integer.MAX_VALUE;
	    int index = 0;
	    
	    // Strict < keeps the first of several equal matches. An empty array returns 0, which is
	    // not a valid index.
	    for(int i = 0; i < colorChoices.length; ++i) {
	   		delta = getRGBDelta(rgb, colorChoices[i]);
	        if (delta < minDelta)
	        {
	             minDelta = delta;
	             index = i;
	        }
	    }
		return index;
	}
	
	/**
	 * Returns a "goodness of fit" relative to the two rgb values
	 * @param rgb1
	 * @param rgb2
	 * @return 
	 *   0 is "perfect", larger values are worse matches
	 */
	private static int getRGBDelta(int rgb1, int rgb2) {
		
		// get difference between the individual components
		int r = ((rgb1 & 0x00ff0000) >> 16)  - ((rgb2 & 0x00ff0000) >> 16);
		// The masks drop the top byte, so alpha is ignored and each channel difference lies in
		// -255..255. The sum runs 0..765 before any white penalty.
		int g = ((rgb1 & 0x0000ff00) >> 8)  - ((rgb2 & 0x0000ff00) >> 8);
		int b = ((rgb1) & 0x000000ff) - ((rgb2) & 0x000000ff);
		
		// don't care if pos or neg, want nearest color
		int maxDiff = Math.abs(r) + Math.abs(g) + Math.abs(b);
		
		// penalize white unless every component is already close to it
		if (rgb2 == 0xffffff && (Math.abs(r) > 32 || Math.abs(g) > 32 || Math.abs(b) > 32))
			maxDiff += 256;

		// Example: 0xf0f0f0 against white costs 15 * 3 = 45 with no penalty, while 0xc0c0c0 costs
		// 63 * 3 + 256 = 445. The penalty only applies when rgb2 is exactly 0xffffff, so an ARGB
		// white such as 0xFFFFFFFF in colorChoices escapes it.
		return maxDiff;
	}	
}
