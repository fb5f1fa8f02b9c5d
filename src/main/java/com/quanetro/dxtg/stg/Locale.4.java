package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.numberformat.CommonLocale;

public class Locale extends CommonLocale
{
    
    /**
     * Returns the special format codes offered for the given locale index,
     * or an empty array when the locale has none.
     */
    public static char[][] getDialogSpecialFormatStrings(int localeIndex)
    {
        // Stays null for the cases that break without allocating; the check after the switch turns
        // that null into an empty array, so callers never receive null.
        char[][] rtn = null;
        // Counts the slots filled so far. It is zero after the switch only when no case filled any
        // slot.
        int index = 0;
        
        // Each case must allocate exactly as many slots as it fills. Too few throws
        // ArrayIndexOutOfBoundsException, and too many leaves trailing null entries that callers
        // would receive.
        switch (localeIndex) {
	        case 1:
	        case 2:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 10:
	        case 12:
	        case 13:
	        case 14:
	        case 16:
	        case 18:
	        case 19:
	        case 20:
	        case 21:
	        case 23:
	        case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 35:
			case 37:
			case 40:
			case 42:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
				// Every index listed here gets an empty array. Moving an index out of this list
				// changes its result from empty to whatever case or default it then reaches.
				break;	// no special formats
	            
	        case 3:
	            rtn = new char[2][];
	            // In these codes a Java "\\" yields one backslash, which makes the next character
	            // print as a literal. A bracketed condition picks the section: 5551234 meets
	            // [<=9999999] and prints 555-1234, while 5551234567 falls to the second section
	            // and prints 555-123-4567.
	            rtn[index++] = "[<=9999999]###\\-####;###\\-###\\-####".toCharArray();
	            rtn[index++] = "000\\ 000\\ 000".toCharArray();
	            break;
	            
	        // The order of the entries here is the order of the returned array, so reordering
	        // changes which format appears at each position.
	        case 9:
	        	rtn = new char[8][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[>=3000000000000]#\" \"##\" \"##\" \"##\" \"###\" \"###\" | \"##;#\" \"##\" \"##\" \"##\" \"###\" \"###".toCharArray();
				rtn[index++] = "0#\" \"##\" \"##\" \"##\" \"##".toCharArray();
				rtn[index++] = "0##\\-000\" \"00\" \"00".toCharArray();
				rtn[index++] = "[>=10000000000]#\\-###\\-###\\-###;[>=10000000]\\(###\\)\" \"###\\-####;000\\-0000".toCharArray();
				rtn[index++] = "##\" \"00\" \"00".toCharArray();
				rtn[index++] = "#\" \"00\" \"00\" \"00".toCharArray();
				rtn[index++] = "0##\"/\"000\" \"00\" \"00".toCharArray();     	
				break;
				
	        case 11:
	            rtn = new char[2][];
	            // This holds the same two codes as case 3 in the opposite order, so each case must
	            // be edited separately.
	            rtn[index++] = "000\\ 000\\ 000".toCharArray();
	            rtn[index++] = "[<=9999999]###\\-####;###\\-###\\-####".toCharArray();
	            break;
				
	        case 15:
	            rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
	            rtn[index++] = "############".toCharArray();
	            rtn[index++] = "[<=9999999]####\\-####;\\(0###\\)\\ ####\\-####".toCharArray();
	            rtn[index++] = "000\\-00\\-0000".toCharArray();
	            break;
				
	        case 17:
	        	rtn = new char[11][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "\\A\\-00000".toCharArray();
				rtn[index++] = "\\C\\H\\-00000".toCharArray();
				rtn[index++] = "\\D\\-00000".toCharArray();
				rtn[index++] = "\\L\\-00000".toCharArray();
				rtn[index++] = "\\[@\\]".toCharArray();
				rtn[index++] = "0000\\-00\\ 00\\ 00".toCharArray();
				rtn[index++] = "000\\.00\\.000\\.000".toCharArray();
				rtn[index++] = "\\I\\S\\B\\N\\ #\\-###\\-#####\\-#".toCharArray();
				rtn[index++] = "\\I\\S\\B\\N\\ #\\-####\\-####\\-#".toCharArray();
				rtn[index++] = "\\I\\S\\B\\N\\ #\\-#####\\-###\\-#".toCharArray();
				break;

	        case 22:
	            rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
	            rtn[index++] = "00000\\-0000".toCharArray();
	            rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
	            rtn[index++] = "000\\-00\\-0000".toCharArray();
	            break;

	        case 31:
	        	rtn = new char[6][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "000\\-00\\-0000".toCharArray();
				rtn[index++] = "[$-42D]0".toCharArray();
	            rtn[index++] = "[$-42D]0.00".toCharArray();
				break;
	        // Cases 33 and 47 return identical lists but are kept apart, so a change to one does
	        // not reach the other.
	        case 33:
	        	rtn = new char[4][];
	        	rtn[index++] = "000\\ 00".toCharArray();
				rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=99999]###\\ ##;##\\ ##\\ ##".toCharArray();
				rtn[index++] = "[<=9999999]###\\ ##\\ ##;##\\ ##\\ ##\\ ##".toCharArray();
				break;
	        case 34:
	            rtn =  new char[3][];
	            rtn[index++] = "####".toCharArray();
	            rtn[index++] = "##\\ ##\\ ##\\ ##".toCharArray();
	            rtn[index++] = "##\\ ##\\ ##\\-####".toCharArray(); 
	            break;
	        case 36:
	        	rtn = new char[6][];
	        	rtn[index++] = "00.00.00.000".toCharArray();
				rtn[index++] = "0#########".toCharArray();
				rtn[index++] = "####\\-##\\-###".toCharArray();
				rtn[index++] = "0#\\-#######".toCharArray();
				rtn[index++] = "0##\\-#######".toCharArray();
				rtn[index++] = "0###\\-######".toCharArray();
				break;
	        case 38:
	        	rtn = new char[4][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=999999]######;\\(0##\\)\\ ######".toCharArray();
				rtn[index++] = "[<=9999999]#######;\\(\\+###\\)\\ #######".toCharArray();
				rtn[index++] = "00000000".toCharArray();
				break;
			case 39:
				rtn = new char[6][];
	            rtn[index++] = "\"H-\"0000".toCharArray();
				rtn[index++] = "00000000\\-0\\-00".toCharArray();
				rtn[index++] = "[>=3620000000]#\\ \\(##\\)\\ ###\\-###;[>=20000000]#\\ \\(##\\)\\ ###\\-###;#\\ \\(#\\)\\ ###\\-##\\-##".toCharArray();
				rtn[index++] = "000000\\-0\\-00".toCharArray();
				rtn[index++] = "0000\\ 0000\\ 0000\\ 0000".toCharArray();
				rtn[index++] = "[<=999999999]\\(##\\)\\ ###\\-##\\-##;[<=6999999999]0#\\ \\(##\\)###\\-##\\-##;#\\ \\(##\\)\\ ###\\-##\\-##".toCharArray();
				break;
			case 41:
				rtn = new char[4][];
	            rtn[index++] = "[<=9999]0000;General".toCharArray();
				rtn[index++] = "[<=9999]\"N-\"0000;General".toCharArray();
				rtn[index++] = "[<=99999999]##_ ##_ ##_ ##;\\(\\+##\\)_ ##_ ##_ ##_ ##".toCharArray();
				rtn[index++] = "000000\\-00000".toCharArray();
				break;
			case 43:
				rtn = new char[5][];
	            rtn[index++] = "00\\-000".toCharArray();
				rtn[index++] = "[<=999999]###\\-###;\\(###\\)\\ ###\\-###".toCharArray();
				rtn[index++] = "[<=9999999]###\\-##\\-##;\\(###\\)\\ ###\\-##\\-##".toCharArray();
				rtn[index++] = "00000000000".toCharArray();
				rtn[index++] = "000\\-000\\-00\\-00".toCharArray();
				break;
	        case 44:
	            rtn =  new char[4][];
	            rtn[index++] = "00000".toCharArray();
	            rtn[index++] = "00000\\-000".toCharArray(); 
	            rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
	            rtn[index++] = "000000000\\-00".toCharArray(); 
	            break;
	        case 45:
	        	rtn = new char[4][];
	        	rtn[index++] = "0000".toCharArray();
				rtn[index++] = "0000\\-000".toCharArray();
				rtn[index++] = "[<=999999999]###\\ ###\\ ###;\\(###\\)\\ ###\\ ###\\ ###".toCharArray();
				rtn[index++] = "000000000".toCharArray();
				break;
			case 46:
				rtn = new char[4][];
	            rtn[index++] = "000000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "0000".toCharArray();
				break;
	        case 47:
	        	rtn = new char[4][];
	        	rtn[index++] = "000\\ 00".toCharArray();
				rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=99999]###\\ ##;##\\ ##\\ ##".toCharArray();
				rtn[index++] = "[<=9999999]###\\ ##\\ ##;##\\ ##\\ ##\\ ##".toCharArray();
				break;
	        case 48:
	        	rtn = new char[5][];
	        	rtn[index++] = "00000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "00000000".toCharArray();
				rtn[index++] = "[$-41F]0".toCharArray();
	            rtn[index++] = "[$-41F]0.00".toCharArray();
				break;
			// This matches the default list, but because it is written out, editing the default
			// leaves index 49 unchanged.
			case 49:
				rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "000\\-00\\-0000".toCharArray();
				break;
			// This catches every index not listed above, including negative and out-of-range
			// values, and returns four codes rather than an empty array.
			default:
				rtn = new char[4][];
	            rtn[index++] = "00000".toCharArray();
				rtn[index++] = "00000\\-0000".toCharArray();
				rtn[index++] = "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####".toCharArray();
				rtn[index++] = "000\\-00\\-0000".toCharArray();
				break;  
		}
        
        // This is reached only from the no-special-format cases, where rtn is still null.
        if (index == 0) {
        	rtn = new char[0][];
        }
        
		// Every call builds fresh arrays through toCharArray, so a caller may modify the result
		// without affecting later calls.
		return rtn;
    }
    
}	//end class Locale
