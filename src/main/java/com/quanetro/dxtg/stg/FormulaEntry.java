package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.recalc.functions.FunctionHandler;
import com.quanetro.dxtg.stg.recalc.functions.FunctionUtilities;

/**
 * <code>FormulaEntry</code> is used for the callback to prep for and implement
 * formula entry.
 * <p>
 * There are functions to supply lists of functions per category.
 */
public class FormulaEntry {

    /** Category for all functions. */
    public static final int CATEGORY_ALL = 0;
    /** Category for all financial functions. */
    public static final int CATEGORY_FINANCIAL = 1;
    /** Category for all date and time functions. */
    public static final int CATEGORY_DATE_TIME = 2;
    /** Category for all math and trig functions. */
    public static final int CATEGORY_MATH_TRIG = 3;
    /** Category for all statistical functions. */
    public static final int CATEGORY_STATISTICAL = 4;
    /** Category for all lookup and reference functions. */
    public static final int CATEGORY_LOOKUP_REFERENCE = 5;
    /** Category for all database functions. */
    public static final int CATEGORY_DATABASE = 6;
    /** Category for all text functions. */
    public static final int CATEGORY_TEXT = 7;
    /** Category for all logical functions. */
    public static final int CATEGORY_LOGICAL = 8;
    /** Category for all information functions. */
    public static final int CATEGORY_INFORMATION = 9;
    /** Number of categories. */
    public static final int CATEGORY_COUNT = 10;

    /**
     * Shared scratch buffer sized to every descriptor, so the match count can never overflow it.
     * Each call overwrites it, and only the copied prefix is returned.
     */
    private static int[] mLocalFunctionIndexes =
        new int[FunctionUtilities.FUNCTION_DESCRIPTORS.length];
    
    /** Vector containing start indexes for ranges to skip in arg search. */
    private static IntVector mSkipRangeStart = new IntVector();

    /** Vector containing end indexes for ranges to skip in arg search. */
    private static IntVector mSkipRangeEnd = new IntVector();
    
    /**
     * Determine supported functions for the category
     * @param category The category of interest.
     * @return integer array of the function indexes for the category
     */
    public static int[] getSupportedFunctionIndexes(int category) {
        int                 fCount = 0;
        int                 fMax = FunctionUtilities.FUNCTION_DESCRIPTORS.length;
        FunctionHandler     fHandler = null;
        
        // CATEGORY_ALL matches any descriptor that has a handler. Descriptors with a null handler
        // are left out.
        if (category == CATEGORY_ALL) {
            for (int i=0; i < fMax; i++)
                if (FunctionUtilities.FUNCTION_DESCRIPTORS[i].handler != null) {
                    mLocalFunctionIndexes[fCount++] = i;
                }
        }
        else  {
            switch (category) {
                case CATEGORY_FINANCIAL:
                    fHandler = FunctionUtilities.FINANCIAL;
                    break;
                case CATEGORY_DATE_TIME:
                    fHandler = FunctionUtilities.DATETIME;
                    break;
                case CATEGORY_MATH_TRIG:
                    fHandler = FunctionUtilities.MATH;
                    break;
                case CATEGORY_STATISTICAL:
                    fHandler = FunctionUtilities.STATISTICAL;
                    break;
                case CATEGORY_LOOKUP_REFERENCE:
                    fHandler = FunctionUtilities.LOOKUP;
                    break;
                case CATEGORY_DATABASE:
                    fHandler = FunctionUtilities.DATABASE;
                    break;
                case CATEGORY_TEXT:
                    fHandler = FunctionUtilities.TEXT;
                    break;
                case CATEGORY_LOGICAL:
                    fHandler = FunctionUtilities.LOGICAL;
                    break;
                case CATEGORY_INFORMATION:
                    fHandler = FunctionUtilities.INFORMATION;
                    break;
            }
            
            for (int i=0; i < fMax; i++)
                if (FunctionUtilities.FUNCTION_DESCRIPTORS[i].handler ==
                        fHandler) {
                    mLocalFunctionIndexes[fCount++] = i;
                }
        }
        
        // copy indexes to final set
        int[] functionIndexes = new int[fCount];
        // Only the first fCount slots belong to this call; later slots may hold indexes from
        // earlier calls. For example, 3 matches give an array of length 3.
        System.arraycopy(mLocalFunctionIndexes, 0, functionIndexes, 0, fCount);
        
        return functionIndexes;
    }
    
    /**
     * Maximum supported function count.
     * @return Integer value to use for building your single page function list.
     */
    public static int getMaxFunctionCount() {
        return FunctionUtilities.FUNCTION_DESCRIPTORS.length;
    }

    /**
     * Parses text in edit cell and tries to find an argument separator.
     * 
     * @param callback Allows retrieval of characters from the edit.
     * @param pos Caret position in edit.
     * @param length Length of edit.
     * @return New selection end position.  Returns -1 if no selection.
     */
    public static int parseForArgumentEnd(FieldCallback callback,
            int pos, int length) {
        // Skip ranges are rebuilt on every call because the edit text may have changed since the
        // last one.
        int selPos = -1;
        buildSkipRanges(callback, length);
        if (isBeforeArg(callback, pos, length))
        {
            // The scan starts just past the separator or '(' at pos. An empty argument (end ==
            // pos+1) yields -1.
            selPos = getArgEnd(callback, pos+1, length);
            if (selPos == pos+1)
                selPos = -1;
        }
        
        return selPos;
    }

    /**
     * Parses text in edit cell and tries to find an argument separator.
     * 
     * @param callback Allows retrieval of characters from the edit.
     * @param pos Caret position in edit.
     * @param length Length of edit.
     * @return New selection start position.  Returns -1 if no selection.
     */
    public static int parseForArgumentStart(FieldCallback callback,
            int pos, int length) {
        int selPos = -1;
        buildSkipRanges(callback, length);
        if (isAfterArg(callback, pos, length))
        {
            // If the argument start equals pos, nothing lies before it, so the result is -1.
            selPos = getArgStart(callback, pos);
            if (selPos == pos)
                selPos = -1;
        }
        
        return selPos;
    }

    
    /**
     * Builds a list of ranges to skip in arg look-up.
     * @param callback  Allows retrieval of characters from the edit.
     * @param length Length of edit.
     */
    private static void buildSkipRanges(FieldCallback callback, int length)
    {
        // The start and end vectors are parallel: entry i of each describes one quoted run. Starts
        // are added left to right, so they are in ascending order.
        mSkipRangeStart.setSize(0);
        mSkipRangeEnd.setSize(0);
        char endMark = 0;
        for (int i=0; i<length; i++)
        {
            char ch = callback.charAt(i);
            if (endMark != 0)
            {
                if (ch == endMark)
                {
                    // Ends are exclusive, so the closing quote is inside the range. For example, a
                    // quoted run at indexes 2..6 gives start 2 and end 7.
                    mSkipRangeEnd.addElement(i+1);
                    endMark = 0;
                }
            }
            else if (ch == '"' || ch == '\'')
            {
                mSkipRangeStart.addElement(i);
                endMark = ch;
            }

        }
        
        // Make sure we have added a range end for all range starts.
        if (mSkipRangeEnd.size() < mSkipRangeStart.size())
            mSkipRangeEnd.addElement(length);
    }
    
    
    /**
     * Determines if we want to skip the character at the cursor pos.
     * @param pos Cursor position
     * @return True/False depending on if we should skip it. 
     */
    private static boolean doSkipChar(int pos)
    {
        // Finds the last range starting at or before pos. pos is inside it only if pos is below
        // that range's exclusive end.
        int last = mSkipRangeStart.size()-1;
        while (last >= 0 && pos < mSkipRangeStart.elementAt(last))
            last--;
        if (last >= 0 && pos < mSkipRangeEnd.elementAt(last))
            return true;
        
        return false;                                                              
    }

    /**
     * Gets index of end of the skip range with the corresponding start index. 
     * @param skipStart Start index of range to skip.
     * @return End index of skip range.
     */
    private static int getSkipRangeEnd(int skipStart)
    {
        // If skipStart is not a recorded start, the result is skipStart+1, so the caller still
        // moves forward one character.
        int skipEnd = skipStart+1;
        int last = 0;
        int size = mSkipRangeStart.size();
        while (last < size && skipStart != mSkipRangeStart.elementAt(last))
            last++;
        if (last < size)
            skipEnd = mSkipRangeEnd.elementAt(last);
        
        return skipEnd;
    }

    
    /**
     * Gets index of start of the skip range with the corresponding end index. 
     * @param skipEnd End index of range to skip.
     * @return Start index of skip range.
     */
    private static int getSkipRangeStart(int skipEnd)
    {
        // If skipEnd is not a recorded end, the result is skipEnd-1, so the backward scan still
        // moves one character.
        int skipStart = skipEnd-1;
        int last = 0;
        int size = mSkipRangeEnd.size();
        while (last < size && skipEnd != mSkipRangeEnd.elementAt(last))
            last++;
        if (last < size)
            skipStart = mSkipRangeStart.elementAt(last);
        
        return skipStart;
    }
    
    
    /**
     * Determines if the current caret position is at an argument separator
     * or a function's opening parenthesis that is followed by an argument.
     * 
     * @param callback Allows retrieval of characters from the edit.
     * @param pos Caret position in edit.
     * @param length Length of edit.
     * @return True means an argument follows pos, otherwise false.
     */
    private static boolean isBeforeArg(FieldCallback callback, int pos, int length)
    {
        int start = pos;
        char separator = Locale.argumentSeparator;
        // The check pos < length-1 keeps the later charAt(start+1) within the text.
        if (pos >= length-1 || doSkipChar(pos)) 
            return false;   // at end of text or inside quotes
        
        char ch = callback.charAt(pos);
        
        // skip white space before caret
        while (pos > 1 && ch == ' ') {
            pos--;
            ch = callback.charAt(pos);
        }
        
        // A '(' counts only when a function-name character precedes it, so a grouping parenthesis
        // does not start an argument.
        if (ch == separator // found start of current arg
                || (ch == '(' && pos > 1 && isFunctionChar(callback.charAt(pos-1)))) {
            // character immediately after caret must start an argument
            ch = callback.charAt(start+1);
            if (ch != ' ' && ch != separator)
                return true;
        }
        
        return false;
    }
    
    /**
     * Determines if the character at the caret is an argument separator or
     * a closing parenthesis.
     * @param callback Allows retrieval of characters from the edit.
     * @param pos Caret position in edit.
     * @param length Length of edit.
     * @return True means pos is at the end of an argument, otherwise false.
     */
    private static boolean isAfterArg(FieldCallback callback, int pos, int length)
    {
        char separator = Locale.argumentSeparator;
        // Only a separator or ')' at the caret itself ends an argument. Characters inside quotes
        // never do.
        if (pos >= length || doSkipChar(pos)) 
            return false;   // at end of text or inside quotes
        
        char ch = callback.charAt(pos);
        if (ch == separator || ch == ')')   // found end of current arg
            return true;
        
        return false;
    }
    
    
    /**
     * Determines if a character is a function character.
     * @param ch Character to test.
     * @return True means character is used in function names.
     */
    private static boolean isFunctionChar(char ch)
    {
        // Digits, plus every character at or above '@'. That covers letters, '_', and all
        // non-ASCII characters, but not '.' or '$'.
        return ((ch >= '0' && ch <= '9') || ch >= '@');
    }
    
    /**
     * <code>Callback</code> interface provides a mechanism for retrieving
     * the content of the edit box.
     */
    public interface FieldCallback
    {
        /**
         * Retrieves a particular character from the edit box.
         * @param pos Position of the character to be retrieved.
         * @return Character value at a position.
         */
        char charAt(int pos);
    }
    

    /**
     * Gets index of end of current function arg.
     * @param callback Allows retrieval of characters from the edit.
     * @param argStart Caret position in edit.
     * @param length Length of edit.
     * @return End index of current arg.
     */
    private static int getArgEnd(FieldCallback callback, int argStart, int length)
    {
        // parenCnt tracks nesting so that separators inside a nested call do not end the argument.
        // For example, scanning "MAX(2,3),4" from 'M' stops at the comma before 4. If no end is
        // found, the result is length.
        int  argEnd = argStart; 
        char separator = Locale.argumentSeparator;
        int  parenCnt = 0;
        char ch;
        while (argEnd < length)
        {
            ch = callback.charAt(argEnd);
            if (ch == '"' || ch == '\'')
            {
                // Jumps to the exclusive end of the quoted run, so the scan resumes after the
                // closing quote.
                argEnd = getSkipRangeEnd(argEnd);
                continue;
            }
            if (parenCnt == 0 && (ch == separator || ch == ')'))
                break;
            if (ch == '(')
                parenCnt++;
            else if (ch == ')')
                parenCnt--;
            argEnd++;
        }
        
        return argEnd;
    }

    /**
     * Gets index of first char of the function argument ending at argEnd.
     * @param callback Allows retrieval of characters from the edit.
     * @param argEnd Current arg end index.
     * @return Start index of the arg.
     */
    private static int getArgStart(FieldCallback callback, int argEnd)
    {
        // argStart follows the leftmost non-space character seen, so spaces directly after the
        // separator or '(' are not part of the argument.
        int  argStart = argEnd;
        int  pos = argEnd; 
        char separator = Locale.argumentSeparator;
        int  parenCnt = 0;
        char ch = 0;
        while (pos > 0)
        {
            ch = callback.charAt(pos-1);
            if (ch == '"' || ch == '\'')
            {
                // pos is used as the exclusive end of the run whose closing quote is at pos-1.
                pos = getSkipRangeStart(pos);
                argStart = pos;
            }
            else if (parenCnt == 0 && (ch == separator || ch == '('))
                break;
            else
            {
                if (ch != ' ')
                    argStart = pos-1;
                if (ch == ')')
                    parenCnt++;
                else if (ch == '(')
                    parenCnt--;
                pos--;
            }
        }
        
        // ch still holds the last character examined. When the scan stopped at '(', the name
        // character would sit at pos-2, and pos < 3 treats that slot as unusable.
        if (ch == '(')
        {
            if (pos < 3 || !isFunctionChar(callback.charAt(pos-2)))
                argStart = argEnd;  // not a function - no arg
        }
        
        return argStart;
    }
}
