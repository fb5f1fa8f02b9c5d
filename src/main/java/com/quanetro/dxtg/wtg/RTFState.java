/*
 * Holds one character format and one paragraph format, created once and reused. setStateDefaults
 * clears both and reapplies a fixed shade color, font size, alignment and line spacing; either
 * half can also be reset alone.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

class RTFState
{

	UICharFormat mCharFormat = null;
	UIParaFormat mParaFormat = null;

	RTFState() {
		mCharFormat = new UICharFormat();
		mParaFormat = new UIParaFormat();
	}
	
	void setStateDefaults() {
		setStateCharDefaults();
		setStateParaDefaults();
	}
	
	void setStateCharDefaults() {
		mCharFormat.clear();
		mCharFormat.setShadeColor(0x00FFFFFF);
		mCharFormat.setFontSize((short)24);
	}
	
	void setStateParaDefaults() {
		mParaFormat.clear();
		mParaFormat.setAlignment(0);
		mParaFormat.setLineSpacing(
			0, 240);
	}
}
