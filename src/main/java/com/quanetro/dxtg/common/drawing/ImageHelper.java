package com.quanetro.dxtg.common.drawing;

import java.io.InputStream;

public interface ImageHelper {
	
	public static final int GRAPHIC_TYPE_WMF = 1;
	public static final int GRAPHIC_TYPE_EMF = 2;
	public static final int GRAPHIC_TYPE_JPEG = 3;
	public static final int GRAPHIC_TYPE_PICT = 4;
	public static final int GRAPHIC_TYPE_PNG = 5;
	public static final int GRAPHIC_TYPE_DIB = 6;
	public static final int GRAPHIC_TYPE_GIF = 7;
	public static final int GRAPHIC_TYPE_2007 = 8;
	
	/**
	 * Mutable description of one picture, reused between images through reset().
	 */
	public static class GraphicInfo
	{
		public boolean flipHorizontal;
		public int[] imageData;
		public int stride;
		public int graphicType;
		public int graphicSize;
		public InputStream istream;
		public int width;
		public int height;
		public int cropFromLeft;
		public int cropFromRight;
		public int cropFromBottom;
		public int cropFromTop;
		public int actualImageWidth;
		public int actualImageHeight;
		public boolean flipVertical;
		public boolean isFillPattern;
		public int color;
		public int backColor;
		public boolean transparentColorSet;
		public int transparentColor;

		// Size the image is scaled to, when set.
		public boolean scaledSizeSet;
		public int scaledWidth;
		public int scaledHeight;
		
		/**
		 * Calls reset() so a new instance starts with the same values a reset one has, including a
		 * graphicSize of -1.
		 */
		public GraphicInfo() {
			reset();
		}
		
		/**
		 * Leaves flipHorizontal, flipVertical, actualImageWidth and actualImageHeight untouched,
		 * so a reused instance keeps them from the previous image unless the caller sets them
		 * again.
		 */
		public void reset() {
			graphicType = 0;
			graphicSize = -1;
			istream = null;
			width = 0;
			height = 0;
			cropFromLeft = 0;
			cropFromRight = 0;
			cropFromBottom = 0;
			cropFromTop = 0;
			isFillPattern = false;
			color = 0;
			backColor = 0;
			transparentColor = 0;
			transparentColorSet = false;
			scaledSizeSet = false;
			scaledWidth = 0;
			scaledHeight = 0;
			stride = 0;
			imageData = null;
		}
	}
	
	/** Render the image described by the given graphic info.
	 * @param graphicInfo the image description and its input data
	 */
	public void renderImage(GraphicInfo graphicInfo);

	/**
	 * Return the amount of heap memory in bytes required to create and hold the returned
	 * image.  This data can be used, say, to decide the maximum number of images to
	 * display based upon how much heap memory is available.
	 */
	public int getMemoryRequirement();

}
