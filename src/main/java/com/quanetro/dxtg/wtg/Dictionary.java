/*
 * Declares word lookup: a correctness test, collecting suggestions into a Vector, and adding
 * words.
 */
package com.quanetro.dxtg.wtg;

import java.util.Vector;

interface Dictionary {

    boolean isSpelledCorrect(StringBuffer word);
    int getSuggestions(StringBuffer word, Vector suggestions);
    void addWord(StringBuffer word);
}
