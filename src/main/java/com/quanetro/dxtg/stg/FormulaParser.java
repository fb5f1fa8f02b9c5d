/*
 * Compiles a formula's text into a stream of ptg bytes in postfix order. It does this in one pass
 * that reads tokens onto a stack and reduces them. parseFormula asks getToken for each token and
 * writes operands to the stream as soon as they are read; applyCompressionRules then reduces the
 * top of the stack and writes operators, function calls, parentheses and missing arguments once
 * their operands are complete. getToken finds where a token ends with findComplexTokenEnd and then
 * tries the number, string, reference, boolean, error and name parsers in turn, asking the
 * FormulaDataProvider about sheets, names and cell formats. Each class-bearing ptg byte is patched
 * later, through its token's destPos, to the class its function argument or operator needs. All
 * buffers, the token stack and the supported flag are static and reused, so one parse must finish
 * before the next begins.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.recalc.functions.FunctionUtilities;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Implementing ExcelConstants brings the XLS_ constants into scope unqualified. Every member is
 * static, so the class is used without creating instances.
 */
public class FormulaParser implements ExcelConstants {

    /**
     * general parse error (eg an unrecognized token)
     */
    static final int ERROR_TYPE_GENERAL = -1;
    /**
     * formula is incomplete
     */
    static final int ERROR_TYPE_INCOMPLETE = -2;
    /**
     * formula contains array constants (not supported)
     */
    static final int ERROR_TYPE_ARRAYS = -3;
    /**
     * too few arguments to function
     */
    static final int ERROR_TYPE_TOO_FEW_ARGS = -4;
    /**
     * too many arguments to function
     */
    static final int ERROR_TYPE_TOO_MANY_ARGS = -5;
    /**
     * closing parenthesis without a matching open parenthesis
     */
    static final int ERROR_TYPE_TOO_MANY_PARENS = -6;
    /**
     * union operator (argument separator outside a function call)
     */
    static final int ERROR_TYPE_UNION_OPERATOR = -7;

    /**
     * Operand classes a token can be given. They index the columns of CLASS_OFFSET_MAP, and the
     * first three also index its rows. ROOT is the class given to the single operand left when the
     * whole formula has been reduced.
     */
    private static final int CLASS_TYPE_REF = 0;
    private static final int CLASS_TYPE_VAL = 1;
    private static final int CLASS_TYPE_ARRAY = 2;
    private static final int CLASS_TYPE_ROOT = 3;

    /**
     * Cleared whenever the parser accepts something the evaluator can't run: a union, a nonzero
     * external book index, a function without a handler, or a defined name that
     * isDefinedNameSupported rejects. Parsing still goes on in these cases. The flag is reset at
     * the start of each parse and returned as result.supported.
     */
    private static boolean mFormulaIsSupported;

    /**
     * Offset added to a base ptg in 0x20..0x3F, indexed by [source class][destination class].
     * Example: a plain reference (36, 0x24) used where a value is needed gets +0x20 and becomes
     * 68. The same reference used where a reference is needed keeps offset 0 and stays 36.
     */
    private static final int CLASS_OFFSET_MAP[][] = {
        { 0, 0x20, 0x40, 0x20 }, /* ref  */
        { 0x20, 0x20, 0x20, 0x20 }, /* val  */
        { 0x40, 0x20, 0x40, 0x20 }, /* array  */
    };

    /**
     * Bounds of the class bands. adjustTokenClass only rewrites bytes in [CLASS_OFFSET_VAL,
     * CLASS_OFFSET_ARRAY), and isRefClassToken counts a byte still inside that band as reference
     * class.
     */
    private static final int CLASS_OFFSET_REF = 0x00;
    private static final int CLASS_OFFSET_VAL = 0x20;
    private static final int CLASS_OFFSET_ARRAY = 0x40;

    /**
     * Function indices ordered by function name; the binary search in
     * parseFunction covers the entries from FUNCTION_NAME_START on.
     */
    private static final int FUNCTION_NAME_MAP[] = {
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        131, 130, 247, 57, 1, 22, 10, 37, 19, 56,
        24, 36, 214, 16, 67, 144, 21, 25, 62, 32,
        109, 7, 31, 6, 39, 38, 74, 11, 298, 59,
        8, 313, 379, 15, 142, 4, 143, 17, 46, 222,
        99, 98, 18, 125, 111, 121, 230, 65, 215, 235,
        44, 43, 41, 47, 279, 184, 124, 282, 71, 244,
        167, 2, 322, 115, 211, 362, 210, 363, 61, 330,
        58, 168, 317, 63, 216, 60, 30, 76, 26, 229,
        323, 20, 231, 48, 66, 332, 118, 34, 86, 367,
        194, 69, 233, 75, 232, 97, 234, 162, 0, 308,
        318, 196, 117, 35, 281, 205, 14, 285, 310, 29,
        126, 350, 105, 325, 208, 23, 112, 64, 165, 68,
        337, 116, 354, 27, 315, 326, 12, 314, 345, 321,
        301, 221, 50, 197, 316, 113, 33, 365, 324, 269,
        275, 100, 9, 276, 307, 169, 40, 13, 45, 283,
        52, 127, 49, 51, 291, 28, 227, 72, 78, 299,
        114, 209, 82, 73, 366, 193, 219, 5, 272, 288,
        274, 306, 77, 346, 351, 220, 199, 343, 195, 271,
        319, 320, 101, 129, 3, 163, 295, 312, 300, 183,
        342, 119, 212, 206, 364, 303, 102, 70, 302, 361,
        368, 270, 42, 189, 309, 287, 148, 128, 164, 293,
        296, 360, 327, 207, 344, 304, 305, 378, 331, 204,
        273, 278, 140, 280, 284, 252, 286, 359, 311, 198,
        190, 294, 213, 92, 370, 141, 83, 277, 347, 352,
        261, 328, 120, 228, 336, 289, 375, 290, 329, 377,
        297, 358, 292, 353, 372, 376, 369, 373, 371, 374,
    };

    /**
     * Entries below this index are never reached by the search. The binary search is only correct
     * if the entries from here on follow the order strCompare gives Locale.functionNames: shorter
     * names first, then by character code.
     */
    private static final int FUNCTION_NAME_START = 120; // 0x78

    /**
     * Working copy of the formula text. It is grown to the formula's length when too small and
     * never shrunk.
     */
    private static char[] mFormulaString = new char[128];
    /**
     * Token stack shared by all parses. Slot 0 holds the BOS token, and every slot keeps its own
     * ParseToken object, which reset() makes ready for reuse.
     */
    private static ParseToken[] mTokenStack = expandTokenStack(new ParseToken[0]);
    /**
     * Output ptg stream. It is truncated at the start of each parse and copied out with toArray
     * only on success.
     */
    private static DDataBuffer mFormulaStream = new DDataBuffer();
    /**
     * Unescaped text of the latest string constant. parseString fills it and addOperandToStream
     * reads it right after the token is found, before any later token can overwrite it.
     */
    private static StringBuffer mStringTokenContents = new StringBuffer();

    /** local helper variables */
    private static TokenTips mLocalTokenTips = new TokenTips();
    /**
     * Scratch cells that parseCellRef and parseCellArea fill; parseRefOrArea then copies them into
     * the token's value bytes.
     */
    private static CellRef mLocalFirstCell = new CellRef();
    private static CellRef mLocalLastCell = new CellRef();
    /**
     * Scratch objects used by getCellAutoFormat to read the referenced cell and its format.
     */
    private static CellFormat mLocalCellFormat = new CellFormat();
    private static Cell mLocalCell = new Cell();
    /**
     * Upper-cased copy of a token for matching functions, booleans and errors. getToken rejects
     * tokens longer than 257 characters, so the copy always fits in these 260 slots.
     */
    private static char mLocalUpperBuffer[] = new char[260];
    /**
     * Builder reused by getSheetName.
     */
    private static StringBuffer mLocalNameBuilder = new StringBuffer();

    // **************************************************************************
    // Formula Parsing Methods 
    // **************************************************************************

    public static boolean parseFormula(FormulaDataProvider dataProvider,
        StringBuffer formulaString, CellRef baseCoord, CellParseResult result) {
        // inputPos starts at 1, so the character at index 0 of formulaString is never tokenized. i
        // is the index of the stack top; it starts at -1 so that the BOS lands in slot 0.
        int i = -1, inputPos = 1, formulaStringLen;
        int prevFunctionParenCount = 0;
        // Kept one less than the length, so after the check below the slot at i+1 always exists.
        int stackCapacity = mTokenStack.length - 1;
        ParseToken token;

        // Starts each parse as supported and with an empty stream; earlier parses leave both
        // behind.
        mFormulaIsSupported = true;
        mFormulaStream.setLength(0);

        /* copy formula to a char array */
        formulaStringLen = formulaString.length();

        // The buffer is reused unless this formula is longer. Only the first formulaStringLen
        // characters are ever read, so leftovers from a longer earlier formula are never seen.
        if (formulaStringLen > mFormulaString.length) {
            mFormulaString = new char[formulaStringLen];
        }

        formulaString.getChars(0, formulaStringLen, mFormulaString, 0);

        /* the stack starts out with a BOS token, which is used later on during compression */
        mTokenStack[++i].type = ParseToken.TYPE_BOS;

        /* perform the parsing */
        do {
            // expand the size of the stack if necessary
            if (i >= stackCapacity) {
                mTokenStack = expandTokenStack(mTokenStack);
                stackCapacity = mTokenStack.length - 1;
            }

            /* get the next token */
            i++;
            // The slot just past the top is reused for the next token, and getToken resets it
            // first. The previous token's type decides between unary and binary plus or minus, and
            // whether whitespace becomes an intersection.
            token = mTokenStack[i];
            inputPos = getToken(token, mStringTokenContents, 
                mFormulaString, inputPos, formulaStringLen, baseCoord, 
                dataProvider, prevFunctionParenCount, mTokenStack[i - 1].type);

            if (token.type != ParseToken.TYPE_ERROR) {
                if (token.type == ParseToken.TYPE_OPERAND) {
                    // Operands are written as soon as they are read, and operators and calls
                    // follow when they are reduced; this gives postfix order.
                    addOperandToStream(token, mStringTokenContents, mFormulaStream);
                }

                /* try to do some compression */
                i = applyCompressionRules(mTokenStack, i, mFormulaStream);
                token = mTokenStack[i];
                // A function starts its own paren count at zero, so its opening paren makes the
                // count 1, and only separators at that depth divide arguments. Other tokens pass
                // their count on. A call reduced to an operand keeps the count it was read with,
                // which restores the outer depth. Example: in SUM(1,2) the comma sees count 1 and
                // separates arguments; in SUM((1,2)) it sees 2 and becomes a union or an error.
                if (token.type == ParseToken.TYPE_FUNCTION) {
                    prevFunctionParenCount = 0;
                } else {
                    prevFunctionParenCount = token.functionParenCount;
                }
            }
        } while (token.type != ParseToken.TYPE_ERROR && token.type != ParseToken.TYPE_EOS);

        // The cell type and value are reset to blank and zero on both success and failure.
        result.cellType = Cell.VALUE_TYPE_BLANK;
        result.cellValue = 0;
        result.supported = mFormulaIsSupported;
        if (token.type == ParseToken.TYPE_ERROR) {
            // On failure the error token's subType is one of the ERROR_TYPE_ codes. An end
            // position of zero is replaced by the formula length, so the reported range runs to
            // the end of the formula.
            result.formulaError = token.subType;
            result.formulaErrorStart = token.startPos;
            result.formulaErrorEnd =
                (token.endPos > 0) ? token.endPos : formulaStringLen;
            result.formulaBytes = null;
        } else {
            result.formulaBytes = mFormulaStream.toArray();
            // Success requires the stack to be BOS, root operand, EOS, so slot i-1 is the root
            // operand; its auto format, if any, is reported.
            result.formatString = mTokenStack[i-1].autoFormat;
        }

        return token.type != ParseToken.TYPE_ERROR;
    }

    /**
     * Returns a stack twice as long, or 16 slots when the old one is empty. It keeps the existing
     * token objects at their indexes and fills each new slot with a fresh token, so no slot is
     * ever null.
     */
    private static ParseToken[] expandTokenStack(ParseToken[] tokenStack) {
        int newSize;

        /* get a new token stack that's twice as big as the current one  */

        if (tokenStack.length == 0) {
            newSize = 16;
        } else {
            newSize = tokenStack.length * 2;
        }
        ParseToken[] newStack = new ParseToken[newSize];
        System.arraycopy(tokenStack, 0, newStack, 0, tokenStack.length);

        /* populate the new elements with ParseToken objects */
        for (int i = tokenStack.length; i < newSize; i++) {
            newStack[i] = new ParseToken();
        }

        return newStack;
    }

    /**
     * Reads one token starting at pos into token and returns the position just after it, which is
     * where the next call starts. Operators and parentheses are decided from one or two characters
     * here; longer tokens go to identifyComplexToken, with up to three retries that cut the token
     * shorter.
     */
    private static int getToken(ParseToken token, StringBuffer stringTokenContents, char formulaString[],
        int pos, int endPos, CellRef baseCoord, FormulaDataProvider dataProvider,
        int functionParenCount, int prevTokenType) {

        /* reset token, and set start position */
        token.reset();
        // startPos is moved past whitespace below, while pos stays at the start of the whitespace;
        // the intersection rule at the end relies on that.
        token.startPos = pos;
        token.functionParenCount = functionParenCount;

        /* skip any preceding whitespace */
        if (token.startPos < endPos) {
            // Guarded because skipPrecedingWhiteSpace reads formulaString[startPos] before its
            // first bound check.
            skipPrecedingWhiteSpace(token, formulaString, endPos);
        }

        /* if we are at the end of the string, then the token is an EOS */
        if (token.startPos == endPos) {
            // The end of the text gives a zero-width EOS token. The reductions act on it, and it
            // stops the main loop.
            token.type = ParseToken.TYPE_EOS;
            token.endPos = token.startPos;
            return token.endPos;

            /* otherwise, we have something between here and endPos - find where it ends */
        } else {
            // findComplexTokenEnd returns startPos itself when the first character already ends a
            // token, which marks a one- or two-character operator or parenthesis.
            token.endPos = findComplexTokenEnd(formulaString, token.startPos, endPos, mLocalTokenTips);

            /* if the token doesn't start with a letter, or isn't a quoted string, then it must be an 
             * operator or a parentheses */
            if (token.endPos == token.startPos) {

                char ch = formulaString[token.startPos];
                // Every operator takes at least one character; >=, <= and <> add one more below.
                token.endPos++;

                if (ch == Locale.argumentSeparator) {
                    // Only a separator at depth 1 inside a function's own parentheses divides
                    // arguments. Anywhere else it is the union operator, which only a translation
                    // provider accepts, marking the formula unsupported; for other providers it is
                    // an error.
                    if (functionParenCount == 1) {
                        token.type = ParseToken.TYPE_ARGUMENT_SEPARATOR;
                    } else if (dataProvider.isTranslationDataProvider()) {
                        mFormulaIsSupported = false;
                        token.type = ParseToken.TYPE_OPERATOR;
                        token.subType = XLS_PTG_UNION;
                    } else {
                        token.type = ParseToken.TYPE_ERROR;
                        token.subType = ERROR_TYPE_UNION_OPERATOR;
                    }
                } else {
                    token.type = ParseToken.TYPE_OPERATOR;

                    switch (ch) {
                        case '(':
                            token.type = ParseToken.TYPE_LEFT_PAREN;
                            // Each paren records the new depth, and the following tokens inherit
                            // it through parseFormula.
                            token.functionParenCount++;
                        break;
                        case ')':
                            // A closing paren at depth 0 has nothing to close, so it becomes an
                            // error instead of making the count negative.
                            if (token.functionParenCount > 0) {
                                token.type = ParseToken.TYPE_RIGHT_PAREN;
                                token.functionParenCount--;
                            } else {
                                token.type = ParseToken.TYPE_ERROR;
                                token.subType = ERROR_TYPE_TOO_MANY_PARENS;
                            }
                        break;

                        /* binary plus/minus after an operand, unary otherwise */
                        case '+':
                            // Binary only right after an operand. Example: in 1+2 the plus is ADD;
                            // at the start of a formula, or after "(" or another operator as in
                            // 1*+2, it is UPLUS.
                            token.subType = (prevTokenType == ParseToken.TYPE_OPERAND) 
                                ? XLS_PTG_ADD : XLS_PTG_UPLUS;
                        break;
                        case '-':
                            token.subType = (prevTokenType == ParseToken.TYPE_OPERAND) 
                                ? XLS_PTG_SUB : XLS_PTG_UMINUS;
                        break;
                        case '*':
                            token.subType = XLS_PTG_MUL;
                        break;
                        case '/':
                            token.subType = XLS_PTG_DIV;
                        break;
                        case '^':
                            token.subType = XLS_PTG_POWER;
                        break;
                        case '&':
                            token.subType = XLS_PTG_CONCAT;
                        break;
                        case '=':
                            token.subType = XLS_PTG_EQ;
                        break;
                        case '>':
                            // Looks one character ahead, within endPos, for the two-character
                            // forms.
                            if (token.endPos < endPos && formulaString[token.endPos] == '=') {
                                token.subType = XLS_PTG_GE;
                                token.endPos++;
                            } else {
                                token.subType = XLS_PTG_GT;
                            }
                        break;
                        case '<':
                            if (token.endPos < endPos && formulaString[token.endPos] == '>') {
                                token.subType = XLS_PTG_NE;
                                token.endPos++;
                            } else if (token.endPos < endPos && formulaString[token.endPos] == '=') {
                                token.subType = XLS_PTG_LE;
                                token.endPos++;
                            } else {
                                token.subType = XLS_PTG_LT;
                            }
                        break;
                        case ':':
                            // A colon only reaches here when it starts a token, such as after ")"
                            // or at the cut point of a retried area. findComplexTokenEnd keeps
                            // colons that sit inside a token.
                            token.subType = XLS_PTG_RANGE_COLON;
                        break;
                        case '%':
                            token.subType = XLS_PTG_PERCENT;
                        break;

                        /* unsupported array range character */
                        case '{':
                        // Array constants are refused as soon as a brace is seen.
                        case '}':
                            token.type = ParseToken.TYPE_ERROR;
                            token.subType = ERROR_TYPE_ARRAYS;
                        break;

                        /* unsupported operator */
                        default:
                            token.type = ParseToken.TYPE_ERROR;
                            token.subType = ERROR_TYPE_GENERAL;
                        break;
                    }
                }

                /* otherwise, we have a complex token */
            } else {
                // Longer tokens are refused before identifyComplexToken upper-cases them into the
                // 260-slot mLocalUpperBuffer.
                if ((token.endPos - token.startPos) > 257) {
                    token.type = ParseToken.TYPE_ERROR;
                    token.subType = ERROR_TYPE_GENERAL;
                    return token.endPos;
                }
                identifyComplexToken(token, stringTokenContents, formulaString, endPos, baseCoord, 
                    dataProvider, mLocalTokenTips);

                /* if we couldn't make sense of the token it may have had a colon in it; so back up
                 * to the first colon and try again */
                if (token.type == ParseToken.TYPE_ERROR && mLocalTokenTips.areaColonPos != -1) {
                    // Example: "A1:Name" fails as an area, so it is cut back to "A1". The colon is
                    // then read as the range operator and "Name" as the next token. Clearing
                    // areaColonPos makes the second attempt treat the text as a single reference.
                    token.endPos = mLocalTokenTips.areaColonPos;
                    mLocalTokenTips.areaColonPos = -1;
                    identifyComplexToken(token, stringTokenContents, formulaString, endPos, 
                        baseCoord, dataProvider, mLocalTokenTips);
                }

                /* if we still couldn't make sense of the token it may have had a sheet range colon
                 * in it; so back up to that colon and try again */
                if (token.type == ParseToken.TYPE_ERROR && mLocalTokenTips.sheetColonPos != -1) {
                    // Cutting at a sheet-range colon also clears the bang, so the part before the
                    // colon is tried alone as a reference or name, and the colon becomes the next
                    // token.
                    token.endPos = mLocalTokenTips.sheetColonPos;
                    mLocalTokenTips.sheetColonPos = -1;
                    mLocalTokenTips.bangPos = -1;
                    identifyComplexToken(token, stringTokenContents, formulaString, endPos, 
                        baseCoord, dataProvider, mLocalTokenTips);
                }

                /* if we still couldn't make sense of the token it may have had an sci-not sign in
                 * it; so back up to the sign * try again */
                if (token.type == ParseToken.TYPE_ERROR && mLocalTokenTips.sciNotSignPos != -1) {
                    // Example: "PRICE-1" was kept whole because the minus follows an E, as in an
                    // exponent. When that fails, "PRICE" is tried alone and the minus is read next
                    // as an operator.
                    token.endPos = mLocalTokenTips.sciNotSignPos;
                    mLocalTokenTips.sciNotSignPos = -1;
                    identifyComplexToken(token, stringTokenContents, formulaString, endPos, 
                        baseCoord, dataProvider, mLocalTokenTips);
                }
            }

            /* if necessary, convert intersection operator */
            if (prevTokenType == ParseToken.TYPE_OPERAND && token.hasPrecedingSpace() && 
                (token.type == ParseToken.TYPE_FUNCTION 
                || token.type == ParseToken.TYPE_LEFT_PAREN 
                || token.type == ParseToken.TYPE_OPERAND)) {

                // An operand followed by whitespace and then a function, "(" or another operand
                // means the whitespace is the intersection operator. The token is replaced by a
                // one-character operator at pos, the first whitespace character, and returning
                // pos+1 makes the next call read the same text again. Example: in "A1 B1" the
                // space becomes operator 15, and the next call returns B1 with no preceding space.
                token.reset();
                token.type = ParseToken.TYPE_OPERATOR;
                token.subType = 15; // intersection
                token.startPos = pos;
                token.endPos = pos + 1;
                token.functionParenCount = functionParenCount;
            }
        }

        return token.endPos;

    }

    /**
     * Advances token.startPos past spaces, line feeds and carriage returns, counting spaces and
     * line feeds; carriage returns are skipped without being counted. It stops at endPos, so
     * getToken can then report EOS.
     */
    private static void skipPrecedingWhiteSpace(ParseToken token, char formulaString[], int endPos) {
        char ch;

        ch = formulaString[token.startPos];
        while (ch == ' ' || ch == '\n' || ch == '\r') {
            if (ch == ' ') {
                token.spaceCount += 1;
            } else if (ch == '\n') {
                token.enterCount += 1;
            }

            if (++token.startPos >= endPos) {
                break;
            }

            ch = formulaString[token.startPos];
        }
    }

    /**
     * Scans from pos to the end of an operand, function name or quoted string. Along the way it
     * records in tokenTips where the bang, the colons, the brackets and an exponent sign lie, for
     * the parsers and for getToken's retries. It returns pos unchanged when the first character
     * ends a token.
     */
    private static int findComplexTokenEnd(char formulaString[], int pos, int endPos,
        TokenTips tokenTips) {
        int startPos;
        boolean foundEnd = false;
        boolean isStringConstant = false;
        boolean inQuotedSheetName = false;
        char ch;

        startPos = pos;
        tokenTips.reset();

        ch = formulaString[pos];
        // A leading double quote starts a string constant; a leading single quote starts a quoted
        // sheet name. Either way the opening quote is stepped over.
        if (ch == '"') {
            isStringConstant = true;
            pos++;
        } else if (ch == '\'') {
            inQuotedSheetName = true;
            pos++;
        }

        while (pos < endPos) {
            ch = formulaString[pos];

            /* if we are starting with a quote, then eat characters until we find another quote */
            if (isStringConstant) {
                // Returns just past the closing quote. When that quote is followed by another
                // quote, the pair is taken as one escaped quote and the scan goes on.
                if (ch == '"') {
                    pos++;
                    /* two double quotes in a row stand for one quote character */
                    if (pos >= endPos - 1 || formulaString[pos] != '"') {
                        return pos;
                    }
                }

                /* if we are starting with a single quote, then eat characters until we find another
                 * quote; if we find two single quotes in a row, then they are converted to single
                 * quotes */
            } else if (inQuotedSheetName) {
                // A doubled single quote is stepped over as one escaped quote. A lone one closes
                // the name, and the scan continues unquoted, so "'My Sheet'!A1" stays a single
                // token.
                if (ch == '\'') {
                    /* convert two single quotes to one single quote */
                    if (pos < endPos - 2 && formulaString[pos + 1] == '\'') {
                        pos++;
                    } else {
                        inQuotedSheetName = false;
                    }
                } else if (ch == ':') {
                    // Inside quotes, colons and brackets are only recorded. Such a colon is
                    // treated as a sheet-range colon.
                    tokenTips.sheetColonPos = pos;
                } else if (ch == '[') {
                    tokenTips.bracketStartPos = pos;
                } else if (ch == ']') {
                    tokenTips.bracketEndPos = pos;
                }
                /* otherwise, look for invalid characters */
            } else {
                // The argument separator always ends an unquoted token; getToken decides whether
                // it divides arguments.
                if (ch == Locale.argumentSeparator) {
                    return pos;
                }
                switch (ch) {
                    case '>':
                    case '(':
                    case '{':
                    case '}':
                    case ')':
                    case '<':
                    case '=':
                    case '%':
                    case '&':
                    case '^':
                    case '*':
                    case ' ':
                    case '\n':
                        foundEnd = true;
                        break;

                    case '/':
                        // A slash ends the token unless it belongs to one of the two error names
                        // that contain one.
                        if (!isSlashError(formulaString, startPos, pos, endPos)) {
                            foundEnd = true;
                        }
                        break;

                    case '!':
                        // Only the first bang counts. A colon seen before it separated sheet names
                        // rather than cells, so it moves to sheetColonPos. Example: in
                        // "Sheet1:Sheet3!A1:B2" the colon at index 6 becomes sheetColonPos, the
                        // bang is at 13, and the colon at 16 becomes areaColonPos.
                        if (tokenTips.bangPos == -1) {
                            tokenTips.bangPos = pos;
                            if (tokenTips.areaColonPos != -1) {
                                tokenTips.sheetColonPos = tokenTips.areaColonPos;
                                tokenTips.areaColonPos = -1;
                            }
                        }
                        break;

                    case ':':
                        // The first colon after the token's start is kept as an area colon. A
                        // second colon, or one at the very start, ends the token.
                        if (tokenTips.areaColonPos == -1 && pos > startPos) {
                            tokenTips.areaColonPos = pos;
                        } else {
                            foundEnd = true;
                        }
                        break;

                    case '[':
                        // Brackets may hold an external book index, which parseSheetNames and
                        // parseName read.
                        tokenTips.bracketStartPos = pos;
                        break;

                    case ']':
                        tokenTips.bracketEndPos = pos;
                        break;

                    case '-':
                    case '+':
                        // A sign right after E or e may belong to an exponent, as in 1E+5, so one
                        // such sign is kept inside the token. Any other sign ends it.
                        if (tokenTips.sciNotSignPos == -1 && pos > startPos &&
                            (formulaString[pos - 1] == 'E' || formulaString[pos - 1] == 'e')) {
                            tokenTips.sciNotSignPos = pos;
                        } else {
                            foundEnd = true;
                        }
                        break;
                }
                if (foundEnd) {
                    return pos;
                }
            }
            pos++;
        }
        return pos;
    }

    /**
     * Tells whether the slash at slashPos belongs to the locale's DIV0 or NA error name starting
     * at startPos. The slash must sit at the same offset as in that name, and the characters,
     * upper-cased, must spell the whole name. The name is only compared when it fits before
     * maxPos.
     */
    private static boolean isSlashError(char formulaString[], int startPos, int slashPos, int maxPos) {
        boolean isSlashError = false;

        if (formulaString[startPos] == '#') {
            if ((slashPos - startPos) == Locale.errorNames[Locale.ERROR_STR_DIV0].indexOf('/')) {
                String divError = Locale.errorNames[Locale.ERROR_STR_DIV0];
                int errorLen = divError.length();
                if (startPos + errorLen <= maxPos) {
                    char upperString[] = new char[errorLen];
                    toUpper(formulaString, startPos, errorLen, upperString);
                    if (strEquals(upperString, 0, errorLen, divError)) {
                        isSlashError = true;
                    }
                }
            }

            if ((slashPos - startPos) == Locale.errorNames[Locale.ERROR_STR_NA].indexOf('/')) {
                String naError = Locale.errorNames[Locale.ERROR_STR_NA];
                int errorLen = naError.length();
                if (startPos + errorLen <= maxPos) {
                    char upperString[] = new char[errorLen];
                    toUpper(formulaString, startPos, errorLen, upperString);
                    if (strEquals(upperString, 0, errorLen, naError)) {
                        isSlashError = true;
                    }
                }
            }
        }

        return isSlashError;
    }

    /**
     * Classifies the text from token.startPos to token.endPos. Text directly followed by "(" can
     * only be a function, and no other parser is tried for it. Otherwise the parsers run in a
     * fixed order, and the first that accepts sets the token's type, subType and value. Numbers
     * and references come before defined names, so "A1" is never looked up as a name. A parser
     * that fails may leave fields set; a later parser or the final error assignment overwrites
     * them.
     */
    private static void identifyComplexToken(ParseToken token, StringBuffer stringTokenContents, 
        char formulaString[], int endPos, CellRef baseCoord, FormulaDataProvider dataProvider,
        TokenTips tokenTips) {

        boolean parseOK;
        int upperStringLen;

        /* test whether token is a function */
        if (token.endPos < endPos &&
            formulaString[token.endPos] == '(') {
            upperStringLen = token.endPos - token.startPos;
            toUpper(formulaString, token.startPos, upperStringLen, mLocalUpperBuffer);
            parseOK = parseFunction(dataProvider, token, mLocalUpperBuffer, upperStringLen);
            if (parseOK) {
                return;
            }
        } else {
            /* test whether token is a number */
            parseOK = parseNumber(token, formulaString);
            if (parseOK) {
                return;
            }

            /* test whether token is a string constant */
            parseOK = parseString(token, stringTokenContents, formulaString);
            if (parseOK) {
                return;
            }

            /* test if token is a cell or area ref */
            parseOK = parseRefOrArea(token, formulaString, baseCoord, dataProvider, tokenTips);
            if (parseOK) {
                return;
            }

            /* test if token is a boolean constant */
            upperStringLen = token.endPos - token.startPos;
            toUpper(formulaString, token.startPos, upperStringLen, mLocalUpperBuffer);
            parseOK = parseBoolean(token, mLocalUpperBuffer, upperStringLen);
            if (parseOK) {
                return;
            }

            /* test if token is an error constant */
            parseOK = parseError(token, mLocalUpperBuffer, upperStringLen);
            if (parseOK) {
                return;
            }

            /* test if token is a 3d area with a ref error for the cell or area name? */
            parseOK = parse3DRefError(token, mLocalUpperBuffer, upperStringLen, formulaString, 
                dataProvider, tokenTips);
            if (parseOK) {
                return;
            }

            /* test if token is a defined name */
            parseOK = parseName(token, formulaString, token.startPos, token.endPos, dataProvider, 
                tokenTips, baseCoord);
            if (parseOK) {
                return;
            }
        }

        /* if we've made it this far, then we couldn't identify the token */
        token.type = ParseToken.TYPE_ERROR;
        token.subType = ERROR_TYPE_GENERAL;
    }

    /**
     * Accepts the token as a number when its first character is between '-' and '9' and
     * CellParser.parseDouble accepts the whole text. Whole numbers from 0 up to 0xFFFE become a
     * 2-byte big-endian integer operand (30); any other value becomes an 8-byte big-endian double
     * (31). Example: "42" gives bytes 00 2A, while "1.5" and "70000" are stored as doubles. A
     * NumberFormatException just means the token is not a number.
     */
    private static boolean parseNumber(ParseToken token, char formulaString[]) {
        boolean isNumber = false;

        char firstChar = formulaString[token.startPos];

        try {
            if (firstChar >= '-' && firstChar <= '9') {
                String tokenString = new String(formulaString, token.startPos, token.endPos - token.startPos);
                double doubleValue = CellParser.parseDouble(tokenString);
                token.type = ParseToken.TYPE_OPERAND;
                int intValue;
                if (doubleValue >= 0 && doubleValue < 0xFFFF && (intValue=(int)doubleValue) == doubleValue) {
                    token.subType = 30; // integer
                    MemUtils.writeShortBE(intValue, token.value, 0);
                    token.valueLen = 2;
                } else {
                    token.subType = 31; // double
                    MemUtils.writeLongBE(Double.doubleToLongBits(doubleValue), token.value, 0);
                    token.valueLen = 8;
                }
                isNumber = true;
            }
        } catch (NumberFormatException ex) {
            // invalid number format, ignore
        }

        return isNumber;
    }

    /**
     * Accepts a token enclosed in double quotes and copies its inner text into contents, reducing
     * each doubled quote to one. A lone quote inside the text rejects the token. Example: "a""b"
     * yields a"b. The text itself goes to the stream later, in addOperandToStream.
     */
    private static boolean parseString(ParseToken token, StringBuffer contents, char formulaString[]) {
        boolean isString = false;

        if (token.endPos - token.startPos >= 2 && formulaString[token.startPos] == '"' &&
            formulaString[token.endPos - 1] == '"') {

            isString = true;
            contents.setLength(0);

            /* skip the quotes turn each double-quote to a single quote */
            int i = token.startPos + 1;
            while (i < token.endPos - 1) {
                char ch = formulaString[i];
                contents.append(ch);
                if (ch == '"') {
                    if (i + 1 < token.endPos - 1 && formulaString[i + 1] == '"') {
                        i++;
                    } else {
                        isString = false;
                        break;
                    }
                }
                i++;
            }
        }
        if (isString) {
            token.type = ParseToken.TYPE_OPERAND;
            token.subType = 23; // string
        }
        return isString;
    }

    /**
     * Reads a cell or area reference, with an optional sheet prefix, into the token's value bytes,
     * all big-endian. A 3-D form starts with a 2-byte extern sheet index; each cell then takes a
     * flags byte, a 4-byte row and a 4-byte column. Codes 36 and 37 mark a plain ref and area, 58
     * and 59 the prefixed ones. A 3-D area uses 20 of the 22 value bytes.
     */
    private static boolean parseRefOrArea(ParseToken token, char formulaString[], CellRef baseCoord, FormulaDataProvider dataProvider, TokenTips tokenTips) {
        int pos = token.startPos;
        boolean isRef = false, isArea = false;
        boolean is3DRef = false;

        /* does the name have a sheet name specifier? (eg: "sheet1:sheet3!A1:B3") */
        boolean parseRef;
        int sheetRefIndex = -1;
        // bangPos is an absolute index into the formula, and -1 means the token has no sheet
        // prefix.
        if (tokenTips.bangPos > 0) {
            // If the sheets can't be resolved, parseRef is false, and the retries in getToken or
            // parseName get their turn.
            sheetRefIndex = parseSheetNames(formulaString, pos, tokenTips, dataProvider);
            parseRef = (sheetRefIndex != -1);
            is3DRef = parseRef;
            pos = tokenTips.bangPos + 1;
        } else if (tokenTips.bangPos == -1) {
            parseRef = true;
        } else {
            parseRef = false;
        }

        // Requires text after the bang; otherwise there is no cell part to parse.
        if (parseRef && pos < token.endPos) {
            if (tokenTips.areaColonPos == -1) {
                isRef = parseCellRef(formulaString, pos, token.endPos, baseCoord, mLocalFirstCell);
            } else {
                isArea = parseCellArea(formulaString, pos, tokenTips.areaColonPos, token.endPos, baseCoord, mLocalFirstCell,
                    mLocalLastCell);
            }

            if (isRef || isArea) {
                token.type = ParseToken.TYPE_OPERAND;
                token.subType = (is3DRef)
                    ? (isRef ? 58 : 59) : (isRef ? 36 : 37);

                token.valueLen = 0;
                if (is3DRef) {
                    MemUtils.writeShortBE(sheetRefIndex, token.value, token.valueLen);
                    token.valueLen += 2;
                }
                MemUtils.writeByte(mLocalFirstCell.flags, token.value, token.valueLen); 
                token.valueLen += 1;
                MemUtils.writeIntBE(mLocalFirstCell.row, token.value, token.valueLen);
                token.valueLen += 4;
                MemUtils.writeIntBE(mLocalFirstCell.col, token.value, token.valueLen);
                token.valueLen += 4;

                if (isArea) {
                    MemUtils.writeByte(mLocalLastCell.flags, token.value, token.valueLen);
                    token.valueLen += 1;
                    MemUtils.writeIntBE(mLocalLastCell.row, token.value, token.valueLen);
                    token.valueLen += 4;
                    MemUtils.writeIntBE(mLocalLastCell.col, token.value, token.valueLen);
                    token.valueLen += 4;
                }
                if (!dataProvider.isTranslationDataProvider()) {
                    // Only a full DataProvider can read cell formats, so translation providers get
                    // no auto format.
                    token.autoFormat = getCellAutoFormat((DataProvider)dataProvider, sheetRefIndex, mLocalFirstCell, baseCoord);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the sheet part before the bang to an extern sheet index, or -1. It may be one sheet
     * name or a first:last range, optionally after a [n] external book index that only a
     * translation provider reads. Both sheets must exist and both must be worksheets. A nonzero
     * book index marks the formula unsupported.
     */
    private static int parseSheetNames(char[] formulaString, int startPos, TokenTips tokenTips,
        FormulaDataProvider dataProvider) {
        int sheet1, sheet2;
        int supbookIndex = -1;
        int returnValue = -1;

        int endPos = tokenTips.bangPos;
        int colonPos = tokenTips.sheetColonPos;
        if (tokenTips.bracketStartPos != -1 && tokenTips.bracketEndPos != -1 && 
            dataProvider.isTranslationDataProvider()) {
            try {
                supbookIndex = Integer.parseInt(new String(formulaString, tokenTips.bracketStartPos + 1,
                    tokenTips.bracketEndPos - (tokenTips.bracketStartPos + 1)));

                if (supbookIndex != 0) {
                    mFormulaIsSupported = false;
                }
            } catch (NumberFormatException ex) {
                // A bracket that doesn't hold a number means this can't be a sheet prefix.
                return returnValue;
            }

            // The sheet name starts after "]".
            startPos = tokenTips.bracketEndPos + 1;
        }

        /* first, parse the start of the sheet name - if we can't find it then the sheetName isn't
         * valid */
        String sheetName = getSheetName(formulaString, startPos, ((colonPos == -1) ? endPos : colonPos));
        sheet1 = dataProvider.findSheetByName(sheetName, supbookIndex);

        /* if the user specified a range (eg sheet1:sheet3) then figure out what the end of the range
         * means; if we haven't found sheet2 then we can't parse formula; however, we fail silently so we
         * have multiple shots at finding the token */
        sheet2 = (colonPos != -1) ? dataProvider.findSheetByName(getSheetName(formulaString,
            (colonPos + 1), endPos), supbookIndex) : sheet1;

        if (sheet1 != -1 && sheet2 != -1) {
            if (dataProvider.getSheetType(sheet1) == XLS_BOF_WORKSHEET &&
                dataProvider.getSheetType(sheet2) == XLS_BOF_WORKSHEET) {
                // The smaller index is passed first whichever way the range was written, so
                // "Sheet3:Sheet1" and "Sheet1:Sheet3" produce the same call.
                if (sheet2 >= sheet1) {
                    int temp = sheet2;
                    sheet2 = sheet1;
                    sheet1 = temp;
                }
                returnValue = dataProvider.getExternSheetIndex(sheet2, sheet1, supbookIndex);
            }
        }
        return returnValue;
    }

    /**
     * Returns the text from startPos to endPos with one enclosing pair of single quotes dropped
     * and each doubled quote turned into one. Example: 'Q1''s' yields Q1's.
     */
    private static String getSheetName(char formulaString[], int startPos, int endPos) {
        if (formulaString[startPos] == '\'') {
            startPos++;
        }

        if (formulaString[endPos - 1] == '\'') {
            endPos--;
        }

        mLocalNameBuilder.setLength(0);
        for (int i = startPos; i < endPos; i++) {
            char ch = formulaString[i];
            mLocalNameBuilder.append(ch);

            /* if we encounter two single quotes, then replace them with one single quote */
            if (ch == '\'' && i+1 < endPos && formulaString[i+1] == '\'') {
                i++;
            }
        }

        return mLocalNameBuilder.toString();
    }

    /**
     * Parse the cell reference.
     */
    public static boolean parseCellRef(char[] formulaString, int startPos, int endPos,
        CellRef baseCoord, CellRef cellRef) {
        int numCharsParsed = 0;

        /* initialize error value */
        cellRef.row = Integer.MAX_VALUE;
        cellRef.col = Integer.MAX_VALUE;
        cellRef.flags = 0;

        // parse the column
        numCharsParsed += parseColumn(formulaString, startPos, endPos, baseCoord, cellRef);

        // parse the row following the column
        numCharsParsed += parseRow(formulaString, startPos + numCharsParsed, endPos, baseCoord,
            cellRef);

        /* if the entire name wasn't parsed, then it isn't valid */
        if (numCharsParsed != (endPos - startPos)) {
            cellRef.row = Integer.MAX_VALUE;
            cellRef.col = Integer.MAX_VALUE;
        }

        return (cellRef.row != Integer.MAX_VALUE) && (cellRef.col != Integer.MAX_VALUE);
    }

    /**
     * Reads an optional '$' and a run of letters as a base-26 column number. It stores the column,
     * as absolute with flag 0x1 or as an offset from baseCoord.col, and returns how many
     * characters it used, or 0 when the column is out of range. Example: "AB12" reads A as 1, then
     * 1*26+2=28, stops before '1', and stores index 27.
     */
    private static int parseColumn(char[] formulaString, int startPos, int endPos,
        CellRef baseCoord, CellRef cellRef) {
        int numCharsParsed = 0, ref = 0, curChar, i;
        boolean isAbsolute = false;

        if (endPos > startPos) {
            curChar = formulaString[startPos];
            if (curChar == '$') {
                isAbsolute = true;
                numCharsParsed++;
                startPos++;
            }

            /* letters are read until one is followed by a character below 'A' */
            i = startPos;
            while (i < endPos) {
                curChar = formulaString[i];
                if (curChar >= 'A' && curChar <= 'Z') {
                    numCharsParsed++;
                    ref = ref * 26 + (curChar - 'A' + 1);
                } else if (curChar >= 'a' && curChar <= 'z') {
                    numCharsParsed++;
                    ref = ref * 26 + (curChar - 'a' + 1);
                } else {
                    break;
                }
                i++;
                // The loop stops after any letter that is followed by a character below 'A', such
                // as a digit or '$'.
                if (i < formulaString.length && formulaString[i] < 'A') {
                    break;
                }
            }

            // With no letters, ref ends at -1, so text starting with a digit yields no column and
            // 0 characters, even after a '$'.
            ref--; // 0 based indexing
            if (ref < 0 || ref >= SheetToGoFile.MAX_COLUMN_COUNT) {
                numCharsParsed = 0;
            } else {
                if (isAbsolute) {
                    cellRef.col = ref;
                    cellRef.flags |= 0x1;
                } else {
                    // A relative column is stored as an offset. Example: from a formula in column
                    // index 2, column AB (27) is stored as 25.
                    cellRef.col = ref - baseCoord.col;
                    cellRef.flags &= ~(0x1);
                }
            }
        }

        return numCharsParsed;
    }

    /**
     * Parse the row starting from startPos.
     */
    private static int parseRow(char[] formulaString, int startPos, int endPos, CellRef baseCoord,
        CellRef cellRef) {
        int numCharsParsed = 0, ref = 0, curChar;
        boolean isAbsolute = false;

        if (endPos > startPos) {
            curChar = formulaString[startPos];
            if (curChar == '$') {
                isAbsolute = true;
                numCharsParsed++;
                startPos++;
            }

            // parse the row
            for (int i = startPos; i < endPos; i++) {
                curChar = formulaString[i];
                if (curChar >= '0' && curChar <= '9') {
                    ref = ref * 10 + (curChar - '0');
                    numCharsParsed++;
                } else {
                    break;
                }
            }

            // Example: "12" is stored as index 11. "0" or no digits give -1 and fail.
            ref--; // 0 based indexing
            if (ref < 0 || ref >= SheetToGoFile.MAX_ROW_COUNT) {
                numCharsParsed = 0;
            } else {
                if (isAbsolute) {
                    cellRef.row = ref;
                    cellRef.flags |= 0x2;
                } else {
                    cellRef.row = ref - baseCoord.row;
                    cellRef.flags &= ~(0x2);
                }
            }
        }

        return numCharsParsed;
    }

    /**
     * Parses both ends of first:last around colonPos and puts them in order with
     * normalizeCellArea. Pairs that give only columns or only rows are widened to whole columns or
     * rows. Example: "B:D" leaves both rows unset, so they become 0 and MAX_ROW_COUNT-1, marked
     * absolute; "2:5" likewise spans every column.
     */
    private static boolean parseCellArea(char[] formulaString, int startPos, int colonPos, int endPos, 
        CellRef baseCoord, CellRef firstCellRef, CellRef lastCellRef) {

        boolean firstRefParsed = parseCellRef(formulaString, startPos, colonPos, baseCoord, firstCellRef);
        boolean lastRefParsed = parseCellRef(formulaString, colonPos + 1, endPos, baseCoord, lastCellRef);

        // The ends are ordered before the column-only or row-only case is detected.
        normalizeCellArea(baseCoord, firstCellRef, lastCellRef);

        /* if one of the entries is a column, then force the area to span the entire column */
        if (!firstRefParsed && !lastRefParsed) {

            /* if we have two column ranges, then force them to span the entire column */
            if (firstCellRef.col != Integer.MAX_VALUE && lastCellRef.col != Integer.MAX_VALUE) {
                firstCellRef.row = 0;
                lastCellRef.row = SheetToGoFile.MAX_ROW_COUNT - 1;
                firstCellRef.flags |= 0x2;
                lastCellRef.flags |= 0x2;
                firstRefParsed = lastRefParsed = true;

                /* if we have two row ranges, then force them to span the entire row */
            } else if (firstCellRef.row != Integer.MAX_VALUE && lastCellRef.row != Integer.MAX_VALUE) {
                firstCellRef.col = 0;
                lastCellRef.col = SheetToGoFile.MAX_COLUMN_COUNT - 1;
                firstCellRef.flags |= 0x1;
                lastCellRef.flags |= 0x1;
                firstRefParsed = lastRefParsed = true;
            }
        }

        boolean isArea = firstRefParsed && lastRefParsed;

        return isArea;
    }

    /**
     * Puts the smaller row and the smaller column first. Positions are compared in absolute terms,
     * with relative parts shifted by baseCoord. Each swapped value is written back in the mode,
     * relative or absolute, of the end it came from. Example: from cell A1, B5:A2 becomes A2:B5,
     * with both ends still relative.
     */
    private static void normalizeCellArea(CellRef baseCoord, CellRef firstCellRef, CellRef lastCellRef) {
        int cell1Row, cell2Row, cell1Col, cell2Col;

        boolean cell1IsRowRelative = firstCellRef.rowRelative();
        boolean cell2IsRowRelative = lastCellRef.rowRelative();
        boolean cell1IsColRelative = firstCellRef.colRelative();
        boolean cell2IsColRelative = lastCellRef.colRelative();

        /* normalize area by swapping greatest and least rows and columns */
        cell1Row = (cell1IsRowRelative) 
            ? firstCellRef.row + baseCoord.row : firstCellRef.row;
        cell2Row = (cell2IsRowRelative) 
            ? lastCellRef.row + baseCoord.row : lastCellRef.row;
        cell1Col = (cell1IsColRelative)
        ? firstCellRef.col + baseCoord.col : firstCellRef.col;
        cell2Col = (cell2IsColRelative)
            ? lastCellRef.col + baseCoord.col : lastCellRef.col;

        if (cell1Row > cell2Row) {
            if (cell1IsRowRelative) {
                lastCellRef.row = cell1Row - baseCoord.row;
                lastCellRef.flags &= ~(0x2);
            } else {
                lastCellRef.row = cell1Row;
                lastCellRef.flags |= 0x2;
            }

            if (cell2IsRowRelative) {
                firstCellRef.row = cell2Row - baseCoord.row;
                firstCellRef.flags &= ~(0x2);
            } else {
                firstCellRef.row = cell2Row;
                firstCellRef.flags |= 0x2;
            }
        }

        if (cell1Col > cell2Col) {
            if (cell1IsColRelative) {
                lastCellRef.col = cell1Col - baseCoord.col;
                lastCellRef.flags &= ~(0x1);
            } else {
                lastCellRef.col = cell1Col;
                lastCellRef.flags |= 0x1;
            }

            if (cell2IsColRelative) {
                firstCellRef.col = cell2Col - baseCoord.col;
                firstCellRef.flags &= ~(0x1);
            } else {
                firstCellRef.col = cell2Col;
                firstCellRef.flags |= 0x1;
            }
        }
    }

    /**
     * Finds the number format of the referenced cell, on the formula's own sheet or on the first
     * sheet of the extern range. It returns that format unless it is pure General. Any exception
     * yields null, so a failed lookup only costs the auto format.
     */
    private static char[] getCellAutoFormat(DataProvider dataProvider, int externSheetIndex, CellRef cellRef, 
        CellRef formulaCellRef) {

        char[] autoFormat = null;

        try {
            int firstSheet;

            if (externSheetIndex == -1) {
                firstSheet = formulaCellRef.sheet;
            } else {
                firstSheet = dataProvider.getFirstExternSheet(externSheetIndex);
            }
            
            /* a relative reference is offset from the formula cell */
            int cellRefRow = cellRef.rowRelative() ? cellRef.row + formulaCellRef.row : cellRef.row;
            int cellRefCol = cellRef.colRelative() ? cellRef.col + formulaCellRef.col : cellRef.col;
            
            dataProvider.getCell(firstSheet, cellRefRow, cellRefCol, true, mLocalCell);
            dataProvider.getCellFormat(mLocalCell.formatIndex, mLocalCellFormat);
            char numberFormatString[] = dataProvider.getNumberFormat(mLocalCellFormat.numberFormatIndex);
            autoFormat = (CellDisplay.isPureGeneralFormat(numberFormatString)) ? null : numberFormatString;
        } catch (Throwable e) {
            // any failure leaves the cell without an auto format
        }

        return autoFormat;
    }

    /**
     * Matches an upper-cased name against Locale.functionNames. A translation provider
     * binary-searches FUNCTION_NAME_MAP and also accepts functions without a handler, clearing the
     * supported flag. Other providers scan ids 0 to 379 in order, accept only functions with a
     * handler, and attach a default currency, percent, date, time or date-time format to some of
     * them.
     */
    private static boolean parseFunction(FormulaDataProvider dataProvider, ParseToken token, char upperCaseTokenChars[], int charCount) {
        int low = FUNCTION_NAME_START;
        int high = FUNCTION_NAME_MAP.length - 1;
        int nameIndex = (low + high) / 2;
        int functionId = FUNCTION_NAME_MAP[nameIndex];
        int compare;

        if (dataProvider.isTranslationDataProvider()) {
            // binary search
            while (high >= low) {
                // strCompare orders by length first, so the search narrows on name length before
                // it compares characters.
                compare = strCompare(upperCaseTokenChars, charCount, Locale.functionNames[functionId]);
                if (compare == 0) {
                    if (FunctionUtilities.FUNCTION_DESCRIPTORS[functionId].handler == null) {
                        mFormulaIsSupported = false;
                    }
                    token.type = ParseToken.TYPE_FUNCTION;
                    token.subType = functionId;
                    return true;
                } else if (compare < 0) {
                    // subtract 1 because we're sure that this is not a match
                    high = nameIndex - 1;
                } else {
                    // add 1 because we're sure that this is not a match
                    low = nameIndex + 1;
                }
                nameIndex = (low + high) / 2;
                functionId = FUNCTION_NAME_MAP[nameIndex];
            }
        } else {
            // do a linear search
            for (functionId = 0; functionId < 380; functionId++) {
                if (FunctionUtilities.FUNCTION_DESCRIPTORS[functionId].handler != null &&
                    strCompare(upperCaseTokenChars, charCount, Locale.functionNames[functionId]) == 0) {

                    token.type = ParseToken.TYPE_FUNCTION;
                    token.subType = functionId;

                    /* functions whose result gets a default number format */
                    switch (functionId) {
                        case XLS_FUNCTION_NPV:
                        case XLS_FUNCTION_PV:
                        case XLS_FUNCTION_FV:
                        case XLS_FUNCTION_PMT:
                        case XLS_FUNCTION_SLN:
                        case XLS_FUNCTION_SYD:
                        case XLS_FUNCTION_DDB:
                            token.autoFormat = Locale.defaultFunctionCurrencyFormat;
                        break;
                        case XLS_FUNCTION_RATE:
                        case XLS_FUNCTION_IRR:
                            token.autoFormat = Locale.defaultFunctionPercentFormat;
                        break;
                        case XLS_FUNCTION_DATE:
                        case XLS_FUNCTION_TODAY:
                            token.autoFormat = Locale.defaultFunctionDateFormat;
                        break;
                        case XLS_FUNCTION_TIME:
                            token.autoFormat = Locale.defaultFunctionTimeFormat;
                        break;
                        case XLS_FUNCTION_NOW:
                            token.autoFormat = Locale.defaultFunctionDateTimeFormat;
                        break;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches the upper-cased token against the locale's true and false words and stores 1 or 0 in
     * a 1-byte boolean operand (29). The operand fields are set before matching; on failure they
     * stay set until a later parser or the final error overwrites them.
     */
    private static boolean parseBoolean(ParseToken token, char upperCaseTokenChars[], int charCount) {
        boolean parsed = true;
        token.type = ParseToken.TYPE_OPERAND;
        token.subType = 29; // boolean
        token.valueLen = 1;
        if (strEquals(upperCaseTokenChars, 0, charCount, Locale.trueString)) {
            token.value[0] = 1;
        } else if (strEquals(upperCaseTokenChars, 0, charCount, Locale.falseString)) {
            token.value[0] = 0;
        } else {
            parsed = false;
        }
        return parsed;
    }

    /**
     * Matches a token that starts with '#' against Locale.errorNames. It stores a 1-byte code
     * chosen by the name's position in that array. Names at positions above 6 are rejected. As in
     * parseBoolean, the operand fields are set before a match is found.
     */
    private static boolean parseError(ParseToken token, char upperCaseTokenChars[], int charCount) {
        boolean parsed;
        if (charCount < 1 || upperCaseTokenChars[0] != '#') {
            parsed = false;
        } else {
            parsed = false;
            token.type = ParseToken.TYPE_OPERAND;
            token.subType = 28; // error constant
            token.valueLen = 1;

            for (int i = 0; i < Locale.errorNames.length; i++) {

                /* test the error value against the error string constant */
                if (strEquals(upperCaseTokenChars, 0, charCount, Locale.errorNames[i])) {
                    parsed = true;
                    switch (i) {
                        case 0:
                            token.value[0] = 7;
                        break;
                        case 1:
                            token.value[0] = 42;
                        break;
                        case 2:
                            token.value[0] = 29;
                        break;
                        case 3:
                            token.value[0] = 0;
                        break;
                        case 4:
                            token.value[0] = 36;
                        break;
                        case 5:
                            token.value[0] = 23;
                        break;
                        case 6:
                            token.value[0] = 15;
                        break;
                        default:
                            parsed = false;
                        break;
                    }

                    break;
                }
            }
        }
        return parsed;
    }

    /**
     * Handles two forms of 3-D reference whose target is lost. With a translation provider, a
     * token that starts with the REF error name and has a cell or area after its bang becomes that
     * error constant (28 with byte 23). Otherwise, a known sheet prefix followed by exactly the
     * REF error name becomes a 3-D reference error (60), 11 bytes long, holding the extern sheet
     * index and zeroed flags, row and column.
     */
    private static boolean parse3DRefError(ParseToken token, char upperCaseTokenChars[], int charCount,
        char formulaString[], FormulaDataProvider dataProvider, TokenTips tokenTips) {

        boolean parsed = false;
        int pos;
        if (tokenTips.bangPos <= 0) {
            return false;
        }

        String refError = Locale.errorNames[Locale.ERROR_STR_REF];
        if (dataProvider.isTranslationDataProvider() &&
            charCount > refError.length() &&
            strEquals(upperCaseTokenChars, 0, refError.length(), refError)) {  // name starts with #REF!

            // Only the form of the cell part is checked here, so a fresh CellRef serves as the
            // base.
            CellRef dummyBaseCoord = new CellRef();
            if ((tokenTips.areaColonPos == -1 && parseCellRef(formulaString, tokenTips.bangPos + 1, token.endPos, dummyBaseCoord, mLocalFirstCell)) ||
                (tokenTips.areaColonPos != -1 && parseCellArea(formulaString, tokenTips.bangPos + 1, tokenTips.areaColonPos, token.endPos, dummyBaseCoord, mLocalFirstCell, mLocalLastCell))) {

                // a #REF! sheet followed by a cell or area becomes a #REF! error constant
                token.type = ParseToken.TYPE_OPERAND;
                token.subType = 28;
                token.valueLen = 1;
                token.value[0] = 23;
                parsed = true;
            }
        } else {
            int sheetRefIndex = parseSheetNames(formulaString, token.startPos, tokenTips, dataProvider);
            if (sheetRefIndex != -1) {        // starts with a valid sheet name
                // Converts the bang position to an offset within upperCaseTokenChars, which begins
                // at token.startPos.
                pos = tokenTips.bangPos + 1 - token.startPos;  // position of start of area or ref
                if (strEquals(upperCaseTokenChars, pos, charCount - pos, Locale.errorNames[Locale.ERROR_STR_REF])) {
                    token.type = ParseToken.TYPE_OPERAND;
                    token.subType = 60; // 3d reference error
                    token.valueLen = 11;
                    MemUtils.writeShortBE(sheetRefIndex, token.value, 0);
                    MemUtils.writeByte(0, token.value, 2);
                    MemUtils.writeIntBE(0, token.value, 3);
                    MemUtils.writeIntBE(0, token.value, 7);
                    parsed = true;
                }
            }
        }

        return parsed;
    }

    /**
     * Resolves a defined or external name. The name may have a sheet prefix and, for a translation
     * provider, a [n] book index. A plain name becomes a 2-byte name operand (35). A sheet- or
     * book-qualified one becomes an external name (57): a 2-byte extern sheet index followed by a
     * 2-byte name index. A translation provider accepts names that isDefinedNameSupported rejects
     * and clears the supported flag; other providers refuse them.
     */
    private static boolean parseName(ParseToken token, char formulaString[], int startPos, int endPos, 
        FormulaDataProvider dataProvider, TokenTips tokenTips, CellRef baseCoord) {
        int sheetIndex = baseCoord.sheet;
        boolean parsed = false;
        int nameIndex;
        int sheetRefIndex = -1;
        if (dataProvider.isTranslationDataProvider()) {
            if (tokenTips.bracketStartPos != -1 && tokenTips.bracketEndPos != -1 &&
                tokenTips.bangPos != -1) {
                try {
                    int supbookIndex = Integer.parseInt(new String(formulaString, 
                    tokenTips.bracketStartPos + 1, tokenTips.bracketEndPos - (tokenTips.bracketStartPos + 1)));
                    
                    // A nonzero book index refers to another book, so the name is looked up among
                    // its external names.
                    if (supbookIndex != 0) {
                        // the index is an actual supbook index, so look for the name among the external names
                        mFormulaIsSupported = false;
                        if (tokenTips.bangPos != tokenTips.bracketEndPos + 1){
                        	sheetIndex = dataProvider.findSheetByName(getSheetName(formulaString, 
                            tokenTips.bracketEndPos + 1, tokenTips.bangPos), supbookIndex);
                            sheetRefIndex = (sheetIndex == -1) 
                                ? -1 : dataProvider.getExternSheetIndex(sheetIndex, sheetIndex, supbookIndex);
                            
                        } else {
                        	//no sheet ref specified while using a supbookIndex
                        	sheetIndex = -1;
                        	sheetRefIndex = dataProvider.getExternSheetIndex(-2, -2, supbookIndex);                            
                        }
                        nameIndex = dataProvider.getExternNameIndex(new String(formulaString,
                            tokenTips.bangPos + 1, endPos - tokenTips.bangPos - 1), sheetIndex, supbookIndex);
                    } else {
                        // just look for the name in the workbook names
                        if (tokenTips.bangPos != tokenTips.bracketEndPos + 1){
                        	sheetIndex = dataProvider.findSheetByName(getSheetName(formulaString, 
                            tokenTips.bracketEndPos + 1, tokenTips.bangPos), -1);
                            sheetRefIndex = (sheetIndex == -1)
                                ? -1 : dataProvider.getExternSheetIndex(-2, -2, -1);
                        } else {
                        	//no sheet ref specified while using a supbookIndex
                        	sheetIndex = -1;
                        	sheetRefIndex = -1;
                        }

                        nameIndex = dataProvider.getDefinedNameIndex(new String(formulaString, 
                            tokenTips.bangPos + 1, endPos - tokenTips.bangPos - 1), sheetIndex);
                        if (nameIndex == -1) {
                            return false;
                        } else if (!dataProvider.isDefinedNameSupported(nameIndex)) {
                            mFormulaIsSupported = false;
                        }
                    }
                    token.type = ParseToken.TYPE_OPERAND;
                    token.subType = 57; // external name
                    MemUtils.writeShortBE(sheetRefIndex, token.value, 0);
                    MemUtils.writeShortBE(nameIndex, token.value, 2);
                    token.valueLen = 4;
                    parsed = true;
                } catch (NumberFormatException ex) {
                    // do nothing
                }
            } else if (tokenTips.bangPos != -1) {
                // A prefix that names neither a sheet nor the workbook itself means this is not a
                // name. A workbook prefix leaves sheetIndex at -1, and so sheetRefIndex at -1 too.
                String sheetName = getSheetName(formulaString, startPos, tokenTips.bangPos);
                sheetIndex = dataProvider.findSheetByName(sheetName, -1);
                if (sheetIndex == -1 && !sheetName.equals(dataProvider.getWorkbookName())) {
                    return false;
                }
                startPos = tokenTips.bangPos + 1;

                sheetRefIndex = (sheetIndex == -1) ? -1 :
                    dataProvider.getExternSheetIndex(-2, -2, -1);

                nameIndex = dataProvider.getDefinedNameIndex(new String(formulaString, startPos, endPos - startPos), sheetIndex);

                if (nameIndex == -1) {
                    parsed = false;
                } else {
                    if (!dataProvider.isDefinedNameSupported(nameIndex)) {
                        mFormulaIsSupported = false;
                    }
                    token.type = ParseToken.TYPE_OPERAND;
                    token.subType = 57; // external name
                    MemUtils.writeShortBE(sheetRefIndex, token.value, 0);
                    MemUtils.writeShortBE(nameIndex, token.value, 2);
                    token.valueLen = 4;
                    parsed = true;
                }
            } else {
                // An unqualified name is looked up in the scope of the formula's own sheet,
                // baseCoord.sheet.
                nameIndex = dataProvider.getDefinedNameIndex(new String(formulaString, startPos, endPos - startPos), sheetIndex);

                if (nameIndex == -1) {
                    parsed = false;
                } else {
                    if (!dataProvider.isDefinedNameSupported(nameIndex)) {
                        mFormulaIsSupported = false;
                    }
                    token.type = ParseToken.TYPE_OPERAND;
                    token.subType = 35; // name
                    MemUtils.writeShortBE(nameIndex, token.value, 0);
                    token.valueLen = 2;
                    parsed = true;
                }
            }
        } else {
            if (tokenTips.bangPos != -1) {
                String sheetName = getSheetName(formulaString, startPos, tokenTips.bangPos);
                sheetIndex = dataProvider.findSheetByName(sheetName, -1);
                if (sheetIndex == -1 && !sheetName.equals(dataProvider.getWorkbookName())) {
                    return false;
                }
                startPos = tokenTips.bangPos + 1;
            }
            
			sheetRefIndex = (sheetIndex == -1) ? -1 :
				dataProvider.getExternSheetIndex(-2, -2, -1);

            nameIndex = dataProvider.getDefinedNameIndex(new String(formulaString, startPos, endPos - startPos), sheetIndex);
            // Outside translation, only names the provider supports are accepted.
            if (nameIndex == -1 || !dataProvider.isDefinedNameSupported(nameIndex)) {
                parsed = false;
            } else {
                if (tokenTips.bangPos == -1) {
                    token.type = ParseToken.TYPE_OPERAND;
                    token.subType = 35; // name
                    MemUtils.writeShortBE(nameIndex, token.value, 0);
                    token.valueLen = 2;
                } else {
                    token.type = ParseToken.TYPE_OPERAND;
                    token.subType = 57; // external name
                    MemUtils.writeShortBE(sheetRefIndex, token.value, 0);
                    MemUtils.writeShortBE(nameIndex, token.value, 2);
                    token.valueLen = 4;
                }
                parsed = true;
            }
        }
        return parsed;

    }

    /**
     * Copies len characters of inStr starting at offset into outStr, converted
     * to uppercase. The output buffer must be big enough to hold them.
     */

    private static void toUpper(char[] inStr, int offset, int len, char[] outStr) {
        int outPos = 0;
        int end = offset + len;
        for (int i = offset; i < end; i++) {
            outStr[outPos++] = Character.toUpperCase(inStr[i]);
        }
    }

    /**
     * Exact, case-sensitive comparison of len1 characters at offset1 with str2. The lengths must
     * match, so callers upper-case the token first.
     */
    private static boolean strEquals(char str1[], int offset1, int len1, String str2) {
        if (len1 == str2.length()) {
            for (int i = 0; i < len1; i++) {
                if (str1[offset1 + i] != str2.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Orders by length first and only then by character code. Example: "PI" sorts before "ABS"
     * because it is shorter. Callers use only the sign of the result.
     */
    private static int strCompare(char str1[], int len1, char str2[]) {
        int compare, len2;
        len2 = str2.length;
        if (len1 < len2) {
            compare = -1;
        } else if (len1 > len2) {
            compare = 1;
        } else {
            for (int i = 0; i < len1; i++) {
                char ch1 = str1[i];
                char ch2 = str2[i];
                if (ch1 != ch2) {
                    compare = ch1 - ch2;
                    return compare;
                }
            }
            compare = 0;
        }
        return compare;
    }

    /**
     * Writes a 4-byte attribute record (25, 64, count, kind) when the token has whitespace before
     * it. Line feeds take priority: their count is written and any spaces are dropped. The kind
     * byte is 0, 2 or 4 for spaces before other tokens, a left paren or a right paren, and 1, 3 or
     * 5 for line feeds in the same cases.
     */
    private static void addSpaceToStream(ParseToken token, DDataBuffer formulaStream) {
        if (token.hasPrecedingSpace()) {
            /* attribute record describing the whitespace before the token */
            formulaStream.writeByte(25);
            formulaStream.writeByte(64);
            if (token.enterCount > 0) {
                formulaStream.writeByte(token.enterCount);
                if (token.type == ParseToken.TYPE_LEFT_PAREN) {
                    formulaStream.writeByte(3);
                } else if (token.type == ParseToken.TYPE_RIGHT_PAREN) {
                    formulaStream.writeByte(5);
                } else {
                    formulaStream.writeByte(1);
                }
            } else {
                formulaStream.writeByte(token.spaceCount);
                if (token.type == ParseToken.TYPE_LEFT_PAREN) {
                    formulaStream.writeByte(2);
                } else if (token.type == ParseToken.TYPE_RIGHT_PAREN) {
                    formulaStream.writeByte(4);
                } else {
                    formulaStream.writeByte(0);
                }
            }
        }
    }

    private static void addOperandToStream(ParseToken token, StringBuffer stringTokenContents,
        DDataBuffer formulaStream) {
        // The whitespace record comes first. destPos is taken after it, so it points at the ptg
        // byte that adjustTokenClass may rewrite later.
        addSpaceToStream(token, formulaStream);

        /* write the ptg and token-specific data */
        token.destPos = formulaStream.getPosition();
        formulaStream.writeByte(token.subType);

        // A string (23) is followed by a 1-byte length and then its characters through writeChar.
        // Every other operand is followed by its prepared value bytes.
        if (token.subType == 23) {
            int len = stringTokenContents.length();
            formulaStream.writeByte(len);
            for (int i = 0; i < len; i++) {
                formulaStream.writeChar(stringTokenContents.charAt(i));
            }
        } else {
            formulaStream.write(token.value, 0, token.valueLen);
        }
    }

    /**
     * Checks the argument count against the descriptor's limits. On success it writes the space
     * records of the function name and of the closing paren, then the byte 34 for functions with
     * flag bit 4 or 33 for others, the 2-byte function id and the 1-byte argument count. On
     * failure nothing is written, and the function token itself becomes a zero-width error at the
     * closing paren. Example: F() for a function with minArgs 1 reports too few arguments at ")".
     */
    private static boolean addFunctionToStream(ParseToken functionToken,
        ParseToken closingParenToken, DDataBuffer formulaStream) {
        int minParams = FunctionUtilities.FUNCTION_DESCRIPTORS[functionToken.subType].minArgs;
        int maxParams = FunctionUtilities.FUNCTION_DESCRIPTORS[functionToken.subType].maxArgs;

        /* if the number of parameters is below the minimum, we convert the current token 
         * to an error token */
        if (functionToken.numParams < minParams) {
            functionToken.type = ParseToken.TYPE_ERROR;
            functionToken.subType = ERROR_TYPE_TOO_FEW_ARGS;
            functionToken.startPos = closingParenToken.startPos;
            functionToken.endPos = closingParenToken.startPos;

            /* if the number of parameters is greater than the maximum, we convert the current 
             * token to an error token */
        } else if (functionToken.numParams > maxParams) {
            functionToken.type = ParseToken.TYPE_ERROR;
            functionToken.subType = ERROR_TYPE_TOO_MANY_ARGS;
            functionToken.startPos = closingParenToken.startPos;
            functionToken.endPos = closingParenToken.startPos;

            /* write the ptg and function-specific data */
        } else {
            addSpaceToStream(functionToken, formulaStream);
            addSpaceToStream(closingParenToken, formulaStream);
            // destPos points at the call's ptg byte, past the space records, so that its class can
            // be changed later when the call becomes an argument or the root.
            functionToken.destPos = formulaStream.getPosition();

            boolean usesVarArgs = (FunctionUtilities.FUNCTION_DESCRIPTORS[functionToken.subType].flags 
                & 4) != 0;
            formulaStream.writeByte((usesVarArgs) ? 34 : 33);
            formulaStream.writeShort(functionToken.subType);
            formulaStream.writeByte(functionToken.numParams);
        }

        return (functionToken.type != ParseToken.TYPE_ERROR);
    }

    /**
     * Reduces the top of the stack again and again until no rule applies, writing each completed
     * construct to the stream, and returns the new top index. The rules are tried in a fixed
     * order. The function rules must come before the plain parentheses rule, so that F(x) is a
     * call rather than F followed by a grouped (x). Example, 1+2*3: the * waits while + is below
     * it. At EOS, 2*3 reduces first and then 1+(2*3), giving the stream 1 2 3 * + and leaving BOS,
     * operand, EOS.
     */
    private static int applyCompressionRules(ParseToken tokenStack[], int stackTopPos, DDataBuffer formulaStream) {
        ParseToken operandToken, operatorToken;
        ParseToken leftOperandToken;
        ParseToken functionToken;
        ParseToken closingParenToken;
        ParseToken openingParenToken;
        boolean isOK;

        while (true) {

            /* if the token at the top of the stack is an error, then we're done parsing */
            if (tokenStack[stackTopPos].type == ParseToken.TYPE_ERROR) {
                break;

                /* if an operand, followed by an argument separator, follows a function token, then 
                 * we need to reduce the stack by two items and add one to the arg count */
            } else    if (isCompressibleFunctionArg(tokenStack, stackTopPos)) {
                // The stack is F ( arg , with the separator on top. The argument's class is set
                // using numParams, which is still the zero-based argument index because it is
                // incremented afterwards. Popping the argument and the separator leaves F ( on
                // top, ready for the next argument.
                operandToken = tokenStack[stackTopPos-1];
                functionToken = tokenStack[stackTopPos-3];

                isOK = adjustFunctionArgClass(operandToken, functionToken, formulaStream);
                transferAutoFormatToFunction(operandToken, functionToken);

                functionToken.numParams++;
                stackTopPos -= 2;
                // A failed class check turns the "(" now on top into an error, which ends the
                // parse on the next pass through the loop.
                if (!isOK) {
                    tokenStack[stackTopPos].type = ParseToken.TYPE_ERROR;
                }

                /* if an operand, followed by a right paren, follows a function token, then we can
                 * apply the full range of function compression rules: 
                 * 1) reduce the stack by three items, 
                 * 2) add one to the arg count, and 
                 * 3) write out a full function token  
                 */
            } else if (isCompressibleFunctionLastArg(tokenStack, stackTopPos)) {
                // The stack is F ( arg ). The last argument is counted, the call is written, and
                // the function slot becomes the operand that stands for the whole call. If
                // addFunctionToStream fails, that slot is already an error token and stops the
                // parse.
                operandToken = tokenStack[stackTopPos-1];
                functionToken = tokenStack[stackTopPos-3];

                /* adjust operand class and argument count */
                isOK = adjustFunctionArgClass(operandToken, functionToken, formulaStream);
                transferAutoFormatToFunction(operandToken, functionToken);
                functionToken.numParams++;

                /* write the function stream and change the current token into an operand */
                if (addFunctionToStream(functionToken, tokenStack[stackTopPos], formulaStream)) {
                    functionToken.type = ParseToken.TYPE_OPERAND;
                    functionToken.endPos = tokenStack[stackTopPos].endPos;
                }

                stackTopPos -= 3;
                if (!isOK) {
                    tokenStack[stackTopPos].type = ParseToken.TYPE_ERROR;
                }

                /* if an argument separator directly follows a function's opening paren, then
                 * write out a "missing arg" stream and drop the separator
                 */
            } else if (isCompressibleMissingFunctionArg(tokenStack, stackTopPos)) {
                // The stack is F ( , so the argument is empty. It is written as the
                // missing-argument byte 22 after any space record and counted, and the separator
                // is popped. Example: F(,2) writes 22 before 2.
                addSpaceToStream(tokenStack[stackTopPos], formulaStream);
                formulaStream.writeByte(22);
                tokenStack[stackTopPos-2].numParams++;
                stackTopPos--;

                /* if parentheses follows a function token, then we can 
                 * compress that function, increase the stack size by 2, and write out a "missing 
                 * arg" stream, as well as the function token itself
                 */
            } else if (isCompressibleMissingFunctionLastArg(tokenStack, stackTopPos)) {
                // F ( ) with a nonzero count arises after a trailing separator, as in F(1,). The
                // empty last argument is also written as 22, so F(1,) is written with a count of
                // 2.
                closingParenToken = tokenStack[stackTopPos];
                functionToken = tokenStack[stackTopPos-2];

                formulaStream.writeByte(22);
                functionToken.numParams++;

                if (addFunctionToStream(functionToken, closingParenToken, formulaStream)) {
                    functionToken.type = ParseToken.TYPE_OPERAND;
                    functionToken.endPos = closingParenToken.endPos;
                }
                stackTopPos -= 2;

                /* if empty parentheses follow a function token, then write out the function
                 * token itself and reduce the stack by 2 items
                 */
            } else if (isCompressibleNoArgFunction(tokenStack, stackTopPos)) {
                // This rule is tried after the missing-last-argument rule, so it only matches when
                // no argument has been counted. addFunctionToStream rejects the call if the
                // function needs arguments.
                closingParenToken = tokenStack[stackTopPos];
                functionToken = tokenStack[stackTopPos-2];

                if (addFunctionToStream(functionToken, closingParenToken, formulaStream)) {
                    functionToken.type = ParseToken.TYPE_OPERAND;
                    functionToken.endPos = closingParenToken.endPos;
                }
                stackTopPos -= 2;


                /* if parentheses follow an operand, then we can remove the parentheses before 
                 * applying any of the other rules */
            } else if (isCompressibleParentheses(tokenStack, stackTopPos)) {
                // The stack is ( operand ) with no function before it. The parenthesis byte 21 is
                // written, and the three slots collapse into the opening paren's slot. That slot
                // copies the operand's subType, value, destPos and auto format, so later class
                // changes still reach the inner ptg, and it takes the closing paren's depth.
                closingParenToken = tokenStack[stackTopPos];
                operandToken = tokenStack[stackTopPos-1];
                openingParenToken = tokenStack[stackTopPos-2];

                addSpaceToStream(openingParenToken, formulaStream);
                addSpaceToStream(closingParenToken, formulaStream);
                formulaStream.writeByte(21);

                openingParenToken.type = ParseToken.TYPE_OPERAND;
                openingParenToken.subType = operandToken.subType;
                openingParenToken.functionParenCount = closingParenToken.functionParenCount;
                openingParenToken.endPos = closingParenToken.endPos;
                openingParenToken.autoFormat = operandToken.autoFormat;
                openingParenToken.destPos = operandToken.destPos;
                openingParenToken.valueLen = operandToken.valueLen;
                System.arraycopy(operandToken.value, 0, openingParenToken.value, 0, operandToken.valueLen);

                stackTopPos -= 2;

                /* if we have a binary operator with a greater or equal precedence, we can write the 
                 * operator out immediately and reduce the stack by 2 items */
            } else if (isCompressibleBinaryOperator(tokenStack, stackTopPos)) {
                // The stack is operand op operand, with a lookahead of lower or equal precedence
                // on top. Both operands get the class the operator needs, the operator byte is
                // written, and the left operand's slot becomes the result.
                operandToken = tokenStack[stackTopPos-1];
                operatorToken = tokenStack[stackTopPos-2];
                leftOperandToken = tokenStack[stackTopPos-3];

                isOK = adjustOperatorArgClass(leftOperandToken, operatorToken, formulaStream)
                    && adjustOperatorArgClass(operandToken, operatorToken, formulaStream);

                addSpaceToStream(operatorToken, formulaStream);

                operatorToken.destPos = formulaStream.getPosition();
                formulaStream.writeByte(operatorToken.subType);

                transferAutoFormatToOperator(leftOperandToken, operatorToken);
                transferAutoFormatToOperator(operandToken, operatorToken);

                leftOperandToken.type = ParseToken.TYPE_OPERAND;
                leftOperandToken.subType = operatorToken.subType;
                leftOperandToken.endPos = operandToken.endPos;
                leftOperandToken.destPos = operatorToken.destPos;
                leftOperandToken.autoFormat = operatorToken.autoFormat;

                // The lookahead is swapped into the operator's slot, so it is still on top after
                // two slots are popped.
                swapTokens(tokenStack, stackTopPos-2, stackTopPos);
                stackTopPos -= 2;
                // On a class failure the result slot becomes the error and the lookahead is
                // dropped, leaving the error on top to end the parse.
                if (!isOK) {
                    tokenStack[stackTopPos-1].type = ParseToken.TYPE_ERROR;
                    stackTopPos--;
                }

                /* if we have a prefix unary operator with a greater or equal precedence, we can 
                 * write the operator out immediately and reduce the stack size by 1 item */
            } else if (isCompressiblePrefixUnaryOperator(tokenStack, stackTopPos)) {
                // The stack is a unary plus or minus, then an operand, with a lookahead that does
                // not outrank it. Example: in -2^2, unary minus (7) outranks ^ (5), so the stream
                // is 2, unary minus, 2, ^, meaning (-2)^2.
                operandToken = tokenStack[stackTopPos-1];
                operatorToken = tokenStack[stackTopPos-2];

                adjustOperatorArgClass(operandToken, operatorToken, formulaStream);
                addSpaceToStream(operatorToken, formulaStream);
                formulaStream.writeByte(operatorToken.subType);
                transferAutoFormatToOperator(operandToken, operatorToken);

                operatorToken.type = ParseToken.TYPE_OPERAND;
                operatorToken.endPos = operandToken.endPos;

                // The operator's slot becomes the result. Swapping it with the lookahead keeps the
                // lookahead on top after one slot is popped.
                swapTokens(tokenStack, stackTopPos-1, stackTopPos);
                stackTopPos--;

                /* if we have a postfix unary operator with a greater or equal precedence, we can 
                 * write the operator out immediately and reduce the stack size by 1 item */
            } else if (isCompressiblePostfixUnaryOperator(tokenStack, stackTopPos)) {
                // The stack is operand %. The percent applies when it ranks at least as high as
                // the operator below the operand. Example: in 2^3%, % (6) outranks ^ (5), so it
                // applies to 3 alone.
                operatorToken = tokenStack[stackTopPos];
                operandToken = tokenStack[stackTopPos-1];

                adjustOperatorArgClass(operandToken, operatorToken, formulaStream);
                addSpaceToStream(operatorToken, formulaStream);
                formulaStream.writeByte(operatorToken.subType);

                operandToken.type = ParseToken.TYPE_OPERAND;
                operandToken.subType = operatorToken.subType;
                operandToken.endPos = operatorToken.endPos;
                operandToken.destPos = operatorToken.destPos;

                stackTopPos--;

                /* if the token on top of the stack is any other type of token, then we're done for now */
            } else {
                // At the end the stack must be BOS, one operand and EOS, and that operand gets the
                // root class. Anything else means the formula is incomplete. Example: "1+" leaves
                // BOS 1 + EOS, and the error starts at the "+".
                if (tokenStack[stackTopPos].type == ParseToken.TYPE_EOS) {
                    operatorToken = tokenStack[stackTopPos];

                    /* if we had a single operand, followed by a BOS, and this is the end of the
                     * formula, then the operand is the whole formula and gets the root class */
                    if (stackTopPos == 2 && tokenStack[1].type == ParseToken.TYPE_OPERAND &&
                         tokenStack[0].type == ParseToken.TYPE_BOS) {

                        adjustTokenClass(tokenStack[1], CLASS_TYPE_ROOT, formulaStream);

                        /* otherwise the stopping token is unexpected, so we mark the token as an error */
                    } else {
                        operatorToken.type = ParseToken.TYPE_ERROR;
                        operatorToken.subType = ERROR_TYPE_INCOMPLETE;

                        /* use the previous token (if any) as the start position */
                        if (stackTopPos > 2) {
                            operatorToken.startPos = tokenStack[2].startPos;
                        }
                    }
                }
                break;
            }
        }

        return stackTopPos;
    }

    /**
     * Matches F ( operand , on top. stackTopPos >= 4 keeps the whole pattern above the BOS in slot
     * 0.
     */
    private static boolean isCompressibleFunctionArg(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 4 &&
             tokenStack[stackTopPos].type == ParseToken.TYPE_ARGUMENT_SEPARATOR &&
             tokenStack[stackTopPos-3].type == ParseToken.TYPE_FUNCTION &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_LEFT_PAREN &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_OPERAND);
    }

    private static boolean isCompressibleFunctionLastArg(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 4 &&
             tokenStack[stackTopPos-3].type == ParseToken.TYPE_FUNCTION &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_LEFT_PAREN &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_OPERAND &&
             tokenStack[stackTopPos].type == ParseToken.TYPE_RIGHT_PAREN);
    }

    private static boolean isCompressibleMissingFunctionArg(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 3 &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_FUNCTION &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_LEFT_PAREN &&
             tokenStack[stackTopPos].type == ParseToken.TYPE_ARGUMENT_SEPARATOR);
    }

    /**
     * numParams > 0 tells a trailing empty argument, as in F(1,), apart from F().
     */
    private static boolean isCompressibleMissingFunctionLastArg(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 3 &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_FUNCTION &&
             tokenStack[stackTopPos-2].numParams > 0 &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_LEFT_PAREN &&
             tokenStack[stackTopPos].type == ParseToken.TYPE_RIGHT_PAREN);
    }

    private static boolean isCompressibleNoArgFunction(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 3 &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_FUNCTION &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_LEFT_PAREN &&
             tokenStack[stackTopPos].type == ParseToken.TYPE_RIGHT_PAREN);
    }

    private static boolean isCompressibleParentheses(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 3 &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_LEFT_PAREN &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_OPERAND &&
             tokenStack[stackTopPos].type == ParseToken.TYPE_RIGHT_PAREN);
    }

    /**
     * Equal precedence reduces, so operators of one level group from left to right: 1-2-3 is
     * (1-2)-3, and 2^3^2 is (2^3)^2. Non-operator lookaheads rank 0, so ")", "," and EOS force
     * every pending operator out.
     */
    private static boolean isCompressibleBinaryOperator(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 4 &&
             tokenStack[stackTopPos-3].type == ParseToken.TYPE_OPERAND &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_OPERATOR &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_OPERAND &&
             opPrecedence(tokenStack[stackTopPos-2]) >= opPrecedence(tokenStack[stackTopPos]));
    }

    /**
     * Subtypes 18 and 19 are the unary operators, as ranked in opPrecedence.
     */
    private static boolean isCompressiblePrefixUnaryOperator(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 3 &&
             tokenStack[stackTopPos-2].type == ParseToken.TYPE_OPERATOR &&
             (tokenStack[stackTopPos-2].subType == 18 ||
             tokenStack[stackTopPos-2].subType == 19) &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_OPERAND &&
             opPrecedence(tokenStack[stackTopPos-2]) >= opPrecedence(tokenStack[stackTopPos]));
    }

    /**
     * The token two below the top may be BOS or "(", which rank 0, and then the percent always
     * applies.
     */
    private static boolean isCompressiblePostfixUnaryOperator(ParseToken tokenStack[], int stackTopPos) {
        return (stackTopPos >= 2 &&
             tokenStack[stackTopPos-1].type == ParseToken.TYPE_OPERAND &&
             tokenStack[stackTopPos].type == ParseToken.TYPE_OPERATOR &&
             tokenStack[stackTopPos].subType == 20 &&
             opPrecedence(tokenStack[stackTopPos]) >= opPrecedence(tokenStack[stackTopPos-2]));
    }

    /**
     * Swaps object references, so each token object stays in exactly one slot.
     */
    private static void swapTokens(ParseToken tokenStack[], int firstTokenPos, int secondTokenPos) {
        ParseToken tmp;

        tmp = tokenStack[firstTokenPos];
        tokenStack[firstTokenPos] = tokenStack[secondTokenPos];
        tokenStack[secondTokenPos] = tmp;
    }

    /**
     * Ranks operators from 1 (comparisons) to 8 (range, union and intersection). Every token that
     * is not an operator ranks 0.
     */
    private static int opPrecedence(ParseToken token) {
        int precedence = 0;

        if (token.type == ParseToken.TYPE_OPERATOR) {
            switch (token.subType) {
                case 20: // percent
                    precedence = 6;
                break;
                case 5: // multiply
                case 6: // divide
                    precedence = 4;
                break;
                case 3: // add
                case 4: // subtract
                    precedence = 3;
                break;
                case 7: // power
                    precedence = 5;
                break;
                case 8: // concatenate
                    precedence = 2;
                break;
                case 9: // comparisons
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    precedence = 1;
                break;
                case 15: // intersection, union, range
                case 16:
                case 17:
                    precedence = 8;
                break;
                case 18: // unary plus/minus
                case 19:
                    precedence = 7;
                break;
            }
        }

        return precedence;
    }

    /**
     * Maps a descriptor class letter to a class. Any letter other than 'R' or 'A' means value
     * class.
     */
    private static int classCharToType(char classChar) {
        switch (classChar) {
            case 'R' : return CLASS_TYPE_REF;
            case 'A' : return CLASS_TYPE_ARRAY;
            default  : return CLASS_TYPE_VAL;
        }
    }

    /**
     * Changes the ptg byte already written at token.destPos to the destination class by adding
     * CLASS_OFFSET_MAP[source][dest]. The source class comes from the function descriptor for
     * calls, is reference for names, references and their error forms, and is value for everything
     * else. Only bytes in 0x20..0x3F are changed; constants, operators and tokens with destPos -1
     * are left as they are. Returns the byte after the change, the unchanged byte, or 0 when
     * nothing was written.
     */
    private static int adjustTokenClass(ParseToken token, int destType, DDataBuffer formulaStream) {
        byte formulaData[];
        int ptg = 0;

        if (token.destPos != -1) {
            formulaData = formulaStream.getArray();
            ptg = formulaData[token.destPos];

            if (ptg >= CLASS_OFFSET_VAL && ptg < CLASS_OFFSET_ARRAY) {
                int sourceType;
                switch (ptg) {
                    case XLS_PTG_FUNC: // function
                    case XLS_PTG_FUNCVAR: // variable-argument function
                        char classChar = FunctionUtilities.FUNCTION_DESCRIPTORS[token.subType].type;
                        sourceType = classCharToType(classChar);
                    break;
                    case XLS_PTG_NAME: // references and names
                    case XLS_PTG_REF:
                    case XLS_PTG_AREA:
                    case XLS_PTG_REF_ERR:
                    case XLS_PTG_AREA_ERR:
                    case XLS_PTG_NAMEX:
                    case XLS_PTG_REF3D:
                    case XLS_PTG_AREA3D:
                    case XLS_PTG_REF3D_ERR:
                    case XLS_PTG_AREA3D_ERR:
                        sourceType = CLASS_TYPE_REF;
                    break;
                    default:
                    sourceType = CLASS_TYPE_VAL;
                    break;
                }

                // A nonzero offset lifts the byte to 0x40 or above, out of the band, so the same
                // token can't be shifted a second time.
                ptg += CLASS_OFFSET_MAP[sourceType][destType];
                formulaData[token.destPos] = (byte) ptg;

            }
        }
        return ptg;
    }

    /**
     * Gives an argument the class the function expects at its position, where numParams is the
     * zero-based index. That class is the descriptor's known type for this index, else its first
     * known type, else value. Returns false when a reference is required and the argument isn't
     * one. For the first group of listed ids only the first argument is checked; for 345 to 347
     * every argument is.
     */
    private static boolean adjustFunctionArgClass(ParseToken operandToken, ParseToken functionToken,
        DDataBuffer formulaStream) {
        int destType;
        FunctionUtilities.Descriptor desc = FunctionUtilities.FUNCTION_DESCRIPTORS[functionToken.subType];

        if (functionToken.numParams < desc.numKnownArgs) {
            destType = classCharToType(desc.knownArgTypes[functionToken.numParams]);
        } else if (desc.numKnownArgs > 0) {
            destType = classCharToType(desc.knownArgTypes[0]);
        } else {
            destType = CLASS_TYPE_VAL;
        }

        int newPtg = adjustTokenClass(operandToken, destType, formulaStream);

        /* functions that need a reference for their first or for every argument */
        if (destType == CLASS_TYPE_REF) {
            switch (functionToken.subType) {
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 47:
                case 189:
                case 195:
                case 196:
                case 199:
                case 235:
                    if (functionToken.numParams > 0 || isRefClassToken(newPtg, operandToken)) {
                        return true;
                    } else {
                        return false;
                    }
                case 345:
                case 346:
                case 347:
                    if (isRefClassToken(newPtg, operandToken)) {
                        return true;
                    } else {
                        return false;
                    }
            }
        }
        return true;
    }

    /**
     * Range, union and intersection (15 to 17) need reference operands and return false when an
     * operand isn't one. Every other operator turns its operands to value class and never fails.
     */
    private static boolean adjustOperatorArgClass(ParseToken operandToken, ParseToken operatorToken,
        DDataBuffer formulaStream) {
        int destType;

        switch (operatorToken.subType) {
            case 15: // intersection, union, range
            case 16:
            case 17:
                destType = CLASS_TYPE_REF;
            break;
            default:
                destType = CLASS_TYPE_VAL;
        }
        int newPtg = adjustTokenClass(operandToken, destType, formulaStream);

        if (destType == CLASS_TYPE_REF) {
            if (isRefClassToken(newPtg, operandToken)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A byte still inside 0x20..0x3F after adjustment is a reference that was shifted by 0, so it
     * counts as a reference. Results of range, union and intersection also count. An error
     * constant counts only when its value is the REF code.
     */
    private static boolean isRefClassToken(int ptg, ParseToken operandToken) {
        boolean refClass;
        if (ptg >= CLASS_OFFSET_VAL && ptg < CLASS_OFFSET_ARRAY) {
            refClass = true;
        } else {
            switch (ptg) {
                /* results of the intersection, union and range operators */
                case XLS_PTG_INTERSECT:
                case XLS_PTG_UNION:
                case XLS_PTG_RANGE_COLON:
                refClass = true;
                break;
                case XLS_PTG_ERR:
                /* exception - a #REF! error constant counts as a reference */
                refClass = (operandToken.value[0] == XLS_BOOLERR_REF);
                break;
                default:
                refClass = false;
            }
        }
        return refClass;
    }

    /**
     * Only SUM, AVG, MIN, MAX, ROUND and TRUNC take a format from their arguments, and only when
     * they have none yet. The first argument with a format wins, and a format set by parseFunction
     * is never replaced.
     */
    private static void transferAutoFormatToFunction(ParseToken operandToken,
        ParseToken functionToken) {
        if (functionToken.autoFormat == null) {
            if (operandToken.autoFormat != null) {
                switch (functionToken.subType) {
                    case XLS_FUNCTION_SUM:
                    case XLS_FUNCTION_AVG:
                    case XLS_FUNCTION_MIN:
                    case XLS_FUNCTION_MAX:
                    case XLS_FUNCTION_ROUND:
                    case XLS_FUNCTION_TRUNC:
                        functionToken.autoFormat = operandToken.autoFormat;
                    break;
                }
            }
        }
    }

    /**
     * Only plus and minus pass a format on, and only when the operator has none yet. The binary
     * rule offers the left operand first, so the left operand's format wins.
     */
    private static void transferAutoFormatToOperator(ParseToken operandToken,
        ParseToken operatorToken) {
        if (operatorToken.autoFormat == null) {
            if (operandToken.autoFormat != null) {
                switch (operatorToken.subType) {
                // pass along auto formats of binary and unary +,- ops
                    case XLS_PTG_ADD:
                    case XLS_PTG_SUB:
                    case XLS_PTG_UPLUS:
                    case XLS_PTG_UMINUS:
                        operatorToken.autoFormat = operandToken.autoFormat;
                    break;
                }
            }
        }
    }

    /**
     * One stack slot, reused across parses through reset(). Besides what getToken reads, it
     * carries the reduction state: the argument count of a function, the stream position of its
     * ptg (destPos, -1 when none), and an auto format that moves toward the root operand.
     */
    private static final class ParseToken {

        static final int TYPE_NONE = 0;
        static final int TYPE_BOS = 1;
        static final int TYPE_OPERAND = 2;
        static final int TYPE_OPERATOR = 3;
        static final int TYPE_FUNCTION = 4;
        static final int TYPE_LEFT_PAREN = 5;
        static final int TYPE_RIGHT_PAREN = 6;
        static final int TYPE_ARGUMENT_SEPARATOR = 7;
        static final int TYPE_EOS = 8;
        static final int TYPE_ERROR = 9;

        int type;
        /**
         * The ptg code for operands and operators, the function id for functions, or an
         * ERROR_TYPE_ code for errors.
         */
        int subType = -1;
        int startPos;
        int endPos;
        int spaceCount;
        int enterCount;
        /**
         * Paren depth inside the innermost function call when this token was read; parseFormula
         * explains how it is passed on.
         */
        int functionParenCount;
        /**
         * Arguments counted so far for a function token; while an argument is being checked it
         * equals that argument's zero-based index.
         */
        int numParams;
        int valueLen;
        /**
         * Operand payload. The largest operand, a 3-D area, uses 20 of these bytes.
         */
        byte value[] = new byte[22];
        char[] autoFormat;
        int destPos = -1;

        /**
         * Clears every field except value; with valueLen at 0, stale value bytes are never
         * written.
         */
        void reset() {
            type = TYPE_NONE;
            subType = -1;
            startPos = 0;
            endPos = 0;
            spaceCount = 0;
            enterCount = 0;
            functionParenCount = 0;
            numParams = 0;
            valueLen = 0;
            autoFormat = null;
            destPos = -1;
        }

        /**
         * Whitespace before a token drives both the attribute records and the intersection rule.
         */
        boolean hasPrecedingSpace() {
            return (spaceCount > 0 || enterCount > 0);
        }

    }

    /**
     * Absolute positions in the formula that findComplexTokenEnd noted in the current token, with
     * -1 meaning the feature was not seen. getToken clears single fields before each retry, so the
     * next attempt ignores that feature.
     */
    private static final class TokenTips {

        /**
         * bangPos is the first "!" outside quotes and ends the sheet prefix. sheetColonPos divides
         * two sheet names, and areaColonPos divides two cells.
         */
        int bangPos  ;
        int sheetColonPos ;
        int areaColonPos;
        /**
         * sciNotSignPos is a '+' or '-' right after E or e. The bracket positions enclose an
         * external book index.
         */
        int sciNotSignPos ;
        int bracketStartPos ;
        int bracketEndPos ;

        TokenTips() {
            bangPos  = -1;
            sheetColonPos  = -1;
            areaColonPos = -1;
            sciNotSignPos  = -1;
            bracketStartPos = -1;
            bracketEndPos = -1;
        }

        void reset() {
            bangPos = -1;
            sheetColonPos = -1;
            areaColonPos = -1;
            sciNotSignPos = -1;
            bracketStartPos = -1;
            bracketEndPos = -1;
        }
    }

}
