/*
 * Gathers the integer codes that the drawing code shares for shape geometry types, shape flags,
 * text wrapping and anchoring, fills, colour modifiers, line ends, joins, caps and dashes, path
 * segment kinds and tile placement. The class holds only static final int fields, with no state or
 * methods, so each value is a compile-time constant that Java inlines into the classes that read
 * it; a changed number here reaches callers only once they are recompiled. Most groups are small
 * enumerations counting up from zero and are compared with ==. The shape flags, the colour
 * modifier fields and the tile flips are instead bit fields, combined with OR and tested with AND.
 */
package com.quanetro.dxtg.common.drawing;

/**
 * Shape, fill, line and path segment constants used for drawing.
 **/
public class ShapeConstants {
	
/**
 * Shares the value 0 with SHAPE_TYPE_MIN, so the two names compare equal and cannot both appear as
 * case labels in one switch; 0 lies below the first concrete shape, SHAPE_TYPE_RECTANGLE.
 */
public static final int 	SHAPE_TYPE_NOTPRIMITIVE		= 0;
/**
 * Lower bound of the numbered shape codes. With SHAPE_TYPE_MAX it brackets 0x0 to 0xca, so a test
 * such as t >= SHAPE_TYPE_MIN && t < SHAPE_TYPE_MAX accepts 0xca (SHAPE_TYPE_TEXTBOX) and rejects
 * 0xcb.
 */
public static final int     SHAPE_TYPE_MIN   	        = 0x0;
/**
 * From here the codes run without gaps up to SHAPE_TYPE_TEXTBOX at 0xca, 202 values in all, so an
 * array of length SHAPE_TYPE_MAX can be indexed directly by any of them.
 */
public static final int 	SHAPE_TYPE_RECTANGLE		= 0x1;
public static final int 	SHAPE_TYPE_ROUNDRECTANGLE	= 0x2;
public static final int 	SHAPE_TYPE_ELLIPSE			= 0x3;
public static final int 	SHAPE_TYPE_DIAMOND			= 0x4;
public static final int 	SHAPE_TYPE_ISOCELESTRIANGLE = 0x5;
public static final int 	SHAPE_TYPE_RIGHTTRIANGLE	= 0x6;
public static final int 	SHAPE_TYPE_PARALLELOGRAM	= 0x7;
public static final int 	SHAPE_TYPE_TRAPEZOID		= 0x8;
public static final int 	SHAPE_TYPE_HEXAGON			= 0x9;
public static final int 	SHAPE_TYPE_OCTAGON			= 0xa;
public static final int 	SHAPE_TYPE_PLUS				= 0xb;
public static final int 	SHAPE_TYPE_STAR				= 0xc;
public static final int 	SHAPE_TYPE_ARROW			= 0xd;
public static final int 	SHAPE_TYPE_THICKARROW		= 0xe;
public static final int 	SHAPE_TYPE_HOMEPLATE		= 0xf;
public static final int 	SHAPE_TYPE_CUBE				= 0x10;
public static final int 	SHAPE_TYPE_BALLOON			= 0x11;
public static final int 	SHAPE_TYPE_SEAL				= 0x12;
public static final int 	SHAPE_TYPE_ARC				= 0x13;
public static final int 	SHAPE_TYPE_LINE				= 0x14;
public static final int 	SHAPE_TYPE_PLAQUE			= 0x15;
public static final int 	SHAPE_TYPE_CAN				= 0x16;
public static final int 	SHAPE_TYPE_DONUT			= 0x17;
public static final int 	SHAPE_TYPE_TEXTSIMPLE		= 0x18;
public static final int 	SHAPE_TYPE_TEXTOCTAGON		= 0x19;
public static final int 	SHAPE_TYPE_TEXTHEXAGON		= 0x1a;
public static final int 	SHAPE_TYPE_TEXTCURVE		= 0x1b;
public static final int 	SHAPE_TYPE_TEXTWAVE			= 0x1c;
public static final int 	SHAPE_TYPE_TEXTRING			= 0x1d;
public static final int 	SHAPE_TYPE_TEXTONCURVE		= 0x1e;
public static final int 	SHAPE_TYPE_TEXTONRING		= 0x1f;
public static final int 	SHAPE_TYPE_STRAIGHTCONNECTOR1 = 0x20;
public static final int 	SHAPE_TYPE_BENTCONNECTOR2	= 0x21;
public static final int 	SHAPE_TYPE_BENTCONNECTOR3	= 0x22;
public static final int 	SHAPE_TYPE_BENTCONNECTOR4	= 0x23;
public static final int 	SHAPE_TYPE_BENTCONNECTOR5	= 0x24;
public static final int 	SHAPE_TYPE_CURVEDCONNECTOR2	= 0x25;
public static final int 	SHAPE_TYPE_CURVEDCONNECTOR3	= 0x26;
public static final int 	SHAPE_TYPE_CURVEDCONNECTOR4	= 0x27;
public static final int 	SHAPE_TYPE_CURVEDCONNECTOR5	= 0x28;
public static final int 	SHAPE_TYPE_CALLOUT1			= 0x29;
public static final int 	SHAPE_TYPE_CALLOUT2			= 0x2a;
public static final int 	SHAPE_TYPE_CALLOUT3			= 0x2b;
public static final int 	SHAPE_TYPE_ACCENTCALLOUT1	= 0x2c;
public static final int 	SHAPE_TYPE_ACCENTCALLOUT2	= 0x2d;
public static final int 	SHAPE_TYPE_ACCENTCALLOUT3	= 0x2e;
public static final int 	SHAPE_TYPE_BORDERCALLOUT1	= 0x2f;
public static final int 	SHAPE_TYPE_BORDERCALLOUT2	= 0x30;
public static final int 	SHAPE_TYPE_BORDERCALLOUT3	= 0x31;
public static final int 	SHAPE_TYPE_ACCENTBORDERCALLOUT1	= 0x32;
public static final int 	SHAPE_TYPE_ACCENTBORDERCALLOUT2	= 0x33;
public static final int 	SHAPE_TYPE_ACCENTBORDERCALLOUT3	= 0x34;
public static final int		SHAPE_TYPE_RIBBON			= 0x35;
public static final int		SHAPE_TYPE_RIBBON2			= 0x36;
public static final int		SHAPE_TYPE_CHEVRON			= 0x37;
public static final int		SHAPE_TYPE_PENTAGON			= 0x38;
public static final int		SHAPE_TYPE_NOSMOKING		= 0x39;
public static final int 	SHAPE_TYPE_SEAL8			= 0x3a;
public static final int 	SHAPE_TYPE_SEAL16			= 0x3b;
public static final int 	SHAPE_TYPE_SEAL32			= 0x3c;
public static final int		SHAPE_TYPE_WEDGERECTCALLOUT	= 0x3d;
public static final int		SHAPE_TYPE_WEDGERRECTCALLOUT= 0x3e;
public static final int		SHAPE_TYPE_WEDGEELLIPSECALLOUT= 0x3f;
public static final int		SHAPE_TYPE_WAVE				= 0x40;
public static final int		SHAPE_TYPE_FOLDEDCORNER		= 0x41;
public static final int 	SHAPE_TYPE_LEFTARROW		= 0x42;
public static final int 	SHAPE_TYPE_DOWNARROW		= 0x43;
public static final int 	SHAPE_TYPE_UPARROW			= 0x44;
public static final int 	SHAPE_TYPE_LEFTRIGHTARROW	= 0x45;
public static final int 	SHAPE_TYPE_UPDOWNARROW		= 0x46;
public static final int 	SHAPE_TYPE_IRREGULARSEAL1	= 0x47;
public static final int 	SHAPE_TYPE_IRREGULARSEAL2	= 0x48;
public static final int		SHAPE_TYPE_LIGHTNINGBOLT	= 0x49;
public static final int		SHAPE_TYPE_HEART			= 0x4a;
public static final int		SHAPE_TYPE_PICTUREFRAME		= 0x4b;
public static final int		SHAPE_TYPE_QUADARROW		= 0x4c;
public static final int		SHAPE_TYPE_LEFTARROWCALLOUT	= 0x4d;
public static final int		SHAPE_TYPE_RIGHTARROWCALLOUT= 0x4e;
public static final int		SHAPE_TYPE_UPARROWCALLOUT	= 0x4f;
public static final int		SHAPE_TYPE_DOWNARROWCALLOUT	= 0x50;
public static final int		SHAPE_TYPE_LEFTRIGHTARROWCALLOUT	= 0x51;
public static final int		SHAPE_TYPE_UPDOWNARROWCALLOUT		= 0x52;
public static final int		SHAPE_TYPE_QUADARROWCALLOUT	= 0x53;
public static final int		SHAPE_TYPE_BEVEL			= 0x54;
public static final int		SHAPE_TYPE_LEFTBRACKET		= 0x55;
public static final int		SHAPE_TYPE_RIGHTBRACKET		= 0x56;
public static final int		SHAPE_TYPE_LEFTBRACE		= 0x57;
public static final int		SHAPE_TYPE_RIGHTBRACE		= 0x58;
public static final int		SHAPE_TYPE_LEFTUPARROW		= 0x59;
public static final int		SHAPE_TYPE_BENTUPARROW		= 0x5a;
public static final int		SHAPE_TYPE_BENTARROW		= 0x5b;
public static final int		SHAPE_TYPE_SEAL24			= 0x5c;
public static final int		SHAPE_TYPE_STRIPEDRIGHTARROW= 0x5d;
public static final int		SHAPE_TYPE_NOTCHEDRIGHTARROW= 0x5e;
public static final int		SHAPE_TYPE_BLOCKARC			= 0x5f;
public static final int		SHAPE_TYPE_SMILEYFACE		= 0x60;
public static final int		SHAPE_TYPE_VERTICALSCROLL	= 0x61;
public static final int		SHAPE_TYPE_HORIZONTALSCROLL	= 0x62;
public static final int		SHAPE_TYPE_CIRCULARARROW	= 0x63;
public static final int		SHAPE_TYPE_NOTCHEDCIRCULARARROW	= 0x64;
public static final int		SHAPE_TYPE_UTURNARROW		= 0x65;
public static final int		SHAPE_TYPE_CURVEDRIGHTARROW	= 0x66;
public static final int		SHAPE_TYPE_CURVEDLEFTARROW	= 0x67;
public static final int		SHAPE_TYPE_CURVEDUPARROW	= 0x68;
public static final int		SHAPE_TYPE_CURVEDDOWNARROW	= 0x69;
public static final int		SHAPE_TYPE_CLOUDCALLOUT		= 0x6a;
public static final int		SHAPE_TYPE_ELLIPSERIBBON	= 0x6b;
public static final int		SHAPE_TYPE_ELLIPSERIBBON2	= 0x6c;
public static final int		SHAPE_TYPE_FLOWCHARTPROCESS	= 0x6d;
public static final int		SHAPE_TYPE_FLOWCHARTDECISION= 0x6e;
public static final int		SHAPE_TYPE_FLOWCHARTINPUTOUTPUT	= 0x6f;
public static final int		SHAPE_TYPE_FLOWCHARTPREDEFINEDPROCESS	= 0x70;
public static final int		SHAPE_TYPE_FLOWCHARTINTERNALSTORAGE		= 0x71;
public static final int		SHAPE_TYPE_FLOWCHARTDOCUMENT	= 0x72;
public static final int		SHAPE_TYPE_FLOWCHARTMULTIDOCUMENT	= 0x73;
public static final int		SHAPE_TYPE_FLOWCHARTTERMINATOR	= 0x74;
public static final int		SHAPE_TYPE_FLOWCHARTPREPARATION	= 0x75;
public static final int		SHAPE_TYPE_FLOWCHARTMANUALINPUT	= 0x76;
public static final int		SHAPE_TYPE_FLOWCHARTMANUALOPERATION	= 0x77;
public static final int		SHAPE_TYPE_FLOWCHARTCONNECTOR	= 0x78;
public static final int		SHAPE_TYPE_FLOWCHARTPUNCHEDCARD	= 0x79;
public static final int		SHAPE_TYPE_FLOWCHARTPUNCHEDTAPE	= 0x7a;
public static final int		SHAPE_TYPE_FLOWCHARTSUMMINGJUNCTION	= 0x7b;
public static final int		SHAPE_TYPE_FLOWCHARTOR		= 0x7c;
public static final int		SHAPE_TYPE_FLOWCHARTCOLLATE	= 0x7d;
public static final int		SHAPE_TYPE_FLOWCHARTSORT	= 0x7e;
public static final int		SHAPE_TYPE_FLOWCHARTEXTRACT	= 0x7f;
public static final int		SHAPE_TYPE_FLOWCHARTMERGE	= 0x80;
public static final int		SHAPE_TYPE_FLOWCHARTOFFLINESTORAGE	= 0x81;
public static final int		SHAPE_TYPE_FLOWCHARTONLINESTORAGE	= 0x82;
public static final int		SHAPE_TYPE_FLOWCHARTMAGNETICTAPE	= 0x83;
public static final int		SHAPE_TYPE_FLOWCHARTMAGNETICDISK	= 0x84;
public static final int		SHAPE_TYPE_FLOWCHARTMAGNETICDRUM	= 0x85;
public static final int		SHAPE_TYPE_FLOWCHARTDISPLAY	= 0x86;
public static final int		SHAPE_TYPE_FLOWCHARTDELAY	= 0x87;
/**
 * The extra leading zero in the hex literals from here on leaves the value unchanged: 0x088 is
 * 136, one above SHAPE_TYPE_FLOWCHARTDELAY at 0x87 (135), so the sequence continues unbroken.
 */
public static final int		SHAPE_TYPE_TEXTPLAINTEXT				= 0x088;
public static final int		SHAPE_TYPE_TEXTSTOP					= 0x089;
public static final int		SHAPE_TYPE_TEXTTRIANGLE				= 0x08a;
public static final int		SHAPE_TYPE_TEXTTRIANGLEINVERTED		= 0x08b;
public static final int		SHAPE_TYPE_TEXTCHEVRON					= 0x08c;
public static final int		SHAPE_TYPE_TEXTCHEVRONINVERTED			= 0x08d;
public static final int		SHAPE_TYPE_TEXTRINGINSIDE	= 0x08e;
public static final int		SHAPE_TYPE_TEXTRINGOUTSIDE	= 0x08f;
public static final int		SHAPE_TYPE_TEXTARCHUPCURVE	= 0x090;
public static final int		SHAPE_TYPE_TEXTARCHDOWNCURVE= 0x091;
public static final int		SHAPE_TYPE_TEXTCIRCLECURVE	= 0x092;
public static final int		SHAPE_TYPE_TEXTBUTTONCURVE	= 0x093;
public static final int		SHAPE_TYPE_TEXTARCHUPPOUR	= 0x094;
public static final int		SHAPE_TYPE_TEXTARCHDOWNPOUR	= 0x095;
public static final int		SHAPE_TYPE_TEXTCIRCLEPOUR	= 0x096;
public static final int		SHAPE_TYPE_TEXTBUTTONPOUR	= 0x097;
public static final int		SHAPE_TYPE_TEXTCURVEUP		= 0x098;
public static final int		SHAPE_TYPE_TEXTCURVEDOWN	= 0x099;
public static final int		SHAPE_TYPE_TEXTCASCADEUP	= 0x09a;
public static final int		SHAPE_TYPE_TEXTCASCADEDOWN	= 0x09b;
public static final int		SHAPE_TYPE_TEXTWAVE1		= 0x09c;
public static final int		SHAPE_TYPE_TEXTWAVE2		= 0x09d;
public static final int		SHAPE_TYPE_TEXTWAVE3		= 0x09e;
public static final int		SHAPE_TYPE_TEXTWAVE4		= 0x09f;
public static final int		SHAPE_TYPE_TEXTINFLATE		= 0x0a0;
public static final int		SHAPE_TYPE_TEXTDEFLATE		= 0x0a1;
public static final int		SHAPE_TYPE_TEXTINFLATEBOTTOM = 0x0a2;
public static final int		SHAPE_TYPE_TEXTDEFLATEBOTTOM = 0x0a3;
public static final int		SHAPE_TYPE_TEXTINFLATETOP	= 0x0a4;
public static final int		SHAPE_TYPE_TEXTDEFLATETOP	= 0x0a5;
public static final int		SHAPE_TYPE_TEXTDEFLATEINFLATE = 0x0a6;
public static final int		SHAPE_TYPE_TEXTDEFLATEINFLATEDEFLATE = 0x0a7;
public static final int		SHAPE_TYPE_TEXTFADERIGHT	= 0x0a8;
public static final int		SHAPE_TYPE_TEXTFADELEFT		= 0x0a9;
public static final int		SHAPE_TYPE_TEXTFADEUP		= 0x0aa;
public static final int		SHAPE_TYPE_TEXTFADEDOWN		= 0x0ab;
public static final int		SHAPE_TYPE_TEXTSLANTUP		= 0x0ac;
public static final int		SHAPE_TYPE_TEXTSLANTDOWN	= 0x0ad;
public static final int		SHAPE_TYPE_TEXTCANUP		= 0x0ae;
public static final int		SHAPE_TYPE_TEXTCANDOWN		= 0x0af;
public static final int		SHAPE_TYPE_FLOWCHARTALTERNATEPROCESS 		= 0x0b0;
public static final int		SHAPE_TYPE_FLOWCHARTOFFPAGECONNECTOR 		= 0x0b1;
public static final int		SHAPE_TYPE_CALLOUT90		= 0x0b2;
public static final int		SHAPE_TYPE_ACCENTCALLOUT90	= 0x0b3;
public static final int		SHAPE_TYPE_BORDERCALLOUT90	= 0x0b4;
public static final int		SHAPE_TYPE_ACCENTBORDERCALLOUT90	= 0x0b5;
public static final int		SHAPE_TYPE_LEFTRIGHTUPARROW	= 0x0b6;
public static final int		SHAPE_TYPE_SUN				= 0x0b7;
public static final int		SHAPE_TYPE_MOON				= 0x0b8;
public static final int		SHAPE_TYPE_BRACKETPAIR		= 0x0b9;
public static final int		SHAPE_TYPE_BRACEPAIR		= 0x0ba;
public static final int		SHAPE_TYPE_SEAL4			= 0x0bb;
public static final int		SHAPE_TYPE_DOUBLEWAVE		= 0x0bc;
public static final int		SHAPE_TYPE_ACTIONBUTTONBLANK= 0x0bd;
public static final int		SHAPE_TYPE_ACTIONBUTTONHOME	= 0x0be;
public static final int		SHAPE_TYPE_ACTIONBUTTONHELP	= 0x0bf;
public static final int		SHAPE_TYPE_ACTIONBUTTONINFORMATION	= 0x0c0;
public static final int		SHAPE_TYPE_ACTIONBUTTONFORWARDNEXT	= 0x0c1;
public static final int		SHAPE_TYPE_ACTIONBUTTONBACKPREVIOUS	= 0x0c2;
public static final int		SHAPE_TYPE_ACTIONBUTTONEND	= 0x0c3;
public static final int		SHAPE_TYPE_ACTIONBUTTONBEGINNING	= 0x0c4;
public static final int		SHAPE_TYPE_ACTIONBUTTONRETURN	= 0x0c5;
public static final int		SHAPE_TYPE_ACTIONBUTTONDOCUMENT	= 0x0c6;
public static final int		SHAPE_TYPE_ACTIONBUTTONSOUND	= 0x0c7;
public static final int		SHAPE_TYPE_ACTIONBUTTONMOVIE	= 0x0c8;
public static final int		SHAPE_TYPE_HOSTCONTROL		= 0x0c9;
public static final int		SHAPE_TYPE_TEXTBOX			= 0x0ca;
/**
 * One past the last numbered shape: 0xcb is SHAPE_TYPE_TEXTBOX plus one and is given to no shape,
 * which leaves it as the single gap between this block and the 2007 codes that start at 0xCC.
 */
public static final int 	SHAPE_TYPE_MAX   	        = 0x0cb;

//////////////////
// 2007 Shape Types
////////////////

// 2007 shape types continue after the 2003 set.
public static final int 	SHAPE_TYPE_2007_TABLE		                = 0xFFE;

/**
 * The 2007 codes from 0xCC to 0xF7 are contiguous, 44 values, and every one lies above
 * SHAPE_TYPE_MAX, so a range test against SHAPE_TYPE_MIN and SHAPE_TYPE_MAX treats each of them as
 * outside the older block.
 */
public static final int     SHAPE_TYPE_2007_CHARTPLUS                   = 0xCC;
public static final int     SHAPE_TYPE_2007_CHARTSTAR                   = 0xCD;
public static final int     SHAPE_TYPE_2007_CHARTX                      = 0xCE;
public static final int     SHAPE_TYPE_2007_CHORD                       = 0xCF;
public static final int     SHAPE_TYPE_2007_CLOUD                       = 0xD0;
public static final int     SHAPE_TYPE_2007_CORNER                      = 0xD1;
public static final int     SHAPE_TYPE_2007_CORNERTABS                  = 0xD2;
public static final int     SHAPE_TYPE_2007_DECAGON                     = 0xD3;
public static final int     SHAPE_TYPE_2007_DIAGSTRIPE                  = 0xD4;
public static final int     SHAPE_TYPE_2007_DODECAGON                   = 0xD5;
public static final int     SHAPE_TYPE_2007_FRAME                       = 0xD6;
public static final int     SHAPE_TYPE_2007_FUNNEL                      = 0xD7;
public static final int     SHAPE_TYPE_2007_GEAR6                       = 0xD8;
public static final int     SHAPE_TYPE_2007_GEAR9                       = 0xD9;
public static final int     SHAPE_TYPE_2007_HALFFRAME                   = 0xDA;
public static final int     SHAPE_TYPE_2007_HEPTAGON                    = 0xDB;

public static final int SHAPE_TYPE_2007_LEFTRIGHTCIRCULARARROW          = 0xDC;
public static final int SHAPE_TYPE_2007_LEFTRIGHTRIBBON                 = 0xDD;
/**
 * Distinct from SHAPE_TYPE_LEFTRIGHTUPARROW at 0x0b6: the two names hold different codes, so a
 * comparison against one does not match a value stored as the other.
 */
public static final int SHAPE_TYPE_2007_LEFTRIGHTUPARROW                = 0xDE;

public static final int     SHAPE_TYPE_2007_LINEINV                     = 0xDF;

public static final int SHAPE_TYPE_2007_MATHDIVIDE                      = 0xE0;
public static final int SHAPE_TYPE_2007_MATHEQUAL                       = 0xE1;
public static final int SHAPE_TYPE_2007_MATHMINUS                       = 0xE2;
public static final int SHAPE_TYPE_2007_MATHMULTIPLY                    = 0xE3;
public static final int SHAPE_TYPE_2007_MATHNOTEQUAL                    = 0xE4;
public static final int SHAPE_TYPE_2007_MATHPLUS                        = 0xE5;

public static final int SHAPE_TYPE_2007_NONISOSCELESTRAPEZOID           = 0xE6;

public static final int     SHAPE_TYPE_2007_PIE                         = 0xE7;
public static final int     SHAPE_TYPE_2007_PIEWEDGE                    = 0xE8;
public static final int     SHAPE_TYPE_2007_PLAQUETABS                  = 0xE9;
public static final int     SHAPE_TYPE_2007_ROUND1RECT                  = 0xEA;
public static final int     SHAPE_TYPE_2007_ROUND2DIAGRECT              = 0xEB;

public static final int SHAPE_TYPE_2007_ROUND2SAMERECT                  = 0xEC;

public static final int     SHAPE_TYPE_2007_SNIP1RECT                   = 0xED;
public static final int     SHAPE_TYPE_2007_SNIP2DIAGRECT               = 0xEE;

public static final int SHAPE_TYPE_2007_SNIP2SAMERECT                   = 0xEF;

public static final int     SHAPE_TYPE_2007_SNIPROUNDRECT               = 0xF0;
public static final int     SHAPE_TYPE_2007_SQUARETABS                  = 0xF1;
public static final int     SHAPE_TYPE_2007_STAR10                      = 0xF2;
public static final int     SHAPE_TYPE_2007_STAR12                      = 0xF3;
public static final int     SHAPE_TYPE_2007_STAR6                       = 0xF4;
public static final int     SHAPE_TYPE_2007_STAR7                       = 0xF5;
public static final int     SHAPE_TYPE_2007_SWOOSHARROW                 = 0xF6;
/**
 * SHAPE_TYPE_2007_TEARDROP at 0xF7 closes the contiguous 2007 block; no shape code is defined from
 * 0xF8 up to SHAPE_TYPE_CHART at 0xFFD.
 */
public static final int     SHAPE_TYPE_2007_TEARDROP                    = 0xF7;

/**
 * SHAPE_TYPE_CHART (0xFFD), SHAPE_TYPE_2007_TABLE (0xFFE) and SHAPE_TYPE_NIL (0xfff) sit at the
 * top of the 12-bit range, far above both contiguous blocks, so they fall outside any range test
 * on those blocks and collide with none of their codes.
 */
public static final int     SHAPE_TYPE_CHART                            = 0xFFD;

/**
 * 0xfff is 4095, the largest value that fits in 12 bits. Because it is not zero, an int field that
 * was never assigned reads as SHAPE_TYPE_NOTPRIMITIVE, not as this value.
 */
public static final int		SHAPE_TYPE_NIL				                = 0xfff;


//Path Types
public static final int SHAPE_PATH_LINES                = 0x00000000;
/**
 * In the first four path types bit 0 marks a closed path and bit 1 a curved one, e.g.
 * SHAPE_PATH_CURVES_CLOSED is 3 = 2 | 1; SHAPE_PATH_COMPLEX at 4 stands outside that pattern and
 * is matched only by equality.
 */
public static final int SHAPE_PATH_LINES_CLOSED         = 0x00000001;
public static final int SHAPE_PATH_CURVES               = 0x00000002;
public static final int SHAPE_PATH_CURVES_CLOSED        = 0x00000003;
public static final int SHAPE_PATH_COMPLEX              = 0x00000004;

/**
 * Each shape flag occupies its own bit, so flags combine with OR and are tested with AND. A child
 * shape flipped horizontally carries 0x2 | 0x40 = 0x42; (0x42 & SHAPE_FLAG_FLIPH) != 0 holds,
 * while the same test with SHAPE_FLAG_FLIPV gives 0.
 */
public static final int SHAPE_FLAG_GROUP                = 0x00000001; /* Group */
public static final int SHAPE_FLAG_CHILD                = 0x00000002; /* Child of group */
public static final int SHAPE_FLAG_PATRIARCH            = 0x00000004; /* Patriarch */
public static final int SHAPE_FLAG_DELETED              = 0x00000008; /* Deleted */
public static final int SHAPE_FLAG_OLESHAPE             = 0x00000010; /* OLESHAPE */
public static final int SHAPE_FLAG_HAVEMASTER           = 0x00000020; /* HaveMaster */
public static final int SHAPE_FLAG_FLIPH               = 0x00000040; /* FlipH */
public static final int SHAPE_FLAG_FLIPV                = 0x00000080; /* FlipV */
public static final int SHAPE_FLAG_CONNECTOR            = 0x00000100; /* Connector */
public static final int SHAPE_FLAG_HAVEANCHOR           = 0x00000200; /* HaveAnchor */
public static final int SHAPE_FLAG_BACKGROUND           = 0x00000400; /* Background shape */
public static final int SHAPE_FLAG_HAVESPT              = 0x00000800; /* HaveSpt */
/**
 * Bit 28 stands well above the other flags, which use only bits 0 to 11, so bits 12 to 27 stay
 * clear between them and a mask of 0xFFF picks out every flag except this one.
 */
public static final int SHAPE_FLAG_TABLE_CELL           = 0x10000000; // for cells of a table

//////////////////////////////////// ALL FLAGS RELATED TO DRAWING ///////////////////////////////////

// Wrap styles
public static final int MSO_WRAPSQUARE      	    	= 0;

/**
 * Wrap styles form a plain enumeration from 0 to 4 compared with ==; MSO_WRAPSQUARE at 0 is what
 * an int field holds before anything is assigned to it.
 */
public static final int MSO_WRAPBYPOINTS        		= 1;

public static final int MSO_WRAPNONE        			= 2;

public static final int MSO_WRAPTOPBOTTOM   			= 3;

public static final int MSO_WRAPTHROUGH     			= 4;

// Text Anchor Types
public static final int TEXT_ANCHOR_TOP                     = 0x00000000;
/**
 * Anchor codes run from 0 to 9 without gaps, with TEXT_ANCHOR_TOP at 0 as the int default. The
 * centred and baseline variants are separate codes rather than bits added to the plain ones, so
 * they must be compared with ==: TEXT_ANCHOR_TOP_CENTERED (3) & TEXT_ANCHOR_MIDDLE (1) is 1, and
 * masking would misread a top-centred anchor as middle.
 */
public static final int TEXT_ANCHOR_MIDDLE                  = 0x00000001;
public static final int TEXT_ANCHOR_BOTTOM		            = 0x00000002;
public static final int TEXT_ANCHOR_TOP_CENTERED            = 0x00000003;
public static final int TEXT_ANCHOR_MIDDLE_CENTERED         = 0x00000004;
public static final int TEXT_ANCHOR_BOTTOM_CENTERED         = 0x00000005;
public static final int TEXT_ANCHOR_TOP_BASELINE            = 0x00000006;
public static final int TEXT_ANCHOR_BOTTOM_BASELINE         = 0x00000007;
public static final int TEXT_ANCHOR_TOP_CENTERED_BASELINE   = 0x00000008;
public static final int TEXT_ANCHOR_BOTTOM_CENTERED_BASELINE = 0x00000009;

    //////////////////////////////////////////// FILL FLAGS /////////////////////////////////////////////////

public static final int FILL_TYPE_SOLID                   = 0x00000000;
/**
 * FILL_TYPE_SOLID is 0, so a fill type left at the int default means solid; a shape with no fill
 * needs the explicit FILL_TYPE_NO_FILL code instead.
 */
public static final int FILL_TYPE_PATTERN                 = 0x00000001;
public static final int FILL_TYPE_TEXTURE                 = 0x00000002;
public static final int FILL_TYPE_PICTURE                 = 0x00000003;
/**
 * The six shade codes from 4 to 9 are consecutive, so type >= FILL_TYPE_SHADE && type <=
 * FILL_TYPE_SHADE_BACKGROUND picks out exactly that group and no other fill type.
 */
public static final int FILL_TYPE_SHADE                   = 0x00000004;
public static final int FILL_TYPE_SHADE_CENTER            = 0x00000005;
public static final int FILL_TYPE_SHADE_SHAPE             = 0x00000006;
public static final int FILL_TYPE_SHADE_SCALE             = 0x00000007;
public static final int FILL_TYPE_SHADE_TITLE             = 0x00000008;
public static final int FILL_TYPE_SHADE_BACKGROUND        = 0x00000009;
/**
 * The highest fill code, 10, so every fill type fits in four bits.
 */
public static final int FILL_TYPE_NO_FILL                 = 0x0000000A;

    //////////////////////////////////////////// COLOR MODIFIERS ////////////////////////////////////////////

public static final int COLOR_MOD_MASK      = 0x00000f00;
/**
 * A colour value is split into four non-overlapping fields: bits 0 to 7 for an index
 * (COLOR_INDEX_MASK), bits 8 to 11 for the operation (COLOR_MOD_MASK), bits 12 to 15 for extra
 * flags (COLOR_MOD_FLAG_MASK) and bits 16 to 23 for a parameter (COLOR_MOD_PARAM_MASK). The
 * operations from here are stored already shifted into bits 8 to 11, so v & COLOR_MOD_MASK is
 * compared with them directly.
 */
public static final int COLOR_MOD_DARKEN    = 0x00000100;
public static final int COLOR_MOD_LIGHTEN   = 0x00000200;
public static final int COLOR_MOD_ADD       = 0x00000300;
public static final int COLOR_MOD_SUBTRACT  = 0x00000400;
public static final int COLOR_MOD_REVERSE_SUBTRACT  = 0x00000500;
public static final int COLOR_MOD_BLACK_WHITE       = 0x00000600;

public static final int COLOR_MOD_FLAG_MASK         = 0x0000F000;
/**
 * The three flags are single bits inside COLOR_MOD_FLAG_MASK, so more than one of them can be set
 * in the same value and each is tested with AND.
 */
public static final int COLOR_MOD_FLAG_GRAY         = 0x00008000;
public static final int COLOR_MOD_FLAG_INVERT       = 0x00002000;
public static final int COLOR_MOD_FLAG_INVERT_128   = 0x00004000;

/**
 * The lowest set bit of this mask is bit 16, matching COLOR_MOD_PARAM_SHIFT, so the extracted
 * parameter always falls in 0 to 255.
 */
public static final int COLOR_MOD_PARAM_MASK        = 0x00FF0000;
/**
 * Worked split of v = 0x008001F0: index v & 0xff = 0xF0 (COLOR_INDEX_FILL_COLOR), operation v &
 * 0xf00 = 0x100 (COLOR_MOD_DARKEN), flags v & 0xF000 = 0, parameter (v & COLOR_MOD_PARAM_MASK) >>
 * 16 = 0x80 = 128. Masking before the shift drops anything in bits 24 to 31.
 */
public static final int COLOR_MOD_PARAM_SHIFT       = 16;

public static final int COLOR_INDEX_MASK            = 0x000000ff;
/**
 * The eight special indices cover 0xF0 to 0xF7 with no gaps, though they are listed out of numeric
 * order; an index byte in that range always names one of them.
 */
public static final int COLOR_INDEX_LINE_OR_FILL    = 0x000000f1;
public static final int COLOR_INDEX_FILL_THEN_LINE  = 0x000000f7;
public static final int COLOR_INDEX_FILL_COLOR      = 0x000000f0;
public static final int COLOR_INDEX_FILL_BACKCOLOR  = 0x000000f5;
public static final int COLOR_INDEX_LINE_COLOR      = 0x000000f2;
public static final int COLOR_INDEX_LINE_BACKCOLOR  = 0x000000f6;
public static final int COLOR_INDEX_SHADOW_COLOR    = 0x000000f3;
public static final int COLOR_INDEX_THIS_COLOR      = 0x000000f4;



//  Line End Styles
public static final int LINE_END_STYLE_NONE          = 0x00000000;
/**
 * Line end styles run 0 to 5 with LINE_END_STYLE_NONE at 0, so an end that was never set reads as
 * none; the width and length groups below each have three steps, 0 to 2, with the smallest at 0.
 */
public static final int LINE_END_STYLE_ARROW_HEAD    = 0x00000001;
public static final int LINE_END_STYLE_STEALTH_HEAD  = 0x00000002;
public static final int LINE_END_STYLE_DIAMOND       = 0x00000003;
public static final int LINE_END_STYLE_OVAL          = 0x00000004;
public static final int LINE_END_STYLE_OPEN          = 0x00000005;

// Line End Widths
public static final int LINE_END_WIDTH_NARROW  = 0x00000000;
public static final int LINE_END_WIDTH_MEDIUM  = 0x00000001;
public static final int LINE_END_WIDTH_WIDE    = 0x00000002;

// Line End Lengths
public static final int LINE_END_LENGTH_SHORT   = 0x00000000;
public static final int LINE_END_LENGTH_MEDIUM  = 0x00000001;
public static final int LINE_END_LENGTH_LONG    = 0x00000002;

// Line Join Styles
public static final int LINE_JOIN_BEVEL    = 0x00000000;
/**
 * Join and cap codes both use 0 to 2 but not in the same order: round is 2 as a join yet 0 as a
 * cap, so a value has to be read against its own group and never carried across.
 */
public static final int LINE_JOIN_MITER    = 0x00000001;
public static final int LINE_JOIN_ROUND    = 0x00000002;

// Line Cap Styles
public static final int LINE_CAP_ROUND      = 0x00000000;
public static final int LINE_CAP_SQUARE     = 0x00000001;
public static final int LINE_CAP_FLAT       = 0x00000002;

// Line Dash Styles
public static final int LINE_DASH_SOLID                    = 0x00000000;
/**
 * Codes 1 to 4 carry the _SYS suffix and 5 to 10 the _GEL suffix, so a test such as d >=
 * LINE_DASH_DOT_GEL separates the two sets; LINE_DASH_SOLID at 0 is what an unset int field holds.
 */
public static final int LINE_DASH_DASH_SYS                 = 0x00000001;
public static final int LINE_DASH_DOT_SYS                  = 0x00000002;
public static final int LINE_DASH_DASH_DOT_SYS             = 0x00000003;
public static final int LINE_DASH_DASH_DOT_DOT_SYS         = 0x00000004;
public static final int LINE_DASH_DOT_GEL                  = 0x00000005;
public static final int LINE_DASH_DASH_GEL                 = 0x00000006;
public static final int LINE_DASH_LONG_DASH_GEL            = 0x00000007;
public static final int LINE_DASH_DASH_DOT_GEL             = 0x00000008;
public static final int LINE_DASH_LONG_DASH_DOT_GEL        = 0x00000009;
public static final int LINE_DASH_LONG_DASH_DOT_DOT_GEL    = 0x0000000A;


/**
 * STROKE_FLAGS sets bit 3 of each 16-bit half and FILL_FLAGS bit 4 of each half; the two share no
 * bit, so STROKE_FLAGS & FILL_FLAGS is 0 and each can be tested on its own in a value that holds
 * both.
 */
public static final int STROKE_FLAGS		      = 0x00080008;
public static final int FILL_FLAGS                = 0x00100010;

    ////////////////////////////////////////////////////////////////////////////////////////////////

// Segment types of an AutoShape geometry path
public static final int SEGMENT_TYPE_LINE_TO            = 0x0000;
/**
 * SEGMENT_TYPE_LINE_TO is 0, so a zero-filled array of segment codes reads as a run of line-to
 * segments. The codes run without gaps from 0 to 0x1A, 27 values, so a table indexed by segment
 * type needs length 27.
 */
public static final int SEGMENT_TYPE_CURVE_TO           = 0x0001;
public static final int SEGMENT_TYPE_MOVE_TO            = 0x0002;
public static final int SEGMENT_TYPE_CLOSE              = 0x0003;
public static final int SEGMENT_TYPE_END                = 0x0004;
public static final int SEGMENT_TYPE_ESCAPE             = 0x0005;
public static final int SEGMENT_TYPE_CLIENT_ESCAPE      = 0x0006;
/**
 * SEGMENT_TYPE_INVALID at 7 lies inside the 0 to 0x1A range, so a bounds check alone still accepts
 * it; it has to be matched by equality.
 */
public static final int SEGMENT_TYPE_INVALID            = 0x0007;
public static final int SEGMENT_TYPE_RLINE_TO           = 0x0008;
public static final int SEGMENT_TYPE_RCURVE_TO          = 0x0009;
public static final int SEGMENT_TYPE_ANGLE_ELLIPSE_TO   = 0x000A;
public static final int SEGMENT_TYPE_ANGLE_ELLIPSE      = 0x000B;
public static final int SEGMENT_TYPE_ARC_TO             = 0x000C;
public static final int SEGMENT_TYPE_ARC                = 0x000D;
public static final int SEGMENT_TYPE_CLOCKWISE_ARC_TO   = 0x000E;
public static final int SEGMENT_TYPE_CLOCKWISE_ARC      = 0x000F;
public static final int SEGMENT_TYPE_ELLIPTICAL_QUADRANT_X = 0x0010;
public static final int SEGMENT_TYPE_ELLIPTICAL_QUADRANT_Y = 0x0011;
public static final int SEGMENT_TYPE_QUAD_CURVE_TO      = 0x0012;
public static final int SEGMENT_TYPE_NO_STROKE          = 0x0013;
public static final int SEGMENT_TYPE_FILL_NONE          = 0x0014;
public static final int SEGMENT_TYPE_FILL_NORMAL        = 0x0016;
public static final int SEGMENT_TYPE_FILL_DARKEN        = 0x0017;
public static final int SEGMENT_TYPE_FILL_DARKEN_LESS   = 0x0018;
public static final int SEGMENT_TYPE_FILL_LIGHTEN       = 0x0019;
public static final int SEGMENT_TYPE_FILL_LIGHTEN_LESS  = 0x001A;
/**
 * Listed last but fills the slot between SEGMENT_TYPE_FILL_NONE (0x14) and
 * SEGMENT_TYPE_FILL_NORMAL (0x16), which is what keeps the segment codes contiguous.
 */
public static final int SEGMENT_TYPE_ARC_TO_2007        = 0x0015;

// Tile Anchors
public static final int TILE_ANCHOR_B      = 0x00000000;
/**
 * Tile anchors run 0 to 8 with TILE_ANCHOR_B at 0, not TILE_ANCHOR_CTR, which is 3, so an anchor
 * left at the int default reads as TILE_ANCHOR_B.
 */
public static final int TILE_ANCHOR_BL     = 0x00000001;
public static final int TILE_ANCHOR_BR     = 0x00000002;
public static final int TILE_ANCHOR_CTR    = 0x00000003;
public static final int TILE_ANCHOR_L      = 0x00000004;
public static final int TILE_ANCHOR_R      = 0x00000005;
public static final int TILE_ANCHOR_T      = 0x00000006;
public static final int TILE_ANCHOR_TL     = 0x00000007;
public static final int TILE_ANCHOR_TR     = 0x00000008;

// Tile Flips
public static final int TILE_FLIP_NONE     = 0x00000000;
/**
 * Flips behave as two bits: TILE_FLIP_XY is 3 = TILE_FLIP_X | TILE_FLIP_Y, so (flip & TILE_FLIP_X)
 * != 0 holds for both TILE_FLIP_X and TILE_FLIP_XY, and TILE_FLIP_NONE at 0 has neither bit set.
 */
public static final int TILE_FLIP_X        = 0x00000001;
public static final int TILE_FLIP_Y        = 0x00000002;
public static final int TILE_FLIP_XY       = 0x00000003;

}
