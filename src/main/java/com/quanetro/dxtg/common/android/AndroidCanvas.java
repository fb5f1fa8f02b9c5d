/*
 * Draws the program's Canvas interface onto an Android RGB_565 bitmap, using an
 * android.graphics.Canvas and reusable Paint objects. Positions, sizes, angles and font sizes
 * arrive in 16.16 fixed point. They are turned into floats, or shifted right by 16 into whole
 * pixels, before any Android call. Colors, alphas, fill type, font and clip live in the GS object
 * held by mState. pushState pushes a copy of it together with an Android save(), and popState
 * restores both, recycling spare GS objects through a small pool. The finished bitmap is copied
 * onto another Android canvas through drawTo.
 */
package com.quanetro.dxtg.common.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.FontMapper;
import com.quanetro.dxtg.common.glue.Arrays;

import java.util.Stack;

public class AndroidCanvas implements Canvas
{
	///////////////////////////////////////////////////////////////////////////////
	//
	// Statics
	//
	///////////////////////////////////////////////////////////////////////////////
	
	// Anything with at least 50% opacity is drawn (filled) and anything with
	// less than 50% opacity is dropped, as a (very rough) approximation of a
	// translucent object.

	private static final int MIN_ALPHA = 128;
	
	/**
	 * Number of spare GS objects the constructor creates, and the most that popState keeps in the
	 * pool; deeper nesting allocates new GS objects in pushState.
	 */
	private static final int MAX_POOLED_GS = 5;
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// Members
	//
	///////////////////////////////////////////////////////////////////////////////
	
	private GS mState = new GS();

	/**
	 * Spare GS objects handed out by pushState; it is a raw Stack, so entries are cast back to GS
	 * when popped.
	 */
	private Stack mGraphicsStatePool = new Stack();
	/**
	 * One saved GS per pushState not yet popped, each paired with one save() on mAndroidCanvas;
	 * its size is the depth returned by getStateDepth, pushState and popState.
	 */
	private Stack mGraphicsStateStack = new Stack();
	/**
	 * Holds one full row of bitmap pixels for getScanline; it is sized to the bitmap width here
	 * and again in resize, so it always matches mBitmap.
	 */
	private int[] mWorkingScanline;
	private int[] mWorkingXPoints = new int[30];
	private int[] mWorkingYPoints = new int[30];
	private byte[] mWorkingPointTypes = new byte[30];
	private int[] mWorkingOffsets = new int[2];
	
	private Rect mAdvanceRect = new Rect();
	/**
	 * Reused by drawRoundedRect so no rectangle is allocated per call; its right and bottom edges
	 * are changed in place for the stroke pass.
	 */
	private RectF mRoundRect = new RectF();
	/**
	 * Destination rectangle for shiftArea, in untransformed whole-pixel coordinates.
	 */
	private Rect mShiftRect = new Rect();

	/**
	 * Source rectangle for shiftArea in whole pixels; its float copy below is mapped through the
	 * current matrix to find the pixels in bitmap space.
	 */
	private Rect mTransformRect = new Rect();
	private RectF mTransformRectF = new RectF();

	/**
	 * Draws into mBitmap; resize replaces both together.
	 */
	private android.graphics.Canvas mAndroidCanvas;
	/**
	 * Shared by clear and the shape methods; each one sets color, alpha and style itself before
	 * drawing, so no setting carries from one call to the next.
	 */
	private android.graphics.Paint mPaint;
	/**
	 * RGB_565 stores no alpha channel, so translucent drawing is blended into opaque pixels.
	 */
	private Bitmap mBitmap;
	private Paint mBitmapTransferPaint;	// Used when blitting to destination canvas
	/**
	 * Its alpha is set from the global alpha on every drawARGB call.
	 */
	private Paint mBitmapRenderPaint;	// Used when blitting bitmaps to internal canvas
	
	/**
	 * Bitmap size in 16.16 fixed point (pixels << 16); clearToWhite shifts them back to pixels,
	 * while getWidth and getHeight read the bitmap directly.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * One-character scratch buffers let the single-char overloads reuse the array overloads
	 * without allocating; drawing and measuring use separate buffers because drawText(char) also
	 * measures.
	 */
	private char[] mAdvanceBuff = new char[1];
	private char[] mDrawTextBuff = new char[1];
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// SubClasses
	//
	///////////////////////////////////////////////////////////////////////////////
	
	private class GS
	{
		/**
		 * Starts from reset's defaults; reset leaves the clip fields at 0, so the first mState
		 * gets its clip size from the AndroidCanvas constructor.
		 */
		public GS()
		{
			reset();
		}
		
		/**
		 * Used by pushState when the pool is empty.
		 */
		public GS( GS gs )
		{
			copy( gs );
		}
		
		/**
		 * Restores the default state: opaque white background, opaque black stroke and fill, full
		 * alphas, stroke width 0x10000 (1.0 in 16.16) and miter limit 0x40000 (4.0). The clip
		 * fields and the pattern bitmap and size fields are left as they were. The font becomes
		 * null, so a state must receive a font before it is used for text.
		 */
		public void reset()
		{
			globalAlpha = 0xFF;
			
			backColor = 0xFFFFFFFF;

			strokeColor = 0xFF000000;
			strokeWidth = 0x10000;
			strokeAlpha = 0xFF;
			lineJoin = Canvas.LINE_JOIN_MITER;
			lineCap = Canvas.LINE_CAP_BUTT;
			miterLimit = 0x40000;
			dashPattern = null;
			dashPhase = 0;

			fillType = Canvas.FILL_SOLID;
			fillRule = Canvas.FILL_RULE_EVENODD;
			fillAlpha = 0xFF;
			fillColor = 0xFF000000;
			fillPattern = null;
			fillPatternTile = true;
			
			colorStops = null;
			ratios = null;
			x1 = y1 = x2 = y2 = r = 0;

			font = null;
			textDirection = Canvas.TEXT_DIR_LR;
			textAnchor = Canvas.TEXT_ANCHOR_TOP;

			kerningEnabled = false;
		}
		
		/**
		 * Arrays and the pattern bitmap are shared by reference. The font is rebuilt as a new
		 * AndroidFont, so color and alpha that drawText later writes into one state's paint never
		 * reach the other. gs.font must be non-null because the AndroidFont copy constructor reads
		 * its typeface.
		 */
		public void copy( GS gs )
		{
			globalAlpha = gs.globalAlpha;
			
			backColor = gs.backColor;

			strokeColor = gs.strokeColor;
			strokeWidth = gs.strokeWidth;
			strokeAlpha = gs.strokeAlpha;
			lineJoin = gs.lineJoin;
			lineCap = gs.lineCap;
			miterLimit = gs.miterLimit;
			dashPattern = gs.dashPattern;
			dashPhase = gs.dashPhase;
			
			fillType = gs.fillType;
			fillRule = gs.fillRule;
			fillAlpha = gs.fillAlpha;
			fillColor = gs.fillColor;
			fillPatternBmp = gs.fillPatternBmp;
			fillPattern = gs.fillPattern;
			fillPatternTile = gs.fillPatternTile;
			colorStops = gs.colorStops;
			ratios = gs.ratios;
			x1 = gs.x1; y1 = gs.y1; x2 = gs.x2; y2 = gs.y2; r = gs.r; 
			
			font = new AndroidFont( gs.font );
			textDirection = gs.textDirection;
			textAnchor = gs.textAnchor;

			kerningEnabled = gs.kerningEnabled;

			clipX = gs.clipX;
			clipY = gs.clipY;
			clipWidth = gs.clipWidth;
			clipHeight = gs.clipHeight;
		}
		
		/**
		 * 0..255, clamped by setGlobalAlpha; it caps the stroke and fill alpha through Math.min
		 * when drawing.
		 */
		int globalAlpha;
		
		int backColor;
		
		int strokeColor;
		/**
		 * 16.16 fixed point, so 0x10000 is one pixel.
		 */
		int strokeWidth;
		int strokeAlpha;
		int lineJoin;
		int lineCap;
		int miterLimit;
		int[] dashPattern;
		int dashPhase;
		
		int fillType;
		int fillRule;
		int fillAlpha;
		int fillColor;
		Bitmap fillPatternBmp;
		int[] fillPattern;
		int fillPatternStride;
		int fillPatternWidth;
		int fillPatternHeight;
		boolean fillPatternTile;
		int colorStops[];
		int ratios[];
		int x1, y1, x2, y2, r;
		
		AndroidFont font;
		int textDirection;
		int textAnchor;

		boolean kerningEnabled;

		/**
		 * 16.16 values set by setClipRect and resize and returned unchanged by the clip getters.
		 */
		int clipX, clipY, clipWidth, clipHeight;
	}
	
	private class AndroidFont
	{
		/**
		 * Builds the text paint, with its initial color and alpha taken from the current stroke
		 * state; drawText overwrites both on every call. style holds the Typeface.BOLD and
		 * Typeface.ITALIC bits that getFont asked for, and they are faked only when the typeface
		 * lacks them.
		 */
		AndroidFont( Typeface inTypeface, float textSize, int style )
		{
			typeface = inTypeface;

			paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
			
			paint.setTypeface( typeface );
			paint.setTextSize( textSize );
			
			paint.setColor( mState.strokeColor );
			paint.setAlpha( mState.strokeAlpha );
			paint.setStyle( Paint.Style.FILL );
			
			// Android won't fake bold so we have to on our own.
			boolean makeBold = ( ( style & Typeface.BOLD ) != 0 );
			if( makeBold && ( !typeface.isBold() ) )
			{
				// FILL_AND_STROKE plus fake bold thickens the glyphs by stroking their outlines.
				paint.setStyle( Paint.Style.FILL_AND_STROKE );
				paint.setFakeBoldText( true );
			}
			
			// Android won't fake italics either so we do it ourselves as well.
			boolean makeItalic = ( ( style & Typeface.ITALIC ) != 0 );
			if( makeItalic && ( !typeface.isItalic() ) )
			{
				paint.setTextSkewX( -.25f );	// Slant to the right a little.
			}
			
			// Metrics are captured once and read by getAscent, getDescent, getLeading and
			// textanchor_to_baseline, so they reflect the text size set above.
			metrics = paint.getFontMetrics();
		}
		
		AndroidFont( AndroidFont otherAndroidFont )
		{
			// Typeface.create with the source's own style yields an equivalent face. The Paint
			// copy constructor carries over size, fake bold, skew and horizontal scale.
			typeface = Typeface.create( otherAndroidFont.typeface, otherAndroidFont.typeface.getStyle() );
			paint = new Paint( otherAndroidFont.paint );
			
			metrics = paint.getFontMetrics();
		}
		
		/**
		 * Changes glyph width only; getAdvance measures with this same paint, so advances include
		 * the scale.
		 */
		void setHorizontalScale( float horizontalScale )
		{
			paint.setTextScaleX( horizontalScale );
		}
		
		protected Typeface typeface;
		protected Paint paint;
		protected Paint.FontMetrics metrics;
	};
	
	private static class Path 
	{
		private static final int START_SIZE = 10;
		private static final int INCREMENT = 10;
		
		public int[] xPoints;
		public int[] yPoints;
		public byte[] pointTypes;
		public int[] offsets;
		
		private int mCurrentPos = 0;
		private int mCurrentOffset = 1;

		public Path() 
		{
			xPoints = new int[START_SIZE];
			yPoints = new int[START_SIZE];
			pointTypes = new byte[START_SIZE];
			offsets = new int[2];

			throw new RuntimeException( "ANDROID - canvas::Path()" );
		}

		public Path( Path path )
        {
    	    throw new RuntimeException( "ANDROID - canvas::Path()" );
    	}

	    public void moveTo( int x, int y )
        {
	        throw new RuntimeException( "ANDROID - canvas::Path::moveTo()" );
        }
		
		public void lineTo( int x, int y )
		{
            throw new RuntimeException( "ANDROID - canvas::Path::lineTo()" );
		}
		
		public void close()
		{
			lineTo( xPoints[ offsets[ mCurrentOffset - 1 ] ], yPoints[ offsets[ mCurrentOffset - 1 ] ] );
		}
		
		public void cubicBezierCurveTo( int x, int y, int cp1x, int cp1y, int cp2x, int cp2y )
		{
            throw new RuntimeException( "ANDROID - canvas::Path::cubicBezierCurveTo()" );
		}
		
		public void quadraticBezierCurveTo( int x, int y, int cpx, int cpy )
		{
            throw new RuntimeException( "ANDROID - canvas::Path::quadraticBezierCurveTo()" );
		}
		
		private void increment()
		{
			int[] newX = new int[ xPoints.length + INCREMENT ];
			int[] newY = new int[ xPoints.length + INCREMENT ];
			byte[] newTypes = new byte[ xPoints.length + INCREMENT ];
			
			System.arraycopy( xPoints, 0, newX, 0, xPoints.length );
			System.arraycopy( yPoints, 0, newY, 0, xPoints.length );
			System.arraycopy( pointTypes, 0, newTypes, 0, xPoints.length );
			
			xPoints = newX;
			yPoints = newY;
			pointTypes = newTypes;
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// Methods
	//
	///////////////////////////////////////////////////////////////////////////////
	
	public AndroidCanvas( int width, int height )
	{
		// One int per pixel of a bitmap row, e.g. a width of 320 gives a 320-entry buffer.
		mWorkingScanline = new int[ width ];
		
		mBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
		mAndroidCanvas = new android.graphics.Canvas( mBitmap );

		mPaint = new Paint();
		mBitmapTransferPaint = new Paint( Paint.DITHER_FLAG );
		mBitmapRenderPaint = new Paint( Paint.DITHER_FLAG );
		
		// Kept in 16.16, e.g. a width of 320 becomes 320 << 16 = 20971520.
		mWidth = width << 16;
		mHeight = height << 16;

		// The initial clip covers the whole bitmap; clipX and clipY keep the 0 they started with.
		mState.clipHeight = height << 16;
		mState.clipWidth = width << 16;
		
		// A new bitmap starts with zeroed pixels, so it is painted white to match the default
		// background color.
		mAndroidCanvas.drawColor( 0xFFFFFFFF );
		
		// Runs before the pool is filled so that mState.font is non-null before any pushState
		// copies it. Size 0xC0000 is 12.0 in 16.16, giving a 12-pixel font, and effects 0 means
		// neither bold nor italic.
		setFont( "Times New Roman", Canvas.FONT_HINT_SERIF, Canvas.CHARSET_LATIN, 0xC0000, 0 );
		
		// Pre-create some GSs to minimize pushState() overhead
		for( int i = 0; i < MAX_POOLED_GS; i++ )
		{
			mGraphicsStatePool.push( new GS() );
		}
	}

	public int mul( int num1, int num2 )
	{
		return FP.Mul( num1, num2 );
	}
	
	public int div( int dividend, int divisor )
	{
		return FP.Div( dividend, divisor );
	}
	
	public int sin( int angle )
	{
		return FP.Sin( angle );
	}
	
	public int cos( int angle )
	{
		return FP.Cos( angle );
	}
	
	public int tan( int angle )
	{
		return FP.Tan( angle );
	}

	public int atan2( int y, int x)
	{
		// Works in float radians and converts back to 16.16, e.g. y = x = 0x10000 gives about
		// 0.7854, stored as 51471.
		float result = (float)Math.atan2( fixed32_to_float( y ), fixed32_to_float( x ) );
		return float_to_fixed32( result ); 
	}

	/**
	 * Returns the length of (x, y) in 16.16.
	 */
	public int distance( int x, int y )
	{
		// Widening to long keeps the squares from overflowing; shifting each right by 16 keeps
		// them in 16.16, e.g. 3.0 (196608) squared >> 16 is 589824 (9.0).
		long x2 = x;
		long y2 = y;
		
		long result = ( ( x2 * x2 ) >> 16 ) + ( ( y2 * y2 ) >> 16 );
		
		// With x = 3.0 and y = 4.0 the sum is 1638400 (25.0), which fits in an int and goes to
		// sqrt. Sums above the int range take a double square root instead.
		if( result > 0x7FFFFFFF )
		{
			double x3 = result / 65536.0;
			x3 = Math.sqrt( x3 );
			x3 *= 0x10000;
			
			// A length that still cannot fit in an int is returned as 0.
			if( x3 > 2147483647.0 )
				return 0;
			else
				return (int)x3;
		}
		else
		{
			return sqrt( (int)result );
		}
	}

	public int sqrt( int x )
	{
		return FP.Sqrt( x );
	}

	public void clear( int x, int y, int width, int height )
	{
		float fx = fixed32_to_float( x );
		float fy = fixed32_to_float( y );
		float fwidth = fixed32_to_float( width );
		float fheight = fixed32_to_float( height );
		
		// Paint.setAlpha replaces the alpha byte of backColor, so only the global alpha controls
		// coverage. No MIN_ALPHA cut-off applies here.
		mPaint.setColor( mState.backColor );
		mPaint.setAlpha( mState.globalAlpha );
		mPaint.setStyle( Paint.Style.FILL );
		
		mAndroidCanvas.drawRect( fx, fy, fx + fwidth, fy + fheight, mPaint );
	}

	public void drawLine( int x1, int y1, int x2, int y2 )
	{
		// Strokes below MIN_ALPHA are skipped entirely, e.g. an alpha of 127 draws nothing.
		if( mState.strokeAlpha >= MIN_ALPHA )
		{
			mPaint.setColor( mState.strokeColor );
			// The smaller alpha wins, e.g. strokeAlpha 200 with globalAlpha 150 draws at 150.
			mPaint.setAlpha( Math.min( mState.strokeAlpha, mState.globalAlpha ) );
			mPaint.setStyle( Paint.Style.STROKE );
			
			mAndroidCanvas.drawLine( fixed32_to_float( x1 ), fixed32_to_float( y1 ), fixed32_to_float( x2 ), fixed32_to_float( y2 ), mPaint );
		}
	}

	public void drawPolyline( int[] xPoints, int[] yPoints )
	{
		drawPolyline( xPoints, yPoints, 0, xPoints.length );
	}

	public void drawPolyline( int[] xPoints, int[] yPoints, int offset, int length )
	{
        throw new RuntimeException( "ANDROID - canvas::drawPolyline()" );
	}

	public void drawRect( int x, int y, int width, int height )
	{
		if( ( mState.fillType == Canvas.FILL_BITMAP ) ||
			( mState.fillType == Canvas.FILL_TILED_BITMAP ) )
		{
			throw new RuntimeException( "Android (todo) - support bitmap and tiled fills" );
		}
		else
		{
			float fx = fixed32_to_float( x );
			float fy = fixed32_to_float( y );
			float fwidth = fixed32_to_float( width );
			float fheight = fixed32_to_float( height );
			
			// The fill is drawn before the stroke so the outline ends up on top; a fillAlpha of
			// 100 skips the fill, and 200 under a global alpha of 255 draws at 200.
			if( mState.fillAlpha >= MIN_ALPHA )
			{
				mPaint.setColor( mState.fillColor );
				mPaint.setAlpha( Math.min( mState.fillAlpha, mState.globalAlpha ) );
				mPaint.setStyle( Paint.Style.FILL );

				mAndroidCanvas.drawRect( fx, fy, fx + fwidth, fy + fheight, mPaint );
			}

			if( mState.strokeAlpha >= MIN_ALPHA )
			{
				// We need to shrink the bounding rect by 1 to correctly stroke it.
				fwidth -= 1.0f;
				fheight -= 1.0f;

				mPaint.setColor( mState.strokeColor );
				mPaint.setAlpha( Math.min( mState.strokeAlpha, mState.globalAlpha ) );
				mPaint.setStyle( Paint.Style.STROKE );

				// For a width of 10.0 the stroked right edge is at fx + 9, so a one-pixel outline
				// stays inside the ten filled columns.
				mAndroidCanvas.drawRect( fx, fy, fx + fwidth, fy + fheight, mPaint );
			}
		}
	}

	public void drawRoundedRect (int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		if( ( mState.fillType == Canvas.FILL_BITMAP ) ||
			( mState.fillType == Canvas.FILL_TILED_BITMAP ) )
		{
			// NOTE: we use drawRect and just ignore arcWidth and arcHeight
			drawRect( x, y, width, height );
		}
		else
		{
			// The corner values below are passed to Android as its x and y corner radii.
			mRoundRect.left = fixed32_to_float( x );
			mRoundRect.top = fixed32_to_float( y );

			mRoundRect.right = mRoundRect.left + fixed32_to_float( width );
			mRoundRect.bottom = mRoundRect.top + fixed32_to_float( height );
			
			float farcWidth = fixed32_to_float( arcWidth );
			float farcHeight = fixed32_to_float( arcHeight );
			
			// Same alpha rule and fill-then-stroke order as drawRect.
			if( mState.fillAlpha >= MIN_ALPHA )
			{
				mPaint.setColor( mState.fillColor );
				mPaint.setAlpha( Math.min( mState.fillAlpha, mState.globalAlpha ) );
				mPaint.setStyle( Paint.Style.FILL );
				
				mAndroidCanvas.drawRoundRect( mRoundRect, farcWidth, farcHeight, mPaint );
			}
			
			if( mState.strokeAlpha >= MIN_ALPHA )
			{
				// We need to shrink the bounding rect by 1 to correctly stroke it.
				mRoundRect.right -= 1.0f;
				mRoundRect.bottom -= 1.0f;
				
				mPaint.setColor( mState.strokeColor );
				mPaint.setAlpha( Math.min( mState.strokeAlpha, mState.globalAlpha ) );
				mPaint.setStyle( Paint.Style.STROKE );
				
				mAndroidCanvas.drawRoundRect( mRoundRect, farcWidth, farcHeight, mPaint );
			}
		}
	}

	public void drawEllipse( int x, int y, int width, int height )
	{
        throw new RuntimeException( "ANDROID - canvas::drawEllipse()" );
	}

	public void drawArc( int x, int y, int width, int height, int startAngle, int sweepAngle )
	{
        throw new RuntimeException( "ANDROID - canvas::drawArc()" );
	}

	private int[] getArcAngles( int x, int y, int width, int height, int startX, int startY, int endX, int endY )
	{
        throw new RuntimeException( "ANDROID - canvas::getArcAngles()" );
	}
	
	public void drawArc( int x, int y, int width, int height, int startX, int startY, int endX, int endY )
	{
		int[] startEndAngles = getArcAngles( x, y, width, height, startX, startY, endX, endY );
		drawArc( x, y, width, height, startEndAngles[0], startEndAngles[1] - startEndAngles[0] );
	}

	public void drawChord( int x, int y, int width, int height, int startAngle, int sweepAngle )
	{
        throw new RuntimeException( "ANDROID - canvas::drawChord()" );
	}

	public void drawChord( int x, int y, int width, int height, int startX, int startY, int endX, int endY )
	{
		int[] startEndAngles = getArcAngles( x, y, width, height, startX, startY, endX, endY );
		drawChord( x, y, width, height, startEndAngles[0], startEndAngles[1] - startEndAngles[0] );
	}

	public void drawPie( int x, int y, int width, int height, int startAngle, int sweepAngle )
	{
        throw new RuntimeException( "ANDROID - canvas::drawPie()" );
	}

	public void drawPie( int x, int y, int width, int height, int startX, int startY, int endX, int endY )
	{
		int[] startEndAngles = getArcAngles( x, y, width, height, startX, startY, endX, endY );
		drawPie( x, y, width, height, startEndAngles[0], startEndAngles[1] - startEndAngles[0] );
	}

	private void getArcPoints( int x, int y, int width, int height, int startAngle, int sweepAngle, boolean addCenterPoint, boolean closePoly )
	{
        throw new RuntimeException( "ANDROID - canvas::getArcPoints()" );
	}
	
	public void drawPolygon( int[] xPoints, int[] yPoints )
	{
		drawPolygon( xPoints, yPoints, 0, xPoints.length );
	}
	
	public void drawPolygon( int[] xPoints, int[] yPoints, int offset, int length )
	{
        throw new RuntimeException( "ANDROID - canvas::drawPolygon()" );
	}

	public Object createPath()
	{
		return new Path();
	}
	public void moveTo( Object inPath, int x, int y )
	{
		Path path = (Path)inPath;
		path.moveTo( x >> 16, y >> 16 );
	}
	public void lineTo( Object inPath, int x, int y )
	{
		Path path = (Path)inPath;
		path.lineTo( x >> 16, y >> 16 );
	}
	public void cubicBezierCurveTo( Object inPath, int x, int y, int cp1X, int cp1Y, int cp2X, int cp2Y )
	{
		Path path = (Path)inPath;
		path.cubicBezierCurveTo( x >> 16, y >> 16, cp1X >> 16, cp1Y >> 16, cp2X >> 16, cp2Y >> 16 );
	}
	public void quadraticBezierCurveTo( Object inPath, int x, int y, int cpX, int cpY )
	{
		Path path = (Path)inPath;
		path.quadraticBezierCurveTo( x >> 16, y >> 16, cpX >> 16, cpY >> 16 );
	}
	public void closePath( Object inPath )
	{
		Path path = (Path)inPath;
		path.close();
	}
	public void releasePath( Object inPath )
	{
		// Don't need to do anything here
	}
	public void drawPath( Object inPath )
	{
        throw new RuntimeException( "ANDROID - canvas::drawPath()" );
	}
	public void clipPath( Object inPath )
	{
		// Not Supported.
	}


	private void fillAndStrokeWorkingPath()
	{
		throw new RuntimeException( "ANDROID - canvas::fillAndStrokeWorkingPath()" );
	}
	
	private void fillPatternPath( int[] xPoints, int[] yPoints, byte[] pointTypes, int[] offsets )
	{
		throw new RuntimeException( "ANDROID - canvas::fillPatternPath()" );
	}

    // TEXT ////////////////////////////////////////////////////////////////////
	
	public int drawText( char c, int x, int y )
	{
		// Returns the advance in 16.16 after drawing through the array overload.
		mDrawTextBuff[0] = c;
		return drawText( mDrawTextBuff, 0, 1, x, y );
	}

	public int drawText( char[] s, int x, int y )
	{
		return drawText( s, 0, s.length, x, y );
	}

	public int drawText( char[] s, int offset, int len, int x, int y )
	{
		// Only left-to-right text is drawn; any other direction throws before anything reaches the
		// canvas.
		if( mState.textDirection != Canvas.TEXT_DIR_LR )
			throw new DocsToGoException( "ANDROD - canvas::drawText() direction not implemented" );
		
		// The paint belongs to the current font object, so the color and alpha set here stay on
		// that font after the call.
		AndroidFont font = mState.font;
		android.graphics.Paint fontPaint = font.paint;
		Paint.FontMetrics metrics = font.metrics;

		fontPaint.setColor( mState.strokeColor );
		fontPaint.setAlpha( Math.min( mState.strokeAlpha, mState.globalAlpha ) );

		// y is the anchor position, which textanchor_to_baseline moves to the baseline, e.g. with
		// the default top anchor and metrics.top of -14.0, y = 10.0 draws at baseline 24.0.
		mAndroidCanvas.drawText( s, offset, len, fixed32_to_float( x ), textanchor_to_baseline( fixed32_to_float( y ), metrics ), fontPaint );

		// Measured with the same paint, so the advance matches what was just drawn.
		return getAdvance( s, offset, len );
	}

	public int drawText( String s, int x, int y )
	{
		return drawText( s, 0, s.length(), x, y );
	}

	public int drawText( String s, int offset, int len, int x, int y )
	{
		if( mState.textDirection != Canvas.TEXT_DIR_LR )
			throw new DocsToGoException( "ANDROD - canvas::drawText() direction not implemented" );
		
		AndroidFont font = mState.font;
		android.graphics.Paint fontPaint = font.paint;
		Paint.FontMetrics metrics = font.metrics;
		
		fontPaint.setColor( mState.strokeColor );
		fontPaint.setAlpha( Math.min( mState.strokeAlpha, mState.globalAlpha ) );
		
		// Android's String overload takes an end index, so offset 2 with len 3 draws characters 2
		// through 4.
		mAndroidCanvas.drawText( s, offset, offset + len, fixed32_to_float( x ), textanchor_to_baseline( fixed32_to_float( y ), metrics ), fontPaint );

		return getAdvance( s, offset, len );
	}

	public int drawText( StringBuffer s, int x, int y )
	{
		return drawText( s, 0, s.length(), x, y );
	}

	public int drawText( StringBuffer s, int offset, int len, int x, int y )
	{
		AndroidFont font = mState.font;
		android.graphics.Paint fontPaint = font.paint;
		Paint.FontMetrics metrics = font.metrics;
		
		fontPaint.setColor( mState.strokeColor );
		fontPaint.setAlpha( Math.min( mState.strokeAlpha, mState.globalAlpha ) );
		
		// toString copies the buffer on every call; the end index is offset + len as in the String
		// overload.
		mAndroidCanvas.drawText( s.toString(), offset, offset + len, fixed32_to_float( x ), textanchor_to_baseline( fixed32_to_float( y ), metrics ), fontPaint );

		return getAdvance( s, offset, len );
	}

	public int getLeading()
	{
		// Android reports top and ascent as negative distances above the baseline. This gives the
		// extra space above the ascent, and the next line gives the extra space below the descent.
		float leading_top = -mState.font.metrics.top - -mState.font.metrics.ascent;
		float leading_bottom = mState.font.metrics.bottom - mState.font.metrics.descent;
		// Rounded to whole pixels, e.g. top -15.2, ascent -13.0, bottom 4.1 and descent 3.4 give
		// 2.2 + 0.7 = 2.9, which becomes 3, returned as 196608.
		float leading = (int)( leading_top + leading_bottom + 0.5f );
		return float_to_fixed32( leading );
	}

	public int getAscent()
	{
		// Rounded to the nearest pixel before conversion, e.g. an ascent of -11.6 gives 12,
		// returned as 786432.
		float ascent = (int)( -mState.font.metrics.ascent + 0.5f );
		return float_to_fixed32( ascent );
	}

	public int getDescent()
	{
		// Rounded the same way, e.g. a descent of 3.4 gives 3, returned as 196608.
		float descent = (int)( mState.font.metrics.descent + 0.5f );
		return float_to_fixed32( descent );
	}

	public int getAdvance( char c )
	{
		mAdvanceBuff[0] = c;
		return getAdvance( mAdvanceBuff, 0, 1 );
	}

	public int getAdvance( char[] s )
	{
		return getAdvance( s, 0, s.length );
	}

	public int getAdvance( char[] s, int offset, int len )
	{
		// The float width is truncated into 16.16, e.g. 7.3 pixels gives 478412.
		return float_to_fixed32( mState.font.paint.measureText( s, offset, len ) );
	}

	public int getAdvance( String s )
	{
		return getAdvance( s, 0, s.length() );
	}

	public int getAdvance( String s, int offset, int len )
	{
		// measureText's String form takes an end index, so it is offset + len.
		return float_to_fixed32( mState.font.paint.measureText( s, offset, offset + len ) );
	}

	public int getAdvance( StringBuffer s )
	{
		return getAdvance( s, 0, s.length() );
	}

	public int getAdvance( StringBuffer s, int offset, int len )
	{
		return float_to_fixed32( mState.font.paint.measureText( s.toString(), offset, offset + len ) );
	}

	// IMAGES //////////////////////////////////////////////////////////////////

	public void drawARGB( int[] rgb, int stride, int x, int y, int width, int height )
	{
		// Only the global alpha is applied to the pixels; fill and stroke alpha are not used.
		mBitmapRenderPaint.setAlpha( mState.globalAlpha );
		// Position and size are truncated to whole pixels and pixels are read from index 0 of rgb;
		// the last argument tells Android the pixels carry alpha.
		mAndroidCanvas.drawBitmap( rgb, 0, stride, x >> 16, y >> 16, width >> 16, height >> 16, true, mBitmapRenderPaint );
	}

	/**
	 * Unlike most methods, x, y and width are whole pixels, compared directly with the bitmap
	 * size. The whole row y is read into mWorkingScanline first and then the requested part is
	 * copied out.
	 */
	public void getScanline( int x, int y, int width, int[] rgb, int offset )
	{
		if( ( x < mBitmap.getWidth() ) && ( y < mBitmap.getHeight() ) )
		{
			mBitmap.getPixels( mWorkingScanline, 0, mBitmap.getWidth(), 0, y, mBitmap.getWidth(), 1 );
		
			// If we are copying off the end of the bitmap, just fill the rest with opaque black and get the full scanline.
			if( x + width > mBitmap.getWidth() )
			{
				Arrays.fill( rgb, 0xFF000000, offset, width );
				// Copies only the pixels from x to the row's end, e.g. in a 100-wide bitmap with x
				// = 90 and width 20 ten pixels are copied after the black fill.
				System.arraycopy( mWorkingScanline, x, rgb, offset, mWorkingScanline.length - x );
			}
			else
			{
				System.arraycopy( mWorkingScanline, x, rgb, offset, width );
			}
		}
		else
		{
			// If we are drawing off the end of the bitmap, just provide a black scanline.
			Arrays.fill( rgb, 0xFF000000, offset, width );
		}
	}
	
	public void setScanline( int x, int y, int width, int[] buffer, int offset )
	{
		throw new RuntimeException( "setScanline() is not implemented in the BlackberryCanvas!" );
	}

	// TRANSFORM ///////////////////////////////////////////////////////////////
	public void drawTo( Canvas dest, int sx, int sy, int width, int height, int dx, int dy, int swidth, int sheight)
	{
        throw new RuntimeException( "ANDROID - canvas::drawTo()" );
	}

	/**
	 * All arguments are whole pixels of the destination canvas. save and restore leave the
	 * destination's clip as it was. Drawing the bitmap at (dx - sx, dy - sy) puts source pixel
	 * (sx, sy) at (dx, dy), e.g. sx 50 and dx 10 put the bitmap's left edge at -40.
	 */
	public void drawTo( android.graphics.Canvas androidCanvas, int sx, int sy, int width, int height, int dx, int dy )
	{
		androidCanvas.save();
		androidCanvas.clipRect( dx, dy, dx + width, dy + height );
		androidCanvas.drawBitmap( mBitmap, dx - sx, dy - sy, mBitmapTransferPaint );
		androidCanvas.restore();
	}
	
	public void shiftArea( int x, int y, int width, int height, int dx, int dy )
	{
		// Shifting right by 16 truncates each 16.16 value to whole pixels.
		int left = x >> 16;
		int top = y >> 16;
		int dxx = dx >> 16;
		int dyy = dy >> 16;
		int w = width >> 16;
		int h = height >> 16;
		
		// Transform source rect by our current transformation matrix
		mTransformRect.set( left, top, left + w, top + h );
		mTransformRectF.set( mTransformRect );		
		
		// getMatrix returns a copy, and mapping through it converts the user-space source
		// rectangle into bitmap pixels, e.g. after translate(5, 0) the source (0, 0, 10, 10)
		// becomes (5, 0, 15, 10).
		mAndroidCanvas.getMatrix().mapRect( mTransformRectF );
		
		// Copy the transformed source area out into a separate bitmap
		Bitmap b = Bitmap.createBitmap( mBitmap, (int) mTransformRectF.left, (int) mTransformRectF.top, (int) mTransformRectF.width(), (int) mTransformRectF.height() );
		mShiftRect.set( left + dxx, top + dyy, left + dxx + w, top + dyy + h );
		
		// Draw the copied piece back onto our drawing canvas at the shifted position.
		mAndroidCanvas.drawBitmap( b, null, mShiftRect, mBitmapTransferPaint );
	}

	public void resize( int newWidth, int newHeight )
	{
		// recycle frees the old pixels; no earlier reference to that bitmap may be drawn
		// afterwards.
		mBitmap.recycle();
				
		mWorkingScanline = new int[ newWidth ];
		
		mBitmap = Bitmap.createBitmap( newWidth, newHeight, Bitmap.Config.RGB_565 );
		// The new Android canvas starts with an identity matrix and the full bitmap as its clip.
		mAndroidCanvas = new android.graphics.Canvas( mBitmap );
		
		mWidth = newWidth << 16;
		mHeight = newHeight << 16;

		// When resizing, we always reset the clip area.
		mState.clipX = 0;
		mState.clipY = 0;
		mState.clipHeight = newHeight << 16;
		mState.clipWidth = newWidth << 16;
		
		mAndroidCanvas.drawColor( 0xFFFFFFFF );
	}

	public int getHeight()
	{
		// Whole pixels, unlike the 16.16 mWidth and mHeight.
		return mBitmap.getHeight();
	}
	
	public int getWidth()
	{
		return mBitmap.getWidth();
	}

	// GRAPHICS STATE //////////////////////////////////////////////////////////

	public void setGlobalAlpha( int alpha )
	{
		// Clamped into 0..255, e.g. 300 becomes 255 and -5 becomes 0; the fill and stroke alpha
		// setters below do the same.
		mState.globalAlpha = clamp( alpha, 0, 0xFF );
	}

	public int getGlobalAlpha()
	{
		return mState.globalAlpha;
	}

	public int getClipX()
	{
		return mState.clipX;
	}

	public int getClipY()
	{
		return mState.clipY;
	}

	public int getClipWidth()
	{
		return mState.clipWidth;
	}

	public int getClipHeight()
	{
		return mState.clipHeight;
	}

	public void setClipRect(int x, int y, int width, int height)
	{
		// Clamp negative coordinates to 0, shrinking the rect accordingly
		if (x < 0)
		{
			// Shrinking the size keeps the right edge in place, e.g. x = -10.0 with width 50.0
			// becomes x = 0 with width 40.0.
			width += x;
			x = 0;
		}
		if (y < 0)
		{
			height += y;
			y = 0;
		}
		mState.clipX = x;
		mState.clipY = y;
		mState.clipWidth = width;
		mState.clipHeight = height;
		
		// Remove the transformation during the clip, then restore it.
		Matrix m = mAndroidCanvas.getMatrix();
		resetTransformation();
		
		// REPLACE discards any earlier clip rather than intersecting with it; popState's restore
		// brings back the clip saved by pushState.
		mAndroidCanvas.clipRect(fixed32_to_float(x),
				fixed32_to_float(y),
				fixed32_to_float(x) + fixed32_to_float(width),
				fixed32_to_float(y) + fixed32_to_float(height),
				Region.Op.REPLACE);
		
		mAndroidCanvas.setMatrix(m);
	}

	public int getStateDepth()
	{
		return mGraphicsStateStack.size();
	}

	/**
	 * The pushed GS is a copy, and mState stays the live object that later setters change. With an
	 * empty pool a new GS is allocated. The first push from depth 0 returns 1.
	 */
	public int pushState()
	{
		GS newGS;
		
		if( mGraphicsStatePool.empty() )
			newGS = new GS( mState );
		else
		{
			newGS = (GS)mGraphicsStatePool.pop();
			newGS.copy( mState );
		}
		
		mGraphicsStateStack.push( newGS );
		// Saves the Android matrix and clip so popState can restore them along with the GS.
		mAndroidCanvas.save();
		
		return mGraphicsStateStack.size();
	}

	/**
	 * Calls must balance pushState; Stack.pop throws EmptyStackException when nothing is saved.
	 */
	public int popState()
	{
		// The outgoing state is reset and pooled while the pool holds fewer than MAX_POOLED_GS
		// entries, and is otherwise left for garbage collection.
		if( mGraphicsStatePool.size() < MAX_POOLED_GS )
		{
			mState.reset();
			mGraphicsStatePool.push( mState );
		}
			
		mState = (GS)mGraphicsStateStack.pop();
		mAndroidCanvas.restore();
		
		return mGraphicsStateStack.size();
	}

	public void setBackgroundColor( int argb )
	{
		// Used by clear to fill areas.
		mState.backColor = argb;
	}
	
	public int getBackgroundColor( )
	{
		return mState.backColor;
	}

	public void setFillRule( int fillRule )
	{
		mState.fillRule = fillRule;
	}

	public int getFillRule()
	{
		return mState.fillRule;
	}

	public void setFillAlpha( int alpha )
	{
		mState.fillAlpha = clamp( alpha, 0, 0xFF );
	}

	public int getFillAlpha()
	{
		return mState.fillAlpha;
	}

	public void setFillColor( int argb )
	{
		// Setting a plain color always switches the fill back to solid.
		mState.fillType = Canvas.FILL_SOLID;
		mState.fillColor = argb;
	}

	public void setFillColor( int[] argb, int stride )
	{
        throw new RuntimeException( "ANDROID - canvas::setFillColor()" );
	}

	public void setFillColor(int[] argb, int stride, int x, int y, int width, int height)
	{
        throw new RuntimeException( "ANDROID - canvas::setFillColor()" );
	}

	public void setFillColor( int[] colorStops, int[] ratios, int x1, int y1, int x2, int y2 )
	{
        throw new RuntimeException( "ANDROID - canvas::setFillColor()" );
	}

	public void setFillColor( int[] colorStops, int[] ratios, int x, int y, int r )
	{
        throw new RuntimeException( "ANDROID - canvas::setFillColor()" );
	}

	public int getFillType()
	{
		return mState.fillType;
	}

	public int getFillColor()
	{
		return mState.fillColor;
	}

	public void setStrokeColor(int argb)
	{
		// Also colors text, since drawText reads the stroke color and stroke alpha.
		mState.strokeColor = argb;
	}

	public int getStrokeColor()
	{
		return mState.strokeColor;
	}

	public void setStrokeAlpha(int alpha)
	{
		mState.strokeAlpha = clamp( alpha, 0, 0xFF );
	}

	public int getStrokeAlpha()
	{
		return mState.strokeAlpha;
	}
	
	public void setDashPattern( int[] pattern, int phase )
	{
        throw new RuntimeException( "ANDROID - canvas::setDashPattern()" );
	}

	public void setLineJoin( int lineJoin )
	{
		mState.lineJoin = lineJoin;
	}

	public int getLineJoin()
	{
		return mState.lineJoin;
	}

	public void setLineCap( int lineCap )
	{
		mState.lineCap = lineCap;
	}

	public int getLineCap()
	{
		return mState.lineCap;
	}

	public void setStrokeWidth( int lineWidth )
	{
        throw new RuntimeException( "ANDROID - canvas::setStrokeWidth()" );
	}

	public int getStrokeWidth()
	{
		return mState.strokeWidth;
	}

	public void setMiterLimit( int miterLimit )
	{
		mState.miterLimit = miterLimit;
	}

	public int getMiterLimit()
	{
		return mState.miterLimit;
	}

	public void setTextDirection( int textDir )
	{
		// The char-array and String drawText overloads throw DocsToGoException for any value other
		// than TEXT_DIR_LR.
		mState.textDirection = textDir;
	}

	public int getTextDirection()
	{
		return mState.textDirection;
	}

	public void setTextAnchor( int anchor )
	{
        throw new RuntimeException( "ANDROID - canvas::setTextAnchor()" );
	}

	public int getTextAnchor()
	{
		return mState.textAnchor;
	}
	
	public void setKerningEnabled( boolean enableKerning )
	{
		mState.kerningEnabled = enableKerning;
	}
	
	public boolean getKerningEnabled()
	{
		return mState.kerningEnabled;
	}

	public Object getFontFamily( String fontName, int hint, int charSet )
	{
		// A name known to FontMapper is used directly; otherwise the hint picks one of the three
		// generic names below.
		String androidFontName = FontMapper.mapFont( fontName );
		if( androidFontName == null )
		{
			// Hint 1 is sans serif, 2 is non proportional, anything else is serif
			switch( hint )
			{
			case Canvas.FONT_HINT_SANS_SERIF:
				androidFontName = FontMapper.SANS_SERIF_FONT_NAME;
				break;
				
			case Canvas.FONT_HINT_MONOSPACED:
				androidFontName = FontMapper.MONOSPACED_FONT_NAME;
				break;
			
			default:
				androidFontName = FontMapper.SERIF_FONT_NAME;
				break;
			}
		}
		Typeface family;
		try
		{
			// A null result or any Throwable from the lookup falls back to Typeface.DEFAULT, so
			// this method never returns null.
			family = Typeface.create( androidFontName, Typeface.NORMAL );
			if( family == null )
			{
				family = Typeface.DEFAULT;
			}
		}
		catch(Throwable t)
		{
			family = Typeface.DEFAULT;
		}
		return family;
	}

	public Object getFontFamily( String fontname, int hint, int charset, boolean exactMatchOnly )
	{
		// exactMatchOnly has no effect; the same lookup runs either way.
		return getFontFamily( fontname, hint, charset );
	}

	public Object getFont( Object fontFamily, int fontSize, int fontEffects )
	{
		Typeface family;
		family = (Typeface)fontFamily;
		
		int style = 0;
		
		// Sizes under 6 pixels are raised to 6, e.g. fontSize 0x40000 (4.0) gives 6.
		float fsize = fixed32_to_float( fontSize );
		if( fsize < 6 )
			fsize = 6;
		
		// Effect bit 1 is bold
		if((fontEffects & Canvas.FONT_EFFECT_BOLD) != 0)
		{
			style |= Typeface.BOLD;
		}
		
		// Effect bit 2 is italic
		if((fontEffects & Canvas.FONT_EFFECT_ITALIC) != 0)
		{
			style |= Typeface.ITALIC;
		}
		
		// The style goes to Typeface.create so a real bold or italic face can be chosen, and also
		// to AndroidFont, which fakes bold or italic only when the chosen face lacks it.
		return new AndroidFont( Typeface.create( family, style ), fsize, style );
	}

	public Object getFont( Object fontFamily, int fontSize, int fontEffects, int scaleX, int skewY, int skewX, int scaleY, int deltaX, int deltaY )
	{
        throw new RuntimeException( "ANDROID - canvas::getFont() called with transformation!" );
	}

	public Object getFontWithScale( Object fontFamily, int fontSize, int fontEffects, float horizontalScale )
	{
		// The scale is applied after creation, so getFont's size and style rules still hold.
		AndroidFont font = (AndroidFont)getFont( fontFamily, fontSize, fontEffects );
		font.setHorizontalScale( horizontalScale );
		
		return font;
	}
	
	public void setFont( Object font )
	{
		AndroidFont inFont = (AndroidFont)font;
		
		AndroidFont actualFont = inFont;
		
		// The caller's object is stored, not copied, so drawText's color and alpha changes also
		// show up on the object that was passed in.
		mState.font = actualFont;
	}

	public Object getCurrentFont()
	{
		return mState.font;
	}

	public Object setFont( String fontName, int hint, int charset, int fontSize, int fontEffects )
	{
		// The family lookup never yields null, so getFont always receives a Typeface.
		AndroidFont font = (AndroidFont)getFont( getFontFamily( fontName, hint, charset ), fontSize, fontEffects);
		setFont( font );
		
		return font;
	}

	public Object setFont( String fontName, int hint, int charset, int fontSize, int fontEffects, int scaleX, int skewY, int skewX, int scaleY, int deltaX, int deltaY )
	{
        throw new RuntimeException( "ANDROID - canvas::setFont()" );
	}

	public void resetTransformation()
	{
		// getMatrix returns a copy, which must be reset and written back for the canvas to change.
		Matrix m = mAndroidCanvas.getMatrix();
		m.reset();
		mAndroidCanvas.setMatrix( m );
	}
	
	public void concatenate( int scaleX, int skewY, int skewX, int scaleY, int deltaX, int deltaY )
	{
		Matrix concat = new Matrix();

		// Each 16.16 value becomes a float before the matrix is combined with the current canvas
		// matrix through Canvas.concat.
		float []values = { fixed32_to_float( scaleX ), fixed32_to_float( skewX ), 0.0f,
						   fixed32_to_float( skewY ), fixed32_to_float( scaleY ), 0.0f,
						   fixed32_to_float( deltaX ), fixed32_to_float( deltaY ), 1.0f };

		concat.setValues( values );
		
		mAndroidCanvas.concat( concat );
	}
	
	public void translate( int dx, int dy )
	{
		mAndroidCanvas.translate( fixed32_to_float( dx ), fixed32_to_float( dy ) );
	}
	
	public void rotate( int angle )
	{
		// Android's rotate takes degrees, e.g. 0x5A0000 rotates by 90.0.
		mAndroidCanvas.rotate( fixed32_to_float( angle ) );
	}
	
	public void scale( int dx, int dy )
	{
		mAndroidCanvas.scale( fixed32_to_float( dx ), fixed32_to_float( dy ) );
	}

	public void skew( int xAngle, int yAngle )
	{
		mAndroidCanvas.skew( fixed32_to_float( xAngle ), fixed32_to_float( yAngle ) );
	}

	// INTERNAL ////////////////////////////////////////////////////////////////

	private float fixed32_to_float( int fixed32 )
	{
		// Whole numbers take the shift path and convert exactly, e.g. 0x30000 gives 3.0 and
		// 0xFFFF0000 gives -1.0; 0x18000 takes the division and gives 1.5.
		int iMagnitude = ( fixed32 & 0x0000FFFF );

		if( iMagnitude == 0 )
			return ( fixed32 >> 16 );
		else
			return fixed32 / 65536.0f;
	}
	
	private int float_to_fixed32( float fSrc )
	{
		// The cast truncates toward zero, e.g. 2.75 gives 180224 and -0.5 gives -32768.
		return (int)( fSrc * 65536.0f );
	}
	
	private float textanchor_to_baseline( float anchor_value, Paint.FontMetrics metrics )
	{
		// The baseline anchor uses y unchanged. The default case covers the top anchor and any
		// unlisted value: subtracting the negative metrics.top moves y down to the baseline.
		// Bottom and vertical-center anchors throw DocsToGoException.
		switch( mState.textAnchor )
		{
		case Canvas.TEXT_ANCHOR_BASELINE:
			break;
			
		case Canvas.TEXT_ANCHOR_BOTTOM:
		case Canvas.TEXT_ANCHOR_VCENTER:
			throw new DocsToGoException( "Unsuppoted android text anchor (todo)" );
			
		default:
			anchor_value -= metrics.top;
			break;
		}
		
		return anchor_value;
	}
	
	private int clamp( int value, int min, int max )
	{
		// Returns min for values below min and max for values above max, e.g. clamp(300, 0, 255)
		// gives 255.
		return value < min ? min : value > max ? max : value;
	}

	public void clearToWhite()
	{
		// Make sure we dont have any transforms set. Then ignore the clip rect
		// and clear the whole canvas.
		Matrix m = mAndroidCanvas.getMatrix();
		m.reset();
		mAndroidCanvas.setMatrix( m );
		// mWidth and mHeight are shifted back to whole pixels; afterwards the matrix stays at
		// identity and the clip covers the whole bitmap.
		mAndroidCanvas.clipRect( 0, 0, mWidth >> 16, mHeight >> 16, Region.Op.REPLACE );
		mAndroidCanvas.drawColor( 0xFFFFFFFF );
	}
}
