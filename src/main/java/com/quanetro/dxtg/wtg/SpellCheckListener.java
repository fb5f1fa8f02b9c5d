/*
 * Callbacks that report each misspelled word found and the end of a spell check.
 */
package com.quanetro.dxtg.wtg;

interface SpellCheckListener {
    void foundMisspelledWord(DisplayableWord word);
    void spellCheckComplete(); 
}
