/*
 * Adapts the abstract CanvasManager drawing calls onto an AndroidCanvas that works in 16.16 fixed
 * point, so integer pixel arguments are shifted left by 16 and metrics are shifted right by 16 on
 * the way back. runDPITests derives twips-per-pixel, scrolling and indent metrics from the display
 * width and a measured test font at the current zoom. Embedded graphics go through drawGraphic,
 * which draws cached pixels or a placeholder and queues the stream on a background
 * GraphicRenderingThread. That thread decodes and scales the image, stores it in the shared
 * GraphicCache and broadcasts GRAPHIC_RENDER_UPDATE_MESSAGE so listeners can redraw. The cache and
 * the render queue are shared between the drawing thread and the render thread through
 * synchronized methods.
 */
package com.quanetro.dxtg.wtg.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.common.glue.IntStack;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.CanvasManager;
import com.quanetro.dxtg.wtg.DataProvider;
import com.quanetro.dxtg.wtg.GraphicRenderingMessage;
import com.quanetro.dxtg.wtg.Icon;
import com.quanetro.dxtg.wtg.WordToGo;
import com.quanetro.dxtg.wtg.WordToGoListenerDefines;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

public class AndroidCanvasManager extends CanvasManager {
	
	/**
	 * Every coordinate and size passed to this canvas is in 16.16 fixed point.
	 */
	private AndroidCanvas mCanvas = null;
	/**
	 * Resolved once in the constructor as a bold 14-point Arial sans-serif font and reused by the
	 * title bar methods.
	 */
	private Object mTitleBarFont = null;
	private ListenerManager mListenerManager = null;
	/**
	 * The cache and the render thread stay null when no listener manager is given, so every use of
	 * them checks for null first.
	 */
	private GraphicCache mGraphicCache = null;
	private GraphicRenderingThread mGraphicsThread = null;
	/**
	 * Equals 1 << 16, the 16.16 fixed-point form of 1.0, and is passed with the size to
	 * mCanvas.mul in getFont.
	 */
	private int mFontScale = 65536;
	/**
	 * Logical extent reported by getWidth and getHeight; after setExtent it can be smaller than
	 * the canvas itself.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	/**
	 * Instantiate an AndroidCanvasManager object. This object wraps an AndroidCanvas
	 * to provide drawing, font and graphic rendering support.
	 * 
	 * @param canvas The canvas to draw on.
	 * @param listenerManager Receives graphic rendering messages; if null, no graphics are rendered in the background.
	 * @param scaleFactorOutOf1000 Zoom factor, where 1000 is 100%.
	 */
	public AndroidCanvasManager(AndroidCanvas canvas, ListenerManager listenerManager, int scaleFactorOutOf1000) {
		mCanvas = canvas;
		// 14 << 16 is 14 points in fixed point.
		mTitleBarFont = mCanvas.getFont(mCanvas.getFontFamily("Arial", AndroidCanvas.FONT_HINT_SANS_SERIF, AndroidCanvas.CHARSET_LATIN), 14 << 16, AndroidCanvas.FONT_EFFECT_BOLD);
		scaleFactor = scaleFactorOutOf1000;
		// Needs mCanvas and scaleFactor already set; it also leaves the Times New Roman test font
		// selected on the canvas.
		runDPITests();
		
		if (listenerManager != null) {
			mListenerManager = listenerManager;
			
			mGraphicCache = new GraphicCache();
			// Rendered results are announced through the listener manager, which is why the thread
			// only exists when one was supplied.
			mGraphicsThread = new GraphicRenderingThread(mListenerManager, mGraphicCache);
			mGraphicsThread.setPriority(Thread.MIN_PRIORITY);
			mGraphicsThread.start();
		}
		mWidth = mCanvas.getWidth();
		mHeight = mCanvas.getHeight();
	}
	
	/**
	 * The canvas only grows: with a 800x600 canvas, setExtent(1000, 500) resizes to 1000x600,
	 * while the reported extent becomes 1000x500.
	 */
	public void setExtent(int x, int y) {
		int w = mCanvas.getWidth();
		int h = mCanvas.getHeight();
		if(w < x || h < y) {
			mCanvas.resize(Math.max(w, x), Math.max(h, y));
		}	
		mWidth = x;
		mHeight = y;
	}
	
	/**
	 * Both the cache and the queue are always asked to release data; the result is true if either
	 * of them freed anything.
	 */
	public boolean freeCacheForLMM() {
		boolean dataFreed = false;
		if (mGraphicCache != null) {
			if (mGraphicCache.freeMemoryForLMM()) {
				dataFreed = true;
			}
		}
		if (mGraphicsThread != null) {
			if (mGraphicsThread.freeMemoryForLMM()) {
				dataFreed = true;
			}
		}
		return dataFreed;
	}
	
	/**
	 * The exit flag is set first so run returns at its next check; interrupt cuts short the 500 ms
	 * idle sleep, and the loop repeats the join until the thread is no longer alive, swallowing
	 * any exception.
	 */
	public void stopThreads() {
		if (mGraphicsThread != null) {
			mGraphicsThread.stopThis();
			while (mGraphicsThread.isAlive()) {
				try {
					mGraphicsThread.interrupt();
					mGraphicsThread.join();
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Cached images were scaled for the old zoom, so the metrics are recomputed and both the cache
	 * and the pending queue are dropped.
	 */
	public void setZoom(int scale) {
		scaleFactor = scale;
		runDPITests();
		clearGraphicCache();
	}

	/**
	 * mimicWidth is 8640 twips, six inches at 1440 twips per inch. Example with a 480-pixel
	 * display at zoom 1000: the test font is 12 points; if 'W' is 12 pixels wide, 40 fit per line,
	 * so textTwipsPerPixel = 40*8640/(45*480) = 16, screenTwipsPerPixel = max(8640/480, 16) = 18,
	 * minNonIndentPixels = 1440/18 = 80 and defaultTabStop = 720/18 = 40.
	 */
	private void runDPITests()
	{
		int mimicWidth = 8640;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		ToGoActivity.context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int displayWidth = displayMetrics.widthPixels;
		
		// See how many pixels it takes the device to draw a char(or a large character like W) @ 12pt. 
		int fontHeight = (scaleFactor * 12)/1000;
		// The scaled size is floored at minFontHeight so small zooms still yield a measurable
		// font.
		fontHeight = Math.max(minFontHeight, fontHeight);
		mCanvas.setFont("Times New Roman", AndroidCanvas.FONT_HINT_SERIF, AndroidCanvas.CHARSET_LATIN, fontHeight << 16, 0);
		// The additions bind before >>, so the summed fixed-point line height is shifted once into
		// whole pixels.
		fontHeight = mCanvas.getAscent() + mCanvas.getDescent() + mCanvas.getLeading() >> 16;
		int widthOfW = mCanvas.getAdvance('W') >> 16;
		int numWsPerDeviceLine = displayWidth / widthOfW;
		
		lineScrollAmount = fontHeight;
		textTwipsPerPixel = (numWsPerDeviceLine * mimicWidth)/(45 * displayWidth);
		tableTwipsPerPixel = textTwipsPerPixel;
		screenTwipsPerPixel = Math.max( mimicWidth / displayWidth, tableTwipsPerPixel );
		minNonIndentPixels = 1440 / screenTwipsPerPixel; // 1.0 inch indent
		lineThickness = 1;
		breakLineHeight = fontHeight;
		defaultTabStop =  720 / screenTwipsPerPixel; // equivalent to 0.5 inch
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	/**
	 * The metric getters drop the 16 fractional bits, giving whole pixels from the currently
	 * selected font.
	 */
	public int getDescent() {
		return mCanvas.getDescent() >> 16;
	}
	
	public int getAscent() {
		return mCanvas.getAscent() >> 16;
	}
	
	public int getLeading() {
		return mCanvas.getLeading() >> 16;
	}
	
	/**
	 * Fill and stroke get the same colour, so a following fillRect or drawRect both use it.
	 */
	public void setColor(int argb) {
		mCanvas.setFillColor(argb);
		mCanvas.setStrokeColor(argb);		
	}
	
	public void setGlobalAlpha(int alpha) {
		mCanvas.setGlobalAlpha(alpha);
	}
	
	/**
	 * Only this overload passes the size through mFontScale; the horizontalScale overload below
	 * uses the raw size.
	 */
	public Object getFont(Object family, int size, int effects) {
		
		return mCanvas.getFont(family, 
				mCanvas.mul(mFontScale, size << 16), effects);
	}
	
	public Object getFont(Object family, int size, int effects, float horizontalScale) {
		return mCanvas.getFontWithScale(family, size << 16, effects, horizontalScale );
	}
	
	public Object getFontFamily(String name, int hint, int charset) {
		return mCanvas.getFontFamily(name, hint, charset);
	}
	
	public void setFont(Object font) {		
		mCanvas.setFont(font);
	}
	
	// Saves the canvas state and clips to the given rectangle, limited to the current clip.
	public void pushClipRect(int x, int y, int width, int height) {
		
		// Example with an old clip of (0,0,100,100) and a request of (-10,20,50,200): x becomes 0
		// with width 40, then the bottom spill is (20+200-1) - 99 = 120, so height is trimmed to
		// 80.
		int oldX = mCanvas.getClipX() >> 16;
		int oldY = mCanvas.getClipY() >> 16;
		int oldWidth = mCanvas.getClipWidth() >> 16;
		int oldHeight = mCanvas.getClipHeight() >> 16;
		int spill = 0;
		
		if (x < oldX) {
			width -= oldX - x;
			x = oldX;
		}
		if (y < oldY) {
			height -= oldY - y;
			y = oldY;
		}
		
		// Do a check to make sure the new clipped rect isn't larger than the existing one.
		spill = (x + width - 1) - (oldX + oldWidth - 1);
		if (spill > 0) {
			// Trim the width to the right edge of the existing clip
			width = oldX + oldWidth - x;
		}
		
		spill = (y + height - 1) - (oldY + oldHeight - 1);
		if (spill > 0) {
			// Trim the height to the bottom edge of the existing clip
			height = oldY + oldHeight - y;
		}

		// Set the rectangle
		mCanvas.pushState();
		// pushState runs before the clip is set, so the matching popClipRect restores the earlier
		// clip; every push needs one pop.
		mCanvas.setClipRect(x << 16, y << 16, width << 16, height << 16);		
	}

	public void popClipRect() {
		mCanvas.popState();
	}
	
	public void translate(int x, int y) {
		mCanvas.translate(x << 16, y << 16);
	}
	
	public int getAdvance(char c) {
		return mCanvas.getAdvance(c) >> 16;		
	}
	
	public int getAdvance(String s) {
		return mCanvas.getAdvance(s) >> 16;		
	}

	public void drawText(char c, int x, int y) {
		mCanvas.drawText(c, x << 16, y << 16);
	}
	
	public void drawText(String s, int x, int y) {
		mCanvas.drawText(s, x << 16, y << 16);
	}
	
	public void drawLine(int x, int y, int x2, int y2) {
		mCanvas.drawLine(x << 16, y << 16, x2 << 16, y2 << 16);		
	}

	public void drawARGB(int[] data, int scanLength, int x, int y, int width, int height) {
		mCanvas.drawARGB(data, scanLength, x << 16, y << 16, width << 16, height << 16);
	}
	
	public void clearGraphicCache() {
		if (mGraphicCache != null) {
			mGraphicCache.clear();
		}
		if (mGraphicsThread != null) {
			mGraphicsThread.clearQueue();
		}
	}
	
	/**
	 * Draws the cached image centred in the box, or a placeholder while the image is queued,
	 * missing or of an unsupported type; nothing is drawn for boxes entirely off the extent.
	 */
	public void drawGraphic(DataProvider data, int offset, int x, int y, int width, int height) {
		
		boolean badGraphic = false;
		int id = data.getGraphicId(offset);

		// The box counts as on screen when any part of it overlaps the extent from (0,0) to
		// getWidth() by getHeight().
		boolean onscreen = (x < getWidth() && y < getHeight() && 
				(x + width) >= 0 && (y + height) >= 0);
		
		if (onscreen) {
			Icon i = (mGraphicCache != null) ? mGraphicCache.get(id) : null;
			
			if (i == null) {
				// Queue the graphic for rendering
				InputStream is = null;
				int graphicType = data.getGraphicType(offset);
				// Only JPEG and PNG are queued from here; any other type gets a crossed-out box.
				if (graphicType == WordToGoFile.GRAPHIC_TYPE_JPEG || graphicType == WordToGoFile.GRAPHIC_TYPE_PNG) {
					is = data.getGraphic(offset);
				}
				else {
					badGraphic = true;
				}
				if (is != null && mGraphicCache != null) {
					// Starts a fresh render thread if the previous one was stopped or has ended,
					// for example after stopThreads.
					if (mGraphicsThread == null || !mGraphicsThread.isAlive()) {
						mGraphicsThread = new GraphicRenderingThread(mListenerManager, mGraphicCache);
						mGraphicsThread.start();
					}
					// The requested box size is the size the thread scales the image to; a
					// repeated request for an id already queued is ignored there.
					mGraphicsThread.renderGraphic(is, new XYDimension(width, height), id, graphicType);
				}
			}
	
			if (i == null) {			
				// Placeholder: a light grey box with a black outline, then either a cross for
				// unsupported types or the loading text clipped to the box.
				setColor(0x00f0f0f0);
				fillRect(x, y, width, height);
				setColor(0x00000000);
				drawRect(x, y, width, height);

				if (badGraphic) {
					drawLine(x, y, x + width - 1, y + height - 1);
					drawLine(x + width - 1, y, x, y + height - 1);
				}
				else {
					String loading = WordToGo.mResources.getString(R.string.STR_LOADING_GRAPHIC);
					pushClipRect(x, y, width, height);
					drawText(loading, x + 2, y + 2);
					popClipRect();
				}
			}
			else {
				// Integer division centres the icon; with a 100-pixel box and an 80-pixel icon dx
				// is 10, and an icon larger than the box gets a negative offset.
				int dx = (width - i.width)/2;
				int dy = (height - i.height)/2;
				drawARGB(i.imageData, i.width, x + dx, y + dy, i.width, i.height);
			}
		}
	}

	public void drawRect(int x, int y, int width, int height) {
		
		// Fill alpha is zeroed only for this call so just the outline is drawn, then the caller's
		// fill alpha is put back.
		final int savedFillAlpha = mCanvas.getFillAlpha();
		mCanvas.setFillAlpha(0);
		mCanvas.drawRect(x << 16, y << 16, width << 16, height << 16);
		mCanvas.setFillAlpha(savedFillAlpha);
	}
	
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		
		final int savedFillAlpha = mCanvas.getFillAlpha();
		mCanvas.setFillAlpha(0);
		mCanvas.drawRoundedRect(x << 16, y << 16, width << 16, height << 16,
				arcWidth << 16, arcHeight << 16);
		mCanvas.setFillAlpha(savedFillAlpha);
	}

	public void fillRect(int x, int y, int width, int height) {
		// Mirror of drawRect: stroke alpha is zeroed so only the interior is painted, then
		// restored.
		final int savedStrokeAlpha = mCanvas.getStrokeAlpha();
		mCanvas.setStrokeAlpha(0);
		mCanvas.drawRect(x << 16, y << 16, width << 16, height << 16);
		mCanvas.setStrokeAlpha(savedStrokeAlpha);
	}
	
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		final int savedStrokeAlpha = mCanvas.getStrokeAlpha();
		mCanvas.setStrokeAlpha(0);
		mCanvas.drawRoundedRect(x << 16, y << 16, width << 16, height << 16,
				arcWidth << 16, arcHeight << 16);
		mCanvas.setStrokeAlpha(savedStrokeAlpha);
	}

	public int getTitleBarHeight() {
		// The current font is swapped for the title bar font only to measure it, then restored so
		// callers see no font change.
		final Object defaultFont = mCanvas.getCurrentFont();
		mCanvas.setFont(mTitleBarFont);
		final int titlebarHeight = (mCanvas.getAscent() >> 16) + (mCanvas.getDescent() >> 16);
		mCanvas.setFont(defaultFont);
		
		return titlebarHeight;
	}	
	
	public void drawTitleBar(String titlebar, int x, int y, int width, int height) {
		// Unlike getTitleBarHeight, this leaves the title bar font selected on the canvas
		// afterwards.
		mCanvas.setFont(mTitleBarFont);
		
		clear(x, y, width, height);
		setColor(0xffaaaaaa);
		fillRect(x, y, width, height);
		setColor(0xff000000);
		drawRect(x, y, width, height);
		drawText(titlebar, x + 2, y + 2);
	}
	
	public void shiftArea(int x, int y, int width, int height, int dx, int dy) {
		mCanvas.shiftArea(x << 16, y << 16, width << 16, height << 16, dx << 16, dy << 16);
	}
	
	public void setBackgroundColor(int argb) {
		mCanvas.setBackgroundColor(argb);
	}
	
	public void clear(int x, int y, int width, int height) {
		mCanvas.clear(x << 16, y << 16, width << 16, height << 16);
	}

	/**
	 * Most-recently-used list of decoded icons: index 0 is newest and eviction removes from the
	 * end. mBitmaps and mBitmapIDs are parallel and always changed together at the same index;
	 * sizes count int pixel entries, not bytes.
	 */
	static class GraphicCache {
		
		private int RESERVED_MEMORY = 2300000;
		private int MIN_MEMORY = 1000000;			// minimum allowed cache size
		private int mCacheSizeMax = 0;
		private int mCurrentSize = 0;
		private Vector mBitmaps = new Vector();
		private IntVector mBitmapIDs = new IntVector();
		
		public GraphicCache() {
			mCacheSizeMax = (4 * 1000000);
			mCacheSizeMax = Math.max(MIN_MEMORY, mCacheSizeMax);
		}
		
		/**
		 * The limit is clamped between MIN_MEMORY and 4,000,000 entries; a maxMemory of 500,000
		 * gives 1,000,000.
		 */
		public GraphicCache(int maxMemory) {
			mCacheSizeMax = (4 * 1000000);
			mCacheSizeMax = Math.min(maxMemory, mCacheSizeMax);
			mCacheSizeMax = Math.max(MIN_MEMORY, mCacheSizeMax);
		}
	
		public synchronized void add(Icon bmp, int id) {
			
			int bmpSize = bmp.imageData.length;
			
			// If the current size, added to the soon to be added bitmap size
			// is over max cache size then get rid of the least used bitmaps
			while ((mCurrentSize + bmpSize >= mCacheSizeMax) & mBitmaps.size() > 0) {
				Icon oldBmp = (Icon) mBitmaps.elementAt(mBitmaps.size() - 1);
				mBitmaps.removeElementAt(mBitmaps.size() - 1);
				mBitmapIDs.removeElementAt(mBitmapIDs.size() - 1);
				mCurrentSize -= oldBmp.imageData.length;
			}
			
			mBitmaps.insertElementAt(bmp, 0);
			mBitmapIDs.insertElementAt(id, 0);
			mCurrentSize += bmpSize;
		}
		
		/**
		 * A hit is moved to the front, so images that keep being drawn survive eviction longest.
		 */
		public synchronized Icon get(int id) {
			
			Icon bmp = null;
			
			int idx = mBitmapIDs.indexOf(id);
			
			if (idx >= 0) {
				bmp = (Icon) mBitmaps.elementAt(idx);
				
				mBitmaps.removeElementAt(idx);
				mBitmapIDs.removeElementAt(idx);
				
				mBitmaps.insertElementAt(bmp, 0);
				mBitmapIDs.insertElementAt(id, 0);
			}
			
			return bmp;
		}
		
		public synchronized void clear() {
			mBitmaps.removeAllElements();
			mBitmapIDs.removeAllElements();
			mCurrentSize = 0;
		}
		
		/**
		 * Returns true only if at least one icon was held.
		 */
		public synchronized boolean freeMemoryForLMM() {
		    boolean dataFreed = false;
			while (mBitmaps.size() > 0) {
				Icon oldBmp = (Icon) mBitmaps.elementAt(0);
				mBitmaps.removeElementAt(0);
				dataFreed = true;
			}
			
			mBitmapIDs.removeAllElements();
			mCurrentSize = 0;
			return dataFreed;
		}
	}
	
	/**
	 * Pending requests form a stack, so the most recently requested graphic is rendered first.
	 * mRenderStack, mCurrentIDs and mCurrentTypes are pushed together in renderGraphic and popped
	 * together in run under the same lock.
	 */
	private static class GraphicRenderingThread extends Thread {
		private static final class _GraphicInfo {
			InputStream stream = null;
			int id = 0;
			XYDimension dimensions = null;
			
			public _GraphicInfo(InputStream inStream, XYDimension inDimensions, int inId) {
				stream = inStream;
				// The dimensions are copied into a new object, so later changes to the caller's
				// instance do not alter the request.
				dimensions = new XYDimension(inDimensions);
				id = inId;
			}
		}
		
		// Keep graphics smaller than 3MB
		private static final int MAX_GRAPHIC_SIZE = (3*1024*1024);
		// Largest metafile data accepted, 1MB.
		private static final int MAX_META_GRAPHIC_SIZE = (1*1024*1024);
		
		ListenerManager mListenerManager = null;
		GraphicCache mCache = null;
		Stack mRenderStack = new Stack();
		IntStack mCurrentIDs = new IntStack();
		IntStack mCurrentTypes = new IntStack();
		
		/**
		 * Set from another thread by stopThis and read on each pass of run.
		 */
		boolean mExit = false;
		
		public GraphicRenderingThread(ListenerManager listenerMgr, GraphicCache cache) {
			mListenerManager = listenerMgr;
			mCache = cache;
		}
		
		public void stopThis() {
			mExit = true;
		}
		
		public synchronized void clearQueue() {
			mRenderStack.removeAllElements();
			mCurrentIDs.removeAllElements();
		}
		
		public synchronized boolean freeMemoryForLMM() {
			_GraphicInfo info;
		    boolean dataFreed = false;
			while (mRenderStack.size() > 0) {
				info = (_GraphicInfo) mRenderStack.elementAt(0);
				mRenderStack.removeElementAt(0);
				dataFreed = true;
			}
			mCurrentIDs.removeAllElements();
			return dataFreed;
		}
		
		/**
		 * Duplicate ids are rejected only while still queued; once run pops an id it can be queued
		 * again.
		 */
		public synchronized void renderGraphic(InputStream stream, XYDimension dimensions, int id, int type) {
			// Don't put a graphic on the queue if it's already queued
			if (mCurrentIDs.indexOf(id) < 0) {
				mRenderStack.push(new _GraphicInfo(stream, dimensions, id));
				mCurrentIDs.push(id);
				mCurrentTypes.push(type);
			}
		}
		
		public void run() {
			
			int type = 0;
			Bitmap image = null;
			Bitmap scaledImage = null;
			_GraphicInfo ginfo = null;
			GraphicRenderingMessage msg = new GraphicRenderingMessage();
			boolean attemptRetry = false;
			boolean outOfMemoryContinueToRun = false;
			
	        while (true) {
	        	// Idle polling: with nothing queued and no exit request, the thread sleeps 500 ms
	        	// and checks again.
	        	if (!mExit && mRenderStack.size() == 0) {
	        		try {
	        			sleep(500);
	        		}
	        		catch (InterruptedException e) {}
	        		continue;
	        	}
	        	
	        	if (mExit) {
	        		return;
	        	}
	        	
	        	try {
	        		synchronized (this) {
	        			ginfo = (_GraphicInfo)mRenderStack.pop();
	        			mCurrentIDs.pop();
	        			type = mCurrentTypes.pop();
	        		}
	        	}
	        	catch (EmptyStackException e) {
	        		ginfo = null;
	        	}
	        	
	        	// If a graphic consumes too much memory, a placeholder is drawn instead.
	        	if (ginfo != null && ginfo.stream != null && mCache.get(ginfo.id) == null) {
	        		attemptRetry = false;
	        		try {
	        			// Streams reporting more than MAX_GRAPHIC_SIZE available bytes are sent to
	        			// the placeholder path below instead of being decoded.
	        			if(ginfo.stream.available() > MAX_GRAPHIC_SIZE) {
	        				// this image is too big to decode
	        				throw new OutOfMemoryError();
	        			}
	        			
	        			// Decoded with BitmapFactory, scaled to the requested box without
	        			// filtering, and copied into a row-major int array whose stride is the
	        			// width.
	        			if (type == 3 || type == 5) {
	        				image = BitmapFactory.decodeStream(ginfo.stream);
	        				scaledImage = Bitmap.createScaledBitmap(image, ginfo.dimensions.width, ginfo.dimensions.height, false);
	        				
	        				Icon icon = new Icon();
	        				icon.width = scaledImage.getWidth();
	        				icon.height = scaledImage.getHeight();
	        				icon.imageData = new int[icon.width * icon.height];
	        				scaledImage.getPixels(icon.imageData, 0, icon.width, 0, 0, icon.width, icon.height);
	        				mCache.add(icon, ginfo.id);
	        				
	        				msg.id = ginfo.id;
	        				// The same message object is reused for every broadcast, with only its
	        				// id changed.
	        				mListenerManager.broadcastMessage(WordToGoListenerDefines.GRAPHIC_RENDER_UPDATE_MESSAGE, msg);
	        			} else if (type == 2 || type == 6) {
	        				
	        				byte[] temp = new byte[16384];
	        				byte[] bytes = null;
	        				int len = 0;
	        				
	        				DDataBuffer f_out = new DDataBuffer();
	        				
	        				// Reads the whole stream in 16 KB chunks until read returns 0 or -1.
	        				do {
	        					len = ginfo.stream.read(temp);
	        					if (len > 0) {
	        						f_out.write(temp, 0, len);
	        					}
	        				} while (len > 0);
	        				
	        				f_out.trim();
	        				bytes = f_out.getArray();
	        				
	        				if(bytes.length > MAX_META_GRAPHIC_SIZE) {
	        					throw new OutOfMemoryError();
	        				}
	        				
	        				// may fail with OutOfMemoryError
	        				Bitmap bitmap = Bitmap.createBitmap(ginfo.dimensions.width, ginfo.dimensions.height, Bitmap.Config.RGB_565);
	        				
	        				XYRect bounds = new XYRect(0, 0, ginfo.dimensions.width, ginfo.dimensions.height);
	        				
	        				AndroidCanvas mCanvas = new AndroidCanvas(ginfo.dimensions.width, ginfo.dimensions.height);
	        				
	        				Icon icon = new Icon();
	        				icon.width = bitmap.getWidth();
	        				icon.height = bitmap.getHeight();
	        				icon.imageData = new int[icon.width * icon.height];
	        				
	        				// Row ii is written at offset ii * width, so imageData ends up
	        				// row-major like the decoded path.
	        				for (int ii = 0; ii < bitmap.getHeight(); ii++) {
	        					mCanvas.getScanline(0, ii, bitmap.getWidth(), icon.imageData, ii * bitmap.getWidth());
	        				}
	        				
	        				mCache.add(icon, ginfo.id);
	        				
	        				msg.id = ginfo.id;
	        				mListenerManager.broadcastMessage(WordToGoListenerDefines.GRAPHIC_RENDER_UPDATE_MESSAGE, msg);
	        			}
	        		}
	        		catch (Throwable e) {
	        			// Any Throwable, including the thrown OutOfMemoryError and decoding
	        			// failures, leads to a placeholder image.
	        			attemptRetry = true;
	        		}
	        		
	        		// The placeholder is grey with a red border and cross. On failure it is
	        		// retried at half size, e.g. 400x300, then 200x150, then 100x75, until one
	        		// succeeds or a side reaches 0; drawGraphic then centres the smaller image in
	        		// the box.
	        		if(attemptRetry) {
	        			outOfMemoryContinueToRun = false;
	        			int retryX = ginfo.dimensions.width;
	        			int retryY = ginfo.dimensions.height;
	        			
	        			while(!outOfMemoryContinueToRun) {
	        				outOfMemoryContinueToRun = false;
	        				try {
	        					image = Bitmap.createBitmap(retryX, retryY, Bitmap.Config.RGB_565);
	        					//set up a canvas based on the bitmap
	        					Canvas tempCanvas = new Canvas(image);
	        					//paint for drawing
	        					Paint myPaint = new Paint();
	        					
	        					//draw the background
	        					myPaint.setColor(Color.GRAY);
	        					myPaint.setStyle(Paint.Style.FILL);
	        					tempCanvas.drawRect(0.0f, 0.0f, retryX, retryY, myPaint);
	        					
	        					//draw the border
	        					myPaint.setColor(Color.RED);
	        					myPaint.setStyle(Paint.Style.STROKE);
	        					tempCanvas.drawRect(0.0f, 0.0f, retryX, retryY, myPaint);
	        					
	        					tempCanvas.drawLine(0.0f, 0.0f, retryX, retryY, myPaint);
	        					tempCanvas.drawLine(0.0f, retryY, retryX, 0.0f, myPaint);
	        					
	        					Icon icon = new Icon();
	        					icon.width = retryX;
	        					icon.height = retryY;
	        					icon.imageData = new int[icon.width * icon.height];
	        					image.getPixels(icon.imageData, 0, icon.width, 0, 0, icon.width, icon.height);
	        					mCache.add(icon, ginfo.id);
	        					
	        					msg.id = ginfo.id;
	        					mListenerManager.broadcastMessage(WordToGoListenerDefines.GRAPHIC_RENDER_UPDATE_MESSAGE, msg);
	        					outOfMemoryContinueToRun = true;
	        				}
	        				catch (Throwable f) {
	        					outOfMemoryContinueToRun = false;
	        				}
	        				//continue to try to draw at smaller sizes until it becomes small enough to complete 
	        				retryX /= 2;
	        				retryY /= 2;
	        				if(retryX == 0 || retryY == 0) {
	        					outOfMemoryContinueToRun = true;
	        				}
	        			}
	        		}
	        	}
	        }
		}
	}
}
