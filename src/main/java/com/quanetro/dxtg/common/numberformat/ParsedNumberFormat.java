package com.quanetro.dxtg.common.numberformat;

/**
 * Class that represents a parsed number format string 
 * and it's associated sections.
 */
public final class ParsedNumberFormat 
{
	/*
	 * Data members
	 */
	
	/**
	 * number format sections 
	 */
	public NumberFormatSection section[];
	/**
	 * Number of sections
	 */
	public int sectionCount;
	
	/**
	 * Constructor
	 */
	public ParsedNumberFormat()	{
		// Four sections are created once and reused. sectionCount says how many are in use.
		section = new NumberFormatSection[4];
		for (int i = 0; i < section.length; i++)
			section[i] = new NumberFormatSection();	
	}
	
	/**
	 * resets this format object's sections.
	 */
	public void reset()	{
		// All four are reset even if fewer were used, so stale sections never keep old flags.
		for (int i = 0; i < 4; i++) {
			section[i].reset();
		}
		sectionCount = 0;
	}
}
