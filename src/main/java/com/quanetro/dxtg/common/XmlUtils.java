package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Some utility functions related to parsing and writing XML documents.
 */
public class XmlUtils {


    // this string gives the encoding to use when performing String <-> byte array
    // conversions of XML text; it is a public static field so that it can be
    // overridden where a platform requires a different encoding name
    public static String XML_STRING_ENCODING = "UTF-8";    

    /**
     * Attempts to recognize the Office Open XML document in the given
     * zip archive. Returns the name of the main document part if one is
     * found with one of the given content types, and null otherwise.
     * <p>
     * Throws a DocsToGoException if an error other than a missing entry
     * occurs. May throw an IOException if an error occurs interacting
     * with the archive.
     *
     * @param zipFile The zip archive to scan for the Office document.
     * @param contentTypes The allowed values for the content type header.
     * @return The name of the main Office document part if one is found,
     *         and null otherwise.
     */
    public static String recognizeOffice2007Document(ZipArchive zipFile, byte[][] contentTypes) throws IOException {
        // Also serves as the exit flag: the first matching Relationship element ends the scan, and
        // any later ones are ignored.
        String mainDocPartName = null;
        XmlTokenizer tokenizer = new XmlTokenizer();
        XmlTokenizer.Item parsedItem = new XmlTokenizer.Item();
        boolean isRecognized = false;

        // first, find the name of the main Office document part; if we do not find a
        // top-level relationship file, then this isn't a valid Office document
        InputStream in;
        try {
            in = zipFile.getFileBytes(TOP_LEVEL_RELATIONSHIP_FILENAME);
        } catch (DocsToGoException e) {
            // Only error number -7 becomes a null result; any other failure is rethrown to the
            // caller.
            if (e.isErrorNumber() && e.getErrorNumber() == -7) {
                return null;
            }
            throw e;
        }
        
        tokenizer.initialize(in);
        while (mainDocPartName == null && tokenizer.parseItem(parsedItem)) {
            if (parsedItem.isStartOrEmptyElement(RELATIONSHIP)) {
                for (int i = 0; i < parsedItem.attributeCount; i++) {
                    if (parsedItem.isAttrName(i, TYPE) && parsedItem.isAttrValue(i, DOCUMENT_RELATIONSHIP_NAME)) {
                        // i is reused as the index of the Target attribute, so the break below is
                        // required; continuing the loop would resume counting from that index.
                        i = parsedItem.getAttrIndex(TARGET);                                                                    
                        if (i != -1) {
                            // The Target value is entity-resolved, unlike the raw byte comparisons
                            // used for matching.
                            mainDocPartName = decodeUTF8BytesIntoString(parsedItem.rawData, parsedItem.attrValuePos[i], parsedItem.attrValueLen[i]);
                        }
                        break;
                    }
                }
            }                        
        }
        in.close();
        
        if (mainDocPartName == null) {
            // didn't find top-level relationship entry for the main document part
            return null;
        }
        
        // next, check the content type header in the content types file to determine
        // whether the main document part has a content type recognized for this file
        // type; if not, this isn't a valid Office document
        try {
            in = zipFile.getFileBytes(CONTENT_TYPES_FILENAME);
        } catch (DocsToGoException e) {
            if (e.isErrorNumber() && e.getErrorNumber() == -7) {
                return null;
            }
            throw e;
        }
        
        // Override PartName values are matched with a leading slash, so a Target of
        // "word/document.xml" is looked up as "/word/document.xml". A Target that already starts
        // with "/" is used as it is.
        byte[] mainPartLookup;
        if (mainDocPartName.startsWith("/")) {
            mainPartLookup = encodeStringAsUTF8Bytes(mainDocPartName, false);
        } else {
            mainPartLookup = encodeStringAsUTF8Bytes("/" + mainDocPartName, false);
        }
        
        // get the file extension
        byte[] partExt;
        // "word/document.xml" gives the extension "xml". The extension is matched against Default
        // elements.
        int extPos = mainDocPartName.lastIndexOf('.');
        if (extPos != -1) {
            
            // +1 since we want the extension w/o the dot
            partExt = encodeStringAsUTF8Bytes(mainDocPartName.substring(extPos + 1), false);
        } else {
            // A part name with no dot gets an empty extension.
            partExt = new byte[0];                        
        }            

        tokenizer.initialize(in);
        // Entries are checked in file order. The first Default or Override that matches the part
        // and carries one of the allowed content types ends the scan. A match with any other
        // content type does not end it.
        while (!isRecognized && tokenizer.parseItem(parsedItem)) {
            // This is set by the assignment in the condition below and decides whether Extension
            // or PartName is compared.
            boolean isDefault = false;
            
            // in the file, there are two different types of content type headers:
            // default ones, filtered by the file's extension, and override ones,
            // that specify the content type for a specific part name
            if ((isDefault = parsedItem.isStartOrEmptyElement(DEFAULT)) || 
                parsedItem.isStartOrEmptyElement(OVERRIDE)) {

                for (int i = 0; i < parsedItem.attributeCount; i++) {
                    if ((isDefault && parsedItem.isAttrName(i, EXTENSION) && parsedItem.isAttrValue(i, partExt)) ||
                        (!isDefault && parsedItem.isAttrName(i, PART_NAME) && parsedItem.isAttrValue(i, mainPartLookup))) {
                        
                        // i is reused as the index of the ContentType attribute, so the break
                        // below is required; the scan moves on to the next element whatever the
                        // content type turned out to be.
                        i = parsedItem.getAttrIndex(CONTENT_TYPE);
                        if (i != -1) {
                            for (int j = 0; j < contentTypes.length; j++) {
                                if (parsedItem.isAttrValue(i, contentTypes[j])) {
                                    isRecognized = true;
                                    break;
                                }
                            }
                        }                            
                        break;
                    }   
                }
            }
        }
        in.close();
        // Returns the Target text as found, without any slash added for the lookup.
        return isRecognized ? mainDocPartName : null;
    }

    /**
     * Returns the specified attribute value as a byte array.
     * 
     * @param parsedItem The Item received after a successful parse.
     * @param attrIndex The index of the attribute to get (from 0 to attributeCount - 1).
     * @return  A byte array containing the attribute value.
     */
    public static byte[] getAttrValueBytes(XmlTokenizer.Item parsedItem,
                                           int attrIndex) {
        return Arrays.copy(parsedItem.rawData,
                                parsedItem.attrValuePos[attrIndex],
                                parsedItem.attrValueLen[attrIndex]);
    }

    /**
     * Returns the specified attribute value as a String.
     * 
     * @param parsedItem The Item received after a successful parse.
     * @param attrIndex The index of the attribute to get (from 0 to attributeCount - 1).
     * @return A String containing the attribute value.
     */
    public static String getAttrValueString(XmlTokenizer.Item parsedItem,
                                            int attrIndex) {
        // Entities are not resolved here, so "&amp;" comes back as five characters.
        // decodeUTF8BytesIntoString returns resolved text.
        return getStringFromUTF8Bytes(parsedItem.rawData,
                                           parsedItem.attrValuePos[attrIndex],                         
                                           parsedItem.attrValueLen[attrIndex]);
    }

    /**
     * Returns the specified attribute value as an int.
     * 
     * @param parsedItem The Item received after a successful parse.
     * @param attrIndex The index of the attribute to get (from 0 to attributeCount - 1).
     * @return The value of the attribute as an int.
     */
    public static int parseIntAttrValue(XmlTokenizer.Item parsedItem, 
                                        int attrIndex) {
        return atoi(parsedItem.rawData, parsedItem.attrValuePos[attrIndex], parsedItem.attrValueLen[attrIndex]);
    }

    /**
     * Returns the specified attribute value as a long.
     * 
     * @param parsedItem The Item received after a successful parse.
     * @param attrIndex The index of the attribute to get (from 0 to attributeCount - 1).
     * @return The value of the attribute as a long.
     */
    public static long parseLongAttrValue(XmlTokenizer.Item parsedItem, 
                                          int attrIndex) {
        return atol(parsedItem.rawData, parsedItem.attrValuePos[attrIndex], parsedItem.attrValueLen[attrIndex]);
    }
    
    /**
     * Returns the specified attribute value as an int, where the attribute
     * value is contains the int value in the text string with a hexadecimal format.
     * 
     * @param parsedItem The Item received after a successful parse.
     * @param attrIndex The index of the attribute to get (from 0 to attributeCount - 1).
     * @return The value of the attribute as an int.
     */
    public static int parseHexAttrValue(XmlTokenizer.Item parsedItem, 
                                        int attrIndex) {
        return parseHexString(parsedItem.rawData, parsedItem.attrValuePos[attrIndex], parsedItem.attrValueLen[attrIndex]);
    }

    /**
     * Returns the specified attribute value as a boolean. The value may
     * be "true", "false", "on", "off", "1", "0", or any integer string value
     * (zero being false; all else being true).
     * 
     * @param parsedItem The Item received after a successful parse.
     * @param attrIndex The index of the attribute to get (from 0 to attributeCount - 1).
     * @return The value of the attribute as a boolean.
     */
    public static boolean parseBooleanAttrValue(XmlTokenizer.Item parsedItem, 
                                                int attrIndex) {
        if (parsedItem.isAttrValue(attrIndex, TRUE) ||
            parsedItem.isAttrValue(attrIndex, ON)) {
            return true;
        } else if (parsedItem.isAttrValue(attrIndex, FALSE) ||
                   parsedItem.isAttrValue(attrIndex, OFF)) {
            return false;
        }
        // Any other value goes through atoi: "2" and "-1" give true, "0" gives false, and an empty
        // value gives 0, which is false.
        return parseIntAttrValue(parsedItem, attrIndex) == 0 ? false : true;
    }
    
    /**
     * Returns the specified attribute value as a boolean. Unlike
     * parseBooleanAttrValue(), this function returns "true" only
     * if the attribute value is exactly "1" or "true".
     * 
     * @param parsedItem The Item received after a successful parse.
     * @param attrIndex The index of the attribute to get (from 0 to attributeCount - 1).
     * @return The value of the attribute as a boolean.
     */
    public static boolean parseStrictBooleanAttrValue(XmlTokenizer.Item parsedItem, 
                                                      int attrIndex) {
        return parseStrictXmlBoolean(parsedItem.rawData, parsedItem.attrValuePos[attrIndex], parsedItem.attrValueLen[attrIndex]) == 1;
    }
    
    /**
     * Parses sarray for an XML boolean value and returns it. Unlike
     * parseBooleanAttrValue(), this function accepts only "0", "1",
     * "true" and "false", and returns 1 == true, and 0 == false,
     * instead of a Java boolean value.
     *
     * @param sarray An array of bytes which should contain an XML
     *      boolean value.
     * @param start The starting offset of the XMl boolean value
     *      inside of sarray.
     * @param dataLen The number of bytes of the XML boolean value
     *      within sarray.
     * @return The value of the boolean represented by the XML value
     *      in sarray, and 0 if there was a parsing error. 
     */
    public static int parseStrictXmlBoolean(byte[] sarray, int start, int dataLen) {
        // Unrecognized text yields 0, the same as "false" and "0".
        int ret = 0;

        // "0" and "1" share length 1, so both are tested in this branch. "true" has length 4 and
        // "false" length 5. Any other length, such as "yes", falls through to 0.
        if (dataLen == ZERO.length) {
            if (Arrays.equals(sarray, start, ZERO, 0, ZERO.length)) {
                ret = 0;
            } else if (Arrays.equals(sarray, start, ONE, 0, ONE.length)) {
                ret = 1;
            }
        } else if (dataLen == TRUE.length) {
            if (Arrays.equals(sarray, start, TRUE, 0, TRUE.length)) {
                ret = 1;
            }
        } else if (dataLen == FALSE.length) {
            if (Arrays.equals(sarray, start, FALSE, 0, FALSE.length)) {
                ret = 0;
            }
        } 
        
        return ret;
    }
    
    /**
     *  Takes a byte array of UTF-8 encoded bytes and returns them as a 
     *  Java string, correctly handling any XML markup, such as entities
     *  or character references, within the document. This currently
     *  does not handle any separately-defined general or parameter 
     *  entities.
     *  
     *  @param data The buffer of UTF-8 nodes to encode.
     *  @param offset The position within the data to start converting.
     *  @param numBytes The number of bytes within the data to convert.
     *  @return The Java String.
     */
    public static String decodeUTF8BytesIntoString(byte[] data, 
                                                   int offset, 
                                                   int numBytes) {
        int length = 0;
        // The output is never longer than the input, because every entity is at least four bytes
        // and its character encodes to at most three.
        byte[] resolved = new byte[numBytes];       
        byte[] encodedChar = new byte[3];
        int endOffset = offset + numBytes;
        int i = offset;

        while (i < endOffset) {
            if (data[i] != '&') {
                resolved[length++] = data[i];
            } else {

                // replace the entity with the single character it stands for
                int entityLength = getEntityLength(data, i, endOffset - i);
                char entityChar = resolveEntity(data, i, entityLength);
                int charLen = encodeUTF8Char(entityChar, encodedChar);
                System.arraycopy(encodedChar, 0, resolved, length, charLen);
                length += charLen;
                // Minus one because the i++ below also advances. For "&lt;" the entity length is
                // 4, so i moves 3 here and 1 below, landing just past the ';'.
                i += entityLength - 1;
            }   
            i++;
        }
                
        return XmlUtils.getStringFromUTF8Bytes(resolved, 0, length);                 
    }

    /**
     * Always escapes <, > and &. Quotes and apostrophes are escaped only when escapeQuotes is set.
     * All other characters are written as UTF-8.
     */
    public static byte[] encodeStringAsUTF8Bytes(String data,
                                                 boolean escapeQuotes) {
        int numBytes = data.length();
        DDataBuffer bytes = new DDataBuffer(numBytes, true);
        // Eight bytes covers the longest output of escapeChar: six for "&quot;" or "&apos;", and
        // three for a UTF-8 character.
        byte[] encodedChar = new byte[8];
        for (int i = 0; i < numBytes; i++) {
            int byteLen = escapeChar(data.charAt(i), encodedChar, escapeQuotes);
            bytes.write(encodedChar, 0, byteLen);
        }
        
        return bytes.toArray();
    }

    public static String getStringFromUTF8Bytes(byte[] data) {
        return getStringFromUTF8Bytes(data, 0, data.length);
    }

    public static String getStringFromUTF8Bytes(byte[] data, int offset, int numBytes) {  
        String str;
        
        try {
            // Every String and byte conversion in this class goes through XML_STRING_ENCODING, so
            // changing that field changes them all.
            str = new String(data, offset, numBytes, XML_STRING_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new DocsToGoException(e); // this should not happen

        }
        
        return str;
    }

    public static byte[] getUTF8BytesFromString(String data) {  
        byte[] bytes;
        
        try {
            bytes = data.getBytes(XML_STRING_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new DocsToGoException(e); // this should not happen
        }
        
        return bytes;
    }

    /** 
     * Converts text to a 32-bit integer.  Assumes chars are represented by
     * single bytes, which is true of XML text.
     * 
     * @param data     The text to convert to int.
     * @param start    Starting position within data.
     * @param numBytes Length of integer string inside of data.
     * @return The integer converted from data.
     */
    public static int atoi(byte[] data, int start, int numBytes) {
         // Reads plain decimal digits with at most one leading '-', and no whitespace or '+'.
         // Example: "-42" gives 42, then -42. An empty range gives 0. Digits beyond int range wrap
         // with no error.
         int sign = 1;
         int ret = 0, offset = start;
         // endOffset is fixed before a leading '-' is skipped, so the loop still stops at the true
         // end.
         int endOffset = start + numBytes;

         if (numBytes > 0 && data[start] == '-') {
             sign = -1;
             offset++;
             numBytes--;
         }

         for (int i = offset; i < endOffset; i++) {
             ret *= 10;
             ret += data[i] - '0';
         }

         return ret * sign;
    }

    /**
     * Returns the integer value of a text string, as a long. This is different
     * than {@link #atoi(byte[], int, int) atoi(byte[], int, int)} only in that
     * it returns a long instead of an int.
     * 
     * @param data The text to convert.
     * @param pos Starting position within data.
     * @param numBytes Length of integer string inside of data.
     * @return The long value of the text string.
     */
    public static long atol(byte[] data, int pos, int numBytes) {
        // Same rules as atoi, with long range before wrapping.
        long sign = 1, ret = 0;
        int offset = pos;
        int endOffset = pos + numBytes;

        if (numBytes > 0 && data[pos] == '-') {
            sign = -1;
            offset++;
            numBytes--;
        }

        for (int i = offset; i < endOffset; i++) {
            ret *= 10;
            ret += (data[i] - '0');
        }

        return ret * sign;
    }

    /**
     * Converts an integer to text, returning the result as a byte array.
     *
     * @param num Integer to convert.
     * @return String containing the ascii equivilent of the byte.
     */
    public static byte[] itoa(int num) {

        byte retval[]; // stores the ascii represenation of the int.
        int len = 1;
        int tmp = Math.abs(num);

        // Counts decimal digits: for 1234, tmp goes 1234, 123, 12, 1, so len is 4.
        while (tmp > 9) {
            len++;
            tmp /= 10;
        }

        if (num < 0) {
            // One extra slot for the '-'. The digits then fill positions 1 through len.
            retval = new byte[len + 1];
            retval[0] = '-';
            tmp = Math.abs(num);
            
            for (int i = len; i > 0; i--) {
                retval[i] = (byte) ((tmp % 10) + '0');
                tmp /= 10;
            }
        } else {
            retval = new byte[len];
            // 0 takes this branch and yields "0".
            tmp = num;
            for (int i = len - 1; i >= 0; i--) {
                retval[i] = (byte) ((tmp % 10) + '0');
                tmp /= 10;
            }
        }

        return retval;
    }


    /**
     * Converts a long to text, returning the result as a byte array.
     *
     * @param num Integer to convert.
     * @return String containing the ascii equivilent of the byte.
     */
    public static byte[] ltoa(long num) {

        byte retval[]; // stores the ascii represenation of the long.
        int len = 1;
        long tmp = Math.abs(num);

        // Counts decimal digits the same way as itoa.
        while (tmp > 9) {
            len++;
            tmp /= 10;
        }

        if (num < 0) {
            retval = new byte[len + 1];
            retval[0] = '-';
            tmp = Math.abs(num);
            
            for (int i = len; i > 0; i--) {
                retval[i] = (byte) ((tmp % 10) + '0');
                tmp /= 10;
            }
        } else {
            retval = new byte[len];
            tmp = num;
            for (int i = len - 1; i >= 0; i--) {
                retval[i] = (byte) ((tmp % 10) + '0');
                tmp /= 10;
            }
        }

        return retval;
    }

    
    /**
     * Accepts only digits and uppercase A-F. Any other byte, including lowercase letters, makes
     * the whole result 0. "1F" gives (1 << 4) + 15 = 31. More than 8 digits shift the high ones
     * out of the int.
     */
    public static int parseHexString(byte data[], int start, int length) {
        int byteVal;
        int retval = 0;
        
        for (int i = start; i < start + length; i++) {
            switch (data[i]) {
                case 'F':
                case 'E':
                case 'D':
                case 'C':
                case 'B':
                case 'A':
                    byteVal = data[i] + 10 - 'A';
                    break;
                case '9':
                case '8':
                case '7':
                case '6':
                case '5':
                case '4':
                case '3':
                case '2':
                case '1':
                case '0':
                    byteVal = data[i] - '0';
                    break;
                default:
                    byteVal = -1;
            }

            if (byteVal == -1) {
                retval = 0;
                break;
            }

            retval = retval << 4;
            retval += byteVal;
        }

        return retval;
    }
    
    /**
     * Writes the hexadecimal string of the value given, using at most
     * eight digits.
     * 
     * @param val The input number to convert to a hexadecimal string
     * @param data The array to write the hex string. 
     * @param off The offset of the array to write the string.
     * @param len The maximum number of bytes that the integer string can 
     *     encompass.
     */
    public static void getHexString(int val, byte[] data, int off, int len) {
        int byteVal;
        
        // An int holds 32 bits, so it needs at most 8 hex digits.
        len = len <= 8 ? len : 8;

        // Digits are written right to left and padded with leading zeros. val 255 with len 4
        // writes "00FF"; val 0x1234 with len 2 writes only "34".
        for (int i = len - 1; i >= 0; i--) {
            byteVal = val & 0xF;
            switch (byteVal) {
                case 15:
                case 14:
                case 13:
                case 12:
                case 11:
                case 10:
                    data[off + i] = (byte) (byteVal - 10 + 'A');
                    break;
                case 9:
                case 8:
                case 7:
                case 6:
                case 5:
                case 4:
                case 3:
                case 2:
                case 1:
                case 0:
                    data[off + i] = (byte) (byteVal + '0');
                    break;                    
            }
            // This is an arithmetic shift, so -1 with len 8 writes "FFFFFFFF".
            val >>= 4;
        }
    }

    /**
     * Parses the values of a style attribute or VML or DrawingML shape and
     * places the values into the data structure specified. 
     * <p>
     *
     * @param buffer An array of bytes that contains the style string
     *      to parse.
     * @param start The starting position inside of buffer to read the
     *      style string.
     * @param dataLen The length of the style string within the buffer.
     * @param props The table to place the parsed style elements.
     */     
    public static void parseVmlProperties(byte[] buffer, 
                                          int start, 
                                          int dataLen,
                                          Hashtable props) {        
        int keyIndex;
        int endPos = start + dataLen;
        String curKey = null;
        char ch;
        boolean inSingleString = false;
        boolean inDoubleString = false;
        String value;

        props.clear();
        curKey = null;
        keyIndex = start;

        // The loop runs one step past the data so the ';' made up at endPos stores the last pair
        // even when the string has no trailing semicolon. For example, "width:10pt;height:5pt"
        // gives {width=10pt, height=5pt}.
        for (int i = start; i <= endPos; i++) {

            // pretend there is a semicolon at the end of the values,
            // just to be sure
            if (i == endPos) {
                ch = ';';
            } else {
                ch = (char) buffer[i];
            }

            // resolve an entity to the character it stands for
            if (ch == '&') {
                // The resolved character only decides how the text is split. Keys and values are
                // later cut from the raw buffer, so "&quot;" acts as a quote here but stays
                // written as "&quot;" in the stored value.
                int entityLength = getEntityLength(buffer, i, endPos - i);
                ch = resolveEntity(buffer, i, entityLength);
                i += entityLength - 1;                
            }                   

            if (inDoubleString) {
                // if the current character is the 2nd double quote, turn off
                // the double string flag and ignore the current character
                if (ch == '\"') {
                    inDoubleString = false;
                    // The closing quote is skipped only for splitting; the quotes stay in the
                    // value cut from the buffer.
                    continue;
                }
            } else if (inSingleString) {
                // if the current chracter is the 2nd single quote, turn off
                // the single string flag and ignore the current character
                if (ch == '\'') {
                    inSingleString = false;
                    continue;
                }
            } else {
                switch (ch) {
                    case '\"':
                        inDoubleString = true;
                        break;
                    case '\'':
                        inSingleString = true;
                        break;
                    case ':':
                        // Each ':' takes the text since the last split point as the key, so a
                        // second ':' replaces it. "a:b:c;" stores key "b" with value "c".
                        curKey = getStringFromUTF8Bytes(buffer, keyIndex, i - keyIndex).trim();
                        keyIndex = i + 1;
                        break;
                    case ';':
                        if (curKey != null) {
                            value = getStringFromUTF8Bytes(buffer, keyIndex, i - keyIndex).trim(); 
                            // A later duplicate key replaces the earlier value, and both key and
                            // value are trimmed.
                            props.put(curKey, value);
                            keyIndex = i + 1;
                            curKey = null;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        return;
    }

    /**
     * Takes the properties in the hash table of a VML or DML shape and creates a
     * value in a Style attribute.
     *
     * @param parsedProperties The data structure in which the properties have been
     * placed and are ready for conversion into a string.
     * @return The style string representation of parsedProperties.
     */
    public static byte[] generateVmlProperties(Hashtable parsedProperties) {
        StringBuffer result = new StringBuffer();
        Enumeration keys = parsedProperties.keys();
        Enumeration values = parsedProperties.elements();
        String currKey, currValue;
        
        // Keys and values come from two separate enumerations of the same table and are paired
        // step by step. The output follows the table's own order, not insertion order.
        while (keys.hasMoreElements()) {
            currKey = (String) keys.nextElement();
            currValue = (String) values.nextElement();
            result.append(currKey).append(':').append(currValue).append(';');
        }

        // drop the trailing semicolon, if any
        if (result.length() > 0) {
            // Example: {width=10pt} becomes "width:10pt". An empty table gives an empty array.
            result.setLength(result.length() - 1);
        }
        return getUTF8BytesFromString(result.toString());
    }
    
    /**
     * Finds the next semicolon character and returns the character
     * length from pos to the next semicolon.
     *
     * @param data The char array to read to get the string length.
     * @param off The starting position to read to get the string
     *      length.
     * @param len The number of bytes within the byte array to
     *      read to determine the string length.
     * @return The number of characters from off to the next semicolon
     *      within data.
     */
    public static int getEntityLength(byte[] data, int off, int len) {
        // The count runs from the "&" through the ";". For "&amp;x" with len 6 the result is 5. If
        // there is no ';' within len, the result is len.
        int pos = 0;

        // the string length is the number of characters from the "&" up to
        // and including the ";" character
        while (++pos < len && data[off + pos - 1] != ';') {
        }

        return pos;
    }

    /**
     * Resolves the entity in data starting at off with length containing the Java char
     * value of the entity.
     *
     * @param data The char array to read to resolve the entity.
     * @param off The starting position to read to resolve the entity.
     * @param len The number of bytes within the byte array to
     *      read to resolve the entity.
     * @return The Java char value of the entity in data
     *      starting at off and len in length, or '_' if it is not recognized.
     */
    public static char resolveEntity(byte[] data, int off, int len) {
        // Any entity not listed below, for example "&copy;", resolves to '_'.
        char val = '_';

        // Each length is checked before the compare, so Arrays.equals never reads past the end of
        // an entity constant.
        if (len == 4 && Arrays.equals(data, off, ENTITY_LESS_THAN, 0, len)) {
            val = '<';           
        } else if (len == 4 && Arrays.equals(data, off, ENTITY_GREATER_THAN, 0, len)) {
            val = '>';
        } else if (len == 5 && Arrays.equals(data, off, ENTITY_AMPERSTAND, 0, len)) {
            val = '&';
        } else if (len == 6 && Arrays.equals(data, off, ENTITY_QUOTE, 0, len)) {
            val = '\"';
        } else if (len == 6 && Arrays.equals(data, off, ENTITY_APOSTROPHE, 0, len)) {
            val = '\'';
        } else if (len == 6 && Arrays.equals(data, off, ENTITY_NON_BREAKING_SPACE, 0, len)) {
            val = ' '; // the non-breaking space is mapped to a plain space
        } else if (len > 3 && Arrays.equals(data, off, ENTITY_NUMBER, 0, 2) && data[off + len - 1] == ';') {
            val = (char) atoi(data, off + 2, len - 3);
        }

        return val;
    }

    /**
     * Given a char, this method returns the equivalent escaped sequence
     * for data. The following characters are recognized: <LI>&lt;&lt;&gt;
     * <LI>&lt;&gt;&gt; <LI>&lt;&ampersand;&gt; <LI>&lt;&quot;&gt;  <LI>&lt;'&gt;
     * If none of these characters are data, then the wide char is turned
     * into UTF-8 multibute sequence and stored in escapedCh.
     *
     * @param wChar is the character to convert.
     * @param escapedCh is the array of bytes to hold the escape sequence.
     * @param encodeQuotes indicates whether to encode quotes and apostrophes.
     * If false, no additional encoding will be performed.
     * @return the amount of escapedCh in bytes to set the value of wChar.
     */
    public static int escapeChar(char wChar, byte[] escapedCh,
                                 boolean encodeQuotes) {
        // escapedCh must hold at least 6 bytes for "&quot;" and "&apos;".
        int numBytes;
        
        switch (wChar) {
            case '<':
                numBytes = 4;
                System.arraycopy(ENTITY_LESS_THAN, 0, escapedCh, 0, 4);
                break;
            case '>':
                numBytes = 4;
                System.arraycopy(ENTITY_GREATER_THAN, 0, escapedCh, 0, 4);
                break;
            case '&':
                numBytes = 5;
                System.arraycopy(ENTITY_AMPERSTAND, 0, escapedCh, 0, 5);
                break;
            case '"':
                if (encodeQuotes) {
                    numBytes = 6;
                    System.arraycopy(ENTITY_QUOTE, 0, escapedCh, 0, 6);
                } else {
                    numBytes = 1;
                    escapedCh[0] = '\"';
                }
                break;
            case '\'':
                if (encodeQuotes) {
                    numBytes = 6;
                    System.arraycopy(ENTITY_APOSTROPHE, 0, escapedCh, 0, 6);
                } else {
                    numBytes = 1;
                    escapedCh[0] = '\'';
                }
                break;
            default:
                numBytes = encodeUTF8Char(wChar, escapedCh);
        }

    
        return numBytes;
    }
    
    /**
     * Encodes wChar into UTF-8 format and stores it in encodedChar.
     *
     * @param wChar is the character to encode.
     * @param encodedChar is the buffer to store wChar in UTF-8 format.
     * @return the number of bytes consumed by wChar in encodedChar.
     */
    public static int encodeUTF8Char(char wChar, byte[] encodedChar) {
        int numBytes;

        // 'é' (0xE9) gives 0xC3 0xA9, and the euro sign (0x20AC) gives 0xE2 0x82 0xAC.
        if (wChar <= 0x007F) {
            encodedChar[0] = (byte) wChar;            
            numBytes = 1;
        } else if (wChar >= 0x0080 && wChar <= 0x07FF) {
            encodedChar[1] = (byte) 0x80;
            encodedChar[0] = (byte) 0xC0;
            encodedChar[1] |= (byte) ((wChar & 0x003F) >> 0);
            encodedChar[0] |= (byte) ((wChar & 0x07C0) >> 6);            

            numBytes = 2;
        } else if (wChar >= 0x0800) {
            encodedChar[2] = (byte) 0x80;
            encodedChar[1] = (byte) 0x80;
            encodedChar[0] = (byte) 0xE0;
            encodedChar[2] |= (byte) ((wChar & 0x003F) >> 0);
            encodedChar[1] |= (byte) ((wChar & 0x0FC0) >> 6);
            encodedChar[0] |= (byte) ((wChar & 0xF000) >> 12);
            numBytes = 3;
        } else {
            // this should never execute, but in the off chance that it
            // does, encode this as an underscore character
            encodedChar[0] = (byte) '_';
            numBytes = 1;
        }

        return numBytes;
    }

    /**
     * Insert a start element into the given XML buffer at the given buffPos.
     * 
     * @param elementName The name of the element to insert.
     * @param buff The buffer to insert the end element into.
     * @param buffPos The position inside of the given buffer to insert 
     *      the element.
     * @return The number of bytes inserted.
     */
    public static int insertStartElement(byte[] elementName,
        DataBuffer buff, int buffPos) {
        
        // make the space for the elementName + <, >
        int numBytes = elementName.length + 2;
        // Space is opened first and the position set afterwards, because the writes overwrite the
        // opened bytes in place. For "p" this writes "<p>", 3 bytes.
        MemUtils.bufferInsert(buff, buffPos, numBytes);
        buff.setPosition(buffPos);
        buff.writeByte('<');
        buff.write(elementName);
        buff.writeByte('>');

        return numBytes;
    }

    /**
     * Insert an end element into the given XML buffer at the given buffPos.
     * 
     * @param elementName The name of the element to insert.
     * @param buff The buffer to insert the end element into.
     * @param buffPos The position inside of the given buffer to insert the 
     *      element.
     * @return The number of bytes inserted.
     */
    public static int insertEndElement(byte[] elementName,
        DataBuffer buff, int buffPos) {
        
        // make the space for the elementName + </ >
        int numBytes = elementName.length + 3;
        // For "p" this writes "</p>", 4 bytes.
        MemUtils.bufferInsert(buff, buffPos, numBytes);

        buff.setPosition(buffPos);
        buff.writeByte('<');
        buff.writeByte('/');
        buff.write(elementName);
        buff.writeByte('>');

        return numBytes;
    }

    /**
     * Insert an empty element into the given XML buffer at the given buffPos.
     * 
     * @param elementName The name of the element to insert.
     * @param buff The buffer to insert the empty element into.
     * @param buffPos The position inside of the given buffer to insert 
     *      the element.
     * @return The number of bytes inserted.
     */
    public static int insertEmptyElement(byte[] elementName,
        DataBuffer buff, int buffPos) {
        
        // make the space for the elementName + < />
        int numBytes = elementName.length + 3;
        // For "br" this writes "<br/>", 5 bytes.
        MemUtils.bufferInsert(buff, buffPos, numBytes);

        buff.setPosition(buffPos);
        buff.writeByte('<');
        buff.write(elementName);
        buff.writeByte('/');
        buff.writeByte('>');

        return numBytes;
    }

    /**
     * Insert an empty element with an attribute into the given XML buffer at
     * the given buffPos.
     * 
     * @param elementName The name of the element to insert.
     * @param attrName The attribute name to insert.
     * @param attrVal The value of the attribute to insert.
     * @param buff The buffer to insert the empty element into.
     * @param buffPos The position inside of the given buffer to insert 
     *      the element.
     * @return The number of bytes inserted.
     */
    public static int insertEmptyElement(byte[] elementName,
                                         byte[] attrName,                                         
                                         byte[] attrVal,
                                         DataBuffer buff,
                                         int buffPos) {
        
        // make the space for the elementName + attrName + attrVal + < = " />
        int numBytes = elementName.length + 7 + attrName.length + attrVal.length;
        // For element "a", name "k" and value "v" this writes <a k="v"/>, which is 10 bytes.
        // attrVal is written as given, so it must already be escaped.
        MemUtils.bufferInsert(buff, buffPos, numBytes);

        buff.setPosition(buffPos);
        buff.writeByte('<');
        buff.write(elementName);
        buff.writeByte(' ');        
        buff.write(attrName);
        buff.writeByte('=');
        buff.writeByte('\"');
        buff.write(attrVal);
        buff.writeByte('\"');
        buff.writeByte('/');
        buff.writeByte('>');

        return numBytes;
    }

    /**
     * Insert an start element with an attribute into the given XML buffer at
     * the given buffPos.
     * 
     * @param elementName The name of the element to insert.
     * @param attrName The attribute name to insert.
     * @param attrVal The value of the attribute to insert.
     * @param buff The buffer to insert the empty element into.
     * @param buffPos The position inside of the given buffer to insert 
     *      the element.
     * @return The number of bytes inserted.
     */
    public static int insertStartElement(byte[] elementName,
                                         byte[] attrName,
                                         byte[] attrVal,                                     
                                         DataBuffer buff,
                                         int buffPos) {
        
        // make the space for the elementName + attrName + attrVal + < = " >
        int numBytes = elementName.length + 6 + attrName.length + attrVal.length;
        // For element "a", name "k" and value "v" this writes <a k="v">, which is 9 bytes. attrVal
        // is written as given, so it must already be escaped.
        MemUtils.bufferInsert(buff, buffPos, numBytes);

        buff.setPosition(buffPos);
        buff.writeByte('<');
        buff.write(elementName);
        buff.writeByte(' ');        
        buff.write(attrName);
        buff.writeByte('=');
        buff.writeByte('\"');
        buff.write(attrVal);
        buff.writeByte('\"');
        buff.writeByte('>');

        return numBytes;
    }
   
    
    public static boolean isIntValGreaterThan(byte[] currMaxVal, byte[] idToCheck) {
        return isIntValGreaterThan(currMaxVal, idToCheck, 0, idToCheck.length);
    }
    
    public static boolean isIntValGreaterThan(byte[] currMaxVal, 
                                              byte[] idToCheck, 
                                              int off,
                                              int len) {
        
        // A null, empty or negatively offset id is never greater.
        if (idToCheck == null || off < 0 || len <= 0) {
            return false;
        }

        // only plain digit strings are compared
        for (int i = 0; i < len; i++) {
            // Any non-digit byte makes the id not greater. The digits of currMaxVal are not
            // checked.
            if (idToCheck[off + i] > '9' || idToCheck[off + i] < '0') {
                return false;
            }
        }
        
        // A longer digit string counts as greater, so "010" beats "99". Compare only strings
        // without leading zeros to get numeric order.
        if (currMaxVal == null || len > currMaxVal.length) {
            return true;
        }

        if (len < currMaxVal.length) {
            return false;
        }

        // With equal lengths, the first differing digit decides; equal strings are not greater.
        for (int i = 0; i < len; i++) {
            if (idToCheck[off + i] > currMaxVal[i]) {
                return true;
            } else if (idToCheck[off + i] < currMaxVal[i]) {
                return false;
            }
        }

        return false;
    }

    /**
     * Changes val in place. Without a carry out of the top digit, the same array is returned:
     * "199" becomes "200". A null or empty input gives "0".
     */
    public static byte[] incrementIntString(byte[] val) {
        byte[] newVal;
        
        if (val != null && val.length > 0) {

            // walk to the last digit and increment           
            for (int i = val.length - 1; i >= 0; i--) {
                if (val[i] != '9') {
                    val[i] += 1;
                    newVal = val;
                    return newVal;
                } 
                val[i] = '0';                                               
            }

            // there are all 9's in the old max val, so make the value one
            // larger in length: a leading 1 followed by all 0's
            newVal = new byte[val.length + 1];
            // val now holds all '0's from the loop, so "99" becomes the new array "100". The
            // caller's array is left as "00".
            System.arraycopy(val, 0, newVal, 1, val.length);
            newVal[0] = '1';
        } else {
            newVal = new byte[] {'0'};
        }

        return newVal;
    }
    
    // XML constant strings
    private static final byte[] TRUE = new byte[] {'t', 'r', 'u', 'e'};;
    private static final byte[] FALSE = new byte[] {'f', 'a', 'l', 's', 'e'};;
    private static final byte[] ON = new byte[] {'o', 'n'};;
    private static final byte[] OFF = new byte[] {'o', 'f', 'f'};;
    /**
     * The lengths of these constants select the branches in parseStrictXmlBoolean.
     */
    private static final byte[] ZERO = new byte[] {'0'};;
    private static final byte[] ONE = new byte[] {'1'};;

    // XML entities
    public static final byte[] ENTITY_LESS_THAN = new byte[] {'&', 'l', 't', ';'};
    public static final byte[] ENTITY_GREATER_THAN = new byte[] {'&', 'g', 't', ';'};
    public static final byte[] ENTITY_AMPERSTAND = new byte[] {'&', 'a', 'm', 'p', ';'};
    public static final byte[] ENTITY_QUOTE = new byte[] {'&', 'q', 'u', 'o', 't', ';'};
    public static final byte[] ENTITY_APOSTROPHE = new byte[] {'&', 'a', 'p', 'o', 's', ';'};
    public static final byte[] ENTITY_NON_BREAKING_SPACE = new byte[] {'&', 'n', 'b', 's', 'p', ';'};
    public static final byte[] ENTITY_NUMBER = new byte[] {'&', '#'};

    // XML filenames
    private static String TOP_LEVEL_RELATIONSHIP_FILENAME = "_rels/.rels";
    private static final byte[] RELATIONSHIP = new byte[] {'R', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p'};
    private static final byte[] TYPE = new byte[] {'T', 'y', 'p', 'e'};
    private static final byte[] DOCUMENT_RELATIONSHIP_NAME = new byte[] {'h', 't', 't', 'p', ':', '/', '/', 's', 'c', 'h', 'e', 'm', 'a', 's', '.', 'o', 'p', 'e', 'n', 'x', 'm', 'l', 'f', 'o', 'r', 'm', 'a', 't', 's', '.', 'o', 'r', 'g', '/', 'o', 'f', 'f', 'i', 'c', 'e', 'D', 'o', 'c', 'u', 'm', 'e', 'n', 't', '/', '2', '0', '0', '6', '/', 'r', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p', 's', '/', 'o', 'f', 'f', 'i', 'c', 'e', 'D', 'o', 'c', 'u', 'm', 'e', 'n', 't'};
    private static final byte[] TARGET = new byte[] {'T', 'a', 'r', 'g', 'e', 't'};
    
    private static String CONTENT_TYPES_FILENAME = "[Content_Types].xml";
    private static final byte[] DEFAULT = new byte[] {'D', 'e', 'f', 'a', 'u', 'l', 't'};
    private static final byte[] OVERRIDE = new byte[] {'O', 'v', 'e', 'r', 'r', 'i', 'd', 'e'};
    private static final byte[] EXTENSION = new byte[] {'E', 'x', 't', 'e', 'n', 's', 'i', 'o', 'n'};
    private static final byte[] PART_NAME = new byte[] {'P', 'a', 'r', 't', 'N', 'a', 'm', 'e'};
    private static final byte[] CONTENT_TYPE = new byte[] {'C', 'o', 'n', 't', 'e', 'n', 't', 'T', 'y', 'p', 'e'};
}
