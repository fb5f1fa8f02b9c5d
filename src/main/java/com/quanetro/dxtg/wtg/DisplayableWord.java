/*
 * Plain holder pairing a word's text buffer with pos and len.
 */
package com.quanetro.dxtg.wtg;

class DisplayableWord {

    // Fields
    public StringBuffer text = new StringBuffer();
    public int pos;
    public int len;
}
