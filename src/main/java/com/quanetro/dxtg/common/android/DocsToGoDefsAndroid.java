/*
 * Maps symbolic names onto the Android string resource IDs that the build generates in the app's R
 * class, so other code can refer to user-visible text through one interface instead of importing R
 * directly. Every constant copies the R.string field that has the identical name, so the wording
 * and its translations live only in the resource XML. The interface holds no methods and no state.
 * Callers turn a constant into text at run time through a Context or Resources lookup, either by
 * implementing the interface or by naming its fields through it.
 */
package com.quanetro.dxtg.common.android;

import com.quanetro.docstogoapp.R;

/**
 * String resource IDs used by Docs To Go.
 */
public interface DocsToGoDefsAndroid
{
    /**
     * Fields declared in an interface are implicitly public, static and final, so these modifiers
     * only restate what Java already applies. Each value is an int resource ID, not text.
     * Appending it to a String yields digits rather than the message. To show the message, pass
     * the ID to Resources.getString, Context.getString or an int-taking overload such as
     * TextView.setText(int).
     */
    public static final int STR_CANCEL									= R.string.STR_CANCEL;
    /**
     * The right-hand side names a field that the Android resource build generates from a string
     * entry. If that entry is renamed or deleted, R.string no longer has the field and this line
     * stops compiling, so the constant and its resource entry have to be renamed together.
     */
    public static final int STR_CHAPI_CONTENT_HANDLER					= R.string.STR_CHAPI_CONTENT_HANDLER;
    public static final int STR_CHAPI_EXCEPTION_WTG						= R.string.STR_CHAPI_EXCEPTION_WTG;
    /**
     * The integer behind each constant is assigned by the resource build and can change from one
     * build to the next. Persisting it, or comparing it with a number saved by another build, can
     * select a different string. If a value must outlive the process, store the constant's name or
     * the resolved text.
     */
    public static final int STR_CHECKING_FOR_UPDATES					= R.string.STR_CHECKING_FOR_UPDATES;
    public static final int STR_CLOSE									= R.string.STR_CLOSE;
    public static final int STR_CONTINUE								= R.string.STR_CONTINUE;
    public static final int STR_CUSTOM									= R.string.STR_CUSTOM;
    /**
     * A plain name and its _DESCRIPTION partner are separate resource entries with independent
     * IDs. The caller chooses which one to load, and nothing here ties them together, so editing
     * one entry's text leaves the other unchanged.
     */
    public static final int STR_DOCSTOGO                                = R.string.STR_DOCSTOGO;
    public static final int STR_DOCSTOGO_DESCRIPTION                    = R.string.STR_DOCSTOGO_DESCRIPTION;
    public static final int STR_DOWNLOAD								= R.string.STR_DOWNLOAD;
    public static final int STR_FILE_BROWSER_TITLE						= R.string.STR_FILE_BROWSER_TITLE;
    /**
     * Lookups follow the device's current locale. Android takes the string from the best-matching
     * values folder and falls back to the default values folder. An entry that exists only under a
     * locale qualifier therefore throws Resources.NotFoundException on devices set to other
     * locales.
     */
    public static final int STR_FILENAME_TOO_LONG	                    = R.string.STR_FILENAME_TOO_LONG;
    public static final int STR_IT_POLICY_ACTIVATION_ERROR		        = R.string.STR_IT_POLICY_ACTIVATION_ERROR;
    public static final int STR_JUMP_SCREEN_TITLE						= R.string.STR_JUMP_SCREEN_TITLE;
    public static final int STR_LICENSE_AGREEMENT						= R.string.STR_LICENSE_AGREEMENT;
    public static final int STR_LICENSE_AGREEMENT_TEXT					= R.string.STR_LICENSE_AGREEMENT_TEXT;
    /**
     * The STR_MENU_* names in this run and the ones further down share one scope, because all
     * fields of an interface do. Declaring the same name twice is a compile error, which keeps
     * each menu label bound to exactly one resource.
     */
    public static final int STR_MENU_CLEAR_RECENT_DOCUMENTS				= R.string.STR_MENU_CLEAR_RECENT_DOCUMENTS;
    public static final int STR_MENU_COPY								= R.string.STR_MENU_COPY;
    public static final int STR_MENU_CUT								= R.string.STR_MENU_CUT;
    public static final int STR_MENU_FIND_NEXT							= R.string.STR_MENU_FIND_NEXT;
    public static final int STR_MENU_PASTE								= R.string.STR_MENU_PASTE;
    public static final int STR_MENU_REDO								= R.string.STR_MENU_REDO;
    public static final int STR_MENU_SPELL_CHECK						= R.string.STR_MENU_SPELL_CHECK;
    public static final int STR_MENU_UNDO								= R.string.STR_MENU_UNDO;
	public static final int STR_MUST_SELECT_REGION						= R.string.STR_MUST_SELECT_REGION;
    public static final int STR_NEED_42_DEVICE                          = R.string.STR_NEED_42_DEVICE;
    public static final int STR_NO_CONNECTION							= R.string.STR_NO_CONNECTION;
    public static final int STR_PHONE									= R.string.STR_PHONE;
    /**
     * Each name here resolves through the same lookup as the rest. The interface attaches no
     * behaviour to any constant, so whatever a message implies happens in the code that shows it.
     */
    public static final int STR_RECOVERY_VERSION_MISMATCH               = R.string.STR_RECOVERY_VERSION_MISMATCH;
    public static final int STR_REGI_LABEL								= R.string.STR_REGI_LABEL;
    public static final int STR_REGI_REQUIRED							= R.string.STR_REGI_REQUIRED;
    /**
     * The STR_SAVE_AS_* entries share a prefix only. The interface sets no order or dependency
     * among them, so a dialog may load any subset. Adding another one takes a matching string
     * entry plus a line here.
     */
    public static final int STR_SAVE_AND_SEND                           = R.string.STR_SAVE_AND_SEND;
    public static final int STR_SAVE_AS_CANCEL							= R.string.STR_SAVE_AS_CANCEL;
    public static final int STR_SAVE_AS_FILENAME						= R.string.STR_SAVE_AS_FILENAME;
    public static final int STR_SAVE_AS_FILE_EXISTS						= R.string.STR_SAVE_AS_FILE_EXISTS;
    public static final int STR_SAVE_AS_FILE_NAME_NOT_SPECIFIED		    = R.string.STR_SAVE_AS_FILE_NAME_NOT_SPECIFIED;
    public static final int STR_SAVE_AS_FILE_READONLY					= R.string.STR_SAVE_AS_FILE_READONLY;
    public static final int STR_SAVE_AS_FORMAT							= R.string.STR_SAVE_AS_FORMAT;
    public static final int STR_SAVE_AS_SAVE							= R.string.STR_SAVE_AS_SAVE;
    public static final int STR_SAVE_AS_SAVE_FILE						= R.string.STR_SAVE_AS_SAVE_FILE;
    /**
     * STR_SELECT, STR_SELECT_ACTIVATION_OPTION and STR_SELECT_THIS_FOLDER are unrelated IDs
     * despite the shared prefix. Changing the text of one entry does not touch the others.
     */
    public static final int STR_SELECT									= R.string.STR_SELECT;
    public static final int STR_SELECT_ACTIVATION_OPTION				= R.string.STR_SELECT_ACTIVATION_OPTION;
    public static final int STR_SELECT_THIS_FOLDER						= R.string.STR_SELECT_THIS_FOLDER;
    /**
     * A plain name and its _TM partner are two separate entries, so the two forms can be worded
     * and translated independently. The caller decides which form appears in a given place.
     */
    public static final int STR_SHEETTOGO								= R.string.STR_SHEETTOGO;
    public static final int STR_SHEETTOGO_TM							= R.string.STR_SHEETTOGO_TM;
    public static final int STR_SLIDESHOWTOGO							= R.string.STR_SLIDESHOWTOGO;
    public static final int STR_SLIDESHOWTOGO_TM						= R.string.STR_SLIDESHOWTOGO_TM;
    public static final int STR_SPELLCHECK_LOCALE_NOT_SUPPORTED	        = R.string.STR_SPELLCHECK_LOCALE_NOT_SUPPORTED;
    /**
     * The STR_UNDERLINE_* run gives one ID per named variant. The interface attaches no order or
     * numeric code to them, so any mapping between these labels and a document's underline setting
     * has to be made by the calling code. Reordering these lines changes nothing at run time,
     * because each initializer reads only its own R.string field.
     */
    public static final int STR_STRIKETHROUGH							= R.string.STR_STRIKETHROUGH;
    public static final int STR_UNDERLINE								= R.string.STR_UNDERLINE;
    public static final int STR_UNDERLINE_BY_WORD						= R.string.STR_UNDERLINE_BY_WORD;
    public static final int STR_UNDERLINE_NONE							= R.string.STR_UNDERLINE_NONE;
    public static final int STR_UNDERLINE_SINGLE						= R.string.STR_UNDERLINE_SINGLE;
    public static final int STR_UNDERLINE_DOUBLE						= R.string.STR_UNDERLINE_DOUBLE;
    public static final int STR_UNDERLINE_WAVY							= R.string.STR_UNDERLINE_WAVY;
    public static final int STR_UNDERLINE_THICK							= R.string.STR_UNDERLINE_THICK;
    public static final int STR_UNDERLINE_DOT							= R.string.STR_UNDERLINE_DOT;
    public static final int STR_UNDERLINE_DOT_DASH						= R.string.STR_UNDERLINE_DOT_DASH;
    public static final int STR_UNDERLINE_DOT_DOT_DASH					= R.string.STR_UNDERLINE_DOT_DOT_DASH;
    public static final int STR_UNDERLINE_DASH							= R.string.STR_UNDERLINE_DASH;
    public static final int STR_UNDERLINE_LONG_DASH						= R.string.STR_UNDERLINE_LONG_DASH;
    public static final int STR_UNDERLINE_DOUBLE_WAVY					= R.string.STR_UNDERLINE_DOUBLE_WAVY;
    public static final int STR_UNDERLINE_THICK_DASH					= R.string.STR_UNDERLINE_THICK_DASH;
    public static final int STR_UNDERLINE_THICK_DOT						= R.string.STR_UNDERLINE_THICK_DOT;
    public static final int STR_UNDERLINE_THICK_DOT_DASH				= R.string.STR_UNDERLINE_THICK_DOT_DASH;
    public static final int STR_UNDERLINE_THICK_DOT_DOT_DASH			= R.string.STR_UNDERLINE_THICK_DOT_DOT_DASH;
    public static final int STR_UNDERLINE_THICK_LONG_DASH				= R.string.STR_UNDERLINE_THICK_LONG_DASH;
    public static final int STR_UNDERLINE_THICK_WAVY					= R.string.STR_UNDERLINE_THICK_WAVY;
    /**
     * STR_UNSUPPORTED_DIRECTORY and STR_UNSUPPORTED_DIRECTORY_FROM_ROOT are separate entries.
     * Choosing between them depends on the calling code, not on anything declared here.
     */
    public static final int STR_UNSUPPORTED_DIRECTORY                   = R.string.STR_UNSUPPORTED_DIRECTORY;
    public static final int STR_UNSUPPORTED_DIRECTORY_FROM_ROOT         = R.string.STR_UNSUPPORTED_DIRECTORY_FROM_ROOT;
    public static final int STR_UPDATES_FOUND							= R.string.STR_UPDATES_FOUND;
    public static final int STR_UPDATE_BODY								= R.string.STR_UPDATE_BODY;
    /**
     * The blank line after this entry only separates two runs of declarations. Both runs belong to
     * the same interface and are reached in the same way.
     */
    public static final int STR_WEB_SERVICE_NOT_AVAILABLE              	= R.string.STR_WEB_SERVICE_NOT_AVAILABLE;

    /**
     * INTERNET_COMM_DISABLED is the only name in the interface without the STR_ prefix. It still
     * copies the identically named R.string field, so a search for constants by the STR_ prefix
     * will not find it.
     */
    public static final int INTERNET_COMM_DISABLED						= R.string.INTERNET_COMM_DISABLED;
    /**
     * STR_1OF2 and STR_2OF2 are independent IDs. Nothing here requires them to be shown together
     * or in sequence; that is left to the caller.
     */
    public static final int STR_1OF2									= R.string.STR_1OF2;
    public static final int STR_2OF2									= R.string.STR_2OF2;
    /**
     * The numbered STR_ABOUT_SCREEN_* parts, such as TEXT1 and TEXT2 or LINK1_TEXT and LINK2_TEXT,
     * are separate resources, so a translation has to supply each part. If a locale folder lacks
     * one part, Android shows the default-folder text for that part alone, which can mix two
     * languages on one screen.
     */
    public static final int STR_ABOUT_SCREEN_CREDIT_GOOGLE_TEXT1		= R.string.STR_ABOUT_SCREEN_CREDIT_GOOGLE_TEXT1;
    public static final int STR_ABOUT_SCREEN_CREDIT_GOOGLE_TEXT2		= R.string.STR_ABOUT_SCREEN_CREDIT_GOOGLE_TEXT2;
    public static final int STR_ABOUT_SCREEN_LINK1_TEXT					= R.string.STR_ABOUT_SCREEN_LINK1_TEXT;
    public static final int STR_ABOUT_SCREEN_LINK2_TEXT					= R.string.STR_ABOUT_SCREEN_LINK2_TEXT;
    public static final int STR_ABOUT_SCREEN_REGISTER_LINK				= R.string.STR_ABOUT_SCREEN_REGISTER_LINK;
    public static final int STR_ABOUT_SCREEN_TITLE						= R.string.STR_ABOUT_SCREEN_TITLE;
    /**
     * STR_ACCEPT and STR_DECLINE are separate from STR_MENU_ACCEPT and STR_MENU_DECLINE. The same
     * action can therefore be worded differently on a button and in a menu, and changing one entry
     * leaves the other as it was.
     */
    public static final int STR_ACCEPT									= R.string.STR_ACCEPT;
    public static final int STR_ACTION_CANNOT_BE_UNDONE					= R.string.STR_ACTION_CANNOT_BE_UNDONE;
    public static final int STR_ACTION_MAY_TAKE_A_WHILE					= R.string.STR_ACTION_MAY_TAKE_A_WHILE;
    public static final int STR_ACTIVATE								= R.string.STR_ACTIVATE;
    public static final int STR_ACTIVATE_CLICK							= R.string.STR_ACTIVATE_CLICK;
    public static final int STR_ACTIVATE_EXTRACT_KEY					= R.string.STR_ACTIVATE_EXTRACT_KEY;
    public static final int STR_ACTIVATE_PREMIUM						= R.string.STR_ACTIVATE_PREMIUM;
    public static final int STR_ACTIVATE_PREMIUM_EDITION				= R.string.STR_ACTIVATE_PREMIUM_EDITION;
    public static final int STR_ACTIVATE_PREMIUM_EDITION_BODY			= R.string.STR_ACTIVATE_PREMIUM_EDITION_BODY;
    public static final int STR_ACTIVATE_PREMIUM_SUBSCRIPTION			= R.string.STR_ACTIVATE_PREMIUM_SUBSCRIPTION;
    /**
     * At the language level, STR_ACTIVATION1, STR_ACTIVATION2 and STR_ACTIVATION3 are three
     * unrelated int constants. Any sequence they form on screen is set where they are loaded, and
     * a translation needs all three entries.
     */
    public static final int STR_ACTIVATION1								= R.string.STR_ACTIVATION1;
    public static final int STR_ACTIVATION2								= R.string.STR_ACTIVATION2;
    public static final int STR_ACTIVATION3								= R.string.STR_ACTIVATION3;
    public static final int STR_ACTIVATION_DEMO_SUCCESSFUL				= R.string.STR_ACTIVATION_DEMO_SUCCESSFUL;
    public static final int STR_ACTIVATION_FAILURE						= R.string.STR_ACTIVATION_FAILURE;
    public static final int STR_ACTIVATION_KEY							= R.string.STR_ACTIVATION_KEY;
    public static final int STR_ACTIVATION_OPTIONS						= R.string.STR_ACTIVATION_OPTIONS;
    public static final int STR_ACTIVATION_RENEW_OPTIONS_ACTIVATE		= R.string.STR_ACTIVATION_RENEW_OPTIONS_ACTIVATE;
    public static final int STR_ACTIVATION_RENEW_OPTIONS_BUY1			= R.string.STR_ACTIVATION_RENEW_OPTIONS_BUY1;
    public static final int STR_ACTIVATION_RENEW_OPTIONS_BUY2			= R.string.STR_ACTIVATION_RENEW_OPTIONS_BUY2;
    public static final int STR_ACTIVATION_RENEW_REMINDER1				= R.string.STR_ACTIVATION_RENEW_REMINDER1;
    public static final int STR_ACTIVATION_RENEW_REMINDER2				= R.string.STR_ACTIVATION_RENEW_REMINDER2;
    public static final int STR_ACTIVATION_RENEW_REMINDER_BUY			= R.string.STR_ACTIVATION_RENEW_REMINDER_BUY;
    public static final int STR_ACTIVATION_SUBSCRIBED_UNTIL				= R.string.STR_ACTIVATION_SUBSCRIBED_UNTIL;
    public static final int STR_ACTIVATION_SUCCESSFUL					= R.string.STR_ACTIVATION_SUCCESSFUL;
    /**
     * Like every field in this interface, these registration-related names hold only a resource
     * ID. The interface stores no user-entered value, so the text they resolve to is a fixed
     * resource, not data the user supplied.
     */
    public static final int STR_ADDRESS1								= R.string.STR_ADDRESS1;
    public static final int STR_ADDRESS2								= R.string.STR_ADDRESS2;
    public static final int STR_ALREADY_TRIED_BODY						= R.string.STR_ALREADY_TRIED_BODY;
    public static final int STR_AND										= R.string.STR_AND;
    public static final int STR_ASCENDING								= R.string.STR_ASCENDING;
    public static final int STR_ATTACHMENT_SEND_NO_APP_ERROR			= R.string.STR_ATTACHMENT_SEND_NO_APP_ERROR;
    public static final int STR_ATTACHMENT_SEND_SENDING					= R.string.STR_ATTACHMENT_SEND_SENDING;
    public static final int STR_ATTACHMENT_SEND_WARNING					= R.string.STR_ATTACHMENT_SEND_WARNING;
    public static final int STR_AUTO_ACTIVATE							= R.string.STR_AUTO_ACTIVATE;
    /**
     * Abbreviated names such as this one are used as they stand. They resolve exactly like the
     * spelled-out names around them, and only the resource entry determines the text.
     */
    public static final int STR_BAD_ACT_KEY_WRONG_VER					= R.string.STR_BAD_ACT_KEY_WRONG_VER;
    public static final int STR_BATIK									= R.string.STR_BATIK;
    public static final int STR_BEGIN_TRIAL								= R.string.STR_BEGIN_TRIAL;
    public static final int STR_BEGIN_TRIAL_BODY						= R.string.STR_BEGIN_TRIAL_BODY;
    public static final int STR_BEGIN_TRIAL_DESCRIPTION					= R.string.STR_BEGIN_TRIAL_DESCRIPTION;
    public static final int STR_BOLD									= R.string.STR_BOLD;
    public static final int STR_BUY_NOT_REGISTERED						= R.string.STR_BUY_NOT_REGISTERED;
    public static final int STR_BUY_PREMIUM								= R.string.STR_BUY_PREMIUM;
    public static final int STR_BUY_REGISTERED							= R.string.STR_BUY_REGISTERED;
    public static final int STR_BUY_RENEW_PREMIUM						= R.string.STR_BUY_RENEW_PREMIUM;
    /**
     * Declaration order has no effect on the IDs. The values come from the generated class, not
     * from their position in this file, so moving a line does not change which string a constant
     * selects.
     */
    public static final int STR_CANNOT_SAVE_TO_ROOT						= R.string.STR_CANNOT_SAVE_TO_ROOT;
    public static final int STR_CANCEL_SELECTION						= R.string.STR_CANCEL_SELECTION;
    public static final int STR_CANNOT_ACCESS_FEATURE					= R.string.STR_CANNOT_ACCESS_FEATURE;
    public static final int STR_CANNOT_CLOSE_WHILE_SAVING				= R.string.STR_CANNOT_CLOSE_WHILE_SAVING;
    public static final int STR_CARD_REMOVED							= R.string.STR_CARD_REMOVED;
    public static final int STR_CHECK_ACTIVATION						= R.string.STR_CHECK_ACTIVATION;
    public static final int STR_CHECK_FOR_UPDATES						= R.string.STR_CHECK_FOR_UPDATES;
    public static final int STR_CITY									= R.string.STR_CITY;
    public static final int STR_CLOSE_PENDING_EDITS						= R.string.STR_CLOSE_PENDING_EDITS;
    public static final int STR_COMPANY									= R.string.STR_COMPANY;
    public static final int STR_CONNECTION_COULD_NOT_BE_FOUND			= R.string.STR_CONNECTION_COULD_NOT_BE_FOUND;
    public static final int STR_CONNECT_PDF_DOWNLOAD					= R.string.STR_CONNECT_PDF_DOWNLOAD;
    public static final int STR_CONNECT_TO_INTERNET						= R.string.STR_CONNECT_TO_INTERNET;
    public static final int STR_CONNECT_TO_INTERNET_GENERIC             = R.string.STR_CONNECT_TO_INTERNET_GENERIC;
    public static final int STR_CONNECT_TO_REGISTER						= R.string.STR_CONNECT_TO_REGISTER;
    public static final int STR_CONTINUE_TRIAL							= R.string.STR_CONTINUE_TRIAL;
    public static final int STR_COPYRIGHT								= R.string.STR_COPYRIGHT;
    public static final int STR_COPYRIGHT_LINE2							= R.string.STR_COPYRIGHT_LINE2;
    public static final int STR_COUNTRY									= R.string.STR_COUNTRY;
    public static final int STR_DECLINE									= R.string.STR_DECLINE;
    /**
     * The text is resolved in the current locale. Any file name built from this entry will
     * therefore differ between devices set to different languages.
     */
    public static final int STR_DEFAULT_FILENAME						= R.string.STR_DEFAULT_FILENAME;
    public static final int STR_DEMO_EXPIRED_DESCRIPTION				= R.string.STR_DEMO_EXPIRED_DESCRIPTION;
    public static final int STR_DEMO_EXPIRED_TITLE						= R.string.STR_DEMO_EXPIRED_TITLE;
    public static final int STR_DESCENDING								= R.string.STR_DESCENDING;
    public static final int STR_DETAILS									= R.string.STR_DETAILS;
    public static final int STR_DEVICE_MEMORY							= R.string.STR_DEVICE_MEMORY;
    public static final int STR_DOCUMENT_RECOVERY_PROMPT				= R.string.STR_DOCUMENT_RECOVERY_PROMPT;
    public static final int STR_DONT_SHOW_AGAIN							= R.string.STR_DONT_SHOW_AGAIN;
    public static final int STR_EMAIL									= R.string.STR_EMAIL;
    /**
     * Because this is a resource, its text is chosen per locale. Any prefix a caller builds from
     * it follows the device language rather than staying the same across installs.
     */
    public static final int STR_EMAIL_SUBJECT_PREFIX					= R.string.STR_EMAIL_SUBJECT_PREFIX;
    public static final int STR_END_TRIAL								= R.string.STR_END_TRIAL;
    public static final int STR_ENTER_INITIALS							= R.string.STR_ENTER_INITIALS;
    public static final int STR_ENTER_NAME								= R.string.STR_ENTER_NAME;
    public static final int STR_ERROR_DURING_REGI_ATTEMPT				= R.string.STR_ERROR_DURING_REGI_ATTEMPT;
    public static final int STR_ERROR_DURING_REGI_ATTEMPT_SPECIFIC		= R.string.STR_ERROR_DURING_REGI_ATTEMPT_SPECIFIC;
    public static final int STR_EXIT									= R.string.STR_EXIT;
    public static final int STR_EXPIRES									= R.string.STR_EXPIRES;
    public static final int STR_FEATURE_AVAILABLE_IN_PREMIUM_EDITION	= R.string.STR_FEATURE_AVAILABLE_IN_PREMIUM_EDITION;
    public static final int STR_FAX										= R.string.STR_FAX;
    public static final int STR_FILE									= R.string.STR_FILE;
    public static final int STR_FILES									= R.string.STR_FILES;
    /**
     * The STR_FILE_PROPERTIES_* run holds label entries alongside the STR_FILE_PROPERTIES_TYPE_*
     * entries. Each type constant is only an ID. The calling code decides which one matches a
     * given file, and STR_FILE_PROPERTIES_TYPE_UNKNOWN is just another entry, with no default
     * behaviour attached.
     */
    public static final int STR_FILE_NOT_FOUND							= R.string.STR_FILE_NOT_FOUND;
    public static final int STR_FILE_PERMISSION_DENIED					= R.string.STR_FILE_PERMISSION_DENIED;
    public static final int STR_FILE_PROPERTIES_LAST_MODIFIED			= R.string.STR_FILE_PROPERTIES_LAST_MODIFIED;
    public static final int STR_FILE_PROPERTIES_LOCATION				= R.string.STR_FILE_PROPERTIES_LOCATION;
    public static final int STR_FILE_PROPERTIES_NAME					= R.string.STR_FILE_PROPERTIES_NAME;
    public static final int STR_FILE_PROPERTIES_SIZE					= R.string.STR_FILE_PROPERTIES_SIZE;
    public static final int STR_FILE_PROPERTIES_TYPE					= R.string.STR_FILE_PROPERTIES_TYPE;
    public static final int STR_FILE_PROPERTIES_TYPE_MSEXCEL2007		= R.string.STR_FILE_PROPERTIES_TYPE_MSEXCEL2007;
    public static final int STR_FILE_PROPERTIES_TYPE_MSEXCEL972003		= R.string.STR_FILE_PROPERTIES_TYPE_MSEXCEL972003;
    public static final int STR_FILE_PROPERTIES_TYPE_MSPOWERPOINT2007	= R.string.STR_FILE_PROPERTIES_TYPE_MSPOWERPOINT2007;
    public static final int STR_FILE_PROPERTIES_TYPE_MSPOWERPOINT972003	= R.string.STR_FILE_PROPERTIES_TYPE_MSPOWERPOINT972003;
    public static final int STR_FILE_PROPERTIES_TYPE_MSWORD2007			= R.string.STR_FILE_PROPERTIES_TYPE_MSWORD2007;
    public static final int STR_FILE_PROPERTIES_TYPE_MSWORD972003		= R.string.STR_FILE_PROPERTIES_TYPE_MSWORD972003;
    public static final int STR_FILE_PROPERTIES_TYPE_TEXT				= R.string.STR_FILE_PROPERTIES_TYPE_TEXT;
    public static final int STR_FILE_PROPERTIES_TYPE_UNKNOWN			= R.string.STR_FILE_PROPERTIES_TYPE_UNKNOWN;
    /**
     * These are plain R.string entries, not R.plurals. Choosing between
     * STR_FIND_DIALOG_REPLACE_ALL_RESULTS and STR_FIND_DIALOG_REPLACE_ALL_SINGLE_RESULT for a
     * count of one versus several falls to the caller rather than to Android's quantity rules.
     */
    public static final int STR_FIND_ACTIVATION_BODY					= R.string.STR_FIND_ACTIVATION_BODY;
    public static final int STR_FIND_ACTIVATION_TITLE					= R.string.STR_FIND_ACTIVATION_TITLE;
    public static final int STR_FIND_DIALOG_CASE_SENSITIVE_CHECK		= R.string.STR_FIND_DIALOG_CASE_SENSITIVE_CHECK;
    public static final int STR_FIND_DIALOG_EXPAND						= R.string.STR_FIND_DIALOG_EXPAND;
    public static final int STR_FIND_DIALOG_FIND_BUTTON					= R.string.STR_FIND_DIALOG_FIND_BUTTON;
    public static final int STR_FIND_DIALOG_FIND_WHAT					= R.string.STR_FIND_DIALOG_FIND_WHAT;
    public static final int STR_FIND_DIALOG_REPLACE_ALL_BUTTON			= R.string.STR_FIND_DIALOG_REPLACE_ALL_BUTTON;
    public static final int STR_FIND_DIALOG_REPLACE_ALL_RESULTS			= R.string.STR_FIND_DIALOG_REPLACE_ALL_RESULTS;
    public static final int STR_FIND_DIALOG_REPLACE_ALL_SINGLE_RESULT	= R.string.STR_FIND_DIALOG_REPLACE_ALL_SINGLE_RESULT;
    public static final int STR_FIND_DIALOG_REPLACE_BUTTON				= R.string.STR_FIND_DIALOG_REPLACE_BUTTON;
    public static final int STR_FIND_DIALOG_REPLACE_WITH				= R.string.STR_FIND_DIALOG_REPLACE_WITH;
    public static final int STR_FIND_DIALOG_WORDS_ONLY_CHECK			= R.string.STR_FIND_DIALOG_WORDS_ONLY_CHECK;
    public static final int STR_FIRST_NAME								= R.string.STR_FIRST_NAME;
    /**
     * The first-use wizard names split their text into numbered BODY and TITLE parts, each a
     * separate entry. Only the calling code decides how the parts are arranged, so every part
     * needs its own translation.
     */
    public static final int STR_FIRST_USE_WIZARD1_BODY1					= R.string.STR_FIRST_USE_WIZARD1_BODY1;
    public static final int STR_FIRST_USE_WIZARD1_BODY2					= R.string.STR_FIRST_USE_WIZARD1_BODY2;
    public static final int STR_FIRST_USE_WIZARD1_TITLE					= R.string.STR_FIRST_USE_WIZARD1_TITLE;
    public static final int STR_FIRST_USE_WIZARD2						= R.string.STR_FIRST_USE_WIZARD2;
    public static final int STR_FIRST_USE_WIZARD2_BODY					= R.string.STR_FIRST_USE_WIZARD2_BODY;
    public static final int STR_FIRST_USE_WIZARD2_TITLE					= R.string.STR_FIRST_USE_WIZARD2_TITLE;
    public static final int STR_FIRST_USE_WIZARD_WELCOME_SCREEN_TITLE	= R.string.STR_FIRST_USE_WIZARD_WELCOME_SCREEN_TITLE;
    public static final int STR_FONT_NAME								= R.string.STR_FONT_NAME;
    public static final int STR_FONT_SIZE								= R.string.STR_FONT_SIZE;
    public static final int STR_FORMAT_FOR_NEW_FILES					= R.string.STR_FORMAT_FOR_NEW_FILES;
    public static final int STR_GENERAL_MISSING_FILE					= R.string.STR_GENERAL_MISSING_FILE;
    public static final int STR_GETTING_STARTED							= R.string.STR_GETTING_STARTED;
    public static final int STR_HIGHLIGHT_COLOR							= R.string.STR_HIGHLIGHT_COLOR;
    public static final int STR_INITIALS								= R.string.STR_INITIALS;
    public static final int STR_INTERNAL_ERROR							= R.string.STR_INTERNAL_ERROR;
    public static final int STR_INTERNET_CONNECTION_ERROR				= R.string.STR_INTERNET_CONNECTION_ERROR;
    public static final int STR_INVALID_FILENAME						= R.string.STR_INVALID_FILENAME;
    public static final int STR_ITALIC									= R.string.STR_ITALIC;
    public static final int STR_IT_POLICY_DISALLOW_USE					= R.string.STR_IT_POLICY_DISALLOW_USE;
    /**
     * The STR_KAS_* names are used as they stand. They are ordinary string IDs, resolved through
     * the same lookup as every other constant here.
     */
    public static final int STR_KAS_ACTIVATED_SUBSCRIPTION				= R.string.STR_KAS_ACTIVATED_SUBSCRIPTION;
    public static final int STR_KAS_ACTIVATE_TITLE						= R.string.STR_KAS_ACTIVATE_TITLE;
    public static final int STR_KAS_BAD_ACTKEY							= R.string.STR_KAS_BAD_ACTKEY;
    public static final int STR_KAS_BAD_REGI							= R.string.STR_KAS_BAD_REGI;
    public static final int STR_KAS_BEGIN_TRIAL							= R.string.STR_KAS_BEGIN_TRIAL;
    public static final int STR_KAS_DEMO_1								= R.string.STR_KAS_DEMO_1;
    public static final int STR_KAS_DEMO_2								= R.string.STR_KAS_DEMO_2;
    public static final int STR_KAS_DEMO_3								= R.string.STR_KAS_DEMO_3;
    public static final int STR_KAS_DEMO_EXPIRED_BODY					= R.string.STR_KAS_DEMO_EXPIRED_BODY;
    public static final int STR_KAS_END_TRIAL							= R.string.STR_KAS_END_TRIAL;
    public static final int STR_KAS_EXPIRED								= R.string.STR_KAS_EXPIRED;
    public static final int STR_KAS_SUCCESS								= R.string.STR_KAS_SUCCESS;
    public static final int STR_KAS_TRIAL_EXPIRED_BODY					= R.string.STR_KAS_TRIAL_EXPIRED_BODY;
    public static final int STR_LANGUAGE								= R.string.STR_LANGUAGE;
    public static final int STR_LAST_NAME								= R.string.STR_LAST_NAME;
    public static final int STR_MANUALLY_ACTIVATE						= R.string.STR_MANUALLY_ACTIVATE;
    public static final int STR_MANUAL_ACTIVATION						= R.string.STR_MANUAL_ACTIVATION;
    /**
     * When an entry contains java.util.Formatter placeholders, getString(id, args) fills them. Too
     * few arguments raise MissingFormatArgumentException, and extra arguments are ignored. Every
     * translated copy of such an entry must therefore use placeholders that match what the caller
     * passes.
     */
    public static final int STR_MARKETING_DIALOG_BASE_STRING			= R.string.STR_MARKETING_DIALOG_BASE_STRING;
    public static final int STR_MARKETING_DIALOG_MORE_INFO				= R.string.STR_MARKETING_DIALOG_MORE_INFO;
    public static final int STR_MARKETING_DIALOG_OK						= R.string.STR_MARKETING_DIALOG_OK;
    public static final int STR_MEDIA_CARD								= R.string.STR_MEDIA_CARD;
    /**
     * The STR_MENU_* run lists the menu label IDs. Each one is a plain string, so it carries no
     * menu item ID or ordering, and the menu code has to pair the label with its action.
     */
    public static final int STR_MENU_ABOUT								= R.string.STR_MENU_ABOUT;
    public static final int STR_MENU_ACCEPT								= R.string.STR_MENU_ACCEPT;
    public static final int STR_MENU_ACTIVATE							= R.string.STR_MENU_ACTIVATE;
    public static final int STR_MENU_ADD_PDF_TO_GO						= R.string.STR_MENU_ADD_PDF_TO_GO;
    public static final int STR_MENU_CHECK_FOR_UPDATES					= R.string.STR_MENU_CHECK_FOR_UPDATES;
    public static final int STR_MENU_CHOOSE_SELECTION					= R.string.STR_MENU_CHOOSE_SELECTION;
    public static final int STR_MENU_COMPARE_FILE_SNAPSHOT				= R.string.STR_MENU_COMPARE_FILE_SNAPSHOT;
    public static final int STR_MENU_DECLINE							= R.string.STR_MENU_DECLINE;
    public static final int STR_MENU_ERROR_OUT							= R.string.STR_MENU_ERROR_OUT;
    public static final int STR_MENU_FILE_PROPERTIES					= R.string.STR_MENU_FILE_PROPERTIES;
    public static final int STR_MENU_FIND								= R.string.STR_MENU_FIND;
    public static final int STR_MENU_FORMAT								= R.string.STR_MENU_FORMAT;
    public static final int STR_MENU_GETTING_STARTED					= R.string.STR_MENU_GETTING_STARTED;
    public static final int STR_MENU_GOTO_QUANETRO						= R.string.STR_MENU_GOTO_QUANETRO;
    public static final int STR_MENU_GREMLINS                           = R.string.STR_MENU_GREMLINS;
    public static final int STR_MENU_HELP								= R.string.STR_MENU_HELP;
    public static final int STR_MENU_INSERT								= R.string.STR_MENU_INSERT;
    public static final int STR_MENU_NEW								= R.string.STR_MENU_NEW;
    public static final int STR_MENU_NEXT								= R.string.STR_MENU_NEXT;
    public static final int STR_MENU_OPEN								= R.string.STR_MENU_OPEN;
    public static final int STR_MENU_OPEN_FILE							= R.string.STR_MENU_OPEN_FILE;
    public static final int STR_MENU_OPEN_FOLDER						= R.string.STR_MENU_OPEN_FOLDER;
    public static final int STR_MENU_PREFERENCES						= R.string.STR_MENU_PREFERENCES;
    public static final int STR_MENU_REGISTER							= R.string.STR_MENU_REGISTER;
    public static final int STR_MENU_RENEW								= R.string.STR_MENU_RENEW;
    public static final int STR_MENU_REOPEN								= R.string.STR_MENU_REOPEN;
    public static final int STR_MENU_SAVE								= R.string.STR_MENU_SAVE;
    public static final int STR_MENU_SAVE_AS							= R.string.STR_MENU_SAVE_AS;
    public static final int STR_MENU_SELECT_ALL							= R.string.STR_MENU_SELECT_ALL;
    public static final int STR_MENU_SELECT_CURRENT_FOLDER				= R.string.STR_MENU_SELECT_CURRENT_FOLDER;
    public static final int STR_MENU_SEND_VIA_EMAIL						= R.string.STR_MENU_SEND_VIA_EMAIL;
    public static final int STR_MENU_TAKE_FILE_SNAPSHOT					= R.string.STR_MENU_TAKE_FILE_SNAPSHOT;
    public static final int STR_MENU_TRY_PREMIUM						= R.string.STR_MENU_TRY_PREMIUM;
    public static final int STR_MENU_VIEW								= R.string.STR_MENU_VIEW;
    public static final int STR_MENU_ZOOM								= R.string.STR_MENU_ZOOM;
    public static final int STR_MIDDLE_I								= R.string.STR_MIDDLE_I;
    /**
     * STR_MISSING_FILE_1 and STR_MISSING_FILE_2 are distinct entries, as is
     * STR_GENERAL_MISSING_FILE. Which one appears, and whether two are combined, is up to the
     * caller.
     */
    public static final int STR_MISSING_FILE_1							= R.string.STR_MISSING_FILE_1;
    public static final int STR_MISSING_FILE_2							= R.string.STR_MISSING_FILE_2;
    public static final int STR_MONOTYPE1								= R.string.STR_MONOTYPE1;
    public static final int STR_MONOTYPE2								= R.string.STR_MONOTYPE2;
    public static final int STR_MUST_CLOSE_DTG							= R.string.STR_MUST_CLOSE_DTG;
    public static final int STR_MUST_SAVE_BEFORE_SEND                   = R.string.STR_MUST_SAVE_BEFORE_SEND;
    public static final int STR_NAME									= R.string.STR_NAME;
    public static final int STR_NAME_OR_COMPANY							= R.string.STR_NAME_OR_COMPANY;
    public static final int STR_NEXT									= R.string.STR_NEXT;
    public static final int STR_NO										= R.string.STR_NO;
    public static final int STR_NONE									= R.string.STR_NONE;
    public static final int STR_NOT_REGISTERED_AUTO_ACTIVATE			= R.string.STR_NOT_REGISTERED_AUTO_ACTIVATE;
    public static final int STR_NO_PREPEND_FOR_NO_PREFERENCES			= R.string.STR_NO_PREPEND_FOR_NO_PREFERENCES;
    public static final int STR_OK										= R.string.STR_OK;
    public static final int STR_OPTIONAL_INFORMATION					= R.string.STR_OPTIONAL_INFORMATION;
    public static final int STR_OS_INSUFFICIENT_ERROR					= R.string.STR_OS_INSUFFICIENT_ERROR;
    public static final int STR_OUT_OF_MEMORY							= R.string.STR_OUT_OF_MEMORY;
    public static final int STR_OUT_OF_STORAGE_SPACE					= R.string.STR_OUT_OF_STORAGE_SPACE;
    /**
     * The STR_PASSWORD_* entries supply only wording. Nothing in this interface checks or stores a
     * password; it is only a table of message IDs.
     */
    public static final int STR_PASSWORD_ENTER							= R.string.STR_PASSWORD_ENTER;
    public static final int STR_PASSWORD_INVALID						= R.string.STR_PASSWORD_INVALID;
    public static final int STR_PASSWORD_MODIFY							= R.string.STR_PASSWORD_MODIFY;
    public static final int STR_PASSWORD_NOTE							= R.string.STR_PASSWORD_NOTE;
    public static final int STR_PASSWORD_NO_PREMIUM						= R.string.STR_PASSWORD_NO_PREMIUM;
    public static final int STR_PASSWORD_TO_MODIFY_WARNING				= R.string.STR_PASSWORD_TO_MODIFY_WARNING;
    public static final int STR_PASSWORD_UNSUPPORTED_TYPE				= R.string.STR_PASSWORD_UNSUPPORTED_TYPE;
    public static final int STR_PASSWORD_UNSUPPORTED_XML				= R.string.STR_PASSWORD_UNSUPPORTED_XML;
    public static final int STR_PERMISSIONS_ALLOWED						= R.string.STR_PERMISSIONS_ALLOWED;
    public static final int STR_PERMISSIONS_DISALLOWED					= R.string.STR_PERMISSIONS_DISALLOWED;
    public static final int STR_PLEASE_FILL_REGISTRATION				= R.string.STR_PLEASE_FILL_REGISTRATION;
    public static final int STR_PREFERENCES_HIDE_PREMIUM_FEATURES		= R.string.STR_PREFERENCES_HIDE_PREMIUM_FEATURES;
    public static final int STR_PREMIUM_EDITION							= R.string.STR_PREMIUM_EDITION;
    public static final int STR_PREMIUM_FEATURES            			= R.string.STR_PREMIUM_FEATURES;
    public static final int STR_PRIVACY_POLICY							= R.string.STR_PRIVACY_POLICY;
    public static final int STR_READ_ONLY_WARNING                       = R.string.STR_READ_ONLY_WARNING;
    public static final int STR_REGISTER								= R.string.STR_REGISTER;
    public static final int STR_REGISTERING								= R.string.STR_REGISTERING;
    public static final int STR_REGISTER_BAD_EMAIL						= R.string.STR_REGISTER_BAD_EMAIL;
    /**
     * The STR_REGISTER_COUNTRY_* run gives one constant per choice, including
     * STR_REGISTER_COUNTRY_OTHER. These are separate constants, not a string-array resource, so
     * building a list from them means naming each constant in code. A new choice needs both an
     * entry and a line here. Lines are ordered by constant name, and the translated text may sort
     * differently.
     */
    public static final int STR_REGISTER_COUNTRY_ARGENTINA				= R.string.STR_REGISTER_COUNTRY_ARGENTINA;
    public static final int STR_REGISTER_COUNTRY_AUSTRALIA				= R.string.STR_REGISTER_COUNTRY_AUSTRALIA;
    public static final int STR_REGISTER_COUNTRY_AUSTRIA				= R.string.STR_REGISTER_COUNTRY_AUSTRIA;
    public static final int STR_REGISTER_COUNTRY_BELGIUM				= R.string.STR_REGISTER_COUNTRY_BELGIUM;
    public static final int STR_REGISTER_COUNTRY_BRAZIL					= R.string.STR_REGISTER_COUNTRY_BRAZIL;
    public static final int STR_REGISTER_COUNTRY_CANADA					= R.string.STR_REGISTER_COUNTRY_CANADA;
    public static final int STR_REGISTER_COUNTRY_CHILE					= R.string.STR_REGISTER_COUNTRY_CHILE;
    public static final int STR_REGISTER_COUNTRY_CHINA					= R.string.STR_REGISTER_COUNTRY_CHINA;
    public static final int STR_REGISTER_COUNTRY_COLOMBIA				= R.string.STR_REGISTER_COUNTRY_COLOMBIA;
    public static final int STR_REGISTER_COUNTRY_CZECH_REPUBLIC			= R.string.STR_REGISTER_COUNTRY_CZECH_REPUBLIC;
    public static final int STR_REGISTER_COUNTRY_DENMARK				= R.string.STR_REGISTER_COUNTRY_DENMARK;
    public static final int STR_REGISTER_COUNTRY_EGYPT					= R.string.STR_REGISTER_COUNTRY_EGYPT;
    public static final int STR_REGISTER_COUNTRY_FINLAND				= R.string.STR_REGISTER_COUNTRY_FINLAND;
    public static final int STR_REGISTER_COUNTRY_FRANCE					= R.string.STR_REGISTER_COUNTRY_FRANCE;
    public static final int STR_REGISTER_COUNTRY_GERMANY				= R.string.STR_REGISTER_COUNTRY_GERMANY;
    public static final int STR_REGISTER_COUNTRY_GREECE					= R.string.STR_REGISTER_COUNTRY_GREECE;
    public static final int STR_REGISTER_COUNTRY_HONG_KONG				= R.string.STR_REGISTER_COUNTRY_HONG_KONG;
    public static final int STR_REGISTER_COUNTRY_HUNGARY				= R.string.STR_REGISTER_COUNTRY_HUNGARY;
    public static final int STR_REGISTER_COUNTRY_INDIA					= R.string.STR_REGISTER_COUNTRY_INDIA;
    public static final int STR_REGISTER_COUNTRY_INDONESIA				= R.string.STR_REGISTER_COUNTRY_INDONESIA;
    public static final int STR_REGISTER_COUNTRY_IRELAND				= R.string.STR_REGISTER_COUNTRY_IRELAND;
    public static final int STR_REGISTER_COUNTRY_ISRAEL					= R.string.STR_REGISTER_COUNTRY_ISRAEL;
    public static final int STR_REGISTER_COUNTRY_ITALY					= R.string.STR_REGISTER_COUNTRY_ITALY;
    public static final int STR_REGISTER_COUNTRY_JAPAN					= R.string.STR_REGISTER_COUNTRY_JAPAN;
    /**
     * The two Korea entries are distinct IDs with distinct resource entries. Swapping the
     * right-hand sides would silently exchange the displayed names, because the compiler only
     * checks that each R.string field exists.
     */
    public static final int STR_REGISTER_COUNTRY_KOREA_DEM_PEOPLES_REPUBLIC	= R.string.STR_REGISTER_COUNTRY_KOREA_DEM_PEOPLES_REPUBLIC;
    public static final int STR_REGISTER_COUNTRY_KOREA_REPUBLIC_OF		= R.string.STR_REGISTER_COUNTRY_KOREA_REPUBLIC_OF;
    public static final int STR_REGISTER_COUNTRY_MALAYSIA				= R.string.STR_REGISTER_COUNTRY_MALAYSIA;
    public static final int STR_REGISTER_COUNTRY_MEXICO					= R.string.STR_REGISTER_COUNTRY_MEXICO;
    public static final int STR_REGISTER_COUNTRY_NETHERLANDS			= R.string.STR_REGISTER_COUNTRY_NETHERLANDS;
    public static final int STR_REGISTER_COUNTRY_NEW_ZEALAND			= R.string.STR_REGISTER_COUNTRY_NEW_ZEALAND;
    public static final int STR_REGISTER_COUNTRY_NIGERIA				= R.string.STR_REGISTER_COUNTRY_NIGERIA;
    public static final int STR_REGISTER_COUNTRY_NORWAY					= R.string.STR_REGISTER_COUNTRY_NORWAY;
    /**
     * STR_REGISTER_COUNTRY_OTHER sits among the country names by spelling only. Where it appears
     * in any displayed list is decided by the code that builds the list.
     */
    public static final int STR_REGISTER_COUNTRY_OTHER					= R.string.STR_REGISTER_COUNTRY_OTHER;
    public static final int STR_REGISTER_COUNTRY_PERU					= R.string.STR_REGISTER_COUNTRY_PERU;
    public static final int STR_REGISTER_COUNTRY_PHILIPPINES			= R.string.STR_REGISTER_COUNTRY_PHILIPPINES;
    public static final int STR_REGISTER_COUNTRY_POLAND					= R.string.STR_REGISTER_COUNTRY_POLAND;
    public static final int STR_REGISTER_COUNTRY_PORTUGAL				= R.string.STR_REGISTER_COUNTRY_PORTUGAL;
    public static final int STR_REGISTER_COUNTRY_PUERTO_RICO			= R.string.STR_REGISTER_COUNTRY_PUERTO_RICO;
    public static final int STR_REGISTER_COUNTRY_ROMANIA				= R.string.STR_REGISTER_COUNTRY_ROMANIA;
    public static final int STR_REGISTER_COUNTRY_RUSSIA					= R.string.STR_REGISTER_COUNTRY_RUSSIA;
    public static final int STR_REGISTER_COUNTRY_SAUDI_ARABIA			= R.string.STR_REGISTER_COUNTRY_SAUDI_ARABIA;
    public static final int STR_REGISTER_COUNTRY_SINGAPORE				= R.string.STR_REGISTER_COUNTRY_SINGAPORE;
    public static final int STR_REGISTER_COUNTRY_SOUTH_AFRICA			= R.string.STR_REGISTER_COUNTRY_SOUTH_AFRICA;
    public static final int STR_REGISTER_COUNTRY_SPAIN					= R.string.STR_REGISTER_COUNTRY_SPAIN;
    public static final int STR_REGISTER_COUNTRY_SWEDEN					= R.string.STR_REGISTER_COUNTRY_SWEDEN;
    public static final int STR_REGISTER_COUNTRY_SWITZERLAND			= R.string.STR_REGISTER_COUNTRY_SWITZERLAND;
    public static final int STR_REGISTER_COUNTRY_TAIWAN					= R.string.STR_REGISTER_COUNTRY_TAIWAN;
    public static final int STR_REGISTER_COUNTRY_THAILAND				= R.string.STR_REGISTER_COUNTRY_THAILAND;
    public static final int STR_REGISTER_COUNTRY_TURKEY					= R.string.STR_REGISTER_COUNTRY_TURKEY;
    public static final int STR_REGISTER_COUNTRY_UKRAINE				= R.string.STR_REGISTER_COUNTRY_UKRAINE;
    public static final int STR_REGISTER_COUNTRY_UNITED_ARAB_EMIRATES	= R.string.STR_REGISTER_COUNTRY_UNITED_ARAB_EMIRATES;
    public static final int STR_REGISTER_COUNTRY_UNITED_KINGDOM			= R.string.STR_REGISTER_COUNTRY_UNITED_KINGDOM;
    public static final int STR_REGISTER_COUNTRY_UNITED_STATES			= R.string.STR_REGISTER_COUNTRY_UNITED_STATES;
    public static final int STR_REGISTER_COUNTRY_VENEZUELA				= R.string.STR_REGISTER_COUNTRY_VENEZUELA;
    public static final int STR_REGISTER_COUNTRY_VIETNAM				= R.string.STR_REGISTER_COUNTRY_VIETNAM;
    public static final int STR_REGISTER_FREE_UPGRADE					= R.string.STR_REGISTER_FREE_UPGRADE;
    public static final int STR_REGISTER_INFO							= R.string.STR_REGISTER_INFO;
    public static final int STR_REGISTER_NOTIFICATION					= R.string.STR_REGISTER_NOTIFICATION;
    public static final int STR_REGISTER_PRICING						= R.string.STR_REGISTER_PRICING;
    public static final int STR_REGISTER_SUCCESS						= R.string.STR_REGISTER_SUCCESS;
    public static final int STR_REGISTRATION_INFORMATION				= R.string.STR_REGISTRATION_INFORMATION;
    public static final int STR_REGISTRATION_PRIVACY					= R.string.STR_REGISTRATION_PRIVACY;
    public static final int STR_REGISTRATION_SCREEN_TITLE				= R.string.STR_REGISTRATION_SCREEN_TITLE;
    public static final int STR_REQUIRED_FIELD							= R.string.STR_REQUIRED_FIELD;
    public static final int STR_RENEW									= R.string.STR_RENEW;
    public static final int STR_RENEW_PREMIUM							= R.string.STR_RENEW_PREMIUM;
    public static final int STR_SCANNING_FOR_FILES						= R.string.STR_SCANNING_FOR_FILES;
    /**
     * The suffixes of the STR_SORRY_DIALOG_* names are used as they stand. Each is its own entry,
     * so the three dialogs can be worded independently.
     */
    public static final int STR_SORRY_DIALOG_STG						= R.string.STR_SORRY_DIALOG_STG;
    public static final int STR_SORRY_DIALOG_SSTG						= R.string.STR_SORRY_DIALOG_SSTG;
    public static final int STR_SORRY_DIALOG_WTG						= R.string.STR_SORRY_DIALOG_WTG;
    /**
     * The STR_SPELLCHECK_DIALOG_* run holds the wording for that dialog.
     * STR_SPELLCHECK_DIALOG_FINISHED and STR_SPELLCHECK_DIALOG_FINISHED_SELECTION are separate
     * entries, and the caller picks one according to its own state.
     */
    public static final int STR_SPELLCHECK_DIALOG_CANCEL				= R.string.STR_SPELLCHECK_DIALOG_CANCEL;
    public static final int STR_SPELLCHECK_DIALOG_CHANGE				= R.string.STR_SPELLCHECK_DIALOG_CHANGE;
    public static final int STR_SPELLCHECK_DIALOG_CHANGE_ALL			= R.string.STR_SPELLCHECK_DIALOG_CHANGE_ALL;
    public static final int STR_SPELLCHECK_DIALOG_CHANGE_TO				= R.string.STR_SPELLCHECK_DIALOG_CHANGE_TO;
    public static final int STR_SPELLCHECK_DIALOG_FINISHED				= R.string.STR_SPELLCHECK_DIALOG_FINISHED;
    public static final int STR_SPELLCHECK_DIALOG_FINISHED_SELECTION	= R.string.STR_SPELLCHECK_DIALOG_FINISHED_SELECTION;
    public static final int STR_SPELLCHECK_DIALOG_IGNORE				= R.string.STR_SPELLCHECK_DIALOG_IGNORE;
    public static final int STR_SPELLCHECK_DIALOG_IGNORE_ALL			= R.string.STR_SPELLCHECK_DIALOG_IGNORE_ALL;
    public static final int STR_SPELLCHECK_DIALOG_LEARN					= R.string.STR_SPELLCHECK_DIALOG_LEARN;
    /**
     * STR_STANDARD_EDITION and STR_PREMIUM_EDITION are text only. No edition flag or licence state
     * is held here, so showing either label decides nothing by itself.
     */
    public static final int STR_STANDARD_EDITION						= R.string.STR_STANDARD_EDITION;
    public static final int STR_STATE									= R.string.STR_STATE;
    public static final int STR_TEXT_COLOR								= R.string.STR_TEXT_COLOR;
    public static final int STR_TINYLINE								= R.string.STR_TINYLINE;
    /**
     * The STR_TRIAL_* entries are fixed texts. Any dates or counts they mention must be passed in
     * by the caller through format arguments, if the entry declares placeholders.
     */
    public static final int STR_TRIAL									= R.string.STR_TRIAL;
    public static final int STR_TRIAL_ABOUT_TO_BEGIN					= R.string.STR_TRIAL_ABOUT_TO_BEGIN;
    public static final int STR_TRIAL_ABOUT_TO_BEGIN_ALREADY_REG		= R.string.STR_TRIAL_ABOUT_TO_BEGIN_ALREADY_REG;
    public static final int STR_TRIAL_EXPIRED_DESCRIPTION				= R.string.STR_TRIAL_EXPIRED_DESCRIPTION;
    public static final int STR_TRIAL_EXPIRED_TITLE						= R.string.STR_TRIAL_EXPIRED_TITLE;
    public static final int STR_TRIAL_PREMIUM_EDITION					= R.string.STR_TRIAL_PREMIUM_EDITION;
    public static final int STR_TRIAL_REGISTER_DTG						= R.string.STR_TRIAL_REGISTER_DTG;
    public static final int STR_TRIAL_STARTED							= R.string.STR_TRIAL_STARTED;
    /**
     * Suppose a message is assembled by joining several STR_TRYBUY_DIALOG_MESSAGE_* pieces, such
     * as the START piece, one or more suffix pieces and the ANDMORE piece. The word order is then
     * fixed by the calling code rather than by the translation, so each translated piece has to
     * read correctly in that order.
     */
    public static final int STR_TRYBUY_DIALOG_BUY						= R.string.STR_TRYBUY_DIALOG_BUY;
    public static final int STR_TRYBUY_DIALOG_BUY_MESSAGE				= R.string.STR_TRYBUY_DIALOG_BUY_MESSAGE;
    public static final int STR_TRYBUY_DIALOG_CANCEL					= R.string.STR_TRYBUY_DIALOG_CANCEL;
    public static final int STR_TRYBUY_DIALOG_LEARN_MORE				= R.string.STR_TRYBUY_DIALOG_LEARN_MORE;
    public static final int STR_TRYBUY_DIALOG_LEARN_MORE_MESSAGE		= R.string.STR_TRYBUY_DIALOG_LEARN_MORE_MESSAGE;
    public static final int STR_TRYBUY_DIALOG_MESSAGE_ANDMORE			= R.string.STR_TRYBUY_DIALOG_MESSAGE_ANDMORE;
    public static final int STR_TRYBUY_DIALOG_MESSAGE_PDF				= R.string.STR_TRYBUY_DIALOG_MESSAGE_PDF;
    public static final int STR_TRYBUY_DIALOG_MESSAGE_SSTG				= R.string.STR_TRYBUY_DIALOG_MESSAGE_SSTG;
    public static final int STR_TRYBUY_DIALOG_MESSAGE_STG				= R.string.STR_TRYBUY_DIALOG_MESSAGE_STG;
    public static final int STR_TRYBUY_DIALOG_MESSAGE_START				= R.string.STR_TRYBUY_DIALOG_MESSAGE_START;
    public static final int STR_TRYBUY_DIALOG_MESSAGE_WTG				= R.string.STR_TRYBUY_DIALOG_MESSAGE_WTG;
    public static final int STR_TRYBUY_DIALOG_TRY						= R.string.STR_TRYBUY_DIALOG_TRY;
    public static final int STR_TRYBUY_DIALOG_TRY_MESSAGE				= R.string.STR_TRYBUY_DIALOG_TRY_MESSAGE;
    public static final int STR_TRY_PDFTOGO								= R.string.STR_TRY_PDFTOGO;
    public static final int STR_TRY_PREMIUM								= R.string.STR_TRY_PREMIUM;
    public static final int STR_UNREGISTERED							= R.string.STR_UNREGISTERED;
    /**
     * The STR_UNSUPPORTED_* entries name separate cases, each with its own entry. Choosing which
     * one applies is done by the code that inspects the file.
     */
    public static final int STR_UNSUPPORTED_ENCRYPTED_FILES             = R.string.STR_UNSUPPORTED_ENCRYPTED_FILES;
    public static final int STR_UNSUPPORTED_FORMAT_HTML                 = R.string.STR_UNSUPPORTED_FORMAT_HTML;
    public static final int STR_UNSUPPORTED_FORMAT_OFFICE_2007          = R.string.STR_UNSUPPORTED_FORMAT_OFFICE_2007;
    public static final int STR_UNSUPPORTED_FORMAT_PDF                  = R.string.STR_UNSUPPORTED_FORMAT_PDF;
    public static final int STR_UNSUPPORTED_FORMAT_RTF                  = R.string.STR_UNSUPPORTED_FORMAT_RTF;
    public static final int STR_UNSUPPORTED_FORMAT_TEXT                 = R.string.STR_UNSUPPORTED_FORMAT_TEXT;
    public static final int STR_UP										= R.string.STR_UP;
    /**
     * STR_UPDATE_INSTALLED and its _DESCRIPTION and _TITLE partners are three separate entries. A
     * translation needs all three, or the default-folder text shows for the absent ones.
     */
    public static final int STR_UPDATE_INSTALLED						= R.string.STR_UPDATE_INSTALLED;
    public static final int STR_UPDATE_INSTALLED_DESCRIPTION			= R.string.STR_UPDATE_INSTALLED_DESCRIPTION;
    public static final int STR_UPDATE_INSTALLED_TITLE					= R.string.STR_UPDATE_INSTALLED_TITLE;
    public static final int STR_UPGRADES								= R.string.STR_UPGRADES;
    /**
     * The STR_URL_* constants are string resources like the rest. The address each one resolves to
     * is set in the resource XML and can be overridden in a locale folder, so code should not
     * assume one fixed value for every device.
     */
    public static final int STR_URL_BUY									= R.string.STR_URL_BUY;
    public static final int STR_URL_QUANETRO_BB_PREMIUM					= R.string.STR_URL_QUANETRO_BB_PREMIUM;
    public static final int STR_URL_QUANETRO_BB_STANDARD					= R.string.STR_URL_QUANETRO_BB_STANDARD;
    public static final int STR_URL_LEARN								= R.string.STR_URL_LEARN;
    public static final int STR_URL_TRY									= R.string.STR_URL_TRY;
    public static final int STR_URL_WRONG_KEY							= R.string.STR_URL_WRONG_KEY;
    public static final int STR_USER_INFO_PROMPT						= R.string.STR_USER_INFO_PROMPT;
    public static final int STR_USE_CURRENT_VERSION						= R.string.STR_USE_CURRENT_VERSION;
    public static final int STR_USE_STANDARD							= R.string.STR_USE_STANDARD;
    public static final int STR_USE_STANDARD_EDITION					= R.string.STR_USE_STANDARD_EDITION;
    public static final int STR_VERSION_LABEL							= R.string.STR_VERSION_LABEL;
    /**
     * The STR_WELCOME_SCREEN_* run holds the welcome screen wording.
     * STR_WELCOME_SCREEN_NO_RECENT_DOCS and STR_WELCOME_SCREEN_RECENT_DOCS are separate entries,
     * and the caller picks one according to its own state.
     */
    public static final int STR_WELCOME_SCREEN_CANNOT_FIND_FILE			= R.string.STR_WELCOME_SCREEN_CANNOT_FIND_FILE;
    public static final int STR_WELCOME_SCREEN_CREATE_FILE				= R.string.STR_WELCOME_SCREEN_CREATE_FILE;
    public static final int STR_WELCOME_SCREEN_DOWNLOAD_PDF				= R.string.STR_WELCOME_SCREEN_DOWNLOAD_PDF;
    public static final int STR_WELCOME_SCREEN_NO_RECENT_DOCS			= R.string.STR_WELCOME_SCREEN_NO_RECENT_DOCS;
    public static final int STR_WELCOME_SCREEN_OPEN_FILE				= R.string.STR_WELCOME_SCREEN_OPEN_FILE;
    public static final int STR_WELCOME_SCREEN_RECENT_DOCS				= R.string.STR_WELCOME_SCREEN_RECENT_DOCS;
    public static final int STR_WORDTOGO								= R.string.STR_WORDTOGO;
    public static final int STR_WORDTOGO_TM								= R.string.STR_WORDTOGO_TM;
    /**
     * STR_YES, STR_NO and STR_OK are this app's own entries, not android.R.string.yes,
     * android.R.string.no or android.R.string.ok. Their wording therefore follows this app's
     * resources and translations rather than the platform's.
     */
    public static final int STR_YES                                     = R.string.STR_YES;
    /**
     * A new constant can go anywhere in the interface body. It only needs a string entry of the
     * same name so that the R.string reference compiles.
     */
    public static final int STR_ZIP										= R.string.STR_ZIP;
}
