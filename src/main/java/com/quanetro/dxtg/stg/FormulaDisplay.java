/*
 * Turns a token list stored in Reverse Polish order into display formula text such as =SUM(A1,
 * B2). getFormulaString walks the bytes once. It pushes operand text onto a StringStack and pops
 * it for operators, functions and parentheses, then writes '=' plus the stack top into the
 * caller's buffer, or the N/A error text if decoding stopped on an unsupported or short token.
 * Cell and area tokens become A1 labels around a base cell, and 3D and external-name tokens
 * resolve sheet and workbook prefixes through the data provider into two shared static scratch
 * objects, which is why the entry point is synchronized. Spacing attribute tokens fill a SpaceInfo
 * whose counters the addSpace helpers consume on the next element, and a translation data provider
 * switches to exact spacing, index-based workbook names and always-quoted names.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;

import java.io.UnsupportedEncodingException;

/**
 * Converts the Ptg list to a string.
 */
public class FormulaDisplay implements ExcelConstants
{
    /**
     * Operator texts returned by getBinaryOperatorString; the binary operator case in
     * getFormulaString places them between the two popped operands.
     */
    private static String STR_EQ    = "=";
    private static String STR_GT    = ">";
    private static String STR_LT    = "<";
    private static String STR_GE    = ">=";
    private static String STR_LE    = "<=";
    private static String STR_NE    = "<>";
    private static String STR_ADD   = "+";
    private static String STR_SUB   = "-";
    private static String STR_MUL   = "*";
    private static String STR_DIV   = "/";
    private static String STR_POWER = "^";
    private static String STR_CONCAT= "&";
    /**
     * Empty text pushed for a missing argument, and returned for unknown operators or when
     * string-literal bytes cannot be decoded.
     */
    private static String STR_EMPTY = "";
    /**
     * Charset for string-literal tokens, whose characters are stored as two big-endian bytes each.
     */
    private static String STR_ENCODING = "UTF-16BE";
    /**
     * These texts are read from Locale once, when the class is initialised.
     */
    private static String STR_TRUE = Locale.trueString;
    private static String STR_FALSE = Locale.falseString;
    /**
     * Name at index 4 of Locale.functionNames, used to wrap the top operand when an attribute
     * token has its 0x10 flag set.
     */
    private static String STR_SUM = new String( Locale.functionNames[4] );

    /**
     * Scratch objects that data.getExternSheet fills for get3DSheetString and getNamexString.
     * Every call shares them, which is why getFormulaString is synchronized, and their contents
     * hold only until the next lookup.
     */
    private static ExternSheet mLocalExternSheet = new ExternSheet();
    private static SupportingBook mLocalSupportingBook = new SupportingBook();

    /**
     * Converts a Reverse Polish Notation formula to it's equivalent String.
     *
     * @param data      Contains dependent cells and other required data.
     * @param formula   Contains the Ptg list describing the formula.
     * @param baseCoord Used to calculate the absolute row and column
     *                  references.
     * @param stringOut The string.
     */
    public synchronized static void getFormulaString( FormulaDataProvider data,
        byte[] formula, CellRef baseCoord, StringBuffer stringOut )
    {
        // Tokens are read left to right. Operands push text onto the stack, and operators,
        // functions and parentheses pop and combine it, so the finished expression ends up on top.
        int formulaLen = formula.length;
        int pos = 0;
        int ptgValue;
        StringStack stack = new StringStack();
        StringBuffer strBuff;
        // Spacing read from attribute tokens waits here until the next pushed element or
        // parenthesis consumes it.
        SpaceInfo spaceInfo = new SpaceInfo();
        // Exact spacing means stored spaces and returns are used and no space is added after
        // argument separators; it is used only for a translation data provider.
        boolean displayExactSpacing = data.isTranslationDataProvider();

        // Set on an unsupported or truncated token; the loop then stops and the output becomes the
        // N/A error text instead of the stack top.
        boolean quit = false;
        while( pos < formulaLen && !quit )
        {
            // Masking with 0xFF turns the signed byte into 0 to 255.
            ptgValue = formula[pos++] & 0xFF;
            // Setting bit 0x20 when 0x40 is set, then keeping the low six bits, folds a token's
            // class variants onto one case. 0x24, 0x44 and 0x64 all become 0x24 (0x44 | 0x20 =
            // 0x64, 0x64 & 0x3F = 0x24).
            if( (ptgValue & 0x40) > 0 )
            {
                ptgValue |= 0x20;
            }

            switch( ptgValue & 0x3F )
            {
                case XLS_PTG_ADD:         // add
                case XLS_PTG_SUB:         // sub
                case XLS_PTG_MUL:         // mul
                case XLS_PTG_DIV:         // div
                case XLS_PTG_POWER:         // power
                case XLS_PTG_CONCAT:         // concat
                case XLS_PTG_LT:         // less than
                case XLS_PTG_LE:        // less or equal
                case XLS_PTG_EQ:        // equal
                case XLS_PTG_GE:        // greater or equal
                case XLS_PTG_GT:        // greater than
                case XLS_PTG_NE:        // not equal
                    // The right operand is on top, so it is popped first. With A1 below 2 and the
                    // add token the result is A1+2, with any pending spacing placed before the
                    // operator.
                    strBuff = stack.pop();
                    StringBuffer tmp = stack.pop();
                    tmp.append( addSpace( spaceInfo,
                        getBinaryOperatorString( ptgValue & 0x3F ) ) ).append(
                            strBuff );
                    stack.push(tmp);
                    break;
                case XLS_PTG_UMINUS:        // unary minus
                    // The sign is put in front of the operand first, so pending spacing ends up
                    // before the sign.
                    stack.push( addSpace( spaceInfo, (stack.pop()).insert( 0,
                        '-' ) ) );
                    break;
                case XLS_PTG_UPLUS:        // unary plus
                    stack.push( addSpace( spaceInfo, (stack.pop()).insert( 0,
                        '+' ) ) );
                    break;
                case XLS_PTG_PERCENT:        // percent
                    // Pending spacing goes between the operand and the percent sign.
                    stack.push( (stack.pop()).append( addSpace( spaceInfo,
                        "%" ) ) );
                    break;
                case XLS_PTG_RANGE_COLON:        // range
                case XLS_PTG_INTERSECT:        // intersection
                case XLS_PTG_UNION:        // union
                    // Same pop order as the binary operators, with the operator text from
                    // getReferenceOperatorString; A1 then B2 with the range token gives A1:B2.
                    strBuff = stack.pop();
                    tmp = stack.pop();
                    tmp.append( addSpace( spaceInfo, getReferenceOperatorString( ptgValue & 0x3F ) ));
                    tmp.append(strBuff);
                    stack.push(tmp);
                    break;
                case XLS_PTG_ATTR:        // attribute
                    // The flags byte at pos is tested in order, so a byte with both 0x10 and 0x40
                    // set is handled as the SUM case.
                    if( ( formula[pos] & 0x10 ) != 0 )
                    {
                        // push this function to the stack and reset
                        // the spaces
                        stack.push(
                            new StringBuilder( 
                                String.valueOf( STR_SUM ) ).append( '(' ).
                                    append(stack.pop()).append( ')' ).toString() );
                        // Any pending spacing is discarded here rather than applied to a later
                        // element.
                        spaceInfo.reset();
                    }
                    // if this is a space attribute,
                    // then update the num spaces
                    else if( ( formula[pos] & (byte)0x40) != 0 )
                    {
                        // Spacing is recorded only in exact mode; otherwise the two data bytes are
                        // just skipped.
                        if( displayExactSpacing )
                        {
                            // The first data byte is the count and the second the kind, 0 to 5 as
                            // listed in storeSpace.
                            storeSpace( spaceInfo, formula[ pos + 1 ],
                                formula[ pos + 2 ] );
                        }
                    }
                    // anything other than a volatile attribute is an error
                    else if( ( formula[pos] & 1 ) == 0 )
                    {
                        // Here neither 0x10 nor 0x40 is set; decoding stops unless bit 0 is set,
                        // in which case the token is skipped.
                        quit = true;
                    }
                    // Every attribute token takes three bytes after its type byte: the flags plus
                    // two data bytes.
                    pos += 3;
                    continue;
                case XLS_PTG_FUNCVAR:        // function with variable argument count
                case XLS_PTG_FUNC:        // function
                    // A function token needs three more bytes: a two-byte big-endian function id
                    // and a one-byte argument count.
                    if( pos + 3 > formulaLen )
                    {
                        quit = true;
                        break;
                    }
                    int funcId = MemUtils.readShortBE( formula, pos );
                    pos += 2;
                    // The count is a signed byte, so values 0x80 and above read as negative and
                    // the loop below then pops nothing.
                    int numArgs = formula[pos++];
                    // Ids outside Locale.functionNames stop decoding rather than index past the
                    // array.
                    if( funcId < 0 || funcId >= Locale.functionNames.length )
                    {
                        quit = true;
                        break;
                    }
                    int funcStrPos;
                    StringBuffer funcStr = new StringBuffer();
                    // The buffer is still empty, so pending spacing lands before the function
                    // name.
                    addSpace( spaceInfo, funcStr );
                    funcStr.append( Locale.functionNames[ funcId ] );
                    funcStr.append( '(' );
                    // Insertion point right after the open parenthesis; each popped argument is
                    // inserted here, in front of those already placed.
                    funcStrPos = funcStr.length();
                    // get parameters by popping the parameter list;
                    // they are popped in reverse order, so each one is
                    // inserted right after the opening parenthesis
                    for( int i = 0; i < numArgs; i++ )
                    {
                        // Trace for SUM with A1 below B2 and ',' as separator. B2 gives SUM(B2,
                        // then the separator and a space give SUM(, B2, then A1 gives SUM(A1, B2.
                        if( i > 0 )
                        {
                            funcStr.insert( funcStrPos, Locale.argumentSeparator );
                            // if not exact translation, add a space
                            // after the separator
                            if( !displayExactSpacing )
                            {
                                // The space goes one character after the insertion point, which is
                                // right after the separator when the separator is one character
                                // long.
                                funcStr.insert( funcStrPos + 1, ' ' );
                            }
                        }
                        funcStr.insert( funcStrPos, stack.pop() );
                    }
                    // Close-paren spacing from attribute tokens goes just before the closing
                    // parenthesis.
                    addCloseParenSpace( spaceInfo, funcStr,
                        funcStr.length() );
                    funcStr.append( ')' );
                    stack.push(funcStr);
                    continue;
                case XLS_PTG_NAME:        // defined name
                    // Two-byte index into the data provider's defined names.
                    stack.push(addSpace( spaceInfo, data.getDefinedName(
                        MemUtils.readShortBE( formula, pos ) ) ));
                    pos += 2;
                    continue;
                case XLS_PTG_PAREN:        // parenthesis
                    // Open-paren spacing is inserted before the '(' at index 0, and close-paren
                    // spacing just before the appended ')'.
                    strBuff = stack.pop();
                    strBuff.insert( 0, '(' );
                    addOpenParenSpace( spaceInfo, strBuff, 0 );
                    addCloseParenSpace( spaceInfo, strBuff, strBuff.length() );
                    strBuff.append( ')' );
                    stack.push(strBuff);
                    break;
                case XLS_PTG_STR:        // string literal
                    // The length byte counts characters of two bytes each. A literal of 3
                    // characters needs 1 + 6 = 7 bytes from pos, and anything shorter stops
                    // decoding.
                    if( pos >= formulaLen ||
                        pos + 1 + ( ( formula[ pos ] & 0xff ) << 1 ) > formulaLen )
                    {
                        quit = true;
                        break;
                    }
                    pos++;
                    short lengthInChars = (short)( formula[ pos - 1 ] & 0xff );
                    stack.push(addSpace( spaceInfo, new StringBuilder(
                        String.valueOf( '"' ) ).append( getEscapedStringLiteral(
                            formula, pos, lengthInChars << 1 ) ).append( '"' ).toString() ));
                    // Skip the character bytes just decoded.
                    pos += lengthInChars << 1;
                    continue;
                case XLS_PTG_MISSARG:        // missing argument
                    // push empty string to stack
                    stack.push(addSpace( spaceInfo, STR_EMPTY ));
                    break;
                case XLS_PTG_ERR:        // error value
                    // One error-code byte, translated by getErrorString; codes it does not list
                    // show the N/A error.
                    pos++;
                    stack.push(addSpace( spaceInfo, getErrorString( formula[ pos - 1 ] ) ));
                    continue;
                case XLS_PTG_NAMEX:        // external name
                    // Four bytes: a two-byte extern sheet index followed by a two-byte name index.
                    stack.push(addSpace( spaceInfo,
                        getNamexString( data, MemUtils.readShortBE( formula, pos ),
                            MemUtils.readShortBE( formula, pos + 2 ) ) ));
                    pos += 4;
                    continue;
                case XLS_PTG_BOOL:        // boolean
                    // push true or false to stack
                    stack.push(addSpace( spaceInfo, formula[pos++] == 0 ? STR_FALSE : STR_TRUE ));
                    break;
                case XLS_PTG_INT:        // integer
                    // push to stack
                    pos += 2;
                    stack.push(addSpace( spaceInfo, Integer.toString(
                        MemUtils.readUnsignedShortBE( formula, pos - 2 ) ) ));
                    continue;
                case XLS_PTG_NUM:        // number
                    // read the double, push it to stack
                    pos += 8;
                    StringBuffer buffer = new StringBuffer();
                    CellDisplay.getFormulaDoubleString(
                        Double.longBitsToDouble( MemUtils.readLongBE( formula, pos - 8 ) ), buffer );
                    stack.push(addSpace( spaceInfo, buffer ));
                    continue;
                case XLS_PTG_AREA:        // area
                case XLS_PTG_AREAN:        // relative area
                    // Java evaluates arguments left to right, so formula[pos++] reads the first
                    // flags byte and the later offsets count from the byte after it. They hold
                    // row1, col1, flags2 at +8, row2 at +9 and col2 at +13, 17 bytes in all.
                    stack.push(addSpace( spaceInfo, getCellAreaString( formula[ pos++ ],
                        MemUtils.readIntBE( formula, pos ),
                        MemUtils.readIntBE( formula, pos + 4 ),
                        formula[ pos + 8 ],
                        MemUtils.readIntBE( formula, pos + 9 ),
                        MemUtils.readIntBE( formula, pos + 13 ),
                        baseCoord, null ) ));
                    pos += 17;
                    continue;
                case XLS_PTG_AREA3D:        // 3d area
                    // The extern sheet index is read first, then (pos += 2) moves pos onto the
                    // first flags byte. The area fields follow at +1, +5, +9, +10 and +14, and the
                    // pos += 18 below steps over the 18 area bytes, 20 bytes in total.
                    stack.push(addSpace( spaceInfo, get3DCellAreaString( data,
                        MemUtils.readShortBE( formula, pos ),
                        formula[ (pos += 2) ],
                        MemUtils.readIntBE( formula, pos + 1 ),
                        MemUtils.readIntBE( formula, pos + 5 ),
                        formula[pos + 9],
                        MemUtils.readIntBE( formula, pos + 10 ),
                        MemUtils.readIntBE( formula, pos + 14 ),
                        baseCoord, null ) ));
                    pos += 18;
                    continue;
                case XLS_PTG_AREA3D_ERR:        // 3d area error
                    // Skips the same 20 bytes as a 3D area, showing only the sheet prefix and
                    // reference error.
                    stack.push(addSpace( spaceInfo, get3DRefErrorString( data, MemUtils.readShortBE( formula, pos ), null ) ));
                    pos += 20;
                    continue;
                case XLS_PTG_AREA_ERR:        // area error
                    // Shows the reference error and skips the 18 bytes an area token occupies.
                    stack.push(addSpace( spaceInfo, Locale.errorNames[Locale.ERROR_STR_REF] ));
                    pos += 18;
                    continue;
                case XLS_PTG_REF:        // reference
                case XLS_PTG_REFN:        // relative reference
                    // One flags byte read with pos++, then row and column as four-byte big-endian
                    // ints, 9 bytes in all.
                    stack.push(addSpace( spaceInfo, getCellRefString( formula[ pos++ ],
                        MemUtils.readIntBE( formula, pos ),
                        MemUtils.readIntBE( formula, pos + 4 ),
                        baseCoord, null ) ));
                    pos += 8;
                    continue;
                case XLS_PTG_REF3D:        // 3d reference
                    // Same layout as the 3D area: a two-byte extern sheet index, then (pos += 2)
                    // moves onto the flags byte, with the row at +1 and the column at +5, 11 bytes
                    // in all.
                    stack.push(addSpace( spaceInfo, get3DCellRefString( data,
                        MemUtils.readShortBE( formula, pos ),
                        formula[ (pos += 2) ],
                        MemUtils.readIntBE( formula, pos + 1 ),
                        MemUtils.readIntBE( formula, pos + 5 ),
                        baseCoord, null ) ));
                    pos += 9;
                    continue;
                case XLS_PTG_REF3D_ERR:        // 3d reference error
                    // Skips the 11 bytes of a 3D reference.
                    stack.push(addSpace( spaceInfo, get3DRefErrorString( data,
                        MemUtils.readShortBE( formula, pos ), null ) ));
                    pos += 11;
                    continue;
                case XLS_PTG_REF_ERR:        // reference error
                    // Skips the 9 bytes of a plain reference.
                    stack.push(addSpace( spaceInfo, Locale.errorNames[Locale.ERROR_STR_REF] ));
                    pos += 9;
                    continue;
                default:
                    // unsupported token
                    quit = true;
                    break;
            }
        }

        // The output buffer is cleared first, so earlier content is lost; only the stack top is
        // used and deeper entries are ignored.
        stringOut.setLength( 0 );
        stringOut.append( '=' );
        if( !quit ) stringOut.append(stack.pop()); else stringOut.append( Locale.errorNames[Locale.ERROR_STR_NA] );
    }

    /**
     * Appends the column label associated with the specified column
     * index to the string argument.
     */
    public static void appendColumnLabel( int colIndex, StringBuffer strBuff )
    {
        // Letters count in bijective base 26: 0 gives A, 25 Z, 26 AA, 701 ZZ and 702 AAA. Below
        // 702 the first letter is n / 26 - 1 and the last n % 26, so 27 gives A then B, which is
        // AB.
        int     n = colIndex;

        while (n >= 26) {
            if (n < 702) {
                strBuff.append( (char)( (n / 26 -1 + 'A') ) );
                n = n % 26;
            } else {
                // For three letters the first comes from (n - 702) / 676, and n becomes the
                // remainder plus 26, which the next pass writes as two letters. 16383 gives X,
                // then n = 159 gives F and D, so XFD. Indexes of 18278 or more give a first
                // character past Z.
                strBuff.append( (char) ( ( ((n - 702) / 676) + 'A') ) );
                n = ((n - 702) % 676) + 26;
            }
        }
        strBuff.append( (char)( (n+'A') ) );
    }

    /**
     * Appends the row label associated with the specified row
     * index to the string argument.
     */
    public static void appendRowLabel( int row, StringBuffer strBuff )
    {
        // Digits are inserted at the buffer's length on entry, so each new, more significant digit
        // lands in front of the earlier ones. Row 41 gives i = 42, '2' then '4', so 42. A negative
        // row appends nothing.
        int     n = strBuff.length();
        for (int i = (row + 1); i > 0; i /= 10) {
            strBuff.insert( n, (char)((i % 10) + '0') );
        }
    }

    /**
     * Creates a cell reference string for the specified format.
     */
    private static StringBuffer getCellRefString(int grBit, int refRow,
        int refCol, CellRef baseCoord, StringBuffer strBuff)
    {
        // Bit 0 set means an absolute column and bit 1 an absolute row; a relative value is an
        // offset from baseCoord.
        boolean colRel = ((grBit & 1) != 1);
        boolean rowRel = ((grBit & 2) != 2);
        if(strBuff == null) {
                strBuff = new StringBuffer();
        }
        if(colRel) {
            // Offsets wrap around the sheet. With base column 2 and offset -3, (2 - 3) % count is
            // -1, which the correction turns into count - 1, the last column.
            refCol = (baseCoord.col + refCol) % SheetToGoFile.MAX_COLUMN_COUNT;
            if(refCol < 0)
                refCol += SheetToGoFile.MAX_COLUMN_COUNT;
        }
        else {
            // An absolute column keeps its stored index and gets a leading '$', giving e.g. $B3.
            strBuff.append('$');
        }
        appendColumnLabel(refCol, strBuff);
        if(rowRel) {
            refRow = (baseCoord.row + refRow) % SheetToGoFile.MAX_ROW_COUNT;
            if(refRow < 0)
                refRow += SheetToGoFile.MAX_ROW_COUNT;
        }
        else {
            strBuff.append('$');
        }
        appendRowLabel(refRow, strBuff);

        return strBuff;
    }

    /**
     * Creates a cell area string for the specified format.
     */
    private static StringBuffer getCellAreaString(int grBit1, int refRow1,
        int refCol1, int grBit2, int refRow2, int refCol2, CellRef baseCoord,
        StringBuffer strBuff)
    {
        boolean printRows = true;
        boolean printCols = true;

        if(strBuff == null) {
                strBuff = new StringBuffer();
        }
        // Each corner is resolved like getCellRefString, with its own flags deciding whether a
        // relative offset is added to baseCoord and wrapped.
        if((grBit1 & 1) == 0) {
                refCol1 = (baseCoord.col + refCol1) %
                        SheetToGoFile.MAX_COLUMN_COUNT;
                if(refCol1 < 0)
                        refCol1 += SheetToGoFile.MAX_COLUMN_COUNT;
        }
        if((grBit2 & 1) == 0) {
                refCol2 = (baseCoord.col + refCol2) %
                        SheetToGoFile.MAX_COLUMN_COUNT;
                if(refCol2 < 0)
                        refCol2 += SheetToGoFile.MAX_COLUMN_COUNT;
        }
        if((grBit1 & 2) == 0) {
                refRow1 = (baseCoord.row + refRow1) %
                        SheetToGoFile.MAX_ROW_COUNT;
                if(refRow1 < 0)
                        refRow1 += SheetToGoFile.MAX_ROW_COUNT;
        }
        if((grBit2 & 2) == 0) {
                refRow2 = (baseCoord.row + refRow2) %
                        SheetToGoFile.MAX_ROW_COUNT;
                if(refRow2 < 0)
                        refRow2 += SheetToGoFile.MAX_ROW_COUNT;
        }

        // if entire spreadsheet selected, don't put in the row or col
        // labels
        if((refCol1 == 0) &&
           (refCol2 == (SheetToGoFile.MAX_COLUMN_COUNT - 1))) {
                // Columns spanning 0 to the last index mean whole rows, shown as e.g. 3:5. The row
                // case is tested only when the columns are not full, so an area covering the whole
                // sheet prints row numbers only.
                printCols = false;
        }
        else if((refRow1 == 0) &&
           (refRow2 == (SheetToGoFile.MAX_ROW_COUNT - 1))) {
                // Rows spanning the whole sheet mean whole columns, shown as e.g. A:C.
                printRows = false;
        }

        if(printCols) {
                // Dollar signs follow each corner's own flag bits, so mixed areas such as $A1:B$2
                // can occur.
                if((grBit1 & 1) != 0) {
                        strBuff.append('$');
                }
                appendColumnLabel(refCol1, strBuff);
        }
        if(printRows) {
                if((grBit1 & 2) != 0) {
                        strBuff.append('$');
                }
                appendRowLabel(refRow1, strBuff);
        }
        // The colon is always written, even when one label kind is left out.
        strBuff.append(':');
        if(printCols) {
                if((grBit2 & 1) != 0) {
                        strBuff.append('$');
                }
                appendColumnLabel(refCol2, strBuff);
        }
        if(printRows) {
                if((grBit2 & 2) != 0) {
                        strBuff.append('$');
                }
                appendRowLabel(refRow2, strBuff);
        }

        return strBuff;
    }

    /**
     * Creates a 3D cell reference string for the specified format.
     */
    private static StringBuffer get3DCellRefString(FormulaDataProvider data,
        int externSheet, int grBit, int refRow, int refCol, CellRef baseCoord,
        StringBuffer strBuff)
    {
        int currentPos, startPos;

        // if this is a translation data provider,
        // then only include a sheet reference
        // if necessary
        if( data.isTranslationDataProvider() )
        {
            // Records where the sheet prefix starts, so the text it adds can be tested on its own.
            startPos = strBuff == null ? 0 : strBuff.length();
            strBuff = get3DSheetString( data, externSheet, strBuff );
            currentPos = strBuff.length();
            // if a ref error only, then return the
            // sheet string  created
            if( isRefErrorText( strBuff, startPos, currentPos ) )
            {
                // When get3DSheetString could only write the reference error, that error alone is
                // returned, without a cell label. Outside translation mode the label is appended
                // after the error text.
                return strBuff;
            }
        }
        else
        {
            strBuff = get3DSheetString( data, externSheet, strBuff );
        }

        strBuff = getCellRefString( grBit, refRow, refCol,
            baseCoord, strBuff );

        return strBuff;
    }

    /**
     * Creates a 3D cell area string for the specified format.
     */
    private static StringBuffer get3DCellAreaString(FormulaDataProvider data,
        int externSheet, int grBit1, int refRow1, int refCol1, int grBit2,
        int refRow2, int refCol2, CellRef baseCoord, StringBuffer strBuff)
    {
        int currentPos, startPos;

        // if this is a translation data provider,
        // then only include a sheet reference
        // if necessary
        if( data.isTranslationDataProvider() )
        {
            // Same check as get3DCellRefString: an unresolved sheet leaves only the reference
            // error, with no area label.
            startPos = strBuff == null ? 0 : strBuff.length();
            strBuff = get3DSheetString( data, externSheet, strBuff );
            currentPos = strBuff.length();
            // if a ref error only, then return the
            // sheet string  created
            if( isRefErrorText( strBuff, startPos, currentPos ) )
            {
                return strBuff;
            }
        }
        else
        {
            strBuff = get3DSheetString( data, externSheet, strBuff );
        }

        strBuff = getCellAreaString( grBit1, refRow1, refCol1, grBit2,
            refRow2, refCol2, baseCoord, strBuff );

        return strBuff;
    }

    /**
     * Returns true if the text portion of the buffer,
     * starting at <code>startPos</code>, is equal to
     * a Ref error.
     */
    private static boolean isRefErrorText( StringBuffer buff, int startPos,
        int endPos )
    {
        // Compares characters in place instead of building a substring; a length mismatch returns
        // false at once.
        String refErr = Locale.errorNames[ Locale.ERROR_STR_REF ];
        int refErrLen = refErr.length();

        // only compare if the lengths are equal
        if( endPos - startPos == refErrLen )
        {
            for( int i = 0; i < refErrLen; i++ )
            {
                if( buff.charAt( startPos + i ) !=
                    refErr.charAt( i ) )
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the 3d ref error string, including the sheet string.
     */
    private static StringBuffer get3DRefErrorString(FormulaDataProvider data,
        int externSheet, StringBuffer strBuff)
    {
        int startPos, endPos;

        // if this is a translation data provider,
        // then only include a sheet reference
        // if necessary
        if( data.isTranslationDataProvider() )
        {
            // In translation mode a sheet that resolves to the reference error is not followed by
            // a second copy of it.
            startPos = strBuff == null ? 0 : strBuff.length();
            strBuff = get3DSheetString( data, externSheet, strBuff );
            endPos = strBuff.length();
            // if a ref error only, then return the
            // sheet string  created
            if( isRefErrorText( strBuff, startPos, endPos ) )
            {
                return strBuff;
            }
        }
        else
        {
            strBuff = get3DSheetString( data, externSheet, strBuff );
        }

        // The result is the sheet prefix followed by the reference error text.
        strBuff.append( Locale.errorNames[ Locale.ERROR_STR_REF ] );

        return strBuff;
    }

    /**
     * Returns the sheet name for a 3d reference.
     */
    private static StringBuffer get3DSheetString(FormulaDataProvider data,
        int externSheet, StringBuffer strBuff)
    {
        String workbookName;
        String firstSheetName, secondSheetName;

        if(strBuff == null) {
                strBuff = new StringBuffer();
        }

        // Fills the shared scratch objects, whose values are read right away, before any other
        // lookup can overwrite them.
        data.getExternSheet(externSheet, mLocalExternSheet, mLocalSupportingBook);

        // Both tab indexes at -1 mean the sheet no longer resolves, so only the reference error is
        // written and no '!' follows.
        if( mLocalExternSheet.firstTabIndex == -1 &&
            mLocalExternSheet.lastTabIndex == -1 )
        {
            // invalid value, must be ref error
            strBuff.append( Locale.errorNames[ Locale.ERROR_STR_REF ] );
            return strBuff;
        }
        else
        {
            // For the current workbook the names come from the data provider and no workbook part
            // is shown.
            if( mLocalSupportingBook.selfReferential == true )
            {
                firstSheetName = data.getSheetName( mLocalExternSheet.firstTabIndex );
                secondSheetName = data.getSheetName( mLocalExternSheet.lastTabIndex );
                workbookName = null;
            }
            else
            {
                // For an external workbook both tab indexes must index its sheet-name list;
                // otherwise the reference error is written.
                if( mLocalExternSheet.firstTabIndex < 0 ||
                    mLocalExternSheet.firstTabIndex >= mLocalSupportingBook.sheetNames.length ||
                    mLocalExternSheet.lastTabIndex < 0 ||
                    mLocalExternSheet.lastTabIndex >= mLocalSupportingBook.sheetNames.length )
                {
                    strBuff.append( Locale.errorNames[ Locale.ERROR_STR_REF ] );
                    return strBuff;
                }
                firstSheetName = mLocalSupportingBook.sheetNames[ mLocalExternSheet.firstTabIndex ];
                secondSheetName = mLocalSupportingBook.sheetNames[ mLocalExternSheet.lastTabIndex ];
                if( data.isTranslationDataProvider() )
                {
                    // In translation mode the workbook is identified by its supporting-book index
                    // as decimal text, e.g. [1], instead of its name.
                    workbookName = Integer.toString( mLocalExternSheet.supbookIndex );
                }
                else
                {
                    workbookName = mLocalSupportingBook.workbookName;
                }
            }

            // Adds the quotes, brackets, sheet range and closing '!'.
            getValid3DSheetString( data, workbookName, firstSheetName,
                secondSheetName, strBuff );
        }

        return strBuff;
    }

    /**
     * Writes the prefix as [workbook]first:second! with an optional single-quote pair around
     * everything before '!', leaving out the second sheet when both names are equal. Workbook
     * Book1 and sheet My Sheet give '[Book1]My Sheet'!.
     */
    static void getValid3DSheetString(FormulaDataProvider data,
        String workbookName, String firstSheetName, String secondSheetName,
        StringBuffer strBuff)
    {
        boolean quoted = false;

        // One quote pair covers the workbook and both sheets, so if any part needs quoting the
        // whole prefix is quoted. In translation mode any non-null part triggers it.
        if( nameRequiresQuotes( firstSheetName, data ) 
            || nameRequiresQuotes( secondSheetName, data ) 
            || nameRequiresQuotes( workbookName, data ) )
        {
            quoted = true;
        }

        // A single or double quote in any part doubles the single quotes in all parts; double
        // quotes are left as they are.
        if( hasQuotes( firstSheetName ) || hasQuotes( secondSheetName )
            || hasQuotes( workbookName ) )
        {
            firstSheetName = escapeSingleQuotes( firstSheetName );
            secondSheetName = escapeSingleQuotes( secondSheetName );
            workbookName = escapeSingleQuotes( workbookName );
        }

        if( quoted )
        {
            strBuff.append( '\'' );
        }
        if( workbookName != null )
        {
            strBuff.append( new StringBuilder( 
				String.valueOf( '[' ) ).
				append( workbookName ).
				append( ']' ).toString() );
        }

        strBuff.append( firstSheetName );
        if( !firstSheetName.equals( secondSheetName ) )
        {
            strBuff.append( ':' );
            strBuff.append( secondSheetName );
        }
        if( quoted )
        {
            strBuff.append( '\'' );
        }
        strBuff.append( '!' );
    }

    /**
     * Returns the string associated with the externSheet and nameIndex.
     */
    private static StringBuffer getNamexString( FormulaDataProvider data,
        int externSheet, int nameIndex )
    {
        StringBuffer strBuff = new StringBuffer();
        String workbookStr = null;
        String sheetStr = null;
        String nameStr;

        // check for globales names -1
        if( externSheet == -1 )
        {
            // Extern sheet -1 marks a name of this workbook, which is prefixed with the workbook
            // name.
            workbookStr = data.getWorkbookName();
            nameStr = data.getDefinedName( nameIndex );
        }
        else
        {
            data.getExternSheet( externSheet, mLocalExternSheet,
                mLocalSupportingBook );

            // A supporting book for this workbook uses the provider's defined names, and a name
            // with no sheet scope falls back to the workbook name.
            if( mLocalSupportingBook.selfReferential )
            {
                sheetStr = data.getDefinedNameSheet( nameIndex );
                if( sheetStr == null )
                {
                    workbookStr = data.getWorkbookName();
                }
                nameStr = data.getDefinedName( nameIndex );
            }
            else
            {
                // External names come from the supporting book's extern name list, whose length
                // bounds the index.
                if( nameIndex < 0 ||
                    nameIndex >= mLocalSupportingBook.externNames.length )
                {
                    strBuff.append( Locale.errorNames[ Locale.ERROR_STR_REF ] );
                    return strBuff;
                }

                // macro, etc...
                if( mLocalExternSheet.firstTabIndex == -2 )
                {
                    // Tab index -2 means the sheet comes from the per-name sheet index table; a
                    // missing or out-of-range entry leaves the sheet unset.
                    int nameSheetIndexIdx = -1;
                    if( nameIndex < mLocalSupportingBook.externNameSheetIndexes.length )
                    {
                        nameSheetIndexIdx = mLocalSupportingBook.externNameSheetIndexes[ nameIndex ];
                    }
                    if( nameSheetIndexIdx >= 0 &&
                        nameSheetIndexIdx < mLocalSupportingBook.sheetNames.length )
                    {
                        sheetStr = mLocalSupportingBook.sheetNames[ nameSheetIndexIdx ];
                    }
                }
                else
                {
                    // Otherwise the first tab index picks the sheet, if it is in range.
                    if( mLocalExternSheet.firstTabIndex >= 0 &&
                        mLocalExternSheet.firstTabIndex < mLocalSupportingBook.sheetNames.length )
                    {
                        sheetStr = mLocalSupportingBook.sheetNames[ mLocalExternSheet.firstTabIndex ];
                    }
                }

                workbookStr = mLocalSupportingBook.workbookName;
                nameStr = mLocalSupportingBook.externNames[ nameIndex ];
            }
        }

        // In display mode a sheet only gives Sheet1!Name, a workbook only Book1!Name and both
        // [Book1]Sheet1!Name, each quoted when nameRequiresQuotes says so.
        if( !data.isTranslationDataProvider() )
        {
            if( workbookStr == null )
            {
                if( nameRequiresQuotes( sheetStr, data ) )
                {
                    strBuff.append( '\'' ).append( sheetStr ).append( '\'' );
                }
                else
                {
                    strBuff.append( sheetStr );
                }
            }
            else if( sheetStr == null )
            {
                if( nameRequiresQuotes( workbookStr, data ) )
                {
                    strBuff.append( '\'' ).append( workbookStr ).append( '\'' );
                }
                else
                {
                    strBuff.append( workbookStr );
                }
            }
            else
            {
                // Quoting is tested on the workbook and sheet joined, so a special character in
                // either quotes the whole prefix.
                if( nameRequiresQuotes( new StringBuilder( 
					String.valueOf( workbookStr ) ).
					append( sheetStr ).toString(), data ) )
                {
                    strBuff.append( '\'' ).append( '[' ).append( workbookStr ).
                        append( ']' ).append( sheetStr ).append( '\'' );
                }
                else
                {
                    strBuff.append( '[' ).append( workbookStr ).append( ']' ).
                        append( sheetStr );
                }
            }

            strBuff.append( '!' ).append( nameStr );
        }
        // if there is not workbookname and no sheet name, then it is
        // a global name, so leave off the sheet name
        else
        {
            // In translation mode no parts give !Name and only a workbook gives [0]!Name. A sheet
            // gives 'Sheet1'!Name, quoted because nameRequiresQuotes is true for any non-null text
            // here, and the workbook is not shown.
            if( sheetStr != null || workbookStr != null )
            {
                if( sheetStr == null )
                {
                    strBuff.append( "[0]" );
                }
                else if( nameRequiresQuotes( sheetStr, data ) )
                {
                    strBuff.append( '\'' ).append( sheetStr ).append( '\'' );
                }
                else
                {
                    strBuff.append( sheetStr );
                }
            }
            strBuff.append('!').append( nameStr );
        }

        return strBuff;
    }

    /**
     * Returns the corresponding string for the operator ptg token.
     */
    private static String getBinaryOperatorString( int ptgToken )
    {
        // Unknown tokens map to the empty string, which joins the operands with nothing between
        // them.
        String str;
        switch( ptgToken )
        {
            case XLS_PTG_ADD:
                str = STR_ADD;
                break;
            case XLS_PTG_SUB:
                str = STR_SUB;
                break;
            case XLS_PTG_MUL:
                str = STR_MUL;
                break;
            case XLS_PTG_DIV:
                str = STR_DIV;
                break;
            case XLS_PTG_POWER:
                str = STR_POWER;
                break;
            case XLS_PTG_CONCAT:
                str = STR_CONCAT;
                break;
            case XLS_PTG_LT:
                str = STR_LT;
                break;
            case XLS_PTG_LE:
                str = STR_LE;
                break;
            case XLS_PTG_EQ:
                str = STR_EQ;
                break;
            case XLS_PTG_GE:
                str = STR_GE;
                break;
            case XLS_PTG_GT:
                str = STR_GT;
                break;
            case XLS_PTG_NE:
                str = STR_NE;
                break;
            default:
                str = STR_EMPTY;
                break;
        }

        return str;
    }

    /**
     * Returns the corresponding string for the operator ptg token.
     */
    private static StringBuffer getReferenceOperatorString( int ptgToken )
    {
        // Intersection is a single space and union uses the locale argument separator; an unknown
        // token yields an empty buffer.
        StringBuffer strBuff = new StringBuffer();
        switch( ptgToken )
        {
            case XLS_PTG_RANGE_COLON:
                strBuff.append( ':' );
                break;
            case XLS_PTG_INTERSECT:
                strBuff.append( ' ' );
                break;
            case XLS_PTG_UNION:
                strBuff.append( Locale.argumentSeparator );
                break;
        }
        return strBuff;
    }

    /**
     * Returns the string literalfrom the unicode string in formula
     * starting at <code>offset</code>.  <code>numBytes</code> must be
     * an even number.
     */
    private static String getEscapedStringLiteral( byte[] formula,
        int offset, int numBytes )
    {
        String result;
        try
        {
            // Each character is two bytes, so numBytes / 2 characters are decoded.
            result = new String( formula, offset, numBytes, STR_ENCODING );
            if( result.indexOf( '"' ) != -1 )
            {
                // numChars follows the growing length: each quote found gets a second one inserted
                // before it and i skips the pair. So a"b becomes a""b, after which i moves on to
                // b.
                int numChars = numBytes >> 1;

                StringBuffer buff = new StringBuffer( result );
                for( int i = 0; i < numChars; i++ )
                {
                    if( buff.charAt( i ) == '"' )
                    {
                        buff.insert( i, '"' );
                        numChars++;
                        i++;
                    }
                }
                result = buff.toString();               
            }
        }
        catch( UnsupportedEncodingException uee )
        {
            // UTF-16BE is a charset every Java platform must support, so this branch is not
            // expected to run.
            result = STR_EMPTY;
        }

        return result;
    }

    /**
     * Returns a string with all its single quotes escaped.
     */
    private static String escapeSingleQuotes( String str )
    {
        if( str == null ) return null;
        
        // Each single quote is doubled, so it's becomes it''s.
        if( str.indexOf( '\'' ) != -1 )
        {
            int numChars = str.length();
            StringBuffer buff = new StringBuffer( str );
            for( int i = 0; i < numChars; i++ )
            {
                if( buff.charAt( i ) == '\'' )
                {
                    // insert(i++) puts the new quote at i and moves i onto the original, which the
                    // loop increment then steps past.
                    buff.insert( i++, '\'' );
                    numChars++;
                }
            }
            return buff.toString();
        }
        else
        {
            return str;
        }
    }

    /**
     * Return the string array entry associated with the error value passed in.
     */
    private static String getErrorString(int error)
    {
        String str;
        // Error codes not listed fall back to the N/A text.
        switch( error )
        {
            case XLS_BOOLERR_NULL:
                str = Locale.errorNames[ Locale.ERROR_STR_NULL ];
                break;
            case XLS_BOOLERR_DIV0:
                str = Locale.errorNames[ Locale.ERROR_STR_DIV0 ];
                break;
            case XLS_BOOLERR_VALUE:
                str = Locale.errorNames[ Locale.ERROR_STR_VALUE ];
                break;
            case XLS_BOOLERR_REF:
                str = Locale.errorNames[ Locale.ERROR_STR_REF ];
                break;
            case XLS_BOOLERR_NAME:
                str = Locale.errorNames[ Locale.ERROR_STR_NAME ];
                break;
            case XLS_BOOLERR_NUM:
                str = Locale.errorNames[ Locale.ERROR_STR_NUM ];
                break;
            case XLS_BOOLERR_NA:
                str = Locale.errorNames[ Locale.ERROR_STR_NA ];
                break;
            default:
                str = Locale.errorNames[ Locale.ERROR_STR_NA ];
        }

        return str;
    }

    /**
     * Returns true if the string passed in must be surrounded in quotes.
     */
    private static boolean nameRequiresQuotes( String str,
        FormulaDataProvider data )
    {
        // A missing part never forces quotes.
        if( str == null )
        {
            return false;
        }

        boolean result = false;

        if( data.isTranslationDataProvider() )
        {
            // if this is a translation data provider , always quote for now
            result = true;
        }
        else
        {
            // A first character from '.' to '9' (dot, slash or digit) needs quotes, e.g. 1Q or .x.
            char ch = str.charAt( 0 );
    
            if( ( ch >= '.' ) && ( ch <= '9' ) )
            {
                result = true;
            }
            else
            {
                int numChars = str.length();
                for( int i = 0; i < numChars; i++ )
                {
                    ch = str.charAt( i );
                    // Characters below '.', such as space and hyphen, plus '/', ':' to '@', '^'
                    // and '`' need quotes. Sheet 1 and Q-1 are quoted, Sales_2 is not.
                    if( ( ch < '.' ) || ( ch == '/' ) || ( ( ch >= ':')
                        && ( ch <= '@' ) ) || ( ch == '^' )
                        || ( ch == '`' ) )
                    {
                        result = true;
                        break;
                    }
                    else if( ( ch >= '{' ) &&
                        ( ( ch <= '\u00a0' ) || ( ch == '\u00a2' )
                        || ( ch == '\u00a3' ) || ( ch == '\u00a5' )
                        || ( ch == '\u00a6' ) || ( ch == '\u00a9' )
                        || ( ch == '\u00ab' ) || ( ch == '\u00ac' )
                        || ( ch == '\u00ae' ) || ( ch == '\u00bb' )
                        || ( ( ch >= '\u200c' ) && ( ch <= '\u00ce' ) ) ) )
                    {
                        // Characters from '{' up to the no-break space U+00A0, and the listed
                        // Latin-1 symbols, also need quotes.
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true if a string has quotes.
     */
    private static boolean hasQuotes( String str )
    {
        // Null counts as having no quotes.
        if( str == null ) return false;

        int numChars = str.length();
        for( int i = 0; i < numChars; i++ )
        {
            char ch = str.charAt( i );
            // Both quote kinds count here, though getValid3DSheetString doubles only single
            // quotes.
            if( ( ch == '\'' ) || ( ch == '"' ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the space info in the space info object as specified by
     * the type.
     */
    private static void storeSpace( SpaceInfo spaceInfo, int numSpaces,
        int type )
    {
        // Each type overwrites its counter rather than adding to it; types other than 0 to 5 are
        // ignored.
        switch( type )
        {
            case 0:     // spaces
                spaceInfo.spaceCount = numSpaces;
                break;
            case 1:     // returns
                spaceInfo.returnCount = numSpaces;
                break;
            case 2:     // spaces before open paren
                spaceInfo.openParenSpaceCount = numSpaces;
                break;
            case 3:     // returns before open paren
                spaceInfo.openParenReturnCount = numSpaces;
                break;
            case 4:     // spaces before close paren
                spaceInfo.closeParenSpaceCount = numSpaces;
                break;
            case 5:     // returns before close paren
                spaceInfo.closeParenReturnCount = numSpaces;
                break;
        }
    }

    /**
     * Prepends to the stack object the current number of return and
     * space characters found in the space info object.
     */
    private static StringBuffer addSpace( SpaceInfo spaceInfo,
        StringBuffer stackObject )
    {
        // Each return is inserted as \r at 0 then \n at 1, so returns sit in front as CRLF pairs.
        // Emitting a return also clears spaceCount, so pending spaces are dropped when returns are
        // pending.
        while( spaceInfo.returnCount > 0 )
        {
            stackObject.insert( 0, '\r');
            stackObject.insert( 1, '\n');
            spaceInfo.spaceCount = 0;
            spaceInfo.returnCount--;
        }

        // Counters are consumed to zero, so stored spacing applies only to the next element;
        // spaceCount 2 turns A1 into two spaces followed by A1.
        while( spaceInfo.spaceCount > 0 )
        {
            stackObject.insert( 0, ' ' );
            spaceInfo.spaceCount--;
        }

        return stackObject;
    }

    /**
     * Prepends to the stack object the current number of return and
     * space characters found in the space info object.
     */
    private static String addSpace( SpaceInfo spaceInfo, String stackObject )
    {
        // A buffer is built only when spacing is pending; otherwise the same String is returned.
        if( ( spaceInfo.spaceCount > 0 ) || ( spaceInfo.returnCount > 0 ) )
        {
            StringBuffer strBuff = new StringBuffer( stackObject );
            addSpace( spaceInfo, strBuff );
            stackObject = strBuff.toString();
        }

        return stackObject;
    }

    /**
     * Inserts at the given index the current number of open paren return
     * and space characters found in the space info object.
     */
    private static StringBuffer addOpenParenSpace( SpaceInfo spaceInfo,
        StringBuffer stackObject, int index )
    {
        // Works like addSpace but at a chosen index; pending returns clear the open-paren space
        // count.
        while( spaceInfo.openParenReturnCount > 0 )
        {
            stackObject.insert( index, '\r' );
            stackObject.insert( index + 1, '\n' );
            spaceInfo.openParenSpaceCount = 0;
            spaceInfo.openParenReturnCount--;
        }

        while( spaceInfo.openParenSpaceCount > 0 )
        {
            stackObject.insert( index, ' ' );
            spaceInfo.openParenSpaceCount--;
        }

        return stackObject;
    }

    /**
     * Inserts at the given index the current number of close paren return
     * and space characters found in the space info object.
     */
    private static StringBuffer addCloseParenSpace( SpaceInfo spaceInfo,
        StringBuffer stackObject, int index )
    {
        // Same as addOpenParenSpace for the close-paren counters; function calls pass the buffer
        // length, so the spacing lands just before ')'.
        while( spaceInfo.closeParenReturnCount > 0 )
        {
            stackObject.insert( index, '\r' );
            stackObject.insert( index + 1, '\n' );
            spaceInfo.closeParenSpaceCount = 0;
            spaceInfo.closeParenReturnCount--;
        }

        while( spaceInfo.closeParenSpaceCount > 0 )
        {
            stackObject.insert( index, ' ' );
            spaceInfo.closeParenSpaceCount--;
        }

        return stackObject;
    }
}
