package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;

/**
 * Implementation of the Fib interface for the Word 2007 File Format.
 */
class Word2007Fib implements Fib
{
    /**
     * Per-domain character counts. Every domain lookup and cp conversion below is derived from
     * these.
     */
    private FibData mFibData = new FibData();

    /**
     * Find the starting CP given the domain. This assumes that the domains are ordered
     * by their numerical values with the main document having the lowest numerical
     * value of domain.
     *
     * @param domain The domain id.
     * @return int starting cp for the specified domain
     */
    public int getDomainStartCP(int domain)
    {
        // The cases fall through on purpose, so each domain adds up the counts of all
        // lower-numbered domains. Example: ccpText 100, ccpFtn 20 and ccpHdd 30 give domain 3 a
        // start of 150. Domain 0 and unknown domains start at 0.
        int cp = 0;

        // Each domain starts after the combined text of all lower-numbered domains
        switch (domain)
        {
            case HEADER_TEXTBOX_DOMAIN:
                cp += mFibData.ccpTxbx;
            case TEXTBOX_DOMAIN:
                cp += mFibData.ccpEdn;
            case ENDNOTE_DOMAIN:
                cp += mFibData.ccpAtn;
            case COMMENT_DOMAIN:
                cp += mFibData.ccpHdd;
            case HEADER_DOMAIN:
                cp += mFibData.ccpFtn;
            case FOOTNOTE_DOMAIN:
                cp += mFibData.ccpText;
                break;
            default:
                break;
        }

        return cp;
    }

    /**
     * Return the number of characters in the given domain.
     *
     * @param domain The domain index.
     * @return number of text characters in the given domain
     */
    public int getDomainTextCount(int domain)
    {
        // Domains run main, footnote, header, comment, endnote, textbox, header textbox. This
        // order must match getDomain and getDomainStartCP. Unknown domains count 0.
        int count = 0;

        switch (domain)
        {
            case MAIN_DOMAIN:
                count = mFibData.ccpText;
                break;
            case FOOTNOTE_DOMAIN:
                count = mFibData.ccpFtn;
                break;
            case HEADER_DOMAIN:
                count = mFibData.ccpHdd;
                break;
            case COMMENT_DOMAIN:
                count = mFibData.ccpAtn;
                break;
            case ENDNOTE_DOMAIN:
                count = mFibData.ccpEdn;
                break;
            case TEXTBOX_DOMAIN:
                count = mFibData.ccpTxbx;
                break;
            case HEADER_TEXTBOX_DOMAIN:
                count = mFibData.ccpHdrTxbx;
                break;
            default:
                break;
        }
        return count;
    }
    /**
     * Return the number of characters in the given domain as the text would look after translation.
     * Header and header textbox text is not counted.
     *
     * @param domain The domain index.
     * @return number of translated text characters in the given domain
     */
    public int getTranslatedDomainTextCount(int domain)
    {
        // Domains 2 and 6 report 0 whatever their stored count.
        int count = getDomainTextCount(domain);
        switch (domain)
        {
            case HEADER_DOMAIN:
            case HEADER_TEXTBOX_DOMAIN:
                count = 0;
                break;
            default:
                break;
        }
        return count;
    }
    /**
     * Return the number of characters in ALL domains.
     * Implementation is specific to each version of Fib.
     *
     * @return int total number of text characters in all domains
     */
    public int getDocumentTextCount()
    {
        return mFibData.ccpText + mFibData.ccpFtn + mFibData.ccpEdn + mFibData.ccpAtn +
            mFibData.ccpTxbx + mFibData.ccpHdd + mFibData.ccpHdrTxbx;
    }

/** 
 * Adjust the text count for the specified domain.
 * 
 * @param domain The domain index.
 * @param adjust The amount to add or subtract from the domain character count. 
 */
void adjustDomainTextCount(int domain, int adjust)
{
    // adjust may be negative. The result is not range-checked, and unknown domains are ignored.
    switch (domain)
    {
        case MAIN_DOMAIN:
            mFibData.ccpText += adjust;
            break;
        case FOOTNOTE_DOMAIN:
            mFibData.ccpFtn += adjust;
            break;
        case HEADER_DOMAIN:
            mFibData.ccpHdd += adjust;
            break;
        case COMMENT_DOMAIN:
            mFibData.ccpAtn += adjust;
            break;
        case ENDNOTE_DOMAIN:
            mFibData.ccpEdn += adjust;
            break;
        case TEXTBOX_DOMAIN:
            mFibData.ccpTxbx += adjust;
            break;
        case HEADER_TEXTBOX_DOMAIN:
            mFibData.ccpHdrTxbx += adjust;
            break;
        default:
            break;
    }
}
    
    /**
     * Return the domain which contains the given doc cp position.
     *
     * @param cp
     * @return domain index
     */
    public int getDomain(int cp)
    {
        // domain first holds the running end of each domain, then is overwritten with the index
        // found. Example: ccpText 100 and ccpFtn 20 put cp 110 in domain 1. A cp at or past the
        // total text count throws WordToGoException with code -1014.
        int domain = 0;
        
        // Note: these tests must fall through in the same order as the domain indices!
        if (cp < (domain += mFibData.ccpText))
            domain = MAIN_DOMAIN;
        else
            if (cp < (domain += mFibData.ccpFtn))
                domain = FOOTNOTE_DOMAIN;
            else
                if (cp < (domain += mFibData.ccpHdd))
                    domain = HEADER_DOMAIN;
                else
                    if (cp < (domain += mFibData.ccpAtn))
                        domain = COMMENT_DOMAIN;
                    else
                        if (cp < (domain += mFibData.ccpEdn))
                            domain = ENDNOTE_DOMAIN;
                        else
                            if (cp < (domain += mFibData.ccpTxbx))
                                domain = TEXTBOX_DOMAIN;
                            else
                                if (cp < (domain += mFibData.ccpHdrTxbx))
                                    domain = HEADER_TEXTBOX_DOMAIN;
                                else
                                    throw new WordToGoException(WordToGoErrors.FAILED_TO_FIND_DOMAIN);
        return domain;
    }

    /**
     * Convert a domain-relative cp value to a document-relative cp.
     *
     * @param domain The domain index
     * @param domainCP cp value relative to the start of the given domain
     * @return int document-relative cp
     */
    public int domainCP2DocumentCP(int domain, int domainCP)
    {
        // An unknown domain starts at 0, so domainCP comes back unchanged.
        int startDomainCP = getDomainStartCP(domain);
        return domainCP + startDomainCP;
    }

    /**
     * Convert a document-relative cp value to a domain-relative cp.
     *
     * @param documentCP
     * @return domain-relative cp value
     * @see domainCP2DocumentCP
     */
    public int documentCP2DomainCP(int documentCP)
    {
        // Example: with ccpText 100, document cp 110 maps to domain 1, cp 10. A cp past the end
        // throws as in getDomain.
        int domain = getDomain(documentCP);
        return documentCP - getDomainStartCP(domain);
    }

    /**
     * This Fib has no special OLE file persistence items to add, so this is a no-op for this fib class.
     *
     * @param dataType
     */
    public void addDataEntry(int dataType)
    {
    }

    /**
     * For this version of the Fib, we accept, but don't record, the OCX refmoval flag.
     *
     * @param removeOCX If true, OCX storages and strings are being removed from the file.
     */
    public void setOCXRemovalFlag(boolean removeOCX)
    {
    }

    /**
     * For this version of the Fib, we accept, but don't record the data length.
     *
     * @param dataType The piece of data being set.
     * @param dataLength The length of the given data.
     */
    public void setDataLength(int dataType, int dataLength)
    {
    }

    /**
     * This version of the Fib doesn't record data lengths, so this always returns 0.
     *
     * @param dataType The data type to return the size of.
     */
    public int getDataLength(int dataType)
    {
        return 0;
    }

    /**
     *  If the main doc count is less than the total doc count, then we have sub streams.
     */
    public boolean hasSubDocuments()
    {
        // True as soon as the non-main domains together hold any characters, e.g. a single
        // footnote character.
        return (getDocumentTextCount() - mFibData.ccpText > 0);
    }

    private static final class FibData
    {
        int ccpText; // length of main doc
        int ccpFtn; // length of footnote subdoc
        int ccpHdd; // length of header subdoc
        int ccpAtn; // length of comment subdoc
        int ccpEdn; // length of endnote subdoc
        int ccpTxbx; // length of textbox subdoc
        int ccpHdrTxbx; // length of header textbox subdoc
    }
}
