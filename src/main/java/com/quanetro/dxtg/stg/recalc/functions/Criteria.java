/*
 * Builds a test from one criteria cell value and applies it to many cell values. Parsing splits a
 * string into an operator prefix and an operand, which is an empty value, a boolean, an error, a
 * number or a wildcard _Pattern. Any other value becomes an equality test against itself.
 * meetsCriteria dispatches on the stored operator to the comparison helpers. These use
 * CalculationHelper binary operations for values of the same class, compare error codes directly,
 * and use _Pattern's backtracking matcher for text equality.
 */
package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.stg.CellParseResult;
import com.quanetro.dxtg.stg.CellParser;
import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.CalculationHelper;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.BoolValue;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.EmptyValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.CellRef;

import java.util.Vector;

public class Criteria
{
	// comparison operators
	private static final int NOT_EQUAL_TO			= 0;
	private static final int EQUAL_TO				= 1;
	private static final int GREATER_THAN			= 2;
	private static final int GREATER_THAN_EQUAL_TO	= 3;
	private static final int LESS_THAN				= 4;
	private static final int LESS_THAN_EQUAL_TO		= 5;
	private static final int PATTERN_MATCH			= 6;

	/**
	 * Kept only to pass to CellParser and CalculationHelper.
	 */
	private SheetToGoModel mModel;
	private RecalcEnvironment mEnv;
	
	private int mOperator;
	/**
	 * Operand set by parsing: the empty value, a boolean, an error, a double or a _Pattern for
	 * string criteria, or the criteria object itself otherwise.
	 */
	private Object mComparisonObject;
	
	public Criteria(SheetToGoModel model, RecalcEnvironment env, Object criteria) throws CriteriaTooLongException
	{
		mModel = model;
		mEnv = env;
		
		// Only plain values are expected; references and ranges must be resolved by the caller.
		Debug.debug_assert(!(criteria instanceof CellRef) && !(criteria instanceof CellArea),
				"Criteria was passed an incorrect type. Should only receive values");
		
		parseCriteria(criteria);
	}
	
	/**
	 * An operator value with no case here yields false.
	 */
	public boolean meetsCriteria(Object value)
	{
		boolean matches;
		
		switch (mOperator)
		{
			case NOT_EQUAL_TO:
				matches = notEqualTo(value);
				break;
			case EQUAL_TO:
				matches = equalTo(value);
				break;
			case GREATER_THAN:
				matches = greaterThan(value);
				break;
			case GREATER_THAN_EQUAL_TO:
				matches = greaterThanEqualTo(value);
				break;
			case LESS_THAN:
				matches = lessThan(value);
				break;
			case LESS_THAN_EQUAL_TO:
				matches = lessThanEqualTo(value);
				break;
			default:
				matches = false;
				break;
		}
		
		return matches;
	}
	
	private void parseCriteria(Object criteria) throws CriteriaTooLongException
	{
		if (criteria instanceof String)
			parseCriteriaString(((String)criteria).toLowerCase());
		else
		{
			// Non-string criteria, such as numbers, mean plain equality.
			mOperator = EQUAL_TO;
			mComparisonObject = criteria;
		}
	}
	
	private void parseCriteriaString(String critString) throws CriteriaTooLongException
	{
		int strPos = 0;
		
		int len = critString.length();
		
		// get the operator
		if (len > 0)
		{
			// Consumes one or two operator characters; for example "<>5" sets NOT_EQUAL_TO and
			// leaves strPos at 2.
			switch (critString.charAt(strPos))
			{
				case '<':
					strPos++;
					
					if ((strPos < len) && (critString.charAt(strPos) == '='))
					{
						mOperator = LESS_THAN_EQUAL_TO;
						strPos++;
					}
					else if ((strPos < len) && (critString.charAt(strPos) == '>'))
					{
						mOperator = NOT_EQUAL_TO;
						strPos++;
					}
					else
						mOperator = LESS_THAN;
					break;
				case '=':
					mOperator = EQUAL_TO;
					strPos++;
					break;
				case '>':
					strPos++;
					
					if ((strPos < len) && (critString.charAt(strPos) == '='))
					{
						mOperator = GREATER_THAN_EQUAL_TO;
						strPos++;
					}
					else
						mOperator = GREATER_THAN;
					break;
				// Without a prefix strPos stays 0, and the whole string is the operand.
				default:
					mOperator = EQUAL_TO;
					break;
			}
			
			// An empty operand becomes the empty value, so "=" and "<>" compare against it. An
			// operand starting with '=', as in ">==x" with operand "=x", becomes a literal pattern
			// without being parsed.
			if (strPos == critString.length())
				mComparisonObject = ValueUtilities.getEmptyValue();
			else if (critString.charAt(strPos) == '=')
				mComparisonObject = new _Pattern(critString.substring(strPos, critString.length()));
			else
			{
				CellParseResult result = new CellParseResult();
				StringBuffer temp = new StringBuffer();
				String compObj = critString.substring(strPos, critString.length());
				temp.append(compObj);
				
				CellParser.parseCell(mModel, temp, null, result);
				
				switch (result.cellType)
				{
					case 5: // boolean
						// Any positive numeric value from the parser means true.
						mComparisonObject = ValueUtilities.getBoolValue((result.cellValue > 0) ? true : false);
						break;
					case 4: // error
						mComparisonObject = ErrorValue.getErrorByCode((int)result.cellValue);
						break;
					case 2: // label
						// Text becomes a _Pattern so that '*', '?' and '~' apply; this may throw
						// CriteriaTooLongException out of the constructor.
						mComparisonObject = new _Pattern(compObj);
						break;
					case 3: // number
						mComparisonObject = ValueUtilities.getDoubleValue(result.cellValue);
						break;
					default:
						mComparisonObject = ValueUtilities.getEmptyValue();
						break;
				}
			}
		}
		else
		{
			// An empty criteria string becomes an equality test against the empty value, as "="
			// does.
			mOperator = EQUAL_TO;
			mComparisonObject = ValueUtilities.getEmptyValue();
		}
	}
	
	/**
	 * This is plain negation, so a value whose type cannot be compared counts as unequal; for
	 * example "<>5" accepts every String cell.
	 */
	private boolean notEqualTo(Object val)
	{
		return !equalTo(val);
	}
	
	/**
	 * Picks the comparison by type: a wildcard match for a String against a pattern, code equality
	 * for two errors, and binary operation 11 for same-class pairs or an empty value against a
	 * String. Other pairs are unequal, so a number criterion never equals a String cell.
	 */
	private boolean equalTo(Object val)
	{
		boolean matches;
		
		if ((mComparisonObject instanceof _Pattern) && (val instanceof String))
			matches = ((_Pattern)mComparisonObject).matches((String)val);
		else if ((mComparisonObject instanceof ErrorValue) && (val instanceof ErrorValue))
			matches = (((ErrorValue)mComparisonObject).getValue() == ((ErrorValue)val).getValue());
		else if ((mComparisonObject.getClass() == val.getClass()) ||
				((val instanceof EmptyValue) && (mComparisonObject instanceof String)) ||
				((val instanceof String) && (mComparisonObject instanceof EmptyValue)))
		{
			// binary operation 11: equal to
			Object result = CalculationHelper.doBinaryOperation(mModel, mEnv, 11, val,
					mComparisonObject);
			
			// Anything but a true BoolValue, such as an error result, counts as no match.
			matches = ((result instanceof BoolValue) && ((BoolValue)result).mValue);
		}
		else
			matches = false;
		
		return matches;
	}
	
	/**
	 * Follows the same type rules as equalTo but without the empty cases; two errors compare by
	 * their numeric codes.
	 */
	private boolean greaterThan(Object val)
	{
		boolean greater;
		
		// The pattern's lower-cased source text is compared literally, so ">b*" orders against
		// "b*" with no wildcard expansion.
		if ((val instanceof String) && (mComparisonObject instanceof _Pattern))
		{
			// binary operation 13: greater than
			Object result = CalculationHelper.doBinaryOperation(mModel, mEnv, 13, val,
					((_Pattern)mComparisonObject).getString());
			
			greater = ((result instanceof BoolValue) && ((BoolValue)result).mValue);
		}
		else if ((mComparisonObject instanceof ErrorValue) && (val instanceof ErrorValue))
			greater = (((ErrorValue)val).getValue() > ((ErrorValue)mComparisonObject).getValue());
		else if (mComparisonObject.getClass() == val.getClass())
		{
			Object result = CalculationHelper.doBinaryOperation(mModel, mEnv, 13, val,
					mComparisonObject);
			
			greater = ((result instanceof BoolValue) && ((BoolValue)result).mValue);
		}
		else
			greater = false;
		
		return greater;
	}
	
	/**
	 * The equality half uses wildcard matching, while the greater half compares the pattern text
	 * literally.
	 */
	private boolean greaterThanEqualTo(Object val)
	{
		return greaterThan(val) || equalTo(val);
	}
	
	/**
	 * Mirrors greaterThan, using binary operation 9.
	 */
	private boolean lessThan(Object val)
	{
		boolean less;
		
		if ((val instanceof String) && (mComparisonObject instanceof _Pattern))
		{
			// binary operation 9: less than
			Object result = CalculationHelper.doBinaryOperation(mModel, mEnv, 9, val,
					((_Pattern)mComparisonObject).getString());
			
			less = ((result instanceof BoolValue) && ((BoolValue)result).mValue);
		}
		else if ((mComparisonObject instanceof ErrorValue) && (val instanceof ErrorValue))
			less = (((ErrorValue)val).getValue() < ((ErrorValue)mComparisonObject).getValue());
		else if (mComparisonObject.getClass() == val.getClass())
		{
			Object result = CalculationHelper.doBinaryOperation(mModel, mEnv, 9, val,
					mComparisonObject);
			
			less = ((result instanceof BoolValue) && ((BoolValue)result).mValue);
		}
		else
			less = false;
		
		return less;
	}
	
	private boolean lessThanEqualTo(Object val)
	{
		return lessThan(val) || equalTo(val);
	}
	
	/**
	 * Compiles wildcard text into commands: '*' matches any run, '?' matches one character, and
	 * '~' makes a following '*' or '?' literal. Literals match ignoring case.
	 */
	private static class _Pattern
	{
		private static final int MATCH_STRING_VAL			= 0;
		private static final int MATCH_ANY_SINGLE_CHAR_VAL	= 1;
		private static final int MATCH_ANY_NUM_OF_CHARS_VAL	= 2;
		
		/**
		 * These are shared instances, so the '*' case can compare lastCmd by identity.
		 */
		private static final Integer MATCH_STRING				= new Integer(MATCH_STRING_VAL);
		private static final Integer MATCH_ANY_SINGLE_CHAR		= new Integer(MATCH_ANY_SINGLE_CHAR_VAL);
		private static final Integer MATCH_ANY_NUM_OF_CHARS		= new Integer(MATCH_ANY_NUM_OF_CHARS_VAL);
		
		/**
		 * After a '*' the next literal may start anywhere; otherwise it must start at the current
		 * position.
		 */
		private static final int STATE_MATCH_AT_POS		= 0;
		private static final int STATE_MATCH_ANY_POS	= 1;
		
		/**
		 * Entry i of mStrings is the literal for command i, or null for wildcard commands.
		 */
		private Vector mCommands;
		private Vector mStrings;
		private String mPattern;
		
		public _Pattern(String pattern) throws CriteriaTooLongException
		{
			mCommands = new Vector();
			mStrings = new Vector();
			mPattern = null;
			
			// Patterns of 256 or more characters are rejected.
			if (pattern.length() >= 256)
				throw new CriteriaTooLongException();
			
			Integer command = null;
			Integer lastCmd = null;
			StringBuffer string = new StringBuffer();
			
			int len = pattern.length();
			
			mPattern = pattern.toLowerCase();
			
			for (int i = 0; i < len; i++)
			{
				char ch = mPattern.charAt(i);
				
				switch (ch)
				{
					// Before '*' or '?' the escape is skipped and that character is appended
					// literally; before anything else the '~' itself is kept. For example "a~*b"
					// compiles to the single literal "a*b".
					case '~':
						command = MATCH_STRING;
						
						if (((i + 1) < len) && ((mPattern.charAt(i + 1) == '*') || (mPattern.charAt(i + 1) == '?')))
							i++;
						
						string.append(mPattern.charAt(i));
						break;
					// Flushes any pending literal, then adds one any-run command unless the last
					// command already was one, so "a**b" compiles to "a", any-run, "b".
					case '*':
						if (command != null)
						{
							lastCmd = command;
							mCommands.addElement(command);
							
							mStrings.addElement((string.length() > 0) ? string.toString() : null);
							
							command = null;
							string.setLength(0);
						}
						
						if (lastCmd != MATCH_ANY_NUM_OF_CHARS)
						{
							lastCmd = MATCH_ANY_NUM_OF_CHARS;
							mCommands.addElement(MATCH_ANY_NUM_OF_CHARS);
							mStrings.addElement(null);
						}
						
						break;
					// Each '?' adds its own command, so "??" needs two characters.
					case '?':
						if (command != null)
						{
							mCommands.addElement(command);
							mStrings.addElement((string.length() > 0) ? string.toString() : null);
							
							command = null;
							string.setLength(0);
						}
						
						lastCmd = MATCH_ANY_SINGLE_CHAR;
						mCommands.addElement(MATCH_ANY_SINGLE_CHAR);
						mStrings.addElement(null);
						break;
					default:
						command = MATCH_STRING;
						string.append(ch);
						break;
				}
			}
			
			if (command != null)
			{
				mCommands.addElement(command);
				mStrings.addElement((string.length() > 0) ? string.toString() : null);
			}
		}
		
		public boolean matches(String string)
		{
			return matches(string, 0, 0);
		}
		
		/**
		 * Walks the commands from startCmd with the text position at startChar; after a '*', each
		 * occurrence of the next literal is tried by recursing on the remaining commands. For
		 * example "a*c" on "abc" matches "a", finds "c" at 2 and recurses at position 3 with no
		 * commands left, which succeeds.
		 */
		private boolean matches(String string, int startChar, int startCmd)
		{
			int strlen = string.length();
			int pos = startChar;
			int currState = STATE_MATCH_AT_POS;
			int numCmds = mCommands.size();
			String patString;
			int patStrlen;
			
			for (int i = startCmd; i < numCmds; i++)
			{
				Integer cmd = (Integer)mCommands.elementAt(i);
				
				switch(cmd.intValue())
				{
					case MATCH_STRING_VAL:
						patString = (String)mStrings.elementAt(i);
						patStrlen = patString.length();
						
						if (pos == strlen)
							return false;
						
						if (currState == STATE_MATCH_ANY_POS)
						{
							// now try to match it with the pattern at any position
							for (int searchPos = pos; searchPos < strlen; searchPos++)
								if (string.regionMatches(true, searchPos, patString, 0, patStrlen))
									if (matches(string, searchPos + patStrlen, i + 1))
										return true;
							
							return false;
						}
						
						// now try to match it with the pattern at the current position
						if (!string.regionMatches(true, pos, patString, 0, patStrlen))
							return false;
						
						pos += patStrlen;
						currState = STATE_MATCH_AT_POS;
						break;
					case MATCH_ANY_SINGLE_CHAR_VAL:
						// '?' consumes one character without changing state, so after "*?" the
						// next literal can still float.
						if (pos == strlen)
							return false;
						
						pos++;
						break;
					case MATCH_ANY_NUM_OF_CHARS_VAL:
						currState = STATE_MATCH_ANY_POS;
						break;
				}
			}
			
			// Returns true when the text is used up or the pattern ends in a pending '*'; for
			// example "ab" against "abc" fails with one character left.
			return ((pos >= strlen) || (currState == STATE_MATCH_ANY_POS));
		}
		
		public String getString()
		{
			return mPattern;
		}
	}
}
