package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.ColorUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import java.io.EOFException;
import java.io.IOException;

/**
 * A helper class for manipulating Word SPRMs and grpprls.
 */
public class SprmUtils
{
	// Sprm groups (sgc values).
	private static final int	SPRM_PAP	=	1;
	private static final int	SPRM_CHP	=	2;
	private static final int	SPRM_PIC	=	3;
	private static final int	SPRM_SEP	=	4;
	private static final int	SPRM_TAP	=	5;

	// Border sides changed by the border sprms.
	private static final int	BRC_CHANGE_TOP_BORDER		=	1;
	private static final int	BRC_CHANGE_LEFT_BORDER		=	2;
	private static final int	BRC_CHANGE_BOTTOM_BORDER	=	4;
	private static final int	BRC_CHANGE_RIGHT_BORDER		=	8;

	// Constants for paragraph flag sprms.
	static final int	PF_AUTO_SPACE_DE		=	9271;
	static final int	PF_AUTO_SPACE_DN		=	9272;
	static final int	PF_CELL_OVERRIDE		=	9291;
	static final int	PF_IN_TABLE				=	9238;
	static final int	PF_KEEP					=	9221;
	static final int	PF_KEEP_FOLLOW			=	9222;
	static final int	PF_KINSOKU				=	9267;
	static final int	PF_LOCKED				=	9264;
	static final int	PF_NO_AUTO_HYPH			=	9258;
	static final int	PF_NO_LINE_NUMB			=	9228;
	static final int	PF_NUM_RM_INS			=	9283;
	static final int	PF_OVERFLOW_PUNCT		=	9269;
	static final int	PF_PAGE_BREAK_BEFORE	=	9223;
	static final int	PF_ROW_OVERRIDE			=	9292;
	static final int	PF_SIDE_BY_SIDE			=	9220;
	static final int	PF_TOP_LINE_PUNCT		=	9270;
	static final int	PF_TTP					=	9239;
	static final int	PF_WIDOW_CONTROL		=	9265;
	static final int	PF_WORD_WRAP			=	9268;

	// Paragraph sprms.
	static final int	P_BRCL				=	9224;
	static final int	P_BRCP				=	9225;
	static final int	P_CHG_TABS			=	50709;
	static final int	P_CHG_TABS_PAPX		=	50701;
	static final int	P_DXA_LEFT			=	33807;
	static final int	P_DXA_LEFT1			=	33809;
	static final int	P_DXA_LEFT1_V2		=	33888;
	static final int	P_DXA_LEFT_V2		=	33886;
	static final int	P_DXA_RIGHT			=	33806;
	static final int	P_DXA_RIGHT_V2		=	33885;
	static final int	P_DYA_AFTER			=	42004;
	static final int	P_DYA_AFTER_AUTO	=	9308;
	static final int	P_DYA_BEFORE		=	42003;
	static final int	P_DYA_BEFORE_AUTO	=	9307;
	static final int	P_DYA_LINE			=	25618;
	static final int	P_EXTENDED_PAPX		=	25707;	// grpprl in data stream
	static final int	P_HUGE_PAPX			=	26182;	// grpprl in data stream
	static final int	P_ILFO				=	17931;
	static final int	P_ILVL				=	9738;
	static final int	P_INC_LVL			=	9730;
	static final int	P_ISTD				=	17920;
	static final int	P_ISTD_PERMUTE		=	50689;
	static final int	P_I_SNAP_BASE_LINE	=	9275;
	static final int	P_JC				=	9219;
	static final int	P_JC_V2				=	9313;
	static final int	P_NEST				=	17936;
	static final int	P_OUT_LVL			=	9792;
	static final int	P_PC				=	9755;
	static final int	P_PROP_R_MARK		=	50751;
	static final int	P_TABLE_EMBED_LEVEL	=	26185;
	static final int	P_WR				=	9251;

	// Character flag sprms.
	static final int	CF_BOLD				=	2101;
	static final int	CF_CAPS				=	2107;
	static final int	CF_DATA				=	2054;
	static final int	CF_D_STRIKE			=	10835;
	static final int	CF_EMBOSS			=	2136;
	static final int	CF_FLD_VANISH		=	2050;
	static final int	CF_IMPRINT			=	2132;
	static final int	CF_ITALIC			=	2102;
	static final int	CF_OBJ				=	2134;
	static final int	CF_OLE2				=	2058;
	static final int	CF_OUTLINE			=	2104;
	static final int	CF_R_MARK			=	2049;
	static final int	CF_R_MARK_DEL		=	2048;
	static final int	CF_SHADOW			=	2105;
	static final int	CF_SMALL_CAPS		=	2106;
	static final int	CF_SPEC				=	2133;
	static final int	CF_STRIKE			=	2103;
	static final int	CF_VANISH			=	2108;

	// Character sprms.
	static final int	C_BGR				=	26736;
	static final int	C_DEFAULT			=	10802;
	static final int	C_DISP_FLD_R_MARK	=	51810;
	static final int	C_DTTM_R_MARK		=	26629;
	static final int	C_DTTM_R_MARK_DEL	=	26724;
	static final int	C_HIGHLIGHT			=	10764;
	static final int	C_HPS				=	19011;
	static final int	C_HPS_INC			=	10820;
	static final int	C_HPS_POS_ADJ		=	10822;
	static final int	C_IBST_R_MARK		=	18436;
	static final int	C_IBST_R_MARK_DEL	=	18531;
	static final int	C_ICO				=	10818;
	static final int	C_IDSL_R_MARK		=	18439;
	static final int	C_IDSL_R_MARK_DEL	=	18535;
	static final int	C_ISS				=	10824;
	static final int	C_ISTD				=	18992;
	static final int	C_ISTD_PERMUTE		=	51761;
	static final int	C_KUL				=	10814;
	static final int	C_MAJORITY			=	51783;
	static final int	C_OBJ_LOCATION		=	26638;
	static final int	C_PIC_LOCATION		=	27139;
	static final int	C_PLAIN				=	10803;
	static final int	C_PROP_R_MARK		=	51799;
	static final int	C_RG_FTC0			=	19023;
	static final int	C_RG_FTC2			=	19025;
	static final int	C_SFX_TEXT			=	10329;
	static final int	C_SHD				=	18534;
	static final int	C_SHD_BGR			=	51825;
	static final int	C_SIZE_POS			=	59967;
	static final int	C_SYMBOL			=	27145;

	// Picture sprms.
	static final int	PIC_BRCL	=	11776;
	static final int	PIC_SCALE	=	52737;

	// Table sprms.
	static final int	T_BRC_BOTTOM_CV		=	54812;	// border color - bottom
	static final int	T_BRC_LEFT_CV		=	54811;	// border color - left
	static final int	T_BRC_RIGHT_CV		=	54813;	// border color - right
	static final int	T_BRC_TOP_CV		=	54810;	// border color - top
	static final int	T_CELL_WIDTH		=	54837;
	static final int	T_DEF_TABLE			=	54792;
	static final int	T_DEF_TABLE_10		=	54790;
	static final int	T_DEF_TABLE_SHD		=	54802;
	static final int	T_DEF_TABLE_SHD_2ND	=	54806;
	static final int	T_DEF_TABLE_SHD_3RD	=	54796;
	static final int	T_DEF_TABLE_SHD_80	=	54793;
	static final int	T_DELETE			=	22050;
	static final int	T_DXA_COL			=	30243;
	static final int	T_DXA_GAP_HALF		=	38402;
	static final int	T_DXA_GAP_VARIATION	=	54836;
	static final int	T_INSERT			=	30241;
	static final int	T_MERGE				=	22052;
	static final int	T_SET_BRC			=	54831;
	static final int	T_SET_BRC_80		=	54816;
	static final int	T_SET_SHD			=	54829;
	static final int	T_SET_SHD_80		=	30247;
	static final int	T_SPLIT				=	22053;
	static final int	T_TABLE_BORDERS		=	54789;
	static final int	T_TABLE_HEADER		=	13316;
	static final int	T_VERT_MERGE		=	54827;

	// Shade structure layout.
	private static final int	SHD80_SIZE			=	2;
	private static final int	SHD_SIZE			=	10;
	private static final int	COLORREF_SIZE		=	4;
	private static final int	SHD_ICOFORE_MASK	=	31;
	private static final int	SHD_ICOFORE_SHIFT	=	0;
	private static final int	SHD_ICOBACK_MASK	=	992;
	private static final int	SHD_ICOBACK_SHIFT	=	5;
	private static final int	SHD_IPAT_MASK		=	64512;
	private static final int	SHD_IPAT_SHIFT		=	10;

	// Tab descriptor layout.
	private static final int	TBD_ALIGN_MASK		=	7;
	private static final int	TBD_LEADER_MASK		=	56;
	private static final int	TBD_LEADER_SHIFT	=	3;

	// Table cell descriptor layout.
	private static final int	TC_DESCRIPTOR_SIZE		=	20;
	private static final int	TCF_FIRST_MERGED		=	1;
	private static final int	TCF_MERGED				=	2;
	private static final int	TCF_VERT_MERGED			=	32;
	private static final int	TCF_FIRST_VERT_MERGED	=	64;
	private static final int	TC_FTS_WIDTH_MASK		=	3584;
	private static final int	TC_FTS_WIDTH_SHIFT		=	9;

	// Definitions for number of tabs, highlighting, underlining, etc.
	private static final int	MAX_NUM_TABS		=	64;
	private static final int	UNDERLINE_NONE		=	0;
	private static final int	UNDERLINE_SINGLE	=	1;
	private static final int	UNDERLINE_BY_WORD	=	2;
	private static final int	UNDERLINE_DOUBLE	=	3;
	private static final int	UNDERLINE_DOT		=	4;
	private static final int	UNDERLINE_WAVY		=	11;
	private static final int	UNDERLINE_THICK		=	6;
	private static final int	UNDERLINE_DASH		=	7;
	private static final int	UNDERLINE_DOT_DASH	=	9;
	private static final int	UNDERLINE_DOT_DOT_DASH	=	10;
	private static final int	UNDERLINE_THICK_DOT	=	20;
	private static final int	UNDERLINE_THICK_DASH	=	23;
	private static final int	UNDERLINE_THICK_DOT_DASH	=	25;
	private static final int	UNDERLINE_THICK_DOT_DOT_DASH	=	26;
	private static final int	UNDERLINE_THICK_WAVY	=	27;
	private static final int	UNDERLINE_LONG_DASH	=	39;
	private static final int	UNDERLINE_DOUBLE_WAVY	=	43;
	private static final int	UNDERLINE_THICK_LONG_DASH = 55;

	private static final int	ISS_SUPERSCRIPT	=	1;
	private static final int	ISS_SUBSCRIPT	=	2;

	// List index value that overrides the list with an autonumber.
	private static final int ILFO_ANLD_OVERRIDE = 2047;

	// FastSave sprm indices.
	private static final int FS_CF_BOLD = 85;
	private static final int FS_CF_CAPS = 91;
	private static final int FS_CF_DATA = 71;
	private static final int FS_CF_D_STRIKE = 115;
	private static final int FS_CF_EMBOSS = 78;
	private static final int FS_CF_FLD_VANISH = 67;
	private static final int FS_CF_IMPRINT = 116;
	private static final int FS_CF_ITALIC = 86;
	private static final int FS_CF_OBJ = 118;
	private static final int FS_CF_OLE2 = 75;
	private static final int FS_CF_OUTLINE = 88;
	private static final int FS_CF_R_MARK = 66;
	private static final int FS_CF_SHADOW = 89;
	private static final int FS_CF_SMALL_CAPS = 90;
	private static final int FS_CF_SPEC = 117;
	private static final int FS_CF_STRIKE = 87;
	private static final int FS_CF_STRIKE_RM = 65;
	private static final int FS_CF_VANISH = 92;
	private static final int FS_C_HIGHLIGHT = 77;
	private static final int FS_C_HPS_INC = 100;
	private static final int FS_C_HPS_POS_ADJ = 102;
	private static final int FS_C_ICO = 98;
	private static final int FS_C_ISS = 104;
	private static final int FS_C_KUL = 94;
	private static final int FS_C_PLAIN = 83;
	private static final int FS_C_SFX_TEXT = 79;
	private static final int FS_NO_OP1 = 0;
	private static final int FS_NO_OP2 = 1;
	private static final int FS_NO_OP3 = 2;
	private static final int FS_NO_OP4 = 3;
	private static final int FS_NO_OP5 = 13;
	private static final int FS_NO_OP6 = 15;
	private static final int FS_NO_OP7 = 16;
	private static final int FS_NO_OP8 = 17;
	private static final int FS_NO_OP9 = 18;
	private static final int FS_NO_OP10 = 19;
	private static final int FS_NO_OP11 = 20;
	private static final int FS_NO_OP12 = 21;
	private static final int FS_NO_OP13 = 22;
	private static final int FS_NO_OP14 = 23;
	private static final int FS_NO_OP15 = 26;
	private static final int FS_NO_OP16 = 27;
	private static final int FS_NO_OP17 = 28;
	private static final int FS_NO_OP18 = 30;
	private static final int FS_NO_OP19 = 31;
	private static final int FS_NO_OP20 = 32;
	private static final int FS_NO_OP21 = 33;
	private static final int FS_NO_OP22 = 34;
	private static final int FS_NO_OP23 = 35;
	private static final int FS_NO_OP24 = 36;
	private static final int FS_NO_OP25 = 38;
	private static final int FS_NO_OP26 = 39;
	private static final int FS_NO_OP27 = 40;
	private static final int FS_NO_OP28 = 41;
	private static final int FS_NO_OP29 = 42;
	private static final int FS_NO_OP30 = 43;
	private static final int FS_NO_OP31 = 45;
	private static final int FS_NO_OP32 = 46;
	private static final int FS_NO_OP33 = 47;
	private static final int FS_NO_OP34 = 48;
	private static final int FS_NO_OP35 = 49;
	private static final int FS_NO_OP36 = 52;
	private static final int FS_NO_OP37 = 59;
	private static final int FS_NO_OP38 = 60;
	private static final int FS_NO_OP39 = 62;
	private static final int FS_NO_OP40 = 63;
	private static final int FS_NO_OP41 = 64;
	private static final int FS_NO_OP42 = 68;
	private static final int FS_NO_OP43 = 69;
	private static final int FS_NO_OP44 = 70;
	private static final int FS_NO_OP45 = 72;
	private static final int FS_NO_OP46 = 73;
	private static final int FS_NO_OP47 = 74;
	private static final int FS_NO_OP48 = 76;
	private static final int FS_NO_OP49 = 80;
	private static final int FS_NO_OP50 = 81;
	private static final int FS_NO_OP51 = 82;
	private static final int FS_NO_OP52 = 84;
	private static final int FS_NO_OP53 = 93;
	private static final int FS_NO_OP54 = 95;
	private static final int FS_NO_OP55 = 96;
	private static final int FS_NO_OP56 = 97;
	private static final int FS_NO_OP57 = 99;
	private static final int FS_NO_OP58 = 101;
	private static final int FS_NO_OP59 = 103;
	private static final int FS_NO_OP60 = 105;
	private static final int FS_NO_OP61 = 106;
	private static final int FS_NO_OP62 = 107;
	private static final int FS_NO_OP63 = 108;
	private static final int FS_NO_OP64 = 109;
	private static final int FS_NO_OP65 = 110;
	private static final int FS_NO_OP66 = 111;
	private static final int FS_NO_OP67 = 112;
	private static final int FS_NO_OP68 = 113;
	private static final int FS_NO_OP69 = 114;
	private static final int FS_NO_OP70 = 121;
	private static final int FS_NO_OP71 = 122;
	private static final int FS_NO_OP72 = 123;
	private static final int FS_NO_OP73 = 124;
	private static final int FS_NO_OP74 = 125;
	private static final int FS_PF_AUTO_SPACE_DE = 57;
	private static final int FS_PF_AUTO_SPACE_DN = 58;
	private static final int FS_PF_IN_TABLE = 24;
	private static final int FS_PF_KEEP = 7;
	private static final int FS_PF_KEEP_FOLLOW = 8;
	private static final int FS_PF_KINSOKU = 53;
	private static final int FS_PF_LOCKED = 50;
	private static final int FS_PF_NO_AUTO_HYPH = 44;
	private static final int FS_PF_NO_LINE_NUMB = 14;
	private static final int FS_PF_OVERFLOW_PUNCT = 55;
	private static final int FS_PF_PAGE_BREAK_BEFORE = 9;
	private static final int FS_PF_SIDE_BY_SIDE = 6;
	private static final int FS_PF_TOP_LINE_PUNCT = 56;
	private static final int FS_PF_TTP = 25;
	private static final int FS_PF_WIDOW_CONTROL = 51;
	private static final int FS_PF_WORD_WRAP = 54;
	private static final int FS_PIC_BRCL = 119;
	private static final int FS_P_BRCL = 10;
	private static final int FS_P_BRCP = 11;
	private static final int FS_P_ILVL = 12;
	private static final int FS_P_INC_LVL = 4;
	private static final int FS_P_I_SNAP_BASE_LINE = 61;
	private static final int FS_P_JC = 5;
	private static final int FS_P_OUT_LVL = 120;
	private static final int FS_P_PC = 29;
	private static final int FS_P_PNBR_R_MARK_NOT = 126;
	private static final int FS_P_WR = 37;

//	 FIELDS

	// The underlying data stream object from which Word data is read.
	private static DataStreamObject 	mDataStreamObject;

	// Store default shade data for cells (for inserting new cells)
	private static byte[] mDefaultShd80 = new byte[SHD80_SIZE];

	// Store default shade data for cells (for inserting new cells)
	private static byte [] mDefaultShd = new byte[] { 
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0xff, 
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0xff, 
		(byte)0x00, (byte)0x00 
	};

	// Store default color ref (for inserting new cells)
	private static byte[] mDefaultColorRef = new byte[]{ 0x00, 0x00, 0x00, (byte)0xff };

	// RGB colors of the Word color indices 1-16 (index 0 is auto).
	private static int[] mIndexedColors = new int[]{
		0x000000,	// black
		0x0000ff,	// blue
		0x00ffff,	// turquoise
		0x00ff00,	// bright green
		0xff00ff,	// pink
		0xff0000,	// red
		0xffff00,	// yellow
		0xffffff,	// white
		0x000080,	// dark blue
		0x008080,	// teal
		0x008000,	// green
		0x800080,	// violet
		0x800000,	// dark red
		0x808000,	// dark yellow
		0x808080,	// gray 50%
		0xc0c0c0	// gray 25%
	};

	// Decoded values of the sprm being processed.
	private static SprmValues			mLocalSprmValues = new SprmValues();

	// Data buffer to hold Sprm grpprls, etc. during processing.
	private static DataBuffer			mLocalBuffer = new DataBuffer(4, false);


	/**
	 * Sets the source of Word data.
	 * 
	 * @param dataStreamObject the source of Word data.
	 */
	public static void setDataStreamObject(DataStreamObject dataStreamObject)
	{
		mDataStreamObject = dataStreamObject;
	}
	
	
	/**
	 * Applies a grpprl to the character and paragraph return objects.
	 * 
	 * @param grpprl raw grpprl data
	 * @param isPapxGrpprl true if the grpprl is for applying a PAPX, which always starts with a 2-byte
	 * 		  istd value
	 * @param paraFormat transient paragraph format object, or null if not setting paragraph properties
	 * @param charFormat transient character format object, or null if not setting character properties
	 * @param rowFormat transient row format object, or null if not setting row properties
	 * @exception IOException
	 */
	static void applyGrpprl(DataBuffer grpprl, 
							boolean isPapxGrpprl, 
							TransParaFormat paraFormat,
							TransCharFormat charFormat,
							RowFormat rowFormat)
			throws IOException
	{
		boolean appliedSprm;
		int grpprlLen, sprmLen, sprmCode, i, tempValue;

		grpprlLen = grpprl.getLength();
		i = 0;
		
		// Zero the data in the return objects.
		if (paraFormat != null)
			paraFormat.zero();
		if (charFormat != null)
			charFormat.zero();
		if (rowFormat != null)
			rowFormat.zero();
		
		// Handle a PAPX grpprl.
		if (isPapxGrpprl)
		{
			// The first field of a PAPX grpprl is the style index, followed by the sprms.
			if (paraFormat != null)
			{
				if (grpprlLen >= 2)
				{
					grpprl.setPosition(0);
					paraFormat.styleIndex = grpprl.readUnsignedShort();
				}
				else
					paraFormat.styleIndex = 0;
				paraFormat.usedMembers |= 0x100;
			}
			
			// Start processing the grpprl at the first sprm.
			i = Math.min(2, grpprlLen);
		}
		
		// Loop through all sprms in the grpprl.
		for ( ; i < (grpprlLen - 1) ; )
		{
			// Read the sprm code.
			grpprl.setPosition(i);
			sprmCode = grpprl.readUnsignedShort();
			i += 2;
			
			// Determine the length of the values for the sprm.
			mLocalSprmValues.init(sprmCode);
			sprmLen = mLocalSprmValues.len;

			// The grpprl of this paragraph is stored in the data stream.  A grpprl that was itself
			// read from the data stream does not refer to the data stream again.
			if ((sprmCode == P_HUGE_PAPX) && (grpprl != mLocalBuffer) &&
				((paraFormat != null) || (rowFormat != null)))
			{
				applySprmPHugePapx(grpprl, paraFormat, rowFormat);
				i += sprmLen;
				continue;
			}

			// Attempt to set paragraph properties.
			if (mLocalSprmValues.sgc == SPRM_PAP && paraFormat != null)
			{
				appliedSprm = true;
				
				switch (sprmCode)
				{
					case P_JC:
					case P_JC_V2:
						// The rest of the isprm contains the justification value.
						paraFormat.flags &= ~7;
						paraFormat.flags |= grpprl.readUnsignedByte();
						paraFormat.usedFlags |= 7;
						i += sprmLen;
						break;
					case PF_PAGE_BREAK_BEFORE:
						// The first byte of the operand determines if the page break flag should be set.
						if (grpprl.readUnsignedByte() > 0)
							paraFormat.flags |= 0x80;
						else
							paraFormat.flags &= ~0x80;
						paraFormat.usedFlags |= 0x80;
						i += sprmLen;
						break;
	                case PF_IN_TABLE:
                    	paraFormat.isInTable = (0 != grpprl.readUnsignedByte());
                        if (paraFormat.tableLevel == 0)
                        	paraFormat.tableLevel = 1;
                        i += sprmLen;
                        break;
	                case PF_TTP:
	                case PF_ROW_OVERRIDE:
                    	paraFormat.isEndOfRow = (0 != grpprl.readUnsignedByte());
                        i += sprmLen;
                        break;
	                case PF_CELL_OVERRIDE:
	                	paraFormat.isEndOfCell = (0 != grpprl.readUnsignedByte());
                        i += sprmLen;
                        break;
					case P_ILVL:
						// The rest of the isprm contains the level value.
						tempValue = grpprl.readUnsignedByte();
						// Only levels 0-8 are valid.
						if (tempValue < 9)
						{
							paraFormat.listLevel = tempValue;
							paraFormat.usedMembers |= 0x80;
						}
						i += sprmLen;
						break;
					case P_ISTD:
						// The rest of the isprm contains the style data.
						paraFormat.clearForStyle();
						paraFormat.styleIndex = grpprl.readUnsignedShort();
						paraFormat.usedMembers |= 0x100;
						i += sprmLen;
						break;
					case P_ILFO:
						tempValue = grpprl.readUnsignedShort();
						if (tempValue != ILFO_ANLD_OVERRIDE)
						{
							paraFormat.listIndex = tempValue;
							paraFormat.usedMembers |= 0x40;
						}
						i += sprmLen;
						break;
			        case P_NEST:
				        {
							// This sprm increases or decreases the left indentation.
        		            paraFormat.leftIndent += grpprl.readShort();
        		            if( paraFormat.leftIndent < 0 )
        		                paraFormat.leftIndent = 0;
        		            
    						paraFormat.usedMembers |= 1;
    						i += sprmLen;
				        }
				        break;
					case P_DYA_LINE:
						applySprmPDyaLine(grpprl, paraFormat);
						i += sprmLen;
						break;
					case P_TABLE_EMBED_LEVEL:
						// The rest of the sprm contains the paragraph's internal table level.
						paraFormat.tableLevel = grpprl.readInt();
						i += sprmLen;
						break;
					case P_DXA_RIGHT:
					case P_DXA_RIGHT_V2:
						paraFormat.rightIndent = grpprl.readShort();
						paraFormat.usedMembers |= 2;
						i += sprmLen;
						break;
					// Translate left indent and right indent.
					case P_DXA_LEFT:
					case P_DXA_LEFT_V2:
						paraFormat.leftIndent = grpprl.readShort();
						paraFormat.usedMembers |= 1;
						i += sprmLen;
						break;
					case P_DXA_LEFT1:
					case P_DXA_LEFT1_V2:
						paraFormat.firstLineIndent = grpprl.readShort();
						paraFormat.usedMembers |= 4;
						i += sprmLen;
						break;
					case P_DYA_BEFORE:
						paraFormat.spaceBefore = grpprl.readUnsignedShort();
						paraFormat.usedMembers |= 8;
						i += sprmLen;
						break;
					case P_DYA_AFTER:
						paraFormat.spaceAfter = grpprl.readUnsignedShort();
						paraFormat.usedMembers |= 0x10;
						i += sprmLen;
						break;
					case P_ISTD_PERMUTE:
						i += applySprmPIstdPermute(grpprl, paraFormat);
						break;
					case P_CHG_TABS_PAPX:
						i += applyChangeTabsSprm(grpprl, paraFormat, false);
						break;
					case P_CHG_TABS:
						i += applyChangeTabsSprm(grpprl, paraFormat, true);
						break;
					
					default:
						appliedSprm = false;
						break;
				}
				
				// If the sprm was applied, move on to the next one.
				if (appliedSprm)
					continue;
			}
			
			// Attempt to set character properties.
			else if (mLocalSprmValues.sgc == SPRM_CHP && charFormat != null)
			{
				appliedSprm = true;
	
				switch (sprmCode)
				{
					case CF_R_MARK_DEL:
						charFormat.isTrackDeleted = true;
						i += sprmLen;
						break;
					case CF_R_MARK:
						charFormat.isTrackInserted = true;
						i += sprmLen;
						break;
					case CF_FLD_VANISH:
						charFormat.flags |= 0x200;
						charFormat.usedFlags |= 0x200;
						i += sprmLen;
						break;
					case CF_BOLD:
						applySimpleCharFlag(grpprl, charFormat, 1);
						i += sprmLen;
						break;
					case CF_ITALIC:
						applySimpleCharFlag(grpprl, charFormat, 2);
						i += sprmLen;
						break;
					case CF_STRIKE:
						applySimpleCharFlag(grpprl, charFormat, 4);
						i += sprmLen;
						break;
					case CF_OUTLINE:
						applySimpleCharFlag(grpprl, charFormat, 16);
						i += sprmLen;
						break;
					case CF_SHADOW:
						applySimpleCharFlag(grpprl, charFormat, 32);
						i += sprmLen;
						break;
					case CF_SMALL_CAPS:
						applySimpleCharFlag(grpprl, charFormat, 64);
						i += sprmLen;
						break;
					case CF_CAPS:
						applySimpleCharFlag(grpprl, charFormat, 128);
						i += sprmLen;
						break;
					case CF_VANISH:
						applySimpleCharFlag(grpprl, charFormat, 256);
						i += sprmLen;
						break;
					case CF_IMPRINT:
						// The next byte is a boolean 1 or 0 indicating whether to set the flag on or off.
						if (grpprl.readUnsignedByte() != 0)
							charFormat.flags |= 0x2000;
						else
							charFormat.flags &= ~0x2000;
						charFormat.usedFlags |= 0x2000;
						i += sprmLen;
						break;
					case CF_SPEC:
						charFormat.isSpecial = grpprl.readUnsignedByte() != 0;
						charFormat.usedMembers |= 0x80000000;
						i += sprmLen;
						break;
					case CF_EMBOSS:
						if (grpprl.readUnsignedByte() != 0)
							charFormat.flags |= 0x1000;
						else
							charFormat.flags &= ~0x1000;
						charFormat.usedFlags |= 0x1000;
						i += sprmLen;
						break;
					case C_HIGHLIGHT:
						charFormat.highlightRGB = mapColorIndexToRGB(grpprl.readUnsignedByte(), false);
						charFormat.usedMembers |= 8;
						i += sprmLen;
						break;
					case C_DEFAULT:
						i += applySprmCDefault(grpprl, charFormat);
						break;
					case C_KUL:
					{
						applySprmCKul(grpprl, charFormat);
						i += sprmLen;
						break;
					}
					case C_ICO:
						charFormat.textRGB = mapColorIndexToRGB(grpprl.readUnsignedByte(), true);
						charFormat.usedMembers |= 2;
						i += sprmLen;
						break;
					case C_ISS: // super/subscript pos
						// The first byte of the operand contains the position info.
						tempValue = grpprl.readUnsignedByte();
						charFormat.flags &= ~0xc00;
						if ((tempValue & 1) != 0)
							charFormat.flags |= 0x400;
						else if ((tempValue & 2) != 0)
							charFormat.flags |= 0x800;
						charFormat.usedFlags |= 0xc00;
						i += sprmLen;
						break;
					case CF_D_STRIKE:
						applySimpleCharFlag(grpprl, charFormat, 8);
						i += sprmLen;
						break;
					case C_IBST_R_MARK:
						charFormat.trackInsertAuthor = grpprl.readShort();
						i += sprmLen;
						break;
					case C_IBST_R_MARK_DEL:
						charFormat.trackDeleteAuthor = grpprl.readShort();
						i += sprmLen;
						break;
					case C_SHD:
						charFormat.shadeRGB = mapShd80ToRGB(grpprl);
						charFormat.usedMembers |= 4;
						i += sprmLen;
						break;
					case C_ISTD:
						// The rest of the isprm contains the style data.
						charFormat.clearForStyle();
						charFormat.styleIndex = grpprl.readUnsignedShort();
						charFormat.usedMembers |= 1;
						i += sprmLen;
						break;
					case C_HPS: // font size
						charFormat.doublePointSize = grpprl.readUnsignedShort();
						charFormat.usedMembers |= 0x20;
						i += sprmLen;
						break;
					case C_RG_FTC0:
						charFormat.fontIndex = grpprl.readUnsignedShort();
						charFormat.usedMembers |= 0x40;
						i += sprmLen;
						break;
					case C_DTTM_R_MARK:
						// Read the DTTM in two 16-bit chunks.
						charFormat.trackInsertDateTime = (grpprl.readShort() & 0xffff)
													| (grpprl.readShort() << 16);
						i += sprmLen;
						break;
					case C_OBJ_LOCATION:
						charFormat.objectOffset = grpprl.readInt();
						charFormat.usedMembers |= 0x20000000;
						i += sprmLen;
						break;
					case C_DTTM_R_MARK_DEL:
						// Read the DTTM in two 16-bit chunks.
						charFormat.trackDeleteDateTime = (grpprl.readShort() & 0xffff)
													| (grpprl.readShort() << 16);
						i += sprmLen;
						break;
					case C_BGR:
						charFormat.textRGB = mapBGRToRGB(grpprl.readInt());
						charFormat.usedMembers |= 2;
						i += sprmLen;
						break;
					case C_PIC_LOCATION:
						charFormat.graphicOffset = grpprl.readInt();
						charFormat.usedMembers |= 0x40000000;
						charFormat.isSpecial = true;
						charFormat.usedMembers |= 0x80000000;
						i += sprmLen;
						break;
					case C_SYMBOL:
						charFormat.symbolFontIndex = grpprl.readUnsignedShort();
						charFormat.usedMembers |= 0x80;
						charFormat.symbolChar = grpprl.readChar();
						charFormat.usedMembers |= 0x10000000;
						charFormat.isSpecial = true;
						charFormat.usedMembers |= 0x80000000;
						// Without a length from the sprm table, the operand is the 2-byte font index
						// followed by the 2-byte character.
						i += (sprmLen > 0 ? sprmLen : 4);
						break;
					case C_ISTD_PERMUTE:
						i += applySprmCIstdPermute(grpprl, charFormat);
						break;
					case C_SHD_BGR:
						i += grpprl.readUnsignedByte() + 1;
						charFormat.shadeRGB = mapShdToRGB(grpprl);
						charFormat.usedMembers |= 4;
						break;
			        case C_SIZE_POS:
			            tempValue = grpprl.readUnsignedShort() & 0xff;
			            if( tempValue != 0 )
			            {
			            	charFormat.doublePointSize = tempValue;
			            	charFormat.usedMembers |= 0x20;
			            }
			        	i += sprmLen;
			        	break;
					default:
						appliedSprm = false;
						break;
				}
				
				// If the sprm was applied, move on to the next one.
				if (appliedSprm)
					continue;
			}
			
			// Attempt to set row and cell properties.
			else if (mLocalSprmValues.sgc == SPRM_TAP && rowFormat != null)
			{
				appliedSprm = true;
	
				switch (sprmCode)
				{
					case T_TABLE_HEADER:
						// Tag this row as a table header if necessary.
						if (grpprl.readUnsignedByte() != 0)
							rowFormat.flags |= 1;
						else
							rowFormat.flags &= ~1;
						i += sprmLen;
						break;
					case T_DEF_TABLE:
						i += applySprmTDefTable(grpprl, rowFormat);
						break;
					case T_DEF_TABLE_SHD_80:
						i += applySprmTDefTableShd80(grpprl, rowFormat);
						break;
					case T_DEF_TABLE_SHD_3RD:
					case T_DEF_TABLE_SHD:
					case T_DEF_TABLE_SHD_2ND:
						i += applySprmTDefTableShd(grpprl, rowFormat, sprmCode);
						break;
					default:
						appliedSprm = false;
						break;
				}
				
				// If the sprm was applied, move on to the next one.
				if (appliedSprm)
					continue;
			}

			// Nothing has been done, so skip past the sprm.
			i += getSprmLength(sprmCode, grpprl, sprmLen);

		}
	}


    /**
     * Copies a row's PAPX grpprl (reading it from the data stream if it is a huge PAPX) and writes
     * the row format's vertical merge flags into the cell descriptors of its table definition sprm.
     * dataStreamOffsets receives the huge PAPX offset and the extended PAPX offset, or -1.
     */
    static void updateCellDescriptorSprms(
    	RowFormat rowFormat, DataBuffer existingGrpprl, DataBuffer newGrpprl, int[] dataStreamOffsets)
    	throws IOException
	{
        /* First check for papx huge sprm */
        int papxHugeOffset = -1;
        dataStreamOffsets[0] = -1;
        dataStreamOffsets[1] = -1;
        existingGrpprl.setPosition(2);
        if( existingGrpprl.readUnsignedShort() == P_HUGE_PAPX )
        {
            papxHugeOffset = existingGrpprl.readInt();

            // Get this grpprl's length and fill the grpprl
            mLocalBuffer.setLength(2);
            mDataStreamObject.read(
            	papxHugeOffset, mLocalBuffer.getArray(), mLocalBuffer.getArrayStart(), 2);
            mLocalBuffer.setPosition(0);
            int papxHugeLen = mLocalBuffer.readUnsignedShort();

            existingGrpprl.setLength(papxHugeLen);
            mDataStreamObject.read(papxHugeOffset+2, 
            	existingGrpprl.getArray(), existingGrpprl.getArrayStart(), papxHugeLen);

            // First offset is the offset from huge papx
            dataStreamOffsets[0] = papxHugeOffset;
        }
        existingGrpprl.setPosition(0);
        newGrpprl.setLength(0);
        newGrpprl.write(existingGrpprl, existingGrpprl.getLength());
        
        
        /* A huge papx grpprl has no istd; otherwise skip past the istd. */
        int pos = 0;
        if( papxHugeOffset != -1 )
        	pos = 0;
        else
        	pos = 2;

        for( ; pos+1 < newGrpprl.getLength(); )
        {
            newGrpprl.setPosition(pos);

            int sprm = newGrpprl.readUnsignedShort();
            
            mLocalSprmValues.init(sprm);
            int offset = mLocalSprmValues.len;
            offset = getSprmLength(sprm, newGrpprl, offset); 

            if( sprm == P_EXTENDED_PAPX )
            {
                // Store the dataStream offset 
                newGrpprl.setPosition(pos+2);
                dataStreamOffsets[1] = newGrpprl.readInt();
            }
            else if( sprm == T_DEF_TABLE )
            {
                if( rowFormat == null )
                    return;
                
                int formatByteCount = 0;
                pos += 2;
                newGrpprl.setPosition(pos);
                formatByteCount = newGrpprl.readUnsignedShort();
                int cellCount = newGrpprl.readUnsignedByte();
                formatByteCount--; // for cellCount
                formatByteCount -= ((cellCount+1) << 1); 
                formatByteCount /= 10 * 2; // number of cell descriptors

                // Skip the cell boundaries to the first cell descriptor
                cellCount = ((cellCount+1) << 1);
                newGrpprl.skipBytes(cellCount);
                cellCount = newGrpprl.getPosition();
                formatByteCount = Math.min(formatByteCount, rowFormat.cellFlags.length);
                for( int c = 0; c < formatByteCount; c++ )
                {
                    short s = (short) (newGrpprl.readUnsignedShort() & ~0x60);

                    if( (rowFormat.cellFlags[c] & 1) != 0 )
                        s |= 0x20;

                    if( (rowFormat.cellFlags[c] & 2) != 0 )
                        s |= 0x40;

                    // reset the vertical merge
                    newGrpprl.setPosition(cellCount);
                    newGrpprl.writeShort(s);

        			// Move to the next cell descriptor.
        			cellCount += 10*2;
        			newGrpprl.setPosition(cellCount);
                }
                return;
            }

            pos += offset+2;
        }
    }


 	/**
 	 * Reads an extended PAPX grpprl from the data stream and writes the row format's vertical
 	 * merge flags into its vertical merge sprms.
 	 */
	static void updateExtendedCellDescriptorSprms(
    	RowFormat rowFormat, int dataOffset, DataBuffer existingGrpprl, DataBuffer newGrpprl)
    	throws IOException
    {
        /* get the grpprl from the dataStream */
        mLocalBuffer.setLength(2);
        mDataStreamObject.read(dataOffset, 
        	mLocalBuffer.getArray(), mLocalBuffer.getArrayStart(), 2);
        mLocalBuffer.setPosition(0);
        int len = mLocalBuffer.readUnsignedShort();
        
        // Fill the grpprl
        existingGrpprl.setLength(len);
        mDataStreamObject.read(dataOffset+2, 
        	existingGrpprl.getArray(), existingGrpprl.getArrayStart(), len);
        
        
        /* Walk thru the grpprl correcting all the bad flags */
        existingGrpprl.setPosition(0);
        newGrpprl.setLength(0);
        newGrpprl.write(existingGrpprl, existingGrpprl.getLength());

        int pos = 0;
        for( ; pos + 1 < newGrpprl.getLength(); )
        {
            newGrpprl.setPosition(pos);

            int sprm = newGrpprl.readUnsignedShort();
            
            mLocalSprmValues.init(sprm);
            int offset = mLocalSprmValues.len;
            offset = getSprmLength(sprm, newGrpprl, offset); 

            if( sprm == T_VERT_MERGE )
            {
            	int cellIndex = newGrpprl.readUnsignedByte();
            	if( cellIndex >= rowFormat.cellFlags.length )
            	{
            		pos += offset+2;
            		continue;
            	}
                int grf = newGrpprl.readUnsignedByte();
                int flag = 0;

                if( (rowFormat.cellFlags[cellIndex] & 2) != 0 )
                {
                    flag = 3;
                }
                else if( (rowFormat.cellFlags[cellIndex] & 1) != 0 )
                {
                    flag = 1;
                }

                if( grf != flag )
                {
                    // Skip the sprm code, the length and the cell index
                    newGrpprl.setPosition(pos+4);
                    newGrpprl.writeByte(flag);
                }
            }

            pos += offset+2;
        }
    }


   /**
    * Applies the grpprl stored in the data stream at the offset given by a sprmPHugePapx.
    * 
    * @param grpprl
    * @param paraFormat
    * @param rowFormat
    */
   private static void applySprmPHugePapx(
   	DataBuffer grpprl, TransParaFormat paraFormat, RowFormat rowFormat)
   	throws IOException
   {
      // Read the data stream offset from the grpprl.
      int filePos = grpprl.readInt();

      // Jump to that file position and read the grpprl data there (preceded by the
      // length of the grpprl).
      if (mDataStreamObject.getEditedStreamSize() == 0)
          throw new WordToGoException(WordToGoErrors.MISSING_DATA_STREAM);
      
      mLocalBuffer.setLength(2);
      mDataStreamObject.read(
      	filePos, mLocalBuffer.getArray(), mLocalBuffer.getArrayStart(), 2);
      mLocalBuffer.setPosition(0);
      int papxLen = mLocalBuffer.readUnsignedShort();
      mLocalBuffer.setLength(papxLen);
      mDataStreamObject.read(filePos + 2,
      	mLocalBuffer.getArray(), mLocalBuffer.getArrayStart(), papxLen);
      // The nested application zeroes the format, so keep the style index read from the PAPX.
      boolean hasStyle = (paraFormat != null) && ((paraFormat.usedMembers & 0x100) != 0);
      int styleIndex = hasStyle ? paraFormat.styleIndex : 0;
      applyGrpprl(mLocalBuffer, false, paraFormat, null, rowFormat);
      if (hasStyle && (paraFormat.usedMembers & 0x100) == 0)
      {
          paraFormat.styleIndex = styleIndex;
          paraFormat.usedMembers |= 0x100;
      }
      
   }


	/**
	 * Implements the application of an Sprm for \ref sprmPIstdPermute which changes the ISTD from 
	 * its original value using a map table.
	 * 
	 * @param grpprl
	 * @param paraFormat
	 * @return the length of the sprm data
	 * @exception EOFException
	 */
	private static int applySprmPIstdPermute(DataBuffer grpprl, TransParaFormat paraFormat)
			throws EOFException
	{
		int cch, istdFirst, istdLast;
		
		cch = grpprl.readUnsignedByte();
		
		// Skip reserved bytes?
		grpprl.skipBytes(2);
        istdFirst = grpprl.readUnsignedShort();
        istdLast = grpprl.readUnsignedShort();
        
        if (paraFormat.styleIndex > istdFirst &&
        	paraFormat.styleIndex <= istdLast )
        {
            // set the correct ISTD
            grpprl.skipBytes((paraFormat.styleIndex - istdFirst) << 1);
            paraFormat.styleIndex = grpprl.readUnsignedShort();
        }
        return cch+1;
	}
	
	
	/**
	 * Vertical spacing.
	 * 
	 * @param grpprl
	 * @param paraFormat
	 * @exception EOFException
	 */
	private static void applySprmPDyaLine(DataBuffer grpprl, TransParaFormat paraFormat)
			throws EOFException
	{
		boolean multiple;
		
		// The first short is the (possibly negative) spacing.
		paraFormat.lineSpacing = grpprl.readShort();
		
		// The next short indicates whether the spacing is a multiple of a line.
		multiple = (grpprl.readUnsignedShort() != 0);
		
		// Set the appropriate flags.
		paraFormat.flags &= ~0x60;
		if (!multiple)
		{
			if (paraFormat.lineSpacing < 0)
				paraFormat.flags |= 0x20;
			else
				paraFormat.flags |= 0x40;
			paraFormat.lineSpacing = Math.abs(paraFormat.lineSpacing);
		}
		paraFormat.usedFlags |= 0x60;
		paraFormat.usedMembers |= 0x20;
	}
	
	
	/**
	 * Applies a sprmPChgTabsPapx or sprmPChgTabs sprm, which delete and insert tab stops.
	 * 
	 * @param grpprl
	 * @param paraFormat
	 * @param isSprmPChgTabs true if the sprm data should be interpreted as a sprmPChgTabs, false if it
	 * 			sprmPChgTabsPapx
	 * @return the length of the full sprm data
	 * @exception EOFException
	 */
	private static int applyChangeTabsSprm(DataBuffer grpprl,
											  TransParaFormat paraFormat,
											  boolean isSprmPChgTabs)
			throws EOFException
	{
		int dataLen, numTabsToDelete, tabPos, tolerance, i, numTabsToInsert, tabDescriptor, tabAlignment,
				tabLeader;
		
		// The first byte contains the length of the rest of the data.
		dataLen = grpprl.readUnsignedByte();
		
		// Read the number of tabs to delete.
		numTabsToDelete = grpprl.readUnsignedByte();
		for (i = 0; i < numTabsToDelete; i++)
		{
            tabPos = grpprl.readUnsignedShort();
            paraFormat.tabStops.positions.addElement(tabPos);
            paraFormat.tabStops.alignments.addElement(-1);
            paraFormat.tabStops.leaders.addElement(-1);
            paraFormat.tabStops.isDeletion.addElement(1);
		}
		
		// A sprmPChgTabs has a close tolerance for each deleted tab; it is stored in the
		// alignment slot.
		if (isSprmPChgTabs)
		{
			for (i = 0; i < numTabsToDelete; i++)
			{
				tolerance = grpprl.readUnsignedShort();
				paraFormat.tabStops.alignments.setElementAt(tolerance, i);
			}
		}
		
		// Get the number of tabs to insert, then set their TBDs.
		numTabsToInsert = grpprl.readUnsignedByte();
		for (i = 0; i < numTabsToInsert; i++)
		{
            tabPos = grpprl.readUnsignedShort();
            paraFormat.tabStops.positions.addElement(tabPos);
            paraFormat.tabStops.isDeletion.addElement(0); // not a deleted tab
		}
		for (i = 0; i < numTabsToInsert; i++)
		{
			// Get this insertion tab's TBD.
			tabDescriptor = grpprl.readUnsignedByte();
			tabAlignment = tabDescriptor & TBD_ALIGN_MASK;
			tabLeader  = (tabDescriptor & TBD_LEADER_MASK) >> TBD_LEADER_SHIFT;
			
			paraFormat.tabStops.alignments.addElement(tabAlignment);
			paraFormat.tabStops.leaders.addElement(tabLeader);
		}
		
		// A length byte of 0xff means the length must be computed from the contents.
		if (isSprmPChgTabs  &&  dataLen == 0xff)	{
			dataLen = (numTabsToDelete << 2) + 2 + numTabsToInsert * 3;
		}
		
		// Return the length of the full sprm data (+1 for the byte that holds the length itself).
		return (dataLen + 1);
	}


	/**
	 * Implements the application of an Sprm for \ref sprmCIstdPermute which changes the ISTD from 
	 * its original value using a map table.
	 * 
	 * @param grpprl
	 * @param charFormat
	 * @return the length of the sprm data
	 * @exception EOFException
	 */
	private static int applySprmCIstdPermute(DataBuffer grpprl, TransCharFormat charFormat)
			throws EOFException
	{
		int cch, istdFirst, istdLast;
		
		cch = grpprl.readUnsignedByte();
		
		// Skip reserved bytes?
		grpprl.skipBytes(2);
        istdFirst = grpprl.readUnsignedShort();
        istdLast = grpprl.readUnsignedShort();
        
        if (charFormat.styleIndex > istdFirst &&
                charFormat.styleIndex <= istdLast )
        {
            // set the correct ISTD
            grpprl.skipBytes((charFormat.styleIndex - istdFirst) << 1);
            charFormat.styleIndex = grpprl.readUnsignedShort();
        }
        return cch+1;
	}


	/**
	 * Resets the bold, italic, strikethrough, outline, shadow, caps, small caps and hidden flags,
	 * the underlining and the text color to their defaults.
	 *   
	 * @param grpprl
	 * @param charFormat
	 * @return the length of the sprm data
	 * @exception EOFException
	 */
	private static int applySprmCDefault(DataBuffer grpprl, TransCharFormat charFormat)
			throws EOFException
	{
		int flagsToClear = 0x1f7;
		
		charFormat.flags &= ~flagsToClear;
		charFormat.usedFlags |= flagsToClear;
		charFormat.underline = 0;
		charFormat.usedMembers |= 0x10;
		charFormat.textRGB = 0x000000;
		charFormat.usedMembers |= 2;
		
		return 1;
	}


	/**
	 * Sets a simple character flag
	 * 
	 * @param grpprl
	 * @param charFormat
	 * @param mask
	 * @exception EOFException
	 */
	private static void applySimpleCharFlag(DataBuffer grpprl, TransCharFormat charFormat, int mask)
			throws EOFException
	{
		int value;
		value = grpprl.readUnsignedByte();
		
		// If the operand is 0, unset the flag bit.
		// If the operand is 1, set the flag bit.
		// If the operand is 0x80, use the inherited state.
		// If the operand is 0x81, invert the inherited state.
		if (value == 0)
		{
			charFormat.flags &= ~mask;
			charFormat.usedFlags |= mask;
			// clear the inversion flag for this bit
			charFormat.usedFlags &= ~(mask << 22);
		}
		else if (value == 1)
		{
			charFormat.flags |= mask;
			charFormat.usedFlags |= mask;
			// clear the inversion flag for this bit
			charFormat.usedFlags &= ~(mask << 22);
		}
		else if (value == 0x80)
		{
			// Use inherited property state
			charFormat.usedFlags &= ~(mask << 22);
			charFormat.flags &= ~mask;
			charFormat.usedFlags &= ~mask;
		}
		else if (value == 0x81)
		{ 
			// Reverse inherited property state
			charFormat.usedFlags |= mask << 22;
			charFormat.flags &= ~mask;
			charFormat.usedFlags &= ~mask;
		}
	}
	
	
	/**
	 * Applies the sprmCKul sprm by setting the character format's underline type.
	 * 
	 * @param grpprl
	 * @param charFormat
	 * @exception EOFException
	 */
	private static void applySprmCKul(DataBuffer grpprl, TransCharFormat charFormat)
			throws EOFException
	{
		int value;
		
		// Get the sprm's underlining value, convert it to the WTG underlining value, and write the latter
		// into the character format.
		value = grpprl.readUnsignedByte();
		charFormat.underline = mapWordToWTGUnderline(value);
		charFormat.usedMembers |= 0x10;
	}
	
	
	/**
	 * Maps a Word underlining value to the WTG equivalent.
	 * 
	 * @param wordUnderlineType see UNDERLINE constants
	 * @return the WTG underlining value that corresponds to the type parameter
	 */
	private static int mapWordToWTGUnderline(int wordUnderlineType)
	{
 		int wtgUnderlinType;
 		
		switch (wordUnderlineType)
		{
			case UNDERLINE_NONE:
				wtgUnderlinType = 0;
				break;
			case UNDERLINE_SINGLE:
				wtgUnderlinType = 1;
				break;
			case UNDERLINE_BY_WORD:
				wtgUnderlinType = 2;
				break;
			case UNDERLINE_DOUBLE:
				wtgUnderlinType = 3;
				break;
			case UNDERLINE_DOT:
				wtgUnderlinType = 4;
				break;
			case UNDERLINE_THICK:
				wtgUnderlinType = 5;
				break;
			case UNDERLINE_DASH:
				wtgUnderlinType = 6;
				break;
			case UNDERLINE_DOT_DASH:
				wtgUnderlinType = 7;
				break;
			case UNDERLINE_DOT_DOT_DASH:
				wtgUnderlinType = 8;
				break;
			case UNDERLINE_WAVY:
				wtgUnderlinType = 9;
				break;
			case UNDERLINE_THICK_DOT:
				wtgUnderlinType = 10;
				break;
			case UNDERLINE_THICK_DASH:
				wtgUnderlinType = 11;
				break;
			case UNDERLINE_THICK_DOT_DASH:
				wtgUnderlinType = 12;
				break;
			case UNDERLINE_THICK_DOT_DOT_DASH:
				wtgUnderlinType = 13;
				break;
			case UNDERLINE_THICK_WAVY:
				wtgUnderlinType = 14;
				break;
			case UNDERLINE_LONG_DASH:
				wtgUnderlinType = 15;
				break;
			case UNDERLINE_DOUBLE_WAVY:
				wtgUnderlinType = 16;
				break;
            case UNDERLINE_THICK_LONG_DASH:
                wtgUnderlinType = 17;
                break;
			default:
				wtgUnderlinType = 0;
				break;
		}
		
		return wtgUnderlinType;
	}

	
	/**
	 * Maps a WTG underlining value to the Word equivalent.
	 * 
	 * @param wtgUnderlinType the WTG underlining value
	 * @return the Word underlining value that corresponds to the type parameter
	 */
	private static int mapWTGToWordUnderline(int wtgUnderlinType)
	{
 		int wordUnderlineType;
 		
		switch (wtgUnderlinType)
		{
			case 0:
				wordUnderlineType = UNDERLINE_NONE;
				break;
			case 1:
				wordUnderlineType = UNDERLINE_SINGLE;
				break;
			case 2:
				wordUnderlineType = UNDERLINE_BY_WORD;
				break;
			case 3:
				wordUnderlineType = UNDERLINE_DOUBLE;
				break;
			case 4:
				wordUnderlineType = UNDERLINE_DOT;
				break;
			case 5:
				wordUnderlineType = UNDERLINE_THICK;
				break;
			case 6:
				wordUnderlineType = UNDERLINE_DASH;
				break;
			case 7:
				wordUnderlineType = UNDERLINE_DOT_DASH;
				break;
			case 8:
				wordUnderlineType = UNDERLINE_DOT_DOT_DASH;
				break;
			case 9:
				wordUnderlineType = UNDERLINE_WAVY;
				break;
			case 10:
				wordUnderlineType = UNDERLINE_THICK_DOT;
				break;
			case 11:
				wordUnderlineType = UNDERLINE_THICK_DASH;
				break;
			case 12:
				wordUnderlineType = UNDERLINE_THICK_DOT_DASH;
				break;
			case 13:
				wordUnderlineType = UNDERLINE_THICK_DOT_DOT_DASH;
				break;
			case 14:
				wordUnderlineType = UNDERLINE_THICK_WAVY;
				break;
			case 15:
				wordUnderlineType = UNDERLINE_LONG_DASH;
				break;
			case 16:
				wordUnderlineType = UNDERLINE_DOUBLE_WAVY;
				break;
            case 17:
                wordUnderlineType = UNDERLINE_THICK_LONG_DASH;
                break;
			default:
				wordUnderlineType = UNDERLINE_NONE;
				break;
		}
		
		return wordUnderlineType;
	}

	
	/**
	 * Maps a Word color index byte to the RGB equivalent.
	 * 
	 * @param colorIndex 0-16
	 * @param isText true if the index is for a text color, false if highlighting
	 * @return an RGB representation of the color represented by the specified index
	 */
	private static int mapColorIndexToRGB(int colorIndex, boolean isText)
	{
		int rgbValue = 0;

		switch (colorIndex)
		{
			case 0:	// auto
				rgbValue = isText ? 0x000000 : 0xffffff;
				break;
	
			case 1:	//black
				rgbValue = 0x000000;
				break;
	
			case 2:	//blue
				rgbValue = 0x0000ff;
				break;
	
			case 3: //turquoise
				rgbValue = 0x00ffff;
				break;
	
			case 4: //bright green
				rgbValue = 0x00ff00;
				break;
	
			case 5: //pink
				rgbValue = 0xff00ff;
				break;
	
			case 6: //red
				rgbValue = 0xff0000;
				break;
	
			case 7: //yellow
				rgbValue = 0xffff00;
				break;
	
			case 8: //white
				rgbValue = 0xffffff;
				break;
	
			case 9: //dark blue
				rgbValue = 0x000080;
				break;
	
			case 10: //teal
				rgbValue = 0x008080;
				break;
	
			case 11: //green
				rgbValue = 0x008000;
				break;
	
			case 12: //violet
				rgbValue = 0x800080;
				break;
	
			case 13: //dark red
				rgbValue = 0x800000;
				break;
	
			case 14: //dark yellow
				rgbValue = 0x808000;
				break;
	
			case 15: //grey 50%
				rgbValue = 0x808080;
				break;
				
			case 16: //grey 25%
				rgbValue = 0xc0c0c0;
				break;

			default:
				break;
		}

		return rgbValue;
	}
	
	
	/**
	 * Converts a BGR int to RGB format.
	 * 
	 * @param bgrValue
	 * @return the RGB value
	 */
	private static int mapBGRToRGB(int bgrValue)
	{
		return	((bgrValue & 0x000000ff) << 16) | (bgrValue & 0x0000ff00) | ((bgrValue & 0x00ff0000) >> 16);
	}
	
	
	/**
	 * Converts an RGB int to BGR format.
	 * 
	 * @param rgbValue
	 * @return the BGR value
	 */
	private static int mapRGBToBGR(int rgbValue)
	{
		return	((rgbValue & 0x000000ff) << 16) | (rgbValue & 0x0000ff00) | ((rgbValue & 0x00ff0000) >> 16);
	}

	
	/**
	 * Reads an Shd80 structure and computes its RGB value
	 * 
	 * @param shd80
	 * @return the RGB value of the shade's foreground or background color
	 * @exception EOFException
	 */
	private static int mapShd80ToRGB(DataBuffer shd80)
			throws EOFException
	{
		int value;
		int foregroundColorIndex;
		int backgroundColorIndex;
		int patternIndex;
		int shadeColor = 0;
		
		value = shd80.readUnsignedShort();
		foregroundColorIndex = (value & SHD_ICOFORE_MASK) >> SHD_ICOFORE_SHIFT;
		backgroundColorIndex = (value & SHD_ICOBACK_MASK) >> SHD_ICOBACK_SHIFT;
		patternIndex = (value & SHD_IPAT_MASK) >> SHD_IPAT_SHIFT;
		
		// Determine which foreground or background color should be used, based on the
		// pattern index.
		if (value != 0xffff)
		{
			if (DataUtils.useForegroundShade(patternIndex))
				shadeColor = mapColorIndexToRGB(foregroundColorIndex, false);
			else
				shadeColor = mapColorIndexToRGB(backgroundColorIndex, false);
		}
		else
			// For an automatic shade, use white
			shadeColor = 0xffffff;

		return shadeColor;
			
	}
	
	
	/**
	 * Reads a Shd structure and computes its RGB value
	 * 
	 * @param shd
	 * @return the RGB value of the shade's foreground or background color
	 * @exception EOFException
	 */
	private static int mapShdToRGB(DataBuffer shd)
			throws EOFException
	{
		int foreBGR, backBGR;
		int patternIndex;
		int shadeColor = 0;
		
		foreBGR = shd.readInt();
		backBGR = shd.readInt();
		patternIndex = shd.readUnsignedShort();
		
		// Determine which foreground or background color should be used, based on the
		// pattern index.
		if (patternIndex != 0xffff)
		{
			if (DataUtils.useForegroundShade(patternIndex))
				shadeColor = mapBGRToRGB(foreBGR);
			else
				shadeColor = mapBGRToRGB(backBGR);
		}
		else
			// For an automatic shade, use white
			shadeColor = 0xffffff;

		return shadeColor;
			
	}
	
	
	/**
	 * Implements the application of an Sprm for \ref sprmTDefTable which applies a TDefTable, a table
	 * row definition including cell layout, merging, etc.
	 * 
	 * @param grpprl
	 * @param rowFormat
	 * @return the length of the sprm data
	 * @exception EOFException
	 */
	private static int applySprmTDefTable(DataBuffer grpprl, RowFormat rowFormat)
		throws EOFException
	{
		int size, formatByteCount, rgf, cellCount, maxCellCount;

		// Read the total size of the remaining data.
		size = grpprl.readUnsignedShort();
		
		// Read the number of cells in the row.  Only as many cells as the row format can hold
		// are kept.
		cellCount = grpprl.readUnsignedByte();
		maxCellCount = Math.min(rowFormat.cellPositions.length - 1,
			Math.min(rowFormat.cellFlags.length, rowFormat.cellShadeRGBs.length));
		rowFormat.cellCount = Math.max(0, Math.min(cellCount, maxCellCount));
		
		// Read each cell's left boundary in the row.  Also clear the cell flags and set the
		// cell shades to white.
		for (int a=0; a < cellCount; a++)
		{
			if (a <= rowFormat.cellCount)
				rowFormat.cellPositions[a] = grpprl.readShort();
			else
				grpprl.skipBytes(2);
			if (a < rowFormat.cellCount)
			{
				rowFormat.cellFlags[a] = 0;
				rowFormat.cellShadeRGBs[a] = 0xffffff;	// start with white shade
			}
		}
        // And also set the right boundary of the right-most cell, which is also the right
        // offset of the row.
		if (cellCount == rowFormat.cellCount)
			rowFormat.cellPositions[rowFormat.cellCount] = grpprl.readShort();
		else
			grpprl.skipBytes(2);
	
		// After the boundaries is an array of 20-byte descriptors, one for each cell.
	    formatByteCount = getTableDefDescriptorCount(size, cellCount);
	
		for( int c = 0; c < formatByteCount; c++ )
		{
            rgf = grpprl.readUnsignedShort();
			// Convert the vertical merge bits to the row format's cell flags.
			if (c < rowFormat.cellFlags.length)
			{
				if ((rgf & TCF_FIRST_VERT_MERGED) != 0)
					rowFormat.cellFlags[c] |= 2;
	            if( (rgf & TCF_VERT_MERGED) != 0 )
	                rowFormat.cellFlags[c] |= 1;
			}

			grpprl.skipBytes(18);
		}
		
		// Return the size of the full sprm data (+1 is necessary for the extra byte
		// that holds the length itself).
		return (size+1);
	}



	/**
	 * Implements the application of an Sprm for \ref sprmTDefTableShd80 which sets a shade
	 * for each cell in the row.
	 * 
	 * @param grpprl
	 * @param rowFormat
	 * @return the length of the sprm data
	 * @exception EOFException
	 */
	private static int applySprmTDefTableShd80(DataBuffer grpprl, RowFormat rowFormat)
			throws EOFException
	{
		int size, cellCount;
        
        // Read the total size of the remaining data.
        size = grpprl.readUnsignedByte();
        cellCount = Math.min(size / SHD80_SIZE, rowFormat.cellShadeRGBs.length);
		
		// Store the shade rgb for each cell in the row.
		for (int a=0; a < cellCount; a++)
		{
			rowFormat.cellShadeRGBs[a] = mapShd80ToRGB(grpprl);
		}
			
		// Return the size of the full sprm data (+1 is necessary for the extra byte
		// that holds the length itself).
		return (size+1);
	}
	
	
	/**
	 * Implements the application of an Sprm for \ref sprmTDefTableShd, \ref sprmTDefTableShd2nd, and
	 * \ref sprmTDefTableShd3rd, which set the shades of a block of cells in the row.
	 * 
	 * @param grpprl
	 * @param rowFormat
	 * @param sprmCode
	 * @return the length of the sprm data
	 * @exception EOFException
	 */
	private static int applySprmTDefTableShd(DataBuffer grpprl, RowFormat rowFormat, int sprmCode)
			throws EOFException
	{
		int size, cellCount, shadeIndex, a;
        
        // Read the total size of the remaining data.
        size = grpprl.readUnsignedByte();
        cellCount = size / SHD_SIZE;
		
        // Each sprm holds the shades of its own block of cells.
        shadeIndex = 0;
		switch (sprmCode)
		{
			case T_DEF_TABLE_SHD_3RD:
				shadeIndex = 44;
				break;
			case T_DEF_TABLE_SHD:
				shadeIndex = 0;
				break;
			case T_DEF_TABLE_SHD_2ND:
				shadeIndex = 22;
				break;
			default:
				break;
		}
		
		// Store the shade rgb for each cell in the row.
		for (a=0; a < cellCount && (shadeIndex + a) < rowFormat.cellShadeRGBs.length; a++)
		{
			rowFormat.cellShadeRGBs[shadeIndex + a] = mapShdToRGB(grpprl);
		}
			
		// Return the size of the full sprm data (+1 is necessary for the extra byte
		// that holds the length itself).
		return (size+1);
	}
	
	
	/**
     * Get the length of a sprm's data based on the Word rules.
     * 
	 * @param sprm 
	 * @param grpprl positioned just after the sprm code
	 * @param len the length given in the sprm list
	 * @return the true length of the sprm data
     */
    static int getSprmLength(int sprm, DataBuffer grpprl, int len) throws EOFException
    {
        // No length given, find the length from the bytes in the sprm.
        if( len <= 0 )
        {
			// The length of these is a prefix word.
            if( sprm == T_DEF_TABLE || sprm == T_DEF_TABLE_10 )
            {
                len = grpprl.readUnsignedShort()+1;
            }
            else if( sprm == P_CHG_TABS )
            {
                len = getSprmPChgTabsLen(grpprl)+1;
            }
            else
            {
                len = grpprl.readUnsignedByte()+1;
            }
        }
        return len;
    }
    

    /**
     * Get the operand length of a sprmPChgTabs, whose length byte may be 255, in which case
     * the length is computed from the numbers of deleted and inserted tabs.
     * 
     * @param grpprl positioned at the operand's length byte
     * @return length of the sprmPChgTabs operand
     */
    private static int getSprmPChgTabsLen( DataBuffer grpprl ) throws EOFException
    {
        int len = grpprl.readUnsignedByte();
        if( len == 255 )
        {
            // complicated length
            int num_itbdDel = grpprl.readUnsignedByte();
            grpprl.skipBytes(num_itbdDel<<2);
            len = grpprl.readUnsignedByte();
            len = (num_itbdDel<<2)+2+len*3;
        }
        return len;
    }


    /**
     * Converts a one-byte fast-save sprm index and its operand into a grpprl holding the
     * equivalent sprm.  Unknown indices produce an empty grpprl.
     * 
	 * @param sprmIndex 
	 * @param value 
     * @param grpprl receives the sprm code followed by the operand
     */
    static void convertGrpprlInRgsprm(int sprmIndex, int value, DataBuffer grpprl)
    {
        int sprm = 0;
        
        grpprl.setLength(0);
        
    	switch( sprmIndex )
    	{
    		case FS_P_INC_LVL:				sprm = P_INC_LVL; break;
    		case FS_P_JC:					sprm = P_JC; break;
    		case FS_PF_SIDE_BY_SIDE:		sprm = PF_SIDE_BY_SIDE; break;
    		case FS_PF_KEEP:				sprm = PF_KEEP; break;
    		case FS_PF_KEEP_FOLLOW:			sprm = PF_KEEP_FOLLOW; break;
    		case FS_PF_PAGE_BREAK_BEFORE:	sprm = PF_PAGE_BREAK_BEFORE; break;
    		case FS_P_BRCL:					sprm = P_BRCL; break;
    		case FS_P_BRCP:					sprm = P_BRCP; break;
    		case FS_P_ILVL:					sprm = P_ILVL; break;
    		case FS_PF_NO_LINE_NUMB:		sprm = PF_NO_LINE_NUMB; break;
    		case FS_PF_IN_TABLE:			sprm = PF_IN_TABLE; break;
    		case FS_PF_TTP:					sprm = PF_TTP; break;
    		case FS_P_PC:					sprm = P_PC; break;
    		case FS_P_WR:					sprm = P_WR; break;
    		case FS_PF_NO_AUTO_HYPH:		sprm = PF_NO_AUTO_HYPH; break;
    		case FS_PF_LOCKED:				sprm = PF_LOCKED; break;
    		case FS_PF_WIDOW_CONTROL:		sprm = PF_WIDOW_CONTROL; break;
            case FS_PF_KINSOKU:				sprm = PF_KINSOKU; break;
            case FS_PF_WORD_WRAP:			sprm = PF_WORD_WRAP; break;
            case FS_PF_OVERFLOW_PUNCT:		sprm = PF_OVERFLOW_PUNCT; break;
            case FS_PF_TOP_LINE_PUNCT:		sprm = PF_TOP_LINE_PUNCT; break;
            case FS_PF_AUTO_SPACE_DE:		sprm = PF_AUTO_SPACE_DE; break;
            case FS_PF_AUTO_SPACE_DN:		sprm = PF_AUTO_SPACE_DN; break;
    		case FS_P_I_SNAP_BASE_LINE:		sprm = P_I_SNAP_BASE_LINE; break;
			case FS_CF_R_MARK:				sprm = CF_R_MARK; break;
    		case FS_CF_FLD_VANISH:			sprm = CF_FLD_VANISH; break;
    		case FS_CF_DATA:				sprm = CF_DATA; break;
    		case FS_CF_OLE2:				sprm = CF_OLE2; break;
    		case FS_C_HIGHLIGHT:			sprm = C_HIGHLIGHT; break;
    		case FS_CF_EMBOSS:				sprm = CF_EMBOSS; break;
    		case FS_C_SFX_TEXT:				sprm = C_SFX_TEXT; break;
    		case FS_C_PLAIN:				sprm = C_PLAIN; break;
    		case FS_CF_BOLD:				sprm = CF_BOLD; break;
    		case FS_CF_ITALIC:				sprm = CF_ITALIC; break;
    		case FS_CF_STRIKE:				sprm = CF_STRIKE; break;
    		case FS_CF_OUTLINE:				sprm = CF_OUTLINE; break;
    		case FS_CF_SHADOW:				sprm = CF_SHADOW; break;
    		case FS_CF_SMALL_CAPS:			sprm = CF_SMALL_CAPS; break;
    		case FS_CF_CAPS:				sprm = CF_CAPS; break;
    		case FS_CF_VANISH:				sprm = CF_VANISH; break;
    		case FS_C_KUL:					sprm = C_KUL; break;
    		case FS_C_ICO:					sprm = C_ICO; break;
    		case FS_C_HPS_INC:				sprm = C_HPS_INC; break;
    		case FS_C_HPS_POS_ADJ:			sprm = C_HPS_POS_ADJ; break;
    		case FS_C_ISS:					sprm = C_ISS; break;
    		case FS_CF_D_STRIKE:			sprm = CF_D_STRIKE; break;
    		case FS_CF_IMPRINT:				sprm = CF_IMPRINT; break;
    		case FS_CF_SPEC:				sprm = CF_SPEC; break;
    		case FS_CF_OBJ:					sprm = CF_OBJ; break;
    		case FS_PIC_BRCL:				sprm = PIC_BRCL; break;
    		case FS_P_OUT_LVL:				sprm = P_OUT_LVL; break;
    		default: sprm = 0; break;
    	}
    	if( sprm != 0 )
		{
    		grpprl.writeShort(sprm);
    		grpprl.writeByte(value);
    	}
	}

	
	/**
	 * @param grpprl which has both paragraph and character properties
	 * @param newGrpprl receives only the paragraph and table sprms
	 * @exception EOFException
	 */
	static void extractPapxGrpprlFromFastSaveGrpprl(DataBuffer grpprl, DataBuffer newGrpprl)
        throws EOFException
	{
		int grpprlLen, len, sprm, idx;
		
		grpprlLen = grpprl.getLength();
        newGrpprl.setLength(0);
		
		for (idx = 0; idx + 1 < grpprlLen;)
		{
			// Get this sprm's code and its length
			grpprl.setPosition(idx);
			sprm = grpprl.readUnsignedShort();
			mLocalSprmValues.init(sprm);
			len = getSprmLength(sprm, grpprl, mLocalSprmValues.len);
			
			// Keep only paragraph and table sprms
			if (mLocalSprmValues.sgc == SPRM_PAP || mLocalSprmValues.sgc == SPRM_TAP)	{
				grpprl.setPosition(idx);
				newGrpprl.write(grpprl, (len + 2));
			}

			idx += len + 2;		
		}
	}


	/**
	 * @param grpprl which has both paragraph and character properties
	 * @param newGrpprl receives only the character and picture sprms
	 * @exception EOFException
	 */
	static void extractChpxGrpprlFromFastSaveGrpprl(DataBuffer grpprl, DataBuffer newGrpprl)
        throws EOFException
	{
		int grpprlLen, len, sprm, idx;
		
		grpprlLen = grpprl.getLength();
        newGrpprl.setLength(0);
		
		for (idx = 0; idx + 1 < grpprlLen;)
		{
			// Get this sprm's code and its length
			grpprl.setPosition(idx);
			sprm = grpprl.readUnsignedShort();
			mLocalSprmValues.init(sprm);
			len = getSprmLength(sprm, grpprl, mLocalSprmValues.len);
			
			// Keep only character and picture sprms
			if (mLocalSprmValues.sgc == SPRM_CHP || mLocalSprmValues.sgc == SPRM_PIC)	{
				grpprl.setPosition(idx);
				newGrpprl.write(grpprl, (len + 2));
			}

			idx += len + 2;
		}
	}


	/**
	 * Merges a fastSave grpprl into an existing PAPX grpprl and writes the combined grpprl to a new
	 * destination grpprl.
	 * 
	 * @param existingGrpprl the original paragraph grpprl
	 * @param fsGrpprl the fastSave grpprl
	 * @param newGrpprl the destination grpprl created from combining the two source grpprls
	 * @exception EOFException
	 */
	static void mergeFastSavePapx(DataBuffer existingGrpprl, DataBuffer fsGrpprl, DataBuffer newGrpprl)
        throws EOFException
	{
		int fsLen, fsPos, fsSprm, len;
		
		fsLen = fsGrpprl.getLength();
        newGrpprl.setLength(0);

        // Copy the original papx grpprl into the destination grpprl.
        existingGrpprl.setPosition(0);
        newGrpprl.write(existingGrpprl, existingGrpprl.getLength());
		
		for (fsPos = 0; fsPos + 1 < fsLen;)
		{
			fsGrpprl.setPosition(fsPos);
			
			fsSprm = fsGrpprl.readUnsignedShort();
			mLocalSprmValues.init(fsSprm);
			len = getSprmLength(fsSprm, fsGrpprl, mLocalSprmValues.len);
			fsGrpprl.setPosition(fsPos + 2);
			
			// If this sprm does not need special handling, add it to the grpprl.
			if (!isProtectedFastSaveSprm(fsSprm, mLocalSprmValues.sgc))
			{
				// Replace the sprm in the destination grpprl, or append it.
				replaceSprm(fsSprm, fsGrpprl, len, newGrpprl, true);
			}
			else
			{
				// Handle special sprms.
                switch( fsSprm )
                {
					case T_DELETE:
						applySprmTDelete(fsGrpprl, newGrpprl);
						break;
					case T_MERGE:
						applySprmTMerge(fsGrpprl, newGrpprl);
						break;
					case T_SPLIT:
						applySprmTSplit(fsGrpprl, newGrpprl);
						break;
					case T_INSERT:
						applySprmTInsert(fsGrpprl, newGrpprl);
						break;
					case T_DXA_COL:
						applySprmTDxaCol(fsGrpprl, newGrpprl);
						break;
					case T_SET_SHD_80:
						applySprmTSetShd80(fsGrpprl, newGrpprl);
						break;
					case T_SET_BRC_80:
						applySprmTSetBrc(fsGrpprl, newGrpprl, true);
						break;						
					case T_VERT_MERGE:
						applySprmTVertMerge(fsGrpprl, newGrpprl);
						break;
					case T_SET_SHD:
						applySprmTSetShd(fsGrpprl, newGrpprl);
						break;
					case T_SET_BRC:
						applySprmTSetBrc(fsGrpprl, newGrpprl, false);
						break;						
					case T_CELL_WIDTH:
						applySprmTCellWidth(fsGrpprl, newGrpprl);
						break;
					default:
						break;
                }
			}
			
			// Advance to the next fastSave sprm.
			fsPos += len + 2;
		}
	}
	

	/**
	 * Merges a fastSave grpprl into an existing CHPX grpprl and writes the combined grpprl to a new
	 * destination grpprl.
	 * 
	 * @param existingGrpprl the original character grpprl
	 * @param fsGrpprl the fastSave grpprl
	 * @param newGrpprl the destination grpprl created from combining the two source grpprls
	 * @exception EOFException
	 */
	static void mergeFastSaveChpx(DataBuffer existingGrpprl, DataBuffer fsGrpprl, DataBuffer newGrpprl)
			throws EOFException
	{
		int fsLen, fsPos, fsSprm, len;
		
		fsLen = fsGrpprl.getLength();
        newGrpprl.setLength(0);

        // Copy the original chpx grpprl into the destination grpprl.
        existingGrpprl.setPosition(0);
        newGrpprl.write(existingGrpprl, existingGrpprl.getLength());
		
		for (fsPos = 0; fsPos + 1 < fsLen;)
		{
			// Store the fastSave sprm.
			fsGrpprl.setPosition(fsPos);			
			fsSprm = fsGrpprl.readUnsignedShort();
			mLocalSprmValues.init(fsSprm);
			len = getSprmLength(fsSprm, fsGrpprl, mLocalSprmValues.len);
			fsGrpprl.setPosition(fsPos + 2);

			// If this sprm does not need special handling, add it to the grpprl.
			if (!isProtectedFastSaveSprm(fsSprm, mLocalSprmValues.sgc))
			{
				// Replace the sprm in the destination grpprl, or append it.
				replaceSprm(fsSprm, fsGrpprl, len, newGrpprl, false);
			}

			// Advance to the next fastSave sprm.
			fsPos += len + 2;
		}
	}
	

	/**
	 * Determines whether a sprm requires special handling in a fast-saved document instead
	 * of simply replacing an existing sprm.
	 * 
	 * @param sprm the sprm to check
	 * @param sgc the sgc of the sprm
	 * @return true if the sprm edits existing data instead of simply setting a property
	 */
	private static boolean isProtectedFastSaveSprm(int sprm, int sgc)
	{
		boolean protectedSprm = false;

		switch (sgc)
		{
			case SPRM_PAP:
				switch (sprm)
				{
					case P_INC_LVL:
					case P_NEST:
					case P_ISTD_PERMUTE:
					case P_CHG_TABS:
						protectedSprm = true;
						break;
					default:
						break;
				}
				break;

			case SPRM_CHP:
				switch (sprm)
				{
					case C_DEFAULT:
					case C_PLAIN:
					case C_HPS_INC:
					case C_HPS_POS_ADJ:
					case C_ISTD_PERMUTE:
					case C_MAJORITY:
						protectedSprm = true;
						break;
					default:
						break;
				}
				break;

			case SPRM_PIC:
				if (sprm == PIC_SCALE)
					protectedSprm = true;
				break;
			case SPRM_TAP:
				protectedSprm = true;
				break;
			default:
				break;
		}
		
		return protectedSprm;
	}
	
	
	/**
	 * Replaces an existing Sprm within a grpprl if it exists or simply adds the sprm if it
	 * does not.
	 * 
	 * @param sprm 16-bit sprm code
	 * @param newSprmData new data for the sprm
	 * @param newSprmDataLen number of bytes in the new data array
	 * @param targetGrpprl the grpprl in which the sprm will be added or replaced
	 * @param isPapxGrpprl whether to skip the initial style index
	 * @exception EOFException
	 */
	static void replaceSprm(
		int sprm, DataBuffer newSprmData, int newSprmDataLen, DataBuffer targetGrpprl, boolean isPapxGrpprl)
		throws EOFException	
	{
		int targetSprmDataLen, targetSprmOffset;
		
		// If the sprm exists in the original grpprl, make room for the new sprm in its place.
		targetSprmDataLen = findSprm(sprm, targetGrpprl, isPapxGrpprl);
		if (targetSprmDataLen != -1)
		{
			targetSprmOffset = targetGrpprl.getPosition();
			MemUtils.bufferRemove(targetGrpprl, targetSprmOffset, targetSprmDataLen + 2);			
			MemUtils.bufferInsert(targetGrpprl, targetSprmOffset, newSprmDataLen + 2);
		}
		
		// Write the new sprm.
		targetGrpprl.writeShort(sprm);
		targetGrpprl.write(newSprmData, newSprmDataLen);	
	}
	
	
	/**
	 * Locates a sprm in a grpprl and sets the current read/write position to the start
	 * of the sprm (the 2-byte sprm code).  If the sprm is not found, the position is set to
	 * the end of the grpprl.
	 * 
	 * @param targetSprm
	 * @param grpprl
	 * @param isPapxGrpprl whether to skip the initial style index
	 * @return the data length of the sprm in the grpprl, or -1 if not found
	 * @exception EOFException
	 */
	private static int findSprm(int targetSprm, DataBuffer grpprl, boolean isPapxGrpprl)
		throws EOFException
	{
		int i, grpprlLen, sprm, sprmLen, foundSprmLen;
		
		foundSprmLen = -1;
		
		// Find the targeted sprm within the grpprl.
		grpprlLen = grpprl.getLength();
		grpprl.setPosition(isPapxGrpprl ? 2 : 0);
		for (i = grpprl.getPosition(); i+1 < grpprlLen;)
		{
			sprm = grpprl.readUnsignedShort();
			mLocalSprmValues.init(sprm);
			sprmLen = getSprmLength(sprm, grpprl, mLocalSprmValues.len);
			
			if (sprm == targetSprm)
			{
				// Move the read/write position back to the sprm code.
				grpprl.setPosition(i);
				foundSprmLen = sprmLen;
				break;
			}
			
			// Advance the read/write position.
			i += (sprmLen+2);
			grpprl.setPosition(i);
		}
		
		// Move the read/write position to the end of the grpprl if necessary.
		if (foundSprmLen == -1)
			grpprl.setPosition(grpprlLen);
		
		return foundSprmLen;
	}
	
	
	/**
	 * Locates a sprm in a grpprl and removes it.
	 * 
	 * @param targetSprm
	 * @param grpprl
	 * @param isPapxGrpprl whether to skip the initial style index
	 * @param checkMultiple whether to remove every occurrence of the sprm
	 * @exception EOFException
	 */
	static void removeSprm(int targetSprm, DataBuffer grpprl, boolean isPapxGrpprl, boolean checkMultiple)
		throws EOFException
	{
		int targetSprmLen;
		
		// Find the targeted sprm within the grpprl, repeating as necessary.
		targetSprmLen = findSprm(targetSprm, grpprl, isPapxGrpprl);
		while (targetSprmLen != -1)
		{
			// Remove the sprm (the sprm length includes only the data length, so we add 2 to encompass the sprm
			// identifier as well).
			MemUtils.bufferRemove(grpprl, grpprl.getPosition(), targetSprmLen + 2);
			
			// Only continue if we expect to find more than one of the sprm.
			if (!checkMultiple)
				break;
			
			// Find the targeted sprm within the grpprl.
			targetSprmLen = findSprm(targetSprm, grpprl, isPapxGrpprl);
		}
	}
	
	
	// These are other Sprm handlers added as necessary.
	
	private static void applySprmTInsert(DataBuffer fsGrpprl, DataBuffer newGrpprl)
		throws EOFException
	{
        int tableSprmDataLen, grpprlDelta, tableSprmPos, tableDefSize, tableDescriptorCount;
        int colIndex, pos, newDescriptorByteCount, headerLen;
        int itcInsert, ctc, dxaCol, cellCount, cellPosBytes, twipDelta;
		
		itcInsert = fsGrpprl.readUnsignedByte();
		ctc = fsGrpprl.readUnsignedByte();

		dxaCol = fsGrpprl.readUnsignedShort();
		twipDelta = ctc * dxaCol;

		// Find the targeted sprm within the grpprl.
		tableSprmDataLen = findSprm(T_DEF_TABLE, newGrpprl, true);
		tableSprmPos = newGrpprl.getPosition();
		if (tableSprmDataLen != -1)
		{
		        grpprlDelta = 0;

			// Go to the start of the sprm data (by skipping over the sprm ID).
			headerLen = 2;
			newGrpprl.skipBytes(headerLen);

			// Read the length of the remaining data.
			tableDefSize = newGrpprl.readUnsignedShort();

			// Read the number of cells in the row.
			cellCount = newGrpprl.readUnsignedByte();

			// Read the boundary at the insertion point.
			cellPosBytes = itcInsert << 1;
			newGrpprl.skipBytes(cellPosBytes);
			pos = newGrpprl.readShort();

			// Insert the additional cells
			MemUtils.bufferInsert(newGrpprl, newGrpprl.getPosition(), ctc << 1);
                        grpprlDelta += (ctc << 1);
			for( int c = 0; c < ctc; c++ )
			{
		        newGrpprl.writeShort(pos + dxaCol);
				pos += dxaCol;
			}

			// Adjust the following cells
			for (colIndex=itcInsert+1; colIndex <= cellCount; colIndex++)
			{
				pos = newGrpprl.readShort();
				newGrpprl.setPosition(newGrpprl.getPosition() - 2);
				newGrpprl.writeShort(pos + twipDelta);
			}

		    	tableDescriptorCount = getTableDefDescriptorCount(tableDefSize, cellCount);
		        if( tableDescriptorCount > itcInsert )
		        {
		            	// Insert the descriptor fields
		            	newDescriptorByteCount = ctc * 20;
		        	newGrpprl.skipBytes(itcInsert*20);
		        	MemUtils.bufferInsert(newGrpprl, newGrpprl.getPosition(), newDescriptorByteCount);
                                grpprlDelta += newDescriptorByteCount;
		        	Arrays.fill(
					newGrpprl.getArray(), (byte)0, newGrpprl.getArrayPosition(), newDescriptorByteCount);
		        }
			
			// Go back and fix the size and cell count
			newGrpprl.setPosition(tableSprmPos+2);
			newGrpprl.writeShort(tableDefSize + grpprlDelta);
			newGrpprl.writeByte(cellCount+ctc);

			// Apply other properties
			insertCellProperty(newGrpprl, T_DEF_TABLE_SHD_80, mDefaultShd80, itcInsert, ctc);
			insertCellProperty(newGrpprl, T_DEF_TABLE_SHD, mDefaultShd, itcInsert, ctc);

			insertCellProperty(newGrpprl, T_BRC_TOP_CV, mDefaultColorRef, itcInsert, ctc);
			insertCellProperty(newGrpprl, T_BRC_LEFT_CV, mDefaultColorRef, itcInsert, ctc);
			insertCellProperty(newGrpprl, T_BRC_BOTTOM_CV, mDefaultColorRef, itcInsert, ctc);
			insertCellProperty(newGrpprl, T_BRC_RIGHT_CV, mDefaultColorRef, itcInsert, ctc);
		}
	}
	

	private static void insertCellProperty(
		DataBuffer newGrpprl, int sprm, byte[] data, int insertIndex, int ctc)
		throws EOFException
	{
        	int tableSprmDataLen, propertyCount, insertDataLen, tableSprmPos;

		int size = data.length;

		tableSprmDataLen = findSprm(sprm, newGrpprl, true);
		if( tableSprmDataLen == -1 )
			return;
		tableSprmPos = newGrpprl.getPosition();
		newGrpprl.skipBytes(2);
        propertyCount = newGrpprl.readUnsignedByte() / size;
		if( sprm == T_DEF_TABLE_SHD )
		{
			// This sprm holds at most 22 shades.
			if( (propertyCount+ctc) > 22 )
				return;
		}
        if( insertIndex >= propertyCount )
        {
            return;
        }
		insertDataLen = ctc * size;
		newGrpprl.skipBytes(insertIndex * size);
		MemUtils.bufferInsert(newGrpprl, newGrpprl.getPosition(), insertDataLen);
		for( int c = 0; c < ctc; c++ )
			newGrpprl.write(data);

		newGrpprl.setPosition(tableSprmPos+2);
		newGrpprl.writeByte(tableSprmDataLen+insertDataLen-1);
	}


	/**
	 * Implements the application of an Sprm for \ref sprmTDelete which deletes one or more cells,
	 * shifting other cells over as necessary.
	 * 
	 * @param fsGrpprl
	 * @param newGrpprl
	 */
	private static void applySprmTDelete(DataBuffer fsGrpprl, DataBuffer newGrpprl)
		throws EOFException
	{
        int tableSprmDataLen, grpprlDelta, tableSprmPos, tableDefSize, tableDescriptorCount;
        int colIndex, pos, deleteDescriptorByteCount, twipDelta;
		int itcFirst, itcLim, cellCount, cellPosBytes, last;
		
		// Read the indices to start and limit the deletion (limits are one-beyond the last cell deleted).
		itcFirst = fsGrpprl.readUnsignedByte();
		itcLim = fsGrpprl.readUnsignedByte();
	    last = itcLim-itcFirst;
	    
		// Find the targeted sprm within the grpprl.
		tableSprmDataLen = findSprm(T_DEF_TABLE, newGrpprl, true);
		tableSprmPos = newGrpprl.getPosition();
		if (tableSprmDataLen != -1)
		{
	        grpprlDelta = 0;

			// Go to the start of the sprm data (by skipping over the sprm ID).
			newGrpprl.skipBytes(2);

			// Read the length of the remaining data.
			tableDefSize = newGrpprl.readUnsignedShort();

			// Read the number of cells in the row.
			cellCount = newGrpprl.readUnsignedByte();

			// Read the boundaries of the deleted range.
			cellPosBytes = itcFirst << 1;
			newGrpprl.skipBytes(cellPosBytes);
			pos = newGrpprl.readShort();

            	newGrpprl.skipBytes((last-1)<<1);
	       	twipDelta = pos-newGrpprl.readShort();

			// Delete the cells
			grpprlDelta += (itcFirst-itcLim)<<1;
			MemUtils.bufferRemove(newGrpprl, newGrpprl.getPosition()+grpprlDelta, -grpprlDelta);
			for (colIndex=itcLim+1; colIndex <= cellCount; colIndex++)
			{
				pos = newGrpprl.readShort();
				newGrpprl.setPosition(newGrpprl.getPosition() - 2);
				newGrpprl.writeShort(pos + twipDelta);
			}

            	tableDescriptorCount = getTableDefDescriptorCount(tableDefSize, cellCount);
            	if( tableDescriptorCount > itcFirst )
            	{
                	deleteDescriptorByteCount = (Math.min(tableDescriptorCount, itcLim) - itcFirst)*20;
                	// skip the descriptors of the cells before the deleted range
                	newGrpprl.skipBytes(itcFirst*20);

			MemUtils.bufferRemove(newGrpprl, newGrpprl.getPosition(), deleteDescriptorByteCount);
                        grpprlDelta -= deleteDescriptorByteCount;
            	}
			
			// Go back and fix the size and cell count
			newGrpprl.setPosition(tableSprmPos+2);
			newGrpprl.writeShort(tableDefSize + grpprlDelta);
			newGrpprl.writeByte(cellCount-last);

			// Apply other properties
			deleteCellProperty(newGrpprl, T_DEF_TABLE_SHD_80, 2, itcFirst, last);
			deleteCellProperty(newGrpprl, T_DEF_TABLE_SHD, 10, itcFirst, last);

			deleteCellProperty(newGrpprl, T_BRC_TOP_CV, 4, itcFirst, last);
			deleteCellProperty(newGrpprl, T_BRC_LEFT_CV, 4, itcFirst, last);
			deleteCellProperty(newGrpprl, T_BRC_BOTTOM_CV, 4, itcFirst, last);
			deleteCellProperty(newGrpprl, T_BRC_RIGHT_CV, 4, itcFirst, last);
		}
    }

    private static void deleteCellProperty(DataBuffer newGrpprl, int sprm, int size, int itcFirst, int last)
		throws EOFException
	{
        	int tableSprmDataLen, propertyCount, deleteDataLen, tableSprmPos;

		tableSprmDataLen = findSprm(sprm, newGrpprl, true);
		if( tableSprmDataLen == -1 )
			return;
		tableSprmPos = newGrpprl.getPosition();
		newGrpprl.skipBytes(2);
        propertyCount = newGrpprl.readUnsignedByte()/size;
        	if( itcFirst >= propertyCount )
        	{
        	    return;
        	}

        	deleteDataLen = (Math.min(last, propertyCount-itcFirst)*size);
		newGrpprl.skipBytes(itcFirst*size);
		MemUtils.bufferRemove(newGrpprl, newGrpprl.getPosition(), deleteDataLen);
		// Update the sprm's length byte.
		newGrpprl.setPosition(tableSprmPos+2);
		newGrpprl.writeByte(tableSprmDataLen-deleteDataLen-1);
	}


   /**
    * Get the number of cell descriptors in a table definition sprm.
    * 
    * @param tableDefSize size of the table definition sprm data
    * @param cellCount number of cells in the row
    * @return tableDefDescriptorCount
    */
   private static int getTableDefDescriptorCount(int tableDefSize, int cellCount)
   {
      return ((tableDefSize - 1 - ((cellCount + 1) << 1)) / 20);
   }


    private static void applySprmTDxaCol(DataBuffer fsGrpprl, DataBuffer newGrpprl)
        throws EOFException
    {
        int twipDelta, cellCount;
        int colIndex, pos, itcFirst, itcLim, dxaCol;

        itcFirst = fsGrpprl.readUnsignedByte();
        itcLim  = fsGrpprl.readUnsignedByte();
        dxaCol   = fsGrpprl.readUnsignedShort();

        //Grab Table Width
        int last = itcLim-itcFirst;
        cellCount = parseGrrprlToTableDefCellWidths(newGrpprl, itcLim);
       if( cellCount == 0 )
          return;

        // Give each cell in the range the width dxaCol and shift the following
        // boundaries by the change in width of the range.
       newGrpprl.skipBytes(itcFirst<<1);
        pos = newGrpprl.readShort();
        newGrpprl.skipBytes((last-1)<<1);
       twipDelta = (((last)*dxaCol)-(newGrpprl.readShort()-pos));
        
        // Move back to the first item and modify
        newGrpprl.setPosition(newGrpprl.getPosition() - (last << 1));
        for (colIndex=1; colIndex <= last; colIndex++)
        {
            newGrpprl.writeShort((colIndex*dxaCol)+pos);
        }

        // Adjust all remaining items
        colIndex = itcLim+1;
        while( colIndex <= cellCount )
        {
            pos = newGrpprl.readShort();
            newGrpprl.setPosition(newGrpprl.getPosition() - 2);
            newGrpprl.writeShort(pos + twipDelta);
            colIndex++;
        }
    }


    private static void applySprmTCellWidth(DataBuffer fsGrpprl, DataBuffer newGrpprl)
        throws EOFException
    {
        int cellCount;
        int itcFirst, itcLim, ftsWidth, wWidth, value;

        fsGrpprl.readUnsignedByte();
        itcFirst = fsGrpprl.readUnsignedByte();
        itcLim  = fsGrpprl.readUnsignedByte();
        ftsWidth = fsGrpprl.readUnsignedByte();
        wWidth   = fsGrpprl.readShort();
                
        // Get the table descriptor
        cellCount = prepareForTableDefDescriptorEdit(newGrpprl, itcFirst, itcLim);
        if( cellCount == 0 )
        	return;

        // Adjust descriptors
        for( int c = itcFirst; c < itcLim; c++ )
        {
            // Bits 9-11 are the width type
            value = newGrpprl.readUnsignedShort();
            value &= 0xf1ff;
            value |= ((ftsWidth<<TC_FTS_WIDTH_SHIFT)&TC_FTS_WIDTH_MASK);
            // Back up the pointer so we can change the width and flags
            newGrpprl.setPosition(newGrpprl.getPosition() - 2);
            newGrpprl.writeShort(value);
            // Stick the width in there
            newGrpprl.writeShort(wWidth);
            newGrpprl.skipBytes(16);
        }
    }


	/**
	 * Implements the application of an Sprm for \ref sprmTMerge which merges cells itcFirst to
	 * itcLim-1 horizontally into the first of them.
	 * 
	 * @param fsGrpprl
	 * @param newGrpprl
	 */
	private static void applySprmTMerge(DataBuffer fsGrpprl, DataBuffer newGrpprl)
		throws EOFException
	{
        int cellCount;
        int itcFirst, itcLim, grf;

		// Read the index of the first cell to be merged, and the cell just after the last to be merged.
		itcFirst = fsGrpprl.readUnsignedByte();
		itcLim = fsGrpprl.readUnsignedByte();
                
        	// Get the table descriptor
        	cellCount = prepareForTableDefDescriptorEdit(newGrpprl, itcFirst, itcLim);
        	if( cellCount == 0 )
         	    return;
         	
        	// Adjust descriptors
        	for( int c = itcFirst; c < itcLim; c++ )
        	{
            	grf = newGrpprl.readUnsignedShort();
            
                if( c == itcFirst )
                {
                    // first cell of the merged range
                    grf |= TCF_FIRST_MERGED;
                    grf &= ~TCF_MERGED;
                }
                else
                {
                    // cell merged into the first one
                    grf |= TCF_MERGED;
                    grf &= ~TCF_FIRST_MERGED;
                }
            	
                // Back up the pointer so we can change the flags
                newGrpprl.setPosition(newGrpprl.getPosition() - 2);
                newGrpprl.writeShort(grf);
                newGrpprl.skipBytes(18);
            }
    	}


	/**
	 * Implements the application of an Sprm for \ref sprmTSplit which clears the horizontal merge
	 * flags of cells itcFirst to itcLim-1.
	 * 
	 * @param fsGrpprl
	 * @param newGrpprl
	 */
	private static void applySprmTSplit(DataBuffer fsGrpprl, DataBuffer newGrpprl)
		throws EOFException
	{
        int cellCount;
        int itcFirst, itcLim, grf;


		// Read the range of cells to split.
		itcFirst = fsGrpprl.readUnsignedByte();
		itcLim = fsGrpprl.readUnsignedByte();

        	// Get the table descriptor
    		cellCount = prepareForTableDefDescriptorEdit(newGrpprl, itcFirst, itcLim);
        	if( cellCount == 0 )
        	    return;

        	// Adjust descriptors
        	for( int c = itcFirst; c < itcLim; c++ )
        	{
            	grf = newGrpprl.readUnsignedShort();

                grf &= ~(TCF_FIRST_MERGED|TCF_MERGED);

                // Back up the pointer so we can change the flags
                newGrpprl.setPosition(newGrpprl.getPosition() - 2);
                newGrpprl.writeShort(grf);
                newGrpprl.skipBytes(18);
            }
        }

	private static void applySprmTVertMerge(DataBuffer fsGrpprl, DataBuffer newGrpprl)
		throws EOFException
	{
        int cellCount, value;
        int itcFirst, grf;

		// Read the index of the cell and the merge code.
		fsGrpprl.readUnsignedByte();
		itcFirst = fsGrpprl.readUnsignedByte();
		grf = fsGrpprl.readUnsignedByte();

    		// Get the table descriptor
    		cellCount = prepareForTableDefDescriptorEdit(newGrpprl, itcFirst, itcFirst+1);
        	if( cellCount == 0 )
        	    return;

            value = newGrpprl.readUnsignedShort();
            switch( grf )
            {
                case 0: // not merged
                    value &= ~TCF_FIRST_VERT_MERGED;
                    value &= ~TCF_VERT_MERGED;
                    break;
                case 1: // merged into the cell above
                    value &= ~TCF_FIRST_VERT_MERGED;
                    value |= TCF_VERT_MERGED;
                    break;
                case 3: // first cell of a vertical merge
                    value |= TCF_FIRST_VERT_MERGED;
                    value |= TCF_VERT_MERGED;
                    break;
                default:
                    break;
            }

            // Back up the pointer so we can change the flags
            newGrpprl.setPosition(newGrpprl.getPosition() - 2);
            newGrpprl.writeShort(value);
    	}


   /**
    * Positions the grpprl at the descriptor of cell i in the table definition sprm, first adding
    * zeroed descriptors for any cells that have none.
    * 
    * @return the number of cells in the row, or 0 if there is no table definition sprm
    */
   private static int prepareForTableDefDescriptorEdit(
        DataBuffer grpprl, int i, int lim) throws EOFException
   {
        int tableSprmDataLen, cellCount, tableSprmPos, tableDefSize, tableDescriptorCount, addBytes;

        // Move to the tableDef descriptor bytes
        tableSprmDataLen = findSprm(T_DEF_TABLE, grpprl, true);
           if( tableSprmDataLen == -1 )
            return 0;
        tableSprmPos = grpprl.getPosition();

        // get the cellCount and check for descriptor bytes
        grpprl.skipBytes(2);
        tableDefSize = grpprl.readUnsignedShort();
        cellCount = grpprl.readUnsignedByte();

        tableDescriptorCount = getTableDefDescriptorCount(tableDefSize, cellCount);

        // Add zeroed descriptors for the cells without one
        if( tableDescriptorCount < cellCount )
        {
            addBytes = (cellCount - tableDescriptorCount) * 20;
            grpprl.setPosition(grpprl.getPosition() - 3);
            grpprl.writeShort(tableDefSize + addBytes);
           grpprl.skipBytes(((cellCount+1) << 1) + 1 +
           	(tableDescriptorCount * 20));

           MemUtils.bufferInsert(grpprl, grpprl.getPosition(), addBytes);
           Arrays.fill(grpprl.getArray(), (byte)0, grpprl.getArrayPosition(), addBytes);
        }

        // Move to the correct index
    	grpprl.setPosition(tableSprmPos + 5 + ((cellCount+1) << 1) + (i*20));

    	return cellCount;
    }


	private static void applySprmTSetShd80(DataBuffer fsGrpprl, DataBuffer newGrpprl)
		throws EOFException
	{
        int cellCount;
        int itcFirst, itcLim;

		// Read the range of cells to shade.
		itcFirst = fsGrpprl.readUnsignedByte();
		itcLim = fsGrpprl.readUnsignedByte();
                
        	//Grab Table Width
        	cellCount = parseGrrprlToTableDefCellWidths(newGrpprl, itcLim);
        	if( cellCount == 0 )
            	return;

        	// Read the new shade
		mLocalBuffer.setLength(2);
        	fsGrpprl.read(mLocalBuffer.getArray(), mLocalBuffer.getArrayStart(), 2);
        
        	applyCellProperty(newGrpprl, cellCount, itcFirst, itcLim,
			T_DEF_TABLE_SHD_80, 2, mDefaultShd80, mLocalBuffer);
	}


	private static void applySprmTSetShd(DataBuffer fsGrpprl, DataBuffer newGrpprl)
		throws EOFException
	{
        int cellCount;
        int itcFirst, itcLim;

		// Read the range of cells to shade.
		fsGrpprl.readUnsignedByte();
		itcFirst = fsGrpprl.readUnsignedByte();
		itcLim = fsGrpprl.readUnsignedByte();

        	//Grab Table Width
        	cellCount = parseGrrprlToTableDefCellWidths(newGrpprl, itcLim);
        	if( cellCount == 0 )
            	return;

        	// Read the new shade
		mLocalBuffer.setLength(10);
        	fsGrpprl.read(mLocalBuffer.getArray(), mLocalBuffer.getArrayStart(), 10);

       applyCellProperty(newGrpprl, cellCount, itcFirst, itcLim, T_DEF_TABLE_SHD, 10, mDefaultShd, mLocalBuffer);
	}


    private static void applyCellProperty(DataBuffer grpprl, int ctC,
    	int itcFirst, int itcLim, int sprm, int size, byte[] defaultData, DataBuffer newData) throws EOFException
    {
        int tableSprmDataLen, propertyCount;

        	// Find the property
        	tableSprmDataLen = findSprm(sprm, grpprl, true);

        	// If the property sprm doesn't exist then create it at the end of the grpprl
        	if( tableSprmDataLen == -1 )
        	{
            	grpprl.writeShort(sprm);
            	grpprl.writeByte(ctC*size);
            	propertyCount = 0;
        	}
        	else
        	{
            	grpprl.skipBytes(2);
            	propertyCount = (grpprl.readUnsignedByte()/size);

				if( propertyCount < ctC )
            	{
					// Insert the additional cells
					MemUtils.bufferInsert(
						grpprl,
						grpprl.getPosition()+(propertyCount*size),
						(ctC-propertyCount)*size);

	 	           	grpprl.setPosition(grpprl.getPosition() - 1);
            		grpprl.writeByte(ctC*size);
				}
				
				grpprl.skipBytes(Math.min(propertyCount,itcFirst)*size);
        	}

        	// Fill in default properties up to the first cell
			for( int c = propertyCount; c < itcFirst; c++ )
				grpprl.write(defaultData);

        	// Fill out the properties from cell[first] to cell[lim]
		for( int c = itcFirst; c < itcLim; c++ )
			grpprl.write(newData.getArray(), newData.getArrayStart(), size);

        	// Skip any remaining existing properties
        	if( propertyCount > itcLim )
        	    grpprl.skipBytes((propertyCount-itcLim)*size);
        	else
        	    propertyCount = itcLim;

        	// Fill in with the default 
		for( int c = propertyCount; c < ctC; c++ )
			grpprl.write(defaultData);
    }

	private static void applySprmTSetBrc(DataBuffer fsGrpprl, DataBuffer newGrpprl, boolean isOld)
		throws EOFException
	{
        int cellCount;
        int itcFirst, itcLim, ico, bltbwClow, grf, dxpLineWidth;

		// Read the range of cells to apply the border setting to.
		fsGrpprl.readUnsignedByte();
		itcFirst = fsGrpprl.readUnsignedByte();
		itcLim = fsGrpprl.readUnsignedByte();
	
		// Read the bitmask of sides followed by the border.
		grf = fsGrpprl.readUnsignedByte();
		
		if (isOld)
		{
			dxpLineWidth = fsGrpprl.readUnsignedShort();
			ico = fsGrpprl.readUnsignedByte();
			bltbwClow = fsGrpprl.readUnsignedByte();
		}
		else
		{
			ico = fsGrpprl.readInt();
			dxpLineWidth = fsGrpprl.readUnsignedShort();
			bltbwClow = fsGrpprl.readUnsignedByte();
		}

		// Move to the cell descriptors.
    		cellCount = prepareForTableDefDescriptorEdit(newGrpprl, itcFirst, itcLim);
        	if (cellCount == 0)
            	return;
        
		// Adjust descriptors
		for (int c=itcFirst; c < itcLim; c++)	{

			// Skip the cell flags and width.
			newGrpprl.skipBytes(4);

			// Set the brc values for each of the possible borders.
			for( int cSide = 0; cSide < 4; cSide++ )	{

				// See if we need to set the border top, left, etc. on this cell
				if( ((1<<cSide)&grf) != 0 )	{

					newGrpprl.writeShort(dxpLineWidth);
					if (isOld)
					{
						newGrpprl.writeByte(ico);
					}
					else
					{
						newGrpprl.skipBytes(1);
					}
					newGrpprl.writeByte(bltbwClow);
				}
				else
				{
					newGrpprl.skipBytes(4);
				}
			}
		}

		// Store the border color references in their own sprms
		if ( ! isOld )	{

			mLocalBuffer.setLength(0);
			mLocalBuffer.writeInt(ico);
			if ((grf & BRC_CHANGE_TOP_BORDER) != 0)
			{
				applyCellProperty(newGrpprl, cellCount, itcFirst, itcLim, T_BRC_TOP_CV, 4, mDefaultColorRef, mLocalBuffer);
			}
			if ((grf & BRC_CHANGE_LEFT_BORDER) != 0)
			{
				applyCellProperty(newGrpprl, cellCount, itcFirst, itcLim, T_BRC_LEFT_CV, 4, mDefaultColorRef, mLocalBuffer);
			}
			if ((grf & BRC_CHANGE_BOTTOM_BORDER) != 0)
			{
				applyCellProperty(newGrpprl, cellCount, itcFirst, itcLim, T_BRC_BOTTOM_CV, 4, mDefaultColorRef, mLocalBuffer);
			}
			if ((grf & BRC_CHANGE_RIGHT_BORDER) != 0)
			{
				applyCellProperty(newGrpprl, cellCount, itcFirst, itcLim, T_BRC_RIGHT_CV, 4, mDefaultColorRef, mLocalBuffer);
			}
		}
	}
	
    private static int parseGrrprlToTableDefCellWidths(DataBuffer sprmBuffer, int lim) throws EOFException
    {
	       int cellCount = 0;

            int tableSprmDataLen;

            // Find the data for the tableDef sprm
            tableSprmDataLen = findSprm(T_DEF_TABLE, sprmBuffer, true);
           if( tableSprmDataLen >= 0 )
           {
		     // Skip past the sprm value and data len
               sprmBuffer.skipBytes(4);
               // Get the number of cells
			cellCount = sprmBuffer.readUnsignedByte();
           }
            return cellCount;
    }


   /**
    * Builds up a sprm list for the given character format
    * 
    * @param charFormat object with char format data
    * @param grpprl output grpprl
    * @return <code>IntVector</code> of sprms that conflict with the grpprl and must be
    * removed, or null
    */
    static IntVector computeGrpprl(UICharFormat charFormat, DataBuffer grpprl)
    {
        IntVector returnIDs = null;

        int flagsUsed = charFormat.getUsedFlags();
        int membersUsed = charFormat.getUsedMembers();

        // font size support
        if( (membersUsed & 0x20) != 0 )
        {
            grpprl.writeShort(C_HPS);
            grpprl.writeShort(charFormat.getFontSize());
        }

		// Add the font if necessary.
        if( (membersUsed & 0x40) != 0 )
        {
            grpprl.writeShort(C_RG_FTC0);
            grpprl.writeShort(charFormat.getFontIndex());

            grpprl.writeShort(C_RG_FTC2);
            grpprl.writeShort(charFormat.getFontIndex());
        }

        // Character level attribute toggles
        
        if( (flagsUsed & 1) != 0 )
        {
            grpprl.writeShort(CF_BOLD);
            grpprl.writeByte(charFormat.getBold() ? 1 : 0);
        }
        if( (flagsUsed & 2) != 0 )
        {
            grpprl.writeShort(CF_ITALIC);
            grpprl.writeByte(charFormat.getItalic() ? 1 : 0);
        }
        if( (flagsUsed & 4) != 0 )
        {
            grpprl.writeShort(CF_STRIKE);
            grpprl.writeByte(charFormat.getStrikethrough() ? 1 : 0);
        }
        if( (flagsUsed & 0x40) != 0 )
        {
            grpprl.writeShort(CF_SMALL_CAPS);
            grpprl.writeByte(charFormat.getSmallCaps() ? 1 : 0);
        }
        if( (flagsUsed & 0x80) != 0 )
        {
            grpprl.writeShort(CF_CAPS);
            grpprl.writeByte(charFormat.getAllCaps() ? 1 : 0);
        }
        if( (flagsUsed & 8) != 0 )
        {
            grpprl.writeShort(CF_D_STRIKE);
            grpprl.writeByte(charFormat.getDoubleStrikethrough() ? 1 : 0);
        }
        if( (flagsUsed & 0x100) != 0 )
        {
            grpprl.writeShort(CF_VANISH);
        	if( (0x100 & charFormat.getSparseCharFormat().flags) != 0 )
        	    grpprl.writeByte(1);
        	else
        	    grpprl.writeByte(0);
        }

        // Superscript/subscript
        if( (flagsUsed & 0xc00) != 0 )
        {
            grpprl.writeShort(C_ISS);

            if( charFormat.getSuperSubscript() == 1 )
            	grpprl.writeByte(ISS_SUPERSCRIPT);
            else if( charFormat.getSuperSubscript() == 2 )
            	grpprl.writeByte(ISS_SUBSCRIPT);
            else
            	grpprl.writeByte(0);
        }

        // Underlining
        if( (membersUsed & 0x10) != 0 )
        {
        	grpprl.writeShort(C_KUL);
        	grpprl.writeByte(mapWTGToWordUnderline(charFormat.getUnderline()));
        }
        
        // Color
        if( (membersUsed & 2) != 0 )
        {
        	int rgb = charFormat.getTextColor();
        	int bgr = mapRGBToBGR(rgb);
        	int ico = ColorUtils.mapRGBToColorIndex(rgb, mIndexedColors) + 1;

        	// Set the color index.
        	grpprl.writeShort(C_ICO);
        	grpprl.writeByte(ico);
        	// Set the color explicitly using the BGR version.
        	grpprl.writeShort(C_BGR);
        	grpprl.writeInt(bgr);
        }

        // Highlight Color
        if( (membersUsed & 8) != 0 )
        {
        	// make -1 act as no highlight
        	int rgb = charFormat.getHighlightColor();
            if (rgb == -1)
                rgb = 0xffffff;

            if (rgb == 0xffffff)	{
            
	        	// No highlight: the existing highlight sprms must be removed
        		returnIDs = new IntVector();
            	returnIDs.addElement(C_HIGHLIGHT);
            }
	        else	{
	        	// Set the color index.
	        	grpprl.writeShort(
	        		C_HIGHLIGHT);
	        	grpprl.writeByte(
	        		ColorUtils.mapRGBToColorIndex(rgb, mIndexedColors) + 1);
			}
        }
        
        
        // Shade Color
        if( (membersUsed & 4) != 0 )
        {
           int rgb = charFormat.getShadeColor();
           int bgr = mapRGBToBGR(rgb);
           int ico = (ColorUtils.mapRGBToColorIndex(rgb, mIndexedColors) + 1) << 5;
           int pat = 10;

           ico += 1;

           grpprl.writeShort(C_SHD);
           grpprl.writeShort(ico);

           grpprl.writeShort(C_SHD_BGR);
           grpprl.writeByte(pat);
           
           grpprl.writeInt(mapRGBToBGR(0));
           grpprl.writeInt(bgr);
           grpprl.writeShort(0);
        }
        // Special character
        if( (membersUsed & 0x80000000) != 0 )
        {
        	grpprl.writeShort(CF_SPEC);
            grpprl.writeByte(1);
        }
        return returnIDs;
    }


   /**
    * Builds up a sprm list for the given paragraph format
    * 
    * @param paraFormat object with paragraph format data
    * @param grpprl output grpprl
    * @return <code>IntVector</code> of sprms that conflict with the grpprl and must be
    * removed, or null
    */
    static IntVector computeGrpprl(UIParaFormat paraFormat, DataBuffer grpprl)
    {
        IntVector returnIDs = null;

        int iLevel = 0;
        int flagsUsed = paraFormat.getUsedFlags();
        int membersUsed = paraFormat.getUsedMembers();

		if( (flagsUsed & 7) != 0 )
        {
        	grpprl.writeShort(P_JC);
        	grpprl.writeByte(paraFormat.getAlignment());

        	grpprl.writeShort(P_JC_V2);
        	grpprl.writeByte(paraFormat.getAlignment());
        }
        if( (membersUsed & 2) != 0 )
        {
        	grpprl.writeShort(P_DXA_RIGHT);
        	grpprl.writeShort(paraFormat.getRightIndent());

        	grpprl.writeShort(P_DXA_RIGHT_V2);
        	grpprl.writeShort(paraFormat.getRightIndent());
        }
        if( (membersUsed & 1) != 0 )
        {
        	grpprl.writeShort(P_DXA_LEFT);
        	grpprl.writeShort(paraFormat.getFileLeftIndent());

        	grpprl.writeShort(P_DXA_LEFT_V2);
        	grpprl.writeShort(paraFormat.getFileLeftIndent());
        }
        if( (membersUsed & 4) != 0 )
        {
        	grpprl.writeShort(P_DXA_LEFT1);
        	grpprl.writeShort(paraFormat.getFileFirstLineIndent());

        	grpprl.writeShort(P_DXA_LEFT1_V2);
        	grpprl.writeShort(paraFormat.getFileFirstLineIndent());
        }
        if( (membersUsed & 8) != 0 )
        {
        	grpprl.writeShort(P_DYA_BEFORE);
        	grpprl.writeShort(paraFormat.getSpaceBefore());
        	if( iLevel == 0 )
        		returnIDs = new IntVector();
            returnIDs.addElement(P_DYA_BEFORE_AUTO);
        }
        if( (membersUsed & 0x10) != 0 )
        {
        	grpprl.writeShort(P_DYA_AFTER);
        	grpprl.writeShort(paraFormat.getSpaceAfter());
        	if( returnIDs == null )
        		returnIDs = new IntVector();
        	returnIDs.addElement(P_DYA_AFTER_AUTO);
        }
        // Line spacing
        if( (membersUsed & 0x20) != 0 )
        {
        	int dyaLineType = paraFormat.getLineSpacingType();
        	int dyaLine = paraFormat.getLineSpacing();
        	grpprl.writeShort(P_DYA_LINE);
        	switch( dyaLineType )
        	{
                case 0:
            		grpprl.writeShort(dyaLine);
                	grpprl.writeShort(1);
					break;
				case 1:
            		grpprl.writeShort(dyaLine);
                	grpprl.writeShort(0);
                	break;
				case 2:
            		grpprl.writeShort(-dyaLine);
                	grpprl.writeShort(0);
                	break;
				default:
					break;
			}
		}
        if( (membersUsed & 0x80) != 0 )
        {
        	grpprl.writeShort(P_ILVL);
        	grpprl.writeByte(paraFormat.getListLevel());
        }
        if( (membersUsed & 0x40) != 0 )
        {
        	grpprl.writeShort(P_ILFO);
        	grpprl.writeShort(paraFormat.getListIndex());
        }

        return returnIDs;
    }

    /**
     * Combines an existing grpprl with new sprms, removing the existing sprms that the new ones
     * replace and the listed conflicting sprms, then appending the new sprms.
     */
    static void mergeGrpprl(DataBuffer grpprl, DataBuffer grpprlNew,
        DataBuffer newGrpprl, IntVector returnIDs)
        throws EOFException
    {
        int newGrpprlLength = grpprlNew.getLength();
        int grpprlLength = 0;
        int nLen;
        int nSprm, nSprmNew, nSprmNewLen, i;
        int iTemp = 0;

        // Copy the existing grpprl into the destination
        if( newGrpprl != grpprl )
        {
            newGrpprl.setLength(0);
           grpprl.setPosition(0);
            newGrpprl.write(grpprl, grpprl.getLength());
        }
        
        // Remove conflicting sprms
        if( returnIDs != null )
        {
            for( nSprmNew = 0; nSprmNew < returnIDs.size(); nSprmNew++ )
            {
                nSprm = returnIDs.elementAt(nSprmNew);
                nLen = findSprm(nSprm, newGrpprl, false);
                while( nLen != -1 )
                {
                    MemUtils.bufferRemove(newGrpprl, newGrpprl.getPosition(), 2+nLen);
                    nLen = findSprm(nSprm, newGrpprl, false);
                }
            }
        }

        // Remove any sprm from the old list that the new sprms replace.
        i = 0;
        grpprlLength = newGrpprl.getLength();

        for( nSprmNew = 0; i+1 < newGrpprlLength; )
        {
            grpprlNew.setPosition(i);
            nSprmNew = grpprlNew.readUnsignedShort();
            mLocalSprmValues.init(nSprmNew);
            nSprmNewLen = mLocalSprmValues.len;

            nSprmNewLen = getSprmLength(nSprmNew, grpprlNew, nSprmNewLen);
            i += nSprmNewLen+2;
            iTemp = 0;
             while (iTemp+1 < grpprlLength)
            {
                newGrpprl.setPosition(iTemp);
                nSprm = newGrpprl.readUnsignedShort();
                mLocalSprmValues.init(nSprm);
                nLen = mLocalSprmValues.len;

            	nLen = getSprmLength(nSprm, newGrpprl, nLen);
            	if( nSprm == nSprmNew )
                {
                	MemUtils.bufferRemove(
                    	newGrpprl, iTemp, nLen+2); // Found a conflict - remove old data
					grpprlLength -= nLen+2;
            	}
            	else if( nSprm == P_HUGE_PAPX )
				{
					throw new WordToGoException(WordToGoErrors.UNEXPECTED_HUGE_PAPX_MERGE);
                }
            	else
                {
            		iTemp += nLen+2;
				}
			}
    	}

        // If we didn't read to the end and we actually inserted some sprms
        if( iTemp < grpprlLength && newGrpprlLength > 0 )
        {
            newGrpprl.setLength(iTemp);
        }

        // Now add the given sprms.
        newGrpprl.setPosition(newGrpprl.getLength());
        grpprlNew.setPosition(0);
        newGrpprl.write(grpprlNew, grpprlNew.getLength());
    }


   /**
    * Preserves only table related sprms
    * 
    * @param grpprl
    */
   static void preserveTableSprms(DataBuffer grpprl) throws EOFException
   {
      int grpprlLength = grpprl.getLength();
      int pos = 0;
      int nSprmLength, sprm;

      while( pos + 1 < grpprlLength )
      {
         grpprl.setPosition(pos);
         sprm = grpprl.readUnsignedShort();
          mLocalSprmValues.init(sprm);
         nSprmLength = mLocalSprmValues.len;

         nSprmLength = getSprmLength(sprm, grpprl, nSprmLength) + 2;
         switch( sprm )
         {
            case PF_IN_TABLE:
            case P_TABLE_EMBED_LEVEL:
            case PF_CELL_OVERRIDE:
               pos += nSprmLength;
               break;

            default:
               // Remove the sprm
               MemUtils.bufferRemove(grpprl, pos, nSprmLength);
               grpprlLength -= nSprmLength;
               break;
         }
      }
   }


   /**
    * Adjusts a paragraph grpprl for a new table row.  If the original table level is 1, the
    * in-table and table level sprms are removed; otherwise the table level is decremented.
    * Cell override sprms are always removed.
    * 
    * @param grpprl
    * @param originalTableLevel
    * @throws EOFException
    */
   static void applyTableStartRuleToGrpprl(
   	DataBuffer grpprl, int originalTableLevel)
		 throws EOFException
	{
            int grpprlLength = grpprl.getLength();
        	int pos = 2; // leave out the istd
        	int len, nSprm, level;

       while( pos + 1 < grpprlLength )
       {
            grpprl.setPosition(pos);

            nSprm = grpprl.readUnsignedShort();
            mLocalSprmValues.init(nSprm);
            len = mLocalSprmValues.len;

            len = getSprmLength(nSprm, grpprl, len)+2;

            switch( nSprm )
            {
				case PF_IN_TABLE:
					if( originalTableLevel == 1 )
					{
		  		MemUtils.bufferRemove(grpprl, pos, len);
						grpprlLength -= len;
					}
					else
						pos += len;
					break;
	        
            	case PF_CELL_OVERRIDE:
            		// this sprm should not be here
		    MemUtils.bufferRemove(grpprl, pos, len);
					grpprlLength -= len;
            		break;

            	case P_TABLE_EMBED_LEVEL:
	            if( originalTableLevel == 1 )
	            {
		    MemUtils.bufferRemove(grpprl, pos, len);
					grpprlLength -= len;
	            }
	            else
	            {
	                grpprl.setPosition(pos+2);
	            	level = grpprl.readInt();
                    grpprl.setPosition(pos+2);
                    grpprl.writeInt(level-1);
	            	pos += len;
	            }
	            break;
	            
            	default:
                	pos += len;
			break;
            }
	    }
	}


	static void createCellPapx(int tableLevel, DataBuffer paraGrpprl)
	{
		paraGrpprl.setLength(0);
		paraGrpprl.writeShort(0); // empty istd

		paraGrpprl.writeShort(PF_IN_TABLE);	// InTableCell
		paraGrpprl.writeByte(1);

		paraGrpprl.writeShort(P_TABLE_EMBED_LEVEL);	// tableLevel
		paraGrpprl.writeInt(tableLevel);

		if (tableLevel > 1)	{
			paraGrpprl.writeShort(PF_CELL_OVERRIDE);
			paraGrpprl.writeByte(1);
		}
	}


	/**
	 * Builds a row PAPX grpprl, moving it to the data stream if it is too large
	 *
	 * @param tableLevel
	 * @param numColumns the number of table columns to define
	 * @param leftColumnStart the left boundary of the first column in TWIPS
	 * @param rowWidth the width of the entire row in TWIPS (divided equally among the cells)
	 * @param paraGrpprl receives the grpprl
	 */
	static void createRowPapx(int tableLevel, int numColumns, int leftColumnStart, int rowWidth, DataBuffer paraGrpprl)
		throws EOFException
	{
		int cellWidth, dataLen, cellIndex;

		paraGrpprl.setLength(0);
		paraGrpprl.writeShort(0); // empty istd

		paraGrpprl.writeShort(PF_IN_TABLE);	// InTableCell
		paraGrpprl.writeByte(1);

		paraGrpprl.writeShort(PF_TTP); // EndOfRow
		paraGrpprl.writeByte(1);

		paraGrpprl.writeShort(P_TABLE_EMBED_LEVEL); // tableLevel
		paraGrpprl.writeInt(tableLevel);

		// Mark the cell and row ends if the table is nested.
		if (tableLevel > 1)
		{
			paraGrpprl.writeShort(PF_CELL_OVERRIDE);
			paraGrpprl.writeByte(1);

			paraGrpprl.writeShort(PF_ROW_OVERRIDE);
			paraGrpprl.writeByte(1);
		}

		// Half of the gap between cells
		paraGrpprl.writeShort(T_DXA_GAP_HALF);
		paraGrpprl.writeShort(108);

		// The default set of table borders
		paraGrpprl.writeShort(T_TABLE_BORDERS);
		paraGrpprl.writeByte(24);
		for (cellIndex=0; cellIndex < 6; cellIndex++)
		{
			paraGrpprl.writeShort(260);
			paraGrpprl.writeShort(0);
		}
		
		// Determine the length of the sprmTDefTable data: (numColumns+1) boundaries, the
		// cell count and length fields, and a 20-byte descriptor per cell.
		cellWidth = rowWidth / numColumns;
		dataLen = (numColumns + 1) * 2 + 3 + numColumns * 20;		
		paraGrpprl.writeShort(T_DEF_TABLE);
		paraGrpprl.writeShort(dataLen - 1);
		paraGrpprl.writeByte(numColumns);
		
		// Write each cell's left boundary in the row.
		for (cellIndex=0; cellIndex < numColumns; cellIndex++)
		{
			paraGrpprl.writeShort(cellIndex * cellWidth + leftColumnStart);
		}

		// Write the right boundary of the right-most cell, whose right edge also determines the right offset
		// of the entire row.
		paraGrpprl.writeShort(leftColumnStart + rowWidth);
		
		// Set all cell descriptor bytes to zero.
		for (cellIndex=0; cellIndex < numColumns * 20; cellIndex++)
		{
			paraGrpprl.writeByte(0);
		}

		paraGrpprl.writeShort(T_DXA_GAP_VARIATION);
		paraGrpprl.writeShort(6);
		paraGrpprl.writeByte(1);
		paraGrpprl.writeByte(10);
		paraGrpprl.writeByte(3);
		paraGrpprl.writeShort(108);
		
		checkHugePapx(paraGrpprl);
	}


   /**
    * Prepares a row's sprms for duplicating the row by clearing its vertical merge starts.
    * Grpprls in the data stream are processed and written back to the end of the data stream.
    * 
    * @param grpprl
    * @param setVertFirst whether merge starts become merged-into-above cells
    * @param setNoneFirstVert whether merge starts become unmerged cells
    */
   static void prepareRowSprmsForDuplication(
   	DataBuffer grpprl, boolean setVertFirst, boolean setNoneFirstVert) throws IOException
   {
	   int pos = 2;
	   int grpprlLength = grpprl.getLength();
	   DataBuffer papxHugeBuffer;
	   int papxHugeOffset, papxHugeLen, nSprm, nLen, tableDefSize, cellCount, rgf;
	   int grf;
      
	   while( pos + 1 < grpprlLength )
	   {
	      grpprl.setPosition(pos);

	      nSprm = grpprl.readUnsignedShort();
	      pos += 2;

	      // Get the length of the sprm data.
			mLocalSprmValues.init(nSprm);
			nLen = mLocalSprmValues.len;

	      nLen = getSprmLength(nSprm, grpprl, nLen);

	      // Move to the sprm data
	      grpprl.setPosition(pos);
		
	      // The sprms of this grpprl are stored in the data stream
	      if( (nSprm == P_HUGE_PAPX) || (nSprm == P_EXTENDED_PAPX) )
	      {
	         papxHugeOffset = grpprl.readInt();

	         // Get this grpprl's length and fill the grpprl
	         mLocalBuffer.setLength(2);
	         mDataStreamObject.read(
	         	papxHugeOffset,
	         	mLocalBuffer.getArray(), mLocalBuffer.getArrayStart(), 2);
	         mLocalBuffer.setPosition(0);
	         papxHugeLen = mLocalBuffer.readUnsignedShort();

	         papxHugeBuffer = new DataBuffer(papxHugeLen, false);
	         papxHugeBuffer.setLength(papxHugeLen);
	         mDataStreamObject.read(papxHugeOffset+2, 
                 papxHugeBuffer.getArray(), papxHugeBuffer.getArrayStart(), papxHugeLen);

	         // Make room for the length in front of the grpprl, in the place of an istd
	         MemUtils.bufferInsert(papxHugeBuffer, 0, 2);
	         prepareRowSprmsForDuplication(papxHugeBuffer, setVertFirst, setNoneFirstVert);

	         // Put the length back in front of the grpprl
	         papxHugeBuffer.setPosition(0);
                papxHugeBuffer.writeShort(papxHugeLen);

	         // Append the grpprl to the data stream at an even offset
	         papxHugeOffset = mDataStreamObject.getEditedStreamSize();
	         int newPapxHugeOffset = papxHugeOffset;
	         if( (papxHugeOffset%2) != 0 )
	         {
	            MemUtils.bufferInsert(papxHugeBuffer, 0, 1);
	            papxHugeBuffer.getArray()[0] = 0;
	            newPapxHugeOffset++;
	         }
	              
	         mDataStreamObject.write(papxHugeOffset,
                   papxHugeBuffer.getArray(), papxHugeBuffer.getArrayStart(), papxHugeBuffer.getLength());
                
	         // Fill in the new offset
	         grpprl.setPosition(grpprl.getPosition() - 4);
	         grpprl.writeInt(newPapxHugeOffset);
	      }
				   
	      // Clear the vertical merge starts in the cell descriptors
	      if( nSprm == T_DEF_TABLE )
	      {
		        tableDefSize = grpprl.readUnsignedShort();
		        cellCount = grpprl.readUnsignedByte();
                
		        tableDefSize--; // for cellCount
		        tableDefSize -= ((cellCount+1) * 2);
		        tableDefSize /= 10 * 2; // number of cell descriptors
		        // Skip the cell boundaries
		        grpprl.skipBytes((cellCount+1) * 2);
                for( int c = 0; c < tableDefSize; c++ )
		        {
			        rgf = grpprl.readShort();
			        //1st piece of vert merge
			        if( (rgf & TCF_FIRST_VERT_MERGED) != 0 && (setVertFirst || setNoneFirstVert) )
			        {
				    	rgf &= ~TCF_FIRST_VERT_MERGED;
				    	if( setNoneFirstVert )
				    	    rgf &= ~TCF_VERT_MERGED;

				    	grpprl.setPosition(grpprl.getPosition() - 2);
				    	grpprl.writeShort(rgf);
				    }

				    // Move to the next cell descriptor
				    grpprl.skipBytes(18);
                }
		   }

	      // Clear the vertical merge starts set by the vertical merge sprm
	      if( nSprm == T_VERT_MERGE )
	      {
	      	grpprl.skipBytes(2); // skip the length and the cell index
	      	grf = grpprl.readByte();

			if( grf == 3 && (setVertFirst || setNoneFirstVert) )
			{
				grpprl.setPosition(pos + 2);
				if( setVertFirst )
				    grf = 1;
				else
				    grf = 0;
					
	              	grpprl.writeByte(grf);
			}
	      }

	      pos += nLen;
	   }
   }


   /**
    * Moves a paragraph grpprl that is too large to be stored inline to the end of the data
    * stream and replaces it with a sprmPHugePapx referring to it.
    */
   static void checkHugePapx(DataBuffer paraGrpprl) throws EOFException
   {
   	int dataStreamOffset, ftcLid;

   	if (paraGrpprl.getLength() > 488)
   	{
        dataStreamOffset = mDataStreamObject.getEditedStreamSize();
   		// Keep the istd.
   		paraGrpprl.setPosition(0);
   		ftcLid = paraGrpprl.readShort();

   		// Replace the istd with the length of the sprms.
   		paraGrpprl.setPosition(0);
   		paraGrpprl.writeShort(paraGrpprl.getLength() - 2);

        mDataStreamObject.write(dataStreamOffset,
           paraGrpprl.getArray(), paraGrpprl.getArrayStart(), paraGrpprl.getLength());

   		paraGrpprl.setLength(0);
   		paraGrpprl.writeShort(ftcLid);
   		paraGrpprl.writeShort(P_HUGE_PAPX);
   		paraGrpprl.writeInt(dataStreamOffset);
    }
    }


}
