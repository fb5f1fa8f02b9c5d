/*
 * Maps the module's string constants onto Android resource ids from the app's generated R class
 * and keeps a shared Resources object for resolving them; WordToGoException reads that object in
 * getResourceString, so it has to be assigned before such a lookup.
 */
package com.quanetro.dxtg.wtg;

import android.content.res.Resources;

import com.quanetro.docstogoapp.R;

// String resource ids and resources used by the Word To Go module
public class WordToGo
{
	/* constants
	 *************************************************************************/
	
	// Strings used by objects throughout Word To Go module
	public static final int STR_NONE_STRING = R.string.STR_NONE_STRING;
	public static final int STR_LOADING_GRAPHIC = R.string.STR_LOADING_GRAPHIC;
	public static final int STR_UNSUPPORTED_FORMAT_PASSWORD_TO_OPEN = R.string.STR_UNSUPPORTED_FORMAT_PASSWORD_TO_OPEN;
	public static final int STR_UNSUPPORTED_FORMAT_LINKED_TEXT_BOXES = R.string.STR_UNSUPPORTED_FORMAT_LINKED_TEXT_BOXES;
	public static final int STR_UNSUPPORTED_FORMAT_SUPPLEMENTAL_FILES = R.string.STR_UNSUPPORTED_FORMAT_SUPPLEMENTAL_FILES;
	public static final int STR_UNSUPPORTED_FORMAT_VERSIONING_INFO = R.string.STR_UNSUPPORTED_FORMAT_VERSIONING_INFO;
	public static final int STR_UNSUPPORTED_FORMAT_GLOSSARY_DOCUMENT = R.string.STR_UNSUPPORTED_FORMAT_GLOSSARY_DOCUMENT;
	public static final int STR_UNSUPPORTED_FORMAT_WORD_95 = R.string.STR_UNSUPPORTED_FORMAT_WORD_95;
	public static final int STR_UNSUPPORTED_FORMAT_WORD_XML = R.string.STR_UNSUPPORTED_FORMAT_WORD_XML;
	/**
	 * The constant name and resource name differ: STR_UNSUPPORTED_FORMAT_OTHER resolves to the
	 * resource called STR_UNSUPPORTED_FORMAT_WORD_OTHER.
	 */
	public static final int STR_UNSUPPORTED_FORMAT_OTHER = R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER;
	public static final int STR_UNSUPPORTED_FORMAT_WORKBOOK_DOCUMENT = R.string.STR_UNSUPPORTED_FORMAT_WORKBOOK_DOCUMENT;
	public static final int STR_TRACK_HIDDEN = R.string.STR_TRACK_HIDDEN;
	public static final int STR_TRACK_DOUBLE_UNDERLINE = R.string.STR_TRACK_DOUBLE_UNDERLINE;
	public static final int STR_MENU_UNDERLINE = R.string.STR_MENU_UNDERLINE;
	public static final int STR_TRACK_COLOR_ONLY = R.string.STR_TRACK_COLOR_ONLY;
	public static final int STR_TRACK_DOUBLE_STRIKETHROUGH = R.string.STR_TRACK_DOUBLE_STRIKETHROUGH;

	/**
	 * Public and static, so one Resources instance serves every user of the module; it is null
	 * until some code assigns it, and WordToGoException dereferences it without a check.
	 */
	public static Resources mResources;
}
