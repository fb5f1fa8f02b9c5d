/*
 * Holds the Office Open XML vocabulary that this package's code needs, as raw byte arrays rather
 * than Strings: element and attribute names with their namespace prefix (w:, a:, v:, r:, wp:,
 * xml:), attribute values, and a few ready-made XML fragments and whole-part templates. Most
 * arrays are written as character literals, so their text can be read directly, while the
 * content-type, relationship-type and template groups are written as numeric byte codes. No array
 * ends with a terminator or separator, so each one's length is exactly its visible byte count. The
 * values are shared, fixed data with no methods and no state beyond the arrays themselves.
 */
package com.quanetro.dxtg.wtg.word.docx;

/**
 * Package-private interface, so only types in this package can see it. Its fields are implicitly
 * public static final, and a class that implements it can use every name unqualified. Each char
 * literal in these initializers is a compile-time constant below 128, so Java narrows it to a byte
 * without a cast; 'w' becomes 119 and ':' becomes 58.
 */
interface XmlStringConstants {
   
   /****************************************************************************
    * CONTENT TYPES
    */
   
   byte WORD_MAIN_DOCUMENT_TYPE[] = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 119, 111, 114, 100, 112, 114, 111, 99, 101, 115, 115, 105, 110, 103, 109, 108, 46, 100, 111, 99, 117, 109, 101, 110, 116, 46, 109, 97, 105, 110, 43, 120, 109, 108};
   /**
    * The content-type group is written as decimal codes instead of character literals, but the
    * result is the same kind of array as the rest: one byte per value and nothing appended at the
    * end.
    */
   byte WORD_MACRO_DOCUMENT_TYPE[] = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 109, 115, 45, 119, 111, 114, 100, 46, 100, 111, 99, 117, 109, 101, 110, 116, 46, 109, 97, 99, 114, 111, 69, 110, 97, 98, 108, 101, 100, 46, 109, 97, 105, 110, 43, 120, 109, 108};
   byte WORD_MACRO_TEMPLATE_DOCUMENT_TYPE[] = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 109, 115, 45, 119, 111, 114, 100, 46, 116, 101, 109, 112, 108, 97, 116, 101, 46, 109, 97, 99, 114, 111, 69, 110, 97, 98, 108, 101, 100, 84, 101, 109, 112, 108, 97, 116, 101, 46, 109, 97, 105, 110, 43, 120, 109, 108};
   byte WORD_TEMPLATE_DOCUMENT_TYPE[] = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 119, 111, 114, 100, 112, 114, 111, 99, 101, 115, 115, 105, 110, 103, 109, 108, 46, 116, 101, 109, 112, 108, 97, 116, 101, 46, 109, 97, 105, 110, 43, 120, 109, 108};
   /**
    * This array, like the one above and the two that follow, begins with a long run of bytes that
    * also opens the first array of the group, so any element-by-element comparison between two of
    * them has to get past that shared run before it finds a difference.
    */
   byte NUMBERING_CONTENT_TYPE[] = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 119, 111, 114, 100, 112, 114, 111, 99, 101, 115, 115, 105, 110, 103, 109, 108, 46, 110, 117, 109, 98, 101, 114, 105, 110, 103, 43, 120, 109, 108};
   byte FONT_TABLE_CONTENT_TYPE[] = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 119, 111, 114, 100, 112, 114, 111, 99, 101, 115, 115, 105, 110, 103, 109, 108, 46, 102, 111, 110, 116, 84, 97, 98, 108, 101, 43, 120, 109, 108};
   byte COMMENTS_CONTENT_TYPE[] = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 118, 110, 100, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 45, 111, 102, 102, 105, 99, 101, 100, 111, 99, 117, 109, 101, 110, 116, 46, 119, 111, 114, 100, 112, 114, 111, 99, 101, 115, 115, 105, 110, 103, 109, 108, 46, 99, 111, 109, 109, 101, 110, 116, 115, 43, 120, 109, 108};

   /****************************************************************************
    * DOCX RELATIONSHIP TYPES
    */
   byte FOOTNOTES_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 102, 111, 111, 116, 110, 111, 116, 101, 115};
   /**
    * The relationship-type arrays all open with the same long run of bytes and differ only near
    * their ends. Where two of them have equal length, only those trailing bytes tell them apart,
    * so a comparison must cover the full array and not just a leading part.
    */
   byte ENDNOTES_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 101, 110, 100, 110, 111, 116, 101, 115};
   byte COMMENTS_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 99, 111, 109, 109, 101, 110, 116, 115};
   byte SETTINGS_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 115, 101, 116, 116, 105, 110, 103, 115};
   byte STYLES_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 115, 116, 121, 108, 101, 115};
   byte THEMES_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 116, 104, 101, 109, 101};
   byte FONTS_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 102, 111, 110, 116, 84, 97, 98, 108, 101};
   byte NUMBERS_PART_TYPE[] = {104, 116, 116, 112, 58, 47, 47, 115, 99, 104, 101, 109, 97, 115, 46, 111, 112, 101, 110, 120, 109, 108, 102, 111, 114, 109, 97, 116, 115, 46, 111, 114, 103, 47, 111, 102, 102, 105, 99, 101, 68, 111, 99, 117, 109, 101, 110, 116, 47, 50, 48, 48, 54, 47, 114, 101, 108, 97, 116, 105, 111, 110, 115, 104, 105, 112, 115, 47, 110, 117, 109, 98, 101, 114, 105, 110, 103};


   /****************************************************************************
    * GENERAL XML TERMS
    */
   byte RELATIONSHIPS[] = {'R', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p', 's'};
   /**
    * RELATIONSHIP is 12 bytes and equals the first 12 bytes of the 13-byte RELATIONSHIPS, so a
    * test that only checks whether a name starts with RELATIONSHIP would also accept the plural.
    * Telling the two apart needs the lengths to match as well.
    */
   byte RELATIONSHIP[] = {'R', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p'};
   /**
    * Holds the prefixed form r:id, 4 bytes long; the r: prefix is stored literally, so it equals
    * only names written with that exact prefix.
    */
   byte R_ID[] = { 'r', ':', 'i', 'd'};
   /**
    * TYPE and TARGET start with capital letters and have no prefix, unlike W_TYPE below. Byte
    * comparison is case-sensitive: 'T' is 84 and 't' is 116, so TYPE never equals the last four
    * bytes of w:type.
    */
   byte TYPE[] = { 'T', 'y', 'p', 'e'};
   byte TARGET[] = { 'T', 'a', 'r', 'g', 'e', 't'};
   byte W_TYPE[] = { 'w', ':', 't', 'y', 'p', 'e'};
   /**
    * W_VAL (w:val, 5 bytes) is the attribute that most of the value arrays in this interface are
    * meant to appear in, such as the underline, highlight, shading and numbering-format words.
    */
   byte W_VAL[] = { 'w', ':', 'v', 'a', 'l'};
   byte W_RSIDS[] = { 'w', ':', 'r', 's', 'i', 'd', 's'};
   /**
    * ZERO and ONE each hold a single character byte, so ONE is the byte 49, the digit '1', and not
    * the number 1.
    */
   byte ZERO[] = { '0'};
   byte ONE[] = { '1'};
   /**
    * TRUE, FALSE, ON and OFF, together with ZERO and ONE, are the six spellings the Office Open
    * XML on/off type accepts. Code that reads a toggle value has to treat each of the three
    * spellings of a state as equal.
    */
   byte TRUE[] = {'t', 'r', 'u', 'e'};
   byte FALSE[] = {'f', 'a', 'l', 's', 'e'};
   byte ON[] = {'o', 'n'};
   byte OFF[] = {'o', 'f', 'f'};
   /**
    * W_ID (w:id) differs from R_ID above only in its prefix byte, 'w' against 'r'; both are 4
    * bytes long.
    */
   byte W_ID[] = { 'w', ':', 'i', 'd'};
   
   /**
    * W_SETTINGS names the root element of the settings part, and W_WRITE_PROTECTION, W_FOOTNOTE_PR
    * and W_ENDNOTE_PR name elements that can appear inside it.
    */
   byte W_SETTINGS[] = { 'w', ':', 's', 'e', 't', 't', 'i', 'n', 'g', 's'};
   byte W_WRITE_PROTECTION[] = { 'w', ':', 'w', 'r', 'i', 't', 'e', 'P', 'r', 'o', 't', 'e', 'c', 't', 'i', 'o', 'n'};
   byte W_FOOTNOTE_PR[] = { 'w', ':', 'f', 'o', 'o', 't', 'n', 'o', 't', 'e', 'P', 'r'};
   byte W_ENDNOTE_PR[] = { 'w', ':', 'e', 'n', 'd', 'n', 'o', 't', 'e', 'P', 'r'};

   /**
    * W_NUM_FMT is the number-format element; the unprefixed words that follow, from NONE to
    * BULLET, are values for its w:val attribute.
    */
   byte W_NUM_FMT[] = { 'w', ':', 'n', 'u', 'm', 'F', 'm', 't'};
   byte NONE[] = {'n', 'o', 'n', 'e'};
   byte DECIMAL[] = {'d', 'e', 'c', 'i', 'm', 'a', 'l'};
   /**
    * UPPER_ROMAN and LOWER_ROMAN are each 10 bytes and differ only in their first five bytes, so a
    * test that checks only their shared tail cannot tell them apart.
    */
   byte UPPER_ROMAN[] = {'u', 'p', 'p', 'e', 'r', 'R', 'o', 'm', 'a', 'n'};
   byte LOWER_ROMAN[] = {'l', 'o', 'w', 'e', 'r', 'R', 'o', 'm', 'a', 'n'};
   byte UPPER_LETTER[] = {'u', 'p', 'p', 'e', 'r', 'L', 'e', 't', 't', 'e', 'r'};
   byte LOWER_LETTER[] = {'l', 'o', 'w', 'e', 'r', 'L', 'e', 't', 't', 'e', 'r'};
   byte ORDINAL[] = {'o', 'r', 'd', 'i', 'n', 'a', 'l'};
   byte BULLET[] = {'b', 'u', 'l', 'l', 'e', 't'};
   
   /**
    * W_NUM_START (w:numStart) is a 10-byte name that begins with the same 5 bytes as W_NUM further
    * down.
    */
   byte W_NUM_START[] = { 'w', ':', 'n', 'u', 'm', 'S', 't', 'a', 'r', 't'};
   
   /**
    * W_FONT, 6 bytes, is a prefix of W_FONTS, 7 bytes, so telling the container element from a
    * single font entry needs a length check as well as a byte match.
    */
   byte W_FONTS[] = { 'w', ':', 'f', 'o', 'n', 't', 's'};
   byte W_FONT[] = { 'w', ':', 'f', 'o', 'n', 't'};
   /**
    * W_NAME and W_FAMILY are names from a w:font definition; the definition templates near the end
    * of the interface write w:name as an attribute and w:family as a child element.
    */
   byte W_NAME[] = { 'w', ':', 'n', 'a', 'm', 'e'};
   byte W_FAMILY[] = { 'w', ':', 'f', 'a', 'm', 'i', 'l', 'y'};
   /**
    * ROMAN, SWISS and MODERN are values for w:family's w:val attribute; ROMAN is lowercase and 5
    * bytes, so it does not match the last five bytes of UPPER_ROMAN, which begin with a capital
    * 'R'.
    */
   byte ROMAN[] = { 'r', 'o', 'm', 'a', 'n'};
   byte SWISS[] = { 's', 'w', 'i', 's', 's'};
   byte MODERN[] = { 'm', 'o', 'd', 'e', 'r', 'n'};
   /**
    * The font-name arrays keep the exact capitals used in documents; COURIER_NEW holds 11 bytes
    * including one space byte (32), and TIMES_NEW_ROMAN holds 15 bytes including two spaces.
    */
   byte ARIAL[] = { 'A', 'r', 'i', 'a', 'l'};
   byte CALIBRI[] = { 'C', 'a', 'l', 'i', 'b', 'r', 'i'};
   byte CAMBRIA[] = { 'C', 'a', 'm', 'b', 'r', 'i', 'a'};
   byte COURIER_NEW[] = { 'C', 'o', 'u', 'r', 'i', 'e', 'r', ' ', 'N', 'e', 'w'};
   byte SYMBOL[] = { 'S', 'y', 'm', 'b', 'o', 'l'};
   byte TIMES_NEW_ROMAN[] = { 'T', 'i', 'm', 'e', 's', ' ', 'N', 'e', 'w', ' ', 'R', 'o', 'm', 'a', 'n'};
   byte WINGDINGS[] = { 'W', 'i', 'n', 'g', 'd', 'i', 'n', 'g', 's'};

   /**
    * The a: arrays are theme and DrawingML names. A_THEME (7 bytes) is a prefix of
    * A_THEME_ELEMENTS (15 bytes), so a prefix test alone would confuse the two.
    */
   byte A_THEME[]  =  {'a', ':', 't', 'h', 'e', 'm', 'e'};
   byte A_THEME_ELEMENTS[]  =  {'a', ':', 't', 'h', 'e', 'm', 'e', 'E', 'l', 'e', 'm', 'e', 'n', 't', 's'};
   /**
    * A_FONT_SCHEME contains A_MAJOR_FONT and A_MINOR_FONT, and each of those holds A_LATIN entries
    * whose font name is carried in the TYPEFACE attribute.
    */
   byte A_FONT_SCHEME[] = {'a', ':', 'f', 'o', 'n', 't', 'S', 'c', 'h', 'e', 'm', 'e'};
   byte A_MAJOR_FONT[] = {'a', ':', 'm', 'a', 'j', 'o', 'r', 'F', 'o', 'n', 't'};
   byte A_MINOR_FONT[] = {'a', ':', 'm', 'i', 'n', 'o', 'r', 'F', 'o', 'n', 't'};
   byte A_LATIN[] = {'a', ':', 'l', 'a', 't', 'i', 'n'};
   /**
    * TYPEFACE has no prefix; an unprefixed attribute in XML belongs to no namespace, so it is
    * matched exactly as the bytes stand.
    */
   byte TYPEFACE[] = {'t', 'y', 'p', 'e', 'f', 'a', 'c', 'e'};
   /**
    * These minor* words are theme-font values, the kind held by the w:asciiTheme, w:hAnsiTheme and
    * w:eastAsiaTheme attributes defined further down. In these attributes a theme reference
    * replaces a font named directly with w:ascii and the like.
    */
   byte MINOR_ASCII[] = {'m', 'i', 'n', 'o', 'r', 'A', 's', 'c', 'i', 'i'};
   byte MINOR_BIDI[] = {'m', 'i', 'n', 'o', 'r', 'B', 'i', 'd', 'i'};
   byte MINOR_EAST_ASIA[] = {'m', 'i', 'n', 'o', 'r', 'E', 'a', 's', 't', 'A', 's', 'i', 'a'};
   /**
    * MINOR_H_ANSI writes the H and A of hAnsi as capitals ("minorHAnsi"), unlike W_H_ANSI's
    * "hAnsi" where only the A is a capital; a case-sensitive match needs the exact casing.
    */
   byte MINOR_H_ANSI[] = {'m', 'i', 'n', 'o', 'r', 'H', 'A', 'n', 's', 'i'};
   
   /****************************************************************************
    * DOCUMENT TERMS
    */
   byte W_DOCUMENT[] = { 'w', ':', 'd', 'o', 'c', 'u', 'm', 'e', 'n', 't'};
   /**
    * W_BODY holds the body element that sits directly inside W_DOCUMENT in the document template
    * further down.
    */
   byte W_BODY[] = { 'w', ':', 'b', 'o', 'd', 'y'};
   /**
    * W_TBL, W_TR and W_TC nest as table, row and cell; each row is a W_TR and each cell a W_TC
    * with its own paragraphs inside.
    */
   byte W_TBL[] = { 'w', ':', 't', 'b', 'l'};
   byte W_TR[] = { 'w', ':', 't', 'r'};
   byte W_TC[] = { 'w', ':', 't', 'c'};
   /**
    * W_P is only 3 bytes, and it is the leading part of several longer names here: w:pPr, w:pict,
    * w:ptab, w:permStart, w:pgNum, w:pStyle and more. A prefix-only test against W_P would
    * therefore accept all of those.
    */
   byte W_P[] = { 'w', ':', 'p'};
   /**
    * Bookmark and comment ranges are marked by separate start and end elements, not by one element
    * that wraps the content, so the two ends are found independently and paired by their w:id
    * attribute.
    */
   byte W_BOOKMARK_START[] = { 'w', ':', 'b', 'o', 'o', 'k', 'm', 'a', 'r', 'k', 'S', 't', 'a', 'r', 't'};
   byte W_BOOKMARK_END[] = { 'w', ':', 'b', 'o', 'o', 'k', 'm', 'a', 'r', 'k', 'E', 'n', 'd'};
   byte W_COMMENT_RANGE_START[] = { 'w', ':', 'c', 'o', 'm', 'm', 'e', 'n', 't', 'R', 'a', 'n', 'g', 'e', 'S', 't', 'a', 'r', 't'};
   byte W_COMMENT_RANGE_END[] = { 'w', ':', 'c', 'o', 'm', 'm', 'e', 'n', 't', 'R', 'a', 'n', 'g', 'e', 'E', 'n', 'd'};
   /**
    * W_SDT (w:sdt, 5 bytes) matches the first five bytes of several longer names but is exactly
    * equal only to itself.
    */
   byte W_SDT[] = { 'w', ':', 's', 'd', 't'};
   
   /**
    * W_FLD_CHAR (9 bytes) is a prefix of the attribute name W_FLD_CHAR_TYPE (13 bytes). The three
    * values BEGIN, SEPARATE and END below go in that attribute and mark the phases of a complex
    * field: the instruction comes after begin, the result after separate, and end closes the
    * field.
    */
   byte W_FLD_CHAR[] = { 'w', ':', 'f', 'l', 'd', 'C', 'h', 'a', 'r'};
   byte W_FLD_CHAR_TYPE[] = { 'w', ':', 'f', 'l', 'd', 'C', 'h', 'a', 'r', 'T', 'y', 'p', 'e'};
   /**
    * W_ANCHOR and W_INSTR are attribute names, not elements. W_INSTR (7 bytes) is also a prefix of
    * the element name W_INSTR_TEXT.
    */
   byte W_ANCHOR[] = { 'w', ':', 'a', 'n', 'c', 'h', 'o', 'r'};
   byte W_INSTR[] = { 'w', ':', 'i', 'n', 's', 't', 'r'};
   byte BEGIN[] = { 'b', 'e', 'g', 'i', 'n'};
   byte SEPARATE[] = { 's', 'e', 'p', 'a', 'r', 'a', 't', 'e'};
   /**
    * END is 3 bytes and has no prefix, so it is a value and not an element name; it must not be
    * confused with the many *_END element arrays, which all carry w: and more bytes.
    */
   byte END[] = { 'e', 'n', 'd'};
   
   /**
    * Move ranges come in four arrays, start and end for both the source (moveFrom) and the target
    * (moveTo), and follow the same separate start/end pattern as bookmarks.
    */
   byte W_MOVE_FROM_RANGE_START[] = { 'w', ':', 'm', 'o', 'v', 'e', 'F', 'r', 'o', 'm', 'R', 'a', 'n', 'g', 'e', 'S', 't', 'a', 'r', 't'};
   byte W_MOVE_FROM_RANGE_END[] = { 'w', ':', 'm', 'o', 'v', 'e', 'F', 'r', 'o', 'm', 'R', 'a', 'n', 'g', 'e', 'E', 'n', 'd'};
   byte W_MOVE_TO_RANGE_START[] = { 'w', ':', 'm', 'o', 'v', 'e', 'T', 'o', 'R', 'a', 'n', 'g', 'e', 'S', 't', 'a', 'r', 't'};
   byte W_MOVE_TO_RANGE_END[] = { 'w', ':', 'm', 'o', 'v', 'e', 'T', 'o', 'R', 'a', 'n', 'g', 'e', 'E', 'n', 'd'};

   /**
    * W_PERM_START and W_PERM_END mark a range the same way, with one element at each end instead
    * of an element that wraps the content.
    */
   byte W_PERM_START[] = { 'w', ':', 'p', 'e', 'r', 'm', 'S', 't', 'a', 'r', 't'};
   byte W_PERM_END[] = { 'w', ':', 'p', 'e', 'r', 'm', 'E', 'n', 'd'};

   /**
    * The custom-XML range names run up to 29 bytes and pairs such as DELETE_RANGE_START and
    * DELETE_RANGE_END share everything up to "Range", so they are told apart only by their final
    * bytes.
    */
   byte W_CUSTOM_XML_DELETE_RANGE_START[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'D', 'e', 'l', 'e', 't', 'e', 'R', 'a', 'n', 'g', 'e', 'S', 't', 'a', 'r', 't'};
   byte W_CUSTOM_XML_DELETE_RANGE_END[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'D', 'e', 'l', 'e', 't', 'e', 'R', 'a', 'n', 'g', 'e', 'E', 'n', 'd'};
   byte W_CUSTOM_XML_INS_RANGE_START[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'I', 'n', 's', 'R', 'a', 'n', 'g', 'e', 'S', 't', 'a', 'r', 't'};
   byte W_CUSTOM_XML_INS_RANGE_END[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'I', 'n', 's', 'R', 'a', 'n', 'g', 'e', 'E', 'n', 'd'};
   byte W_CUSTOM_XML_MOVE_FROM_RANGE_START[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'M', 'o', 'v', 'e', 'F', 'r', 'o', 'm', 'R', 'a', 'n', 'g', 'e', 'S', 't', 'a', 'r', 't'};
   byte W_CUSTOM_XML_MOVE_FROM_RANGE_END[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'M', 'o', 'v', 'e', 'F', 'r', 'o', 'm', 'R', 'a', 'n', 'g', 'e', 'E', 'n', 'd'};
   byte W_CUSTOM_XML_MOVE_TO_RANGE_START[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'M', 'o', 'v', 'e', 'T', 'o', 'R', 'a', 'n', 'g', 'e', 'S', 't', 'a', 'r', 't'};
   byte W_CUSTOM_XML_MOVE_TO_RANGE_END[] = { 'w', ':', 'c', 'u', 's', 't', 'o', 'm', 'X', 'm', 'l', 'M', 'o', 'v', 'e', 'T', 'o', 'R', 'a', 'n', 'g', 'e', 'E', 'n', 'd'};
   
   /**
    * W_P_PR (w:pPr) is paragraph properties and W_R_PR (w:rPr) is run properties. They differ only
    * in the third letter after the prefix ('p' against 'r') and are both 5 bytes long.
    */
   byte W_P_PR[] = { 'w', ':', 'p', 'P', 'r'};
   /**
    * W_R is 3 bytes and is also the leading part of w:rPr, w:rStyle, w:rFonts, w:right and others,
    * so a prefix test against it has the same hazard as W_P.
    */
   byte W_R[] = { 'w', ':', 'r'};
   byte W_R_PR[] = { 'w', ':', 'r', 'P', 'r'};
   /**
    * W_T holds a run's plain text. It is 3 bytes and also begins w:tbl, w:tr, w:tc, w:tab and
    * w:tabs, so only a full-length comparison identifies it.
    */
   byte W_T[] = { 'w', ':', 't'};
   byte W_INSTR_TEXT[] = { 'w', ':', 'i', 'n', 's', 't', 'r', 'T', 'e', 'x', 't'};
   /**
    * XML_SPACE holds the xml:space attribute name; the xml prefix is fixed by the XML standard and
    * needs no namespace declaration. Combined with PRESERVE it keeps leading and trailing spaces
    * in text that a reader would otherwise be allowed to drop.
    */
   byte XML_SPACE[] = { 'x', 'm', 'l', ':', 's', 'p', 'a', 'c', 'e'};
   
   byte PRESERVE[] = { 'p', 'r', 'e', 's', 'e', 'r', 'v', 'e'};

   /**
    * W_DEL and W_INS wrap tracked deletions and insertions; W_AUTHOR and W_DATE are attribute
    * names that such revision elements carry.
    */
   byte W_DEL[] = { 'w', ':', 'd', 'e', 'l'};
   byte W_INS[] = { 'w', ':', 'i', 'n', 's'};
   byte W_AUTHOR[] = { 'w', ':', 'a', 'u', 't', 'h', 'o', 'r'};
   byte W_DATE[] = { 'w', ':', 'd', 'a', 't', 'e'};
   
   /**
    * Deleted text is stored in W_DEL_TEXT and deleted field instructions in W_DEL_INSTR_TEXT
    * instead of in w:t and w:instrText, so text inside a deletion is reached only through these
    * names.
    */
   byte W_DEL_TEXT[] = { 'w', ':', 'd', 'e', 'l', 'T', 'e', 'x', 't'};
   byte W_DEL_INSTR_TEXT[] = { 'w', ':', 'd', 'e', 'l', 'I', 'n', 's', 't', 'r', 'T', 'e', 'x', 't'};
   
   /**
    * W_R_PR_CHANGE and W_P_PR_CHANGE record earlier run and paragraph properties under revision
    * tracking; they begin with the same bytes as W_R_PR and W_P_PR, which are 5-byte prefixes of
    * them.
    */
   byte W_R_PR_CHANGE[] = { 'w', ':', 'r', 'P', 'r', 'C', 'h', 'a', 'n', 'g', 'e'};
   byte W_P_PR_CHANGE[] = { 'w', ':', 'p', 'P', 'r', 'C', 'h', 'a', 'n', 'g', 'e'};
   byte W_TRACK_REVISIONS[] = { 'w', ':', 't', 'r', 'a', 'c', 'k', 'R', 'e', 'v', 'i', 's', 'i', 'o', 'n', 's'};
   
   /**
    * W_MOVE_FROM (10 bytes) and W_MOVE_TO (8 bytes) are the moved-content containers. Each is a
    * prefix of its matching range-start and range-end names above, so only an exact length match
    * separates them.
    */
   byte W_MOVE_FROM[] = { 'w', ':', 'm', 'o', 'v', 'e', 'F', 'r', 'o', 'm'};
   byte W_MOVE_TO[] = { 'w', ':', 'm', 'o', 'v', 'e', 'T', 'o'};
   
   /**
    * W_PICT and W_OBJECT hold embedded graphics in the older markup, and W_DRAWING holds them in
    * the newer one; V_TEXTBOX is the VML text-box element, with a v: prefix.
    */
   byte W_PICT[] = { 'w', ':', 'p', 'i', 'c', 't'};
   byte W_OBJECT[] = { 'w', ':', 'o', 'b', 'j', 'e', 'c', 't'};
   byte W_DRAWING[] = { 'w', ':', 'd', 'r', 'a', 'w', 'i', 'n', 'g'};
   byte V_TEXTBOX[] = { 'v', ':', 't', 'e', 'x', 't', 'b', 'o', 'x'};
   
   /**
    * W_TAB is both the in-run tab element and, inside W_TABS, a tab-stop definition, so the same 5
    * bytes mean different things depending on the parent element.
    */
   byte W_TAB[] = { 'w', ':', 't', 'a', 'b'};
   byte W_PTAB[] = { 'w', ':', 'p', 't', 'a', 'b'};
   /**
    * W_BR is a break; PAGE and COLUMN are values of its w:type attribute (W_TYPE), and a break
    * without that attribute is a plain line break.
    */
   byte W_BR[] = { 'w', ':', 'b', 'r'};
   byte PAGE[] = { 'p', 'a', 'g', 'e'};
   byte COLUMN[] = { 'c', 'o', 'l', 'u', 'm', 'n'};
   /**
    * W_CR is a carriage-return element with no attributes.
    */
   byte W_CR[] = { 'w', ':', 'c', 'r'};
   /**
    * W_FOOTNOTE_REF (13 bytes) is a prefix of W_FOOTNOTE_REFERENCE (19 bytes), and likewise for
    * the endnote pair. The short forms mark the number inside the note itself and the long forms
    * mark the reference in the main text, so they must be compared at full length.
    */
   byte W_FOOTNOTE_REF[] = { 'w', ':', 'f', 'o', 'o', 't', 'n', 'o', 't', 'e', 'R', 'e', 'f'};
   byte W_ENDNOTE_REF[] = { 'w', ':', 'e', 'n', 'd', 'n', 'o', 't', 'e', 'R', 'e', 'f'};
   /**
    * W_ANNOTATION_REF is the comment-side counterpart of the short *_REF forms, and
    * W_COMMENT_REFERENCE is the counterpart of the long *_REFERENCE forms.
    */
   byte W_ANNOTATION_REF[] = { 'w', ':', 'a', 'n', 'n', 'o', 't', 'a', 't', 'i', 'o', 'n', 'R', 'e', 'f'};
   byte W_FOOTNOTE_REFERENCE[] = { 'w', ':', 'f', 'o', 'o', 't', 'n', 'o', 't', 'e', 'R', 'e', 'f', 'e', 'r', 'e', 'n', 'c', 'e'};
   byte W_ENDNOTE_REFERENCE[] = { 'w', ':', 'e', 'n', 'd', 'n', 'o', 't', 'e', 'R', 'e', 'f', 'e', 'r', 'e', 'n', 'c', 'e'};
   byte W_COMMENT_REFERENCE[] = { 'w', ':', 'c', 'o', 'm', 'm', 'e', 'n', 't', 'R', 'e', 'f', 'e', 'r', 'e', 'n', 'c', 'e'};
   
   /**
    * W_SYM is a symbol element and W_CHAR is the attribute that holds its character code; the font
    * for it comes from a separate w:font attribute.
    */
   byte W_SYM[] = { 'w', ':', 's', 'y', 'm'};
   byte W_CHAR[] = { 'w', ':', 'c', 'h', 'a', 'r'};
   
   /**
    * W_NO_BREAK_HYPHEN and W_SOFT_HYPHEN are special-character elements inside a run, each
    * standing in for one visible character.
    */
   byte W_NO_BREAK_HYPHEN[] = { 'w', ':', 'n', 'o', 'B', 'r', 'e', 'a', 'k', 'H', 'y', 'p', 'h', 'e', 'n'};
   byte W_SOFT_HYPHEN[] = { 'w', ':', 's', 'o', 'f', 't', 'H', 'y', 'p', 'h', 'e', 'n'};
   /**
    * W_SEPARATOR (11 bytes) is the trailing part of W_CONTINUATION_SEPARATOR (23 bytes) but not a
    * prefix of it. The unprefixed SEPARATOR and CONTINUATION_SEPARATOR further down are note-type
    * attribute values, not these elements.
    */
   byte W_CONTINUATION_SEPARATOR[] = { 'w', ':', 'c', 'o', 'n', 't', 'i', 'n', 'u', 'a', 't', 'i', 'o', 'n', 'S', 'e', 'p', 'a', 'r', 'a', 't', 'o', 'r'};
   byte W_SEPARATOR[] = { 'w', ':', 's', 'e', 'p', 'a', 'r', 'a', 't', 'o', 'r'};
   
   /**
    * The day, month and year elements come in long and short forms that share everything up to the
    * last word, so W_DAY_LONG and W_DAY_SHORT differ from byte 5 on.
    */
   byte W_DAY_LONG[] = {'w', ':', 'd', 'a', 'y', 'L', 'o', 'n', 'g'};
   byte W_DAY_SHORT[] = {'w', ':', 'd', 'a', 'y', 'S', 'h', 'o', 'r', 't'};
   byte W_MONTH_LONG[] = {'w', ':', 'm', 'o', 'n', 't', 'h', 'L', 'o', 'n', 'g'};
   byte W_MONTH_SHORT[] = {'w', ':', 'm', 'o', 'n', 't', 'h', 'S', 'h', 'o', 'r', 't'};
   /**
    * W_PG_NUM (w:pgNum) begins with w:p, so it is one of the names a prefix-only test against W_P
    * would wrongly accept.
    */
   byte W_PG_NUM[] = {'w', ':', 'p', 'g', 'N', 'u', 'm'};
   byte W_YEAR_LONG[] = {'w', ':', 'y', 'e', 'a', 'r', 'L', 'o', 'n', 'g'};
   byte W_YEAR_SHORT[] = {'w', ':', 'y', 'e', 'a', 'r', 'S', 'h', 'o', 'r', 't'};
   
   /**
    * W_FLD_SIMPLE keeps a whole field in one element, with the instruction in the W_INSTR
    * attribute, unlike the three-part w:fldChar form above.
    */
   byte W_FLD_SIMPLE[] = { 'w', ':', 'f', 'l', 'd', 'S', 'i', 'm', 'p', 'l', 'e'};
   /**
    * W_HYPERLINK wraps runs; the W_ANCHOR attribute names a target inside the document, while R_ID
    * names a relationship.
    */
   byte W_HYPERLINK[] = { 'w', ':', 'h', 'y', 'p', 'e', 'r', 'l', 'i', 'n', 'k'};
      
   /**
    * V_IMAGEDATA and V_SHAPE belong to VML with a v: prefix; STYLE is the unprefixed attribute on
    * a shape, holding CSS-like size text.
    */
   byte V_IMAGEDATA[] = { 'v', ':', 'i', 'm', 'a', 'g', 'e', 'd', 'a', 't', 'a'};
   byte V_SHAPE[] = { 'v', ':', 's', 'h', 'a', 'p', 'e'};
   byte STYLE[] = { 's', 't', 'y', 'l', 'e'};
   /**
    * A_BLIP is the DrawingML picture reference, and R_EMBED is its attribute that holds a
    * relationship id pointing at the image part.
    */
   byte A_BLIP[] = { 'a', ':', 'b', 'l', 'i', 'p'};
   byte R_EMBED[] = { 'r', ':', 'e', 'm', 'b', 'e', 'd'};
   /**
    * A_EXT and WP_EXTENT carry the size in the CX and CY attributes, measured in EMUs: 914400 EMUs
    * make one inch, so cx="457200" is half an inch.
    */
   byte A_EXT[] = { 'a', ':', 'e', 'x', 't'};
   byte CX[] = { 'c', 'x'};
   byte CY[] = { 'c', 'y'};
   /**
    * W_TXBX_CONTENT holds the paragraphs of a text box, so body-level content can be nested inside
    * a drawing or shape.
    */
   byte W_TXBX_CONTENT[] = { 'w', ':', 't', 'x', 'b', 'x', 'C', 'o', 'n', 't', 'e', 'n', 't'};

   /****************************************************************************
    * STYLE TERMS
    */
   
   byte W_R_STYLE[] = { 'w', ':', 'r', 'S', 't', 'y', 'l', 'e'};
   /**
    * W_R_FONTS is the run font element; W_ASCII, W_H_ANSI and W_EAST_ASIA are attributes that name
    * a font for each script range.
    */
   byte W_R_FONTS[] = { 'w', ':', 'r', 'F', 'o', 'n', 't', 's'};
   byte W_ASCII[] = { 'w', ':', 'a', 's', 'c', 'i', 'i'};
   byte W_H_ANSI[] = { 'w', ':', 'h', 'A', 'n', 's', 'i'};
   byte W_EAST_ASIA[] = { 'w', ':', 'e', 'a', 's', 't', 'A', 's', 'i', 'a'};
   
   /**
    * Each *_THEME attribute is its plain counterpart with "Theme" added, so the plain name is a
    * prefix of it (W_ASCII is 7 bytes, W_ASCII_THEME 12). Its value is one of the minor* words
    * above, not a font name.
    */
   byte W_ASCII_THEME[] = { 'w', ':', 'a', 's', 'c', 'i', 'i', 'T', 'h', 'e', 'm', 'e'};
   byte W_H_ANSI_THEME[] = { 'w', ':', 'h', 'A', 'n', 's', 'i', 'T', 'h', 'e', 'm', 'e'};
   byte W_EAST_ASIA_THEME[] = { 'w', ':', 'e', 'a', 's', 't', 'A', 's', 'i', 'a', 'T', 'h', 'e', 'm', 'e'};
   
    /**
     * W_SZ's value is in half-points: w:val="24" gives a 12-point size, as in the style
     * definitions further down.
     */
    byte W_SZ[] = { 'w', ':', 's', 'z'};
    /**
     * W_B, W_I and W_U are 3 bytes each. W_B also begins w:br, w:body, w:before, w:basedOn and the
     * bookmark names, and W_I begins w:ins, w:ind, w:ilvl, w:instr and others, so an exact-length
     * match is needed.
     */
    byte W_B[] = { 'w', ':', 'b'};
    byte W_I[] = { 'w', ':', 'i'};
    /**
     * W_U's w:val takes the underline words further down (SINGLE to WAVY_DOUBLE); its W_COLOR can
     * also be AUTO.
     */
    byte W_U[] = { 'w', ':', 'u'};
    byte W_COLOR[] = { 'w', ':', 'c', 'o', 'l', 'o', 'r'};
    byte W_FILL[] = { 'w', ':', 'f', 'i', 'l', 'l'};
    /**
     * AUTO is used as a value for color attributes; it appears that way in the table-border
     * template near the end, as w:color="auto".
     */
    byte AUTO[] = {'a', 'u', 't', 'o'};
    /**
     * W_HIGHLIGHT takes the named colors below (BLACK to LIGHT_GRAY) as its w:val. W_SHD takes the
     * pattern words that follow them, with separate w:color and w:fill attributes for the two
     * colors.
     */
    byte W_HIGHLIGHT[] = { 'w', ':', 'h', 'i', 'g', 'h', 'l', 'i', 'g', 'h', 't'};
    byte W_SHD[] = { 'w', ':', 's', 'h', 'd'};
    /**
     * W_VERT_ALIGN takes SUPERSCRIPT, SUBSCRIPT or BASELINE as its w:val value.
     */
    byte W_VERT_ALIGN[] = { 'w', ':', 'v', 'e', 'r', 't', 'A', 'l', 'i', 'g', 'n'};
    
      byte SUPERSCRIPT[] = {'s', 'u', 'p', 'e', 'r', 's', 'c', 'r', 'i', 'p', 't'};
      byte SUBSCRIPT[] = {'s', 'u', 'b', 's', 'c', 'r', 'i', 'p', 't'};
      byte BASELINE[] = {'b', 'a', 's', 'e', 'l', 'i', 'n', 'e'};
   
    /**
     * These toggle properties take an optional w:val from the on/off spellings above; an element
     * with no w:val switches the property on.
     */
    byte W_STRIKE[] = { 'w', ':', 's', 't', 'r', 'i', 'k', 'e'};
    byte W_DSTRIKE[] = { 'w', ':', 'd', 's', 't', 'r', 'i', 'k', 'e'};
    byte W_SMALL_CAPS[] = { 'w', ':', 's', 'm', 'a', 'l', 'l', 'C', 'a', 'p', 's'};
    byte W_CAPS[] = { 'w', ':', 'c', 'a', 'p', 's'};
    byte W_VANISH[] = { 'w', ':', 'v', 'a', 'n', 'i', 's', 'h'};
    byte W_OUTLINE[] = { 'w', ':', 'o', 'u', 't', 'l', 'i', 'n', 'e'};
    byte W_SHADOW[] = { 'w', ':', 's', 'h', 'a', 'd', 'o', 'w'};
    byte W_EMBOSS[] = { 'w', ':', 'e', 'm', 'b', 'o', 's', 's'};
    byte W_IMPRINT[] = { 'w', ':', 'i', 'm', 'p', 'r', 'i', 'n', 't'};
   
     /**
      * The underline words are w:val values for W_U. WORDS underlines words only, and several
      * arrays are prefixes of others, for example DOTTED (6 bytes) of DOTTED_HEAVY (11 bytes) and
      * DASH (4 bytes) of DASH_LONG and DASH_LONG_HEAVY.
      */
     byte SINGLE[] = {'s', 'i', 'n', 'g', 'l', 'e'};
     byte WORDS[] = {'w', 'o', 'r', 'd', 's'};
     byte DOUBLE[] = {'d', 'o', 'u', 'b', 'l', 'e'};
     byte THICK[] = {'t', 'h', 'i', 'c', 'k'};
     byte DOTTED[] = {'d', 'o', 't', 't', 'e', 'd'};
     byte DOTTED_HEAVY[] = {'d', 'o', 't', 't', 'e', 'd', 'H', 'e', 'a', 'v', 'y'};
     /**
      * DASH is also a prefix of DASH_DOT_HEAVY and DASH_DOT_DOT_HEAVY, so four other arrays start
      * with its 4 bytes.
      */
     byte DASH[] = {'d', 'a', 's', 'h'};
     byte DASHED_HEAVY[] = {'d', 'a', 's', 'h', 'e', 'd', 'H', 'e', 'a', 'v', 'y'};
     byte DASH_LONG[] = {'d', 'a', 's', 'h', 'L', 'o', 'n', 'g'};
     byte DASH_LONG_HEAVY[] = {'d', 'a', 's', 'h', 'L', 'o', 'n', 'g', 'H', 'e', 'a', 'v', 'y'};
     byte DOT_DASH[] = {'d', 'o', 't', 'D', 'a', 's', 'h'};
     byte DASH_DOT_HEAVY[] = {'d', 'a', 's', 'h', 'D', 'o', 't', 'H', 'e', 'a', 'v', 'y'};
     byte DOT_DOT_DASH[] = {'d', 'o', 't', 'D', 'o', 't', 'D', 'a', 's', 'h'};
     byte DASH_DOT_DOT_HEAVY[] = {'d', 'a', 's', 'h', 'D', 'o', 't', 'D', 'o', 't', 'H', 'e', 'a', 'v', 'y'};
     /**
      * WAVE is not a prefix of WAVY_HEAVY or WAVY_DOUBLE; the fourth byte differs ('e' against
      * 'y').
      */
     byte WAVE[] = {'w', 'a', 'v', 'e'};
     byte WAVY_HEAVY[] = {'w', 'a', 'v', 'y', 'H', 'e', 'a', 'v', 'y'};
     byte WAVY_DOUBLE[] = {'w', 'a', 'v', 'y', 'D', 'o', 'u', 'b', 'l', 'e'};
   
     /**
      * The highlight color names are lowercase apart from the capital after "dark" or "light", as
      * in DARK_BLUE; a case-sensitive match needs that exact casing.
      */
     byte BLACK[] = {'b', 'l', 'a', 'c', 'k'};
     byte BLUE[] = {'b', 'l', 'u', 'e'};
     byte CYAN[] = {'c', 'y', 'a', 'n'};
     byte GREEN[] = {'g', 'r', 'e', 'e', 'n'};
     byte MAGENTA[] = {'m', 'a', 'g', 'e', 'n', 't', 'a'};
     byte RED[] = {'r', 'e', 'd'};
     byte YELLOW[] = {'y', 'e', 'l', 'l', 'o', 'w'};
     byte WHITE[] = {'w', 'h', 'i', 't', 'e'};
     byte DARK_BLUE[] = {'d', 'a', 'r', 'k', 'B', 'l', 'u', 'e'};
     byte DARK_CYAN[] = {'d', 'a', 'r', 'k', 'C', 'y', 'a', 'n'};
     byte DARK_GREEN[] = {'d', 'a', 'r', 'k', 'G', 'r', 'e', 'e', 'n'};
     byte DARK_MAGENTA[] = {'d', 'a', 'r', 'k', 'M', 'a', 'g', 'e', 'n', 't', 'a'};
     byte DARK_RED[] = {'d', 'a', 'r', 'k', 'R', 'e', 'd'};
     byte DARK_YELLOW[] = {'d', 'a', 'r', 'k', 'Y', 'e', 'l', 'l', 'o', 'w'};
     byte DARK_GRAY[] = {'d', 'a', 'r', 'k', 'G', 'r', 'a', 'y'};
     byte LIGHT_GRAY[] = {'l', 'i', 'g', 'h', 't', 'G', 'r', 'a', 'y'};
     /**
      * CLEAR, like SOLID and the stripe, cross and pct words that follow, is a pattern value for
      * W_SHD's w:val, not a color; with "clear" only the w:fill color shows.
      */
     byte CLEAR[] = {'c', 'l', 'e', 'a', 'r'};

       byte SOLID[] = {'s', 'o', 'l', 'i', 'd'};
       /**
        * Each THIN_* pattern is its plain form with "thin" in front and the next letter
        * capitalized, so HORZ_STRIPE does not match the tail of THIN_HORZ_STRIPE ('h' against
        * 'H').
        */
       byte HORZ_STRIPE[] = {'h', 'o', 'r', 'z', 'S', 't', 'r', 'i', 'p', 'e'};
       byte VERT_STRIPE[] = {'v', 'e', 'r', 't', 'S', 't', 'r', 'i', 'p', 'e'};
       byte REVERSE_DIAG_STRIPE[] = {'r', 'e', 'v', 'e', 'r', 's', 'e', 'D', 'i', 'a', 'g', 'S', 't', 'r', 'i', 'p', 'e'};
       byte DIAG_STRIPE[] = {'d', 'i', 'a', 'g', 'S', 't', 'r', 'i', 'p', 'e'};
       byte HORZ_CROSS[] = {'h', 'o', 'r', 'z', 'C', 'r', 'o', 's', 's'};
       byte DIAG_CROSS[] = {'d', 'i', 'a', 'g', 'C', 'r', 'o', 's', 's'};
       byte THIN_HORZ_STRIPE[] = {'t', 'h', 'i', 'n', 'H', 'o', 'r', 'z', 'S', 't', 'r', 'i', 'p', 'e'};
       byte THIN_VERT_STRIPE[] = {'t', 'h', 'i', 'n', 'V', 'e', 'r', 't', 'S', 't', 'r', 'i', 'p', 'e'};
       byte THIN_REVERSE_DIAG_STRIPE[] = {'t', 'h', 'i', 'n', 'R', 'e', 'v', 'e', 'r', 's', 'e', 'D', 'i', 'a', 'g', 'S', 't', 'r', 'i', 'p', 'e'};
       byte THIN_DIAG_STRIPE[] = {'t', 'h', 'i', 'n', 'D', 'i', 'a', 'g', 'S', 't', 'r', 'i', 'p', 'e'};
       byte THIN_HORZ_CROSS[] = {'t', 'h', 'i', 'n', 'H', 'o', 'r', 'z', 'C', 'r', 'o', 's', 's'};
       byte THIN_DIAG_CROSS[] = {'t', 'h', 'i', 'n', 'D', 'i', 'a', 'g', 'C', 'r', 'o', 's', 's'};
       
       /**
        * PCT_5 is 4 bytes and is a prefix of the 5-byte PCT_50 and PCT_55; PCT at 3 bytes is a
        * prefix of every PCT_* array. Telling "pct5" from "pct50" needs the lengths to match.
        */
       byte PCT_5[] = {'p', 'c', 't', '5'};
       byte PCT_10[] = {'p', 'c', 't', '1', '0'};
       byte PCT_12[] = {'p', 'c', 't', '1', '2'};
       byte PCT_15[] = {'p', 'c', 't', '1', '5'};
       byte PCT_20[] = {'p', 'c', 't', '2', '0'};
       byte PCT_25[] = {'p', 'c', 't', '2', '5'};
       byte PCT_30[] = {'p', 'c', 't', '3', '0'};
       byte PCT_35[] = {'p', 'c', 't', '3', '5'};
       /**
        * The shading percentages run in steps of five, plus 12, 37, 62 and 87 in between; there is
        * one array for each value that can be written.
        */
       byte PCT_37[] = {'p', 'c', 't', '3', '7'};
       byte PCT_40[] = {'p', 'c', 't', '4', '0'};
       byte PCT_45[] = {'p', 'c', 't', '4', '5'};
       byte PCT_50[] = {'p', 'c', 't', '5', '0'};
       byte PCT_55[] = {'p', 'c', 't', '5', '5'};
       byte PCT_60[] = {'p', 'c', 't', '6', '0'};
       byte PCT_62[] = {'p', 'c', 't', '6', '2'};
       byte PCT_65[] = {'p', 'c', 't', '6', '5'};
       byte PCT_70[] = {'p', 'c', 't', '7', '0'};
       byte PCT_75[] = {'p', 'c', 't', '7', '5'};
       byte PCT_80[] = {'p', 'c', 't', '8', '0'};
       byte PCT_85[] = {'p', 'c', 't', '8', '5'};
       byte PCT_87[] = {'p', 'c', 't', '8', '7'};
       byte PCT_90[] = {'p', 'c', 't', '9', '0'};
       byte PCT_95[] = {'p', 'c', 't', '9', '5'};

   /**
    * W_P_STYLE is the paragraph-style reference whose w:val holds a style id, such as NORMAL or
    * COMMENT_TEXT below; W_R_STYLE does the same for runs.
    */
   byte W_P_STYLE[] = { 'w', ':', 'p', 'S', 't', 'y', 'l', 'e'};
   /**
    * W_IND's attributes (W_LEFT, W_RIGHT, W_FIRST_LINE, W_HANGING) are in twentieths of a point:
    * w:left="720" indents half an inch, because 720 / 20 = 36 points.
    */
   byte W_IND[] = { 'w', ':', 'i', 'n', 'd'};
   byte W_LEFT[] = { 'w', ':', 'l', 'e', 'f', 't'};
   byte W_RIGHT[] = { 'w', ':', 'r', 'i', 'g', 'h', 't'};
   /**
    * W_FIRST_LINE and W_HANGING are alternative attributes for the first line: a hanging indent
    * pulls it outward, while firstLine pushes it inward.
    */
   byte W_FIRST_LINE[] = { 'w', ':', 'f', 'i', 'r', 's', 't', 'L', 'i', 'n', 'e'};
   byte W_HANGING[] = { 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g'};
   /**
    * W_JC's w:val takes LEFT, CENTER, RIGHT, BOTH or DISTRIBUTE. These unprefixed values are 4 to
    * 10 bytes long and differ from the w:left and w:right attribute names because they lack the w:
    * prefix.
    */
   byte W_JC[] = { 'w', ':', 'j', 'c'};
   /**
    * W_BEFORE and W_AFTER on W_SPACING are in twentieths of a point. W_LINE depends on
    * W_LINE_RULE: with "auto" it counts 240ths of a line, so 240 means single spacing, and with
    * AT_LEAST or EXACT it is in twentieths of a point.
    */
   byte W_SPACING[] = { 'w', ':', 's', 'p', 'a', 'c', 'i', 'n', 'g'};
   byte W_BEFORE[] = { 'w', ':', 'b', 'e', 'f', 'o', 'r', 'e'};
   byte W_AFTER[] = { 'w', ':', 'a', 'f', 't', 'e', 'r'};
   byte W_LINE[] = { 'w', ':', 'l', 'i', 'n', 'e'};
   byte W_LINE_RULE[] = { 'w', ':', 'l', 'i', 'n', 'e', 'R', 'u', 'l', 'e'};
   /**
    * W_NUM_PR holds W_ILVL, the 0-based list level, and W_NUM_ID, which points at a w:num in the
    * numbering part; both give their number in w:val.
    */
   byte W_NUM_PR[] = { 'w', ':', 'n', 'u', 'm', 'P', 'r'};
   byte W_ILVL[] = { 'w', ':', 'i', 'l', 'v', 'l'};
   byte W_NUM_ID[] = { 'w', ':', 'n', 'u', 'm', 'I', 'd'};
   /**
    * W_PAGE_BREAK_BEFORE is a toggle like w:b and takes the same on/off values.
    */
   byte W_PAGE_BREAK_BEFORE[] = { 'w', ':', 'p', 'a', 'g', 'e', 'B', 'r', 'e', 'a', 'k', 'B', 'e', 'f', 'o', 'r', 'e'};
   /**
    * Each tab stop inside W_TABS is a W_TAB with a W_POS position in twentieths of a point and an
    * optional W_LEADER taking one of the fill words further down (DOT, HYPHEN, UNDERSCORE and so
    * on).
    */
   byte W_TABS[] = { 'w', ':', 't', 'a', 'b', 's'};
   byte W_POS[] = { 'w', ':', 'p', 'o', 's'};
   byte W_LEADER[] = { 'w', ':', 'l', 'e', 'a', 'd', 'e', 'r'};
   /**
    * WP_EXTENT uses the wp: prefix, not a:, so it does not equal A_EXT even though both carry cx
    * and cy in EMUs.
    */
   byte WP_EXTENT[] = { 'w', 'p', ':', 'e', 'x', 't', 'e', 'n', 't'};

   byte LEFT[] = {'l', 'e', 'f', 't'};
   byte CENTER[] = {'c', 'e', 'n', 't', 'e', 'r'};
   byte RIGHT[] = {'r', 'i', 'g', 'h', 't'};
   byte BOTH[] = {'b', 'o', 't', 'h'};
   byte DISTRIBUTE[] = {'d', 'i', 's', 't', 'r', 'i', 'b', 'u', 't', 'e'};
   
   /**
    * AT_LEAST and EXACT are values for W_LINE_RULE; together with AUTO they cover its three
    * settings.
    */
   byte AT_LEAST[] = {'a', 't', 'L', 'e', 'a', 's', 't'};
   byte EXACT[] = {'e', 'x', 'a', 'c', 't'};
   
   /**
    * DOT is 3 bytes and is a prefix of DOTTED, DOTTED_HEAVY, DOT_DASH and DOT_DOT_DASH, so a
    * leader value matched only by prefix would take those underline words as well.
    */
   byte BAR[] = {'b', 'a', 'r'};
   byte DOT[] = {'d', 'o', 't'};
   byte HYPHEN[] = {'h', 'y', 'p', 'h', 'e', 'n'};
   byte UNDERSCORE[] = {'u', 'n', 'd', 'e', 'r', 's', 'c', 'o', 'r', 'e'};
   byte HEAVY[] = {'h', 'e', 'a', 'v', 'y'};
   byte MIDDLE_DOT[] = {'m', 'i', 'd', 'd', 'l', 'e', 'D', 'o', 't'};

   /****************************************************************************
    * STYLE XML TERMS
    */
   byte W_DOC_DEFAULTS[] = { 'w', ':', 'd', 'o', 'c', 'D', 'e', 'f', 'a', 'u', 'l', 't', 's'};
   /**
    * W_STYLES is the root of the styles part. W_DOC_DEFAULTS holds W_P_PR_DEFAULT and
    * W_R_PR_DEFAULT, which supply the base properties beneath every style; W_LATENT_STYLES sits
    * beside it.
    */
   byte W_STYLES[] = { 'w', ':', 's', 't', 'y', 'l', 'e', 's'};
   byte W_LATENT_STYLES[] = { 'w', ':', 'l', 'a', 't', 'e', 'n', 't', 'S', 't', 'y', 'l', 'e', 's'};
   
   byte W_P_PR_DEFAULT[] = { 'w', ':', 'p', 'P', 'r', 'D', 'e', 'f', 'a', 'u', 'l', 't'};
   byte W_R_PR_DEFAULT[] = { 'w', ':', 'r', 'P', 'r', 'D', 'e', 'f', 'a', 'u', 'l', 't'};
   
   /**
    * W_STYLE (7 bytes) is a prefix of W_STYLE_ID (9 bytes) and W_STYLES (8 bytes), so all three
    * need exact-length matching.
    */
   byte W_STYLE[] = { 'w', ':', 's', 't', 'y', 'l', 'e'};
   byte W_STYLE_ID[] = { 'w', ':', 's', 't', 'y', 'l', 'e', 'I', 'd'};
   /**
    * W_DEFAULT marks the default style of a type, W_BASED_ON names a parent style whose properties
    * are inherited, and W_NEXT names the style for the paragraph that follows.
    */
   byte W_DEFAULT[] = { 'w', ':', 'd', 'e', 'f', 'a', 'u', 'l', 't'};
   byte W_BASED_ON[] = { 'w', ':', 'b', 'a', 's', 'e', 'd', 'O', 'n'};
   byte W_NEXT[] = { 'w', ':', 'n', 'e', 'x', 't'};
   
   /**
    * PARAGRAPH, CHARACTER, TABLE and NUMBERING are the values of a style's w:type attribute;
    * PARAGRAPH is what the two style definitions near the end write.
    */
   byte PARAGRAPH[] =  {'p', 'a', 'r', 'a', 'g', 'r', 'a', 'p', 'h'};
   byte CHARACTER[] =  {'c', 'h', 'a', 'r', 'a', 'c', 't', 'e', 'r'};
   byte TABLE[] =  {'t', 'a', 'b', 'l', 'e'};
   byte NUMBERING[] =  {'n', 'u', 'm', 'b', 'e', 'r', 'i', 'n', 'g'};
   
   /**
    * NORMAL and COMMENT_TEXT hold the same bytes as the w:styleId values in
    * NORMAL_STYLE_DEFINITION and COMMENT_TEXT_STYLE_DEFINITION, so a lookup by id with these
    * arrays finds those written definitions.
    */
   byte NORMAL[] =  {'N', 'o', 'r', 'm', 'a', 'l'};
   byte COMMENT_TEXT[] =  {'C', 'o', 'm', 'm', 'e', 'n', 't', 'T', 'e', 'x', 't'};
   
   /****************************************************************************
    * NUMBERING XML TERMS
    */
   byte W_ABSTRACT_NUM[] = { 'w', ':', 'a', 'b', 's', 't', 'r', 'a', 'c', 't', 'N', 'u', 'm'};
   /**
    * W_ABSTRACT_NUM defines the list format, and each W_NUM points at one through a
    * W_ABSTRACT_NUM_ID child. Paragraphs refer to a W_NUM by its w:numId, never to the abstract
    * definition directly.
    */
   byte W_ABSTRACT_NUM_ID[] = { 'w', ':', 'a', 'b', 's', 't', 'r', 'a', 'c', 't', 'N', 'u', 'm', 'I', 'd'};
   
   /**
    * W_NUM is 5 bytes and is a prefix of w:numbering, w:numFmt, w:numStart, w:numPr, w:numId and
    * w:numStyleLink; only an exact-length match picks out the bare w:num element.
    */
   byte W_NUM[] = { 'w', ':', 'n', 'u', 'm'};
   byte W_NUMBERING[] = { 'w', ':', 'n', 'u', 'm', 'b', 'e', 'r', 'i', 'n', 'g'};

   /**
    * Each W_LVL within an abstract number describes one list level. W_NUM_STYLE_LINK ties the
    * definition to a numbering style instead of giving levels directly.
    */
   byte W_LVL[] = { 'w', ':', 'l', 'v', 'l'};
   byte W_NUM_STYLE_LINK[] = { 'w', ':', 'n', 'u', 'm', 'S', 't', 'y', 'l', 'e', 'L', 'i', 'n', 'k'};
   /**
    * W_MULTI_LEVEL_TYPE's w:val is SINGLE_LEVEL, MULTILEVEL or HYBRID_MULTILEVEL. MULTILEVEL has a
    * lowercase 'l' and HYBRID_MULTILEVEL a capital 'M', so the two do not share a tail
    * byte-for-byte.
    */
   byte W_MULTI_LEVEL_TYPE[] = { 'w', ':', 'm', 'u', 'l', 't', 'i', 'L', 'e', 'v', 'e', 'l', 'T', 'y', 'p', 'e'};
   byte SINGLE_LEVEL[] =  {'s', 'i', 'n', 'g', 'l', 'e', 'L', 'e', 'v', 'e', 'l'};
   byte MULTILEVEL[] =  {'m', 'u', 'l', 't', 'i', 'l', 'e', 'v', 'e', 'l'};
   byte HYBRID_MULTILEVEL[] =  {'h', 'y', 'b', 'r', 'i', 'd', 'M', 'u', 'l', 't', 'i', 'l', 'e', 'v', 'e', 'l'};
   
   /**
    * W_START is the first number at a level; W_LVL_TEXT is the label pattern, in which %1, %2 and
    * so on stand for the current numbers of levels one, two and onward.
    */
   byte W_START[] = { 'w', ':', 's', 't', 'a', 'r', 't'};
   byte W_LVL_TEXT[] = { 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't'};
   byte W_LVL_JC[] = { 'w', ':', 'l', 'v', 'l', 'J', 'c'};
   /**
    * W_LVL_RESTART sets the level after which this level's count starts over.
    */
   byte W_LVL_RESTART[] = { 'w', ':', 'l', 'v', 'l', 'R', 'e', 's', 't', 'a', 'r', 't'};
   
   /**
    * W_SUFF sets what follows the list label; NOTHING and SPACE are two of its values.
    */
   byte W_SUFF[] = { 'w', ':', 's', 'u', 'f', 'f'};
   
   byte NOTHING[] =  {'n', 'o', 't', 'h', 'i', 'n', 'g'};
   byte SPACE[] =  {'s', 'p', 'a', 'c', 'e'};
   
   /**
    * W_LVL_OVERRIDE inside a w:num changes one level of the abstract definition for that instance
    * only, and W_START_OVERRIDE inside it resets the starting number.
    */
   byte W_LVL_OVERRIDE[] = { 'w', ':', 'l', 'v', 'l', 'O', 'v', 'e', 'r', 'r', 'i', 'd', 'e'};
   byte W_START_OVERRIDE[] = { 'w', ':', 's', 't', 'a', 'r', 't', 'O', 'v', 'e', 'r', 'r', 'i', 'd', 'e'};

   /****************************************************************************
    * TABLE XML TERMS
    */

   byte W_TBL_PR[] = { 'w', ':', 't', 'b', 'l', 'P', 'r'};
   /**
    * W_TBL_IND and W_TBL_W hold widths through the W_W attribute together with a w:type of DXA or
    * PCT. DXA counts twentieths of a point (1440 is one inch), and PCT counts fiftieths of a
    * percent, so 5000 means full width.
    */
   byte W_TBL_IND[] = { 'w', ':', 't', 'b', 'l', 'I', 'n', 'd'};
   byte W_TBL_W[] = { 'w', ':', 't', 'b', 'l', 'W'};
   byte W_W[] = { 'w', ':', 'w'};
   byte DXA[] =  {'d', 'x', 'a'};
   byte PCT[] =  {'p', 'c', 't'};
   /**
    * W_TBL_GRID lists one W_GRID_COL per column; cell spans further down are counted in these grid
    * columns.
    */
   byte W_TBL_GRID[] = { 'w', ':', 't', 'b', 'l', 'G', 'r', 'i', 'd'};
   byte W_GRID_COL[] = { 'w', ':', 'g', 'r', 'i', 'd', 'C', 'o', 'l'};
   
   byte W_TR_PR[] = { 'w', ':', 't', 'r', 'P', 'r'};
   /**
    * W_GRID_BEFORE skips that many grid columns at the start of a row, and W_W_BEFORE gives the
    * width of the skipped space.
    */
   byte W_GRID_BEFORE[] = { 'w', ':', 'g', 'r', 'i', 'd', 'B', 'e', 'f', 'o', 'r', 'e'};
   byte W_W_BEFORE[] = { 'w', ':', 'w', 'B', 'e', 'f', 'o', 'r', 'e'};
   
   byte W_TC_PR[] = { 'w', ':', 't', 'c', 'P', 'r'};
   byte W_TC_W[] = { 'w', ':', 't', 'c', 'W'};
   /**
    * A vertically merged cell carries W_V_MERGE with w:val RESTART on the first cell of the merge;
    * the cells below carry w:vMerge with no value to continue it.
    */
   byte W_V_MERGE[] = { 'w', ':', 'v', 'M', 'e', 'r', 'g', 'e'};
   byte RESTART[] =  {'r', 'e', 's', 't', 'a', 'r', 't'};
   /**
    * W_GRID_SPAN's w:val is the number of grid columns one cell covers: 2 means the cell takes the
    * width of two w:gridCol entries.
    */
   byte W_GRID_SPAN[] = { 'w', ':', 'g', 'r', 'i', 'd', 'S', 'p', 'a', 'n'};
   
   /****************************************************************************
    * FOOTNOTE/ENDNOTE/COMMENTS XML TERMS
    */
   byte W_FOOTNOTES[] = { 'w', ':', 'f', 'o', 'o', 't', 'n', 'o', 't', 'e', 's'};
   /**
    * Each container (w:footnotes, w:endnotes, w:comments) is its item name plus a trailing 's', so
    * the item name is a prefix of the container name, one byte shorter.
    */
   byte W_FOOTNOTE[] = { 'w', ':', 'f', 'o', 'o', 't', 'n', 'o', 't', 'e'};
   
   byte W_ENDNOTES[] = { 'w', ':', 'e', 'n', 'd', 'n', 'o', 't', 'e', 's'};
   byte W_ENDNOTE[] = { 'w', ':', 'e', 'n', 'd', 'n', 'o', 't', 'e'};
   
   byte W_COMMENTS[] = { 'w', ':', 'c', 'o', 'm', 'm', 'e', 'n', 't', 's'};
   byte W_COMMENT[] = { 'w', ':', 'c', 'o', 'm', 'm', 'e', 'n', 't'};
   
   /**
    * SEPARATOR and CONTINUATION_SEPARATOR are the unprefixed w:type values that mark special notes
    * which hold W_SEPARATOR and W_CONTINUATION_SEPARATOR content rather than real note text.
    */
   byte SEPARATOR[] =  {'s', 'e', 'p', 'a', 'r', 'a', 't', 'o', 'r'};
   byte CONTINUATION_SEPARATOR[] =  {'c', 'o', 'n', 't', 'i', 'n', 'u', 'a', 't', 'i', 'o', 'n', 'S', 'e', 'p', 'a', 'r', 'a', 't', 'o', 'r'};
   /**
    * W_INITIALS is a comment attribute that sits beside W_AUTHOR and W_DATE.
    */
   byte W_INITIALS[] = { 'w', ':', 'i', 'n', 'i', 't', 'i', 'a', 'l', 's'};
   
   /****************************************************************************
    * CHARACTER STYLES XML TERMS
    */
   byte HYPERLINK[] =  {'H', 'y', 'p', 'e', 'r', 'l', 'i', 'n', 'k'};
   /**
    * These character-style ids begin with a capital letter and have no prefix, so
    * FOOTNOTE_REFERENCE differs from W_FOOTNOTE_REFERENCE both in its first bytes and in its case.
    */
   byte FOOTNOTE_REFERENCE[] =  {'F', 'o', 'o', 't', 'n', 'o', 't', 'e', 'R', 'e', 'f', 'e', 'r', 'e', 'n', 'c', 'e'};
   byte ENDNOTE_REFERENCE[] =  {'E', 'n', 'd', 'n', 'o', 't', 'e', 'R', 'e', 'f', 'e', 'r', 'e', 'n', 'c', 'e'};
   byte COMMENT_REFERENCE[] =  {'C', 'o', 'm', 'm', 'e', 'n', 't', 'R', 'e', 'f', 'e', 'r', 'e', 'n', 'c', 'e'};
   
   /****************************************************************************
    * XML TEMPLATES
    */
   byte DEFAULT_CONTENT_TYPES_XML_DATA[] = { 0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x55, 0x54, 0x46, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x54, 0x79, 0x70, 0x65, 0x73, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x70, 0x61, 0x63, 0x6b, 0x61, 0x67, 0x65, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x63, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x2d, 0x74, 0x79, 0x70, 0x65, 0x73, 0x22, 0x3e, 0x3c, 0x44, 0x65, 0x66, 0x61, 0x75, 0x6c, 0x74, 0x20, 0x45, 0x78, 0x74, 0x65, 0x6e, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x72, 0x65, 0x6c, 0x73, 0x22, 0x20, 0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x54, 0x79, 0x70, 0x65, 0x3d, 0x22, 0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x2f, 0x76, 0x6e, 0x64, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2d, 0x70, 0x61, 0x63, 0x6b, 0x61, 0x67, 0x65, 0x2e, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x2b, 0x78, 0x6d, 0x6c, 0x22, 0x2f, 0x3e, 0x3c, 0x44, 0x65, 0x66, 0x61, 0x75, 0x6c, 0x74, 0x20, 0x45, 0x78, 0x74, 0x65, 0x6e, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x78, 0x6d, 0x6c, 0x22, 0x20, 0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x54, 0x79, 0x70, 0x65, 0x3d, 0x22, 0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x2f, 0x78, 0x6d, 0x6c, 0x22, 0x2f, 0x3e, 0x3c, 0x4f, 0x76, 0x65, 0x72, 0x72, 0x69, 0x64, 0x65, 0x20, 0x50, 0x61, 0x72, 0x74, 0x4e, 0x61, 0x6d, 0x65, 0x3d, 0x22, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x2f, 0x64, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2e, 0x78, 0x6d, 0x6c, 0x22, 0x20, 0x43, 0x6f, 0x6e, 0x74, 0x65, 0x6e, 0x74, 0x54, 0x79, 0x70, 0x65, 0x3d, 0x22, 0x61, 0x70, 0x70, 0x6c, 0x69, 0x63, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x2f, 0x76, 0x6e, 0x64, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2d, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x64, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2e, 0x77, 0x6f, 0x72, 0x64, 0x70, 0x72, 0x6f, 0x63, 0x65, 0x73, 0x73, 0x69, 0x6e, 0x67, 0x6d, 0x6c, 0x2e, 0x64, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2e, 0x6d, 0x61, 0x69, 0x6e, 0x2b, 0x78, 0x6d, 0x6c, 0x22, 0x2f, 0x3e, 0x3c, 0x2f, 0x54, 0x79, 0x70, 0x65, 0x73, 0x3e };
   /**
    * The template group is written as hex byte codes. Each template is a complete byte sequence in
    * one array; writing one out means copying its whole length, because nothing inside it marks
    * where it ends.
    */
   byte DEFAULT_RELATIONSHIP_XML_DATA[] = { 0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x55, 0x54, 0x46, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x52, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x70, 0x61, 0x63, 0x6b, 0x61, 0x67, 0x65, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x22, 0x3e, 0x3c, 0x52, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x20, 0x49, 0x64, 0x3d, 0x22, 0x72, 0x49, 0x64, 0x31, 0x22, 0x20, 0x54, 0x79, 0x70, 0x65, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x44, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x44, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x22, 0x20, 0x54, 0x61, 0x72, 0x67, 0x65, 0x74, 0x3d, 0x22, 0x77, 0x6f, 0x72, 0x64, 0x2f, 0x64, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2e, 0x78, 0x6d, 0x6c, 0x22, 0x2f, 0x3e, 0x3c, 0x2f, 0x52, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x3e };
   byte DEFAULT_DOCUMENT_XML_DATA[] = { 0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x55, 0x54, 0x46, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x77, 0x3a, 0x64, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x72, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x44, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x70, 0x72, 0x6f, 0x63, 0x65, 0x73, 0x73, 0x69, 0x6e, 0x67, 0x6d, 0x6c, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x6d, 0x61, 0x69, 0x6e, 0x22, 0x3e, 0x3c, 0x77, 0x3a, 0x62, 0x6f, 0x64, 0x79, 0x3e, 0x3c, 0x77, 0x3a, 0x70, 0x2f, 0x3e, 0x3c, 0x77, 0x3a, 0x73, 0x65, 0x63, 0x74, 0x50, 0x72, 0x3e, 0x3c, 0x77, 0x3a, 0x70, 0x67, 0x53, 0x7a, 0x20, 0x77, 0x3a, 0x77, 0x3d, 0x22, 0x31, 0x32, 0x32, 0x34, 0x30, 0x22, 0x20, 0x77, 0x3a, 0x68, 0x3d, 0x22, 0x31, 0x35, 0x38, 0x34, 0x30, 0x22, 0x2f, 0x3e, 0x3c, 0x77, 0x3a, 0x70, 0x67, 0x4d, 0x61, 0x72, 0x20, 0x77, 0x3a, 0x74, 0x6f, 0x70, 0x3d, 0x22, 0x31, 0x34, 0x34, 0x30, 0x22, 0x20, 0x77, 0x3a, 0x72, 0x69, 0x67, 0x68, 0x74, 0x3d, 0x22, 0x31, 0x34, 0x34, 0x30, 0x22, 0x20, 0x77, 0x3a, 0x62, 0x6f, 0x74, 0x74, 0x6f, 0x6d, 0x3d, 0x22, 0x31, 0x34, 0x34, 0x30, 0x22, 0x20, 0x77, 0x3a, 0x6c, 0x65, 0x66, 0x74, 0x3d, 0x22, 0x31, 0x34, 0x34, 0x30, 0x22, 0x20, 0x77, 0x3a, 0x68, 0x65, 0x61, 0x64, 0x65, 0x72, 0x3d, 0x22, 0x37, 0x32, 0x30, 0x22, 0x20, 0x77, 0x3a, 0x66, 0x6f, 0x6f, 0x74, 0x65, 0x72, 0x3d, 0x22, 0x37, 0x32, 0x30, 0x22, 0x20, 0x77, 0x3a, 0x67, 0x75, 0x74, 0x74, 0x65, 0x72, 0x3d, 0x22, 0x30, 0x22, 0x2f, 0x3e, 0x3c, 0x77, 0x3a, 0x63, 0x6f,  0x6c, 0x73, 0x20, 0x77, 0x3a, 0x73, 0x70, 0x61, 0x63, 0x65, 0x3d, 0x22, 0x37, 0x32, 0x30, 0x22, 0x2f, 0x3e, 0x3c, 0x77, 0x3a, 0x64, 0x6f, 0x63, 0x47, 0x72, 0x69, 0x64, 0x20, 0x77, 0x3a, 0x6c, 0x69, 0x6e, 0x65, 0x50, 0x69, 0x74, 0x63, 0x68, 0x3d, 0x22, 0x33, 0x36, 0x30, 0x22, 0x2f, 0x3e, 0x3c, 0x2f, 0x77, 0x3a, 0x73, 0x65, 0x63, 0x74, 0x50, 0x72, 0x3e, 0x3c, 0x2f, 0x77, 0x3a, 0x62, 0x6f, 0x64, 0x79, 0x3e, 0x3c, 0x2f, 0x77, 0x3a, 0x64, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x3e };
   byte DEFAULT_DOCUMENT_REL_XML_DATA[] = { 0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x55, 0x54, 0x46, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x52, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x70, 0x61, 0x63, 0x6b, 0x61, 0x67, 0x65, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x22, 0x3e, 0x3c, 0x2f, 0x52, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x3e };
   
   byte DEFAULT_FONTS_PART[] = {0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x55, 0x54, 0x46, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x77, 0x3a, 0x66, 0x6f, 0x6e, 0x74, 0x73, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x72, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x44, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x70, 0x72, 0x6f, 0x63, 0x65, 0x73, 0x73, 0x69, 0x6e, 0x67, 0x6d, 0x6c, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x6d, 0x61, 0x69, 0x6e, 0x22, 0x3e, 0x3c, 0x2f, 0x77, 0x3a, 0x66, 0x6f, 0x6e, 0x74, 0x73, 0x3e};
   byte DEFAULT_NUMBERING_XML_DATA[] = { 0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x55, 0x54, 0x46, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x77, 0x3a, 0x6e, 0x75, 0x6d, 0x62, 0x65, 0x72, 0x69, 0x6e, 0x67, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x70, 0x72, 0x6f, 0x63, 0x65, 0x73, 0x73, 0x69, 0x6e, 0x67, 0x6d, 0x6c, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x6d, 0x61, 0x69, 0x6e, 0x22, 0x3e, 0x3c, 0x2f, 0x77, 0x3a, 0x6e, 0x75, 0x6d, 0x62, 0x65, 0x72, 0x69, 0x6e, 0x67, 0x3e};
   byte DEFAULT_STYLES_PART[] = {0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x55, 0x54, 0x46, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x77, 0x3a, 0x73, 0x74, 0x79, 0x6c, 0x65, 0x73, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x72, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x44, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x70, 0x72, 0x6f, 0x63, 0x65, 0x73, 0x73, 0x69, 0x6e, 0x67, 0x6d, 0x6c, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x6d, 0x61, 0x69, 0x6e, 0x22, 0x3e, 0x3c, 0x2f, 0x77, 0x3a, 0x73, 0x74, 0x79, 0x6c, 0x65, 0x73, 0x3e};
   byte DEFAULT_COMMENTS_PART[] = {0x3c, 0x3f, 0x78, 0x6d, 0x6c, 0x20, 0x76, 0x65, 0x72, 0x73, 0x69, 0x6f, 0x6e, 0x3d, 0x22, 0x31, 0x2e, 0x30, 0x22, 0x20, 0x65, 0x6e, 0x63, 0x6f, 0x64, 0x69, 0x6e, 0x67, 0x3d, 0x22, 0x75, 0x74, 0x66, 0x2d, 0x38, 0x22, 0x20, 0x73, 0x74, 0x61, 0x6e, 0x64, 0x61, 0x6c, 0x6f, 0x6e, 0x65, 0x3d, 0x22, 0x79, 0x65, 0x73, 0x22, 0x3f, 0x3e, 0x3c, 0x77, 0x3a, 0x63, 0x6f, 0x6d, 0x6d, 0x65, 0x6e, 0x74, 0x73, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x76, 0x65, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x6d, 0x61, 0x72, 0x6b, 0x75, 0x70, 0x2d, 0x63, 0x6f, 0x6d, 0x70, 0x61, 0x74, 0x69, 0x62, 0x69, 0x6c, 0x69, 0x74, 0x79, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x6f, 0x3d, 0x22, 0x75, 0x72, 0x6e, 0x3a, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2d, 0x6d, 0x69, 0x63, 0x72, 0x6f, 0x73, 0x6f, 0x66, 0x74, 0x2d, 0x63, 0x6f, 0x6d, 0x3a, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x3a, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x72, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x44, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x72, 0x65, 0x6c, 0x61, 0x74, 0x69, 0x6f, 0x6e, 0x73, 0x68, 0x69, 0x70, 0x73, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x6d, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x44, 0x6f, 0x63, 0x75, 0x6d, 0x65, 0x6e, 0x74, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x6d, 0x61, 0x74, 0x68, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x76, 0x3d, 0x22, 0x75, 0x72, 0x6e, 0x3a, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2d, 0x6d, 0x69, 0x63, 0x72, 0x6f, 0x73, 0x6f, 0x66, 0x74, 0x2d, 0x63, 0x6f, 0x6d, 0x3a, 0x76, 0x6d, 0x6c, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x70, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x64, 0x72, 0x61, 0x77, 0x69, 0x6e, 0x67, 0x6d, 0x6c, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x70, 0x72, 0x6f, 0x63, 0x65, 0x73, 0x73, 0x69, 0x6e, 0x67, 0x44, 0x72, 0x61, 0x77, 0x69, 0x6e, 0x67, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x31, 0x30, 0x3d, 0x22, 0x75, 0x72, 0x6e, 0x3a, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2d, 0x6d, 0x69, 0x63, 0x72, 0x6f, 0x73, 0x6f, 0x66, 0x74, 0x2d, 0x63, 0x6f, 0x6d, 0x3a, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x3a, 0x77, 0x6f, 0x72, 0x64, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6f, 0x70, 0x65, 0x6e, 0x78, 0x6d, 0x6c, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x73, 0x2e, 0x6f, 0x72, 0x67, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x70, 0x72, 0x6f, 0x63, 0x65, 0x73, 0x73, 0x69, 0x6e, 0x67, 0x6d, 0x6c, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x6d, 0x61, 0x69, 0x6e, 0x22, 0x20, 0x78, 0x6d, 0x6c, 0x6e, 0x73, 0x3a, 0x77, 0x6e, 0x65, 0x3d, 0x22, 0x68, 0x74, 0x74, 0x70, 0x3a, 0x2f, 0x2f, 0x73, 0x63, 0x68, 0x65, 0x6d, 0x61, 0x73, 0x2e, 0x6d, 0x69, 0x63, 0x72, 0x6f, 0x73, 0x6f, 0x66, 0x74, 0x2e, 0x63, 0x6f, 0x6d, 0x2f, 0x6f, 0x66, 0x66, 0x69, 0x63, 0x65, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x2f, 0x32, 0x30, 0x30, 0x36, 0x2f, 0x77, 0x6f, 0x72, 0x64, 0x6d, 0x6c, 0x22, 0x3e, 0x3c, 0x2f, 0x77, 0x3a, 0x63, 0x6f, 0x6d, 0x6d, 0x65, 0x6e, 0x74, 0x73, 0x3e};

   /**
    * Two complete w:style elements written out as readable characters, without an XML declaration
    * or namespace declarations, so they are well formed only once inserted inside an element that
    * binds w:. The Normal style is paragraph-type, marked w:default="1", and sets w:sz and w:szCs
    * to 24 half-points, which is 12 points.
    */
   byte NORMAL_STYLE_DEFINITION[] = {'<', 'w', ':', 's','t', 'y', 'l','e', ' ', 'w', ':', 't', 'y', 'p', 'e', '=', '"', 'p', 'a', 'r','a', 'g', 'r', 'a',  'p', 'h',  '"', ' ',  'w', ':', 'd', 'e',  'f', 'a', 'u','l', 't', '=', '"', '1', '"', ' ',  'w',  ':',  's', 't', 'y', 'l', 'e',  'I',  'd',  '=',  '"', 'N',  'o',  'r',  'm', 'a',  'l', '"','>','<','w',':','n','a','m','e',' ','w',':','v','a','l','=','"','N',  'o',  'r',  'm',  'a',  'l',  '"',  '/',  '>',  '<',  'w',  ':',  'q',  'F',  'o','r',  'm',  'a','t','/',  '>',  '<',  'w',':',  'r',  's',  'i',  'd',  ' ',  'w',  ':',  'v',  'a',  'l','=','"',  '0',  '0',  '0',  '9',  '0',  '4',  '5',  '1', '"','/','>','<','w',':','r','P','r','>','<','w',':','s','z',' ','w',':','v','a','l','=','"','2','4','"','/','>','<','w',':','s','z','C','s',' ','w',':','v','a','l','=','"','2','4','"','/','>','<','/','w',':','r','P','r','>','<','/','w',':','s','t','y','l','e','>'};
   /**
    * CommentText is based on Normal through w:basedOn, so it inherits everything Normal sets and
    * then overrides the size to 20 half-points, which is 10 points. Its w:spacing line of 240 with
    * lineRule auto gives single spacing.
    */
   byte COMMENT_TEXT_STYLE_DEFINITION[] = {'<', 'w', ':', 's','t', 'y', 'l','e', ' ', 'w', ':', 't', 'y', 'p', 'e', '=', '"', 'p', 'a', 'r','a', 'g', 'r', 'a',  'p', 'h',  '"', ' ',  'w', ':', 's', 't',  'y', 'l', 'e','I', 'd', '=', '"', 'C', 'o', 'm', 'm', 'e', 'n', 't', 'T', 'e', 'x', 't', '"', '>', '<', 'w', ':', 'n', 'a', 'm', 'e', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'a', 'n', 'n', 'o', 't', 'a', 't', 'i', 'o', 'n', ' ', 't', 'e', 'x', 't', '"', '/', '>', '<', 'w', ':', 'b', 'a', 's', 'e', 'd', 'O', 'n', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'N', 'o', 'r', 'm', 'a', 'l', '"', '/', '>', '<', 'w', ':', 'l', 'i', 'n', 'k', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'C', 'o', 'm', 'm', 'e', 'n', 't', 'T', 'e', 'x', 't', 'C', 'h', 'a', 'r', '"', '/', '>', '<', 'w', ':', 'u', 'i', 'P', 'r', 'i', 'o', 'r', 'i', 't', 'y', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '9', '9', '"', '/', '>', '<', 'w', ':', 's', 'e', 'm', 'i', 'H', 'i', 'd', 'd', 'e', 'n', '/', '>', '<', 'w', ':', 'u', 'n', 'h', 'i', 'd', 'e', 'W', 'h', 'e', 'n', 'U', 's', 'e', 'd', '/', '>', '<', 'w', ':', 'r', 's', 'i', 'd', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '0', '0', 'E', '3', '3', '8', 'F', '3', '"', '/', '>', '<', 'w', ':', 'p', 'P', 'r', '>', '<', 'w', ':', 's', 'p', 'a', 'c', 'i', 'n', 'g', ' ', 'w', ':', 'l', 'i', 'n', 'e', '=', '"', '2', '4', '0', '"', ' ', 'w', ':', 'l', 'i', 'n', 'e', 'R', 'u', 'l', 'e', '=', '"', 'a', 'u', 't', 'o', '"', '/', '>', '<', '/', 'w', ':', 'p', 'P', 'r', '>', '<', 'w', ':', 'r', 'P', 'r', '>', '<', 'w', ':', 's', 'z', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '2', '0', '"', '/', '>', '<', 'w', ':', 's', 'z', 'C', 's', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '2', '0', '"', '/', '>', '<', '/', 'w', ':', 'r', 'P', 'r', '>', '<', '/', 'w', ':', 's', 't', 'y', 'l', 'e', '>'};

   /**
    * Each font definition is a complete w:font element carrying its name in the w:name attribute
    * and its family as a child element. This one has only charset and family children, with family
    * swiss.
    */
   byte ARIAL_FONT_DEFINITION[] = {'<', 'w', ':', 'f', 'o', 'n', 't', ' ', 'w', ':', 'n','a', 'm', 'e', '=', '"', 'A', 'r', 'i', 'a', 'l', '"', '>', '<', 'w', ':','c', 'h', 'a', 'r', 's', 'e', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '0',  '0', '"', '/', '>','<','w',':','f','a','m','i','l','y',' ','w',':','v','a','l',  '=',  '"', 's',  'w',  'i',  's', 's',  '"',  '/',  '>',  '<',  '/',  'w',  ':',  'f',  'o',  'n',  't',  '>'};
   /**
    * This definition has more children than the one above: panose1, charset, family, pitch and a
    * w:sig with several hex attributes. There are spaces before some '/>' and between two
    * elements; XML allows both, so the element still parses.
    */
   byte CALIBRI_FONT_DEFINITION[] = {'<', 'w', ':', 'f', 'o', 'n', 't', ' ', 'w', ':', 'n','a', 'm', 'e', '=', '"', 'C', 'a', 'l', 'i', 'b', 'r', 'i', '"', '>', '<', 'w', ':', 'p', 'a', 'n','o', 's', 'e', '1', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '0', '2', '0', 'F','0','5','0', '2', '0', '2','0', '2', '0', '4', '0', '3', '0', '2', '0', '4','"',' ','/','>', '<', 'w', ':','c', 'h', 'a', 'r', 's', 'e', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '0','0', '"',' ','/','>','<','w',':','f','a','m','i','l','y',' ','w',':','v','a','l',  '=',  '"', 's',  'w',  'i',  's', 's',  '"',  ' ',  '/',  '>',  '<',  'w',  ':',  'p',  'i',  't',  'c',  'h',  ' ',  'w',  ':',  'v',  'a',  'l',  '=',  '"',  'v',  'a',  'r', 'i',  'a',  'b',  'l',  'e',  '"',  ' ',  '/',  '>',  ' ',  '<',  'w',  ':',  's',  'i',  'g',  ' ',  'w',':','u','s','b','0', '=','"', 'A', '0', '0', '0','0', '2', 'E','F','"',' ','w',':','u','s','b','1','=','"','4','0','0','0', '2', '0','7','B','"',' ','w',':','u','s','b','2','=','"','0','0','0','0', '0','0','0','0','"',' ','w',':','u','s','b','3','=','"','0','0','0','0', '0','0','0','0','"',' ','w',':','c','s','b','0','=','"','0', '0', '0','0','0','0','9','F','"',' ','w',':','c','s','b','1','=','"','0','0','0','0','0','0','0','0','"',' ',  '/',  '>',  '<',  '/',  'w',  ':',  'f',  'o',  'n',  't',  '>'};
   byte CAMBRIA_FONT_DEFINITION[] = {'<', 'w', ':', 'f', 'o', 'n', 't', ' ', 'w', ':', 'n','a', 'm', 'e', '=', '"', 'C', 'a', 'm', 'b', 'r', 'i', 'a', '"', '>','<','w',':','p','a','n','o','s','e','1',' ','w',':','v','a','l','=','"','0','2','0','4','0','5','0','3','0',  '5',  '0',  '4',  '0',  '6',  '0',  '3',  '0',  '2',  '0',  '4',  '"',  '/',  '>',  '<',  'w',  ':',  'c',  'h',  'a',  'r',  's',  'e',  't',  ' ',  'w',  ':',  'v',  'a', 'l',  '=',  '"',  '0',  '0',  '"',  '/',  '>',  '<',  'w',  ':',  'f',  'a',  'm',  'i',  'l',  'y',  ' ',  'w',  ':',  'v',  'a', 'l',  '=',  '"',  'r',  'o',  'm',  'a',  'n',  '"',  '/',  '>',  '<',  'w',  ':',  'p',  'i',  't',  'c',  'h',  ' ',  'w',  ':', 'v',  'a',  'l',  '=',  '"',  'v',  'a',  'r',  'i',  'a',  'b',  'l',  'e',  '"',  '/',  '>',  '<',  'w',  ':',  's',  'i',  'g', ' ', 'w', ':',  'u',  's',  'b',  '0',  '=',  '"',  'A',  '0',  '0',  '0',  '0',  '2',  'E',  'F', '"',   ' ',  'w',  ':',  'u',  's',  'b',  '1',  '=',  '"',  '4',  '0',  '0',  '0',  '0',  '0', '4',  'B',  '"',   ' ',  'w',  ':',  'u',  's',  'b',  '2',  '=',  '"',  '0',  '0',  '0',  '0',  '0',  '0', '0',  '0',  '"',   ' ',  'w',  ':',  'u',  's',  'b',  '3',  '=',  '"',  '0',  '0',  '0',  '0',  '0', '0',  '0',  '0',  '"',  ' ',  'w',  ':',  'c',  's',  'b',  '0',  '=',  '"',  '0',  '0',  '0',  '0',  '0', '0',  '9',  'F',  '"',   ' ',  'w',  ':',  'c',  's',  'b',  '1',  '=',  '"',  '0',  '0',  '0',  '0',  '0', '0',  '0',   '0',  '"',  '/',  '>',  '<',  '/',  'w',  ':',  'f',  'o',  'n',  't',  '>'};
   /**
    * This definition, like the two below it, has only charset and family children; its family
    * value is modern.
    */
   byte COURIER_NEW_FONT_DEFINITION[] = {'<', 'w', ':', 'f', 'o', 'n', 't', ' ', 'w', ':', 'n','a', 'm', 'e', '=', '"', 'C', 'o', 'u', 'r', 'i', 'e', 'r', ' ','N','e','w','"','>','<','w',':','c','h','a','r','s','e','t',' ','w',':','v','a','l','=','"','0','0','"','/','>','<','w',':','f','a','m','i','l','y',' ','w',':','v','a','l','=','"','m','o','d','e','r','n','"','/','>','<','/','w',':','f','o','n','t','>'};
   /**
    * Its charset value is "02", not the "00" used by most definitions here, and its family is
    * roman.
    */
   byte SYMBOL_FONT_DEFINITION[] = {'<', 'w', ':', 'f', 'o', 'n', 't', ' ', 'w', ':', 'n','a', 'm', 'e', '=', '"', 'S', 'y', 'm', 'b', 'o', 'l', '"', '>','<','w',':','c','h','a','r','s','e','t',' ','w',':','v','a','l','=','"','0','2','"','/','>','<','w',':','f','a','m','i','l','y',' ','w',':','v','a','l','=','"','r','o','m','a','n','"','/','>','<','/','w',':','f','o','n','t','>'};
   byte TIMES_NEW_ROMAN_FONT_DEFINITION[] = {'<', 'w', ':', 'f', 'o', 'n', 't', ' ', 'w', ':', 'n','a', 'm', 'e', '=', '"', 'T', 'i', 'm', 'e', 's', ' ', 'N', 'e', 'w', ' ', 'R', 'o', 'm', 'a', 'n','"','>','<','w',':','p','a','n','o','s','e','1',' ','w',':','v','a','l','=','"','0','2','0','2','0','6','0','3','0',  '5',  '0',  '4',  '0',  '5',  '0',  '2',  '0',  '3',  '0',  '4',  '"',  '/',  '>',  '<',  'w',  ':',  'c',  'h',  'a',  'r',  's',  'e',  't',  ' ',  'w',  ':',  'v',  'a', 'l',  '=',  '"',  '0',  '0',  '"',  '/',  '>',  '<',  'w',  ':',  'f',  'a',  'm',  'i',  'l',  'y',  ' ',  'w',  ':',  'v',  'a', 'l',  '=',  '"',  'r',  'o',  'm',  'a',  'n',  '"',  '/',  '>',  '<',  'w',  ':',  'p',  'i',  't',  'c',  'h',  ' ',  'w',  ':', 'v',  'a',  'l',  '=',  '"',  'v',  'a',  'r',  'i',  'a',  'b',  'l',  'e',  '"',  '/',  '>',  '<',  'w',  ':',  's',  'i',  'g', ' ', 'w', ':',  'u',  's',  'b',  '0',  '=',  '"',  '2',  '0',  '0',  '0',  '2',  'A',  '8',  '7',  '"',  ' ',  'w',  ':',  'u',  's',  'b', '1',  '=',  '"',  '8',  '0',  '0',  '0',  '0',  '0',  '0',  '0',  '"',  ' ',  'w',  ':',  'u',  's',  'b',  '2',  '=',  '"',  '0',  '0',  '0',  '0',  '0', '0',  '0',  '8',  '"',  ' ',  'w',  ':',  'u',  's',  'b',  '3',  '=',  '"',  '0',  '0',  '0',  '0',  '0',  '0',  '0', '0',  '"',  ' ',  'w',  ':',  'c',  's',  'b',  '0',  '=',  '"',  '0',  '0',  '0',  '0',  '0',  '1',  'F',  'F',  '"',   ' ',  'w',  ':',  'c',  's',  'b',  '1',  '=',  '"',  '0',  '0',  '0',  '0',  '0', '0',  '0',  '0',  '"',  '/',  '>',  '<',  '/',  'w',  ':',  'f',  'o',  'n',  't',  '>'};
   /**
    * Like the one two lines up, this uses charset "02", and its family value is auto rather than
    * one of the named families.
    */
   byte WINGDINGS_FONT_DEFINITION[] = {'<', 'w', ':', 'f', 'o', 'n', 't', ' ', 'w', ':', 'n','a', 'm', 'e', '=', '"', 'W', 'i', 'n', 'g', 'd', 'i', 'n', 'g', 's', '"', '>','<','w',':','c','h','a','r','s','e','t',' ','w',':','v','a','l','=','"','0','2','"','/','>','<','w',':','f','a','m','i','l','y',' ','w',':','v','a','l','=','"','a','u','t','o','"','/','>','<','/','w',':','f','o','n','t','>'};

   /**
    * NODE_START_W_P (5 bytes) and NODE_END_W_P (6 bytes) are meant to be written as a pair around
    * paragraph content; the end tag is one byte longer because of the '/'.
    */
   byte NODE_START_W_P[] = {'<', 'w', ':', 'p', '>'};
   byte NODE_END_W_P[] = {'<', '/', 'w', ':', 'p', '>'};
   
   /**
    * NODE_START_W_R and NODE_END_W_R frame a run the same way and need the same pairing; the end
    * tag is 6 bytes against the start tag's 5.
    */
   byte NODE_START_W_R[] = {'<', 'w', ':', 'r', '>'};
   byte NODE_END_W_R[] = {'<', '/', 'w', ':', 'r', '>'};

   /**
    * NODE_START_W_P_PR (7 bytes) and NODE_END_W_P_PR (8 bytes) must wrap the paragraph properties,
    * which belong before any runs inside a w:p.
    */
   byte NODE_START_W_P_PR[] = {'<', 'w', ':', 'p', 'P', 'r', '>'};
   byte NODE_END_W_P_PR[] = {'<', '/', 'w', ':', 'p', 'P', 'r', '>'};
   
   
   /**
    * A complete w:tblBorders element giving top, left, bottom, right, insideH and insideV each a
    * single line with w:sz="4", w:space="0" and w:color="auto". Border sz counts eighths of a
    * point, so 4 is a half-point line; insideH and insideV cover the lines between rows and
    * between columns.
    */
   byte NEW_TABLE_BORDERS[] = {'<', 'w', ':', 't','b','l','B','o','r','d','e','r','s', '>','<','w',':','t','o','p',' ','w',':','v','a','l','=','"','s','i','n','g','l','e','"',' ','w',':','s','z','=','"','4','"',' ','w',':','s','p','a','c','e','=','"','0','"', ' ','w',':','c','o','l','o','r','=','"','a','u','t','o','"',  '/', '>', '<', 'w',':','l','e','f','t',' ',  'w',':','v',  'a','l',  '=',  '"', 's',  'i',  'n', 'g',  'l',  'e',  '"',  ' ',  'w',  ':',  's',  'z',  '=',  '"',  '4',  '"',  ' ',  'w',  ':',  's',  'p',  'a', 'c',  'e',  '=',  '"',  '0',  '"',  ' ',  'w',  ':',  'c',  'o',  'l',  'o',  'r',  '=',  '"',  'a',  'u',  't',  'o',  '"',  '/',  '>', '<',  'w',  ':',  'b',  'o',  't',  't',  'o',  'm',  ' ',  'w',  ':',  'v',  'a',  'l',  '=',  '"',  's',  'i',  'n',  'g',  'l',  'e', '"',  ' ',  'w',  ':',  's',  'z',  '=',  '"',  '4',  '"',  ' ',  'w',  ':',  's',  'p',  'a',  'c',  'e',  '=',  '"',  '0',  '"',  ' ',  'w',  ':',  'c', 'o',  'l',  'o',  'r',  '=',  '"',  'a',  'u',  't',  'o',  '"',  '/',  '>',  '<',  'w',  ':',  'r',  'i',  'g',  'h',  't',  ' ',  'w',  ':', 'v',  'a',  'l',  '=',  '"',  's',  'i',  'n',  'g',  'l',  'e',  '"',  ' ',  'w',  ':',  's',  'z',  '=',  '"',  '4',  '"',  ' ',  'w',  ':',  's',  'p', 'a',  'c',  'e',  '=',  '"',  '0',  '"',  ' ',  'w',  ':',  'c',  'o',  'l',  'o',  'r',  '=',  '"',  'a',  'u',  't',  'o',  '"',  '/',  '>',  '<',  'w', ':',  'i',  'n',  's',  'i',  'd',  'e',  'H',  ' ',  'w',  ':',  'v',  'a',  'l',  '=',  '"',  's',  'i',  'n',  'g',  'l',  'e',  '"',  ' ', 'w',  ':',  's',  'z',  '=',  '"',  '4',  '"',  ' ',  'w',  ':',  's',  'p',  'a',  'c',  'e',  '=',  '"',  '0',  '"',  ' ',  'w',  ':',  'c',  'o', 'l',  'o',  'r',  '=',  '"',  'a',  'u',  't',  'o',  '"',  '/',  '>',  '<',  'w',  ':',  'i',  'n',  's',  'i',  'd',  'e',  'V',  ' ',  'w',  ':',  'v', 'a',  'l',  '=',  '"',  's',  'i',  'n',  'g',  'l',  'e',  '"',  ' ',  'w',  ':',  's',  'z',  '=',  '"',  '4',  '"',  ' ',  'w',  ':',  's',  'p',  'a', 'c',  'e',  '=',  '"',  '0',  '"',  ' ',  'w',  ':',  'c',  'o',  'l',  'o',  'r',  '=',  '"',  'a',  'u',  't',  'o',  '"',  '/',  '>',  '<',  '/',  'w', ':',  't',  'b',  'l',  'B',  'o',  'r',  'd',  'e',  'r',  's',  '>'};
   
   /**
    * One complete self-closing element, w:multiLevelType with w:val set to "hybridMultilevel". It
    * holds the same bytes as writing W_MULTI_LEVEL_TYPE with HYBRID_MULTILEVEL as the value, as a
    * single array.
    */
   byte NODE_HYBRID_MULTILEVEL[] = {'<', 'w', ':', 'm', 'u', 'l', 't','i', 'L', 'e', 'v', 'e', 'l', 'T', 'y', 'p', 'e', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'h', 'y', 'b', 'r', 'i', 'd', 'M', 'u', 'l', 't','i', 'l', 'e', 'v', 'e', 'l', '"', '/', '>'};
}
