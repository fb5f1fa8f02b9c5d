/*
 * Holds a list's per-level formats and moves them through one byte layout. serializeOut writes a
 * level count and then each level's fields. serializeIn rebuilds the array from an undo file in
 * that order, and dumpChange renders the same layout as debug lines. The three must keep the field
 * order in step, or the others misread every later field. cloneThis returns new ListLevel objects
 * that share the text strings.
 */
package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.UndoFileInfo;
import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.EOFException;

public class ListFormat implements SerializableObject
{
    public ListLevel[] levels;

    public static final int LEVEL_COUNT = 9;

    /**
     * After this, cloneThis and serializeOut fail on levels.length until levels is set again by
     * serializeIn or by assignment.
     */
    public void zero()
    {
        levels = null;
    }

    public ListFormat cloneThis()
    {
        ListFormat lfNew = new ListFormat();

        int levelsLength = levels.length;

        lfNew.levels = new ListLevel[levelsLength];
        // Each clone level is a fresh ListLevel filled by copy(), so editing a clone's fields
        // leaves this format's levels unchanged.
        for (int iLevel = 0; iLevel < levelsLength; iLevel++)
        {
            lfNew.levels[iLevel] = new ListLevel();
            lfNew.levels[iLevel].copy(levels[iLevel]);
        }
        return lfNew;
    }

    public void serializeOut(DataBuffer outBuff)
    {
        // Each level is written as four ints, the noRestart boolean, four more ints, the text
        // length and then its chars. Empty text writes only the zero length. With 3 text chars, a
        // level takes 37 + 6 = 43 bytes, matching the 9 * 4 + 1 fixed size that serializeIn reads.
        outBuff.writeInt(levels.length);
        for (int iLevel = 0; iLevel < levels.length; iLevel++)
        {
            outBuff.writeInt(levels[iLevel].startAtValue);
            outBuff.writeInt(levels[iLevel].formatType);
            outBuff.writeInt(levels[iLevel].alignment);
            outBuff.writeInt(levels[iLevel].followChar);
            outBuff.writeBoolean(levels[iLevel].noRestart);
            outBuff.writeInt(levels[iLevel].restartAfterLevel);
            outBuff.writeInt(levels[iLevel].paraFormatIndex);
            outBuff.writeInt(levels[iLevel].charFormatIndex);
            outBuff.writeInt(levels[iLevel].linkedStyleIndex);
            outBuff.writeInt(levels[iLevel].text.length());
            if (levels[iLevel].text.length() > 0)
                outBuff.writeChars(levels[iLevel].text);
        }
    }

    public void serializeIn(UndoFileInfo undoFile) throws EOFException
    {
        DataBuffer scratchBuffer = new DataBuffer();
        StringBuffer localStringBuffer = new StringBuffer();

        try
        {
            // Calling zero() first means a failure before allocation leaves levels null. A failure
            // later leaves the new array with the unread entries null.
            zero();

            // get the levels count

            undoFile.readFromFile(scratchBuffer, 4, true);

            // The first 4 bytes are the level count, so one level with 3 text chars spans 4 + 37 +
            // 6 = 47 bytes.
            int levelsCount = scratchBuffer.readInt();

            levels = new ListLevel[levelsCount];

            for (int iLevel = 0; iLevel < levelsCount; iLevel++)
            {
                // read the fixed-size level data: nine ints and one boolean
                undoFile.readFromFile(scratchBuffer, 9 * 4 + 1, true);

                levels[iLevel] = new ListLevel();
                levels[iLevel].startAtValue = scratchBuffer.readInt();
                levels[iLevel].formatType = scratchBuffer.readInt();
                levels[iLevel].alignment = scratchBuffer.readInt();
                levels[iLevel].followChar = scratchBuffer.readInt();
                levels[iLevel].noRestart = scratchBuffer.readBoolean();
                levels[iLevel].restartAfterLevel = scratchBuffer.readInt();
                levels[iLevel].paraFormatIndex = scratchBuffer.readInt();
                levels[iLevel].charFormatIndex = scratchBuffer.readInt();
                levels[iLevel].linkedStyleIndex = scratchBuffer.readInt();

                int textLength = scratchBuffer.readInt();
                // One StringBuffer is reused for every level. setLength sizes it to this text, and
                // each char is then overwritten. toString() makes a separate String, so later
                // levels do not change earlier text.
                localStringBuffer.setLength(textLength);

                // chars are two bytes each
                if (textLength > 0)
                    undoFile.readFromFile(scratchBuffer, 2 * textLength, true);
                for (int icharCount = 0; icharCount < textLength; icharCount++)
                {
                    localStringBuffer.setCharAt(icharCount, scratchBuffer.readChar());
                }

                // A zero length yields an empty string, not null, although dumpChange prints the
                // same bytes as null.
                levels[iLevel].text = localStringBuffer.toString();
            }
        }
        catch (Throwable t)
        {
            // Every failure, including EOFException from a short read, leaves this method wrapped
            // in WordToGoException.
            throw new WordToGoException(t);
        }
    }

    /**
    * Dump the list format change to a string buffer for debugging purposes.
    * @param data        The data representing the list format change.
    * @param outString   The string buffer to which we are dumping the data.
    */
    public static void dumpChange(DataBuffer data, StringBuffer outString) throws EOFException
    {
        int iNumLevels;
        boolean bBool;

        // This reads exactly the layout serializeOut writes and moves data past the whole change.
        // Each field becomes one tab-indented line ending in \r, with the level index in brackets.
        iNumLevels = data.readInt();

        for (int i = 0; i < iNumLevels; i++)
        {
            String number = Integer.toString(i);
            outString.append("\t\tStart At Value[" + number + "]:\t\t\t" + Integer.toString(data.readInt()) + "\r");
            outString.append("\t\tFormat Type[" + number + "]:\t\t\t" + Integer.toString(data.readInt()) + "\r");
            outString.append("\t\tAlignment[" + number + "]:\t\t\t\t" + Integer.toString(data.readInt()) + "\r");
            outString.append("\t\tFollow Char[" + number + "]:\t\t\t" + Integer.toString(data.readInt()) + "\r");

            // The boolean lies between the fourth and fifth ints and must be read here to keep the
            // later fields aligned.
            bBool = data.readBoolean();
            outString.append("\t\tNo Restart[" + number + "]:\t\t\t\t" + (bBool ? "true" : "false") + "\r");
            outString.append("\t\tRestart After Level[" + number + "]:\t\t" + Integer.toString(data.readInt()) + "\r");
            outString.append("\t\tPara Format index[" + number + "]:\t\t" + Integer.toString(data.readInt()) + "\r");
            outString.append("\t\tChar Format index[" + number + "]:\t\t" + Integer.toString(data.readInt()) + "\r");
            outString.append("\t\tLinked Style index[" + number + "]:\t\t" + Integer.toString(data.readInt()) + "\r");

            int len = data.readInt();
            // Empty text prints as null, whereas serializeIn turns the same bytes into an empty
            // string.
            if (len > 0)
            {
                char[] tempString = new char[len];
                for (int j = 0; j < len; j++)
                    tempString[j] = data.readChar();
                outString.append("\t\tText[" + number + "]:\t\t\t" + new String(tempString) + "\r");
            }
            else
                outString.append("\t\tText[" + number + "]:\t\t\tnull\r");
        }
    }
}
