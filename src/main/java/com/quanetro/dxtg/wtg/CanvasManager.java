/*
 * Holds the display settings that layout code reads: font size limits, twips-per-pixel ratios, tab
 * stop, colors and maximum graphic heights. It also declares the drawing, clipping, font and
 * metric operations a concrete subclass must supply. The constructor sets defaults and the
 * package-private getters expose them. Within this class only setMaxGraphicHeights changes a
 * setting, and it clears the subclass's graphic cache when a height actually changes.
 */
package com.quanetro.dxtg.wtg;

public abstract class CanvasManager {
	
	// Font related information
	protected int minFontHeight;
	protected int maxFontHeight;
	/**
	 * This class never assigns lineScrollAmount, the twips-per-pixel ratios or minNonIndentPixels,
	 * so they read 0 until a subclass sets them.
	 */
	protected int lineScrollAmount;
	protected int textTwipsPerPixel;	// Number of twips contained in one pixel
	protected int tableTwipsPerPixel;
	protected int screenTwipsPerPixel;
	protected int minNonIndentPixels;
	
	protected int lineThickness;
	protected int breakLineHeight;
	protected int defaultTabStop;
	protected int selectionColor;
	protected int selectedTextColor;
	protected int insertionPtColor;
	protected int scaleFactor;
	protected int mainDomainMaxGraphicHeight;
	protected int subDomainMaxGraphicHeight;
	
	protected static final int TWIPS_PER_INCH = 1440;
	protected static final int NUM_WS_PER_WORD_LINE = 45;
	
	public CanvasManager() {
		// Integer.MAX_VALUE leaves graphic heights effectively uncapped until setMaxGraphicHeights
		// is called.
		mainDomainMaxGraphicHeight = Integer.MAX_VALUE;
		subDomainMaxGraphicHeight = Integer.MAX_VALUE;
		minFontHeight = 6;
		maxFontHeight = 48;
		lineThickness = 1;
		breakLineHeight = 1;
		// 720 twips is half an inch, since TWIPS_PER_INCH is 1440.
		defaultTabStop = 720;
		// Colors are packed 0xAARRGGBB ints, and the 0xFF top byte makes each default fully
		// opaque: grey selection, white selected text, blue insertion point.
		selectionColor = 0xFFAAAAAA;
		selectedTextColor = 0xFFFFFFFF;
		insertionPtColor = 0xFF0000FF;
		scaleFactor = 1000;
	}

	int getMinFontHeight() { return minFontHeight; }
	int getMaxFontHeight() { return maxFontHeight; }
	int getLineScrollAmount() { return lineScrollAmount; }

	int getTextTwipsPerPixel() { return textTwipsPerPixel; }		// Number of twips contained in one pixel
	int getTableTwipsPerPixel() { return tableTwipsPerPixel; }		// Number of twips contained in one pixel
	int getScreenTwipsPerPixel() { return screenTwipsPerPixel; }	// Number of twips contained in one pixel
	int getMinNonIndentPixels() { return minNonIndentPixels; }

	int getLineThickness() { return lineThickness; }
	int getBreakLineHeight() { return breakLineHeight; }
	int getDefaultTabStop() { return defaultTabStop; }
	int getSelectionColor() { return selectionColor; }
	int getSelectedTextColor() { return selectedTextColor; }
	int getInsertionPointColor() { return insertionPtColor; }
	int getScaleFactor() { return scaleFactor; }
	int getMainDomainMaxGraphicHeight() { return mainDomainMaxGraphicHeight; }
	int getSubDomainMaxGraphicHeight() { return subDomainMaxGraphicHeight; }

	/**
	 * Compares both new heights with the stored ones before overwriting them. clearGraphicCache()
	 * runs only when at least one differs, so passing the same values again keeps cached graphics.
	 */
	void setMaxGraphicHeights(
			int mainDomainMaxGraphicHeight, 
			int subDomainMaxGraphicHeight) {

		if ((this.mainDomainMaxGraphicHeight != mainDomainMaxGraphicHeight) ||
			(this.subDomainMaxGraphicHeight != subDomainMaxGraphicHeight)) {

			clearGraphicCache();
		}
		// The heights are stored after the cache clear, so the subclass's clearGraphicCache()
		// still sees the old heights in these fields.
		this.mainDomainMaxGraphicHeight = mainDomainMaxGraphicHeight;
		this.subDomainMaxGraphicHeight = subDomainMaxGraphicHeight;
	}

	public abstract void clear(int x, int y, int width, int height);
	public abstract void clearGraphicCache();
	public abstract void drawARGB(int rgbData[], int offset, int stride, int x, int y, int width);
	public abstract void drawGraphic(DataProvider dataProvider, int graphicID, int x, int y, int width, int height);
	public abstract void drawLine(int x1, int y1, int x2, int y2);
	public abstract void drawRect(int x, int y, int width, int height);
	public abstract void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
	public abstract void drawText(String text, int x, int y);
	public abstract void drawText(char c, int x, int y);
	public abstract void drawTitleBar(String title, int x, int y, int width, int height);
	public abstract void fillRect(int x, int y, int width, int height);
	public abstract void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

	/**
	 * Fonts and families are opaque Object handles whose type each subclass chooses; a value
	 * returned by getFont is what setFont takes.
	 */
	public abstract Object getFont(Object baseFamily, int size, int effects);
	public abstract Object getFont(Object baseFamily, int size, int effects, float horizontalScale);
	public abstract Object getFontFamily(String name, int hint, int charset);

	public abstract int getAdvance(String text);
	public abstract int getAdvance(char c);

	public abstract int getAscent();
	public abstract int getDescent();
	public abstract int getLeading();
	public abstract int getTitleBarHeight();
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract void popClipRect();
	public abstract void pushClipRect(int x, int y, int width, int height);
	public abstract void setBackgroundColor(int color);
	public abstract void setColor(int color);
	public abstract void setExtent(int width, int height);
	public abstract void setFont(Object font);
	public abstract void setGlobalAlpha(int alpha);
	public abstract void setZoom(int zoom);
	public abstract void shiftArea(int x, int y, int width, int height, int dx, int dy);
	public abstract void stopThreads();
	public abstract void translate(int x, int y);
}
