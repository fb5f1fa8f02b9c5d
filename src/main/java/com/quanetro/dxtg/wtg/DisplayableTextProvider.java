package com.quanetro.dxtg.wtg;

/** DisplayableTextProvider
    Provides displayable text in response to requests.  The Displayable text is limited to the
    main document domain and doesn't contain field characters, field data or hidden text.
 */
interface DisplayableTextProvider {

    /** readDisplayableText
       Fills the buffer specified with character data. The caller provides the
       document position in main text, the character array to fill, and the offset
       in the character array where writing begins.
        
        @param docPos The document position at which to begin writing characters.
        @param charBuf The buffer to fill with characters.
        @param charBufPos The position in the buffer at which to begin writing characters.
        @param charsToCopy The number of characters to copy to the buffer.
        @return The number of characters copied into the buffer.
     */
    int readDisplayableText(int docPos, char[] charBuf, int charBufPos, int charsToCopy);
}
