package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.common.glue.StringUtilities;
import com.quanetro.dxtg.stg.CellParseResult;
import com.quanetro.dxtg.stg.CellParser;
import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.BoolValue;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.EmptyValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRef;

import java.util.Vector;

/** 
		Contains text functions
*/

public class TextFunctions	
	implements FunctionHandler{

	/**
	 * Fixed-arity functions read their parameters by index, so the parameter list must already
	 * hold at least that many entries.
	 */
	public Object evaluateFunction(SheetToGoModel model, RecalcEnvironment env,
				int func_id, Vector param_list){
		Object result;
		switch (func_id){
			case 336:	// CONCATENATE
				result = concatenate(model, env, param_list);
				break;
			case 117:	// EXACT
				result = exact(model, env, param_list.elementAt(0), 
					param_list.elementAt(1));
				break;
			case 124:	// FIND
				result = find(model, env, param_list);
				break;
			case 115:	// LEFT
				result = left(model, env, param_list);
				break;
			case 32:	// LEN
				result = len(model, env, param_list.elementAt(0));
				break;
			case 112:	// LOWER
				result = lower(model, env, param_list.elementAt(0));
				break;
			case 31:	// MID
				result = mid(model, env, param_list);
				break;
			case 114:	// PROPER
				result = proper(model, env, param_list.elementAt(0));
				break;
			case 119:	// REPLACE
				result = replace(model, env,param_list);
				break;
			case 30:	// REPT
				result = rept(model, env, param_list.elementAt(0), 
					param_list.elementAt(1));
				break;
			case 116:	// RIGHT
				result = right(model, env, param_list);
				break;
			case 120:	// SUBSTITUTE
				result = substitute(model, env, param_list);
				break;
			case 130:	// T
				result = t(model, env, param_list.elementAt(0));
				break;
			case 118:	// TRIM
				result = trim(model, env, param_list.elementAt(0));
				break;
			case 113:	// UPPER
				result = upper(model, env, param_list.elementAt(0));
				break;
			case 33:	// VALUE
				result = value(model, env, param_list.elementAt(0));
				break;
			default:
				result = ErrorValue.ERROR_VALUE;
		}
		return result;
	}
		
	// Add the strings together, up to the first string
	//	that would force our string to be longer than the maximum	
	//	cell length.
	private static Object concatenate(SheetToGoModel model, RecalcEnvironment env,
			Vector param_list) {
		StringBuffer new_string = new StringBuffer();
		int num_strings = param_list.size();
		int over_max;	// number of chars still allowed up to the max length
		Object result;
		for (int i = 0; i < num_strings; i++){
			result = ValueUtilities.valueToString(model, env, param_list.elementAt(i), 
				256);
			// An error in any argument converted before the length limit is reached is returned at
			// once.
			if (result instanceof ErrorValue)
				return result;
			
			String str = (String)result; 
			// Once adding the next string would reach 32767 characters, only the part that fits is
			// appended, and later arguments are never converted. For example, with 32760
			// characters held and a 10-character string next, 7 characters are kept.
			if ((new_string.length() + str.length()) >= 32767){
				over_max = 32767 - new_string.length();
				StringUtilities.append(new_string, str, 0, over_max);
				break;
			}
			else
				new_string.append(str);
		}
		
		return new_string.toString();
	}
	
	// Determines whether two values are exactly matched, taking into account
	//	lower case vs. uppercase letters.
	private static Object exact(SheetToGoModel model, RecalcEnvironment env, Object param1,
			Object param2) {
		Object result_val = ValueUtilities.valueToString(model, env,
			param1, 256);
		// The first argument's error wins; the second is converted only if the first succeeds.
		if (!(result_val instanceof ErrorValue)){
			Object result_val2 = ValueUtilities.valueToString(model, env,
				param2, 256);
			if (result_val2 instanceof ErrorValue)
				result_val = result_val2;
			else{
				String str1 = (String)result_val;
				String str2 = (String)result_val2;
				// String.equals compares case-sensitively, so "A" against "a" gives FALSE.
				result_val = (str1.equals(str2)) ? BoolValue.TRUE : BoolValue.FALSE;
			}
		}
		
		return result_val;
	}
		
	// Examines a first string to find if it occurs within a second string
	//	(parameters 1 and 2, respectively)
	private static Object find(SheetToGoModel model, RecalcEnvironment env,
			Vector param_list){
		int start_pos = 1;	// default value
		Object result_val = ValueUtilities.valueToString(model, env,
			param_list.elementAt(0), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String find_what = (String)result_val;
		
		result_val = ValueUtilities.valueToString(model, env,
			param_list.elementAt(1), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String find_in_str = (String)result_val;

		if (param_list.size() > 2){
			result_val = ValueUtilities.valueToDouble(model, env,
				param_list.elementAt(2), 256);
			if (result_val instanceof ErrorValue)
				return result_val;
			// The cast truncates toward zero, so a start of 2.9 becomes 2.
			start_pos = (int)((DoubleValue)result_val).mValue;
		}
		
		// handle illegal parameter combinations
		if (find_what.length() == 0)
			return ValueUtilities.getDoubleValue(start_pos);
		// An empty search string has already returned start_pos without this range check.
		// Otherwise the start must leave room for the whole search string: finding "cd" in "abcd"
		// allows starts 1 to 3.
		if (start_pos < 1 || start_pos > find_in_str.length() ||
				start_pos > find_in_str.length() - find_what.length() + 1)
			return ErrorValue.ERROR_VALUE;

		// indexOf is zero-based, hence start_pos - 1 here and + 1 on the result.
		int found_pos = find_in_str.indexOf(find_what, start_pos - 1);
		return (found_pos < 0) ? ErrorValue.ERROR_VALUE :
			ValueUtilities.getDoubleValue(found_pos + 1);	// one-indexed instead of zero-indexed
	}
		
	// Returns the left-most characters in the parameter string.
	//	Optional parameter to specify number of characters.  If not present,
	//	the default value is 1.
	private static Object left(SheetToGoModel model, RecalcEnvironment env,
			Vector param_list){
		int num_chars = 1;
		Object result_val = ValueUtilities.valueToString(model, env,
			param_list.elementAt(0), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String lstring = (String)result_val;
		
		if (param_list.size() > 1){
			result_val = ValueUtilities.valueToDouble(model, env,
				param_list.elementAt(1), 256);
			if (result_val instanceof ErrorValue)
				return result_val;
			num_chars = (int)((DoubleValue)result_val).mValue;
		}
		
		// A negative count is an error. A count past the end returns the whole string, so
		// LEFT("abc",5) is "abc".
		return (num_chars < 0) ? ErrorValue.ERROR_VALUE : 
			lstring.substring(0, Math.min(num_chars, lstring.length()));
	}

	// Finds the count of characters in a string.
	private static Object len(SheetToGoModel model, RecalcEnvironment env,
			Object param){
		Object result_val = ValueUtilities.valueToString(model, env,
			param, 256);
		// Length is counted in Java chars after conversion to text.
		return result_val instanceof ErrorValue ? result_val : 	
			ValueUtilities.getDoubleValue(((String)result_val).length());
	}
	
	// Converts the string argument to all lower case.
	private static Object lower(SheetToGoModel model, RecalcEnvironment env,
			Object param){
		Object result_val = ValueUtilities.valueToString(model, env,
			param, 256);
		return result_val instanceof ErrorValue ? result_val : 	
			((String)result_val).toLowerCase();
	}
	
	// Returns a specified number of characters from a string.  
	// The specified number of characters begins at a specified position.
	private static Object mid(SheetToGoModel model, RecalcEnvironment env,
			Vector param_list) {
		Object result_val = ValueUtilities.valueToString(model, env,
			param_list.elementAt(0), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String string = (String)result_val;
			
		result_val = ValueUtilities.valueToDouble(model, env,
			param_list.elementAt(1), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		int start_pos = (int)((DoubleValue)result_val).mValue;

		result_val = ValueUtilities.valueToDouble(model, env,
			param_list.elementAt(2), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		int num_ch = (int)((DoubleValue)result_val).mValue;
		
		// A start below 1 or a negative length is an error. A start past the end gives "", and the
		// length is clipped at the end, so MID("abcdef",5,10) is "ef".
		if (start_pos < 1 || num_ch < 0)
			result_val = ErrorValue.ERROR_VALUE;
		else if (start_pos > string.length())
			result_val = "";
		else
			result_val = 
				string.substring(start_pos - 1, start_pos - 1 + Math.min(num_ch,  string.length() - (start_pos - 1)));
		
		return result_val;
	}
	
	// Capitalizes the first letter in a string and other letters that 
	//	follow any character other than a letter.  Converts all other 
	//	letters to lowercase letters.
	private static Object proper(SheetToGoModel model, RecalcEnvironment env,
			Object param){
		StringBuffer new_string = new StringBuffer();
		boolean preceded_by_letter = false;
		Object result_val = ValueUtilities.valueToString(model, env,
			param, 256);
		if (result_val instanceof ErrorValue)
			return result_val;

		new_string.append((String)result_val);
		int strLen = new_string.length();
		// Letters are detected by having a case. Any caseless character, such as a digit or
		// apostrophe, resets the flag so the next letter is capitalised: "o'neil 2nd" becomes
		// "O'Neil 2Nd".
		for (int i = 0; i < strLen; i++){
			char ch = new_string.charAt(i);
			if (Character.isLowerCase(ch) ||
					Character.isUpperCase(ch)){
				if (preceded_by_letter)
					new_string.setCharAt(i, Character.toLowerCase(ch));
				else{
					preceded_by_letter = true;
					new_string.setCharAt(i, Character.toUpperCase(ch));
				}
			}
			else
				preceded_by_letter = false;
		}
		return new_string.toString();
	}
	
	// Replaces a specified number of characters in the first string with
	//	another string.
	private static Object replace(SheetToGoModel model, RecalcEnvironment env,
			Vector param_list) {
		StringBuffer new_string = new StringBuffer();
		int start_pos;
		int num_ch;

		Object result_val = ValueUtilities.valueToString(model, env,
			param_list.elementAt(0), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String string = (String)result_val;
		int originalStrLen = string.length();
			
		result_val = ValueUtilities.valueToDouble(model, env,
			param_list.elementAt(1), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		start_pos = (int)((DoubleValue)result_val).mValue;
		// The start is checked before the 1-based to 0-based conversion, so the smallest valid
		// start is 1.
		if (start_pos < 1)
			return ErrorValue.ERROR_VALUE;
		start_pos--;	// convert from 1-based to 0-based
		
		result_val = ValueUtilities.valueToDouble(model, env,
			param_list.elementAt(2), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		num_ch = (int)((DoubleValue)result_val).mValue;
		if (num_ch < 0)
			return ErrorValue.ERROR_VALUE;
		
		result_val = ValueUtilities.valueToString(model, env,
			param_list.elementAt(3), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String replacement_string = (String)result_val;
		// A start beyond the end is clamped to the end, so the replacement is simply appended:
		// REPLACE("abc",10,1,"x") gives "abcx".
		if (start_pos > originalStrLen)
			start_pos = originalStrLen;
		StringUtilities.append(new_string, string, 0, start_pos);
		new_string.append(replacement_string);
		// The tail after the removed span is kept only when it begins inside the string. The >= 0
		// test catches int overflow of start_pos + num_ch. Example: REPLACE("abcdef",2,3,"X")
		// gives "a" + "X" + "ef".
		if ((start_pos + num_ch) < originalStrLen && (start_pos + num_ch) >= 0)
			StringUtilities.append(new_string, string, start_pos + num_ch, 
				originalStrLen - (start_pos + num_ch));
		return new_string.toString();
	}
	
	// Repeats the string a specified # of times.
	//	Note: We will allow a max length of 32767.
	private static Object rept(SheetToGoModel model, RecalcEnvironment env,
			Object param1, Object param2) {
		Object result_val = ValueUtilities.valueToString(model, env,
			param1, 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String string = (String)result_val;
			
		result_val = ValueUtilities.valueToDouble(model, env,
			param2, 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		int numOfRepeats = (int)((DoubleValue)result_val).mValue;

		// Zero repeats or an empty string return "" before the range check, so a negative count
		// with an empty string still gives "".
		if (numOfRepeats == 0 || string.length() == 0)
			return "";

		int result_length = numOfRepeats * string.length();
		// A negative product means the int multiplication overflowed. The result is capped at
		// 32767 characters; 3 repeats of a 10-character string need 30.
		if (numOfRepeats < 0 || result_length < 0 || 
				result_length > 32767)
			return ErrorValue.ERROR_VALUE;

		// The buffer is presized to the exact result length checked above.
		StringBuffer result_string = new StringBuffer(result_length);
		for (int i = 0; i < numOfRepeats; i++){
			result_string.append(string);
		}
		
		return result_string.toString();
	}
		
	// Returns the right-most characters in the parameter string.
	//	Optional parameter to specify number of characters.  If not present,
	//	the default value is 1.
	private static Object right(SheetToGoModel model, RecalcEnvironment env,
			Vector param_list) {
		int num_chars = 1;
		Object result_val = ValueUtilities.valueToString(model, env,
			param_list.elementAt(0), 256);
		if (result_val instanceof ErrorValue)
			return result_val;
		String rstring = (String)result_val;
		
		if (param_list.size() > 1){
			result_val = ValueUtilities.valueToDouble(model, env,
				param_list.elementAt(1), 256);
			if (result_val instanceof ErrorValue)
				return result_val;
			num_chars = (int)((DoubleValue)result_val).mValue;
		}
		
		// A negative count is an error. A count past the length returns the whole string, so
		// RIGHT("abc",5) is "abc".
		return (num_chars < 0) ? ErrorValue.ERROR_VALUE : 
			rstring.substring(Math.max(0, rstring.length() - num_chars), rstring.length());
	}
	
	// Substitutes new_text for old_text in a string (text_string). 
	//	Use SUBSTITUTE when you want to replace specific text in a string; 
	//	use REPLACE when you want to replace any text that occurs in a specific 
	//	location in a string.
	//
	//	The following table shows how the SUBSTITUTE function works.
	//
	//		 SUBSTITUTE(text_string, old_text, new_text, instance_num)
	//
	//		 Formula								Description								Result
	//		=SUBSTITUTE(A1,"old", "new", 1)			Substitutes "new" for the first			a new doc1
	//												occurrence of "old" in the 
	//												string a old doc1
	//
	//		=SUBSTITUTE(A1,"old", "new", 2)			Substitutes "new" for the 				second occurrence of "old" in 
	//												the string "a old doc1 old".			a old doc1 new
	private static Object substitute(SheetToGoModel model, RecalcEnvironment env,
			Vector param_list){
 
		StringBuffer new_string = new StringBuffer();

		int instance_num = -1, original_pos = 0, 
			found_pos = 0, occurrence_count = 0;

		Object value = ValueUtilities.valueToString(model, env, param_list.elementAt(0), 
			256);
		if (value instanceof ErrorValue)
			return value;
		String on_str = (String)value;
		int total_len = on_str.length();

		value = ValueUtilities.valueToString(model, env, param_list.elementAt(1), 
			256); 
		if (value instanceof ErrorValue)
			return value;
		String old_text = (String)value;
		int old_len = old_text.length();
	
		value = ValueUtilities.valueToString(model, env, param_list.elementAt(2), 
			256); 
		if (value instanceof ErrorValue)
			return value;
		String new_str = (String)value;
		
		if (param_list.size() > 3){
			value = ValueUtilities.valueToDouble(model, env, param_list.elementAt(3), 
				256);
			if (value instanceof ErrorValue)
				return value;
			instance_num = (int)((DoubleValue)value).mValue;
		}

		// Without a fourth argument instance_num stays -1 and every occurrence is replaced; a
		// given instance number must be positive, else ERROR_VALUE is returned.
		if (param_list.size() > 3 && instance_num <= 0)
			return ErrorValue.ERROR_VALUE;
		if (instance_num < 0 && old_len == 0)
			return on_str;

		while (true){	// loop breaks at end
			found_pos = on_str.indexOf(old_text, original_pos);
			if (found_pos >= 0)
			{
				//	Count each occurrence found, so the requested
				//	instance can be recognized.
				occurrence_count++;
				// For an occurrence other than the requested one, text up to and including its
				// first character is copied and the search resumes one character later.
				// Overlapping matches are therefore counted: "aa" is found at both 0 and 1 in
				// "aaa".
				if (instance_num != occurrence_count && instance_num > 0){
					StringUtilities.append(new_string, on_str, 
						original_pos, (found_pos - original_pos) + 1);
					original_pos += (found_pos - original_pos) + 1;
					continue;
				}

				if (found_pos != original_pos){
					StringUtilities.append(new_string, on_str, 
						original_pos, found_pos - original_pos);
					original_pos += found_pos - original_pos;
				}
				
				// After the replacement, the old text's length is skipped so the matched
				// characters are not copied.
				new_string.append(new_str);
				original_pos += old_len;
			}
			else{
				// With no further match, the rest of the string is copied unchanged and the
				// position moves to the end.
				StringUtilities.append(new_string, on_str, 
					original_pos, total_len - original_pos);
				original_pos = total_len;
			}

			// The loop ends only once every character of the source has been consumed or replaced.
			if (original_pos >= total_len)
				break;
		}
	
		return new_string.toString();
	}
	
	// Converts the supplied value to text.  If the value contains a string,
	//	it will be left alone.  If the value contains a boolean, a double, or
	//	the null character, it will be transformed into spreadsheet 
	//	representation and then transformed into a string.
	//	If the value contains a Cell Ref or Cell Area, it will be first
	//	transformed to a value.  The resultant value
	//	will be subject to the transformations described above.
	//	If the value contains an error, the error will be propagated.
	private static Object t(SheetToGoModel model, RecalcEnvironment env, Object param) {
		// All of T's behaviour comes from the flags passed to valueToString; nothing further is
		// done here.
		return ValueUtilities.valueToString(model, env, param, 
			33056);
	}
	
	// Trims spaces from left and right of string.  Runs of interior spaces
	//	are collapsed to a single space.
	private static Object trim(SheetToGoModel model, RecalcEnvironment env, Object param) {
		Object result_val = ValueUtilities.valueToString(model, env,
			param, 256);
		if (result_val instanceof ErrorValue)
			return result_val;

		StringBuffer new_string;
		String string = (String)result_val;
		int strLen = string.length();

		// Remove all leading spaces and collapse interior runs of spaces.
		new_string = new StringBuffer(strLen);
		int i;
		char ch;
		// Starting false drops leading spaces. Resetting to false after one space collapses each
		// interior run to a single space. Only ' ' is treated as a space; tabs and other
		// whitespace are kept.
		boolean space_can_be_included = false;
		for (i = 0; i < strLen; i++){
			ch = string.charAt(i);
			if (ch == ' '){
				if (!space_can_be_included)
					continue;
				else{
					new_string.append(ch);
					space_can_be_included = false;
					continue;
				}
			}
			else
				space_can_be_included = true;
			new_string.append(ch);
		}

		// Remove all trailing spaces.
		i = new_string.length();
		// After the pass above at most one trailing space can remain, but the loop strips any
		// number.
		while (i > 0 && new_string.charAt(i - 1) == ' ')
			new_string.setLength(--i);
		return new_string.toString();
	}
	
	// Converts the string argument to all upper case.
	private static Object upper(SheetToGoModel model, RecalcEnvironment env,
			Object param){
		Object result_val = ValueUtilities.valueToString(model, env,
			param, 256);
		return result_val instanceof ErrorValue ? result_val : 	
			((String)result_val).toUpperCase();
	}

	// Converts a text argument to a number.  Returns an error if the
	//	text does not parse as a number.
	private static Object value(SheetToGoModel model, RecalcEnvironment env,
			Object param) {

		// References are resolved first so that an error or an empty cell is caught before string
		// conversion; an empty cell gives 0.
		if (param instanceof CellArea){
			CellArea cell = (CellArea)param;
			param = ValueUtilities.getValueFromRange(model, env, cell);
		}
		else if (param instanceof CellRef){
			CellRef ref = (CellRef)param;
			param = ValueUtilities.getValueFromCell(model, ref.sheet, 
				ref.row, ref.col);
		}
		
		if (param instanceof ErrorValue)
			return param;
		else if (param instanceof EmptyValue)
			return ValueUtilities.getDoubleValue(0);

		Object result = ValueUtilities.valueToString(model, env, param,
			256);
		// The text is parsed as if typed into the calling cell, using its sheet, row and column
		// from env.
		CellRef cell = new CellRef();
		StringBuffer cell_value;
		CellParseResult parse_result;
		cell.sheet = env.sheet;
		cell.row = env.row;
		cell.col = env.col;
		cell_value = new StringBuffer();
		cell_value.append(result.toString());
		// Can't try to parse cell with a leading '=' sign.
		//	It will be parsed as a formula.  Also, don't try to parse
		//	empty values.
		if (cell_value.length() > 0 &&
			cell_value.charAt(0) != '=' &&
			CellParser.parseCell(model, cell_value, cell, parse_result = new
				CellParseResult()) &&
			parse_result.cellType == Cell.VALUE_TYPE_DOUBLE){
				result = ValueUtilities.getDoubleValue(parse_result.cellValue);
		}
		else{
			result = ErrorValue.ERROR_VALUE;
		}
		
		return result;
	}
	
}
