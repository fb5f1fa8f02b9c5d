package com.quanetro.dxtg.common;

/**
 * An office document engine.
 */
public interface OfficeEngine {

    /**
     * Reestablishes the document connection.
     */
    public void reestablishDocumentConnection();

    /**
     * Terminates the document connection.
     */
    public void terminateDocumentConnection();

    /**
     * This method overwrites the currently-opened document.
     * It blocks until the document is actually finished. A callback
     * interface is provided to report on progress.
     * @param pathToNewTempFile If non-null, the document engine will save to
     * this file instead. If this is null, it will use the same filename as
     * the open document.
     * @param pCallback the callback for reporting the progress of the save
     */
    public void saveDocument( String pathToNewTempFile, ProgressCallback pCallback );

    /**
     * This method saves as a different document, keeping the previous
     * document open.
     * @param newFileName - the new file to save to
     * @param pathToNewTempFile - If non-null, the document engine will save to
     * this file instead.
     * @param pCallback the callback for reporting the progress of the save
     */
    public void saveDocumentAs( String newFileName, String pathToNewTempFile, ProgressCallback pCallback );

    /**
     * Closes the document.
     */
    public void closeDocument();
    
    /**
     * @return the path of the currently-open document, or null if none is open.
     */
    public String getOpenDocumentPath();

}
