/*
 * Records a save change that carries a single subdocument domain byte. setDomain maps a
 * DataProvider domain constant to the matching Fib domain code. getLength and serializeOut each
 * add exactly one byte to what the superclass counts or writes, so the reported length matches the
 * bytes written.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;

class DomainCreationSaveChange extends SaveChange {

    // Fields
    //
    byte mDomain;


    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    DomainCreationSaveChange() {
        reset();

        // -1 means no domain has been set; setDomain falls back to it too.
        mDomain = -1;
        mType = SaveChangeTypes.DOMAIN_CREATION_CHANGE;
    }


    ////////////////////
    // METHODS
    ////////////////////


    /**
    * @see SaveChange#getLength()
    */
    int getLength() {
        return super.getLength() + (1); // 1 ==> domain.
    }


    /**
    * Set the domain.
    *
    * @param DataProvider.DOMAIN_FOOTNOTE, DataProvider.DOMAIN_COMMENT, or DataProvider.DOMAIN_ENDNOTE.
    */
    void setDomain(int domain) {
        switch(domain) {
        case DataProvider.DOMAIN_FOOTNOTE:
            mDomain = Fib.FOOTNOTE_DOMAIN;
            break;

        case DataProvider.DOMAIN_COMMENT:
            mDomain = Fib.COMMENT_DOMAIN;
            break;

        case DataProvider.DOMAIN_ENDNOTE:
            mDomain = Fib.ENDNOTE_DOMAIN;
            break;

        // Any other value, such as DOMAIN_MAIN or DOMAIN_TEXTBOX, stores -1.
        default:
            mDomain = -1;
            break;
        }
    }


    /**
    * @see SaveChange#serializeOut(DataBuffer)
    */
    int serializeOut(DataBuffer buffer) {
        int length;

        // Write out the super class' data.
        length = super.serializeOut(buffer);

        // Write out the domain.
        buffer.writeByte(mDomain);

        // One byte for the domain, matching the (1) in getLength.
        length += (1);

        return length;
    }

}
