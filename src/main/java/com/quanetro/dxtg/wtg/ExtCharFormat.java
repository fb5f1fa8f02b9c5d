/*
 * Character format extended with font ascender and descender metrics and a horizontal scale.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.CharFormat;

class ExtCharFormat extends CharFormat {
    int ascender;
    int descender;
    
    float horizontalScale = 1.0f;

    /**
     * A value of 1 in flag bits 10 to 11 yields half the ascender, e.g. 9 >> 1 = 4; a value of 2
     * likewise yields half the descender.
     */
    int getAscenderExtension() {
        return ((flags & 0xc00) >> 10) == 1 ? (ascender >> 1) : 0;
    }

    int getDescenderExtension() {
        return ((flags & 0xc00) >> 10) == 2 ? (descender >> 1) : 0;
    }
}
