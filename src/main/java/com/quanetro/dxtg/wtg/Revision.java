package com.quanetro.dxtg.wtg;

/**
 * Describes one tracked change: its type, author, time, and the range of characters it covers.
 */
public final class Revision 
{
    /** Revision is not tracked **/
    public static final int TRACK_NONE = 0;

    /** Text deleted **/
    public static final int TRACK_DELETE = 1;
    
    /** Text inserted **/
    public static final int TRACK_INSERT = 2;
    
    /** Character format changed **/
    public static final int TRACK_CHAR_FORMAT = 3;
    
    /** Paragraph format changed **/
    public static final int TRACK_PARA_FORMAT = 4;
    
    /** Comment inserted **/
    public static final int TRACK_COMMENT = 5;
    
    /** A tracked field change occurred **/ 
    public static final int TRACK_FIELD_CHANGE = 6;
    
    /** A complex tracked change occurred **/ 
    public static final int TRACK_COMPLEX_CHANGE = 7;
    

    /** Index of author who made the change */
    public int authorIndex;

    /** Name of author who made the change */
    public String author;

    /** year since 1900, month, day, hour and minute,
     * all packed into one int
     */
    int dateTime;

    /** char position of the start of the change */
    int cp;

    /** length in characters of the change */
    int len;

    /** type of change */
    public int type;

    /** Year of the change.
      * @return	Year of the change.
      */
    public int getYear() {
        // dateTime bits: 20-28 hold years since 1900 (9 bits, at most 511), 16-19 the month, 11-15
        // the day, 6-10 the hour and 0-5 the minute.
        return ((dateTime >> 20) & 511) + 1900;
    }

    /** Month of the change.
      * @return	Month of the change.
      */
    public int getMonth() {
        return (dateTime >> 16) & 15;
    }

    /** Day of the change.
      * @return	Day of the change.
      */
    public int getDay() {
        return (dateTime >> 11) & 31;
    }

    /** Hour of the change
      * @return	Hour of the change.
      */
    public int getHour() {
        return (dateTime >> 6) & 31;
    }

    /** Minute of the change.
      * @return	Minute of the change.
      */
    public int getMinute() {
        return dateTime & 63;
    }

    void clear() {
        type = Revision.TRACK_NONE;
        // -1 marks that no author is set.
        authorIndex = -1;
        author = null;
        dateTime = 0;
        cp = 0;
        len = 0;
    }

    /**
     * Copies every field. The author String reference is shared, not duplicated.
     */
    void copy(Revision rev) {
        authorIndex = rev.authorIndex;
        author = rev.author;
        dateTime = rev.dateTime;
        cp = rev.cp;
        len = rev.len;
        type = rev.type;
    }


}
