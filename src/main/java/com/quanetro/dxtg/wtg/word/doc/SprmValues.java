/*
 * Splits a 16-bit sprm code into bit fields and derives its operand length from the spra field.
 */
package com.quanetro.dxtg.wtg.word.doc;

class SprmValues {

    int ispmd;
    boolean fspec;
    int sgc;
    int spra;
    int len;


    void init(int sprm) {

        ispmd = sprm & 0x01ff;
        fspec = (sprm & 0x0200) != 0;

        sgc = (sprm >> 10) & 0x07;
        spra = (sprm >> 13) & 0x07;

        // For example, 0x2403 gives spra 1 and sgc 1, so len is 1; spra 6 falls through to len 0.
        if ( (spra == 0) || (spra == 1)) {
            len = 1;
        }
        else if ( (spra == 2) || (spra == 4) || (spra == 5)) {
            len = 2;
        }
        else if (spra == 7) {
            len = 3;
        }
        else if (spra == 3) {
            len = 4;
        }
        else {
            len = 0;
        }
    }
}
