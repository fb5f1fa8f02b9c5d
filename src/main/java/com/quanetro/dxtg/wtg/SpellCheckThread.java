package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.ProgressCallback;

import java.util.Vector;

/**
 * Worker that starts itself in the constructor and polls every 50 ms. Controller methods change
 * its state under the object lock. Once a misspelling is found, searching pauses until change,
 * changeAll, ignore, ignoreAll or learnWord clears mFoundMisspelling.
 */
class SpellCheckThread extends Thread {
    private DataRange mSelection = new DataRange();
    private Vector mChangeAllStrings = new Vector();
    private Vector mChangeToStrings = new Vector();
    private Vector mIgnoreAllStrings = new Vector();
    private DisplayableWord mCurrWord = new DisplayableWord();
    private ActionManager mActionManager;
    private Dictionary mDictionary;
    private WordTokenizer mTokenizer;
    private SpellCheckListener mListener;
    private ProgressCallback mProgressListener;
    
    private volatile boolean mStop = false;
    private volatile boolean mStart = false;
    private volatile boolean mFoundMisspelling = false;
    private int mSearchStartCp;
    private int mSearchEndCp;
    
    SpellCheckThread(ActionManager actMgr, Dictionary dict, SpellCheckListener lis,
                     ProgressCallback progressCallback) {
        mActionManager = actMgr;
        mDictionary = dict;
        mTokenizer = new WordTokenizer(mActionManager.getModel());
        mListener = lis;
        mProgressListener = progressCallback;
        // run() may begin before the constructor returns, so start() must stay after every field
        // assignment.
        start();
    }
    
    /////////////////////////////////////////////////////////////
    // Thread methods
    /////////////////////////////////////////////////////////////
    
    public void run() {
        try {
            while (!mStop) {
                boolean signalFoundMisspelling = false;
                boolean signalFinishedSearch = false;
                
                // The search runs under the lock, so controller methods wait instead of changing
                // the tokenizer or word lists mid-search.
                synchronized (this) {
                    // Start the search if there is no pending start, cancel or result
                    if (mStart && !mFoundMisspelling) {
                        mFoundMisspelling = continueSearch();
                        if (mFoundMisspelling) {
                            signalFoundMisspelling = true;
                        } else {
                            signalFinishedSearch = true;
                            // mStart is cleared only when the range is exhausted. A found
                            // misspelling leaves it set, so the next pass resumes from the
                            // tokenizer's current position.
                            mStart = false;
                        }
                    }
                }
                
                // Send any signals that were found from above
                if (signalFoundMisspelling) {
                    // Called outside the lock, so other threads can use the synchronized methods
                    // while the listener runs.
                    mListener.foundMisspelledWord(mCurrWord);
                } else if (signalFinishedSearch) {
                    mListener.spellCheckComplete();
                }
                
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (Throwable t) {
        }
    }
    
    /////////////////////////////////////////////////////////////
    // Internal methods
    /////////////////////////////////////////////////////////////
    
    // Should always be called inside a sync block
    private boolean continueSearch() {
        // Words on the change-all list are replaced and skipped, as are ignored or correctly
        // spelled words. Returns true with mCurrWord holding the first remaining word, or false at
        // the end of the range or on stop.
        boolean foundMisspelling = false;
        while (getNextWord()) {
            int index;
            if ((index = findInVector(mCurrWord.text, mChangeAllStrings)) >= 0) {
                internalChange((StringBuffer)mChangeToStrings.elementAt(index));
            } else if ((findInVector(mCurrWord.text, mIgnoreAllStrings) < 0) &&
                       !mDictionary.isSpelledCorrect(mCurrWord.text)) {
                foundMisspelling = true;
                break;
            }
        }
        
        return foundMisspelling;
    }
    
    private boolean getNextWord() {
        boolean wordParsed = false;
        
        if (!mStop) {
            wordParsed = mTokenizer.parseNext(mCurrWord);
            if (wordParsed) {
                // Words starting at or past the end are outside the range. Example: with range
                // 100..300, a word at 150 reports progress 0.25.
                if (mCurrWord.pos >= mSearchEndCp) {
                    wordParsed = false;
                } else {
                    // Update progress within the search region
                    mProgressListener.updateProgress((float)(mCurrWord.pos - mSearchStartCp) /
                                                 (float)(mSearchEndCp - mSearchStartCp));
                }
            }
        }
        
        return wordParsed;
    }
    
    // Returns the index of the string in the vector or -1 if it isn't found
    private int findInVector(StringBuffer needle, Vector haystack) {
        int size = haystack.size();
        for (int i = 0; i < size; i++) {
            StringBuffer temp = (StringBuffer)haystack.elementAt(i);
            // Exact, case-sensitive match; a length mismatch rejects before any character
            // comparison.
            if (needle.length() == temp.length()) {
                boolean match = true;
                int len = needle.length();
                for (int j = 0; j < len; j++) {
                    if (needle.charAt(j) != temp.charAt(j)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Replacing a word with identical text does nothing. Otherwise a length change shifts the end
     * and the tokenizer: a 4-char word replaced by 6 chars moves both by +2. The start stays put,
     * so progress keeps its original base.
     */
    private void internalChange(StringBuffer replacement) {
        if (!replacement.toString().equals(mCurrWord.text.toString())) {
            mSelection.startOffset = mCurrWord.pos;
            mSelection.endOffset   = mCurrWord.pos + mCurrWord.len;
            mActionManager.setSelection(mSelection);
            mActionManager.enterText(replacement);
            
            // If the replacement text changed the length then the
            // search range and word tokenizer need to know about 
            // this change.
            int delta = replacement.length() - mCurrWord.len;
            if (delta != 0) {
                mSearchEndCp += delta;
                mTokenizer.applyDelta(delta);
            }
        }
    }
    
    /////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////
    
    public boolean foundMisspelling() {
        return mFoundMisspelling;
    }
    
    public DisplayableWord getMisspelledWord() {
        return mCurrWord;
    }
    
    /**
     * Blocks until run() exits. It must not be called from the worker thread, because joining
     * itself never returns.
     */
    public void cancel() {
        // Signal thread to stop and then wait for it to terminate
        mStop = true;
        try {
            join();
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Restarts on a new range and drops any pending misspelling.
     */
    public synchronized void searchRange(int startCp, int endCp) {
        // Set up parameters and signal the thread to start searching
        mSearchStartCp = startCp;
        mSearchEndCp = endCp;
        mTokenizer.reset(startCp);
        mFoundMisspelling = false;
        mStart = true;
    }
    
    /**
     * Does nothing unless a misspelling is pending, so a repeated command acts only once.
     */
    public synchronized void change(String replacement) {
        if (mFoundMisspelling) {
            // Request some actions be done to the document
            internalChange(new StringBuffer(replacement));
            mFoundMisspelling = false; // request again    
        }// Else -- simply ignore -- may have already sent duplicate command
    }
    
    public synchronized void changeAll(String replacement) {
        if (mFoundMisspelling) {
            // Request some actions be done to the document
            StringBuffer replacementSB = new StringBuffer(replacement);
            // The word text is copied because mCurrWord is reused for the next word.
            mChangeAllStrings.addElement(new StringBuffer(mCurrWord.text.toString()));
            mChangeToStrings.addElement(replacementSB);
            internalChange(replacementSB);
            mFoundMisspelling = false; // request again
        }// Else -- simply ignore -- may have already sent duplicate command
    }
    
    /**
     * Unlike the other responses, this clears the pending state unconditionally.
     */
    public synchronized void ignore() {
        // Signal the thread to continue searching
        mFoundMisspelling = false;
    }
    
    public synchronized void ignoreAll() {
        if (mFoundMisspelling) {
            mIgnoreAllStrings.addElement(new StringBuffer(mCurrWord.text.toString()));
            mFoundMisspelling = false; // request again
        }// Else -- simply ignore -- may have already sent duplicate command
    }
    
    public synchronized void learnWord() {
        if (mFoundMisspelling) {
            // Request save
            mDictionary.addWord(mCurrWord.text);
            mFoundMisspelling = false; // request again
        }// Else -- simply ignore -- may have already sent duplicate command
    }
}
