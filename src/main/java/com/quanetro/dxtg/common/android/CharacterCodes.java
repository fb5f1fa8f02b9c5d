/*
 * Names character values as char constants; CustomInputDialog compares single typed characters
 * against LINEFEED and ENTER.
 */
package com.quanetro.dxtg.common.android;

public class CharacterCodes 
{
	public static final char DELETE    = 7;        
	public static final char BACKSPACE = 8;        
	public static final char TAB       = 9;       
	public static final char LINEFEED  = 10;       
	public static final char ENTER     = 13;        
	public static final char SPACE     = 32;        
	
}
