/*
 * Turns preset and custom shape geometry into the segment and point lists of a ShapeInfo. For a
 * preset, getAutoShapeInfo maps the shape's type number to a name, loads the deflated definitions
 * resource into memory once, indexes definitions by byte offset and parses one, or reuses a cached
 * parse. parseCustomShape instead reads the same lists from the caller's tokenizer after mapping
 * the shape's anchor through its parent groups. Both then call calculateShapeInfo, which resolves
 * each coordinate string through resolveName and a prefix-formula evaluator. Bounds stay scaled by
 * EMU_PER_MASTER_COORDINATE while formulas resolve, and output points are 16.16 fixed-point master
 * coordinates.
 */
package com.quanetro.dxtg.common.drawing;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.MathUtilities;
import com.quanetro.dxtg.common.glue.ZLibInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class AutoShapeHelper
{
	/**
	 * Marks a named constant whose value is the current path's height (PATH_HEIGHT) or width
	 * (PATH_WIDTH) divided by mDivisor. resolveName computes it from mCurrPath on each lookup, so
	 * it follows whichever path is being converted: "hd4" on a path 21600 high resolves to 5400.
	 */
	private static final class PathRelativeConstant
	{
		public static final int PATH_HEIGHT = 0;
		public static final int PATH_WIDTH = 1;
		
		public int mType = -1;
		public double mDivisor = 1;
		
		public PathRelativeConstant(int type, double divisor)
		{
			mType = type;
			mDivisor = divisor;
		}
	}
	
	/**
	 * Upper bound on mCachedShapeDefinitions; once it is reached, getAutoShapeInfo drops one entry
	 * before adding another.
	 */
	private static final int MAX_NUM_CACHED_DEFS = 50;
	
	/**
	 * Factor between master coordinates and the high-precision values used while resolving
	 * formulas. Bounds are multiplied by it on the way in and divided by it on the way out, so 100
	 * master units become 158800 and then 100 again.
	 */
	private static final double EMU_PER_MASTER_COORDINATE = 1588.0;
	
	private static final String ABSOLUTE_VALUE = "abs";
	private static final String ADD_DIVIDE = "+/";
	private static final String ADD_SUBTRACT = "+-";
	private static final String ADJUSTMENT_VALUE_PREFIX = "adj";
	private static final String ARCTAN = "at2";
	private static final String COSINE = "cos";
	private static final String COSINE_ARCTAN = "cat2";
	private static final String FILL_TYPE_DARKEN = "darken";
	private static final String FILL_TYPE_DARKEN_LESS = "darkenLess";
	private static final String FILL_TYPE_LIGHTEN = "lighten";
	private static final String FILL_TYPE_LIGHTEN_LESS = "lightenLess";
	private static final String FILL_TYPE_NONE = "none";
	private static final String FILL_TYPE_NORMAL = "normal";
	private static final String IF_ELSE = "?:";
	private static final String LITERAL_VALUE = "val";
	private static final String MAXIMUM = "max";
	private static final String MINIMUM = "min";
	private static final String MODULO = "mod";
	private static final String MULTIPLY_DIVIDE = "*/";
	private static final String PIN_TO = "pin";
	private static final String SINE_ARCTAN = "sat2";
	private static final String SINE = "sin";
	private static final String SQUARE_ROOT = "sqrt";
	private static final String TANGENT = "tan";
	
	/**
	 * Tag and attribute names as raw bytes, compared directly against tokenizer items. The
	 * unprefixed forms match the preset definitions resource and the "a:" forms match custom
	 * geometry inside documents; parsePaths and the list parsers accept either form.
	 */
	private static final byte[] PRESET_SHAPES_ROOT_TAG = { 'p', 'r', 'e', 's', 'e', 't', 'S', 'h', 'a', 'p', 'e', 
														   'D', 'e', 'f', 'i', 'n', 'i', 't', 'o', 'n', 's' };
	private static final byte[] HANDLE_LIST_TAG = { 'a', 'h', 'L', 's', 't' };
	private static final byte[] ADJUST_VALUES_LIST_TAG = { 'a', 'v', 'L', 's', 't' };
	private static final byte[] CONNECTION_SITE_LIST_TAG = { 'c', 'x', 'n', 'L', 's', 't' };
	private static final byte[] GUIDE_FORMULA_LIST_TAG = { 'g', 'd', 'L', 's', 't' };
	private static final byte[] PATH_LIST_TAG = { 'p', 'a', 't', 'h', 'L', 's', 't' };
	private static final byte[] TEXT_RECTANGLE_TAG = { 'r', 'e', 'c', 't' };
	
	private static final byte[] A_CUSTOM_GEOMETRY_TAG = { 'a', ':', 'c', 'u', 's', 't', 'G', 'e', 'o', 'm' };
	private static final byte[] A_HANDLE_LIST_TAG = { 'a', ':', 'a', 'h', 'L', 's', 't' };
	private static final byte[] A_ADJUST_VALUES_LIST_TAG = { 'a', ':', 'a', 'v', 'L', 's', 't' };
	private static final byte[] A_CONNECTION_SITE_LIST_TAG = { 'a', ':', 'c', 'x', 'n', 'L', 's', 't' };
	private static final byte[] A_GUIDE_FORMULA_LIST_TAG = { 'a', ':', 'g', 'd', 'L', 's', 't' };
	private static final byte[] A_PATH_LIST_TAG = { 'a', ':', 'p', 'a', 't', 'h', 'L', 's', 't' };
	private static final byte[] A_TEXT_RECTANGLE_TAG = { 'a', ':', 'r', 'e', 'c', 't' };
	
	private static final byte[] GUIDE_TAG = { 'g', 'd' };
	private static final byte[] A_GUIDE_TAG = { 'a', ':', 'g', 'd' };
	
	private static final byte[] NAME_ATTR = { 'n', 'a', 'm', 'e' };
	private static final byte[] FORMULA_ATTR = { 'f', 'm', 'l', 'a' };
	
	private static final byte[] X_ATTR = { 'x' };
	private static final byte[] Y_ATTR = { 'y' };
	
	private static final byte[] PATH_TAG = { 'p', 'a', 't', 'h' };
	private static final byte[] A_PATH_TAG = { 'a', ':', 'p', 'a', 't', 'h' };
	private static final byte[] WIDTH_ATTR = { 'w' };
	private static final byte[] HEIGHT_ATTR = { 'h' };
	private static final byte[] FILL_ATTR = { 'f', 'i', 'l', 'l' };
	private static final byte[] STROKE_ATTR = { 's', 't', 'r', 'o', 'k', 'e' };
	
	private static final byte[] ARC_TO_TAG = { 'a', 'r', 'c', 'T', 'o' };
	private static final byte[] A_ARC_TO_TAG = { 'a', ':', 'a', 'r', 'c', 'T', 'o' };
	private static final byte[] HEIGHT_RADIUS_ATTR = { 'h', 'R' };
	private static final byte[] WIDTH_RADIUS_ATTR = { 'w', 'R' };
	private static final byte[] START_ANGLE_ATTR = { 's', 't', 'A', 'n', 'g' };
	private static final byte[] SWING_ANGLE_ATTR = { 's', 'w', 'A', 'n', 'g' };
	private static final byte[] CLOSE_TAG = { 'c', 'l', 'o', 's', 'e' };
	private static final byte[] A_CLOSE_TAG = { 'a', ':', 'c', 'l', 'o', 's', 'e' };
	private static final byte[] CUBIC_BEZIER_CURVE_TO_TAG = { 'c', 'u', 'b', 'i', 'c', 'B', 'e', 'z', 'T', 'o' };
	private static final byte[] A_CUBIC_BEZIER_CURVE_TO_TAG = { 'a', ':', 'c', 'u', 'b', 'i', 'c', 'B', 'e', 'z', 'T', 'o' };
	private static final byte[] LINE_TO_TAG = { 'l', 'n', 'T', 'o' };
	private static final byte[] A_LINE_TO_TAG = { 'a', ':', 'l', 'n', 'T', 'o' };
	private static final byte[] MOVE_TO_TAG = { 'm', 'o', 'v', 'e', 'T', 'o' };
	private static final byte[] A_MOVE_TO_TAG = { 'a', ':', 'm', 'o', 'v', 'e', 'T', 'o' };
	private static final byte[] QUAD_BEZIER_CURVE_TO_TAG = { 'q', 'u', 'a', 'd', 'B', 'e', 'z', 'T', 'o' };
	private static final byte[] A_QUAD_BEZIER_CURVE_TO_TAG = { 'a', ':', 'q', 'u', 'a', 'd', 'B', 'e', 'z', 'T', 'o' };
	private static final byte[] PT_TAG = { 'p', 't' };
	private static final byte[] A_PT_TAG = { 'a', ':', 'p', 't' };
	
	private static final byte[] BOTTOM_ATTR = { 'b' };
	private static final byte[] LEFT_ATTR = { 'l' };
	private static final byte[] RIGHT_ATTR = { 'r' };
	private static final byte[] TOP_ATTR = { 't' };
	
	/**
	 * Maps each preset shape name to the shape type number that ShapeRenderData.shapeType carries;
	 * the static block builds lookups in both directions from it.
	 */
	public static final Object SHAPE_MAP[][] = 
	{
		{ "accentBorderCallout1", new Integer(50) },
 		{ "accentBorderCallout2", new Integer(51) },
		{ "accentBorderCallout3", new Integer(52) },
		{ "accentCallout1", new Integer(44) },
		{ "accentCallout2", new Integer(45) },
		{ "accentCallout3", new Integer(46) },
		{ "actionButtonBackPrevious", new Integer(194) },
		{ "actionButtonBeginning", new Integer(196) },
  		{ "actionButtonBlank", new Integer(189) },
  		{ "actionButtonDocument", new Integer(198) },
  		{ "actionButtonEnd", new Integer(195) },
  		{ "actionButtonForwardNext", new Integer(193) },
  		{ "actionButtonHelp", new Integer(191) },
  		{ "actionButtonHome", new Integer(190) },
  		{ "actionButtonInformation", new Integer(192) },
  		{ "actionButtonMovie", new Integer(200) },
  		{ "actionButtonReturn", new Integer(197) },
  		{ "actionButtonSound", new Integer(199) },
  		{ "arc", new Integer(19) },
  		{ "rightArrow", new Integer(13) },
  		{ "bentArrow", new Integer(91) },
  		{ "bentConnector2", new Integer(33) },
  		{ "bentConnector3", new Integer(34) },
  		{ "bentConnector4", new Integer(35) },
  		{ "bentConnector5", new Integer(36) },
  		{ "bentUpArrow", new Integer(90) },
  		{ "bevel", new Integer(84) },
  		{ "blockArc", new Integer(95) },
  		{ "borderCallout1", new Integer(47) },
  		{ "borderCallout2", new Integer(48) },
  		{ "borderCallout3", new Integer(49) },
  		{ "bracePair", new Integer(186) },
  		{ "bracketPair", new Integer(185) },
  		{ "callout1", new Integer(41) },
  		{ "callout2", new Integer(42) },
  		{ "callout3", new Integer(43) },
  		{ "can", new Integer(22) },
  		{ "chevron", new Integer(55) },
  		{ "circularArrow", new Integer(99) },
  		{ "cloudCallout", new Integer(106) },
  		{ "cube", new Integer(16) },
  		{ "curvedConnector2", new Integer(37) },
  		{ "curvedConnector3", new Integer(38) },
  		{ "curvedConnector4", new Integer(39) },
  		{ "curvedConnector5", new Integer(40) },
  		{ "curvedDownArrow", new Integer(105) },
  		{ "curvedLeftArrow", new Integer(103) },
  		{ "curvedRightArrow", new Integer(102) },
  		{ "curvedUpArrow", new Integer(104) },
  		{ "diamond", new Integer(4) },
  		{ "donut", new Integer(23) },
  		{ "doubleWave", new Integer(188) },
  		{ "downArrow", new Integer(67) },
  		{ "downArrowCallout", new Integer(80) },
  		{ "ellipse", new Integer(3) },
  		{ "ellipseRibbon", new Integer(107) },
  		{ "ellipseRibbon2", new Integer(108) },
  		{ "flowChartAlternateProcess", new Integer(176) },
  		{ "flowChartCollate", new Integer(125) },
  		{ "flowChartConnector", new Integer(120) },
  		{ "flowChartDecision", new Integer(110) },
  		{ "flowChartDelay", new Integer(135) },
  		{ "flowChartDisplay", new Integer(134) },
  		{ "flowChartDocument", new Integer(114) },
  		{ "flowChartExtract", new Integer(127) },
  		{ "flowChartInputOutput", new Integer(111) },
  		{ "flowChartInternalStorage", new Integer(113) },
  		{ "flowChartMagneticDisk", new Integer(132) },
  		{ "flowChartMagneticDrum", new Integer(133) },
  		{ "flowChartMagneticTape", new Integer(131) },
  		{ "flowChartManualInput", new Integer(118) },
  		{ "flowChartManualOperation", new Integer(119) },
  		{ "flowChartMerge", new Integer(128) },
  		{ "flowChartMultidocument", new Integer(115) },
  		{ "flowChartOfflineStorage", new Integer(129) },
  		{ "flowChartOffpageConnector", new Integer(177) },
  		{ "flowChartOnlineStorage", new Integer(130) },
  		{ "flowChartOr", new Integer(124) },
  		{ "flowChartPredefinedProcess", new Integer(112) },
  		{ "flowChartPreparation", new Integer(117) },
  		{ "flowChartProcess", new Integer(109) },
  		{ "flowChartPunchedCard", new Integer(121) },
  		{ "flowChartPunchedTape", new Integer(122) },
  		{ "flowChartSort", new Integer(126) },
  		{ "flowChartSummingJunction", new Integer(123) },
  		{ "flowChartTerminator", new Integer(116) },
  		{ "foldedCorner", new Integer(65) },
  		{ "heart", new Integer(74) },
  		{ "hexagon", new Integer(9) }, 
  		{ "homePlate", new Integer(15) },
  		{ "horizontalScroll", new Integer(98) },
  		{ "irregularSeal1", new Integer(71) }, 
  		{ "irregularSeal2", new Integer(72) },
  		{ "triangle", new Integer(5) },
  		{ "leftArrow", new Integer(66) },
  		{ "leftArrowCallout", new Integer(77) },
  		{ "leftBrace", new Integer(87) },
  		{ "leftBracket", new Integer(85) },
  		{ "leftRightArrow", new Integer(69) },
  		{ "leftRightArrowCallout", new Integer(81) },
  		{ "leftRightUpArrow", new Integer(182) },
  		{ "leftUpArrow", new Integer(89) },
  		{ "lightningBolt", new Integer(73) },
  		{ "line", new Integer(20) },
  		{ "moon", new Integer(184) },
  		{ "noSmoking", new Integer(57) },
  		{ "notchedRightArrow", new Integer(94) },
  		{ "octagon", new Integer(10) },
  		{ "parallelogram", new Integer(7) },
  		{ "pentagon", new Integer(56) },
  		{ "plaque", new Integer(21) },
  		{ "plus", new Integer(11) },
  		{ "quadArrow", new Integer(76) },
  		{ "quadArrowCallout", new Integer(83) },
  		{ "rect", new Integer(1) },
  		{ "ribbon", new Integer(53) },
  		{ "ribbon2", new Integer(54) },
  		{ "rightArrowCallout", new Integer(78) },
  		{ "rightBrace", new Integer(88) },
  		{ "rightBracket", new Integer(86) },
  		{ "rtTriangle", new Integer(6) },
  		{ "roundRect", new Integer(2) },
  		{ "star16", new Integer(59) },
  		{ "star24", new Integer(92) },
  		{ "star32", new Integer(60) },
  		{ "star4", new Integer(187) },
  		{ "star8", new Integer(58) },
  		{ "smileyFace", new Integer(96) }, 
  		{ "star5", new Integer(12) },
  		{ "straightConnector1", new Integer(32) },
  		{ "stripedRightArrow", new Integer(93) },
  		{ "sun", new Integer(183) },
  		{ "trapezoid", new Integer(8) },
  		{ "upArrow", new Integer(68) },
  		{ "upArrowCallout", new Integer(79) },
  		{ "upDownArrow", new Integer(70) },
  		{ "upDownArrowCallout", new Integer(82) },
  		{ "uturnArrow", new Integer(101) },
  		{ "verticalScroll", new Integer(97) },
  		{ "wave", new Integer(64) },
  		{ "wedgeEllipseCallout", new Integer(63) },
  		{ "wedgeRectCallout", new Integer(61) },
  		{ "wedgeRoundRectCallout", new Integer(62) },
  		{ "chartPlus", new Integer(204) },
  		{ "chartStar", new Integer(205) },
  		{ "chartX", new Integer(206) },
  		{ "chord", new Integer(207) },
  		{ "cloud", new Integer(208) },
  		{ "corner", new Integer(209) },
  		{ "cornerTabs", new Integer(210) },
  		{ "decagon", new Integer(211) },
  		{ "diagStripe", new Integer(212) },
  		{ "dodecagon", new Integer(213) },
		{ "frame", new Integer(214) }, 
  		{ "funnel", new Integer(215) },
  		{ "gear6", new Integer(216) },
  		{ "gear9", new Integer(217) },
  		{ "halfFrame", new Integer(218) },
  		{ "heptagon", new Integer(219) },
  		{ "leftRightCircularArrow", new Integer(220) },
  		{ "leftRightRibbon", new Integer(221) },
  		{ "leftRightUpArrow", new Integer(222) },
  		{ "lineInv", new Integer(223) },
  		{ "mathDivide", new Integer(224) },
  		{ "mathEqual", new Integer(225) },
  		{ "mathMinus", new Integer(226) },
  		{ "mathMultiply", new Integer(227) },
  		{ "mathNotEqual", new Integer(228) },
  		{ "mathPlus", new Integer(229) },
  		{ "nonIsoscelesTrapezoid", new Integer(230) },  
  		{ "pie", new Integer(231) },
  		{ "pieWedge", new Integer(232) },
  		{ "plaqueTabs", new Integer(233) },
  		{ "round1Rect", new Integer(234) },
  		{ "round2DiagRect", new Integer(235) },
  		{ "round2SameRect", new Integer(236) },
  		{ "snip1Rect", new Integer(237) },
  		{ "snip2DiagRect", new Integer(238) },
  		{ "snip2SameRect", new Integer(239) },
  		{ "snipRoundRect", new Integer(240) },
  		{ "squareTabs", new Integer(241) },
  		{ "star10", new Integer(242) },
  		{ "star12", new Integer(243) },
  		{ "star6", new Integer(244) },
  		{ "star7", new Integer(245) },
  		{ "swooshArrow", new Integer(246) },
  		{ "teardrop", new Integer(247) },
	};
	
	/**
	 * Built-in names a formula can use without defining them. A Double is a fixed value, a
	 * PathRelativeConstant depends on the current path's size, and a String is itself a formula
	 * evaluated on lookup, so "ssd2" resolves "ss", which resolves "w" and "h". Angle constants
	 * use the units of the trig functions below, which divide by 60000 to get degrees, so "cd4" is
	 * 90 degrees.
	 */
	private static final Object CONSTANTS[][] = 
	{
  		{ "3cd4", new Double(16200000.0) },
  		{ "3cd8", new Double(8100000.0) },
  		{ "5cd8", new Double(13500000.0) },
  		{ "7cd8", new Double(18900000.0) },
  		{ "b", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 1.0) },
  		{ "cd2", new Double(10800000.0) },
  		{ "cd4", new Double(5400000.0) },
  		{ "cd8", new Double(2700000.0) },
  		{ "h", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 1.0) },
  		{ "hc", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 2.0) },
  		{ "hd2", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 2.0) },
  		{ "hd3", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 3.0) },
  		{ "hd4", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 4.0) },
  		{ "hd5", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 5.0) },
  		{ "hd6", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 6.0) },
  		{ "hd8", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 8.0) },
  		{ "hd10", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 10.0) },
  		{ "l", new Double(0.0) },
  		{ "ls", MAXIMUM + " w h" },
  		{ "r", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 1.0) },
  		{ "ss", MINIMUM + " w h" },
  		{ "ssd2", MULTIPLY_DIVIDE + " ss 1 2" },
  		{ "ssd4", MULTIPLY_DIVIDE + " ss 1 4" },
  		{ "ssd6", MULTIPLY_DIVIDE + " ss 1 6" },
  		{ "ssd8", MULTIPLY_DIVIDE + " ss 1 8" },
  		{ "ssd16", MULTIPLY_DIVIDE + " ss 1 16" },
  		{ "ssd32", MULTIPLY_DIVIDE + " ss 1 32" },
  		{ "t", new Double(0.0) },
  		{ "vc", new PathRelativeConstant(PathRelativeConstant.PATH_HEIGHT, 2.0) },
  		{ "w", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 1.0) },
  		{ "wd2", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 2.0) },
  		{ "wd3", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 3.0) },
  		{ "wd4", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 4.0) },
  		{ "wd5", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 5.0) },
  		{ "wd6", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 6.0) },
  		{ "wd8", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 8.0) },
  		{ "wd10", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 10.0) },
  		{ "wd12", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 12.0) },
  		{ "wd32", new PathRelativeConstant(PathRelativeConstant.PATH_WIDTH, 32.0) },
	};

	/**
	 * Lookup tables filled once by the static block: name to type, constant name to value, and
	 * type back to name.
	 */
	public static Hashtable SHAPE_NAME_HASH = new Hashtable(SHAPE_MAP.length);
	public static Hashtable CONSTANTS_HASH = new Hashtable(CONSTANTS.length);

	public static Hashtable SHAPE_TYPE_HASH = new Hashtable(SHAPE_MAP.length);

	/**
	 * Builds the three tables from SHAPE_MAP and CONSTANTS. A name listed twice, such as
	 * leftRightUpArrow, keeps its later number in SHAPE_NAME_HASH, while both of its numbers map
	 * back to it in SHAPE_TYPE_HASH.
	 */
	static
	{
		int index = 0;

		for (index = 0; index < SHAPE_MAP.length; index++)
		{
			SHAPE_NAME_HASH.put(SHAPE_MAP[index][0], SHAPE_MAP[index][1]);
		}
		
		for (index = 0; index < CONSTANTS.length; index++)
		{
			CONSTANTS_HASH.put(CONSTANTS[index][0], CONSTANTS[index][1]);
		}
		
		for (index = 0; index < SHAPE_MAP.length; index++)
		{
			SHAPE_TYPE_HASH.put(SHAPE_MAP[index][1], SHAPE_MAP[index][0]);
		}
	}
	
	private static final boolean LOG_GUIDE_CALCULATIONS = false;
	
	/**
	 * Shape name to the byte offset of its definition in SHAPE_DATA_STREAM. It is shared by all
	 * instances and also serves as the lock around loading and reading that stream.
	 */
	private static Hashtable SHAPE_POSITIONS_HASH = new Hashtable(SHAPE_MAP.length);
    /**
     * Set only after parseShapeFilePositions succeeds, so a failed load is tried again on the next
     * call.
     */
    private static boolean SHAPE_POSITIONS_PARSED = false;
	
	/**
	 * Holds the inflated resource while it is read, then an in-memory stream over the whole file.
	 * parseShapeInfo rewinds it and skips to an offset, so its position is shared state guarded by
	 * the SHAPE_POSITIONS_HASH lock.
	 */
	private static InputStream SHAPE_DATA_STREAM = null;
	
	/**
	 * Tokenizer for the preset resource; parseCustomShape swaps in the caller's tokenizer and puts
	 * this one back before returning. mXmlItem is reused for every parsed item.
	 */
	private XmlTokenizer mXmlTokenizer = new XmlTokenizer();
	private XmlTokenizer.Item mXmlItem = new XmlTokenizer.Item();
	
	/**
	 * Result of parsing one preset definition: the containers and text-rectangle names that
	 * parseShapeInfo leaves in the member fields, saved so the same shape name skips parsing next
	 * time.
	 */
	private static final class CachedShapeDefinition
	{
		public Vector paths = null;
		
		public Hashtable shapeAdjustValues = null;
		public Hashtable shapeGuides = null;
		
		public String textRectBottom = null;
		public String textRectLeft = null;
		public String textRectRight = null;
		public String textRectTop = null;
	}
	
	/**
	 * Per-instance cache keyed by shape name and bounded by MAX_NUM_CACHED_DEFS.
	 */
	private Hashtable mCachedShapeDefinitions = new Hashtable();
	
	/**
	 * State of the shape being converted. mShapeBounds is a private copy in high-precision units,
	 * and mShapeInfo receives the output.
	 */
	private ShapeRenderData mShape = null;
	private Rect mShapeBounds = new Rect();
	private ShapeInfo mShapeInfo = null;
	/**
	 * Guide and adjustment formulas keyed by name, stored as unevaluated strings; resolveName
	 * evaluates them on demand.
	 */
	private Hashtable mShapeGuides = new Hashtable();
	private Hashtable mShapeAdjustValues = new Hashtable();
	/**
	 * Name-to-formula pairs from the shape's adjust-value property. resolveName checks these
	 * before mShapeAdjustValues, so they win over the definition's own values.
	 */
	private Hashtable mShapeAdjustOverrides = new Hashtable();
	private Vector mPaths = new Vector();
	
	/**
	 * Numbers or names for the text rectangle edges. A null left edge makes calculateShapeInfo use
	 * the full bounds instead.
	 */
	private String mTextRectLeft = null;
	private String mTextRectTop = null;
	private String mTextRectRight = null;
	private String mTextRectBottom = null;
	
	/**
	 * One path of a geometry: the size of its coordinate space, its fill mode and stroke flag, and
	 * its commands in order. width and height are the units in which the path's points and its
	 * w/h-based names are measured.
	 */
	private static final class Path
	{
		public double width = 0.0;
        public double height = 0.0;
        /**
         * The default "normal" adds no extra segment in calculateShapeInfo; any other value emits
         * a fill segment first.
         */
        public String fill = "normal";
        public boolean stroke = true;
        
        public Vector cmds = new Vector();
	}
	
	// Hold a render command parsed from the Path element within the CustomGeometry block
	// of a shape description.
    private static final class PathCommand
    {
        public static final int MOVE_TO = 0;
        public static final int ARC_TO = 1;
        public static final int CUBIC_BEZ_TO = 2;
        public static final int LINE_TO = 3;
        public static final int QUAD_BEZ_TO = 4;
        public static final int CLOSE = 5;
        
        public int type;
        
        /**
         * Unresolved coordinate strings, one pair per point, each a number or a name for
         * resolveName. ARC_TO uses the two slots differently: xPoints holds the width and height
         * radii and yPoints the start and swing angles.
         */
        public String[] xPoints;
        public String[] yPoints;
        
        public PathCommand(int type)
        {
            this.type = type;
            
            int numPoints = 0;
            
            // Sets how many points the command carries: one for move and line, two for quadratic
            // curves and arcs, three for cubic curves, none for close.
            switch ( type )
            {
                case MOVE_TO:
                case LINE_TO:
                	numPoints = 1;
                    break;
                case ARC_TO:
                case QUAD_BEZ_TO:
                    numPoints = 2;
                    break;
                case CUBIC_BEZ_TO:
                	numPoints = 3;
                    break;
                case CLOSE:
                break;
            }

            xPoints = new String[numPoints];
            yPoints = new String[numPoints];
        }
	}
	
    /**
     * Path being converted. resolveName reads its width and height for PathRelativeConstant names,
     * which is why calculateShapeInfo sets it before resolving the text rectangle.
     */
    private Path mCurrPath = null;
	/**
	 * Path size that mCachedValues was computed for; calculateShapeInfo clears the value cache
	 * when a path's size differs from it.
	 */
	private int mCachedPathWidth = 0;
	private int mCachedPathHeight = 0;
	/**
	 * Results of formula names already evaluated for the current shape and path size.
	 */
	private Hashtable mCachedValues = new Hashtable();
	/**
	 * Names whose formulas are being evaluated right now; meeting one of them again means a
	 * formula refers back to itself.
	 */
	private Hashtable mResolvingNames = new Hashtable();
	
	public AutoShapeHelper()
	{
		super();
	}
	
	/**
	 * Read the list of shape types from the pre-parsed shape file, and map their clear names
	 * to their offset in the data file.  This allows us to spring directly to any shape rendering
	 * definition on demand.
	 * 
	 * @throws IOException If an error occurs reading the map data.
	 */
	private void parseShapeFilePositions() throws IOException
	{
		int amtRead = 0;
		DDataBuffer db = new DDataBuffer();
		
		byte[] workBuf = new byte[0x10000]; // 65536 byte work buffer
		
		// Read the entire shape definition file into memory.
		SHAPE_DATA_STREAM = new ZLibInputStream(getClass().getResourceAsStream("/drawing/presetShapeDefinitions.xml.trimmed.deflated"));
		
		// Reads the inflated resource in 64 KB chunks until read reports no more data, which is -1
		// at the end of the stream.
		do
		{
			amtRead = SHAPE_DATA_STREAM.read(workBuf);
			
			if ( amtRead > 0 )
			{
				db.write(workBuf, 0, amtRead);
			}
		} while ( amtRead > 0 );
		
		workBuf = null;
		
		// Trim off excess memory but close original stream to save memory.
		db.trim();
		SHAPE_DATA_STREAM.close();
		
		// switch over to the memory source 
		SHAPE_DATA_STREAM = new ByteArrayInputStream(db.getArray());
		// A new ByteArrayInputStream starts at offset 0 with its mark there, so later reset calls
		// in parseShapeInfo return to the start of the file.
		SHAPE_DATA_STREAM.reset();
		
		// Skip up to the start of the preset shape definitions root tag.
		mXmlTokenizer.initialize(SHAPE_DATA_STREAM);
		
		while ( mXmlTokenizer.parseItem(mXmlItem) )
		{
			if ( mXmlItem.isStartElement(PRESET_SHAPES_ROOT_TAG) )
			{
				break;
			}
		}
		
		// Reached when the loop ran out of items without finding the root start element.
		if ( !mXmlItem.isStartElement(PRESET_SHAPES_ROOT_TAG) )
		{
			throw new DocsToGoException("Invalid shape definitions file! Missing start \"" +
				XmlUtils.getStringFromUTF8Bytes(PRESET_SHAPES_ROOT_TAG, 0, PRESET_SHAPES_ROOT_TAG.length) + "\"!");
		}
		
		// Determine the offset of each shape definition until the end of the root tag.
		while ( mXmlTokenizer.parseItem(mXmlItem) )
		{
			// Text items and special instructions are passed over here and in every parse loop below. They never
			// count as tags.
			if ( mXmlItem.type == XmlTokenizer.Item.TEXT || mXmlItem.type == XmlTokenizer.Item.SPECIAL_INSTRUCTION )
			{
				continue;
			}
			
			if ( mXmlItem.isEndElement(PRESET_SHAPES_ROOT_TAG) )
			{
				return;
			}
			
			// Associate the name of the shape as the key in a hashtable, and the key to
			// the shape definition as the value.
			String name = XmlUtils.getStringFromUTF8Bytes(mXmlItem.rawData, mXmlItem.namePos, mXmlItem.nameLen);
			// startByte is taken while the tokenizer reads from offset 0 of the in-memory file, so
			// it is an absolute offset that parseShapeInfo can skip to directly.
			Integer pos = new Integer(mXmlItem.startByte);
			
			SHAPE_POSITIONS_HASH.put(name, pos);
			// Skips the definition's body so the next item is the following definition or the root
			// end tag.
			mXmlTokenizer.skipElement();
		}
		
		// Reached only when the data ends before the root element closes.
		throw new DocsToGoException("Unexpected end of XML Data!");
	}
	
	/**
	 * Fills shapeInfo for a preset shape whose shapeType has a name in SHAPE_TYPE_HASH; other
	 * types return without touching shapeInfo. It loads the definition index on first use,
	 * converts the bounds to high precision, sets up overrides, takes the parsed definition from
	 * the cache or parses it, then runs calculateShapeInfo. Synchronized because the instance
	 * fields hold one shape at a time.
	 */
	public synchronized void getAutoShapeInfo(boolean is2007, ShapeRenderData shape, Rect shapeBounds, ShapeInfo shapeInfo)
	{
		// Atomic read of the hashtable that maps the shape names to their relative offset
		// in the data file.
		synchronized ( SHAPE_POSITIONS_HASH )
		{
			// Parse the shape data into the memory buffer if we haven't already done so.
		    if ( !SHAPE_POSITIONS_PARSED )
		    {
		        try
		        {
		            parseShapeFilePositions();
		            SHAPE_POSITIONS_PARSED = true;
		        }
		        catch ( IOException ioe )
		        {
		            // Wraps the read failure in the runtime exception used throughout this class.
		            throw new DocsToGoException(ioe);
		        }
		    }
		}
		
		String shapeName = (String)SHAPE_TYPE_HASH.get(new Integer(shape.shapeType));
		
		if ( shapeName != null )
		{
			mShape = shape;
	        
	        mShapeBounds.copy(shapeBounds);
	        mShapeInfo = shapeInfo;
	        
	        // Also, since we've copied by value, expand to high precision format.
	        mShapeBounds.top = (int) ( (double)mShapeBounds.top * EMU_PER_MASTER_COORDINATE );
	        mShapeBounds.left = (int) ( (double)mShapeBounds.left * EMU_PER_MASTER_COORDINATE );
	        mShapeBounds.right = (int) ( (double)mShapeBounds.right * EMU_PER_MASTER_COORDINATE );
	        mShapeBounds.bottom = (int) ( (double)mShapeBounds.bottom * EMU_PER_MASTER_COORDINATE );
			
			// Must follow the assignment of mShape, which it reads; it also clears overrides left
			// by the previous shape.
			setupShapeAdjustOverrides(is2007);
			
			try
			{
				CachedShapeDefinition cachedDef =
					(CachedShapeDefinition)mCachedShapeDefinitions.get(shapeName);
				
				if ( cachedDef == null )
				{
					// Fresh containers on a miss, because the cache entry keeps references to
					// whatever these fields hold after parsing; filling the old ones would alter
					// another cached shape.
					mPaths = new Vector();
					mShapeAdjustValues = new Hashtable();
					mShapeGuides = new Hashtable();
					
					// Atomic parsing of the shape description using the position in the data file
					// from the hashtable.
					synchronized ( SHAPE_POSITIONS_HASH )
					{
						// Locked on the shared index because parseShapeInfo repositions the static
						// SHAPE_DATA_STREAM, which other instances also read.
						parseShapeInfo(shapeName);	
					}
					
					cachedDef = new CachedShapeDefinition();
					cachedDef.paths = mPaths;
					cachedDef.shapeAdjustValues = mShapeAdjustValues;	
					cachedDef.shapeGuides = mShapeGuides;
					cachedDef.textRectBottom = mTextRectBottom;
					cachedDef.textRectLeft = mTextRectLeft;
					cachedDef.textRectRight = mTextRectRight;
					cachedDef.textRectTop = mTextRectTop;
								
					// When full, removes whichever key the Hashtable enumerates first, which is
					// not tied to insertion or use order.
					if ( mCachedShapeDefinitions.size() >= MAX_NUM_CACHED_DEFS )
					{
						mCachedShapeDefinitions.remove(mCachedShapeDefinitions.keys().nextElement());
					}
					
					mCachedShapeDefinitions.put(shapeName, cachedDef);
				}
				else
				{
					// Cache hit: the member fields point at the cached containers rather than at
					// copies.
					mPaths = cachedDef.paths;
					mShapeAdjustValues = cachedDef.shapeAdjustValues;
					mShapeGuides = cachedDef.shapeGuides;
					mTextRectBottom = cachedDef.textRectBottom;
					mTextRectLeft = cachedDef.textRectLeft;
					mTextRectRight = cachedDef.textRectRight;
					mTextRectTop = cachedDef.textRectTop;
				}
			}
			catch ( IOException e )
			{
			}
			
			// Resolved values depend on bounds, overrides and definition, so the previous shape's
			// values are dropped before calculating.
			mCachedPathWidth = 0;
			mCachedPathHeight = 0;
			mCachedValues.clear();

			calculateShapeInfo();
		}
	}
	
	/**
	 * Reads an a:custGeom element from xmlData, positioned just after its start tag, and fills
	 * shapeInfo from it. The shape's anchor is mapped through qualifying parent groups, moved to
	 * the origin and scaled to high precision before parsing, so path defaults and text rectangles
	 * are relative to (0,0). On return shapeBounds holds the resulting size in master coordinates
	 * and the member tokenizer is back in place.
	 */
	public void parseCustomShape(XmlTokenizer xmlData, ShapeRenderData shape, Rect shapeBounds, ShapeInfo shapeInfo)
	{
		// Store off our current state
		XmlTokenizer memberTokenizer = mXmlTokenizer;
		ShapeRenderData currGroup = shape.parGroupShapeRenderData;
		Rect groupRect = new Rect();
		Rect anchorRect = new Rect();
		
		mXmlTokenizer = xmlData;
		mShape = shape;
		
		// Clear out anything from a previous shape's parsing.
		mShapeBounds.copy(shapeBounds);
		mShapeInfo = shapeInfo;		
		mTextRectBottom = null;
		mTextRectTop = null;
		mTextRectRight = null;
		mTextRectLeft = null;
		mShapeGuides.clear();
		mShapeAdjustValues.clear();
		mPaths.removeAllElements();
		
		// Set up the shape bounds as our anchor rect. This will now be translated through every
		// group from the innermost to the outermost.
		mShapeBounds.set(shape.anchorLeft, shape.anchorTop, shape.anchorRight, shape.anchorBottom);
		
		// Each group whose render flags have both bits 0x10 and 0x02 set remaps the bounds from
		// its group coordinate space into its own anchor; other groups pass the bounds through
		// unchanged.
		while ( currGroup != null )
		{
			if ( ( ( currGroup.shapeRenderFlags & 0x10 ) != 0 ) &&
				 ( ( currGroup.shapeRenderFlags & 0x02 ) != 0 ) )
			{
				groupRect.set(currGroup.groupLeft, currGroup.groupTop, currGroup.groupRight,
					currGroup.groupBottom);
				anchorRect.set(currGroup.anchorLeft, currGroup.anchorTop, currGroup.anchorRight,
					currGroup.anchorBottom);
	
				// Reflection handling - must apply reflection BEFORE offset
				int bisect, distance;
				
				// Vertical flip
				if ( ( currGroup.shapeFlags & 0x80 ) != 0 )
				{
					// Mirrors both edges about the group's centre line: with a group top of 0 and
					// height 1000 the bisect is 500, so top 100 becomes 900 and bottom 300 becomes
					// 700, leaving top below bottom until normalize.
					bisect = groupRect.top + (groupRect.height() >> 1);
					distance = bisect - mShapeBounds.top;
					
					mShapeBounds.top = bisect + distance;
					
					distance = bisect - mShapeBounds.bottom;
					
					mShapeBounds.bottom = bisect + distance;
				}
				
				// Horizontal flip
				if ( ( currGroup.shapeFlags & 0x40 ) != 0 )
				{
					bisect = groupRect.left + (groupRect.width() >> 1);
					distance = bisect - mShapeBounds.left;
					
					mShapeBounds.left = bisect + distance;
					
					distance = bisect - mShapeBounds.right;
					
					mShapeBounds.right = bisect + distance;
				}
				
				// Apply the parent group offset
				mShapeBounds.normalize();
				
				// Ratio of anchor size to group coordinate size, in float; a group rect of zero
				// width or height makes these infinite or NaN.
				float xResizeFactor = (float)anchorRect.width() / groupRect.width();
				float yResizeFactor = (float)anchorRect.height() / groupRect.height();
				
				// Translates into the group's coordinate origin, then scales, then adds the anchor
				// origin: with group 0..1000 and anchor 500..1000, a left edge of 200 stays 200,
				// then becomes 100, then 600.
				mShapeBounds.left -= groupRect.left;
				mShapeBounds.right -= groupRect.left;
				mShapeBounds.top -= groupRect.top;
				mShapeBounds.bottom -= groupRect.top;
				
				// Apply the parent group scale
				// This short circuits so we don't make the conversion if we don't have to.
				if ( xResizeFactor != 1.0F || yResizeFactor != 1.0F )
				{
					mShapeBounds.left = (int)( mShapeBounds.left * xResizeFactor );
					mShapeBounds.right = (int)( mShapeBounds.right * xResizeFactor );
					mShapeBounds.top = (int)( mShapeBounds.top * yResizeFactor );
					mShapeBounds.bottom = (int)( mShapeBounds.bottom * yResizeFactor );
				}
				
				mShapeBounds.left += anchorRect.left;
				mShapeBounds.right += anchorRect.left;
				mShapeBounds.top += anchorRect.top;
				mShapeBounds.bottom += anchorRect.top;
			}
			
			currGroup = currGroup.parGroupShapeRenderData;
		}
		
		// Move the bounds to the origin and expand them to high precision format.
		mShapeBounds.set(
			0,
			0,
			(int)( (double)mShapeBounds.width() * EMU_PER_MASTER_COORDINATE ),
			(int)( (double)mShapeBounds.height() * EMU_PER_MASTER_COORDINATE ));
		
		
		// Passes true, so the adjust-value property is read whenever it is set and complex.
		setupShapeAdjustOverrides(true);
		
		// Reads children of a:custGeom until its end tag. Only the a:-prefixed tags are recognized
		// here, empty lists are passed over, and any other tag that is not text or a special
		// instruction throws.
		while ( mXmlTokenizer.parseItem(mXmlItem) )
		{
			if ( mXmlItem.isStartElement(A_PATH_LIST_TAG) )
			{
				parsePaths();
			}
			else if ( mXmlItem.isStartElement(A_HANDLE_LIST_TAG) )
			{
				mXmlTokenizer.skipElement();
			}
			else if ( mXmlItem.isStartElement(A_ADJUST_VALUES_LIST_TAG) )
			{
				parseAdjustmentValues();
			}
			else if ( mXmlItem.isStartElement(A_CONNECTION_SITE_LIST_TAG) )
			{
				parseConnectionSites();
			}
			else if ( mXmlItem.isStartElement(A_GUIDE_FORMULA_LIST_TAG) )
			{	
				parseGuideFormulas();
			}
			else if ( mXmlItem.isEmptyElement(A_TEXT_RECTANGLE_TAG) )
			{
				// Each edge is kept as its attribute string, a number or a guide name, and
				// resolved later in calculateShapeInfo.
				int attrIndex = mXmlItem.getAttrIndex(LEFT_ATTR);
				mTextRectLeft = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(TOP_ATTR);
				mTextRectTop = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(RIGHT_ATTR);
				mTextRectRight = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(BOTTOM_ATTR);
				mTextRectBottom = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
			}
			else if ( mXmlItem.isEmptyElement(A_HANDLE_LIST_TAG) ||
				mXmlItem.isEmptyElement(A_ADJUST_VALUES_LIST_TAG) ||
				mXmlItem.isEmptyElement(A_CONNECTION_SITE_LIST_TAG) ||
				mXmlItem.isEmptyElement(A_GUIDE_FORMULA_LIST_TAG) )
			{
			}
			else
			{
				if ( mXmlItem.type != XmlTokenizer.Item.TEXT && mXmlItem.type != XmlTokenizer.Item.SPECIAL_INSTRUCTION )
				{
					if ( mXmlItem.isEndElement(A_CUSTOM_GEOMETRY_TAG) )
					{
						break;
					}
					else
					{
						throw new DocsToGoException("Unexpected tag in shape info!");
					}
				}		
			}
		}
		
		// Drops resolved values from any previous shape; the value cache would otherwise return
		// stale guide results.
		mCachedPathWidth = 0;
		mCachedPathHeight = 0;
		mCachedValues.clear();
		calculateShapeInfo();
		
		// Restore the original state
		mXmlTokenizer = memberTokenizer;
		
		// Return the shape bounds at a master coordinates level.
		shapeBounds.copy(mShapeBounds);
		
		// Compound division of the int fields by a double truncates toward zero. Since the bounds
		// start at the origin, right and bottom come back as the width and height, for example
		// 158800 back to 100.
		shapeBounds.left		/= EMU_PER_MASTER_COORDINATE;
		shapeBounds.top			/= EMU_PER_MASTER_COORDINATE;
		shapeBounds.right		/= EMU_PER_MASTER_COORDINATE;
		shapeBounds.bottom		/= EMU_PER_MASTER_COORDINATE;
	}
	
	/**
	 * Loads name-to-formula overrides from the shape's adjust-value property. Nothing is loaded
	 * for non-2007 input or when the property is unset or not complex; then the definition's own
	 * adjustment values apply.
	 */
	private void setupShapeAdjustOverrides(boolean is2007)
	{
		mShapeAdjustOverrides.clear();
		
		// Parse out any shape adjustment values (property 53) if the shape has one in the
		// property list and we are parsing an 2007 file.
		if ( is2007 && mShape.isPropSet(ShapeRenderData.DFFP_ADJUST_VALUE) )
		{
			if ( mShape.isPropComplex(ShapeRenderData.DFFP_ADJUST_VALUE) )
			{
				// Each element is a two-string array of name then formula; a repeated name keeps
				// its last formula.
				Vector pairs = (Vector)mShape.getComplexProperty(ShapeRenderData.DFFP_ADJUST_VALUE);
				int len = pairs.size();
				
				for ( int i = 0; i < len; i++ )
				{
					String[] nameValuePair = (String[])pairs.elementAt(i);
					mShapeAdjustOverrides.put(nameValuePair[0], nameValuePair[1]);
				}
			}
		}	
	}
	
	/**
	 * Parses the preset definition for shapeName from the in-memory resource into the member
	 * fields. shapeName must have an offset in SHAPE_POSITIONS_HASH, and the caller must hold the
	 * SHAPE_POSITIONS_HASH lock because the static stream is repositioned. The first item at the
	 * offset must be a start tag named shapeName; parsing then runs to its matching end tag.
	 */
	private void parseShapeInfo(String shapeName) throws IOException
	{	
		Integer pos = (Integer)SHAPE_POSITIONS_HASH.get(shapeName);
		
		byte[] name = shapeName.getBytes("UTF-8");
				
		// Skip to the offset in the array in the input stream.
		SHAPE_DATA_STREAM.reset();
		// reset returns to offset 0, the stream's mark, and skip then moves to the definition,
		// which is why the stored offsets are absolute.
		SHAPE_DATA_STREAM.skip(pos.longValue());
		
		// Clear out anything from a previous shape's parsing.
		mTextRectBottom = null;
		mTextRectTop = null;
		mTextRectRight = null;
		mTextRectLeft = null;
		mShapeGuides.clear();
		mShapeAdjustValues.clear();
		mPaths.removeAllElements();
		
		mXmlTokenizer.initialize(SHAPE_DATA_STREAM); // make sure we start from the top!
		
		if ( mXmlTokenizer.parseItem(mXmlItem) )
		{
			if ( mXmlItem.type == XmlTokenizer.Item.START_ELEMENT )
			{
				String shapeNameFromXml = XmlUtils.getStringFromUTF8Bytes(mXmlItem.rawData, mXmlItem.namePos,
					mXmlItem.nameLen);

				// Guards against an offset that does not land on the requested definition.
				if ( shapeName.equals(shapeNameFromXml) )
				{
					while ( mXmlTokenizer.parseItem(mXmlItem) )
					{
						if ( mXmlItem.isStartElement(PATH_LIST_TAG) )
						{
							parsePaths();
						}
						else if ( mXmlItem.isStartElement(HANDLE_LIST_TAG) )
						{
							// Handle data is ignored.
							mXmlTokenizer.skipElement();
						}
						else if ( mXmlItem.isStartElement(ADJUST_VALUES_LIST_TAG) )
						{
							parseAdjustmentValues();
						}
						else if ( mXmlItem.isStartElement(CONNECTION_SITE_LIST_TAG) )
						{
							parseConnectionSites();
						}
						else if ( mXmlItem.isStartElement(GUIDE_FORMULA_LIST_TAG) )
						{	
							parseGuideFormulas();
						}
						else if ( mXmlItem.isEmptyElement(TEXT_RECTANGLE_TAG) )
						{
							int attrIndex = mXmlItem.getAttrIndex(LEFT_ATTR);
							mTextRectLeft = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
							
							attrIndex = mXmlItem.getAttrIndex(TOP_ATTR);
							mTextRectTop = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
							
							attrIndex = mXmlItem.getAttrIndex(RIGHT_ATTR);
							mTextRectRight = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
							
							attrIndex = mXmlItem.getAttrIndex(BOTTOM_ATTR);
							mTextRectBottom = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
						}
						else
						{
							if ( mXmlItem.type != XmlTokenizer.Item.TEXT && mXmlItem.type != XmlTokenizer.Item.SPECIAL_INSTRUCTION )
							{
								// name holds the UTF-8 bytes of shapeName, which match the
								// definition's closing tag.
								if ( mXmlItem.isEndElement(name) )
								{
									break;
								}
								else
								{
									throw new DocsToGoException("Unexpected tag in shape info!");
								}
							}		
						}
					}
				}
				else
				{
					throw new DocsToGoException("Unexpected shape found in parseShapeInfo()!");
				}
			}
			else
			{
				throw new DocsToGoException("Unexpected shape found in parseShapeInfo()!");
			}
		}
		else
		{
			throw new DocsToGoException("Unexpected end of XML Data!");
		}
	}
	
	/**
	 * Reads path elements until the path-list end tag, appending finished Paths to mPaths. A
	 * command with points stays open from its start tag until the next end tag that is not a path
	 * or path list, and each pt fills its next slot; arcTo and close are empty elements added at
	 * once. Commands must appear inside a path, and pts inside a command with a free slot.
	 */
	private void parsePaths()
	{
		Path currPath = null;
		PathCommand cmd = null;
		int currPtIdx = 0;
		
		while ( mXmlTokenizer.parseItem(mXmlItem) )
		{
			int attrIndex = 0;
			
			if ( mXmlItem.isStartElement(PATH_TAG) ||
				mXmlItem.isStartElement(A_PATH_TAG) )
			{
				currPath = new Path();
				
				attrIndex = mXmlItem.getAttrIndex(WIDTH_ATTR);
				
				if ( attrIndex >= 0 )
				{
					// Width and height come from attributes when present, otherwise from the
					// current bounds, which both callers have already put in high-precision units.
					currPath.width = XmlUtils.parseLongAttrValue(mXmlItem, attrIndex);
				}
				else
				{
					// Default to the width of the shape's bounding rect.
					currPath.width = mShapeBounds.width();
				}
				
				attrIndex = mXmlItem.getAttrIndex(HEIGHT_ATTR);
				
				if ( attrIndex >= 0 )
				{
					currPath.height = XmlUtils.parseLongAttrValue(mXmlItem, attrIndex);
				}
				else
				{
					// Default to the height of the shape's bounding rect.
					currPath.height = mShapeBounds.height();
				}
				
				attrIndex = mXmlItem.getAttrIndex(FILL_ATTR);
				
				if ( attrIndex >= 0 )
				{
					currPath.fill = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				}
				
				attrIndex = mXmlItem.getAttrIndex(STROKE_ATTR);
				
				if ( attrIndex >= 0 )
				{
					// Only a value equal to "true", ignoring case, turns stroke on; any other
					// present value, such as "0" or "false", turns it off, while a missing
					// attribute keeps the default true.
					currPath.stroke = (XmlUtils.getAttrValueString(mXmlItem, attrIndex)
						.toLowerCase().equals("true")) ? true : false;
				}
			}
			else if ( mXmlItem.isStartElement(MOVE_TO_TAG) || 
				mXmlItem.isStartElement(A_MOVE_TO_TAG) )
			{
				// Start tags only create the command; its points arrive as following pt elements
				// and it is appended when its end tag arrives.
				cmd = new PathCommand(PathCommand.MOVE_TO);
			}
			else if ( mXmlItem.isStartElement(LINE_TO_TAG) || 
				mXmlItem.isStartElement(A_LINE_TO_TAG) )
			{
				cmd = new PathCommand(PathCommand.LINE_TO);
			}
			else if ( mXmlItem.isStartElement(QUAD_BEZIER_CURVE_TO_TAG) || 
			mXmlItem.isStartElement(A_QUAD_BEZIER_CURVE_TO_TAG) )
			{
				cmd = new PathCommand(PathCommand.QUAD_BEZ_TO);
			}
			else if ( mXmlItem.isStartElement(CUBIC_BEZIER_CURVE_TO_TAG) || 
			mXmlItem.isStartElement(A_CUBIC_BEZIER_CURVE_TO_TAG) )
			{
				cmd = new PathCommand(PathCommand.CUBIC_BEZ_TO);
			}
			else if ( mXmlItem.isEmptyElement(ARC_TO_TAG) ||
				mXmlItem.isEmptyElement(A_ARC_TO_TAG) )
			{
				// arcTo has no children, so its four attributes go straight into the point slots
				// and the command is appended immediately.
				cmd = new PathCommand(PathCommand.ARC_TO);
				
				attrIndex = mXmlItem.getAttrIndex(WIDTH_RADIUS_ATTR);
				cmd.xPoints[0] = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(HEIGHT_RADIUS_ATTR);
				cmd.xPoints[1] = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(START_ANGLE_ATTR);
				cmd.yPoints[0] = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(SWING_ANGLE_ATTR);
				cmd.yPoints[1] = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				currPath.cmds.addElement(cmd);
				cmd = null;
				currPtIdx = 0;
			}
			else if ( mXmlItem.isEmptyElement(CLOSE_TAG) ||
				mXmlItem.isEmptyElement(A_CLOSE_TAG) )
			{
				cmd = new PathCommand(PathCommand.CLOSE);
				currPath.cmds.addElement(cmd);
				cmd = null;
			}
			else if ( mXmlItem.isEmptyElement(PT_TAG) || mXmlItem.isEmptyElement(A_PT_TAG) )
			{
				// Fills the next slot of the open command: the first pt of a cubicBezTo goes to
				// slot 0 and the third to slot 2.
				attrIndex = mXmlItem.getAttrIndex(X_ATTR);
				cmd.xPoints[currPtIdx] = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(Y_ATTR);
				cmd.yPoints[currPtIdx] = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				currPtIdx++;
			}
			else
			{			
				if ( mXmlItem.type != XmlTokenizer.Item.TEXT && mXmlItem.type != XmlTokenizer.Item.SPECIAL_INSTRUCTION )
				{
					// Only end elements are acted on here. Any of them other than a path or
					// path-list end closes the current command.
					if ( mXmlItem.type == XmlTokenizer.Item.END_ELEMENT )
					{
						if ( mXmlItem.isEndElement(PATH_TAG) ||
							mXmlItem.isEndElement(A_PATH_TAG) )
						{
							// Paths join mPaths in document order at their end tags.
							mPaths.addElement(currPath);
							currPath = null;
						}
						else if ( mXmlItem.isEndElement(PATH_LIST_TAG) ||
							mXmlItem.isEndElement(A_PATH_LIST_TAG) )
						{
							break;
						}
						else
						{
							// Any other end element, such as the end of a moveTo, closes the open
							// command: it is appended and the point index resets for the next
							// command.
							currPath.cmds.addElement(cmd);
							cmd = null;
							currPtIdx = 0;
						}
					}	
				}
			}
		}
	}
	
	/**
	 * Collects name-to-formula entries of an adjustment-value list until its end tag. A repeated
	 * name keeps its last formula, and entries are stored unevaluated.
	 */
	private void parseAdjustmentValues()
	{
		while ( mXmlTokenizer.parseItem(mXmlItem) )
		{
			if ( mXmlItem.isEmptyElement(GUIDE_TAG) ||
				mXmlItem.isEmptyElement(A_GUIDE_TAG) )
			{
				int attrIndex = mXmlItem.getAttrIndex(NAME_ATTR);
				String name = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(FORMULA_ATTR);
				String fmla = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				mShapeAdjustValues.put(name, fmla);
			}
			else
			{
				if ( mXmlItem.type != XmlTokenizer.Item.TEXT && mXmlItem.type != XmlTokenizer.Item.SPECIAL_INSTRUCTION )
				{
					if ( mXmlItem.isEndElement(ADJUST_VALUES_LIST_TAG) ||
						mXmlItem.isEndElement(A_ADJUST_VALUES_LIST_TAG) )
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Connection sites are not used here, so the whole element is skipped.
	 */
	private void parseConnectionSites()
	{
		mXmlTokenizer.skipElement();
	}
	
	/**
	 * Collects guide formulas by name until the guide-list end tag, like parseAdjustmentValues.
	 * Their order does not matter, because resolveName evaluates guides on demand by name.
	 */
	private void parseGuideFormulas()
	{
		while ( mXmlTokenizer.parseItem(mXmlItem) )
		{
			if ( mXmlItem.isEmptyElement(GUIDE_TAG) ||
				mXmlItem.isEmptyElement(A_GUIDE_TAG) )
			{
				int attrIndex = mXmlItem.getAttrIndex(NAME_ATTR);
				String name = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				attrIndex = mXmlItem.getAttrIndex(FORMULA_ATTR);
				String fmla = XmlUtils.getAttrValueString(mXmlItem, attrIndex);
				
				mShapeGuides.put(name, fmla);
			}
			else
			{
				if ( mXmlItem.type != XmlTokenizer.Item.TEXT && mXmlItem.type != XmlTokenizer.Item.SPECIAL_INSTRUCTION )
				{
					if ( mXmlItem.isEndElement(GUIDE_FORMULA_LIST_TAG) ||
						mXmlItem.isEndElement(A_GUIDE_FORMULA_LIST_TAG) )
					{
						break;
					}
				}
			}
		}
	}
	
    /**
     * Writes the text rectangle and all path segments of the current shape into mShapeInfo. Each
     * path adds optional fill and no-stroke marker segments, one segment per command and an end
     * segment, with mSegmentTypes and mSegmentCounts growing in step. Point strings are resolved
     * through resolveValue, mirrored for the combined flips, and scaled from path units to 16.16
     * fixed-point master coordinates offset by the bounds' origin.
     */
    private void calculateShapeInfo()
    {
        int numPaths = mPaths.size();
        
        // Flip bits of the shape and of each ancestor group are combined by XOR, so two vertical
        // flips cancel out.
        boolean flipV = ( mShape.shapeFlags & 0x0080 ) != 0;
        boolean flipH = ( mShape.shapeFlags & 0x0040 ) != 0;
        
        double xBisect = 0.0;
        double yBisect = 0.0;
        
        ShapeRenderData group = mShape.parGroupShapeRenderData;
        
        while ( group != null )
        {
        	flipV ^= ( ( group.shapeFlags & 0x0080 ) != 0 );
        	flipH ^= ( ( group.shapeFlags & 0x0040 ) != 0 );
        	
        	group = group.parGroupShapeRenderData;
        }
        
        // Clears previous output, since everything below only appends.
        mShapeInfo.reset();

        // A temporary path the size of the bounds, so names like "r" or "b" in text-rectangle
        // formulas resolve against the whole shape.
        mCurrPath = new Path();
        mCurrPath.width = mShapeBounds.width();
        mCurrPath.height = mShapeBounds.height();
        		
	    double xScale;
	    double yScale;
	    
	    double xOffset;
	    double yOffset;
	    
	    double x, y;
	    
        if ( mTextRectLeft == null )
        {
            // Integer division by 1588 converts back to master coordinates, dropping any fraction.
            mShapeInfo.mTextRect.left = mShapeBounds.left / 1588;
            mShapeInfo.mTextRect.top = mShapeBounds.top / 1588;
            mShapeInfo.mTextRect.right = mShapeBounds.right / 1588;
            mShapeInfo.mTextRect.bottom = mShapeBounds.bottom / 1588;
        }
        else
        {
        	// Convert the high precision values back to master coordinates.
            xScale = 1.0 / EMU_PER_MASTER_COORDINATE;
     		yScale = 1.0 / EMU_PER_MASTER_COORDINATE;
     		
            xOffset = (double)mShapeBounds.left / EMU_PER_MASTER_COORDINATE;
            yOffset = (double)mShapeBounds.top / EMU_PER_MASTER_COORDINATE;
          
            // Formula results are in high-precision units; dividing by 1588 and adding the bounds'
            // origin gives master coordinates. With bounds 0..158800 wide, "r" resolves to 158800
            // and the right edge becomes 100.
            mShapeInfo.mTextRect.left = (int) ( resolveValue(mTextRectLeft) * xScale + xOffset );
            mShapeInfo.mTextRect.top = (int) ( resolveValue(mTextRectTop) * yScale + yOffset );
            mShapeInfo.mTextRect.right = (int) ( resolveValue(mTextRectRight) * xScale + xOffset );
            mShapeInfo.mTextRect.bottom = (int) ( resolveValue(mTextRectBottom) * yScale + yOffset );
        }

	     for ( int i = 0; i < numPaths; i ++ )
	     {
	         mCurrPath = (Path)mPaths.elementAt(i);
	
	         // Cached formula results depend on the path size through w, h and related names, so
	         // they are dropped when the size differs; the bisects are the path centre used for
	         // mirroring.
	         if ( mCurrPath.width != mCachedPathWidth || mCurrPath.height != mCachedPathHeight )
	         {
	        	xBisect = (mCurrPath.width / 2.0);
	     		yBisect = (mCurrPath.height / 2.0);
	             
	     		mCachedValues.clear();
	         }
	         
	         // Scale path coordinates to master coordinates in 16.16 fixed point.
	      	xScale = (double)mShapeBounds.width() * 65536.0 / mCurrPath.width / EMU_PER_MASTER_COORDINATE;
	     	// Scale factors from path units to 16.16 master units: with bounds 158800 wide and a
	     	// path 21600 wide, x = 21600 maps to 21600 * 158800 * 65536 / 21600 / 1588 = 6553600,
	     	// which is 100.0 in 16.16.
	     	yScale = (double)mShapeBounds.height() * 65536.0 / mCurrPath.height / EMU_PER_MASTER_COORDINATE;
	     	
	      	// Origin of the bounds in 16.16 master units, added to every non-arc point.
	      	xOffset = ( (double)mShapeBounds.left / EMU_PER_MASTER_COORDINATE ) * 65536.0;
	     	yOffset = ( (double)mShapeBounds.top / EMU_PER_MASTER_COORDINATE ) * 65536.0;
			
	          // A fill other than normal emits a marker segment with zero points ahead of the
	          // path's commands.
	          if ( !mCurrPath.fill.equals(FILL_TYPE_NORMAL) )
	          {
	              mShapeInfo.mSegmentTypes.addElement(fillTypeToSegmentType(mCurrPath.fill));;
	              mShapeInfo.mSegmentCounts.addElement(0);
	          }
	          
	          if ( !mCurrPath.stroke )
	          {
	              mShapeInfo.mSegmentTypes.addElement(ShapeConstants.SEGMENT_TYPE_NO_STROKE);
	              mShapeInfo.mSegmentCounts.addElement(0);
	          }
	          
	          int numCmds = mCurrPath.cmds.size();
	          
	          for ( int j = 0; j < numCmds; j++ )
	          {
	              PathCommand cmd = (PathCommand)mCurrPath.cmds.elementAt(j);
	              
	              // Each command, close included, is one segment with count 1; its points are
	              // appended separately.
	              mShapeInfo.mSegmentTypes.addElement(pathCommandToSegmentType(cmd));;
	              mShapeInfo.mSegmentCounts.addElement(1);
	              
	              // Arcs store the radii in mXPoints, scaled like coordinates but without the
	              // offset, and the two angles in mYPoints as 16.16 degrees: a start angle of
	              // 5400000 becomes 90 degrees, stored as 5898240.
	              if ( cmd.type == PathCommand.ARC_TO )
	              {
	                  mShapeInfo.mXPoints.addElement( (int) ( resolveValue(cmd.xPoints[0]) * xScale ) );
	                  mShapeInfo.mXPoints.addElement( (int) ( resolveValue(cmd.xPoints[1]) * yScale ) );
	                  
	                  double x1 = resolveValue(cmd.yPoints[0]) / 60000.0;
	                  double x2 = resolveValue(cmd.yPoints[1]) / 60000.0;
	                  
	                  // A vertical flip negates both angles; a horizontal flip reflects the start
	                  // angle to 180 minus it and negates the swing. With both flips, a start of
	                  // 30 degrees becomes -30 and then 210, and the swing returns to its sign.
	                  if ( flipV )
	                  {
	                      x1 = -x1;
	                      x2 = -x2;
	                  }
	                  
	                  if ( flipH )
	                  {
	                      x1 = 180.0 - x1;
	                      x2 = -x2;
	                  }
	                  
	                  mShapeInfo.mYPoints.addElement( (int) ( x1 * 65536.0 ) );
	                  mShapeInfo.mYPoints.addElement( (int) ( x2 * 65536.0 ) );
	              }
	              else
	              {
	                  // Close has no points, so the loop adds nothing for it; each other point
	                  // adds one x and one y entry.
	                  for ( int k = 0; k < cmd.xPoints.length; k++ )
	                  {
	                      x = resolveValue(cmd.xPoints[k]);
	
	                      if ( flipH )
	                      {
	                          // Mirrors about the path centre: in a path 21600 wide, x = 0 becomes
	                          // 21600.
	                          x = xBisect + ( xBisect - x );
	                      }
	                      
	                      y = resolveValue(cmd.yPoints[k]);
	                      
	                      if ( flipV )
	                      {
	                          y = yBisect + ( yBisect - y );
	                      }

	                      // The int casts truncate toward zero after scaling and offset.
	                      mShapeInfo.mXPoints.addElement( (int) ( x * xScale + xOffset ) );
	                      mShapeInfo.mYPoints.addElement( (int) ( y * yScale + yOffset ) );
	                  }
	              }
	          }
	
	          // Each path ends with an end segment carrying no points.
	          mShapeInfo.mSegmentTypes.addElement(ShapeConstants.SEGMENT_TYPE_END);
	          mShapeInfo.mSegmentCounts.addElement(0);
	     }
	}
	
	/**
	 * Any fill string not listed maps to SEGMENT_TYPE_INVALID. "normal" never arrives here because of the check in
	 * calculateShapeInfo.
	 */
	private byte fillTypeToSegmentType(String fillType)
	{
		return fillType.equals(FILL_TYPE_DARKEN) ? (byte)ShapeConstants.SEGMENT_TYPE_FILL_DARKEN : 
			fillType.equals(FILL_TYPE_DARKEN_LESS) ? (byte)ShapeConstants.SEGMENT_TYPE_FILL_DARKEN_LESS :
			fillType.equals(FILL_TYPE_LIGHTEN) ? (byte)ShapeConstants.SEGMENT_TYPE_FILL_LIGHTEN : 
			fillType.equals(FILL_TYPE_LIGHTEN_LESS) ? (byte)ShapeConstants.SEGMENT_TYPE_FILL_LIGHTEN_LESS : 
			fillType.equals(FILL_TYPE_NONE) ? (byte)ShapeConstants.SEGMENT_TYPE_FILL_NONE : (byte)ShapeConstants.SEGMENT_TYPE_INVALID;
	}
	
	/**
	 * Maps a parsed command type to its segment code; an unknown type yields SEGMENT_TYPE_INVALID.
	 */
	private byte pathCommandToSegmentType(PathCommand cmd)
	{
		int type = ShapeConstants.SEGMENT_TYPE_INVALID;
		
		switch ( cmd.type )
		{
			case PathCommand.MOVE_TO:
				type = ShapeConstants.SEGMENT_TYPE_MOVE_TO;
				break;
			case PathCommand.LINE_TO:
				type = ShapeConstants.SEGMENT_TYPE_LINE_TO;
				break;
			case PathCommand.QUAD_BEZ_TO:
				type = ShapeConstants.SEGMENT_TYPE_QUAD_CURVE_TO;
				break;
			case PathCommand.CUBIC_BEZ_TO:
				type = ShapeConstants.SEGMENT_TYPE_CURVE_TO;
				break;
			case PathCommand.ARC_TO:
				type = ShapeConstants.SEGMENT_TYPE_ARC_TO_2007;
				break;
			case PathCommand.CLOSE:
				type = ShapeConstants.SEGMENT_TYPE_CLOSE;
				break;
		}
		
		return (byte)type;
	}
	
	/**
	 * Treats the string as a number if Double.parseDouble accepts it, such as "21600" or "-5", and
	 * otherwise as a name for resolveName.
	 */
	private double resolveValue(String point)
	{
		double value = 0.0;
		
		try
		{
			value = Double.parseDouble(point);
		}
		catch ( NumberFormatException nfe )
		{
			value = resolveName(point);
		}
		
		return value;
	}
	
	private int mLogTabLevel = 0; // nesting level of guide calculations
	
	private void log(String text)
	{
	}
	
	/**
	 * Resolves a name in this order: values cached for the current shape and path size, built-in
	 * constants, adjust overrides, the definition's adjustment values, then guides; a name found
	 * nowhere throws. Doubles return directly, path-relative constants use mCurrPath, and strings
	 * are evaluated as formulas. Only formula results are cached, since the other kinds are fixed
	 * or follow the current path.
	 */
	private double resolveName(String name)
	{
		Object value = mCachedValues.get(name);
		double retValue = 0.0;
		
		if ( value != null )
		{
			retValue = ((Double)value).doubleValue();
		}
		else
		{
			// Check the constants first
			value = CONSTANTS_HASH.get(name);
			
			if ( value == null )
			{
				value = mShapeAdjustOverrides.get(name);
			}
			
			if ( value == null )
			{
				value = mShapeAdjustValues.get(name);
			}
			
			if ( value == null )
			{
				value = mShapeGuides.get(name);
			}
			
			if ( value == null )
			{
				throw new DocsToGoException("name not found: " + name);
			}
		
			if ( value instanceof Double )
			{
				retValue = ((Double)value).doubleValue();
			}
			else if ( value instanceof PathRelativeConstant )
			{
				PathRelativeConstant constant = (PathRelativeConstant)value;
				
				if ( constant.mType == PathRelativeConstant.PATH_HEIGHT )
				{
					retValue = mCurrPath.height / constant.mDivisor;
				}
				else
				{
					retValue = mCurrPath.width / constant.mDivisor;
				}
			}
			else
			{
				mLogTabLevel++;
				
				// A name already under evaluation means the formula chain loops, such as a guide
				// reaching itself through another guide; this throws instead of recursing without
				// end.
				if ( mResolvingNames.containsKey(name) )
				{
					throw new DocsToGoException("Circular reference in formula: " + name);
				}
				
				mResolvingNames.put(name, name);
				
				try
				{
					retValue = evaluateExpression((String)value);
				}
				finally
				{
					// Removed in finally so a failing formula does not leave the name marked and
					// make a later lookup report a loop.
					mResolvingNames.remove(name);
				}
				
				// Kept until the path size or the shape changes.
				mCachedValues.put(name, new Double(retValue));
			}
		}
		
		return retValue;
	}

	public static Stack tokenizeExpression(String formula)
	{
		Stack stack = new Stack();
		
		if ( formula != null )
		{
			int pos = 0;
			int lastFound = pos;
			
			String s = formula.trim();
			
			while ( ( lastFound = s.indexOf(' ', pos) ) != -1 )
			{
				if ( lastFound != pos )
				{
					// Inserting each later token at the bottom leaves the first token on top.
					stack.insertElementAt(s.substring(pos, lastFound), 0);
				}
				
				pos = lastFound + 1;
			}
			
			if ( pos < s.length() )
			{
				stack.insertElementAt(s.substring(pos), 0);
			}
		}
		
		return stack;
	}
	
	/**
	 * Evaluates a prefix formula: the first token names the function and the rest are its
	 * arguments, each a number or a name. Fewer than two tokens throws, and an unrecognized
	 * function name returns 0.0; each function checks its own argument count.
	 */
	private double evaluateExpression(String formula)
	{
		Stack tokens = tokenizeExpression(formula);
		
		double retValue = 0.0;
		
		if ( tokens.size() >= 2 )
		{
			// Removes the function token so only the arguments remain for the function's count
			// check.
			String func = (String)tokens.pop();
			
			if ( func.equals(MULTIPLY_DIVIDE) )
			{
				retValue = multDivide(tokens);
			}
			else if ( func.equals(ADD_SUBTRACT) )
			{
				retValue = addSubtract(tokens);
			}
			else if ( func.equals(ADD_DIVIDE) )
			{
				retValue = addDivide(tokens);
			}
			else if ( func.equals(IF_ELSE) )
			{
				retValue = ifElse(tokens);
			}
			else if ( func.equals(ABSOLUTE_VALUE) )
			{
				retValue = abs(tokens);
			}
			else if ( func.equals(ARCTAN) )
			{
				retValue = atan(tokens);
			}
			else if ( func.equals(COSINE_ARCTAN) )
			{
				retValue = cosAtan(tokens);
			}
			else if ( func.equals(COSINE) )
			{
				retValue = cos(tokens);
			}
			else if ( func.equals(MAXIMUM) )
			{
				retValue = max(tokens);
			}
			else if ( func.equals(MINIMUM) )
			{
				retValue = min (tokens);
			}
			else if ( func.equals(MODULO) )
			{
				retValue = modulo(tokens);
			}
			else if ( func.equals(PIN_TO) )
			{
				retValue = pinTo(tokens);
			}
			else if ( func.equals(SINE_ARCTAN) )
			{
				retValue = sinAtan(tokens);
			}
			else if ( func.equals(SINE) )
			{
				retValue = sin(tokens);
			}
			else if ( func.equals(SQUARE_ROOT) )
			{
				retValue = sqrt(tokens);
			}
			else if ( func.equals(TANGENT) )
			{
				retValue = tan(tokens);
			}
			else if ( func.equals(LITERAL_VALUE) )
			{
				retValue = val(tokens);
			}
		}
		else
		{
			throw new DocsToGoException("Invalid formula!");
		}
		
		return retValue;
	}

	private double multDivide(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = (x * y) / z;
		
		return retValue;
	}
	
	/**
	 * Computes x + y - z: "+- 100 50 30" gives 120.
	 */
	private double addSubtract(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = (x + y) - z;
		
		return retValue;
	}
	
	/**
	 * Computes (x + y) / z: "+/ 0 21600 2" gives 10800.
	 */
	private double addDivide(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = (x + y) / z;
		
		return retValue;
	}
	
	/**
	 * Returns y when x is greater than zero and z otherwise, including when x is exactly zero: "?:
	 * 0 5 7" gives 7.
	 */
	private double ifElse(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = x > 0.0 ? y : z;
		
		return retValue;
	}
	
	/**
	 * Returns the magnitude of x: -3 gives 3.
	 */
	private double abs(Stack tokens)
	{
		if ( tokens.size() != 1 )
		{
			throw new DocsToGoException("Function expects 1 param, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double retValue = x > 0.0 ? x : -x;
		
		return retValue;
	}
	
	/**
	 * Angle of the point (x, y) in 60000ths of a degree, passing y first to atan2: "at2 1 1" is 45
	 * degrees, returned as 2700000.
	 */
	private double atan(Stack tokens)
	{
		if ( tokens.size() != 2 )
		{
			throw new DocsToGoException("Function expects 2 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		
		double retValue = Math.toDegrees(MathUtilities.atan2(y, x)) * 60000.0;
		
		return retValue;
	}
	
	/**
	 * Computes x * cos(atan2(z, y)): "cat2 100 1 0" gives 100.
	 */
	private double cosAtan(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = Math.cos(MathUtilities.atan2(z, y)) * x;
		
		return retValue;
	}
	
	/**
	 * Computes x * cos(y), with y in 60000ths of a degree: "cos 100 5400000" is 100 times cos 90
	 * degrees, close to 0.
	 */
	private double cos(Stack tokens)
	{
		if ( tokens.size() != 2 )
		{
			throw new DocsToGoException("Function expects 2 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		
		double retValue = Math.cos(Math.toRadians(y / 60000.0)) * x;
		
		return retValue;
	}
	
	/**
	 * Larger of the two arguments; the built-in "ls" is defined with it as the larger of w and h.
	 */
	private double max(Stack tokens)
	{
		if ( tokens.size() != 2 )
		{
			throw new DocsToGoException("Function expects 2 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		
		double retValue = Math.max(x, y);
		
		return retValue;
	}
	
	/**
	 * Smaller of the two arguments; the built-in "ss" is defined with it as the smaller of w and
	 * h.
	 */
	private double min(Stack tokens)
	{
		if ( tokens.size() != 2 )
		{
			throw new DocsToGoException("Function expects 2 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		
		double retValue = Math.min(x, y);
		
		return retValue;
	}
	
	/**
	 * Computes the length sqrt(x*x + y*y + z*z): "mod 3 4 0" gives 5.
	 */
	private double modulo(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = Math.sqrt((x * x) + (y * y) + (z * z));		
		
		return retValue;
	}
	
	/**
	 * Clamps y to the range x..z, checking the lower bound first: "pin 0 150 100" gives 100 and
	 * "pin 0 -5 100" gives 0.
	 */
	private double pinTo(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = (y < x ? x : y > z ? z : y);
		
		return retValue;
	}
	
	/**
	 * Computes x * sin(atan2(z, y)): "sat2 100 0 1" gives 100.
	 */
	private double sinAtan(Stack tokens)
	{
		if ( tokens.size() != 3 )
		{
			throw new DocsToGoException("Function expects 3 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		double z = resolveValue((String)tokens.pop());
		
		double retValue = Math.sin(MathUtilities.atan2(z, y)) * x;
		
		return retValue;
	}
	
	/**
	 * Computes x * sin(y), with y in 60000ths of a degree: "sin 100 5400000" gives 100.
	 */
	private double sin(Stack tokens)
	{
		if ( tokens.size() != 2 )
		{
			throw new DocsToGoException("Function expects 2 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		
		double retValue = Math.sin(Math.toRadians(y / 60000.0)) * x;
		
		return retValue;
	}
	
	/**
	 * Square root of its single argument; a negative value yields NaN.
	 */
	private double sqrt(Stack tokens)
	{
		if ( tokens.size() != 1 )
		{
			throw new DocsToGoException("Function expects 1 param, got " + tokens.size());
		}
		
		double retValue = Math.sqrt(resolveValue((String)tokens.pop()));
		
		return retValue;
	}
	
	/**
	 * Computes x * tan(y), with y in 60000ths of a degree: "tan 100 2700000" gives about 100.
	 */
	private double tan(Stack tokens)
	{
		if ( tokens.size() != 2 )
		{
			throw new DocsToGoException("Function expects 2 params, got " + tokens.size());
		}
		
		double x = resolveValue((String)tokens.pop());
		double y = resolveValue((String)tokens.pop());
		
		double retValue = Math.tan(Math.toRadians(y / 60000.0)) * x;
		
		return retValue;
	}
	
	/**
	 * Returns its single argument resolved, which lets a formula such as "val 50000" stand for a
	 * plain number or another name.
	 */
	private double val(Stack tokens)
	{
		if ( tokens.size() != 1 )
		{
			throw new DocsToGoException("Function expects 1 param, got " + tokens.size());
		}
		
		double retValue = resolveValue((String)tokens.pop());
		
		return retValue;
	}
}
