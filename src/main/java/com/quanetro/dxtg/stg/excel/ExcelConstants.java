/*
 * Holds the numeric and character constants that binary XLS (BIFF8) and XLSX handling code share:
 * record opcodes, bit masks with their shifts, value codes, size limits, unit factors and lookup
 * tables indexed by number. No code runs here. Every field sits in an interface and so is
 * implicitly public, static and final, and classes reach the values by implementing or naming the
 * interface. Several groups depend on each other. The WBRO_ and WSRO_ constants are positions
 * inside the two record order arrays, and the XLS_FUNCTION_ values are indices into
 * ENGLISH_FUNCTION_NAMES, so editing one side means checking the other.
 */
package com.quanetro.dxtg.stg.excel;

/**
 * The int, long and String fields are constant expressions, which Java copies into each class that
 * uses them at compile time, so a changed value reaches those classes only when they are
 * recompiled. The arrays are not copied that way: final fixes only the reference, and every user
 * reads the same array elements.
 */
public interface ExcelConstants {

	/*************************
	 * XLS constants
	 */

	/**
	 * BIFF8 record opcodes.
	 */
    static final int XLS_REC_1904 = 0x0022;
    /**
     * Each XLS_REC_ value is a 16-bit record type. The largest in this list is 0x0899
     * (NAMEFNGRP12), so every one can be matched against a type field read as an unsigned 16-bit
     * number.
     */
    static final int XLS_REC_ARRAY = 0x0221;
	static final int XLS_REC_BACKUP = 0x0040;
    static final int XLS_REC_BITMAP = 0x00E9;
    static final int XLS_REC_BLANK = 0x0201;
    /**
     * BOFV8 sits at index 0 of both order arrays, the position named by WBRO_BOF_I and WSRO_BOF_I.
     */
    static final int XLS_REC_BOFV8 = 0x0809;
	static final int XLS_REC_BOOKBOOL = 0x00DA;
	static final int XLS_REC_BOOLERR = 0x0205;
    static final int XLS_REC_BOTTOMMARGIN = 0x0029;
    static final int XLS_REC_BOUNDSHEET = 0x0085;
	static final int XLS_REC_CALCCOUNT = 0x000C;
	static final int XLS_REC_CALCMODE = 0x000D;
    static final int XLS_REC_CF = 0x01B1;
    static final int XLS_REC_CF12 = 0x087A;
    static final int XLS_REC_CFEX = 0x087B;
	static final int XLS_REC_CODEPAGE = 0x0042;
	static final int XLS_REC_COLINFO = 0x007D;
    static final int XLS_REC_CONDFMT = 0x01B0;
    static final int XLS_REC_CONDFMT12 = 0x0879;
	/**
	 * CONTINUE appears in neither XLS_WORKBOOK_REC_ORDER nor XLS_WORKSHEET_REC_ORDER, so searching
	 * either array for it finds no position. The same holds for several other opcodes here, for
	 * example OBJ, TXO and UNKNOWN1C2.
	 */
	static final int XLS_REC_CONTINUE = 0x003C;
	static final int XLS_REC_COUNTRY = 0x008C;
	static final int XLS_REC_CRN = 0x005A;
	static final int XLS_REC_DBCELL = 0x00D7;
	static final int XLS_REC_DEFAULTCOLWIDTH = 0x0055;
    static final int XLS_REC_DEFAULTROWHEIGHT = 0x0225;
    static final int XLS_REC_DELTA = 0x0010;
	static final int XLS_REC_DIMENSIONS = 0x0200;
	static final int XLS_REC_DSF = 0x0161;
    static final int XLS_REC_DV = 0x01BE;
    static final int XLS_REC_DVAL = 0x01B2;
    /**
     * EOF is the last entry of both order arrays, at WBRO_EOF_I (39) and at WSRO_EOF_I (81).
     */
    static final int XLS_REC_EOF = 0x000A;
	static final int XLS_REC_EXTERNNAME = 0x0023;
	static final int XLS_REC_EXTERNSHEET = 0x0017;
    static final int XLS_REC_EXTSST = 0x00FF;
    static final int XLS_REC_FEAT11 = 0x0872;
    static final int XLS_REC_FEATHEADR = 0x0867;
    static final int XLS_REC_FEATHEADR11 = 0x0871;
    /**
     * The 0X prefix means the same as 0x in Java, so FILEPASS is 0x002F and ITERATION below is
     * 0x0011, like any other hex literal.
     */
    static final int XLS_REC_FILEPASS = 0X002F;
    static final int XLS_REC_FILESHARING = 0x005B;
	static final int XLS_REC_FNGROUPCOUNT = 0x009C;
	static final int XLS_REC_FONT = 0x0031;
	static final int XLS_REC_FOOTER = 0x0015;
	/**
	 * FORMAT sits at WBRO_FORMAT_I (23) in the workbook order array, directly after FONT (22) and
	 * before XF (24).
	 */
	static final int XLS_REC_FORMAT = 0x041E;
	static final int XLS_REC_FORMULA = 0x0006;
	static final int XLS_REC_FORMULAPE = 0x0206;
	static final int XLS_REC_GRIDSET = 0x0082;
	static final int XLS_REC_GUTS = 0x0080;
	static final int XLS_REC_HCENTER = 0x0083;
	static final int XLS_REC_HEADER = 0x0014;
	static final int XLS_REC_HIDEOBJ = 0x008D;
    static final int XLS_REC_HLINK = 0x01B8;
    static final int XLS_REC_HORIZONTALPAGEBREAKS = 0x001B;
    static final int XLS_REC_IMDATA = 0x007F;
	static final int XLS_REC_INDEX = 0x020B;
	static final int XLS_REC_INTEGER = 0x0002;
    static final int XLS_REC_ITERATION = 0X0011;
    static final int XLS_REC_LABEL = 0x0204;
	static final int XLS_REC_LABELRANGES = 0x015F;
	static final int XLS_REC_LABELSST = 0x00FD;
    static final int XLS_REC_LEFTMARGIN = 0x0026;
    static final int XLS_REC_MERGECELLS = 0x00E5;
	static final int XLS_REC_MSODRAWING = 0x00EC;
	static final int XLS_REC_MSODRAWINGGROUP = 0x00EB;
	static final int XLS_REC_MSODRAWINGSELECTION = 0x00ED;
    static final int XLS_REC_MULBLANK = 0x00BE;
    static final int XLS_REC_MULRK = 0x00BD;
	static final int XLS_REC_NAME = 0x0018;
	static final int XLS_REC_NAMECMT = 0x0894;
	static final int XLS_REC_NAMEFNGRP12 = 0x0899;
	static final int XLS_REC_NAMEPUBLISH = 0x0893;
	/**
	 * NONE is zero, and no other XLS_REC_ constant in this list is zero, so it never equals a
	 * named opcode.
	 */
	static final int XLS_REC_NONE = 0;
    /**
     * NOTE sits at WSRO_NOTE_I (58) in the sheet order array, after MSODRAWING (57) and before
     * WINDOW2 (59).
     */
    static final int XLS_REC_NOTE = 0x001C;
    static final int XLS_REC_NUMBER = 0x0203;
	static final int XLS_REC_OBJ = 0x005D;
	static final int XLS_REC_OBJECTPROTECT = 0x0063;
	static final int XLS_REC_PALETTE = 0x0092;
    static final int XLS_REC_PANE = 0x0041;
	static final int XLS_REC_PASSWORD = 0x0013;
    static final int XLS_REC_PHONETIC = 0x00EF;
    static final int XLS_REC_PLS = 0x004D;
    /**
     * PRECISION, 1904, PROTECT, WINDOWPROTECT, OBJECTPROTECT and PASSWORD occur in both order
     * arrays at different positions; PRECISION, for example, is 19 in the workbook list and 5 in
     * the sheet list. A position therefore means something only together with the array it was
     * taken from.
     */
    static final int XLS_REC_PRECISION = 0x000E;
    static final int XLS_REC_PRINTGRIDLINES = 0x002B;
	static final int XLS_REC_PRINTHEADERS = 0x002A;
	static final int XLS_REC_PROT4REV = 0x01AF;
	static final int XLS_REC_PROT4REVPASS = 0x01BC;
	static final int XLS_REC_PROTECT = 0x0012;
	static final int XLS_REC_QUICKTIP = 0x0800;
	static final int XLS_REC_RANGEPROTECTION = 0x0868;
	static final int XLS_REC_REFMODE = 0x000F;
	static final int XLS_REC_REFRESHALL = 0x01B7;
    static final int XLS_REC_RIGHTMARGIN = 0x0027;
	static final int XLS_REC_RK = 0x027E;
	static final int XLS_REC_ROW = 0x0208;
	static final int XLS_REC_RSTRING = 0x00D6;
	static final int XLS_REC_SAVERECALC = 0x005F;
	static final int XLS_REC_SCENPROTECT = 0x00DD;
	static final int XLS_REC_SCL = 0x00A0;
	static final int XLS_REC_SELECTION = 0x001D;
	static final int XLS_REC_SETUP = 0x00A1;
	static final int XLS_REC_SHEETLAYOUT = 0x0862;
	static final int XLS_REC_SHRFMLA = 0x04BC;
	static final int XLS_REC_SORT = 0x0090;
	/**
	 * SST sits at WBRO_SST_I (37), directly before EXTSST (38) and the closing EOF (39).
	 */
	static final int XLS_REC_SST = 0x00FC;
	static final int XLS_REC_STANDARDWIDTH = 0x0099;
	static final int XLS_REC_STRING = 0x0207;
	static final int XLS_REC_STYLE = 0x0293;
	static final int XLS_REC_SUPBOOK = 0x01AE;
	static final int XLS_REC_SXVD = 0x00B1;
	static final int XLS_REC_SXVIEW = 0x00B0; // pivot table view
	static final int XLS_REC_TABID = 0x013D;
	static final int XLS_REC_TABLEOP = 0x0236; // table substitution for data table
	static final int XLS_REC_TABLEOP2 = 0x0037;
	static final int XLS_REC_TOPMARGIN = 0x0028;
	static final int XLS_REC_TXO = 0x01B6;
	static final int XLS_REC_UNCALCED = 0x005E;
	static final int XLS_REC_USERVIEWBEGIN = 0x01AA;
	static final int XLS_REC_USERVIEWEND = 0x01AB;
	static final int XLS_REC_USESELFS = 0x0160;
	static final int XLS_REC_VCENTER = 0x0084;
	static final int XLS_REC_VERTICALPAGEBREAKS = 0x001A;
	static final int XLS_REC_UNKNOWN1C2 = 0x01C2;
    static final int XLS_REC_WINDOW1 = 0x003D;
    static final int XLS_REC_WINDOW2 = 0x023E;
	static final int XLS_REC_WINDOWPROTECT = 0x0019;
	static final int XLS_REC_WRITEACCESS = 0x005C;
	static final int XLS_REC_WRITEPROT = 0x0086;
	static final int XLS_REC_WSBOOL = 0x0081;
	static final int XLS_REC_XCT = 0x0059;
	static final int XLS_REC_XF = 0x00E0;

    /**
     * These two strings match ENGLISH_FUNCTION_NAMES at XLS_FUNCTION_TRUE (34) and
     * XLS_FUNCTION_FALSE (35) letter for letter, but they are held as String rather than as char
     * arrays.
     */
    static final String ENGLISH_TRUE_STRING = "TRUE";
    static final String ENGLISH_FALSE_STRING = "FALSE";

    // indices into XLS_WORKSHEET_REC_ORDER
    static final int WSRO_BOF_I = 0;
    /**
     * Each WSRO_ value is the position of one opcode in XLS_WORKSHEET_REC_ORDER: 2 holds INDEX, 15
     * DEFAULTROWHEIGHT, 30 PROTECT, 36 COLINFO, 58 NOTE and 79 FEATHEADR. Adding or removing an
     * array entry ahead of one of these positions shifts it. The constant then has to follow, or
     * it names the wrong record.
     */
    static final int WSRO_INDEX_I = 2; // ( optional )
    static final int WSRO_DEFROWHEIGHT_I = 15; // ( optional )
    static final int WSRO_PROTECT_I = 30;// ( optional )
    static final int WSRO_COLINFO_I = 36; // ( optional )
    static final int WSRO_NOTE_I = 58; // ( zero or more )
    static final int WSRO_FEATHEADR_I = 79; // ( optional )
    /**
     * 81 is the last index, so XLS_WORKSHEET_REC_ORDER has 82 entries, and any index above
     * WSRO_EOF_I is out of bounds.
     */
    static final int WSRO_EOF_I = 81;

	// indices into XLS_WORKBOOK_REC_ORDER
    static final int WBRO_BOF_I = 0;
    /**
     * Each WBRO_ value is a position in XLS_WORKBOOK_REC_ORDER: 23 holds FORMAT, 34 EXTERNSHEET,
     * 36 MSODRAWINGGROUP and 37 SST. Like the WSRO_ set, they move whenever entries are inserted
     * or removed before them.
     */
    static final int WBRO_FORMAT_I = 23; // ( zero or more )
    static final int WBRO_EXTERNSHEET_I = 34; // ( zero or more )
    static final int WBRO_MSODRAWGROUP_I = 36; // (zero or one)
    static final int WBRO_SST_I = 37; // ( optional )
    /**
     * 39 is the last index, so XLS_WORKBOOK_REC_ORDER has 40 entries. Positions rise down the
     * list, so comparing two positions ranks records by it: FONT (22) comes before FORMAT (23),
     * which comes before XF (24).
     */
    static final int WBRO_EOF_I = 39;

    // record ordinals that can appear in the workbook globals
    static final int[] XLS_WORKBOOK_REC_ORDER = {
    	/*WBRO_BOF_I*/XLS_REC_BOFV8,
    	XLS_REC_WRITEPROT,
    	XLS_REC_FILEPASS,
    	XLS_REC_WRITEACCESS,
    	XLS_REC_FILESHARING,
    	XLS_REC_CODEPAGE,
    	XLS_REC_DSF,
    	XLS_REC_TABID,
    	XLS_REC_FNGROUPCOUNT,
    	XLS_REC_WINDOWPROTECT,
    	XLS_REC_PROTECT,
    	XLS_REC_OBJECTPROTECT,
    	XLS_REC_PASSWORD,
    	XLS_REC_PROT4REV,
    	XLS_REC_PROT4REVPASS,
    	XLS_REC_WINDOW1,
    	XLS_REC_BACKUP,
    	XLS_REC_HIDEOBJ,
    	XLS_REC_1904,
    	XLS_REC_PRECISION,
    	XLS_REC_REFRESHALL,
    	XLS_REC_BOOKBOOL,
    	XLS_REC_FONT,
    	/*WBRO_FORMAT_I*/XLS_REC_FORMAT,
    	XLS_REC_XF,
    	XLS_REC_STYLE,
    	XLS_REC_PALETTE,
    	XLS_REC_USESELFS,
    	XLS_REC_BOUNDSHEET,
    	XLS_REC_COUNTRY,
    	XLS_REC_SUPBOOK,
    	XLS_REC_EXTERNNAME,
    	XLS_REC_XCT,
    	XLS_REC_CRN,
    	/*WBRO_EXTERNSHEET_I*/XLS_REC_EXTERNSHEET,
    	XLS_REC_NAME,
    	/*WBRO_MSODRAWGROUP_I*/XLS_REC_MSODRAWINGGROUP,
    	/*WBRO_SST_I*/XLS_REC_SST,
    	XLS_REC_EXTSST,
    	/*WBRO_EOF_I*/XLS_REC_EOF
    };

    // record ordinals that can appear in a sheet
    static final int[] XLS_WORKSHEET_REC_ORDER = {
        /*WSRO_BOF_I*/XLS_REC_BOFV8,
        XLS_REC_UNCALCED,
        /*WSRO_INDEX_I*/XLS_REC_INDEX,
        XLS_REC_CALCCOUNT,
        XLS_REC_CALCMODE,
        XLS_REC_PRECISION,
        XLS_REC_REFMODE,
        XLS_REC_DELTA,
        XLS_REC_ITERATION,
        XLS_REC_1904,
        XLS_REC_SAVERECALC,
        XLS_REC_PRINTHEADERS,
        XLS_REC_PRINTGRIDLINES,
        XLS_REC_GRIDSET,
        XLS_REC_GUTS,
        /*WSRO_DEFROWHEIGHT_I*/XLS_REC_DEFAULTROWHEIGHT,
        XLS_REC_WSBOOL,
        XLS_REC_HORIZONTALPAGEBREAKS,
        XLS_REC_VERTICALPAGEBREAKS,
        XLS_REC_HEADER,
        XLS_REC_FOOTER,
        XLS_REC_HCENTER,
        XLS_REC_VCENTER,
        XLS_REC_LEFTMARGIN,
        XLS_REC_RIGHTMARGIN,
        XLS_REC_TOPMARGIN,
        XLS_REC_BOTTOMMARGIN,
        XLS_REC_PLS,
        XLS_REC_SETUP,
        XLS_REC_BITMAP,
        /*WSRO_PROTECT_I*/XLS_REC_PROTECT,
        XLS_REC_WINDOWPROTECT,
        XLS_REC_OBJECTPROTECT,
        XLS_REC_SCENPROTECT,
        XLS_REC_PASSWORD,
        XLS_REC_DEFAULTCOLWIDTH,
        /*WSRO_COLINFO_I*/XLS_REC_COLINFO,
        XLS_REC_SORT,
        XLS_REC_DIMENSIONS,
        XLS_REC_ROW,
        XLS_REC_BLANK,
        XLS_REC_BOOLERR,
        XLS_REC_INTEGER,
        XLS_REC_LABEL,
        XLS_REC_LABELSST,
        XLS_REC_MULBLANK,
        XLS_REC_MULRK,
        XLS_REC_NUMBER,
        XLS_REC_RK,
        XLS_REC_RSTRING,
        XLS_REC_FORMULA,
        XLS_REC_ARRAY,
        XLS_REC_SHRFMLA,
        XLS_REC_TABLEOP,
        XLS_REC_TABLEOP2,
        XLS_REC_STRING,
        XLS_REC_DBCELL,
        XLS_REC_MSODRAWING,
        /*WSRO_NOTE_I*/XLS_REC_NOTE,
        XLS_REC_WINDOW2,
        XLS_REC_SCL,
        XLS_REC_PANE,
        XLS_REC_SELECTION,
        XLS_REC_USERVIEWBEGIN,
        XLS_REC_USERVIEWEND,
        XLS_REC_STANDARDWIDTH,
        XLS_REC_MERGECELLS,
        XLS_REC_LABELRANGES,
        XLS_REC_PHONETIC,
        XLS_REC_CONDFMT,
        XLS_REC_CF,
        XLS_REC_CONDFMT12,
        XLS_REC_CF12,
        XLS_REC_CFEX,
        XLS_REC_HLINK,
        XLS_REC_QUICKTIP,
        XLS_REC_DVAL,
        XLS_REC_DV,
        XLS_REC_SHEETLAYOUT,
        /*WSRO_FEATHEADR_I*/XLS_REC_FEATHEADR,
        XLS_REC_RANGEPROTECTION,
        XLS_REC_EOF // also denotes the end of "possible" records allowed in a sheet.
    };

    /**
     * XLS row defaults. The height is 0xFF (255). The ixfe is 0x0FFF, equal to XLS_ROW_IXFE_MASK
     * with every index bit set. The grbit is 0x0100, the same bit as XLS_ROW_FEXTRAASC.
     */
    static final int XLS_DEFAULT_ROW_HEIGHT = 0x00FF;
    static final int XLS_DEFAULT_ROW_IXFE = 0x0FFF;
    static final int XLS_DEFAULT_ROW_GRBIT = 0x0100;

    /**
     * XLS column defaults. The width is 0x03C0 (960), the same value as XLSX_DEFAULT_COLUMN_WIDTH.
     * The ixfe 0x000F equals XLS_XF_DEFAULT_CELL, and the grbit has no flag set.
     */
    static final int XLS_DEFAULT_COLUMN_WIDTH = 0x03C0;
    static final int XLS_DEFAULT_COL_IXFE = 0x000F;
    static final int XLS_DEFAULT_COL_GRBIT = 0x0000;

    /**
     * Object type values are compared whole with ==: 0 for a group, 5 for a chart and 0x19 (25)
     * for a comment.
     */
    static final int XLS_OBJ_TYPE_GROUP = 0x0000;
    static final int XLS_OBJ_TYPE_CHART = 0x0005;
    static final int XLS_OBJ_TYPE_COMMENT = 0x0019;

    /**
     * Pane ids are not in reading order: lower-right is 0, upper-right 1, lower-left 2 and
     * upper-left 3. Stepping from upper-left by adding one therefore does not walk the panes row
     * by row.
     */
    static final int XLS_PANE_UPPER_LEFT = 0x0003;
    static final int XLS_PANE_UPPER_RIGHT = 0x0001;
    static final int XLS_PANE_LOWER_LEFT = 0x0002;
    static final int XLS_PANE_LOWER_RIGHT = 0x0000;

    // ROW record flags
    static final int XLS_ROW_IOUTLEVEL_MASK = 0x0007;
    /**
     * The outline level is (grbit & XLS_ROW_IOUTLEVEL_MASK) >> 0, giving 0 to 7. For grbit 0x0013
     * that is level 3, and the 0x0010 bit also shows XLS_ROW_FCOLLAPSED as set.
     */
    static final int XLS_ROW_IOUTLEVEL_SHIFT = 0;
    static final int XLS_ROW_FPHSHOW = 0x0008;
    static final int XLS_ROW_FCOLLAPSED = 0x0010;
    static final int XLS_ROW_FDYZERO = 0x0020;
    static final int XLS_ROW_FUNSYNCED = 0x0040;
    static final int XLS_ROW_FGHOSTDIRTY = 0x0080;
    /**
     * The flags from IOUTLEVEL through FGHOSTDIRTY (0x07 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80) OR
     * together to exactly 0xFF, the value of this mask, so it selects the whole low byte they
     * share.
     */
    static final int XLS_ROW_RESERVED_MASK = 0x00FF;
    static final int XLS_ROW_FEXTRAASC = 0x0100;
    static final int XLS_ROW_FEXTRADESC = 0x0200;
    /**
     * Keeps the low 12 bits, so a masked ixfe ranges from 0 to 4095.
     */
    static final int XLS_ROW_IXFE_MASK = 0x0FFF;
    /**
     * 0x8000 is bit 15. XLS_MAX_ROW_HEIGHT (8190, 0x1FFE) stays below it, so a height up to that
     * limit never reaches this bit.
     */
    static final int XLS_ROW_STANDARDHEIGHT = 0x8000;

    // COLINFO record flags
    static final int XLS_COLINFO_FHIDDEN = 0x0001;
    /**
     * The column outline level is (grbit & 0x0700) >> 8. For 0x0301 that is 3, and bit 0x0001
     * shows the column as hidden.
     */
    static final int XLS_COLINFO_FCUSTOMWIDTH = 0x0002;
    static final int XLS_COLINFO_FBESTFIT = 0x0004;
    static final int XLS_COLINFO_FPHONETIC = 0x0008;
    static final int XLS_COLINFO_IOUTLEVEL_MASK = 0x0700;
    static final int XLS_COLINFO_IOUTLEVEL_SHIFT = 8;
    static final int XLS_COLINFO_FCOLLAPSED = 0x1000;

    // DEFAULTROWHEIGHT record flags
    static final int XLS_DEFAULTROWHEIGHT_FUNSYNCED = 0x0001;
    /**
     * These carry the same names as the ROW flags XLS_ROW_FUNSYNCED (0x40) and XLS_ROW_FDYZERO
     * (0x20) but sit at bits 0x01 and 0x02. The ROW masks therefore cannot be reused on this
     * record.
     */
    static final int XLS_DEFAULTROWHEIGHT_FDYZERO = 0x0002;

    // WINDOW2 record flags
    static final int XLS_WINDOW2_FFROZEN = 0x0008;
    /**
     * Single bits, combined with | and tested with &. For example, 0x0008 | 0x0200 = 0x0208 has
     * both FFROZEN and FSELECTED set.
     */
    static final int XLS_WINDOW2_FROZENNOSPLIT = 0x0100;
    static final int XLS_WINDOW2_FSELECTED = 0x0200;

    // FORMULA record flags
    static final int XLS_FORMULA_FALWAYS_CALC = 0x0001;
    /**
     * Single bits 0x1, 0x2 and 0x8, each tested on its own with &.
     */
    static final int XLS_FORMULA_FCALC_ON_LOAD = 0x0002;
    static final int XLS_FORMULA_FSHRFMLA = 0x0008;

    // FONT record values
    static final int XLS_FONT_FITALIC = 0x0002;
    /**
     * The F flags are single bits tested with &. The weights (400 standard, 700 bold), the script
     * values (1 super, 2 sub) and the underline codes below are whole values compared with ==.
     */
    static final int XLS_FONT_FSTRIKEOUT = 0x0008;
    static final int XLS_FONT_FOUTLINE = 0x0010;
    static final int XLS_FONT_FSHADOW = 0x0020;
    static final int XLS_FONT_STANDARD_WEIGHT = 400;
    static final int XLS_FONT_BOLD_WEIGHT = 700;
    static final int XLS_FONT_SUPERSCRIPT_VALUE = 1;
    static final int XLS_FONT_SUBSCRIPT_VALUE = 2;
    /**
     * Each accounting underline equals its plain counterpart with 0x20 added: 0x01 | 0x20 = 0x21
     * and 0x02 | 0x20 = 0x22.
     */
    static final int XLS_FONT_UNDERLINE_SINGLE = 0x01;
    static final int XLS_FONT_UNDERLINE_DOUBLE = 0x02;
    static final int XLS_FONT_UNDERLINE_SINGLE_ACCOUNTING = 0x21;
    static final int XLS_FONT_UNDERLINE_DOUBLE_ACCOUNTING = 0x22;

    /**
     * Limits of the XLS grid. Column indices 0 to 255 fit the 8-bit XLS_3DREF_COL_MASK, and row
     * indices 0 to 65535 cover a full unsigned 16-bit range, although the count 65536 itself does
     * not fit in 16 bits.
     */
    static final int XLS_MAX_COLUMN_COUNT = 256;
    static final int XLS_MAX_ROW_COUNT = 65536;
    static final int XLS_MAX_ROW_HEIGHT = 8190;

    // Built-in defined name strings, indexed by built-in name number.
    static final char[][] XLS_BUILTIN_NAMES = {
        {
            'C', 'o', 'n', 's', 'o', 'l', 'i', 'd', 'a', 't', 'e', '_', 'A', 'r', 'e', 'a'
        }, // Name at ixname 0x0
        {
            'A', 'u', 't', 'o', '_', 'O', 'p', 'e', 'n'
        },
        {
        	'A', 'u', 't', 'o', '_', 'C', 'l', 'o', 's', 'e'
        },
        {
        	'E', 'x', 't', 'r', 'a', 'c', 't'
        },
        {
        	'D', 'a', 't', 'a', 'b', 'a', 's', 'e'
        },
        {
        	'C', 'r', 'i', 't', 'e', 'r', 'i', 'a'
        },
        {
        	'P', 'r', 'i', 'n', 't', '_', 'A', 'r', 'e', 'a'
        },
        {
        	'P', 'r', 'i', 'n', 't', '_', 'T', 'i', 't', 'l', 'e', 's'
        },
        {
        	'R', 'e', 'c', 'o', 'r', 'd', 'e', 'r'
        },
        {
        	'D', 'a', 't', 'a', '_', 'F', 'o', 'r', 'm'
        },
        {
        	'A', 'u', 't', 'o', '_', 'A', 'c', 't', 'i', 'v', 'a', 't', 'e'
        },
        {
        	'A', 'u', 't', 'o', '_', 'D', 'e', 'a', 'c', 't', 'i', 'v', 'a', 't', 'e'
        },
        {
        	'S', 'h', 'e', 'e', 't', '_', 'T', 'i', 't', 'l', 'e'
        },
        {
        	'F', 'i', 'l', 't', 'e', 'r', 'D', 'a', 't', 'a', 'b', 'a', 's', 'e'
        }
    };

    // number formats
    static final int XLS_NUMBER_BUILTIN_NAMES = 14;
    /**
     * XLS_NUMBER_BUILTIN_NAMES above (14) equals the number of rows in XLS_BUILTIN_NAMES, so valid
     * built-in name numbers run from 0 to 13. 49 is the last index of XLS_BUILTIN_NUMFORMATS,
     * which holds 50 rows.
     */
    static final int XLS_HIGHEST_BUILTIN_NUMFORMAT = 49;
    /**
     * Format indices 50 through 163 lie past the end of XLS_BUILTIN_NUMFORMATS, so any lookup must
     * bound the index by the array length before reading.
     */
    static final int XLS_MAX_RESERVED_NUMFORMAT_INDEX = 163;
    /**
     * Indexed by built-in format number: entry 10 is 0.00% and entry 49 is @. Rows come in three
     * kinds: filled arrays, empty arrays (5-8, 14-17, 20-22 and 37-44) and null (23-36). Reading
     * length on a null row throws NullPointerException, so null has to be tested first, and an
     * empty row gives no text at all.
     */
    static final char[][] XLS_BUILTIN_NUMFORMATS = {
        {'G', 'e', 'n', 'e', 'r', 'a', 'l'}, // 0
        {'0'}, // 0x1
        {'0', '.', '0', '0'}, // 2
        {'#', ',', '#', '#', '0'}, // 3
        {'#', ',', '#', '#', '0', '.', '0', '0'}, //4
        {},// 5 Dollar $#,##0;\-$#,##0
        {},// 6 Dollar $#,##0;[Red]\-$#,##0
        {},// 7 Dollar $#,##0.00;\-$#,##0.00
        {},// 8 Dollar $#,##0.00;[Red]\-$#,##0.00
        {'0', '%'}, //9
        {'0', '.', '0', '0', '%'}, //10
        {'0', '.', '0', '0', 'E', '+', '0', '0'}, //11
        {'#', ' ', '?', '/', '?'},
        {'#', ' ', '?', '?', '/', '?', '?'},
        {}, // 14
        {}, //15
        {}, //16
        {}, //17
        {'h', ':', 'm', 'm', ' ', 'A', 'M', '/', 'P', 'M'}, //18
        {'h', ':', 'm', 'm', ':', 's', 's', ' ', 'A', 'M', '/', 'P', 'M'}, //19
        {}, // 20
        {},
        {},
        null, // 23-36 are left unset
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        {}, // 37 - 44
        {},
        {},
        {},
        {},
        {},
        {},
        {}, // 44 Accounting
        {'m', 'm', ':', 's', 's'},
        {'[', 'h', ']', ':', 'm', 'm', ':', 's', 's'},
        {'m', 'm', ':', 's', 's', '.', '0'},
        {'#', '#', '0', '.', '0', 'E', '+', '0'}, //48
        {'@'} // 49
    };

    /**
     * Currency formats held as char arrays. EURO_LEFT puts the bracketed currency token first and
     * EURO_RIGHT puts it last. Each _DEC variant adds .00 right after the 0 of #,##0, so
     * EURO_LEFT_DEC is EURO_LEFT with '.', '0', '0' appended. The €, £ and ¥ literals are
     * non-ASCII, so the source has to be compiled with an encoding that keeps them.
     */
    static final char EURO_LEFT[] = {
        '[', '$', '€', '-', '2', ']',
        '\\', ' ', '#', ',', '#', '#', '0'
    };

    static final char EURO_RIGHT[] = {
        '#', ',', '#', '#', '0', '\\', ' ', '[', '$', '€',
        '-', '1', ']'
    };
    static final char EURO_LEFT_DEC[] = {
        '[', '$', '€', '-', '2', ']',
        '\\', ' ', '#', ',', '#', '#', '0', '.', '0', '0'
    };

    static final char EURO_RIGHT_DEC[] = {
        '#', ',', '#', '#', '0', '.', '0', '0', '\\', ' ', '[', '$', '€',
        '-', '1', ']'
    };

    /**
     * Unlike EURO_LEFT, the pound formats have no escaped space between the closing bracket and
     * #,##0. UK_POUND_DEC is UK_POUND with .00 appended.
     */
    static final char UK_POUND[] = {
        '[', '$', '£', '-', '8',
        '0', '9', ']', '#', ',', '#', '#', '0'
    };
    static final char UK_POUND_DEC[] = {
        '[', '$', '£', '-', '8',
        '0', '9', ']', '#', ',', '#', '#', '0', '.', '0', '0'
    };
    /**
     * The plain dollar formats use a bare $ with no bracketed token, and DOLLAR_DEFAULT_DEC is
     * DOLLAR_DEFAULT with .00 appended.
     */
    static final char DOLLAR_DEFAULT[] = {
        '$', '#', ',', '#', '#', '0'
    }; //Dollar (default)
    /**
     * The Canadian formats place a bracketed $ token after the number, as EURO_RIGHT does. The
     * _DEC form inserts .00 before the escaped space.
     */
    static final char DOLLAR_CANADA[] = {
        '#', ',', '#', '#', '0', '\\', ' ', '[', '$', '$',
        '-', 'C', '0', 'C', ']'
    }; //Canadian Dollar
    static final char DOLLAR_DEFAULT_DEC[] = {
        '$', '#', ',',
        '#', '#', '0', '.', '0', '0'
    }; //Dollar (default)
    static final char DOLLAR_CANADA_DEC[] = {
        '#', ',', '#', '#', '0', '.', '0', '0', '\\', ' ',
        '[', '$', '$', '-', 'C', '0', 'C', ']'
    }; //Canadian Dollar
    /**
     * The yen formats follow the pound layout: bracketed token first, no space, and .00 appended
     * in JPY_YEN_DEC.
     */
    static final char JPY_YEN[] = {
        '[', '$', '¥', '-', '4', '1', '1', ']',
        '#', ',', '#', '#', '0'
    };
    static final char JPY_YEN_DEC[] = {
        '[', '$', '¥',
        '-', '4', '1', '1', ']', '#', ',', '#', '#', '0', '.', '0', '0'
    };

    // constants for formula interpretation
    static final byte XLS_DEFAULT_UNSUPPORTED_FORMULA[] = {
        0x01
    };

    /**
     * A single bit, tested with & on a note's flag word.
     */
    static final int XLS_NOTE_IS_VISIBLE = 0x0002;

	/**
	 * 15, the same value used for XLS_DEFAULT_COL_IXFE. The XLSX counterpart,
	 * XLSX_XF_DEFAULT_CELL, is 0.
	 */
	static final int XLS_XF_DEFAULT_CELL = 0xF;
    static final int XLS_XF_NORMAL = 0x0000;
    /**
     * NUM_REQUIRED (0x0010) and F123PREFIX (0x0008) share their values with FSHRINKTOFIT and FWRAP
     * below. A test on one word cannot tell the members of each pair apart, so each name only has
     * meaning against its own field.
     */
    static final int XLS_XF_NUM_REQUIRED = 0x0010;
    static final int XLS_XF_F123PREFIX = 0x0008;
    static final int XLS_XF_FLOCKED = 0x0001;
    static final int XLS_XF_FHIDDEN = 0x0002;
    /**
     * 0xFC000000 has bit 31 set and is negative as a Java int. (v & mask) >> 26 sign-extends, and
     * an all-ones field comes out as -1. (v & mask) >>> 26 yields 0 to 63, for example 0xFC000000
     * >>> 26 = 63.
     */
    static final int XLS_XF_FLS_MASK = 0xFC000000;
    static final int XLS_XF_FLS_SHIFT = 26;
    static final int XLS_XF_FWRAP = 0x0008;
    static final int XLS_XF_FSHRINKTOFIT = 0x0010;
    static final int XLS_XF_FMERGECELL = 0x0020;
    /**
     * Two 7-bit colour indices share one word. For 0x2040, the foreground is 0x2040 & 0x7F = 64,
     * and the background is (0x2040 & 0x3F80) >> 7 = 0x2000 >> 7 = 64.
     */
    static final int XLS_XF_ICVFORE_MASK = 0x007F;
    static final int XLS_XF_ICVFORE_SHIFT = 0;
    static final int XLS_XF_ICVBACK_MASK = 0x3F80;
    static final int XLS_XF_ICVBACK_SHIFT = 7;
    /**
     * Vertical and horizontal alignment share a byte. For 0x21, (0x21 & 0x70) >> 4 = 2, which is
     * VALIGN_BOTTOM, and 0x21 & 0x07 = 1, which is HALIGN_LEFT.
     */
    static final int XLS_XF_ALCV_MASK = 0x70;
    static final int XLS_XF_ALCV_SHIFT = 4;
    /**
     * After the ALCV shift, these values are compared whole with ==; they run from 0 to 4.
     */
    static final int XLS_XF_VALIGN_TOP = 0x00;
    static final int XLS_XF_VALIGN_CENTER = 0x01;
    static final int XLS_XF_VALIGN_BOTTOM = 0x02;
    static final int XLS_XF_VALIGN_JUSTIFY = 0x03;
    static final int XLS_XF_VALIGN_DISTRIBUTED = 0x04;
    static final int XLS_XF_ALC_MASK = 0x0007;
    /**
     * The eight horizontal values 0 to 7 fill the 3-bit XLS_XF_ALC_MASK exactly, so any masked
     * value names one of them.
     */
    static final int XLS_XF_HALIGN_GENERAL = 0x0000;
    static final int XLS_XF_HALIGN_LEFT = 0x0001;
    static final int XLS_XF_HALIGN_CENTER = 0x0002;
    static final int XLS_XF_HALIGN_RIGHT = 0x0003;
    static final int XLS_XF_HALIGN_FILL = 0x0004;
    static final int XLS_XF_HALIGN_JUSTIFY = 0x0005;
    static final int XLS_XF_HALIGN_CENTER_SEL = 0x0006;
    static final int XLS_XF_HALIGN_DISTRIBUTED = 0x0007;

	/**
	 * Visibility values 0, 1 and 2. XLS_BOUNDSHEET_HIDDEN_MASK (0x0003) keeps both of their bits.
	 */
	static final int XLS_BOUNDSHEET_VISIBLE = 0x00;
	static final int XLS_BOUNDSHEET_HIDDEN = 0x01;
	static final int XLS_BOUNDSHEET_VERY_HIDDEN = 0x02;

	/**
	 * Error codes compared whole with ==. They are not bit flags; 0x0F and 0x07, for example,
	 * share bits.
	 */
	static final int XLS_BOOLERR_NULL = 0x00;
    static final int XLS_BOOLERR_DIV0 = 0x07;
    static final int XLS_BOOLERR_VALUE = 0x0F;
    static final int XLS_BOOLERR_REF = 0x17;
    static final int XLS_BOOLERR_NAME = 0x1D;
    static final int XLS_BOOLERR_NUM = 0x24;
    static final int XLS_BOOLERR_NA = 0x2A;

	/** formula operator tokens */
    static final int XLS_PTG_EXP = 0x01;
    /**
     * Compared with the token byte of a parsed formula. Several ids in 0x01 to 0x3D have no name
     * here (0x18, 0x1A, 0x1B, 0x28 and 0x2E to 0x38), so they fall through any switch built only
     * from these constants.
     */
    static final int XLS_PTG_TBL = 0x02;
    static final int XLS_PTG_ADD = 0x03;
    static final int XLS_PTG_SUB = 0x04;
    static final int XLS_PTG_MUL = 0x05;
    static final int XLS_PTG_DIV = 0x06;
    static final int XLS_PTG_POWER = 0x07;
    static final int XLS_PTG_CONCAT = 0x08;
    static final int XLS_PTG_LT = 0x09;
    static final int XLS_PTG_LE = 0x0A;
    static final int XLS_PTG_EQ = 0x0B;
    static final int XLS_PTG_GE = 0x0C;
    static final int XLS_PTG_GT = 0x0D;
    static final int XLS_PTG_NE = 0x0E;
    static final int XLS_PTG_INTERSECT = 0x0F;
    static final int XLS_PTG_UNION = 0x10;
    static final int XLS_PTG_RANGE_COLON = 0x11;
    static final int XLS_PTG_UPLUS = 0x12;
    static final int XLS_PTG_UMINUS = 0x13;
    static final int XLS_PTG_PERCENT = 0x14;
    static final int XLS_PTG_PAREN = 0x15;
    static final int XLS_PTG_MISSARG = 0x16;
    static final int XLS_PTG_STR = 0x17;
    static final int XLS_PTG_ATTR = 0x19;
    static final int XLS_PTG_ERR = 0x1C;
	static final int XLS_PTG_FUNC = 0x21;
	static final int XLS_PTG_FUNCVAR = 0x22;
	static final int XLS_PTG_NAME = 0x23;
	static final int XLS_PTG_REF = 0x24;
    static final int XLS_PTG_AREA = 0x25;
    static final int XLS_PTG_MEM_AREA = 0x26;
    static final int XLS_PTG_MEM_ERR = 0x27;
    static final int XLS_PTG_MEM_FUNC = 0x29;
    static final int XLS_PTG_REF_ERR = 0x2A;
    static final int XLS_PTG_AREA_ERR = 0x2B;
    static final int XLS_PTG_REFN = 0x2C;
    static final int XLS_PTG_AREAN = 0x2D;
	/**
	 * ARRAY (0x20) and BOOL, INT and NUM (0x1D to 0x1F) are listed after the 0x2x tokens, but
	 * numerically they sit between ERR (0x1C) and FUNC (0x21).
	 */
	static final int XLS_PTG_ARRAY = 0x20;
	static final int XLS_PTG_BOOL = 0x1D;
	static final int XLS_PTG_INT = 0x1E;
	static final int XLS_PTG_NUM = 0x1F;
	static final int XLS_PTG_NAMEX = 0x39;
	static final int XLS_PTG_REF3D = 0x3A;
	static final int XLS_PTG_AREA3D = 0x3B;
    static final int XLS_PTG_REF3D_ERR = 0x3C;
    static final int XLS_PTG_AREA3D_ERR = 0x3D;

    // ptgAttr option flags
    static final int XLS_ATTR_SEMI = 0x01;
    /**
     * The ptgAttr options are the single bits 0x01 to 0x40, each tested with & on the option byte.
     */
    static final int XLS_ATTR_IF = 0x02;
    static final int XLS_ATTR_CHOOSE = 0x04;
    static final int XLS_ATTR_GOTO = 0x08;
    static final int XLS_ATTR_SUM = 0x10;
    static final int XLS_ATTR_BAXCEL = 0x20;
    static final int XLS_ATTR_SPACE = 0x40;

    // ptgAttrSpace types
    static final int XLS_ATTR_F_SPACE = 0x00;
    /**
     * Space types 0 to 6 are whole values compared with ==, not bits.
     */
    static final int XLS_ATTR_F_ENTER = 0x01;
    static final int XLS_ATTR_F_PRE_SPACE = 0x02;
    static final int XLS_ATTR_F_PRE_ENTER = 0x03;
    static final int XLS_ATTR_F_POST_SPACE = 0x04;
    static final int XLS_ATTR_F_POST_ENTER = 0x05;
    static final int XLS_ATTR_F_PRE_FMLA_SPACE = 0x06;

	/**
	 * The top two bits of a 16-bit column field flag relative row and relative column, and the low
	 * 14 bits hold the column. For 0xC005, both flags are set and 0xC005 & 0x3FFF = 5.
	 */
	static final int XLS_REF_FRW_REL = 32768; // 0x8000;
    static final int XLS_REF_FCOL_REL = 16384; // 0x4000;
    static final int XLS_REF_COL_MASK = 0x3FFF;
	/**
	 * Keeps 0 to 255, which matches the 256 columns of XLS_MAX_COLUMN_COUNT.
	 */
	static final int XLS_3DREF_COL_MASK = 0xFF;

    /**
     * Single bits of a string's option byte, each tested with &: 0x01, 0x04 and 0x08.
     */
    static final int XLS_SST_FEXTST = 0x0004;
    static final int XLS_SST_FHIGHBYTE = 0x0001;
    static final int XLS_SST_FRICHST = 0x0008;

    /**
     * XLSX_EMUS_PER_PIXEL (9525) equals 15 times XLSX_EMUS_PER_TWIP (635), so pixel, twip and EMU
     * conversions agree: 2 pixels = 30 twips = 19050 EMUs.
     */
    static final int XLS_TWIPS_PER_PIXEL = 15;

	/**
	 * OLE stream names of the workbook
	 */
	static final String STREAM_NAME_WORKBOOK = "WORKBOOK";
	/**
	 * The three stream names differ only in letter case, so a case-sensitive comparison needs all
	 * three to match these spellings.
	 */
	static final String STREAM_NAME_Workbook = "Workbook";
	static final String STREAM_NAME_workbook = "workbook";

	// constants for ext sheets
	static final int XLS_SUPBOOK_SELF = 0x0401;

	// maximum BIFF8 record size
	static final int XLS_MAX_REC_SIZE = 8228;

    /**
     * Masks out the visibility values 0 to 2. For example, 0x0102 & 0x0003 = 2,
     * XLS_BOUNDSHEET_VERY_HIDDEN.
     */
    static final int XLS_BOUNDSHEET_HIDDEN_MASK = 0x0003;

    // For FUNCVAR Parsing
	static final int XLS_FUNCVAR_IFTAB_MASK =      0x7FFF;
	/**
	 * For a word 0x8004, 0x8004 & 0x7FFF = 4 (the XLS_FUNCTION_SUM index) and the 0x8000 bit is
	 * set. For an argument byte 0x83, 0x83 & 0x7F = 3 arguments and the 0x80 bit is set.
	 */
	static final int XLS_FUNCVAR_FCE =             0x8000;
	static final int XLS_FUNCVAR_CARGS_MASK =	   0x007F;
	static final int XLS_FUNCVAR_FPROMPT =		   0x0080;

	/**
	 * XLS_MAX_REC_SIZE (8228) minus 4 gives 8224.
	 */
	static final int XLS_MAX_STRING_REC_SIZE = XLS_MAX_REC_SIZE
			- 4;
	/**
	 * 0x7FFF is 32767, Short.MAX_VALUE, so any length up to it fits a signed 16-bit value.
	 */
	static final int XLS_MAX_STRING_LENGTH = 0x7FFF;

	/* Chart-Specific */
	static final int XLS_BOF_VERSION = 0x0600;
	/**
	 * BOF type values are compared whole. 0x0005 and 0x0006 share bit 0x0004, so they are not
	 * independent flags. XLS_BOF_VERSION (0x0600) differs from every type value listed here, as
	 * does XLSX_BOF_DIALOGSHEET (0x0080).
	 */
	static final int XLS_BOF_WORKBOOK = 0x0005;
	static final int XLS_BOF_VBMODULE = 0x0006;
	static final int XLS_BOF_WORKSHEET = 0x0010;
	static final int XLS_BOF_CHART = 0x0020;
	static final int XLS_BOF_MACROSHEET = 0x0040;
	static final int XLS_BOF_WORKSPACE = 0x0100;

    /**
     * The chart record opcodes run from 0x1002 to 0x1065, plus DATA_LAB_EXT at 0x086B. None of
     * them equals an XLS_REC_ value above, so both sets can share one switch.
     */
    static final int XLS_DATA_LAB_EXT = 0x086B;
    static final int XLS_CHART_LOC = 0x1002;
    static final int XLS_SERIES = 0x1003;
    static final int XLS_DATA_FORMAT = 0x1006;
    static final int XLS_LINE_FORMAT = 0x1007;
    static final int XLS_MARKER_FORMAT = 0x1009;
    static final int XLS_AREA_FORMAT = 0x100A;
    static final int XLS_PIE_FORMAT = 0x100B;
    static final int XLS_ATTACHED_LABEL = 0x100C;
    static final int XLS_SERIES_TEXT = 0x100D;
    static final int XLS_CHART_FORMAT = 0x1014;
    static final int XLS_LEGEND = 0x1015;
    static final int XLS_BAR_CHART = 0x1017;
    static final int XLS_LINE_CHART = 0x1018;
    static final int XLS_PIE_CHART = 0x1019;
    static final int XLS_AREA_CHART = 0x101A;
    static final int XLS_SCATTER_CHART = 0x101B;
    static final int XLS_CHART_LINE = 0x101C;
    static final int XLS_AXIS_TYPE = 0x101D;
    static final int XLS_TICK = 0x101E;
    static final int XLS_VALUE_RANGE = 0x101F;
    static final int XLS_CAT_RANGE = 0x1020;
    static final int XLS_AXIS_LINE_FORMAT = 0x1021;
    static final int XLS_CHART_FORMAT_LINK = 0x1022;
    static final int XLS_DEFAULT_TEXT = 0x1024;
    static final int XLS_TEXT = 0x1025;
    static final int XLS_FONTX = 0x1026;
    static final int XLS_OBJECT_LINK = 0x1027;
    static final int XLS_FRAME = 0x1032;
    static final int XLS_BEGIN = 0x1033;
    static final int XLS_END = 0x1034;
    static final int XLS_PLOT_AREA = 0x1035;
    static final int XLS_DROP_BAR = 0x103D;
    static final int XLS_AXIS_PARENT = 0x1041;
    static final int XLS_SER_TO_CHART = 0x1045;
    static final int XLS_AXES_USED = 0x1046;
    static final int XLS_SERIES_PARENT = 0x104A;
    static final int XLS_SERIES_TREND = 0x104B;
    static final int XLS_IFMT = 0x104E;
    static final int XLS_POS = 0x104F;
    static final int XLS_CHARTREC_AI = 0x1051;
    static final int XLS_SERIES_ERROR_BAR = 0x105B;
    static final int XLS_SERIES_FORMAT = 0x105D;
    static final int XLS_BR3D_SHAPE = 0x105F;
    static final int XLS_FONT_BASIS = 0x1060;
    static final int XLS_BAR_OF_PIE = 0x1061;
    static final int XLS_AXCEXT = 0x1062;
    static final int XLS_DAT = 0x1063;
    static final int XLS_SIINDEX = 0x1065;

    /**
     * Fifteen single bits from 0x0001 to 0x4000, tested with &. ORed together they give 0x7FFF.
     */
    public static final int XLS_FEATHEADR_PROT_OBJECT = 0x0001;
    public static final int XLS_FEATHEADR_PROT_SCENARIO = 0x0002;
    public static final int XLS_FEATHEADR_PROT_FORMAT_CELLS = 0x0004;
    public static final int XLS_FEATHEADR_PROT_FORMAT_COLUMNS = 0x0008;
    public static final int XLS_FEATHEADR_PROT_FORMAT_ROWS = 0x0010;
    public static final int XLS_FEATHEADR_PROT_INSERT_COLUMNS = 0x0020;
    public static final int XLS_FEATHEADR_PROT_INSERT_ROWS = 0x0040;
    public static final int XLS_FEATHEADR_PROT_INSERT_HYPERLINKS = 0x0080;
    public static final int XLS_FEATHEADR_PROT_DELETE_COLUMNS = 0x0100;
    public static final int XLS_FEATHEADR_PROT_DELETE_ROWS = 0x0200;
    public static final int XLS_FEATHEADR_PROT_SEL_LOCKED_CELLS = 0x0400;
    public static final int XLS_FEATHEADR_PROT_SORT = 0x0800;
    public static final int XLS_FEATHEADR_PROT_AUTO_FILTER = 0x1000;
    public static final int XLS_FEATHEADR_PROT_PIVOT_TABLES = 0x2000;
    public static final int XLS_FEATHEADR_PROT_SEL_UNLOCKED_CELLS = 0x4000;

	/**
	 * Maximum column width
	 */
	public static final int XLS_MAX_COLUMN_WIDTH = XLS_TWIPS_PER_PIXEL * 1790;

	/**
	 * Different protection types
	 */
	public static final int XLS_FEATHEADR_TYPE_ENHANCED_PROTECTION = 0x0002;
	/**
	 * The type values 2 and 4 are compared whole. XLS_MAX_COLUMN_WIDTH above computes to 15 * 1790
	 * = 26850.
	 */
	public static final int XLS_FEATHEADR_TYPE_SMART_TAG = 0x0004;

	// built-in function indices
	static final int XLS_FUNCTION_COUNT = 0;
	/**
	 * Each XLS_FUNCTION_ value indexes ENGLISH_FUNCTION_NAMES: index 4 gives SUM and index 56
	 * gives PV. The table also names indices with no constant here, such as 8 (ROW) and 26 (SIGN).
	 * It holds empty arrays where an index has no name (53 to 55), so an empty result means there
	 * is no English name.
	 */
	static final int XLS_FUNCTION_IF = 1;
	static final int XLS_FUNCTION_ISNA = 2;
	static final int XLS_FUNCTION_ISERROR = 3;
	static final int XLS_FUNCTION_SUM = 4;
	static final int XLS_FUNCTION_AVG = 5;
	static final int XLS_FUNCTION_MIN = 6;
	static final int XLS_FUNCTION_MAX = 7;
	static final int XLS_FUNCTION_NA = 10;
	static final int XLS_FUNCTION_NPV = 11;
	static final int XLS_FUNCTION_STD = 12;
	static final int XLS_FUNCTION_SIN = 15;
	static final int XLS_FUNCTION_COS = 16;
	static final int XLS_FUNCTION_TAN = 17;
	static final int XLS_FUNCTION_ATAN = 18;
	static final int XLS_FUNCTION_PI = 19;
	static final int XLS_FUNCTION_SQRT = 20;
	static final int XLS_FUNCTION_EXP = 21;
	static final int XLS_FUNCTION_LN = 22;
	static final int XLS_FUNCTION_LOG10 = 23;
	static final int XLS_FUNCTION_ABS = 24;
	static final int XLS_FUNCTION_INT = 25;
	static final int XLS_FUNCTION_ROUND = 27;
	static final int XLS_FUNCTION_INDEX = 29;
	static final int XLS_FUNCTION_REPT = 30;
	static final int XLS_FUNCTION_MID = 31;
	static final int XLS_FUNCTION_LEN = 32;
	static final int XLS_FUNCTION_VALUE = 33;
	static final int XLS_FUNCTION_TRUE = 34;
	static final int XLS_FUNCTION_FALSE = 35;
	static final int XLS_FUNCTION_AND = 36;
	static final int XLS_FUNCTION_OR = 37;
	static final int XLS_FUNCTION_NOT = 38;
	static final int XLS_FUNCTION_MOD = 39;
	static final int XLS_FUNCTION_DCOUNT = 40;
	static final int XLS_FUNCTION_DSUM = 41;
	static final int XLS_FUNCTION_DAVERAGE = 42;
	static final int XLS_FUNCTION_DMIN = 43;
	static final int XLS_FUNCTION_DMAX = 44;
	static final int XLS_FUNCTION_DSTDEV = 45;
	static final int XLS_FUNCTION_VAR = 46;
	static final int XLS_FUNCTION_DVAR = 47;
	static final int XLS_FUNCTION_PV = 56;
	static final int XLS_FUNCTION_FV = 57;
	static final int XLS_FUNCTION_NPER = 58;
	static final int XLS_FUNCTION_PMT = 59;
	static final int XLS_FUNCTION_RATE = 60;
	static final int XLS_FUNCTION_IRR = 62;
	static final int XLS_FUNCTION_MATCH = 64;
	static final int XLS_FUNCTION_DATE = 65;
	static final int XLS_FUNCTION_TIME = 66;
	static final int XLS_FUNCTION_DAY = 67;
	static final int XLS_FUNCTION_MONTH = 68;
	static final int XLS_FUNCTION_YEAR = 69;
	static final int XLS_FUNCTION_WEEKDAY = 70;
	static final int XLS_FUNCTION_HOUR = 71;
	static final int XLS_FUNCTION_MINUTE = 72;
	static final int XLS_FUNCTION_SECOND = 73;
	static final int XLS_FUNCTION_NOW = 74;
	static final int XLS_FUNCTION_ROWS = 76;
	static final int XLS_FUNCTION_COLUMNS = 77;
	static final int XLS_FUNCTION_ATAN2 = 97;
	static final int XLS_FUNCTION_ASIN = 98;
	static final int XLS_FUNCTION_ACOS = 99;
	static final int XLS_FUNCTION_CHOOSE = 100;
	static final int XLS_FUNCTION_HLOOKUP = 101;
	static final int XLS_FUNCTION_VLOOKUP = 102;
	static final int XLS_FUNCTION_LOG = 109;
	static final int XLS_FUNCTION_LOWER = 112;
	static final int XLS_FUNCTION_UPPER = 113;
	static final int XLS_FUNCTION_PROPER = 114;
	static final int XLS_FUNCTION_LEFT = 115;
	static final int XLS_FUNCTION_RIGHT = 116;
	static final int XLS_FUNCTION_EXACT = 117;
	static final int XLS_FUNCTION_TRIM = 118;
	static final int XLS_FUNCTION_REPLACE = 119;
	static final int XLS_FUNCTION_SUBSTITUTE = 120;
	static final int XLS_FUNCTION_FIND = 124;
	static final int XLS_FUNCTION_ISERR = 126;
	static final int XLS_FUNCTION_ISTEXT = 127;
	static final int XLS_FUNCTION_ISNUMBER = 128;
	static final int XLS_FUNCTION_ISBLANK = 129;
	static final int XLS_FUNCTION_T = 130;
	static final int XLS_FUNCTION_N = 131;
	static final int XLS_FUNCTION_SLN = 142;
	static final int XLS_FUNCTION_SYD = 143;
	static final int XLS_FUNCTION_DDB = 144;
	static final int XLS_FUNCTION_COUNTA = 169;
	static final int XLS_FUNCTION_PRODUCT = 183;
	static final int XLS_FUNCTION_FACT = 184;
	static final int XLS_FUNCTION_DPRODUCT = 189;
	static final int XLS_FUNCTION_ISNONTEXT = 190;
	static final int XLS_FUNCTION_STDP = 193;
	static final int XLS_FUNCTION_VARP = 194;
	static final int XLS_FUNCTION_DSTDEVP = 195;
	static final int XLS_FUNCTION_DVARP = 196;
	static final int XLS_FUNCTION_TRUNC = 197;
	static final int XLS_FUNCTION_ISLOGICAL = 198;
	static final int XLS_FUNCTION_DCOUNTA = 199;
	static final int XLS_FUNCTION_TODAY = 221;
	static final int XLS_FUNCTION_DGET = 235;
	static final int XLS_FUNCTION_ERROR_TYPE = 261;
	static final int XLS_FUNCTION_EVEN = 279;
	static final int XLS_FUNCTION_ODD = 298;
	static final int XLS_FUNCTION_CONCATENATE = 336;
	static final int XLS_FUNCTION_POWER = 337;
	static final int XLS_FUNCTION_RADIANS = 342;
	static final int XLS_FUNCTION_DEGREES = 343;
	static final int XLS_FUNCTION_SUMIF = 345;
	static final int XLS_FUNCTION_COUNTIF = 346;
	static final int XLS_FUNCTION_COUNTBLANK = 347;

	// English function names, indexed by built-in function index
    static final char[][] ENGLISH_FUNCTION_NAMES = {{'C', 'O', 'U', 'N', 'T'}, {'I', 'F'}, {'I', 'S', 'N', 'A'},
            {'I', 'S', 'E', 'R', 'R', 'O', 'R'}, {'S', 'U', 'M'}, {'A', 'V', 'E', 'R', 'A', 'G', 'E'}, {'M', 'I', 'N'},
            {'M', 'A', 'X'}, {'R', 'O', 'W'}, {'C', 'O', 'L', 'U', 'M', 'N'}, {'N', 'A'}, {'N', 'P', 'V'},
            {'S', 'T', 'D', 'E', 'V'}, {'D', 'O', 'L', 'L', 'A', 'R'}, {'F', 'I', 'X', 'E', 'D'}, {'S', 'I', 'N'},
            {'C', 'O', 'S'}, {'T', 'A', 'N'}, {'A', 'T', 'A', 'N'}, {'P', 'I'}, {'S', 'Q', 'R', 'T'}, {'E', 'X', 'P'},
            {'L', 'N'}, {'L', 'O', 'G', '1', '0'}, {'A', 'B', 'S'}, {'I', 'N', 'T'}, {'S', 'I', 'G', 'N'},
            {'R', 'O', 'U', 'N', 'D'}, {'L', 'O', 'O', 'K', 'U', 'P'}, {'I', 'N', 'D', 'E', 'X'}, {'R', 'E', 'P', 'T'},
            {'M', 'I', 'D'}, {'L', 'E', 'N'}, {'V', 'A', 'L', 'U', 'E'}, {'T', 'R', 'U', 'E'},
            {'F', 'A', 'L', 'S', 'E'}, {'A', 'N', 'D'}, {'O', 'R'}, {'N', 'O', 'T'}, {'M', 'O', 'D'},
            {'D', 'C', 'O', 'U', 'N', 'T'}, {'D', 'S', 'U', 'M'}, {'D', 'A', 'V', 'E', 'R', 'A', 'G', 'E'},
            {'D', 'M', 'I', 'N'}, {'D', 'M', 'A', 'X'}, {'D', 'S', 'T', 'D', 'E', 'V'}, {'V', 'A', 'R'},
            {'D', 'V', 'A', 'R'}, {'T', 'E', 'X', 'T'}, {'L', 'I', 'N', 'E', 'S', 'T'}, {'T', 'R', 'E', 'N', 'D'},
            {'L', 'O', 'G', 'E', 'S', 'T'}, {'G', 'R', 'O', 'W', 'T', 'H'}, {}, {}, {},
            {'P', 'V'}, {'F', 'V'}, {'N', 'P', 'E', 'R'}, {'P', 'M', 'T'}, {'R', 'A', 'T', 'E'}, {'M', 'I', 'R', 'R'},
            {'I', 'R', 'R'}, {'R', 'A', 'N', 'D'}, {'M', 'A', 'T', 'C', 'H'}, {'D', 'A', 'T', 'E'},
            {'T', 'I', 'M', 'E'}, {'D', 'A', 'Y'}, {'M', 'O', 'N', 'T', 'H'}, {'Y', 'E', 'A', 'R'},
            {'W', 'E', 'E', 'K', 'D', 'A', 'Y'}, {'H', 'O', 'U', 'R'}, {'M', 'I', 'N', 'U', 'T', 'E'},
            {'S', 'E', 'C', 'O', 'N', 'D'}, {'N', 'O', 'W'}, {'A', 'R', 'E', 'A', 'S'}, {'R', 'O', 'W', 'S'},
            {'C', 'O', 'L', 'U', 'M', 'N', 'S'}, {'O', 'F', 'F', 'S', 'E', 'T'}, {}, {}, {},
            {'S', 'E', 'A', 'R', 'C', 'H'}, {'T', 'R', 'A', 'N', 'S', 'P', 'O', 'S', 'E'}, {}, {},
            {'T', 'Y', 'P', 'E'}, {}, {}, {}, {}, {},
            {'S', 'E', 'R', 'I', 'E', 'S', 'S', 'U', 'M'}, {}, {}, {}, {},
            {'A', 'T', 'A', 'N', '2'}, {'A', 'S', 'I', 'N'}, {'A', 'C', 'O', 'S'}, {'C', 'H', 'O', 'O', 'S', 'E'},
            {'H', 'L', 'O', 'O', 'K', 'U', 'P'}, {'V', 'L', 'O', 'O', 'K', 'U', 'P'}, {}, {},
            {'I', 'S', 'R', 'E', 'F'}, {}, {}, {}, {'L', 'O', 'G'}, {},
            {'C', 'H', 'A', 'R'}, {'L', 'O', 'W', 'E', 'R'}, {'U', 'P', 'P', 'E', 'R'}, {'P', 'R', 'O', 'P', 'E', 'R'},
            {'L', 'E', 'F', 'T'}, {'R', 'I', 'G', 'H', 'T'}, {'E', 'X', 'A', 'C', 'T'}, {'T', 'R', 'I', 'M'},
            {'R', 'E', 'P', 'L', 'A', 'C', 'E'}, {'S', 'U', 'B', 'S', 'T', 'I', 'T', 'U', 'T', 'E'},
            {'C', 'O', 'D', 'E'}, {}, {}, {'F', 'I', 'N', 'D'}, {'C', 'E', 'L', 'L'},
            {'I', 'S', 'E', 'R', 'R'}, {'I', 'S', 'T', 'E', 'X', 'T'}, {'I', 'S', 'N', 'U', 'M', 'B', 'E', 'R'},
            {'I', 'S', 'B', 'L', 'A', 'N', 'K'}, {'T'}, {'N'}, {}, {}, {}, {},
            {}, {}, {}, {}, {'D', 'A', 'T', 'E', 'V', 'A', 'L', 'U', 'E'},
            {'T', 'I', 'M', 'E', 'V', 'A', 'L', 'U', 'E'}, {'S', 'L', 'N'}, {'S', 'Y', 'D'}, {'D', 'D', 'B'},
            {}, {}, {}, {'I', 'N', 'D', 'I', 'R', 'E', 'C', 'T'}, {}, {},
            {}, {}, {}, {}, {}, {}, {}, {},
            {}, {}, {}, {'C', 'L', 'E', 'A', 'N'}, {'M', 'D', 'E', 'T', 'E', 'R', 'M'},
            {'M', 'I', 'N', 'V', 'E', 'R', 'S', 'E'}, {'M', 'M', 'U', 'L', 'T'}, {}, {'I', 'P', 'M', 'T'},
            {'P', 'P', 'M', 'T'}, {'C', 'O', 'U', 'N', 'T', 'A'}, {}, {}, {}, {},
            {}, {}, {}, {}, {}, {}, {}, {},
            {}, {'P', 'R', 'O', 'D', 'U', 'C', 'T'}, {'F', 'A', 'C', 'T'}, {}, {},
            {}, {}, {'D', 'P', 'R', 'O', 'D', 'U', 'C', 'T'},
            {'I', 'S', 'N', 'O', 'N', 'T', 'E', 'X', 'T'}, {}, {}, {'S', 'T', 'D', 'E', 'V', 'P'},
            {'V', 'A', 'R', 'P'}, {'D', 'S', 'T', 'D', 'E', 'V', 'P'}, {'D', 'V', 'A', 'R', 'P'},
            {'T', 'R', 'U', 'N', 'C'}, {'I', 'S', 'L', 'O', 'G', 'I', 'C', 'A', 'L'},
            {'D', 'C', 'O', 'U', 'N', 'T', 'A'}, {}, {}, {}, {},
            {'U', 'S', 'D', 'O', 'L', 'L', 'A', 'R'}, {'F', 'I', 'N', 'D', 'B'}, {'S', 'E', 'A', 'R', 'C', 'H', 'B'},
            {'R', 'E', 'P', 'L', 'A', 'C', 'E', 'B'}, {'L', 'E', 'F', 'T', 'B'}, {'R', 'I', 'G', 'H', 'T', 'B'},
            {'M', 'I', 'D', 'B'}, {'L', 'E', 'N', 'B'}, {'R', 'O', 'U', 'N', 'D', 'U', 'P'},
            {'R', 'O', 'U', 'N', 'D', 'D', 'O', 'W', 'N'}, {'A', 'S', 'C'}, {'D', 'B', 'C', 'S'}, {'R', 'A', 'N', 'K'},
            {}, {}, {'A', 'D', 'D', 'R', 'E', 'S', 'S'}, {'D', 'A', 'Y', 'S', '3', '6', '0'},
            {'T', 'O', 'D', 'A', 'Y'}, {'V', 'D', 'B'}, {}, {}, {}, {},
            {'M', 'E', 'D', 'I', 'A', 'N'}, {'S', 'U', 'M', 'P', 'R', 'O', 'D', 'U', 'C', 'T'}, {'S', 'I', 'N', 'H'},
            {'C', 'O', 'S', 'H'}, {'T', 'A', 'N', 'H'}, {'A', 'S', 'I', 'N', 'H'}, {'A', 'C', 'O', 'S', 'H'},
            {'A', 'T', 'A', 'N', 'H'}, {'D', 'G', 'E', 'T'}, {}, {}, {}, {},
            {}, {}, {}, {}, {'I', 'N', 'F', 'O'}, {}, {},
            {'D', 'B'}, {}, {}, {}, {},
            {'F', 'R', 'E', 'Q', 'U', 'E', 'N', 'C', 'Y'}, {}, {}, {}, {},
            {}, {}, {}, {}, {'E', 'R', 'R', 'O', 'R', '.', 'T', 'Y', 'P', 'E'},
            {}, {}, {}, {}, {}, {}, {},
            {'A', 'V', 'E', 'D', 'E', 'V'}, {'B', 'E', 'T', 'A', 'D', 'I', 'S', 'T'},
            {'G', 'A', 'M', 'M', 'A', 'L', 'N'}, {'B', 'E', 'T', 'A', 'I', 'N', 'V'},
            {'B', 'I', 'N', 'O', 'M', 'D', 'I', 'S', 'T'}, {'C', 'H', 'I', 'D', 'I', 'S', 'T'},
            {'C', 'H', 'I', 'I', 'N', 'V'}, {'C', 'O', 'M', 'B', 'I', 'N'},
            {'C', 'O', 'N', 'F', 'I', 'D', 'E', 'N', 'C', 'E'}, {'C', 'R', 'I', 'T', 'B', 'I', 'N', 'O', 'M'},
            {'E', 'V', 'E', 'N'}, {'E', 'X', 'P', 'O', 'N', 'D', 'I', 'S', 'T'}, {'F', 'D', 'I', 'S', 'T'},
            {'F', 'I', 'N', 'V'}, {'F', 'I', 'S', 'H', 'E', 'R'}, {'F', 'I', 'S', 'H', 'E', 'R', 'I', 'N', 'V'},
            {'F', 'L', 'O', 'O', 'R'}, {'G', 'A', 'M', 'M', 'A', 'D', 'I', 'S', 'T'},
            {'G', 'A', 'M', 'M', 'A', 'I', 'N', 'V'}, {'C', 'E', 'I', 'L', 'I', 'N', 'G'},
            {'H', 'Y', 'P', 'G', 'E', 'O', 'M', 'D', 'I', 'S', 'T'},
            {'L', 'O', 'G', 'N', 'O', 'R', 'M', 'D', 'I', 'S', 'T'}, {'L', 'O', 'G', 'I', 'N', 'V'},
            {'N', 'E', 'G', 'B', 'I', 'N', 'O', 'M', 'D', 'I', 'S', 'T'}, {'N', 'O', 'R', 'M', 'D', 'I', 'S', 'T'},
            {'N', 'O', 'R', 'M', 'S', 'D', 'I', 'S', 'T'}, {'N', 'O', 'R', 'M', 'I', 'N', 'V'},
            {'N', 'O', 'R', 'M', 'S', 'I', 'N', 'V'}, {'S', 'T', 'A', 'N', 'D', 'A', 'R', 'D', 'I', 'Z', 'E'},
            {'O', 'D', 'D'}, {'P', 'E', 'R', 'M', 'U', 'T'}, {'P', 'O', 'I', 'S', 'S', 'O', 'N'},
            {'T', 'D', 'I', 'S', 'T'}, {'W', 'E', 'I', 'B', 'U', 'L', 'L'}, {'S', 'U', 'M', 'X', 'M', 'Y', '2'},
            {'S', 'U', 'M', 'X', '2', 'M', 'Y', '2'}, {'S', 'U', 'M', 'X', '2', 'P', 'Y', '2'},
            {'C', 'H', 'I', 'T', 'E', 'S', 'T'}, {'C', 'O', 'R', 'R', 'E', 'L'}, {'C', 'O', 'V', 'A', 'R'},
            {'F', 'O', 'R', 'E', 'C', 'A', 'S', 'T'}, {'F', 'T', 'E', 'S', 'T'},
            {'I', 'N', 'T', 'E', 'R', 'C', 'E', 'P', 'T'}, {'P', 'E', 'A', 'R', 'S', 'O', 'N'}, {'R', 'S', 'Q'},
            {'S', 'T', 'E', 'Y', 'X'}, {'S', 'L', 'O', 'P', 'E'}, {'T', 'T', 'E', 'S', 'T'}, {'P', 'R', 'O', 'B'},
            {'D', 'E', 'V', 'S', 'Q'}, {'G', 'E', 'O', 'M', 'E', 'A', 'N'}, {'H', 'A', 'R', 'M', 'E', 'A', 'N'},
            {'S', 'U', 'M', 'S', 'Q'}, {'K', 'U', 'R', 'T'}, {'S', 'K', 'E', 'W'}, {'Z', 'T', 'E', 'S', 'T'},
            {'L', 'A', 'R', 'G', 'E'}, {'S', 'M', 'A', 'L', 'L'}, {'Q', 'U', 'A', 'R', 'T', 'I', 'L', 'E'},
            {'P', 'E', 'R', 'C', 'E', 'N', 'T', 'I', 'L', 'E'}, {'P', 'E', 'R', 'C', 'E', 'N', 'T', 'R', 'A', 'N', 'K'},
            {'M', 'O', 'D', 'E'}, {'T', 'R', 'I', 'M', 'M', 'E', 'A', 'N'}, {'T', 'I', 'N', 'V'}, {},
            {}, {}, {'C', 'O', 'N', 'C', 'A', 'T', 'E', 'N', 'A', 'T', 'E'},
            {'P', 'O', 'W', 'E', 'R'}, {}, {}, {}, {},
            {'R', 'A', 'D', 'I', 'A', 'N', 'S'}, {'D', 'E', 'G', 'R', 'E', 'E', 'S'},
            {'S', 'U', 'B', 'T', 'O', 'T', 'A', 'L'}, {'S', 'U', 'M', 'I', 'F'}, {'C', 'O', 'U', 'N', 'T', 'I', 'F'},
            {'C', 'O', 'U', 'N', 'T', 'B', 'L', 'A', 'N', 'K'}, {}, {}, {'I', 'S', 'P', 'M', 'T'},
            {'D', 'A', 'T', 'E', 'D', 'I', 'F'}, {'D', 'A', 'T', 'E', 'S', 'T', 'R', 'I', 'N', 'G'},
            {'N', 'U', 'M', 'B', 'E', 'R', 'S', 'T', 'R', 'I', 'N', 'G'}, {'R', 'O', 'M', 'A', 'N'}, {},
            {}, {}, {'G', 'E', 'T', 'P', 'I', 'V', 'O', 'T', 'D', 'A', 'T', 'A'},
            {'H', 'Y', 'P', 'E', 'R', 'L', 'I', 'N', 'K'}, {'P', 'H', 'O', 'N', 'E', 'T', 'I', 'C'},
            {'A', 'V', 'E', 'R', 'A', 'G', 'E', 'A'}, {'M', 'A', 'X', 'A'}, {'M', 'I', 'N', 'A'},
            {'S', 'T', 'D', 'E', 'V', 'P', 'A'}, {'V', 'A', 'R', 'P', 'A'}, {'S', 'T', 'D', 'E', 'V', 'A'},
            {'V', 'A', 'R', 'A'}, {'B', 'A', 'H', 'T', 'T', 'E', 'X', 'T'},
            {'T', 'H', 'A', 'I', 'D', 'A', 'Y', 'O', 'F', 'W', 'E', 'E', 'K'},
            {'T', 'H', 'A', 'I', 'D', 'I', 'G', 'I', 'T'},
            {'T', 'H', 'A', 'I', 'M', 'O', 'N', 'T', 'H', 'O', 'F', 'Y', 'E', 'A', 'R'},
            {'T', 'H', 'A', 'I', 'N', 'U', 'M', 'S', 'O', 'U', 'N', 'D'},
            {'T', 'H', 'A', 'I', 'N', 'U', 'M', 'S', 'T', 'R', 'I', 'N', 'G'},
            {'T', 'H', 'A', 'I', 'S', 'T', 'R', 'I', 'N', 'G', 'L', 'E', 'N', 'G', 'T', 'H'},
            {'I', 'S', 'T', 'H', 'A', 'I', 'D', 'I', 'G', 'I', 'T'},
            {'R', 'O', 'U', 'N', 'D', 'B', 'A', 'H', 'T', 'D', 'O', 'W', 'N'},
            {'R', 'O', 'U', 'N', 'D', 'B', 'A', 'H', 'T', 'U', 'P'}, {'T', 'H', 'A', 'I', 'Y', 'E', 'A', 'R'},
            {'R', 'T', 'D'}};

    /**
     * Ordered alphabetically by text, not by the XLS_BOOLERR_ codes. DIV0 (0x07) is first in both,
     * but NULL (0x00) is fourth here, so a code cannot be used directly as an index into this
     * array.
     */
    static final String[] ENGLISH_ERROR_NAMES = {"#DIV/0!", "#N/A", "#NAME?", "#NULL!", "#NUM!", "#REF!", "#VALUE!"};

    /*************************
	 * XLSX constants
	 */

	static final int XLSX_MAX_COLUMN_COUNT = 16384;
	/**
	 * The XLSX column limit above, 16384, is 2^14 and equals XLS_REF_COL_MASK + 1. 1048576 rows is
	 * 2^20, so the last row index is 1048575.
	 */
	static final int XLSX_MAX_ROW_COUNT = 1048576;
	/**
	 * 4294967295 is 2^32 - 1, beyond Integer.MAX_VALUE, which is why this is a long. Attribute
	 * values compared against it must be held as long too.
	 */
	static final long XLSX_MAX_UINT_ATTR_VALUE = 4294967295L;

	static final int XLSX_BOF_DIALOGSHEET = 0x0080;
	/**
	 * 0, where the XLS counterpart XLS_XF_DEFAULT_CELL is 15.
	 */
	static final int XLSX_XF_DEFAULT_CELL = 0x0000;

	/**
	 * EMUs per pixel at 96 DPI.
	 */
	static final int XLSX_EMUS_PER_PIXEL = 9525;
	/**
	 * EMUs per twip (914400 EMUs per inch divided by 1440 twips per inch).
	 */
	static final int XLSX_EMUS_PER_TWIP = 635;

	/**
	 * The same value as XLS_DEFAULT_COLUMN_WIDTH (0x03C0, 960). The ixfe and grbit defaults are
	 * both 0.
	 */
	static final int XLSX_DEFAULT_COLUMN_WIDTH = 0x03C0;
    static final int XLSX_DEFAULT_COL_IXFE = 0x0000;
    static final int XLSX_DEFAULT_COL_GRBIT = 0x0000;

	/**
	 * XLSX row defaults. The height is 300 and the grbit is 0. An ixfe of -1 lies outside the 0 to
	 * 4095 range that XLS_ROW_IXFE_MASK yields, so it never equals an index read through that
	 * mask; masking -1 itself would give 0x0FFF.
	 */
	static final int XLSX_DEFAULT_ROW_HEIGHT = 300;
    static final int XLSX_DEFAULT_ROW_IXFE = -1;
    static final int XLSX_DEFAULT_ROW_GRBIT = 0x0000;
}
