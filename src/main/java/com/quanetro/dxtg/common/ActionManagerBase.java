package com.quanetro.dxtg.common;

/**
 * The ActionManagerBase interface contains the file interface methods that the UI
 * uses without having to know the details of Worksheet or Presentation etc.
 * Note that this interface does not simply mirror all of the ActionManager methods of
 * model version with the same name.  It is a utility or facade class.
 *
*/
public interface ActionManagerBase {

	/**
	 * These are exclusive states compared with ==, not bit flags. OR-ing them gives wrong answers:
	 * MODE_OPENING | MODE_PAGINATING is 3, which is MODE_VIEWING.
	 */
	public static final int MODE_NONE = 0;
	/**
	 * MODE_NONE is 0, the default of an int field, so an implementation's mode field that is never
	 * assigned reads as MODE_NONE.
	 */
	public static final int MODE_OPENING = 1;
	public static final int MODE_PAGINATING = 2;
	/**
	 * These are compile-time constants, so other classes that compare against them have the values
	 * built in. Renumbering one means recompiling every class that uses it, or old and new code
	 * will disagree about the mode.
	 */
	public static final int MODE_VIEWING = 3;
	public static final int MODE_EDITING = 4;
	/**
	 * MODE_SAVING, at 5, is the highest shared value. Any shared mode added here must stay below
	 * FIRST_SUBCLASS_MODE (100), and subclass modes start at 100. This keeps the two ranges apart,
	 * so getMode can return either kind without ambiguity.
	 */
	public static final int MODE_SAVING = 5;

	// first mode value available to subclasses
	public static final int FIRST_SUBCLASS_MODE = 100;
	
	/**
	 * Application is shutting down.  Free all resources */
	public abstract void closeDocument();
	
	/**
	 * Close the file, return to the
	 * original view- normal or frozen, and exit edit mode if active. */
	public abstract void terminateDocumentConnection();
	
	/**
	 * The document connection has been reestablished or just opened, so prepare for viewing
	 */
	public abstract void reestablishDocumentConnection();
	
	/**
	 * Tells the Action Manager to start to create a new document of the specified type.
	 *
	 * @param filePath			Full path of the file being created
	 * @param imageWidth		Width of screen.  Cell/slide sizes will be calculated based on this
	 * @param inFront
	 */
	public abstract void createDocument(String filePath, int imageWidth,
			boolean inFront);


	/**
	 * Main open document method.  subclasses will override this method in order to
	 * call correct open document method on model
	 * 
	 * @param filePath			Full path of the file being opened
	 * @param inFront        true if file should be brought to foreground
	 * @param password
	 * 
	 */
	public abstract void openDocument(String filePath, boolean inFront,
		String password);

	/**
	 * Main save document method.  subclasses will override this method in order to
	 * call correct save document method on model
	 */
	public abstract void saveDocument();

	/**
	 * Main save document as method.  subclasses will override this method in order to
	 * call correct save document method on model
	 * 
	 * @param filePath			Full path of the file being saved as
	 * 
	 */
	public abstract void saveDocumentAs(String filePath);
	
	
	/**
	 * Returns the label for the default text to place in the Find dialog box
	 * for each document type. subclasses will override this method in order to
	 * call correct getDefaultFindString method on its model.
	 */
	public abstract String getDefaultFindString();

	/**
	 * Main find method. Subclasses will override this method in order
	 * to call the correct find method on the model object.
	 * 
	 * @param findString             Full find string 
	 * @param findOptions            Bitmask of options, see FindInfo
	 * @param callerCallback
	 *           	 Callback to UI object used to keep the user posted on
	 *    the progress of the find. May be null if no callbacks are necessary.
	 * @return  error code, if any
	 *            
	 */
	public abstract int find(String findString, int findOptions, 
			ProgressCallback callerCallback);

	/**
	 * Main find next method. Subclasses will override this method in order
	 * to call the correct findNext method on the model object.
	 * 
	 * @param callerCallback 
	 *            Callback to UI object used to keep the user posted on
	 *    the progress of the find. May be null if no callbacks are necessary.
	 * @return  error code, if any
	 *            
	 */
	public abstract int findNext(ProgressCallback callerCallback);	
	
	/**
	 * Main replace method. Subclasses will override this method in order
	 * to call the correct replace method on the model object.
	 * 
	 * @param findString             Full find string 
	 * @param replaceString		     Full replace string
	 * @param findOptions            Bitmask of options, see FindInfo
	 * @param callerCallback
	 *           	 Callback to UI object used to keep the user posted on
	 *    the progress of the replace. May be null if no callbacks are necessary.
	 * @return  error code, if any
	 *         
	 */
	public abstract int replace(String findString, String replaceString, 
			int findOptions, ProgressCallback callerCallback);	
	
	/**
	 * Main replace all method. Subclasses will override this method in order
	 * to call the correct replace method on the model object.
	 * 
	 * @param findString             Full find string 
	 * @param replaceString		     Full replace string
	 * @param findOptions            Bitmask of options, see FindInfo
	 * @param callerCallback
	 *           	 Callback to UI object used to keep the user posted on
	 *    the progress of the replace. May be null if no callbacks are necessary.
	 * @return  error code, if any
	 *            
	 */
	public abstract int replaceAll(String findString, String replaceString, 
			int findOptions, ProgressCallback callerCallback);

	/**
	 * Cancels the current selection */
	public abstract void cancelSelection();	
	
	/**
	 * Return the mode of action manager */
	public abstract int getMode();

	/**
	 * gets the model percent complete  */
	public abstract int getModelPercentComplete();	

	/**
	 * gets the pagination percent complete  */
	public abstract int getPaginationPercentComplete();	
	
	/**
	 * Get the selection top y */
	public abstract int getSelectionTop();
	
	/**
	 * Returns true if the document is read only, or false otherwise. */
	public abstract boolean isDocumentReadOnly();
	
	/**
	 * Returns true if the currently opened file is newly created: not yet saved
	 * to the file system. 
	 */
	public abstract boolean isNewDocument();
	
	/**
	 * Returns true if the document is locked, or false otherwise. */
	public abstract boolean isLocked();

	/**
	 * Returns true if an open document exists, and it is the in-front document*/
	public abstract boolean isOpenDocument();
	
	/**
	 * Returns true if the current document has been changed since the last 
	 * save.
	 */
	public abstract boolean isDocumentChanged();
	
	/**
	 * Returns true if the find operation has been started. 
	 */
	public abstract boolean findStarted();
	
	/**
	 * Sets the flag that turns edit support on and off. Modified at run time.
	 * @param enable
	 */		
	public abstract void enableEditing(boolean enable);
	
	/**
	 * Create a snapshot of the current file so 
	 * we can perform a binary compare later. */
	public abstract void createFileSnapshot();
	
	/**
	 * Compare the current file to the snapshot.  If they are the same, delete
	 * them both.  Used to determine if a file has really changed or not,
	 * since certain formats have built-in "changed" flags not related to
	 * user action, such as file headers that contain date/time info. */	
	public abstract void compareFileSnapshot();	
}
