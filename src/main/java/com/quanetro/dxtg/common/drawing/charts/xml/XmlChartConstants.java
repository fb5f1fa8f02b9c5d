/*
 * Holds the chart part of an XML vocabulary as ready-made ASCII byte arrays, so chart readers and
 * writers can compare or emit names as raw bytes without building strings. Each array spells one
 * name one character at a time. Element names carry the literal "c:" prefix and are stored as
 * qualified names. Enumerated attribute values and the two attribute names carry no prefix. There
 * is no method or mutable field of its own: every member is an implicitly public static final
 * array, and the set adds to the drawing-level constants it extends.
 */
package com.quanetro.dxtg.common.drawing.charts.xml;

import com.quanetro.dxtg.common.drawing.xml.XmlDrawingConstants;

/**
 * Implementors and subinterfaces reach both the chart and the drawing constants through this one
 * type; by Java's rules a field declared here with the same name as one in XmlDrawingConstants
 * hides the inherited one for code that uses it unqualified.
 */
public interface XmlChartConstants extends XmlDrawingConstants
{
    /**
     * The Chart relationship string constant.
     */
    byte CHART_REL[] = 
    {
        'h','t','t','p',':','/','/','s','c','h','e','m','a','s',
        '.','o','p','e','n','x','m','l','f','o','r','m','a','t',
        's','.','o','r','g','/','o','f','f','i','c','e','D','o',
        'c','u','m','e','n','t','/','2','0','0','6','/','r','e',
        'l','a','t','i','o','n','s','h','i','p','s','/','c','h',
        'a','r','t'
    };

    /**
     * The Chart URI string constant.
     */
    byte CHART_URI[] =
    {
        'h','t','t','p',':','/','/','s','c','h','e','m','a','s',
        '.','o','p','e','n','x','m','l','f','o','r','m','a','t',
        's','.','o','r','g','/','d','r','a','w','i','n','g','m',
        'l','/','2','0','0','6','/','c','h','a','r','t'
    };

    /**
     * Every element constant begins with the two bytes 'c' and ':', so a byte comparison matches
     * only names written with exactly that prefix, and a writer emits them already qualified;
     * SP_PR_ELEMENT, for example, is 6 bytes, 2 of prefix and 4 of local name.
     */
    byte SP_PR_ELEMENT[] = { 'c', ':', 's', 'p', 'P', 'r' };
    byte TX_PR_ELEMENT[] = { 'c', ':', 't', 'x', 'P', 'r' };
    byte DELETE_ELEMENT[] = { 'c', ':', 'd', 'e', 'l', 'e', 't', 'e' };
    byte IDX_ELEMENT[] = { 'c', ':', 'i', 'd', 'x' };
    byte PT_ELEMENT[] = { 'c', ':', 'p', 't' };
    byte PT_COUNT_ELEMENT[] = { 'c', ':', 'p', 't', 'C', 'o', 'u', 'n', 't' };
    /**
     * At 3 bytes this is a leading part of longer names such as VAL_ELEMENT ("c:val") and
     * VARY_COLORS_ELEMENT ("c:varyColors"), so matching must compare the full length; a
     * starts-with test on "c:v" would also accept those elements.
     */
    byte V_ELEMENT[] = { 'c', ':', 'v' };
    byte AUTO_ELEMENT[] = { 'c', ':', 'a', 'u', 't', 'o' };
    byte D_LBLS_ELEMENT[] = { 'c', ':', 'd', 'L', 'b', 'l', 's' };
    byte GAP_WIDTH_ELEMENT[] = { 'c', ':', 'g', 'a', 'p', 'W', 'i', 'd', 't', 'h' };
    byte SER_LINES_ELEMENT[] = { 'c', ':', 's', 'e', 'r', 'L', 'i', 'n', 'e', 's' };
    byte VARY_COLORS_ELEMENT[] = { 'c', ':', 'v', 'a', 'r', 'y', 'C', 'o', 'l', 'o', 'r', 's' };
    /**
     * NUM_LIT_ELEMENT and NUM_REF_ELEMENT are the literal and referenced forms of numeric data;
     * the point data inside them uses NUM_CACHE_ELEMENT, FORMAT_CODE_ELEMENT, PT_COUNT_ELEMENT,
     * PT_ELEMENT and V_ELEMENT.
     */
    byte NUM_LIT_ELEMENT[] = { 'c', ':', 'n', 'u', 'm', 'L','i','t' };
    byte NUM_REF_ELEMENT[] = { 'c', ':', 'n', 'u', 'm', 'R','e','f' };
    byte NUM_CACHE_ELEMENT[] = { 'c', ':', 'n', 'u', 'm', 'C','a','c','h','e' };
    byte FORMAT_CODE_ELEMENT[] = { 'c', ':', 'f', 'o', 'r', 'm', 'a', 't', 'C', 'o', 'd', 'e' };
    byte STR_LIT_ELEMENT[] = { 'c', ':', 's', 't', 'r', 'L','i','t' };
    /**
     * The multi-level string reference and its cache group their points under LVL_ELEMENT, one
     * level per element, rather than listing them flat as STR_CACHE_ELEMENT does.
     */
    byte MULTI_LVL_STR_REF_ELEMENT[] =
        {'c',':','m','u','l','t','i','L','v','l','S','t','r','R','e','f'};
    byte MULTI_LVL_STR_CACHE_ELEMENT[] =
        {'c',':','m','u','l','t','i','L','v','l','S','t','r','C','a','c','h','e'};
    byte LVL_ELEMENT[] = { 'c', ':', 'l', 'v', 'l' };
    byte CHART_SPACE_ELEMENT[] = { 'c', ':', 'c','h','a','r','t','S','p','a','c','e' };
    byte CLR_MAP_OVR_ELEMENT[] = { 'c', ':', 'c','l','r','M','a','p','O','v','r' };
    /**
     * The digits are part of the element's local name, so this is a 10-byte name like the others
     * and not a name followed by a value.
     */
    byte DATE_1904_ELEMENT[] = { 'c', ':', 'd','a','t','e','1','9','0','4' };
    byte LANG_ELEMENT[] = { 'c', ':', 'l','a','n','g' };
    byte ROUNDED_CORNERS_ELEMENT[] =
        {'c',':','r','o','u','n','d','e','d','C','o','r','n','e','r','s'};
    byte USER_SHAPES_ELEMENT[] = { 'c', ':', 'u','s','e','r','S','h','a','p','e','s' };
    byte CHART_STYLE_ELEMENT[] = { 'c', ':', 's','t','y','l','e' };
    byte CHART_ELEMENT[] = { 'c', ':', 'c','h','a','r','t' };
    byte AUTO_TITLE_DELETED_ELEMENT[] =
        {'c',':','a','u','t','o','T','i','t','l','e','D','e','l','e','t','e','d'};
    byte BACK_WALL_ELEMENT[] = { 'c', ':', 'b', 'a', 'c', 'k', 'W', 'a', 'l', 'l' };
    byte DISP_BLANKS_AS_ELEMENT[] =
        {'c',':','d','i','s','p','B','l','a','n','k','s','A','s'};
    byte FLOOR_ELEMENT[] = { 'c', ':', 'f', 'l', 'o', 'o', 'r' };
    byte LEGEND_ELEMENT[] = { 'c', ':', 'l', 'e', 'g', 'e', 'n', 'd' };
    byte PLOT_AREA_ELEMENT[] = { 'c', ':', 'p', 'l', 'o', 't', 'A', 'r', 'e', 'a' };
    byte PLOT_VIS_ONLY_ELEMENT[] =
        {'c',':','p','l','o','t','V','i','s','O','n','l','y'};
    byte SHOW_D_LBLS_OVER_MAX_ELEMENT[] =
        {'c',':','s','h','o','w','D','L','b','l','s','O','v','e','r','M','a','x'};
    byte SIDE_WALL_ELEMENT[] = {'c',':','s','i','d','e','W','a','l','l'};
    byte TITLE_ELEMENT[] = { 'c', ':', 't', 'i', 't', 'l', 'e' };
    byte LEGEND_ENTRY_ELEMENT[] = { 'c', ':', 'l','e','g','e','n','d','E','n','t','r','y' };
    byte LEGEND_POS_ELEMENT[] = { 'c', ':', 'l','e','g','e','n','d','P','o','s' };
    /**
     * GAP_VALUE, SPAN_VALUE and ZERO_VALUE are the unprefixed values for DISP_BLANKS_AS_ELEMENT;
     * they are written as attribute content, so they must not carry "c:".
     */
    byte GAP_VALUE[] = { 'g', 'a', 'p' };
    byte SPAN_VALUE[] = { 's', 'p', 'a', 'n' };
    byte ZERO_VALUE[] = { 'z', 'e', 'r', 'o' };
    byte THICKNESS_ELEMENT[] = { 'c', ':', 't', 'h', 'i', 'c', 'k', 'n', 'e', 's', 's' };
    byte PICTURE_OPTIONS_ELEMENT[] =
        {'c',':','p','i','c','t','u','r','e','O','p','t','i','o','n','s'};
    byte APPLY_TO_END_ELEMENT[] = {'c',':','a','p','p','l','y','T','o','E','n','d'};
    byte APPLY_TO_FRONT_ELEMENT[] = {'c',':','a','p','p','l','y','T','o','F','r','o','n','t'};
    byte APPLY_TO_SIDES_ELEMENT[] = {'c',':','a','p','p','l','y','T','o','S','i','d','e','s'};
    byte PICTURE_FORMAT_ELEMENT[] =
        {'c',':','p','i','c','t','u','r','e','F','o','r','m','a','t'};
    byte PICTURE_STACK_UNIT_ELEMENT[] =
        {'c',':','p','i','c','t','u','r','e','S','t','a','c','k','U','n','i','t'};
    /**
     * PICTURE_FORMAT_STRETCH, two lines below, is a value of the same kind as these two even
     * though it lacks the _VALUE suffix; the three are the choices for PICTURE_FORMAT_ELEMENT.
     */
    byte PICTURE_FORMAT_STACK_VALUE[] = {'s','t','a','c','k'};
    byte PICTURE_FORMAT_STACK_SCALE_VALUE[] = {'s','t','a','c','k','S','c','a','l','e'};
    byte PICTURE_FORMAT_STRETCH[] = { 's','t','r','e','t','c','h' };
    byte OVERLAY_ELEMENT[] = { 'c', ':', 'o', 'v', 'e', 'r', 'l', 'a', 'y' };
    byte LAYOUT_ELEMENT[] = { 'c', ':', 'l', 'a', 'y', 'o', 'u', 't' };
    /**
     * MANUAL_LAYOUT_ELEMENT is the container for the layout constants that follow, through
     * MODE_FACTOR.
     */
    byte MANUAL_LAYOUT_ELEMENT[] =
        { 'c',':','m','a','n','u','a','l','L','a','y','o','u','t' };
    byte LAYOUT_TARGET_ELEMENT[] =
        { 'c',':','l','a','y','o','u','t','T','a','r','g','e','t' };
    /**
     * X, Y, W and H are the shortest element names here, 3 bytes each, and each one that is used
     * together with its mode element below takes MODE_EDGE or MODE_FACTOR as its value.
     */
    byte X_ELEMENT[] = { 'c', ':', 'x' };
    byte Y_ELEMENT[] = { 'c', ':', 'y' };
    byte W_ELEMENT[] = { 'c', ':', 'w' };
    byte H_ELEMENT[] = { 'c', ':', 'h' };
    byte X_MODE_ELEMENT[] = { 'c', ':', 'x', 'M', 'o', 'd', 'e' };
    byte Y_MODE_ELEMENT[] = { 'c', ':', 'y', 'M', 'o', 'd', 'e' };
    byte W_MODE_ELEMENT[] = { 'c', ':', 'w', 'M', 'o', 'd', 'e' };
    byte H_MODE_ELEMENT[] = { 'c', ':', 'h', 'M', 'o', 'd', 'e' };
    /**
     * TARGET_OUTER and TARGET_INNER are both 5 bytes, so a check on length alone cannot tell them
     * apart and the bytes themselves must be compared.
     */
    byte TARGET_OUTER[] = { 'o', 'u', 't', 'e', 'r' };
    byte TARGET_INNER[] = { 'i', 'n', 'n', 'e', 'r' };
    byte MODE_EDGE[] = { 'e', 'd', 'g', 'e' };
    byte MODE_FACTOR[] = { 'f', 'a', 'c', 't', 'o', 'r' };
    /**
     * A text source is either RICH_ELEMENT or STR_REF_ELEMENT, and a string reference holds a
     * formula under F_ELEMENT plus a cached copy under STR_CACHE_ELEMENT.
     */
    byte TX_ELEMENT[] = { 'c', ':', 't', 'x' };
    byte RICH_ELEMENT[] = { 'c', ':', 'r', 'i', 'c', 'h' };
    byte STR_REF_ELEMENT[] = { 'c', ':', 's', 't', 'r', 'R', 'e', 'f' };
    byte F_ELEMENT[] = { 'c', ':', 'f' };
    byte STR_CACHE_ELEMENT[] = { 'c', ':', 's', 't', 'r', 'C', 'a', 'c', 'h', 'e' };
    /**
     * The four SHOW_ flags that follow are children of D_TABLE_ELEMENT, each a boolean switch for
     * one part of the data table.
     */
    byte D_TABLE_ELEMENT[] = { 'c', ':', 'd', 'T', 'a', 'b', 'l', 'e' };
    byte SHOW_HORZ_BORDER_ELEMENT[] =
        { 'c',':','s','h','o','w','H','o','r','z','B','o','r','d','e','r' };
    byte SHOW_KEYS_ELEMENT[] = { 'c', ':', 's', 'h', 'o', 'w', 'K', 'e', 'y', 's' };
    byte SHOW_OUTLINE_ELEMENT[] =
        { 'c',':','s','h','o','w','O','u','t','l','i','n','e' };
    byte SHOW_VERT_BORDER_ELEMENT[] =
        { 'c',':','s','h','o','w','V','e','r','t','B','o','r','d','e','r' };
    /**
     * AX_ID_ELEMENT and the elements through TICK_LBL_POS_ELEMENT apply to every axis kind;
     * CROSS_AX_ELEMENT refers to another axis by the id given in its AX_ID_ELEMENT.
     */
    byte AX_ID_ELEMENT[] = { 'c', ':', 'a', 'x', 'I', 'd' };
    byte AX_POS_ELEMENT[] = { 'c', ':', 'a', 'x', 'P', 'o', 's' };
    /**
     * CROSSES_ELEMENT takes a named value from the CROSSES_ list below, while CROSSES_AT_ELEMENT
     * carries a number instead, so a chart axis uses one or the other.
     */
    byte CROSS_AX_ELEMENT[] =
        { 'c',':','c','r','o','s','s','A','x' };
    byte CROSSES_ELEMENT[] =
        { 'c',':','c','r','o','s','s','e','s' };
    byte CROSSES_AT_ELEMENT[] =
        { 'c',':','c','r','o','s','s','e','s','A','t' };
    byte MAJOR_GRIDLINES_ELEMENT[] =
        { 'c',':','m','a','j','o','r','G','r','i','d','l','i','n','e','s' };
    byte MAJOR_TICK_MARK_ELEMENT[] =
        { 'c',':','m','a','j','o','r','T','i','c','k','M','a','r','k' };
    byte MINOR_GRIDLINES_ELEMENT[] =
        { 'c',':','m','i','n','o','r','G','r','i','d','l','i','n','e','s' };
    byte MINOR_TICK_MARK_ELEMENT[] =
        { 'c',':','m','i','n','o','r','T','i','c','k','M','a','r','k' };
    /**
     * NUM_FMT_ELEMENT stores its data in attributes, which is why FORMAT_CODE_ATTR and
     * SOURCE_LINKED_ATTR exist below without the "c:" prefix.
     */
    byte NUM_FMT_ELEMENT[] = { 'c', ':', 'n', 'u', 'm', 'F', 'm', 't' };
    byte TICK_LBL_POS_ELEMENT[] =
        { 'c',':','t','i','c','k','L','b','l','P','o','s' };
    byte SCALING_ELEMENT[] = { 'c', ':', 's', 'c', 'a', 'l', 'i', 'n', 'g' };
    byte LOG_BASE_ELEMENT[] = { 'c', ':', 'l', 'o', 'g', 'B', 'a', 's', 'e' };
    byte MAX_ELEMENT[] = { 'c', ':', 'm', 'a', 'x' };
    byte MIN_ELEMENT[] = { 'c', ':', 'm', 'i', 'n' };
    byte ORIENTATION_ELEMENT[] =
        { 'c',':','o','r','i','e','n','t','a','t','i','o','n' };
    /**
     * ORIENTATION_MINMAX and ORIENTATION_MAXMIN use the same six letters in a different order, so
     * neither length nor a sorted comparison separates them; only a byte-by-byte comparison in
     * order does.
     */
    byte ORIENTATION_MINMAX[] = { 'm', 'i', 'n', 'M', 'a', 'x' };
    byte ORIENTATION_MAXMIN[] = { 'm', 'a', 'x', 'M', 'i', 'n' };
    /**
     * CROSSES_AUTO_ZERO_VALUE is camel-cased, 8 bytes, and must be written exactly as "autoZero";
     * the values are case-sensitive.
     */
    byte CROSSES_AUTO_ZERO_VALUE[] = {'a','u','t','o','Z','e','r','o'};
    byte CROSSES_MAX_VALUE[] = {'m','a','x'};
    byte CROSSES_MIN_VALUE[] = {'m','i','n'};
    byte CROSSES_CROSS_VALUE[] = {'c','r','o','s','s'};
    byte CROSSES_IN_VALUE[] = { 'i', 'n' };
    byte CROSSES_OUT_VALUE[] = { 'o', 'u', 't' };
    /**
     * CROSSES_NONE_VALUE, TICK_LBL_POS_NONE, MARKER_SYMBOL_NONE and NONE_VALUE hold the same four
     * bytes but are four separate arrays, so code must compare contents, for example with
     * Arrays.equals, and never with ==.
     */
    byte CROSSES_NONE_VALUE[] = {'n','o','n','e'};
    /**
     * These two are attribute names rather than values or elements, and like the values they carry
     * no prefix.
     */
    byte FORMAT_CODE_ATTR[] = {'f','o','r','m','a','t','C','o','d','e'};
    byte SOURCE_LINKED_ATTR[] = {'s','o','u','r','c','e','L','i','n','k','e','d'};
    /**
     * HIGH, LOW, NEXT_TO and NONE are the tick label positions for TICK_LBL_POS_ELEMENT;
     * TICK_LBL_POS_NEXT_TO is camel-cased as "nextTo".
     */
    byte TICK_LBL_POS_HIGH[] = {'h','i','g','h'};
    byte TICK_LBL_POS_LOW[] = {'l','o','w'};
    byte TICK_LBL_POS_NEXT_TO[] = {'n','e','x','t','T','o'};
    byte TICK_LBL_POS_NONE[] = {'n','o','n','e'};
    /**
     * MAJOR_UNIT_ELEMENT and MINOR_UNIT_ELEMENT carry numeric spacing, while the time-unit
     * elements after DATE_AX_ELEMENT take one of the TIME_UNIT_ values.
     */
    byte MAJOR_UNIT_ELEMENT[] = {'c',':','m','a','j','o','r','U','n','i','t'};
    byte MINOR_UNIT_ELEMENT[] = {'c',':','m','i','n','o','r','U','n','i','t'};
    byte DATE_AX_ELEMENT[] = {'c',':','d','a','t','e','A','x'};
    byte BASE_TIME_UNIT_ELEMENT[] =
        {'c',':','b','a','s','e','T','i','m','e','U','n','i','t'};
    byte MAJOR_TIME_UNIT_ELEMENT[] =
        {'c',':','m','a','j','o','r','T','i','m','e','U','n','i','t'};
    byte MINOR_TIME_UNIT_ELEMENT[] =
        {'c',':','m','i','n','o','r','T','i','m','e','U','n','i','t'};
    /**
     * Days, months and years are the only time unit spellings defined here, all plural and lower
     * case.
     */
    byte TIME_UNIT_DAYS[] = {'d','a','y','s'};
    byte TIME_UNIT_MONTHS[] = {'m','o','n','t','h','s'};
    byte TIME_UNIT_YEARS[] = {'y','e','a','r','s'};
    byte VAL_AX_ELEMENT[] = {'c',':','v','a','l','A','x'};
    byte CROSS_BETWEEN_ELEMENT[] =
        {'c',':','c','r','o','s','s','B','e','t','w','e','e','n'};
    /**
     * BETWEEN and MID_CAT are the values of CROSS_BETWEEN_ELEMENT; they lack both a prefix and a
     * _VALUE suffix.
     */
    byte BETWEEN[] = {'b','e','t','w','e','e','n'};
    byte MID_CAT[] = {'m','i','d','C','a','t'};
    /**
     * DISP_UNITS_ELEMENT holds either BUILT_IN_UNIT_ELEMENT with one of the BUILT_IN_UNIT_ names
     * or CUST_UNIT_ELEMENT with a number, and can add a label through DISP_UNITS_LBL_ELEMENT.
     */
    byte DISP_UNITS_ELEMENT[] =
        {'c',':','d','i','s','p','U','n','i','t','s'};
    byte BUILT_IN_UNIT_ELEMENT[] =
        {'c',':','b','u','i','l','t','I','n','U','n','i','t'};
    byte CUST_UNIT_ELEMENT[] = {'c',':','c','u','s','t','U','n','i','t'};
    byte DISP_UNITS_LBL_ELEMENT[] =
        {'c',':','d','i','s','p','U','n','i','t','s','L','b','l'};
    /**
     * The built-in units run from hundreds to trillions; the compound ones are camel-cased, so
     * BUILT_IN_UNIT_TEN_THOUSANDS is 12 bytes and BUILT_IN_UNIT_HUNDRED_THOUSANDS is 16.
     */
    byte BUILT_IN_UNIT_HUNDREDS[] = {'h','u','n','d','r','e','d','s'};
    byte BUILT_IN_UNIT_THOUSANDS[] = {'t','h','o','u','s','a','n','d','s'};
    byte BUILT_IN_UNIT_TEN_THOUSANDS[] = {'t','e','n','T','h','o','u','s','a','n','d','s'};
    byte BUILT_IN_UNIT_HUNDRED_THOUSANDS[] =
        {'h','u','n','d','r','e','d','T','h','o','u','s','a','n','d','s'};
    byte BUILT_IN_UNIT_MILLIONS[] = {'m','i','l','l','i','o','n','s'};
    byte BUILT_IN_UNIT_TEN_MILLIONS[] = {'t','e','n','M','i','l','l','i','o','n','s'};
    byte BUILT_IN_UNIT_HUNDRED_MILLIONS[] =
        {'h','u','n','d','r','e','d','M','i','l','l','i','o','n','s'};
    byte BUILT_IN_UNIT_BILLIONS[] = {'b','i','l','l','i','o','n','s'};
    byte BUILT_IN_UNIT_TRILLIONS[] = {'t','r','i','l','l','i','o','n','s'};
    /**
     * CAT_AX_ELEMENT, SER_AX_ELEMENT, DATE_AX_ELEMENT and VAL_AX_ELEMENT are the four axis kinds
     * named here; the label and skip elements that follow are used by category-style axes.
     */
    byte CAT_AX_ELEMENT[] = {'c',':','c','a','t','A','x'};
    byte SER_AX_ELEMENT[] = {'c',':','s','e','r','A','x'};
    byte LBL_OFFSET_ELEMENT[] = {'c',':','l','b','l','O','f','f','s','e','t'};
    byte LBL_ALGN_ELEMENT[] = {'c',':','l','b','l','A','l','g','n'};
    byte NO_MULTI_LVL_LBL_ELEMENT[] =
        {'c',':','n','o','M','u','l','t','i','L','v','l','L','b','l'};
    byte TICK_LBL_SKIP_ELEMENT[] = {'c',':','t','i','c','k','L','b','l','S','k','i','p'};
    byte TICK_MARK_SKIP_ELEMENT[] =
        {'c',':','t','i','c','k','M','a','r','k','S','k','i','p'};
    /**
     * SER_ELEMENT opens one data series; ORDER_ELEMENT, D_PT_ELEMENT and the marker, label and
     * error-bar groups below are parts of a series.
     */
    byte SER_ELEMENT[] = {'c',':','s','e','r'};
    byte ORDER_ELEMENT[] = {'c',':','o','r','d','e','r'};
    byte D_PT_ELEMENT[] = {'c',':','d','P','t'};
    byte BUBBLE_3D_ELEMENT[] = {'c',':','b','u','b','b','l','e','3','D'};
    byte EXPLOSION_ELEMENT[] =
        {'c',':','e','x','p','l','o','s','i','o','n'};
    byte INVERT_IF_NEGATIVE_ELEMENT[] = 
        {'c',':','i','n','v','e','r','t','I','f','N','e','g','a','t','i','v','e'};
    byte MARKER_ELEMENT[] = {'c',':','m','a','r','k','e','r'};
    byte SIZE_ELEMENT[] = {'c',':','s','i','z','e'};
    byte SYMBOL_ELEMENT[] = {'c',':','s','y','m','b','o','l'};
    /**
     * These are the values of SYMBOL_ELEMENT inside MARKER_ELEMENT; MARKER_SYMBOL_X is a single
     * byte, and MARKER_SYMBOL_PLUS has the same bytes as ERR_BAR_TYPE_PLUS in a separate array.
     */
    byte MARKER_SYMBOL_DOT[] = {'d','o','t'};
    byte MARKER_SYMBOL_DASH[] = {'d','a','s','h'};
    byte MARKER_SYMBOL_PLUS[] = {'p','l','u','s'};
    byte MARKER_SYMBOL_CIRCLE[] = {'c','i','r','c','l','e'};
    byte MARKER_SYMBOL_STAR[] = {'s','t','a','r'};
    byte MARKER_SYMBOL_X[] = {'x'};
    byte MARKER_SYMBOL_TRIANGLE[] = {'t','r','i','a','n','g','l','e'};
    byte MARKER_SYMBOL_SQUARE[] = {'s','q','u','a','r','e'};
    byte MARKER_SYMBOL_DIAMOND[] = {'d','i','a','m','o','n','d'};
    byte MARKER_SYMBOL_PICTURE[] = {'p','i','c','t','u','r','e'};
    byte MARKER_SYMBOL_NONE[] = {'n','o','n','e'};
    /**
     * D_LBL_ELEMENT configures one data label, and D_LBLS_ELEMENT the label set; both use the
     * SHOW_ flags and SEPARATOR_ELEMENT defined next.
     */
    byte D_LBL_ELEMENT[] = {'c',':','d','L','b','l'};
    byte LEADER_LINES_ELEMENT[] =
        {'c',':','l','e','a','d','e','r','L','i','n','e','s'};
    byte SEPARATOR_ELEMENT[] = {'c',':','s','e','p','a','r','a','t','o','r'};
    byte SHOW_BUBBLE_SIZE_ELEMENT[] =
        {'c',':','s','h','o','w','B','u','b','b','l','e','S','i','z','e'};
    byte SHOW_CAT_NAME_ELEMENT[] =
        {'c',':','s','h','o','w','C','a','t','N','a','m','e'};
    byte SHOW_LEADER_LINES_ELEMENT[] =
        {'c',':','s','h','o','w','L','e','a','d','e','r','L','i','n','e','s'};
    byte SHOW_LEGEND_KEY_ELEMENT[] =
        {'c',':','s','h','o','w','L','e','g','e','n','d','K','e','y'};
    byte SHOW_PERCENT_ELEMENT[] =
        {'c',':','s','h','o','w','P','e','r','c','e','n','t'};
    byte SHOW_SER_NAME_ELEMENT[] =
        {'c',':','s','h','o','w','S','e','r','N','a','m','e'};
    byte SHOW_VAL_ELEMENT[] =
        {'c',':','s','h','o','w','V','a','l'};
    /**
     * The values for D_LBL_POS_ELEMENT include four one-byte names (b, l, r, t), so any comparison
     * must check the length as well as the first byte; "b" and "bestFit" share their first byte.
     */
    byte D_LBL_POS_ELEMENT[] = {'c',':','d','L','b','l','P','o','s'};
    byte D_LBL_POS_B[] = {'b'};
    byte D_LBL_POS_BEST_FIT[] = {'b','e','s','t','F','i','t'};
    byte D_LBL_POS_CTR[] = {'c','t','r'};
    byte D_LBL_POS_IN_BASE[] = {'i','n','B','a','s','e'};
    byte D_LBL_POS_IN_END[] = {'i','n','E','n','d'};
    byte D_LBL_POS_L[] = {'l'};
    byte D_LBL_POS_OUT_END[] = {'o','u','t','E','n','d'};
    byte D_LBL_POS_R[] = {'r'};
    byte D_LBL_POS_T[] = {'t'};
    /**
     * ERR_BARS_ELEMENT groups one error-bar definition: direction, bar type, value type, optional
     * PLUS_ELEMENT and MINUS_ELEMENT sources, VAL_ELEMENT and NO_END_CAP_ELEMENT.
     */
    byte ERR_BARS_ELEMENT[] = { 'c',':','e','r','r','B','a','r','s' };
    byte ERR_DIR_ELEMENT[] = { 'c',':','e','r','r','D','i','r' };
    byte MINUS_ELEMENT[] = {'c',':','m','i','n','u','s'};
    byte NO_END_CAP_ELEMENT[] = { 'c',':','n','o','E','n','d','C','a','p' };
    byte PLUS_ELEMENT[] = {'c',':','p','l','u','s'};
    byte VAL_ELEMENT[] = {'c',':','v','a','l'};
    /**
     * ERR_BAR_TYPE_PLUS, ERR_BAR_TYPE_MINUS and ERR_BAR_TYPE_BOTH are the bar type choices; they
     * have the same letters as the local names of PLUS_ELEMENT and MINUS_ELEMENT but no prefix, so
     * the two sets cannot stand in for each other.
     */
    byte ERR_BAR_TYPE_ELEMENT[] = {'c',':','e','r','r','B','a','r','T','y','p','e'};
    byte ERR_BAR_TYPE_PLUS[] = {'p','l','u','s'};
    byte ERR_BAR_TYPE_MINUS[] = {'m','i','n','u','s'};
    byte ERR_BAR_TYPE_BOTH[] = {'b','o','t','h'};
    /**
     * ERR_VAL_TYPE_CUST has the same bytes as CUST_VALUE; the fixed, percentage, standard
     * deviation and standard error names are camel-cased and case-sensitive.
     */
    byte ERR_VAL_TYPE_ELEMENT[] = {'c',':','e','r','r','V','a','l','T','y','p','e'};
    byte ERR_VAL_TYPE_CUST[] = {'c','u','s','t'};
    byte ERR_VAL_TYPE_FIXED_VALUE[] = {'f','i','x','e','d','V','a','l'};
    byte ERR_VAL_TYPE_PERCENTAGE[] = 
        {'p','e','r','c','e','n','t','a','g','e'};
    byte ERR_VAL_TYPE_STD_DEV[] = {'s','t','d','D','e','v'};
    byte ERR_VAL_TYPE_STD_ERR[] = {'s','t','d','E','r','r'};
    /**
     * CAT_ELEMENT is a series' category data, distinct from CAT_AX_ELEMENT; the two share the
     * "c:cat" start, so a prefix test would confuse them.
     */
    byte CAT_ELEMENT[] = { 'c',':','c','a','t' };
    /**
     * TRENDLINE_ELEMENT is the container for the trendline constants through TRENDLINE_TYPE_POWER.
     */
    byte TRENDLINE_ELEMENT[] =
        {'c',':','t','r','e','n','d','l','i','n','e'};
    byte BACKWARD_ELEMENT[] =
        {'c',':','b','a','c','k','w','a','r','d'};
    byte DISP_EQ_ELEMENT[] = {'c',':','d','i','s','p','E','q'};
    byte DISP_R_SQR_ELEMENT[] =
        {'c',':','d','i','s','p','R','S','q','r'};
    byte FORWARD_ELEMENT[] = {'c',':','f','o','r','w','a','r','d'};
    byte INTERCEPT_ELEMENT[] = 
        {'c',':','i','n','t','e','r','c','e','p','t'};
    byte NAME_ELEMENT[] = {'c',':','n','a','m','e'};
    byte PERIOD_ELEMENT[] = {'c',':','p','e','r','i','o','d'};
    byte TRENDLINE_LBL_ELEMENT[] =
        {'c',':','t','r','e','n','d','l','i','n','e','L','b','l'};
    byte TRENDLINE_TYPE_ELEMENT[] =
        {'c',':','t','r','e','n','d','l','i','n','e','T','y','p','e'};
    /**
     * The six trendline types are the values for TRENDLINE_TYPE_ELEMENT; TRENDLINE_TYPE_MOVING_AVG
     * is camel-cased as "movingAvg".
     */
    byte TRENDLINE_TYPE_EXP[] = {'e','x','p'};
    byte TRENDLINE_TYPE_LINEAR[] = {'l','i','n','e','a','r'};
    byte TRENDLINE_TYPE_LOG[] = {'l','o','g'};
    byte TRENDLINE_TYPE_MOVING_AVG[] = {'m','o','v','i','n','g','A','v','g'};
    byte TRENDLINE_TYPE_POLY[] = {'p','o','l','y'};
    byte TRENDLINE_TYPE_POWER[] = {'p','o','w','e','r'};
    /**
     * SHAPE_ELEMENT takes one of the six SHAPE_TYPE_ values; the ToMax variants are separate names
     * and must not be matched by their shorter prefix.
     */
    byte SHAPE_ELEMENT[] = {'c',':','s','h','a','p','e'};
    byte SHAPE_TYPE_BOX[] = {'b','o','x'};
    byte SHAPE_TYPE_CONE[] = {'c','o','n','e'};
    byte SHAPE_TYPE_CONE_TO_MAX[] = {'c','o','n','e','T','o','M','a','x'};
    byte SHAPE_TYPE_CYLINDER[] = {'c','y','l','i','n','d','e','r'};
    byte SHAPE_TYPE_PYRAMID[] = {'p','y','r','a','m','i','d'};
    byte SHAPE_TYPE_PYRAMID_TO_MAX[] =
        {'p','y','r','a','m','i','d','T','o','M','a','x'};
    /**
     * BAR_DIR_ELEMENT takes BAR_DIR_COL or BAR_DIR_BAR, and GROUPING_ELEMENT takes one of the four
     * BAR_GROUPING_ values.
     */
    byte BAR_DIR_ELEMENT[] = {'c',':','b','a','r','D','i','r'};
    byte GROUPING_ELEMENT[] = {'c',':','g','r','o','u','p','i','n','g'};
    byte BAR_DIR_COL[] = {'c','o','l'};
    byte BAR_DIR_BAR[] = {'b','a','r'};
    byte BAR_GROUPING_CLUSTERED[] =
        {'c','l','u','s','t','e','r','e','d'};
    byte BAR_GROUPING_PERCENT_STACKED[] =
        {'p','e','r','c','e','n','t','S','t','a','c','k','e','d'};
    byte BAR_GROUPING_STACKED[] = {'s','t','a','c','k','e','d'};
    byte BAR_GROUPING_STANDARD[] = 
        {'s','t','a','n','d','a','r','d'};
    byte BAR_CHART_ELEMENT[] = 
        {'c',':','b','a','r','C','h','a','r','t'};
    byte OVERLAP_ELEMENT[] = {'c',':','o','v','e','r','l','a','p'};
    byte BAR_3D_CHART_ELEMENT[] =
        {'c',':','b','a','r','3','D','C','h','a','r','t'};
    byte DROP_LINES_ELEMENT[] =
        {'c',':','d','r','o','p','L','i','n','e','s'};
    byte LINE_CHART_ELEMENT[] =
        {'c',':','l','i','n','e','C','h','a','r','t'};
    byte HI_LOW_LINES_ELEMENT[] =
        {'c',':','h','i','L','o','w','L','i','n','e','s'};
    byte SMOOTH_ELEMENT[] = {'c',':','s','m','o','o','t','h'};
    byte UP_DOWN_BARS_ELEMENT[] =
        {'c',':','u','p','D','o','w','n','B','a','r','s'};
    byte DOWN_BARS_ELEMENT[] =
        {'c',':','d','o','w','n','B','a','r','s'};
    byte UP_BARS_ELEMENT[] =
        {'c',':','u','p','B','a','r','s'};
    byte LINE_3D_CHART_ELEMENT[] =
        {'c',':','l','i','n','e','3','D','C','h','a','r','t'};
    byte GAP_DEPTH_ELEMENT[] =
        {'c',':','g','a','p','D','e','p','t','h'};
    byte AREA_CHART_ELEMENT[] =
        {'c',':','a','r','e','a','C','h','a','r','t'};
    byte AREA_3D_CHART_ELEMENT[] =
        {'c',':','a','r','e','a','3','D','C','h','a','r','t'};
    byte PIE_CHART_ELEMENT[] =
        {'c',':','p','i','e','C','h','a','r','t'};
    /**
     * Despite the missing _ELEMENT suffix this is an element name with the "c:" prefix, and its
     * local name is spelled with the shortened ending "Ang".
     */
    byte FIRST_SLICE_ANGLE[] =
        {'c',':','f','i','r','s','t','S','l','i','c','e','A','n','g'};
    byte PIE_3D_CHART_ELEMENT[] =
        {'c',':','p','i','e','3','D','C','h','a','r','t'};
    /**
     * OF_PIE_CHART_ELEMENT is the container for the split, second-pie and of-pie type constants
     * that follow, through PIE_VALUE.
     */
    byte OF_PIE_CHART_ELEMENT[] =
        {'c',':','o','f','P','i','e','C','h','a','r','t'};
    byte SECOND_PIE_SIZE_ELEMENT[] =
        {'c',':','s','e','c','o','n','d','P','i','e','S','i','z','e'};
    byte SPLIT_POS_ELEMENT[] =
        {'c',':','s','p','l','i','t','P','o','s'};
    byte CUST_SPLIT_ELEMENT[] =
        {'c',':','c','u','s','t','S','p','l','i','t'};
    byte SECOND_PIE_PT_ELEMENT[] =
        {'c',':','s','e','c','o','n','d','P','i','e','P','t'};
    byte SPLIT_TYPE_ELEMENT[] =
        {'c',':','s','p','l','i','t','T','y','p','e'};
    /**
     * AUTO_VALUE, CUST_VALUE, PERCENT_VALUE and POS_VALUE are the choices for SPLIT_TYPE_ELEMENT;
     * only CUST_VALUE uses CUST_SPLIT_ELEMENT with SECOND_PIE_PT_ELEMENT entries.
     */
    byte AUTO_VALUE[] = {'a','u','t','o'};
    byte CUST_VALUE[] = {'c','u','s','t'};
    byte PERCENT_VALUE[] = {'p','e','r','c','e','n','t'};
    byte POS_VALUE[] = {'p','o','s'};
    byte OF_PIE_TYPE_ELEMENT[] =
        {'c',':','o','f','P','i','e','T','y','p','e'};
    /**
     * BAR_VALUE and PIE_VALUE are the OF_PIE_TYPE_ELEMENT choices; BAR_VALUE repeats the bytes of
     * BAR_DIR_BAR in its own array.
     */
    byte BAR_VALUE[] = {'b','a','r'};
    byte PIE_VALUE[] = {'p','i','e'};
    byte DOUGHNUT_CHART_ELEMENT[] =
        {'c',':','d','o','u','g','h','n','u','t','C','h','a','r','t'};
    byte HOLE_SIZE_ELEMENT[] =
        {'c',':','h','o','l','e','S','i','z','e'};
    byte STOCK_CHART_ELEMENT[] =
        {'c',':','s','t','o','c','k','C','h','a','r','t'};
    byte SCATTER_CHART_ELEMENT[] =
        {'c',':','s','c','a','t','t','e','r','C','h','a','r','t'};
    /**
     * SCATTER_STYLE_ELEMENT takes one of the six values that follow, from LINE_VALUE through
     * SMOOTH_MARKER_VALUE.
     */
    byte SCATTER_STYLE_ELEMENT[] =
        {'c',':','s','c','a','t','t','e','r','S','t','y','l','e'};
    /**
     * LINE_VALUE is a leading part of LINE_MARKER_VALUE, and SMOOTH_VALUE of SMOOTH_MARKER_VALUE,
     * so full-length comparison is needed to pick the right style.
     */
    byte LINE_VALUE[] = {'l','i','n','e'};
    byte LINE_MARKER_VALUE[] = {'l','i','n','e','M','a','r','k','e','r'};
    byte MARKER_VALUE[] = {'m','a','r','k','e','r'};
    byte NONE_VALUE[] = {'n','o','n','e'};
    byte SMOOTH_VALUE[] = {'s','m','o','o','t','h'};
    byte SMOOTH_MARKER_VALUE[] = 
        {'s','m','o','o','t','h','M','a','r','k','e','r'};
    /**
     * X_VAL_ELEMENT and Y_VAL_ELEMENT hold a scatter series' two data sets, used there in place of
     * CAT_ELEMENT and VAL_ELEMENT.
     */
    byte X_VAL_ELEMENT[] = {'c',':','x','V','a','l'};
    byte Y_VAL_ELEMENT[] = {'c',':','y','V','a','l'};
}
