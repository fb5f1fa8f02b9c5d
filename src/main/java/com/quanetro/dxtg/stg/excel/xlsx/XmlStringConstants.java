/*
 * Holds the byte sequences and a few String values that the xlsx package reads as fixed data;
 * there are no methods, so no control flow runs here, only shared static state. Types that
 * implement the interface read the fields directly by name. Many arrays share leading or trailing
 * runs of bytes with others, and several long arrays embed the exact bytes of shorter fields, so
 * the fields are related by content even though no initializer refers to another field.
 */
package com.quanetro.dxtg.stg.excel.xlsx;

/**
 * Package-private, so only types in com.quanetro.dxtg.stg.excel.xlsx can implement or name it. A
 * class that implements it can use every field unqualified. Java makes every field of an interface
 * public, static and final whether or not the modifiers are written. For the arrays, final fixes
 * only the reference. The contents stay writable, and there is a single copy for the whole
 * program, so a write through any field changes it for every user. No array here is empty; the
 * shortest hold one byte. Every value is a positive literal no higher than 127, so widening a byte
 * from these arrays to int gives the same number with or without an & 0xFF mask.
 */
interface XmlStringConstants {

    /**
     * The VML_PROP_ group holds the only String fields here. Each is implicitly final and set from
     * a literal, which makes it a constant variable: javac copies the value into every class that
     * reads it, and reading it does not initialize this interface. A changed value reaches a
     * caller only once that caller is recompiled as well.
     */
    public static String VML_PROP_ABSOLUTE = "absolute";
    public static String VML_PROP_HEIGHT = "height";
    public static String VML_PROP_HIDDEN = "hidden";
    /**
     * VML_PROP_MARGIN_LEFT and VML_PROP_MARGIN_TOP agree on their first seven characters,
     * "margin-". A prefix test or a comparison limited to seven characters sees them as equal;
     * only the eighth character tells them apart.
     */
    public static String VML_PROP_MARGIN_LEFT = "margin-left";
    public static String VML_PROP_MARGIN_TOP = "margin-top";
    public static String VML_PROP_POSITION = "position";
    public static String VML_PROP_PT = "pt";
    /**
     * VML_PROP_VISIBILITY and VML_PROP_VISIBLE share their first five characters and then diverge,
     * so neither is a prefix of the other. A startsWith test against either value will not accept
     * the other's full text.
     */
    public static String VML_PROP_VISIBILITY = "visibility";
    public static String VML_PROP_VISIBLE = "visible";
    public static String VML_PROP_WIDTH = "width";
    public static String VML_PROP_Z_INDEX = "z-index";
    // Excel specific document types
    public static final byte EXCEL_MAIN_DOCUMENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116,
            105, 111, 110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109,
            108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102, 105,
            99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114,
            101, 97, 100, 115, 104, 101, 101, 116, 109, 108, 46, 115, 104, 101,
            101, 116, 46, 109, 97, 105, 110, 43, 120, 109, 108
    };

    /**
     * Java accepts brackets after the field name for the same byte[] type used elsewhere. This
     * array has 52 bytes. Its first 16 bytes equal those of EXCEL_MAIN_DOCUMENT_TYPE, which has
     * 74, and the two differ at index 16 (109 against 111). Unlike the String fields, these arrays
     * are not constant variables, so the first read of any of them initializes the interface,
     * which runs every array initializer in textual order and allocates all of them together.
     */
    public static final byte EXCEL_MACRO_DOCUMENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46,
            109, 115, 45, 101, 120, 99, 101, 108, 46, 115, 104, 101, 101, 116, 46, 109,
            97, 99, 114, 111, 69, 110, 97, 98, 108, 101, 100, 46, 109, 97, 105, 110, 43,
            120, 109, 108
    };

    /**
     * This array has 55 bytes. Its first 25 equal EXCEL_MACRO_DOCUMENT_TYPE, diverging at index 25
     * (116 against 115), and its last 22 also equal that array's last 22. A test that checks only
     * the start and the end of these two cannot tell them apart.
     */
    public static final byte EXCEL_MACRO_TEMPLATE_DOCUMENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46,
            109, 115, 45, 101, 120, 99, 101, 108, 46, 116, 101, 109, 112, 108, 97, 116,
            101, 46, 109, 97, 99, 114, 111, 69, 110, 97, 98, 108, 101, 100, 46, 109, 97,
            105, 110, 43, 120, 109, 108
    };

    /**
     * This array has 77 bytes. Its first 60 bytes equal EXCEL_MAIN_DOCUMENT_TYPE, the first byte
     * that differs is at index 60 (116 against 115), and the last nine bytes of both are the same.
     */
    public static final byte EXCEL_TEMPLATE_DOCUMENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111,
            112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102,
            102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114,
            101, 97, 100, 115, 104, 101, 101, 116, 109, 108, 46, 116, 101, 109, 112, 108,
            97, 116, 101, 46, 109, 97, 105, 110, 43, 120, 109, 108
    };

    // Family of content types
    public static final byte WORKSHEET_CONTENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111,
            112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102,
            102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114,
            101, 97, 100, 115, 104, 101, 101, 116, 109, 108, 46, 119, 111, 114, 107, 115,
            104, 101, 101, 116, 43, 120, 109, 108
    };

    /**
     * This array has 70 bytes. It, WORKSHEET_CONTENT_TYPE (73 bytes), SST_PART_CONTENT_TYPE and
     * COMMENTS_PART_CONTENT_TYPE all share their first 60 bytes with EXCEL_MAIN_DOCUMENT_TYPE.
     * This array also matches that one at index 60 and first differs at index 61, so a prefix
     * comparison has to reach index 61 before it can separate them.
     */
    public static final byte STYLES_PART_CONTENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111,
            112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102,
            102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114,
            101, 97, 100, 115, 104, 101, 101, 116, 109, 108, 46, 115, 116, 121, 108, 101,
            115, 43, 120, 109, 108
    };

    /**
     * This array has 77 bytes, the same length as EXCEL_TEMPLATE_DOCUMENT_TYPE, and it agrees with
     * EXCEL_MAIN_DOCUMENT_TYPE through index 61, differing only at index 62 (97 against 101). It
     * has the most bytes in common with that array of any field in this group, so neither its
     * length nor a short prefix identifies it.
     */
    public static final byte SST_PART_CONTENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111,
            112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102,
            102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114,
            101, 97, 100, 115, 104, 101, 101, 116, 109, 108, 46, 115, 104, 97, 114, 101,
            100, 83, 116, 114, 105, 110, 103, 115, 43, 120, 109, 108
    };

    /**
     * This array has 72 bytes. It leaves the 60-byte lead it shares with EXCEL_MAIN_DOCUMENT_TYPE
     * at index 60, where it holds 99, a value no other array of this group has at that position.
     */
    public static final byte COMMENTS_PART_CONTENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111,
            112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102,
            102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114,
            101, 97, 100, 115, 104, 101, 101, 116, 109, 108, 46, 99, 111, 109, 109, 101,
            110, 116, 115, 43, 120, 109, 108
    };

    /**
     * This array has 56 bytes and shares only its first 46 with the arrays above. It is the only
     * array among the nine document and content types that does not end with 43, 120, 109, 108.
     * Its last seven bytes equal the last seven of VML_DRAWING_PART_REL_TYPE.
     */
    public static final byte VML_DRAWING_PART_CONTENT_TYPE[] = {
            97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111,
            112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102,
            102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 118, 109, 108,
            68, 114, 97, 119, 105, 110, 103
    };

    // Family of relationships
    public static final byte WORKSHEET_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112,
            101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47,
            111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48,
            54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 119,
            111, 114, 107, 115, 104, 101, 101, 116
    };

    /**
     * All nine REL_TYPE arrays begin with the same 68 bytes as WORKSHEET_REL_TYPE, ending in byte
     * 47, and differ only from index 68 on. This one has 74 bytes: its tail is the five bytes of
     * STYLE followed by 115. Index 68 holds 115, as it does in SST_PART_REL_TYPE, so those two
     * first differ at index 69.
     */
    public static final byte STYLES_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101,
            110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102,
            102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114,
            101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 115, 116, 121, 108,
            101, 115
    };

    /**
     * This array has 73 bytes; the five bytes after the shared 68-byte lead are exactly the bytes
     * of THEME.
     */
    public static final byte THEMES_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101,
            110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102,
            102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114,
            101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 116, 104, 101, 109, 101
    };

    /**
     * This array has 81 bytes, the longest of the REL_TYPE arrays. Its 13-byte tail begins with
     * the six bytes of SHARED.
     */
    public static final byte SST_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110,
            120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102,
            105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108,
            97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 115, 104, 97, 114, 101, 100, 83, 116,
            114, 105, 110, 103, 115
    };

    /**
     * This array has 77 bytes, the same length as WORKSHEET_REL_TYPE, so length does not tell the
     * two apart. At index 68 it holds 99, the same as COMMENTS_PART_REL_TYPE, and the two first
     * differ at index 69.
     */
    public static final byte CALC_CHAIN_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110,
            120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105,
            99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97,
            116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 99, 97, 108, 99, 67, 104, 97, 105, 110
    };

    /**
     * This array has 76 bytes, and its tail after the 68-byte lead is exactly the bytes of
     * COMMENTS.
     */
    public static final byte COMMENTS_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110,
            120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105,
            99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97,
            116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 99, 111, 109, 109, 101, 110, 116, 115
    };

    /**
     * This array has 78 bytes, the same length as PIVOT_TABLE_PART_REL_TYPE. Its last seven bytes
     * are not DRAWING's bytes: they differ in the first of the seven (68 against 100). A suffix
     * test with DRAWING therefore does not accept this array.
     */
    public static final byte VML_DRAWING_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101,
            110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102,
            102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114,
            101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 118, 109, 108, 68, 114,
            97, 119, 105, 110, 103
    };

    /**
     * This array has 75 bytes, and its tail after the 68-byte lead is exactly the seven bytes of
     * DRAWING.
     */
    public static final byte DRAWING_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112,
            101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47,
            111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48,
            54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 100,
            114, 97, 119, 105, 110, 103
    };

    /**
     * This array has 78 bytes. Its ten-byte tail equals the first ten bytes of PIVOT_TABLES, which
     * has one further byte, 115, at its end.
     */
    public static final byte PIVOT_TABLE_PART_REL_TYPE[] = {
            104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101,
            110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102,
            102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114,
            101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 112, 105, 118, 111, 116,
            84, 97, 98, 108, 101
    };

    // Common elements and their attributes
    public static final byte RELATIONSHIPS[] = {
            82, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115
    };

    /**
     * This array has four bytes. The first is R's single byte and the last two equal ID. Byte 58
     * sits at index 1 here and in the C_, A_, X_ and V_ arrays and in O_INSETMODE, and at index 3
     * in the XDR_ arrays and CDR_SP.
     */
    public static final byte R_ID[] = {
            114, 58, 105, 100
    };

    public static final byte EXTERNAL_REFERENCES[] = {
            101, 120, 116, 101, 114, 110, 97, 108, 82, 101, 102, 101, 114, 101, 110, 99, 101, 115
    };

    /**
     * EXTERNAL_REFERENCE (17 bytes) is a prefix of EXTERNAL_REFERENCES (18 bytes). A comparison
     * that stops at the shorter length finds them equal, so lengths must match as well. The same
     * holds for each pair below where one field's bytes begin another's.
     */
    public static final byte EXTERNAL_REFERENCE[] = {
            101, 120, 116, 101, 114, 110, 97, 108, 82, 101, 102, 101, 114, 101, 110, 99, 101
    };

    public static final byte DEFINED_NAMES[] = {
            100, 101, 102, 105, 110, 101, 100, 78, 97, 109, 101, 115
    };

    /**
     * DEFINED_NAME (11 bytes) is a prefix of DEFINED_NAMES (12 bytes).
     */
    public static final byte DEFINED_NAME[] = {
            100, 101, 102, 105, 110, 101, 100, 78, 97, 109, 101
    };

    /**
     * This array has 12 bytes. It ends in 73, 100, as do SHEET_ID, FUNCTION_GROUP_ID,
     * WORKBOOK_VIEW_ID, ACTIVE_CELL_ID, NUM_FMT_ID, BORDER_ID, FILL_ID, FONT_ID and AUTHOR_ID; ID
     * itself ends in 105, 100 instead.
     */
    public static final byte LOCAL_SHEET_ID[] = {
            108, 111, 99, 97, 108, 83, 104, 101, 101, 116, 73, 100
    };

    /**
     * XLM holds the same three bytes as XML, with the last two in the opposite order. Both start
     * with X's byte, so a check of length and first byte alone treats them as the same.
     */
    public static final byte XLM[] = {
            120, 108, 109
    };

    public static final byte VB_PROCEDURE[] = {
            118, 98, 80, 114, 111, 99, 101, 100, 117, 114, 101
    };

    public static final byte FUNCTION[] = {
            102, 117, 110, 99, 116, 105, 111, 110
    };

    /**
     * FUNCTION is a prefix of FUNCTION_GROUP_ID (15 bytes) and FUNCTION_GROUPS (14 bytes). Those
     * two agree through index 12 and first differ at index 13 (73 against 115).
     */
    public static final byte FUNCTION_GROUP_ID[] = {
            102, 117, 110, 99, 116, 105, 111, 110, 71, 114, 111, 117, 112, 73, 100
    };

    /**
     * EXTERNAL_LINK and EXTERNAL_BOOK both have 12 bytes. Their first eight bytes are the same as
     * each other's and as the start of EXTERNAL_REFERENCE, so the first byte that differs among
     * them is at index 8.
     */
    public static final byte EXTERNAL_LINK[] = {
            101, 120, 116, 101, 114, 110, 97, 108, 76, 105, 110, 107
    };

    public static final byte EXTERNAL_BOOK[] = {
            101, 120, 116, 101, 114, 110, 97, 108, 66, 111, 111, 107
    };

    public static final byte SHEET_NAMES[] = {
            115, 104, 101, 101, 116, 78, 97, 109, 101, 115
    };

    /**
     * SHEET_NAME (9 bytes) is a prefix of SHEET_NAMES (10 bytes), and both begin with SHEET's five
     * bytes.
     */
    public static final byte SHEET_NAME[] = {
            115, 104, 101, 101, 116, 78, 97, 109, 101
    };

    /**
     * WORKBOOK's eight bytes begin WORKBOOK_PR, WORKBOOK_VIEW, WORKBOOK_VIEW_ID and
     * WORKBOOK_PROTECTION. WORKBOOK_PR's ten bytes are in turn a prefix of WORKBOOK_PROTECTION, so
     * both levels of prefix need a length check.
     */
    public static final byte WORKBOOK[] = {
            119, 111, 114, 107, 98, 111, 111, 107
    };

    public static final byte WORKBOOK_PR[] = {
            119, 111, 114, 107, 98, 111, 111, 107, 80, 114
    };

    /**
     * This array has eight bytes and is the only one of the short arrays that contains digits in
     * its middle and end.
     */
    public static final byte DATE_1904[] = {
            100, 97, 116, 101, 49, 57, 48, 52
    };

    public static final byte SHEETS[] = {
            115, 104, 101, 101, 116, 115
    };

    /**
     * SHEET's five bytes begin SHEETS, SHEET_ID, SHEET_NAME, SHEET_NAMES, SHEET_VIEW, SHEET_VIEWS,
     * SHEET_DATA, SHEET_PR, SHEET_PROTECTION, SHEET_FORMAT_PR and SHEET_CALC_PR. The same five
     * bytes also end CHARTSHEET, DIALOGSHEET, XM_MACROSHEET and WORKSHEET.
     */
    public static final byte SHEET[] = {
            115, 104, 101, 101, 116
    };

    public static final byte NAME[] = {
            110, 97, 109, 101
    };

    public static final byte SHEET_ID[] = {
            115, 104, 101, 101, 116, 73, 100
    };

    public static final byte STATE[] = {
            115, 116, 97, 116, 101
    };

    public static final byte HIDDEN[] = {
            104, 105, 100, 100, 101, 110
    };

    /**
     * VERY_HIDDEN has ten bytes. Its last five equal the last five of HIDDEN, but the byte before
     * them is 72, not HIDDEN's 104, so a suffix test with HIDDEN does not accept VERY_HIDDEN.
     */
    public static final byte VERY_HIDDEN[] = {
            118, 101, 114, 121, 72, 105, 100, 100, 101, 110
    };

    public static final byte BOOK_VIEWS[] = {
            98, 111, 111, 107, 86, 105, 101, 119, 115
    };

    /**
     * WORKBOOK_VIEW (12 bytes) is a prefix of WORKBOOK_VIEW_ID (14 bytes). BOOK_VIEWS is not a
     * tail of either, because its first byte (98) differs from the byte at the matching position.
     */
    public static final byte WORKBOOK_VIEW[] = {
            119, 111, 114, 107, 98, 111, 111, 107, 86, 105, 101, 119
    };

    /**
     * ACTIVE_TAB, ACTIVE_CELL, ACTIVE_CELL_ID and ACTIVE_PANE share their first six bytes, and
     * ACTIVE_CELL (10 bytes) is a prefix of ACTIVE_CELL_ID (12 bytes).
     */
    public static final byte ACTIVE_TAB[] = {
            97, 99, 116, 105, 118, 101, 84, 97, 98
    };

    public static final byte FILE_VERSION[] = {
            102, 105, 108, 101, 86, 101, 114, 115, 105, 111, 110
    };

    /**
     * FILE_VERSION and FILE_SHARING both have 11 bytes, and they share their first four bytes with
     * FILE_RECOVERY_PR. Equal length means only a comparison from index 4 onward tells the first
     * two apart.
     */
    public static final byte FILE_SHARING[] = {
            102, 105, 108, 101, 83, 104, 97, 114, 105, 110, 103
    };

    public static final byte WORKBOOK_PROTECTION[] = {
            119, 111, 114, 107, 98, 111, 111, 107, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110
    };

    public static final byte LOCK_STRUCTURE[] = {
            108, 111, 99, 107, 83, 116, 114, 117, 99, 116, 117, 114, 101
    };

    public static final byte FUNCTION_GROUPS[] = {
            102, 117, 110, 99, 116, 105, 111, 110, 71, 114, 111, 117, 112, 115
    };

    public static final byte CALC_PR[] = {
            99, 97, 108, 99, 80, 114
    };

    /**
     * This array has 19 bytes. Its first six bytes also begin CUSTOM_SHEET_VIEWS, CUSTOM_FORMAT,
     * CUSTOM_HEIGHT, CUSTOM_WIDTH and CUSTOM_PROPERTIES.
     */
    public static final byte CUSTOM_WORKBOOK_VIEWS[] = {
            99, 117, 115, 116, 111, 109, 87, 111, 114, 107, 98, 111, 111, 107, 86, 105, 101, 119, 115
    };

    public static final byte PIVOT_CACHES[] = {
            112, 105, 118, 111, 116, 67, 97, 99, 104, 101, 115
    };

    public static final byte SMART_TAG_PR[] = {
            115, 109, 97, 114, 116, 84, 97, 103, 80, 114
    };

    /**
     * SMART_TAG_PR, SMART_TAG_TYPES and SMART_TAGS share their first eight bytes and differ at
     * index 8.
     */
    public static final byte SMART_TAG_TYPES[] = {
            115, 109, 97, 114, 116, 84, 97, 103, 84, 121, 112, 101, 115
    };

    public static final byte WEB_PUBLISHING[] = {
            119, 101, 98, 80, 117, 98, 108, 105, 115, 104, 105, 110, 103
    };

    public static final byte FILE_RECOVERY_PR[] = {
            102, 105, 108, 101, 82, 101, 99, 111, 118, 101, 114, 121, 80, 114
    };

    /**
     * WEB_PUBLISHING (13 bytes), WEB_PUBLISH_OBJECTS (17 bytes) and WEB_PUBLISH_ITEMS (15 bytes)
     * share a ten-byte lead and first differ at index 10, with 105, 79 and 73 there.
     */
    public static final byte WEB_PUBLISH_OBJECTS[] = {
            119, 101, 98, 80, 117, 98, 108, 105, 115, 104, 79, 98, 106, 101, 99, 116, 115
    };

    public static final byte DRAWING[] = {
            100, 114, 97, 119, 105, 110, 103
    };

    /**
     * Every XDR_ array starts with the same four bytes, so all comparisons among them are decided
     * from index 4 on.
     */
    public static final byte XDR_WS_DR[] = {
            120, 100, 114, 58, 119, 115, 68, 114
    };

    public static final byte XDR_ABSOLUTE_ANCHOR[] = {
            120, 100, 114, 58, 97, 98, 115, 111, 108, 117, 116, 101, 65, 110, 99, 104, 111, 114
    };

    public static final byte XDR_ONE_CELL_ANCHOR[] = {
            120, 100, 114, 58, 111, 110, 101, 67, 101, 108, 108, 65, 110, 99, 104, 111, 114
    };

    public static final byte XDR_TWO_CELL_ANCHOR[] = {
            120, 100, 114, 58, 116, 119, 111, 67, 101, 108, 108, 65, 110, 99, 104, 111, 114
    };

    public static final byte XDR_FROM[] = {
            120, 100, 114, 58, 102, 114, 111, 109
    };

    public static final byte XDR_TO[] = {
            120, 100, 114, 58, 116, 111
    };

    public static final byte XDR_COL[] = {
            120, 100, 114, 58, 99, 111, 108
    };

    /**
     * XDR_COL (7 bytes) is a prefix of XDR_COL_OFF (10 bytes), just as XDR_ROW is of XDR_ROW_OFF.
     */
    public static final byte XDR_COL_OFF[] = {
            120, 100, 114, 58, 99, 111, 108, 79, 102, 102
    };

    public static final byte XDR_ROW[] = {
            120, 100, 114, 58, 114, 111, 119
    };

    public static final byte XDR_ROW_OFF[] = {
            120, 100, 114, 58, 114, 111, 119, 79, 102, 102
    };

    public static final byte XDR_POS[] = {
            120, 100, 114, 58, 112, 111, 115
    };

    public static final byte XDR_EXT[] = {
            120, 100, 114, 58, 101, 120, 116
    };

    /**
     * X and Y hold one byte each. X's byte is the first byte of XF, XLM, XML, XML_SPACE, X_SPLIT,
     * XM_MACROSHEET and every XDR_ and X_ array, so a first-byte test alone cannot pick one of
     * them.
     */
    public static final byte X[] = {
            120
    };

    public static final byte Y[] = {
            121
    };

    /**
     * CX is C's byte followed by X's byte, and CY is C's byte followed by Y's byte; the two differ
     * only at index 1.
     */
    public static final byte CX[] = {
            99, 120
    };

    public static final byte CY[] = {
            99, 121
    };

    public static final byte EDIT_AS[] = {
            101, 100, 105, 116, 65, 115
    };

    /**
     * ABSOLUTE's eight bytes equal bytes 4 to 11 of XDR_ABSOLUTE_ANCHOR. ONE_CELL and TWO_CELL
     * likewise equal bytes 4 to 10 of XDR_ONE_CELL_ANCHOR and XDR_TWO_CELL_ANCHOR.
     */
    public static final byte ABSOLUTE[] = {
            97, 98, 115, 111, 108, 117, 116, 101
    };

    public static final byte ONE_CELL[] = {
            111, 110, 101, 67, 101, 108, 108
    };

    public static final byte TWO_CELL[] = {
            116, 119, 111, 67, 101, 108, 108
    };

    /**
     * The C_ arrays share their first two bytes. C_STR_CACHE and C_NUM_CACHE both have ten bytes
     * and the same last five, so they differ only at indices 2 to 4.
     */
    public static final byte C_CHART[] = {
            99, 58, 99, 104, 97, 114, 116
    };

    public static final byte C_F[] = {
            99, 58, 102
    };

    public static final byte C_USER_SHAPES[] = {
            99, 58, 117, 115, 101, 114, 83, 104, 97, 112, 101, 115
    };

    public static final byte C_STR_CACHE[] = {
            99, 58, 115, 116, 114, 67, 97, 99, 104, 101
    };

    public static final byte C_NUM_CACHE[] = {
            99, 58, 110, 117, 109, 67, 97, 99, 104, 101
    };

    public static final byte CDR_SP[] = {
            99, 100, 114, 58, 115, 112
    };

    /**
     * TEXT's four bytes are a prefix of this eight-byte array.
     */
    public static final byte TEXTLINK[] = {
            116, 101, 120, 116, 108, 105, 110, 107
    };

    public static final byte CHARTSHEET[] = {
            99, 104, 97, 114, 116, 115, 104, 101, 101, 116
    };

    public static final byte DIALOGSHEET[] = {
            100, 105, 97, 108, 111, 103, 115, 104, 101, 101, 116
    };

    public static final byte XM_MACROSHEET[] = {
            120, 109, 58, 109, 97, 99, 114, 111, 115, 104, 101, 101, 116
    };

    /**
     * WORKSHEET has nine bytes and shares its first four with WORKBOOK. It ends with SHEET's five
     * bytes, as do CHARTSHEET (10 bytes), DIALOGSHEET (11) and XM_MACROSHEET (13).
     */
    public static final byte WORKSHEET[] = {
            119, 111, 114, 107, 115, 104, 101, 101, 116
    };

    public static final byte SHEET_VIEWS[] = {
            115, 104, 101, 101, 116, 86, 105, 101, 119, 115
    };

    public static final byte SHEET_VIEW[] = {
            115, 104, 101, 101, 116, 86, 105, 101, 119
    };

    public static final byte WORKBOOK_VIEW_ID[] = {
            119, 111, 114, 107, 98, 111, 111, 107, 86, 105, 101, 119, 73, 100
    };

    public static final byte TAB_SELECTED[] = {
            116, 97, 98, 83, 101, 108, 101, 99, 116, 101, 100
    };

    public static final byte SQREF[] = {
            115, 113, 114, 101, 102
    };

    public static final byte ACTIVE_CELL_ID[] = {
            97, 99, 116, 105, 118, 101, 67, 101, 108, 108, 73, 100
    };

    public static final byte ACTIVE_CELL[] = {
            97, 99, 116, 105, 118, 101, 67, 101, 108, 108
    };

    public static final byte ACTIVE_PANE[] = {
            97, 99, 116, 105, 118, 101, 80, 97, 110, 101
    };

    /**
     * SELECTION, SELECT_LOCKED_CELLS and SELECT_UNLOCKED_CELLS share their first six bytes. The
     * last two both end in the same five bytes and differ in length by two, 17 against 19.
     */
    public static final byte SELECTION[] = {
            115, 101, 108, 101, 99, 116, 105, 111, 110
    };

    public static final byte PANE[] = {
            112, 97, 110, 101
    };

    public static final byte BOTTOM_RIGHT[] = {
            98, 111, 116, 116, 111, 109, 82, 105, 103, 104, 116
    };

    /**
     * TOP's three bytes begin TOP_LEFT, TOP_RIGHT and TOP_LEFT_CELL, and TOP_LEFT (7 bytes) is
     * itself a prefix of TOP_LEFT_CELL (11 bytes). BOTTOM's six bytes begin BOTTOM_RIGHT and
     * BOTTOM_LEFT in the same way.
     */
    public static final byte TOP_LEFT[] = {
            116, 111, 112, 76, 101, 102, 116
    };

    public static final byte TOP_RIGHT[] = {
            116, 111, 112, 82, 105, 103, 104, 116
    };

    public static final byte BOTTOM_LEFT[] = {
            98, 111, 116, 116, 111, 109, 76, 101, 102, 116
    };

    public static final byte TOP_LEFT_CELL[] = {
            116, 111, 112, 76, 101, 102, 116, 67, 101, 108, 108
    };

    public static final byte FROZEN[] = {
            102, 114, 111, 122, 101, 110
    };

    /**
     * FROZEN (6 bytes) is a prefix of FROZEN_SPLIT (11 bytes).
     */
    public static final byte FROZEN_SPLIT[] = {
            102, 114, 111, 122, 101, 110, 83, 112, 108, 105, 116
    };

    /**
     * X_SPLIT and Y_SPLIT both have six bytes and differ only at index 0, which holds X's byte in
     * one and Y's in the other.
     */
    public static final byte X_SPLIT[] = {
            120, 83, 112, 108, 105, 116
    };

    public static final byte Y_SPLIT[] = {
            121, 83, 112, 108, 105, 116
    };

    public static final byte SHEET_DATA[] = {
            115, 104, 101, 101, 116, 68, 97, 116, 97
    };

    public static final byte SPLIT[] = {
            115, 112, 108, 105, 116
    };

    public static final byte ROW[] = {
            114, 111, 119
    };

    /**
     * R holds one byte, which also begins ROW, R_ID, REF, RGB, RGB_COLOR, R_PR, R_FONT, RIGHT and
     * ROW_BREAKS.
     */
    public static final byte R[] = {
            114
    };

    /**
     * C holds one byte, which also begins CX, CY, CM, COL, COLS, COLOR, COUNT, CHARSET and each C_
     * array.
     */
    public static final byte C[] = {
            99
    };

    public static final byte T[] = {
            116
    };

    public static final byte B[] = {
            98
    };

    public static final byte E[] = {
            101
    };

    /**
     * This array has nine bytes. Its last three are not STR's bytes, because the first of them
     * differs (83 against 115).
     */
    public static final byte INLINE_STR[] = {
            105, 110, 108, 105, 110, 101, 83, 116, 114
    };

    public static final byte N[] = {
            110
    };

    /**
     * S holds one byte, which also begins SST, STR, SI, SZ, SORT and every array that starts with
     * SHEET's bytes.
     */
    public static final byte S[] = {
            115
    };

    /**
     * STR's three bytes are a prefix of STRIKE (6 bytes).
     */
    public static final byte STR[] = {
            115, 116, 114
    };

    public static final byte F[] = {
            102
    };

    /**
     * IS is I's byte followed by S's byte.
     */
    public static final byte IS[] = {
            105, 115
    };

    public static final byte V[] = {
            118
    };

    public static final byte PH[] = {
            112, 104
    };

    /**
     * CM and VM both have two bytes and share the second one, so they differ only at index 0.
     */
    public static final byte CM[] = {
            99, 109
    };

    public static final byte VM[] = {
            118, 109
    };

    public static final byte NORMAL[] = {
            110, 111, 114, 109, 97, 108
    };

    /**
     * SHARED's six bytes also open the 13-byte tail of SST_PART_REL_TYPE.
     */
    public static final byte SHARED[] = {
            115, 104, 97, 114, 101, 100
    };

    public static final byte REF[] = {
            114, 101, 102
    };

    public static final byte SHEET_PROTECTION[] = {
            115, 104, 101, 101, 116, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110
    };

    /**
     * FORMAT_CELLS, FORMAT_COLUMNS, FORMAT_ROWS and FORMAT_CODE share their first six bytes.
     * INSERT_COLUMNS, INSERT_ROWS and INSERT_HYPERLINKS share theirs in the same way, as do
     * DELETE_COLUMNS and DELETE_ROWS.
     */
    public static final byte FORMAT_CELLS[] = {
            102, 111, 114, 109, 97, 116, 67, 101, 108, 108, 115
    };

    public static final byte FORMAT_COLUMNS[] = {
            102, 111, 114, 109, 97, 116, 67, 111, 108, 117, 109, 110, 115
    };

    public static final byte FORMAT_ROWS[] = {
            102, 111, 114, 109, 97, 116, 82, 111, 119, 115
    };

    public static final byte INSERT_COLUMNS[] = {
            105, 110, 115, 101, 114, 116, 67, 111, 108, 117, 109, 110, 115
    };

    public static final byte INSERT_ROWS[] = {
            105, 110, 115, 101, 114, 116, 82, 111, 119, 115
    };

    public static final byte INSERT_HYPERLINKS[] = {
            105, 110, 115, 101, 114, 116, 72, 121, 112, 101, 114, 108, 105, 110, 107, 115
    };

    public static final byte DELETE_COLUMNS[] = {
            100, 101, 108, 101, 116, 101, 67, 111, 108, 117, 109, 110, 115
    };

    public static final byte DELETE_ROWS[] = {
            100, 101, 108, 101, 116, 101, 82, 111, 119, 115
    };

    /**
     * SORT's four bytes are a prefix of SORT_STATE (9 bytes).
     */
    public static final byte SORT[] = {
            115, 111, 114, 116
    };

    public static final byte AUTO_FILTER[] = {
            97, 117, 116, 111, 70, 105, 108, 116, 101, 114
    };

    public static final byte PIVOT_TABLES[] = {
            112, 105, 118, 111, 116, 84, 97, 98, 108, 101, 115
    };

    public static final byte OBJECTS[] = {
            111, 98, 106, 101, 99, 116, 115
    };

    public static final byte SCENARIOS[] = {
            115, 99, 101, 110, 97, 114, 105, 111, 115
    };

    public static final byte SELECT_LOCKED_CELLS[] = {
            115, 101, 108, 101, 99, 116, 76, 111, 99, 107, 101, 100, 67, 101, 108, 108, 115
    };

    public static final byte SELECT_UNLOCKED_CELLS[] = {
            115, 101, 108, 101, 99, 116, 85, 110, 108, 111, 99, 107, 101, 100, 67, 101, 108, 108, 115
    };

    public static final byte MERGE_CELL[] = {
            109, 101, 114, 103, 101, 67, 101, 108, 108
    };

    /**
     * MERGE_CELL (9 bytes) is a prefix of MERGE_CELLS (10 bytes), just as TABLE_PART is of
     * TABLE_PARTS below.
     */
    public static final byte MERGE_CELLS[] = {
            109, 101, 114, 103, 101, 67, 101, 108, 108, 115
    };

    public static final byte TABLE_PARTS[] = {
            116, 97, 98, 108, 101, 80, 97, 114, 116, 115
    };

    public static final byte TABLE_PART[] = {
            116, 97, 98, 108, 101, 80, 97, 114, 116
    };

    /**
     * This array has nine bytes: XML's three, then 58, then five more.
     */
    public static final byte XML_SPACE[] = {
            120, 109, 108, 58, 115, 112, 97, 99, 101
    };

    public static final byte PRESERVE[] = {
            112, 114, 101, 115, 101, 114, 118, 101
    };

    public static final byte EXT_LST[] = {
            101, 120, 116, 76, 115, 116
    };

    public static final byte SST[] = {
            115, 115, 116
    };

    /**
     * ZERO and ONE hold one byte each.
     */
    public static final byte ZERO[] = {
            48
    };

    public static final byte ONE[] = {
            49
    };

    /**
     * TRUE has four bytes and FALSE five.
     */
    public static final byte TRUE[] = {
            116, 114, 117, 101
    };

    public static final byte FALSE[] = {
            102, 97, 108, 115, 101
    };

    /**
     * All seven E_ arrays start with byte 35, and all end with byte 33 except E_NA (ending 65) and
     * E_NAME (ending 63). Their lengths are 7, 4, 6, 6, 5, 5 and 7 in declaration order, so the
     * length alone separates only E_NA.
     */
    public static final byte E_DIV0[] = {
            35, 68, 73, 86, 47, 48, 33
    };

    public static final byte E_NA[] = {
            35, 78, 47, 65
    };

    /**
     * E_NA and E_NAME share their first two bytes and differ at index 2 (47 against 65), so E_NA
     * is not a prefix of E_NAME.
     */
    public static final byte E_NAME[] = {
            35, 78, 65, 77, 69, 63
    };

    public static final byte E_NULL[] = {
            35, 78, 85, 76, 76, 33
    };

    /**
     * E_NUM and E_NULL share their first three bytes and first differ at index 3 (77 against 76).
     */
    public static final byte E_NUM[] = {
            35, 78, 85, 77, 33
    };

    public static final byte E_REF[] = {
            35, 82, 69, 70, 33
    };

    public static final byte E_VALUE[] = {
            35, 86, 65, 76, 85, 69, 33
    };

    public static final byte SI[] = {
            115, 105
    };

    /**
     * SI_START is SI's two bytes with one byte before and one after, four in all. SI_END adds 47
     * after the leading 60 and has five bytes.
     */
    public static final byte SI_START[] = {
            60, 115, 105, 62
    };

    public static final byte SI_END[] = {
            60, 47, 115, 105, 62
    };

    // Number format elements and their attributes
    public static final byte NUM_FMTS[] = {
            110, 117, 109, 70, 109, 116, 115
    };

    /**
     * NUM_FMT (6 bytes) is a prefix of NUM_FMTS (7 bytes) and NUM_FMT_ID (8 bytes).
     */
    public static final byte NUM_FMT[] = {
            110, 117, 109, 70, 109, 116
    };

    public static final byte NUM_FMT_ID[] = {
            110, 117, 109, 70, 109, 116, 73, 100
    };

    public static final byte FORMAT_CODE[] = {
            102, 111, 114, 109, 97, 116, 67, 111, 100, 101
    };

    // Styles elements and their attributes
    public static final byte STYLE_SHEET[] = {
            115, 116, 121, 108, 101, 83, 104, 101, 101, 116
    };

    /**
     * COUNT's five bytes appear right after byte 32 following the opening name in each of
     * DEFAULT_FONT_FORMAT, DEFAULT_FILL_FORMAT, DEFAULT_BORDER_FORMAT, DEFAULT_CELL_STYLE_XF and
     * DEFAULT_CELL_XF.
     */
    public static final byte COUNT[] = {
            99, 111, 117, 110, 116
    };

    public static final byte FONTS[] = {
            102, 111, 110, 116, 115
    };

    /**
     * FONT's four bytes are a prefix of FONTS and FONT_ID. R_FONT's last three bytes equal FONT's
     * last three but not its first, so a suffix test with FONT does not accept R_FONT.
     */
    public static final byte FONT[] = {
            102, 111, 110, 116
    };

    public static final byte SZ[] = {
            115, 122
    };

    public static final byte I[] = {
            105
    };

    public static final byte STRIKE[] = {
            115, 116, 114, 105, 107, 101
    };

    public static final byte OUTLINE[] = {
            111, 117, 116, 108, 105, 110, 101
    };

    public static final byte SHADOW[] = {
            115, 104, 97, 100, 111, 119
    };

    public static final byte U[] = {
            117
    };

    public static final byte VERT_ALIGN[] = {
            118, 101, 114, 116, 65, 108, 105, 103, 110
    };

    public static final byte BASELINE[] = {
            98, 97, 115, 101, 108, 105, 110, 101
    };

    public static final byte SUBSCRIPT[] = {
            115, 117, 98, 115, 99, 114, 105, 112, 116
    };

    /**
     * SUBSCRIPT (9 bytes) and SUPERSCRIPT (11 bytes) share their first two bytes and their last
     * six.
     */
    public static final byte SUPERSCRIPT[] = {
            115, 117, 112, 101, 114, 115, 99, 114, 105, 112, 116
    };

    public static final byte VAL[] = {
            118, 97, 108
    };

    /**
     * THEME's five bytes form the tail of THEMES_PART_REL_TYPE and fill indices 2 to 6 of A_THEME.
     */
    public static final byte THEME[] = {
            116, 104, 101, 109, 101
    };

    public static final byte DOUBLE[] = {
            100, 111, 117, 98, 108, 101
    };

    public static final byte DOUBLE_ACCOUNTING[] = {
            100, 111, 117, 98, 108, 101, 65, 99, 99, 111, 117, 110, 116, 105, 110, 103
    };

    public static final byte SINGLE[] = {
            115, 105, 110, 103, 108, 101
    };

    /**
     * DOUBLE and SINGLE are prefixes of DOUBLE_ACCOUNTING and SINGLE_ACCOUNTING. Both of those
     * have 16 bytes and share their last ten.
     */
    public static final byte SINGLE_ACCOUNTING[] = {
            115, 105, 110, 103, 108, 101, 65, 99, 99, 111, 117, 110, 116, 105, 110, 103
    };

    public static final byte NONE[] = {
            110, 111, 110, 101
    };

    public static final byte CHARSET[] = {
            99, 104, 97, 114, 115, 101, 116
    };

    public static final byte FAMILY[] = {
            102, 97, 109, 105, 108, 121
    };

    public static final byte SCHEME[] = {
            115, 99, 104, 101, 109, 101
    };

    public static final byte MAJOR[] = {
            109, 97, 106, 111, 114
    };

    public static final byte MINOR[] = {
            109, 105, 110, 111, 114
    };

    public static final byte R_PR[] = {
            114, 80, 114
    };

    public static final byte R_FONT[] = {
            114, 70, 111, 110, 116
    };

    public static final byte FILLS[] = {
            102, 105, 108, 108, 115
    };

    /**
     * FILL's four bytes are a prefix of FILLS, FILL_ID and FILLCOLOR.
     */
    public static final byte FILL[] = {
            102, 105, 108, 108
    };

    public static final byte PATTERN_FILL[] = {
            112, 97, 116, 116, 101, 114, 110, 70, 105, 108, 108
    };

    /**
     * PATTERN_FILL and PATTERN_TYPE both have 11 bytes and share their first seven, so they differ
     * only from index 7 on.
     */
    public static final byte PATTERN_TYPE[] = {
            112, 97, 116, 116, 101, 114, 110, 84, 121, 112, 101
    };

    public static final byte SOLID[] = {
            115, 111, 108, 105, 100
    };

    public static final byte FG_COLOR[] = {
            102, 103, 67, 111, 108, 111, 114
    };

    /**
     * FG_COLOR and BG_COLOR both have seven bytes and differ only at index 0 (102 against 98).
     */
    public static final byte BG_COLOR[] = {
            98, 103, 67, 111, 108, 111, 114
    };

    public static final byte INDEXED[] = {
            105, 110, 100, 101, 120, 101, 100
    };

    /**
     * RGB is a prefix of RGB_COLOR, and INDEXED above is a prefix of INDEXED_COLORS.
     */
    public static final byte RGB[] = {
            114, 103, 98
    };

    /**
     * AUTO's four bytes also begin AUTO_FILTER.
     */
    public static final byte AUTO[] = {
            97, 117, 116, 111
    };

    public static final byte CELL_XFS[] = {
            99, 101, 108, 108, 88, 102, 115
    };

    public static final byte XF[] = {
            120, 102
    };

    /**
     * All six APPLY_ arrays share their first five bytes. APPLY_FONT and APPLY_FILL both have nine
     * bytes and agree through index 5, so they first differ at index 6.
     */
    public static final byte APPLY_FONT[] = {
            97, 112, 112, 108, 121, 70, 111, 110, 116
    };

    public static final byte APPLY_FILL[] = {
            97, 112, 112, 108, 121, 70, 105, 108, 108
    };

    public static final byte APPLY_NUMBER_FORMAT[] = {
            97, 112, 112, 108, 121, 78, 117, 109, 98, 101, 114, 70, 111, 114, 109, 97, 116
    };

    public static final byte APPLY_BORDER[] = {
            97, 112, 112, 108, 121, 66, 111, 114, 100, 101, 114
    };

    public static final byte APPLY_ALIGNMENT[] = {
            97, 112, 112, 108, 121, 65, 108, 105, 103, 110, 109, 101, 110, 116
    };

    public static final byte APPLY_PROTECTION[] = {
            97, 112, 112, 108, 121, 80, 114, 111, 116, 101, 99, 116, 105, 111, 110
    };

    public static final byte BORDER_ID[] = {
            98, 111, 114, 100, 101, 114, 73, 100
    };

    public static final byte FILL_ID[] = {
            102, 105, 108, 108, 73, 100
    };

    public static final byte FONT_ID[] = {
            102, 111, 110, 116, 73, 100
    };

    public static final byte ALIGNMENT[] = {
            97, 108, 105, 103, 110, 109, 101, 110, 116
    };

    public static final byte PROTECTION[] = {
            112, 114, 111, 116, 101, 99, 116, 105, 111, 110
    };

    public static final byte LOCKED[] = {
            108, 111, 99, 107, 101, 100
    };

    public static final byte HORIZONTAL[] = {
            104, 111, 114, 105, 122, 111, 110, 116, 97, 108
    };

    public static final byte CENTER[] = {
            99, 101, 110, 116, 101, 114
    };

    /**
     * CENTER's six bytes are a prefix of CENTER_CONTINUOUS (16 bytes).
     */
    public static final byte CENTER_CONTINUOUS[] = {
            99, 101, 110, 116, 101, 114, 67, 111, 110, 116, 105, 110, 117, 111, 117, 115
    };

    public static final byte DISTRIBUTED[] = {
            100, 105, 115, 116, 114, 105, 98, 117, 116, 101, 100
    };

    public static final byte GENERAL[] = {
            103, 101, 110, 101, 114, 97, 108
    };

    public static final byte JUSTIFY[] = {
            106, 117, 115, 116, 105, 102, 121
    };

    public static final byte LEFT[] = {
            108, 101, 102, 116
    };

    public static final byte RIGHT[] = {
            114, 105, 103, 104, 116
    };

    public static final byte VERTICAL[] = {
            118, 101, 114, 116, 105, 99, 97, 108
    };

    public static final byte BOTTOM[] = {
            98, 111, 116, 116, 111, 109
    };

    public static final byte TOP[] = {
            116, 111, 112
    };

    public static final byte SHRINK_TO_FIT[] = {
            115, 104, 114, 105, 110, 107, 84, 111, 70, 105, 116
    };

    public static final byte WRAP_TEXT[] = {
            119, 114, 97, 112, 84, 101, 120, 116
    };

    public static final byte QUOTE_PREFIX[] = {
            113, 117, 111, 116, 101, 80, 114, 101, 102, 105, 120
    };

    public static final byte COLOR[] = {
            99, 111, 108, 111, 114
    };

    /**
     * COLOR's five bytes are a prefix of COLORS. COL's three bytes begin COLOR, COLORS, COLS,
     * COLLAPSED and COL_BREAKS.
     */
    public static final byte COLORS[] = {
            99, 111, 108, 111, 114, 115
    };

    public static final byte INDEXED_COLORS[] = {
            105, 110, 100, 101, 120, 101, 100, 67, 111, 108, 111, 114, 115
    };

    public static final byte RGB_COLOR[] = {
            114, 103, 98, 67, 111, 108, 111, 114
    };

    public static final byte TINT[] = {
            116, 105, 110, 116
    };

    // Theme info
    public static final byte DEFAULT_THEME_VERSION[] = {
            100, 101, 102, 97, 117, 108, 116, 84, 104, 101, 109, 101, 86, 101, 114,
            115, 105, 111, 110
    };

    /**
     * The A_ arrays share their first two bytes. A_THEME (7 bytes) is a prefix of A_THEME_ELEMENTS
     * (15 bytes).
     */
    public static final byte A_THEME[] = {
            97, 58, 116, 104, 101, 109, 101
    };

    public static final byte A_THEME_ELEMENTS[] = {
            97, 58, 116, 104, 101, 109, 101, 69, 108, 101, 109, 101, 110, 116, 115
    };

    public static final byte A_CLR_SCHEME[] = {
            97, 58, 99, 108, 114, 83, 99, 104, 101, 109, 101
    };

    public static final byte A_SRGB_CLR[] = {
            97, 58, 115, 114, 103, 98, 67, 108, 114
    };

    public static final byte A_SYS_CLR[] = {
            97, 58, 115, 121, 115, 67, 108, 114
    };

    public static final byte LAST_CLR[] = {
            108, 97, 115, 116, 67, 108, 114
    };

    public static final byte CUSTOM_FORMAT[] = {
            99, 117, 115, 116, 111, 109, 70, 111, 114, 109, 97, 116
    };

    public static final byte CUSTOM_HEIGHT[] = {
            99, 117, 115, 116, 111, 109, 72, 101, 105, 103, 104, 116
    };

    public static final byte HT[] = {
            104, 116
    };

    public static final byte THICK_BOT[] = {
            116, 104, 105, 99, 107, 66, 111, 116
    };

    /**
     * THICK_BOT and THICK_TOP both have eight bytes and share their first five, differing at index
     * 5 (66 against 84).
     */
    public static final byte THICK_TOP[] = {
            116, 104, 105, 99, 107, 84, 111, 112
    };

    public static final byte SHEET_FORMAT_PR[] = {
            115, 104, 101, 101, 116, 70, 111, 114, 109, 97, 116, 80, 114
    };

    public static final byte DEFAULT_COL_WIDTH[] = {
            100, 101, 102, 97, 117, 108, 116, 67, 111, 108, 87, 105, 100, 116, 104
    };

    public static final byte DEFAULT_ROW_HEIGHT[] = {
            100, 101, 102, 97, 117, 108, 116, 82, 111, 119, 72, 101, 105, 103, 104, 116
    };

    public static final byte ZERO_HEIGHT[] = {
            122, 101, 114, 111, 72, 101, 105, 103, 104, 116
    };

    public static final byte BASE_COL_WIDTH[] = {
            98, 97, 115, 101, 67, 111, 108, 87, 105, 100, 116, 104
    };

    public static final byte COLS[] = {
            99, 111, 108, 115
    };

    public static final byte COL[] = {
            99, 111, 108
    };

    public static final byte MAX[] = {
            109, 97, 120
    };

    /**
     * MAX and MIN both have three bytes and share only the first.
     */
    public static final byte MIN[] = {
            109, 105, 110
    };

    /**
     * STYLE's five bytes are a prefix of STYLE_SHEET and are followed by 115 at the end of
     * STYLES_PART_REL_TYPE.
     */
    public static final byte STYLE[] = {
            115, 116, 121, 108, 101
    };

    public static final byte WIDTH[] = {
            119, 105, 100, 116, 104
    };

    public static final byte CUSTOM_WIDTH[] = {
            99, 117, 115, 116, 111, 109, 87, 105, 100, 116, 104
    };

    public static final byte BEST_FIT[] = {
            98, 101, 115, 116, 70, 105, 116
    };

    public static final byte COLLAPSED[] = {
            99, 111, 108, 108, 97, 112, 115, 101, 100
    };

    public static final byte OUTLINE_LEVEL[] = {
            111, 117, 116, 108, 105, 110, 101, 76, 101, 118, 101, 108
    };

    public static final byte PHONETIC[] = {
            112, 104, 111, 110, 101, 116, 105, 99
    };

    public static final byte BORDERS[] = {
            98, 111, 114, 100, 101, 114, 115
    };

    /**
     * BORDER's six bytes are a prefix of BORDERS and BORDER_ID.
     */
    public static final byte BORDER[] = {
            98, 111, 114, 100, 101, 114
    };

    public static final byte CELL_STYLE_XFS[] = {
            99, 101, 108, 108, 83, 116, 121, 108, 101, 88, 102, 115
    };

    public static final byte SHEET_PR[] = {
            115, 104, 101, 101, 116, 80, 114
    };

    public static final byte DIMENSION[] = {
            100, 105, 109, 101, 110, 115, 105, 111, 110
    };

    public static final byte SHEET_CALC_PR[] = {
            115, 104, 101, 101, 116, 67, 97, 108, 99, 80, 114
    };

    public static final byte PROTECTED_RANGES[] = {
            112, 114, 111, 116, 101, 99, 116, 101, 100, 82, 97, 110, 103, 101, 115
    };

    public static final byte SORT_STATE[] = {
            115, 111, 114, 116, 83, 116, 97, 116, 101
    };

    public static final byte DATA_CONSOLIDATE[] = {
            100, 97, 116, 97, 67, 111, 110, 115, 111, 108, 105, 100, 97, 116, 101
    };

    public static final byte CUSTOM_SHEET_VIEWS[] = {
            99, 117, 115, 116, 111, 109, 83, 104, 101, 101, 116, 86, 105, 101, 119, 115
    };

    public static final byte PHONETIC_PR[] = {
            112, 104, 111, 110, 101, 116, 105, 99, 80, 114
    };

    public static final byte CONDITIONAL_FORMATTING[] = {
            99, 111, 110, 100, 105, 116, 105, 111, 110, 97, 108, 70, 111, 114, 109,
            97, 116, 116, 105, 110, 103
    };

    public static final byte DATA_VALIDATIONS[] = {
            100, 97, 116, 97, 86, 97, 108, 105, 100, 97, 116, 105, 111, 110, 115
    };

    public static final byte HYPERLINKS[] = {
            104, 121, 112, 101, 114, 108, 105, 110, 107, 115
    };

    public static final byte PRINT_OPTIONS[] = {
            112, 114, 105, 110, 116, 79, 112, 116, 105, 111, 110, 115
    };

    public static final byte PAGE_MARGINS[] = {
            112, 97, 103, 101, 77, 97, 114, 103, 105, 110, 115
    };

    public static final byte PAGE_SETUP[] = {
            112, 97, 103, 101, 83, 101, 116, 117, 112
    };

    public static final byte HEADER_FOOTER[] = {
            104, 101, 97, 100, 101, 114, 70, 111, 111, 116, 101, 114
    };

    public static final byte ROW_BREAKS[] = {
            114, 111, 119, 66, 114, 101, 97, 107, 115
    };

    public static final byte COL_BREAKS[] = {
            99, 111, 108, 66, 114, 101, 97, 107, 115
    };

    public static final byte CUSTOM_PROPERTIES[] = {
            99, 117, 115, 116, 111, 109, 80, 114, 111, 112, 101, 114, 116, 105, 101, 115
    };

    public static final byte CELL_WATCHES[] = {
            99, 101, 108, 108, 87, 97, 116, 99, 104, 101, 115
    };

    public static final byte IGNORED_ERRORS[] = {
            105, 103, 110, 111, 114, 101, 100, 69, 114, 114, 111, 114, 115
    };

    public static final byte SMART_TAGS[] = {
            115, 109, 97, 114, 116, 84, 97, 103, 115
    };

    public static final byte LEGACY_DRAWING[] = {
            108, 101, 103, 97, 99, 121, 68, 114, 97, 119, 105, 110, 103
    };

    /**
     * LEGACY_DRAWING (13 bytes) is a prefix of LEGACY_DRAWING_H_F (15 bytes). Its last seven bytes
     * match VML_DRAWING_PART_CONTENT_TYPE's last seven, not DRAWING's.
     */
    public static final byte LEGACY_DRAWING_H_F[] = {
            108, 101, 103, 97, 99, 121, 68, 114, 97, 119, 105, 110, 103, 72, 70
    };

    public static final byte PICTURE[] = {
            112, 105, 99, 116, 117, 114, 101
    };

    public static final byte OLE_OBJECTS[] = {
            111, 108, 101, 79, 98, 106, 101, 99, 116, 115
    };

    public static final byte CONTROLS[] = {
            99, 111, 110, 116, 114, 111, 108, 115
    };

    public static final byte WEB_PUBLISH_ITEMS[] = {
            119, 101, 98, 80, 117, 98, 108, 105, 115, 104, 73, 116, 101, 109, 115
    };

    public static final byte COMMENT[] = {
            99, 111, 109, 109, 101, 110, 116
    };

    /**
     * COMMENT's seven bytes are a prefix of COMMENTS and COMMENT_LIST, and COMMENTS is the tail of
     * COMMENTS_PART_REL_TYPE.
     */
    public static final byte COMMENTS[] = {
            99, 111, 109, 109, 101, 110, 116, 115
    };

    public static final byte COMMENT_LIST[] = {
            99, 111, 109, 109, 101, 110, 116, 76, 105, 115, 116
    };

    public static final byte TEXT[] = {
            116, 101, 120, 116
    };

    public static final byte AUTHORS[] = {
            97, 117, 116, 104, 111, 114, 115
    };

    public static final byte AUTHOR[] = {
            97, 117, 116, 104, 111, 114
    };

    /**
     * AUTHOR's six bytes are a prefix of AUTHORS and AUTHOR_ID.
     */
    public static final byte AUTHOR_ID[] = {
            97, 117, 116, 104, 111, 114, 73, 100
    };

    // VML-specific elements and their attributes
    public static final byte XML[] = {
            120, 109, 108
    };

    /**
     * V_SHAPE (7 bytes) is a prefix of V_SHAPETYPE (11 bytes), and DEFAULT_VML_COMMENT_SHAPE_TYPE
     * opens with byte 60 followed by V_SHAPETYPE's bytes.
     */
    public static final byte V_SHAPE[] = {
            118, 58, 115, 104, 97, 112, 101
    };

    public static final byte X_CLIENT_DATA[] = {
            120, 58, 67, 108, 105, 101, 110, 116, 68, 97, 116, 97
    };

    /**
     * X_ROW (5 bytes) is a prefix of X_ROW_HIDDEN. X_COLUMN is not a prefix of X_COL_HIDDEN: they
     * agree for five bytes and then differ (117 against 72).
     */
    public static final byte X_ROW[] = {
            120, 58, 82, 111, 119
    };

    public static final byte X_COLUMN[] = {
            120, 58, 67, 111, 108, 117, 109, 110
    };

    public static final byte OBJECT_TYPE[] = {
            79, 98, 106, 101, 99, 116, 84, 121, 112, 101
    };

    public static final byte NOTE[] = {
            78, 111, 116, 101
    };

    public static final byte V_SHAPETYPE[] = {
            118, 58, 115, 104, 97, 112, 101, 116, 121, 112, 101
    };

    /**
     * ID's two bytes are the tail of R_ID only. The *_ID arrays end in 73, 100 instead, so a
     * suffix test with ID does not accept them.
     */
    public static final byte ID[] = {
            105, 100
    };

    // Comment-related
    public static final byte VML_COMMENT_SHAPE_TYPE_ID[] = {
            95, 120, 48, 48, 48, 48, 95, 116, 50, 48, 50
    };

    /**
     * TYPE's four bytes are the tail of OBJECT_TYPE and also follow the leading 60 at the start of
     * DEFAULT_CONTENT_TYPES.
     */
    public static final byte TYPE[] = {
            84, 121, 112, 101
    };

    public static final byte FILLCOLOR[] = {
            102, 105, 108, 108, 99, 111, 108, 111, 114
    };

    /**
     * These seven bytes also appear inside VML_COMMENT_DEFAULT_FILL. Changing this field leaves
     * that copy as it is.
     */
    public static final byte VML_COMMENT_DEFAULT_COLOR[] = {
            35, 102, 102, 102, 102, 101, 49
    };

    public static final byte O_INSETMODE[] = {
            111, 58, 105, 110, 115, 101, 116, 109, 111, 100, 101
    };

    /**
     * This array has 27 bytes. It opens with 60, 118, 58 and then FILL's bytes, and it ends with
     * 32, 47, 62, as do VML_COMMENT_DEFAULT_SHADOW, VML_COMMENT_DEFAULT_PATH and
     * DEFAULT_WORKBOOK_PR.
     */
    public static final byte VML_COMMENT_DEFAULT_FILL[] = {
            60, 118, 58, 102, 105, 108, 108,
            32, 99, 111, 108, 111, 114, 50, 61, 34, 35, 102, 102, 102, 102, 101, 49, 34,
            32, 47, 62
    };

    public static final byte VML_COMMENT_DEFAULT_SHADOW[] = {
            60, 118, 58, 115, 104, 97, 100, 111, 119, 32, 111, 110, 61, 34, 116, 34, 32, 99, 111, 108,
            111, 114, 61, 34, 98, 108, 97, 99, 107, 34, 32, 111, 98, 115, 99, 117, 114, 101,
            100, 61, 34, 116, 34, 32, 47, 62
    };

    public static final byte VML_COMMENT_DEFAULT_PATH[] = {
            60, 118, 58, 112, 97, 116, 104, 32, 111, 58, 99, 111, 110, 110, 101, 99, 116, 116, 121,
            112, 101, 61, 34, 110, 111, 110, 101, 34, 32, 47, 62
    };

    /**
     * Among the four VML_COMMENT_DEFAULT_ arrays that begin 60, 118, 58, this is the only one that
     * ends with a closing run of 60, 47, 118, 58 and more bytes. It also uses byte 39 where the
     * others use 34.
     */
    public static final byte VML_COMMENT_DEFAULT_TEXTBOX[] = {
            60, 118, 58, 116, 101, 120, 116, 98, 111, 120, 32, 115, 116, 121,
            108, 101, 61, 39, 109, 115, 111, 45, 100, 105, 114, 101, 99, 116, 105, 111, 110,
            45, 97, 108, 116, 58, 97, 117, 116, 111, 39, 62, 60, 100, 105, 118, 32, 115, 116,
            121, 108, 101, 61, 39, 116, 101, 120, 116, 45, 97, 108, 105, 103, 110, 58, 108,
            101, 102, 116, 39, 62, 60, 47, 100, 105, 118, 62, 60, 47, 118, 58, 116, 101, 120,
            116, 98, 111, 120, 62
    };

    public static final byte X_MOVE_WITH_CELLS[] = {
            120, 58, 77, 111, 118, 101, 87, 105, 116, 104, 67, 101, 108, 108, 115
    };

    /**
     * X_MOVE_WITH_CELLS and X_SIZE_WITH_CELLS both have 15 bytes. They share their first two and
     * last ten bytes, so they differ only at indices 2 to 4.
     */
    public static final byte X_SIZE_WITH_CELLS[] = {
            120, 58, 83, 105, 122, 101, 87, 105, 116, 104, 67, 101, 108, 108, 115
    };

    /**
     * This array has 30 bytes. The same ten bytes, which start with 120, 58, follow the opening 60
     * and follow the 60, 47 of the closing run.
     */
    public static final byte VML_COMMENT_DEFAULT_AUTO_FILL[] = {
            60, 120, 58, 65, 117, 116, 111, 70, 105, 108, 108, 62, 70, 97, 108, 115, 101, 60, 47,
            120, 58, 65, 117, 116, 111, 70, 105, 108, 108, 62
    };

    public static final byte X_ANCHOR[] = {
            120, 58, 65, 110, 99, 104, 111, 114
    };

    public static final byte X_ROW_HIDDEN[] = {
            120, 58, 82, 111, 119, 72, 105, 100, 100, 101, 110
    };

    /**
     * X_ROW_HIDDEN and X_COL_HIDDEN both have 11 bytes and share their first two and last six.
     */
    public static final byte X_COL_HIDDEN[] = {
            120, 58, 67, 111, 108, 72, 105, 100, 100, 101, 110
    };

    public static final byte X_VISIBLE[] = {
            120, 58, 86, 105, 115, 105, 98, 108, 101
    };

    /**
     * This array and DEFAULT_VML_XML_ROOT are the only arrays here that end with the two bytes 13
     * and 10.
     */
    public static final byte DEFAULT_XML_HEADER[] = {
            60, 63, 120, 109, 108, 32, 118, 101, 114,
            115, 105, 111, 110, 61, 34, 49, 46, 48, 34, 32, 101, 110, 99, 111, 100, 105, 110,
            103, 61, 34, 85, 84, 70, 45, 56, 34, 32, 115, 116, 97, 110, 100, 97, 108, 111,
            110, 101, 61, 34, 121, 101, 115, 34, 63, 62, 13, 10
    };

    /**
     * Opens with 60 and STYLE_SHEET's bytes. Everything from the following byte 32 to the end
     * matches the same stretch in DEFAULT_SST_ELEMENT_START and DEFAULT_COMMENTS_ELEMENT_START.
     */
    public static final byte DEFAULT_STYLES_ELEMENT_START[] = {
            60, 115, 116, 121, 108, 101, 83, 104, 101, 101, 116, 32, 120, 109, 108, 110, 115,
            61, 34, 104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101,
            109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115,
            46, 111, 114, 103, 47, 115, 112, 114, 101, 97, 100, 115, 104, 101, 101, 116, 109, 108,
            47, 50, 48, 48, 54, 47, 109, 97, 105, 110, 34, 62
    };

    /**
     * This array has 13 bytes: 60, 47, STYLE_SHEET's ten bytes, then 62.
     */
    public static final byte DEFAULT_STYLES_ELEMENT_END[] = {
            60, 47, 115, 116, 121, 108, 101, 83, 104, 101, 101, 116, 62
    };

    /**
     * Opens with 60, FONTS, 32 and COUNT, and closes with 60, 47, FONTS and 62. It holds one inner
     * run that begins with 60, FONT's bytes and 62.
     */
    public static final byte DEFAULT_FONT_FORMAT[] = {
            60, 102, 111, 110, 116, 115, 32, 99, 111, 117, 110, 116, 61, 34, 49, 34, 62, 60, 102, 111, 110, 116, 62,
            60, 115, 122, 32, 118, 97, 108, 61, 34, 49, 49, 34, 47, 62, 60, 99, 111, 108, 111, 114, 32, 116, 104,
            101, 109, 101, 61, 34, 49, 34, 47, 62, 60, 110, 97, 109, 101, 32, 118, 97, 108, 61, 34, 67,
            97, 108, 105, 98, 114, 105, 34, 47, 62, 60, 102, 97, 109, 105, 108, 121, 32, 118, 97, 108, 61, 34,
            50, 34, 47, 62, 60, 115, 99, 104, 101, 109, 101, 32, 118, 97, 108, 61, 34, 109, 105, 110, 111,
            114, 34, 47, 62, 60, 47, 102, 111, 110, 116, 62, 60, 47, 102, 111, 110, 116, 115, 62
    };

    /**
     * It has the same opening and closing shape as DEFAULT_FONT_FORMAT but with FILLS. It holds
     * two inner runs rather than one, and each opens with 60, FILL's bytes and 62, then 60,
     * PATTERN_FILL, 32 and PATTERN_TYPE.
     */
    public static final byte DEFAULT_FILL_FORMAT[] = {
            60, 102, 105, 108, 108, 115, 32, 99, 111, 117, 110, 116, 61, 34, 50, 34, 62, 60, 102, 105, 108,
            108, 62, 60, 112, 97, 116, 116, 101, 114, 110, 70, 105, 108, 108, 32, 112, 97, 116, 116, 101,
            114, 110, 84, 121, 112, 101, 61, 34, 110, 111, 110, 101, 34, 47, 62, 60, 47, 102, 105, 108,
            108, 62, 60, 102, 105, 108, 108, 62, 60, 112, 97, 116, 116, 101, 114, 110, 70, 105, 108, 108,
            32, 112, 97, 116, 116, 101, 114, 110, 84, 121, 112, 101, 61, 34, 103, 114, 97, 121, 49, 50,
            53, 34, 47, 62, 60, 47, 102, 105, 108, 108, 62, 60, 47, 102, 105, 108, 108, 115, 62
    };

    /**
     * It has the same outer shape as DEFAULT_FONT_FORMAT, built from BORDERS, with a single inner
     * run that opens with 60, BORDER's bytes and 62.
     */
    public static final byte DEFAULT_BORDER_FORMAT[] = {
            60, 98, 111, 114, 100, 101, 114, 115, 32, 99, 111, 117, 110, 116, 61, 34, 49, 34, 62, 60, 98, 111, 114, 100, 101, 114,
            62, 60, 108, 101, 102, 116, 47, 62, 60, 114, 105, 103, 104, 116, 47, 62, 60, 116, 111, 112, 47, 62,
            60, 98, 111, 116, 116, 111, 109, 47, 62, 60, 100, 105, 97, 103, 111, 110, 97, 108, 47, 62, 60, 47,
            98, 111, 114, 100, 101, 114, 62, 60, 47, 98, 111, 114, 100, 101, 114, 115, 62
    };

    /**
     * It opens with 60, CELL_STYLE_XFS and 32, and closes with 60, 47, CELL_STYLE_XFS and 62.
     */
    public static final byte DEFAULT_CELL_STYLE_XF[] = {
            60, 99, 101, 108, 108, 83, 116, 121, 108, 101, 88, 102, 115, 32, 99, 111, 117, 110,
            116, 61, 34, 49, 34, 62, 60, 120, 102, 32, 110, 117, 109, 70, 109, 116, 73, 100, 61,
            34, 48, 34, 32, 102, 111, 110, 116, 73, 100, 61, 34, 48, 34, 32, 102, 105, 108, 108,
            73, 100, 61, 34, 48, 34, 32, 98, 111, 114, 100, 101, 114, 73, 100, 61, 34, 48, 34,
            47, 62, 60, 47, 99, 101, 108, 108, 83, 116, 121, 108, 101, 88, 102, 115, 62
    };

    /**
     * It has the same shape, built from CELL_XFS. Its inner run is nine bytes longer than the
     * inner run of DEFAULT_CELL_STYLE_XF: the extra bytes 32, 120, 102, 73, 100, 61, 34, 48, 34
     * come just before its 47, 62.
     */
    public static final byte DEFAULT_CELL_XF[] = {
            60, 99, 101, 108, 108, 88, 102, 115, 32, 99, 111, 117, 110, 116, 61,
            34, 49, 34, 62, 60, 120, 102, 32, 110, 117, 109, 70, 109, 116, 73, 100, 61, 34,
            48, 34, 32, 102, 111, 110, 116, 73, 100, 61, 34, 48, 34, 32, 102, 105, 108, 108,
            73, 100, 61, 34, 48, 34, 32, 98, 111, 114, 100, 101, 114,
            73, 100, 61, 34, 48, 34, 32, 120, 102, 73, 100, 61, 34, 48, 34,
            47, 62, 60, 47, 99, 101, 108, 108, 88, 102, 115, 62
    };

    /**
     * Unlike the five arrays above it, this one does not close with a run that repeats the name
     * after its opening 60. Instead it ends with 47, 62.
     */
    public static final byte DEFAULT_EXTRA_STYLES[] = {
            60, 99, 101, 108, 108, 83, 116, 121, 108, 101, 115, 32, 99, 111,
            117, 110, 116, 61, 34, 49, 34, 62, 60, 99, 101, 108, 108, 83, 116, 121,
            108, 101, 32, 110, 97, 109, 101, 61, 34, 78, 111, 114, 109, 97, 108, 34,
            32, 120, 102, 73, 100, 61, 34, 48, 34, 32, 98, 117, 105, 108, 116, 105, 110,
            73, 100, 61, 34, 48, 34, 47, 62, 60, 47, 99, 101, 108, 108, 83,
            116, 121, 108, 101, 115, 62, 60, 100, 120, 102, 115, 32,
            99, 111, 117, 110, 116, 61, 34, 48, 34, 47, 62, 60, 116, 97,
            98, 108, 101, 83, 116, 121, 108, 101, 115, 32, 99, 111, 117, 110, 116,
            61, 34, 48, 34, 32, 100, 101, 102, 97, 117, 108, 116, 84, 97,
            98, 108, 101, 83, 116, 121, 108, 101, 61, 34, 84, 97, 98, 108,
            101, 83, 116, 121, 108, 101, 77, 101, 100, 105, 117, 109, 57, 34, 32, 100,
            101, 102, 97, 117, 108, 116, 80, 105, 118, 111, 116, 83, 116, 121, 108, 101,
            61, 34, 80, 105, 118, 111, 116, 83, 116, 121, 108, 101, 76, 105, 103, 104,
            116, 49, 54, 34, 47, 62
    };

    public static final byte DEFAULT_SST_ELEMENT_START[] = {
            60, 115, 115,
            116, 32, 120, 109, 108, 110, 115, 61, 34, 104, 116, 116, 112, 58, 47, 47, 115, 99,
            104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109,
            97, 116, 115, 46, 111, 114, 103, 47, 115, 112, 114, 101, 97, 100, 115, 104, 101,
            101, 116, 109, 108, 47, 50, 48, 48, 54, 47, 109, 97, 105, 110, 34, 62
    };

    /**
     * This array has six bytes: 60, 47, SST's three bytes, then 62, following the same pattern as
     * DEFAULT_STYLES_ELEMENT_END.
     */
    public static final byte DEFAULT_SST_ELEMENT_END[] = {
            60, 47, 115, 115, 116, 62
    };

    /**
     * Opens with 60, TYPE's bytes and 115. It embeds EXCEL_MAIN_DOCUMENT_TYPE's bytes once and
     * WORKSHEET_CONTENT_TYPE's bytes three times, and editing those fields does not change these
     * copies. The three groups that carry WORKSHEET_CONTENT_TYPE differ from each other at a
     * single byte, which is 50, 51 and 49 in that order.
     */
    public static final byte DEFAULT_CONTENT_TYPES[] = {

            60, 84, 121, 112, 101, 115, 32, 120, 109, 108, 110, 115, 61, 34, 104,
            116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111,
            112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114,
            103, 47, 112, 97, 99, 107, 97, 103, 101, 47, 50, 48, 48, 54, 47,
            99, 111, 110, 116, 101, 110, 116, 45, 116, 121, 112, 101, 115, 34, 62, 60,
            68, 101, 102, 97, 117, 108, 116, 32, 69, 120, 116, 101, 110, 115, 105, 111,
            110, 61, 34, 114, 101, 108, 115, 34, 32, 67, 111, 110, 116, 101, 110, 116,
            84, 121, 112, 101, 61, 34, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111,
            110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114,
            109, 97, 116, 115, 45, 112, 97, 99, 107, 97, 103, 101, 46, 114, 101, 108,
            97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 43, 120, 109, 108, 34, 47,
            62, 60, 68, 101, 102, 97, 117, 108, 116, 32, 69, 120, 116, 101, 110,
            115, 105, 111, 110, 61, 34, 120, 109, 108, 34, 32, 67, 111, 110, 116, 101,
            110, 116, 84, 121, 112, 101, 61, 34, 97, 112, 112, 108, 105, 99, 97, 116,
            105, 111, 110, 47, 120, 109, 108, 34, 47, 62, 60, 79, 118, 101, 114, 114,
            105, 100, 101, 32, 80, 97, 114, 116, 78, 97, 109, 101, 61, 34, 47, 120,
            108, 47, 119, 111, 114, 107, 98, 111, 111, 107, 46, 120, 109, 108, 34, 32,
            67, 111, 110, 116, 101, 110, 116, 84, 121, 112, 101, 61, 34, 97, 112, 112,
            108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111, 112, 101,
            110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102, 105,
            99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114, 101, 97,
            100, 115, 104, 101, 101, 116, 109, 108, 46, 115, 104, 101, 101, 116, 46, 109,
            97, 105, 110, 43, 120, 109, 108, 34, 47, 62, 60, 79, 118, 101, 114, 114,
            105, 100, 101, 32, 80, 97, 114, 116, 78, 97, 109, 101, 61, 34, 47, 120,
            108, 47, 119, 111, 114, 107, 115, 104, 101, 101, 116, 115, 47, 115, 104, 101,
            101, 116, 50, 46, 120, 109, 108, 34, 32, 67, 111, 110, 116, 101, 110, 116,
            84, 121, 112, 101, 61, 34, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111,
            110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114,
            109, 97, 116, 115, 45, 111, 102, 102, 105, 99, 101, 100, 111, 99, 117, 109,
            101, 110, 116, 46, 115, 112, 114, 101, 97, 100, 115, 104, 101, 101, 116, 109,
            108, 46, 119, 111, 114, 107, 115, 104, 101, 101, 116, 43, 120, 109, 108, 34,
            47, 62, 60, 79, 118, 101, 114, 114, 105, 100, 101, 32, 80, 97, 114, 116,
            78, 97, 109, 101, 61, 34, 47, 120, 108, 47, 119, 111, 114, 107, 115, 104,
            101, 101, 116, 115, 47, 115, 104, 101, 101, 116, 51, 46, 120, 109, 108, 34,
            32, 67, 111, 110, 116, 101, 110, 116, 84, 121, 112, 101, 61, 34, 97, 112,
            112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111, 112,
            101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102,
            105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 115, 112, 114, 101,
            97, 100, 115, 104, 101, 101, 116, 109, 108, 46, 119, 111, 114, 107, 115, 104,
            101, 101, 116, 43, 120, 109, 108, 34, 47, 62, 60, 79, 118, 101, 114, 114,
            105, 100, 101, 32, 80, 97, 114, 116, 78, 97, 109, 101, 61, 34, 47, 120,
            108, 47, 119, 111, 114, 107, 115, 104, 101, 101, 116, 115, 47, 115, 104, 101,
            101, 116, 49, 46, 120, 109, 108, 34, 32, 67, 111, 110, 116, 101, 110, 116,
            84, 121, 112, 101, 61, 34, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111,
            110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114,
            109, 97, 116, 115, 45, 111, 102, 102, 105, 99, 101, 100, 111, 99, 117, 109,
            101, 110, 116, 46, 115, 112, 114, 101, 97, 100, 115, 104, 101, 101, 116, 109,
            108, 46, 119, 111, 114, 107, 115, 104, 101, 101, 116, 43, 120, 109, 108, 34,
            47, 62, 60, 47, 84, 121, 112, 101, 115, 62
    };

    /**
     * It begins with the 84 bytes of DEFAULT_RELS_ELEMENT_START and ends with 60, 47,
     * RELATIONSHIPS and 62. Its single inner run carries the 68-byte lead shared by the REL_TYPE
     * arrays, followed by a tail that matches none of them.
     */
    public static final byte DEFAULT_MAIN_REL_PART[] = {
            60, 82, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 32, 120, 109,
            108, 110, 115, 61, 34, 104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109,
            97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115,
            46, 111, 114, 103, 47, 112, 97, 99, 107, 97, 103, 101, 47, 50, 48, 48, 54,
            47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 34, 62, 60,
            82, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 32, 73, 100, 61, 34,
            114, 73, 100, 49, 34, 32, 84, 121, 112, 101, 61, 34, 104, 116, 116, 112, 58,
            47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108,
            102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99,
            101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114,
            101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 111, 102, 102, 105,
            99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 34, 32, 84, 97, 114, 103,
            101, 116, 61, 34, 120, 108, 47, 119, 111, 114, 107, 98, 111, 111, 107, 46, 120,
            109, 108, 34, 47, 62, 60, 47, 82, 101, 108, 97, 116, 105, 111, 110, 115,
            104, 105, 112, 115, 62
    };

    /**
     * It begins with the same 84 bytes as DEFAULT_MAIN_REL_PART and embeds WORKSHEET_REL_TYPE's
     * bytes three times. Each of the three groups holds the same value at two places, 51, 50 and
     * 49 in order, the same three values that DEFAULT_CONTENT_TYPES uses, and editing one array
     * does not change the other.
     */
    public static final byte DEFAULT_WORKBOOK_REL_PART[] = {
            60, 82, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115,
            32, 120, 109, 108, 110, 115, 61, 34, 104, 116, 116, 112, 58, 47, 47,
            115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109,
            108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 112,
            97, 99, 107, 97, 103, 101, 47, 50, 48, 48, 54, 47, 114, 101, 108,
            97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 34, 62, 60, 82, 101,
            108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 32, 73, 100, 61,
            34, 114, 73, 100, 51, 34, 32, 84, 121, 112, 101, 61, 34, 104, 116,
            116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112,
            101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114,
            103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110,
            116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110,
            115, 104, 105, 112, 115, 47, 119, 111, 114, 107, 115, 104, 101, 101, 116,
            34, 32, 84, 97, 114, 103, 101, 116, 61, 34, 119, 111, 114, 107, 115,
            104, 101, 101, 116, 115, 47, 115, 104, 101, 101, 116, 51, 46, 120, 109,
            108, 34, 47, 62, 60, 82, 101, 108, 97, 116, 105, 111, 110, 115, 104,
            105, 112, 32, 73, 100, 61, 34, 114, 73, 100, 50, 34, 32, 84, 121, 112, 101,
            61, 34, 104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115,
            46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46,
            111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101,
            110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110,
            115, 104, 105, 112, 115, 47, 119, 111, 114, 107, 115, 104, 101, 101, 116, 34,
            32, 84, 97, 114, 103, 101, 116, 61, 34, 119, 111, 114, 107, 115, 104, 101,
            101, 116, 115, 47, 115, 104, 101, 101, 116, 50, 46, 120, 109, 108, 34, 47,
            62, 60, 82, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 32, 73,
            100, 61, 34, 114, 73, 100, 49, 34, 32, 84, 121, 112, 101, 61, 34, 104,
            116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112,
            101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103,
            47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47,
            50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105,
            112, 115, 47, 119, 111, 114, 107, 115, 104, 101, 101, 116, 34, 32, 84, 97,
            114, 103, 101, 116, 61, 34, 119, 111, 114, 107, 115, 104, 101, 101, 116, 115,
            47, 115, 104, 101, 101, 116, 49, 46, 120, 109, 108, 34, 47, 62, 60, 47,
            82, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 62
    };

    /**
     * After WORKBOOK's bytes, this array is byte for byte the same as
     * DEFAULT_WORKSHEET_ELEMENT_START after WORKSHEET's bytes. An edit to the shared part has to
     * be made in both arrays to keep them alike.
     */
    public static final byte DEFAULT_WORKBOOK_ELEMENT_START[] = {
            60, 119, 111, 114, 107, 98, 111, 111, 107, 32, 120, 109, 108, 110, 115, 61, 34, 104,
            116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110,
            120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 115, 112, 114,
            101, 97, 100, 115, 104, 101, 101, 116, 109, 108, 47, 50, 48, 48, 54, 47, 109, 97,
            105, 110, 34, 32, 120, 109, 108, 110, 115, 58, 114, 61, 34, 104, 116, 116, 112, 58,
            47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102,
            111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68,
            111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116,
            105, 111, 110, 115, 104, 105, 112, 115, 34, 62
    };

    /**
     * It opens with 60 and FILE_VERSION's bytes and ends with 47, 62.
     */
    public static final byte DEFAULT_FILE_VERSION[] = {
            60, 102, 105, 108, 101, 86, 101, 114, 115, 105, 111, 110, 32, 97, 112, 112, 78, 97,
            109, 101, 61, 34, 120, 108, 34, 32, 108, 97, 115, 116, 69, 100, 105, 116, 101,
            100, 61, 34, 52, 34, 32, 108, 111, 119, 101, 115, 116, 69, 100, 105, 116, 101, 100,
            61, 34, 52, 34, 32, 114, 117, 112, 66, 117, 105, 108, 100, 61, 34, 52, 53, 48,
            53, 34, 47, 62
    };

    /**
     * It opens with 60, WORKBOOK_PR and 32, followed by DEFAULT_THEME_VERSION's bytes.
     */
    public static final byte DEFAULT_WORKBOOK_PR[] = {
            60, 119, 111, 114, 107, 98, 111, 111, 107, 80, 114, 32, 100, 101, 102, 97, 117, 108, 116,
            84, 104, 101, 109, 101, 86, 101, 114, 115, 105, 111, 110, 61, 34, 49, 50, 52, 50, 50,
            54, 34, 32, 47, 62
    };

    /**
     * It opens with 60, BOOK_VIEWS and 62, then an inner run that begins with 60 and
     * WORKBOOK_VIEW's bytes. It closes with 60, 47, BOOK_VIEWS and 62.
     */
    public static final byte DEFAULT_BOOK_VIEWS[] = {
            60, 98, 111, 111, 107, 86, 105, 101, 119, 115, 62, 60, 119, 111, 114, 107, 98, 111, 111,
            107, 86, 105, 101, 119, 32, 120, 87, 105, 110, 100, 111, 119, 61, 34, 50, 52, 48, 34,
            32, 121, 87, 105, 110, 100, 111, 119, 61, 34, 49, 50, 48, 34, 32, 119, 105, 110, 100,
            111, 119, 87, 105, 100, 116, 104, 61, 34, 49, 56, 57, 55, 53, 34, 32, 119, 105, 110,
            100, 111, 119, 72, 101, 105, 103, 104, 116, 61, 34, 49, 49, 49, 52, 53, 34, 47, 62,
            60, 47, 98, 111, 111, 107, 86, 105, 101, 119, 115, 62
    };

    public static final byte DEFAULT_WORKSHEET_ELEMENT_START[] = {
            60, 119, 111, 114, 107, 115,
            104, 101, 101, 116, 32, 120, 109, 108, 110, 115, 61, 34, 104, 116, 116, 112, 58,
            47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108,
            102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 115, 112, 114, 101, 97,
            100, 115, 104, 101, 101, 116, 109, 108, 47, 50, 48, 48, 54, 47, 109, 97, 105,
            110, 34, 32, 120, 109, 108, 110, 115, 58, 114, 61, 34, 104, 116, 116, 112, 58,
            47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108,
            102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99,
            101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101,
            108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 34, 62
    };

    /**
     * This array has 21 bytes: 60, DIMENSION, 32, REF's bytes, and then eight more.
     */
    public static final byte DEFAULT_DIMENSION[] = {
            60, 100, 105, 109, 101, 110, 115, 105, 111, 110, 32, 114, 101, 102, 61, 34, 65, 49,
            34, 47, 62
    };

    /**
     * It opens with 60, PAGE_MARGINS and 32, followed by LEFT's bytes. The bytes of RIGHT, TOP and
     * BOTTOM appear further on.
     */
    public static final byte DEFAULT_PAGE_MARGINS[] = {
            60, 112, 97, 103, 101, 77, 97, 114, 103, 105, 110, 115, 32, 108, 101, 102, 116, 61,
            34, 48, 46, 55, 34, 32, 114, 105, 103, 104, 116, 61, 34, 48, 46, 55, 34, 32,
            116, 111, 112, 61, 34, 48, 46, 55, 53, 34, 32, 98, 111, 116, 116, 111, 109, 61,
            34, 48, 46, 55, 53, 34, 32, 104, 101, 97, 100, 101, 114, 61, 34, 48, 46, 51,
            34, 32, 102, 111, 111, 116, 101, 114, 61, 34, 48, 46, 51, 34, 47, 62
    };

    /**
     * It opens with 60 and COMMENTS' bytes, followed by the same stretch that follows the name in
     * DEFAULT_STYLES_ELEMENT_START.
     */
    public static final byte DEFAULT_COMMENTS_ELEMENT_START[] = {
            60, 99, 111, 109, 109, 101, 110, 116,
            115, 32, 120, 109, 108, 110, 115, 61, 34, 104, 116, 116, 112, 58, 47, 47, 115,
            99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111,
            114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 115, 112, 114, 101, 97, 100, 115,
            104, 101, 101, 116, 109, 108, 47, 50, 48, 48, 54, 47, 109, 97, 105, 110, 34,
            62
    };

    /**
     * This array has 84 bytes: 60, RELATIONSHIPS' bytes and 71 more. It is exactly the opening of
     * both DEFAULT_MAIN_REL_PART and DEFAULT_WORKBOOK_REL_PART, so a change here is not reflected
     * in those two.
     */
    public static final byte DEFAULT_RELS_ELEMENT_START[] = {
            60, 82, 101, 108, 97, 116, 105, 111,
            110, 115, 104, 105, 112, 115, 32, 120, 109, 108, 110, 115, 61, 34, 104, 116, 116,
            112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120,
            109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 112, 97, 99,
            107, 97, 103, 101, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111,
            110, 115, 104, 105, 112, 115, 34, 62
    };

    /**
     * It opens with 60, XML's bytes and 32, and ends with 62, 13, 10.
     */
    public static final byte DEFAULT_VML_XML_ROOT[] = {
            60, 120, 109, 108, 32, 120, 109, 108,
            110, 115, 58, 118, 61, 34, 117, 114, 110, 58, 115, 99, 104, 101, 109, 97,
            115, 45, 109, 105, 99, 114, 111, 115, 111, 102, 116, 45, 99, 111, 109, 58,
            118, 109, 108, 34, 32, 120, 109, 108, 110, 115, 58, 111, 61, 34, 117, 114,
            110, 58, 115, 99, 104, 101, 109, 97, 115, 45, 109, 105, 99, 114, 111, 115,
            111, 102, 116, 45, 99, 111, 109, 58, 111, 102, 102, 105, 99, 101, 58, 111,
            102, 102, 105, 99, 101, 34, 32, 120, 109, 108, 110, 115, 58, 120, 61, 34,
            117, 114, 110, 58, 115, 99, 104, 101, 109, 97, 115, 45, 109, 105, 99, 114,
            111, 115, 111, 102, 116, 45, 99, 111, 109, 58, 111, 102, 102, 105, 99, 101,
            58, 101, 120, 99, 101, 108, 34, 62, 13, 10
    };

    /**
     * It opens with 60 followed by the same two bytes, 111 and 58, that begin O_INSETMODE.
     */
    public static final byte DEFAULT_VML_SHAPE_LAYOUT[] = {
            60, 111, 58, 115, 104, 97, 112, 101,
            108, 97, 121, 111, 117, 116, 32, 118, 58, 101, 120, 116, 61, 34, 101, 100,
            105, 116, 34, 62, 60, 111, 58, 105, 100, 109, 97, 112, 32, 118, 58, 101,
            120, 116, 61, 34, 101, 100, 105, 116, 34, 32, 100, 97, 116, 97, 61, 34,
            49, 34, 47, 62, 60, 47, 111, 58, 115, 104, 97, 112, 101, 108, 97, 121,
            111, 117, 116, 62
    };

    /**
     * It opens with 60, V_SHAPETYPE, 32, ID, 61 and 34, followed by VML_COMMENT_SHAPE_TYPE_ID's
     * eleven bytes and a closing 34. It closes with 60, 47, V_SHAPETYPE and 62. Changing
     * VML_COMMENT_SHAPE_TYPE_ID leaves the copy embedded here as it is.
     */
    public static final byte DEFAULT_VML_COMMENT_SHAPE_TYPE[] = {
            60, 118, 58, 115, 104, 97, 112, 101,
            116, 121, 112, 101, 32, 105, 100, 61, 34, 95, 120, 48, 48, 48, 48, 95, 116,
            50, 48, 50, 34, 32, 99, 111, 111, 114, 100, 115, 105, 122, 101, 61, 34, 50,
            49, 54, 48, 48, 44, 50, 49, 54, 48, 48, 34, 32, 111, 58, 115, 112, 116,
            61, 34, 50, 48, 50, 34, 32, 112, 97, 116, 104, 61, 34, 109, 44, 108, 44,
            50, 49, 54, 48, 48, 114, 50, 49, 54, 48, 48, 44, 108, 50, 49, 54, 48,
            48, 44, 120, 101, 34, 62, 60, 118, 58, 115, 116, 114, 111, 107, 101, 32, 106, 111,
            105, 110, 115, 116, 121, 108, 101, 61, 34, 109, 105, 116, 101, 114, 34, 47, 62, 60,
            118, 58, 112, 97, 116, 104, 32, 103, 114, 97, 100, 105, 101, 110, 116, 115, 104, 97,
            112, 101, 111, 107, 61, 34, 116, 34, 32, 111, 58, 99, 111, 110, 110, 101, 99, 116,
            116, 121, 112, 101, 61, 34, 114, 101, 99, 116, 34, 47, 62, 60, 47, 118, 58, 115,
            104, 97, 112, 101, 116, 121, 112, 101, 62
    };
}
