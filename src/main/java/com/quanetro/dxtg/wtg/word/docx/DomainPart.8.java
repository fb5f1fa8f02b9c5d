package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import java.io.EOFException;
import java.util.Vector;

/**
 * mTokenizer, mParsedItem and mDataStream are shared by every method here, so each parse starts by
 * setting the stream position and initializing the tokenizer. Any read made in the middle of a
 * parse must restore the stream position afterwards.
 */
class DomainPart implements XmlStringConstants
{
protected RangePlex mTextPlex;
protected RangePlex mTextboxTextPlex;
protected XmlTokenizer mTokenizer = new XmlTokenizer();
protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
protected Word2007Fib mFib;
protected int mDomain;
protected RAFile mData;
protected RAFileInputStream mDataStream;


/* PRIVATE SUB-CLASS START ***************************************************************
 * Information about a single character and the elements that hold it.
 */
private static final class CharInfo
   {
   int charLen;
   int charStartByte;
   char charValue;
   int cp;
   XmlElement elementP = new XmlElement();
   XmlElement elementR = new XmlElement();
   XmlElement elementT = new XmlElement();

   void reset()
      {
      elementP.reset();
      elementR.reset();
      elementT.reset();
      charStartByte = 0;
      charLen = 0;
      charValue = '\0';
      cp = 0;
      }
   }


/* PRIVATE SUB-CLASS START ***************************************************************
 * An empty element (bookmark, comment range, permission, move or custom XML range
 * marker) that is not tied to a character.
 */
private static final class XmlFloater
   {
   public static final int BOOKMARK = 1;
   public static final int COMMENT_RANGE = 2;
   public static final int CUSTOM_XML_DELETE_RANGE = 6;
   public static final int CUSTOM_XML_INS_RANGE = 7;
   public static final int CUSTOM_XML_MOVE_FROM_RANGE = 8;
   public static final int CUSTOM_XML_MOVE_TO_RANGE = 9;
   public static final int MOVE_FROM_RANGE = 3;
   public static final int MOVE_TO_RANGE = 4;
   public static final int PERM = 5;
   public static final int UNKNOWN = 0;
   /**
    * fileOffset and fileLen describe the bytes in the file and are used for removal. entireElement
    * is the regenerated XML used for reinsertion, so its length is what shifts later offsets.
    */
   byte[] entireElement;
   int fileLen;
   int fileOffset;
   int floaterType;
   byte[] id;
   boolean isStart;
   }

/* PRIVATE SUB-CLASS END *****************************************************************/


/* INTERNAL FUNCTION START ***************************************************************
 * Get the paragraph properties at <cp>, store them in <buffer> at <offset>, and
 * return the number of bytes stored.
 */
private int getPpr(int cp, DataBuffer buffer, int offset, boolean filterVanish,
  boolean filterTracked) throws EOFException
   {
   int amountInserted = 0;

   // The properties will be at 'findPpr(cp)', or there are none.
   int byteOffset = findPpr(cp);
   // -1 from findPpr means no properties are stored for this cp.
   if (byteOffset != -1)
      {
      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);

      // Copy every <w:pPr> found at this position.
      while (mTokenizer.parseItem(mParsedItem)
       && mParsedItem.isStartElement(W_P_PR))
         {
         amountInserted += copyPrToBuffer(byteOffset, buffer,
          offset+amountInserted, filterVanish, filterTracked);
         }
      }

   // The position offset+amountInserted-NODE_END_W_P_PR.length is only right if the copied block
   // ends with exactly the bytes of NODE_END_W_P_PR. Example: 50 bytes copied and a 10-byte end
   // tag put the rPr at offset+40.
   if (amountInserted > 0)
      {
      // At least 1 <pPr> was inserted, so add the run properties of the paragraph
      // mark just before its closing </w:pPr> tag.
      amountInserted += getRpr(cp, buffer, offset+amountInserted-NODE_END_W_P_PR.length,
       filterVanish, filterTracked);
      }
   else
      {
      // The <w:pPr> is blank. Get the run properties of the paragraph mark and then
      // add the open and close <pPr> tags around them.
      amountInserted += getRpr(cp, buffer, offset, filterVanish, filterTracked);

      if (amountInserted > 0)
         {
         // The end tag goes in first, at offset+amountInserted, while that position still points
         // just past the run properties. If the start tag went in first, every later byte would
         // shift by its length. Example: 30 bytes of rPr at offset 10 put the end tag at 40, then
         // the start tag at 10.
         insertToBuffer(NODE_END_W_P_PR, buffer, offset+amountInserted);
         insertToBuffer(NODE_START_W_P_PR, buffer, offset);
         amountInserted += NODE_END_W_P_PR.length;
         amountInserted += NODE_START_W_P_PR.length;
         }
      }

   return amountInserted;
   } // end getPpr()


/* INTERNAL FUNCTION START ***************************************************************
 * Copy the cell properties of cell <cellIndex> in the row ending at <eorCp> to
 * <buffer> at <offset>, and return the number of bytes stored.
 */
private int getTcpr(int eorCp, int cellIndex, DataBuffer buffer, int offset)
   {
   int byteOffset;
   int amountInserted;
   int elementLen, origPos;

   byteOffset = findTcpr(eorCp, cellIndex);
   amountInserted = 0;

   // Any result of 0 or less is treated as no cell properties.
   if (byteOffset > 0)
      {
      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);
      while (mTokenizer.parseItem(mParsedItem)
       && mParsedItem.isStartElement(W_TC_PR))
         {
         // skipElement returns the end offset relative to byteOffset, where the tokenizer started.
         // For an element starting at byteOffset, that value is its length.
         elementLen = mTokenizer.skipElement();

         // The read below moves the stream that the tokenizer parses from. The position is
         // restored so that parsing continues after the element.
         origPos = mDataStream.getPosition();
         MemUtils.bufferInsert(buffer, offset+amountInserted, elementLen);
         mDataStream.setPosition(byteOffset);
         mDataStream.read(buffer.getArray(),
          buffer.getArrayStart()+offset+amountInserted, elementLen);
         amountInserted += elementLen;
         mDataStream.setPosition(origPos);
         }
      }

   return amountInserted;
   } // end getTcpr()


/* INTERNAL FUNCTION START ***************************************************************
 * Copy the row properties of the row ending at <eorCp> to <buffer> at <offset>, and
 * return the number of bytes stored.
 */
private int getTrpr(int eorCp, DataBuffer buffer, int offset, boolean stripTrackChanges)
   {
   int byteOffset;
   int amountInserted;

   byteOffset = findTrpr(eorCp);
   amountInserted = 0;
   if (byteOffset > 0)
      {
      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);

      // Parsing goes on while inside an element (nestingLevel not 0) or on a trPr tag. The whole
      // trPr is copied with its children, and the first other top-level token ends the copy.
      while (mTokenizer.parseItem(mParsedItem)
       && ((mParsedItem.nestingLevel != 0)
       || mParsedItem.isStartElement(W_TR_PR)
       || mParsedItem.isEndElement(W_TR_PR)
       || mParsedItem.isEmptyElement(W_TR_PR)))
         {
         // Only empty w:del or w:ins elements that are direct children at level 1 are dropped.
         // Deeper ones are copied.
         if ((stripTrackChanges)
          && (mParsedItem.nestingLevel == 1)
          && (mParsedItem.isEmptyElement(W_DEL)
          || mParsedItem.isEmptyElement(W_INS)))
            {
            // Don't insert tracked changes.
            }
         else
            {
            MemUtils.bufferInsert(buffer, offset+amountInserted, mParsedItem.rawDataLen);

            System.arraycopy(mParsedItem.rawData, mParsedItem.rawDataPos,
             buffer.getArray(), buffer.getArrayStart()+offset+amountInserted,
             mParsedItem.rawDataLen);
            amountInserted += mParsedItem.rawDataLen;
            }
         }
      }

   return amountInserted;
   } // end getTrpr()


/* INTERNAL FUNCTION START ***************************************************************
 * Copy the run or paragraph properties to <buffer>. The start tag of these properties
 * is the current XML token in <mParsedItem>, and these properties start at
 * <parsePos> in the stream. Copying stops after the closing </rPr> or </pPr>.
 * Nested <rPr> and <pPr> elements are left out, as are property changes and empty
 * <w:ins>/<w:del> when <filterTracked> is set, and <w:vanish> when <filterVanish>
 * is set. If no child element is left, nothing is stored, so that no empty
 * properties element is written.
 */
private int copyPrToBuffer(int parsePos, DataBuffer buffer, int offset,
  boolean filterVanish, boolean filterTracked)
   {
   // copyPos is an absolute stream offset, while mParsedItem offsets are relative to parsePos.
   // Example: parsePos 1000 and startByte 12 give 1012. The start tag itself is therefore in the
   // first chunk copied.
   int copyPos = parsePos + mParsedItem.startByte;
   int copyLen=0;
   boolean done=false;
   int numBytesInserted=0;
   int numElements=0;
   int streamPos;
   int nextPos;

   while (!done)
      {
      nextPos = copyPos;
      if (!mTokenizer.parseItem(mParsedItem))
         {
         // If the tokens run out before the closing tag, the bytes since the last chunk are not
         // copied.
         break;
         }

      // skipElement returns the end of the element relative to where the tokenizer started, so
      // parsePos plus that value is the first byte after it.
      if (mParsedItem.isStartElement(W_R_PR)
       || mParsedItem.isStartElement(W_P_PR))
         {
         // Copy up to the current element and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Keep track of the next spot to start copying from.
         nextPos = parsePos + mTokenizer.skipElement();
         }
      else if (filterTracked
       && (mParsedItem.isStartElement(W_R_PR_CHANGE)
       || mParsedItem.isStartElement(W_P_PR_CHANGE)))
         {
         // Copy up to the current element and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Keep track of the next spot to start copying from.
         nextPos = parsePos + mTokenizer.skipElement();
         }
      else if (filterTracked
       && (mParsedItem.isEmptyElement(W_DEL)
       || mParsedItem.isEmptyElement(W_INS)))
         {
         // Copy up to the empty element and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Just set the 'nextPos' to the end of the element.
         nextPos = parsePos + mParsedItem.endByte;
         }
      else if (filterVanish
       && mParsedItem.isEmptyElement(W_VANISH))
         {
         // Copy to the <w:vanish> and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Just set the 'nextPos' to after this element.
         nextPos = parsePos + mParsedItem.endByte;
         }
      else if (mParsedItem.type == 2)
         {
         // A child element with content; it is kept whole.
         mTokenizer.skipElement();
         // copyPos is left unchanged here, so the bytes of this element go out with the next
         // copied chunk.
         ++numElements;
         }
      else if (mParsedItem.isEndElement(W_R_PR)
       || mParsedItem.isEndElement(W_P_PR))
         {
         // Copy up to the end of the element and stop copying.
         done = true;
         copyLen = mParsedItem.endByte + parsePos - copyPos;
         }
      else
         {
         // Any other token counts as kept content. Skipped elements never count, so a block whose
         // children are all filtered stores nothing.
         ++numElements;
         }

      // copyLen is 0 when a skipped element directly follows the previous one, or when nothing is
      // being cut at this token.
      if (copyLen > 0)
         {
         // Make room in the buffer.
         MemUtils.bufferInsert(buffer, offset+numBytesInserted, copyLen);
         // Save the current position.
         streamPos = mDataStream.getPosition();
         // Move the data stream to where we want to start reading from.
         mDataStream.setPosition(copyPos);
         // Read into the buffer.
         mDataStream.read(buffer.getArray(),
          buffer.getArrayStart()+offset+numBytesInserted, copyLen);
         // Restore the position of the data stream.
         mDataStream.setPosition(streamPos);
         // Increment the number of bytes inserted in the buffer.
         numBytesInserted += copyLen;
         // Reset the number of bytes to copy.
         copyLen = 0;
         }

      // Update the position in the stream for where we should start copying from.
      copyPos = nextPos;
      } // end while


   if (numElements == 0)
      {
      // No child element was kept, so remove the whole properties block instead of
      // leaving an empty one.
      if (numBytesInserted > 0)
         {
         MemUtils.bufferRemove(buffer, offset, numBytesInserted);
         numBytesInserted = 0;
         }
      }

   return numBytesInserted;
   } // end copyPrToBuffer()


/* INTERNAL FUNCTION START ***************************************************************
 * Remove the run properties stored for <cp>. Return true if anything was removed.
 */
private boolean removeRpr (int cp) throws EOFException
   {
   int                  startByte;
   int                  numBytes;
   boolean              removedData = false;

   // More than one rPr can be stored for a cp. Each pass removes one, and findRpr is asked again,
   // so the loop stops when nothing is found or the first token is not an rPr.
   while (true)
      {
      startByte = findRpr (cp);
      if (startByte <= 0)
         return removedData;

      // Parse data stream into xml tokens -- start where properties should
      // be stored

      mDataStream.setPosition (startByte);
      mTokenizer.initialize (mDataStream);

      // Parse first token -- should be rPr

      mTokenizer.parseItem (mParsedItem);
      // Leaving here also returns removedData, which tells whether any earlier pass removed
      // something.
      if (! mParsedItem.isStartElement (W_R_PR))
         break;

      // Set up to process the entire rPr

      numBytes = mTokenizer.skipElement ();

      // Remove the current rPr

      removeFromStream (startByte, numBytes);
      removedData = true;
      }

   return removedData;
   } // end removeRpr


/* INTERNAL FUNCTION START ***************************************************************
 * Remove the paragraph properties stored for <cp>. Return true if anything was removed.
 */
private boolean removePpr (int cp) throws EOFException
   {
   int                  startByte;
   int                  numBytes;
   boolean              removedData = false;

   // Same loop as removeRpr, for pPr elements.
   while (true)
      {
      startByte = findPpr (cp);
      if (startByte <= 0)
         return removedData;

      // Parse data stream into xml tokens -- start where properties should
      // be stored

      mDataStream.setPosition (startByte);
      mTokenizer.initialize (mDataStream);

      // Parse first token -- should be pPr

      mTokenizer.parseItem (mParsedItem);
      if (! mParsedItem.isStartElement (W_P_PR))
         break;

      // Set up to process the entire pPr

      numBytes = mTokenizer.skipElement ();

      // Remove the current pPr

      removeFromStream (startByte, numBytes);
      removedData = true;
      }

   return removedData;
   } // end removePpr


/* INTERNAL FUNCTION START ***************************************************************
 * Return the last possible cp in this domain.
 */
private int getLastCpInDomain()
   {
   int lastPossibleCpInDomain;

   switch(mDomain)
      {
      // Example with a domain start of 100 and a text count of 20: domain 0 gives 120, domains 1,
      // 3, 4 and 5 give 119, and any other domain gives 0.
      case 0:
         lastPossibleCpInDomain = mFib.getDomainStartCP(mDomain) +
          mFib.getDomainTextCount(mDomain);
         break;
      case 1:
      case 3:
      case 4:
      case 5:
         lastPossibleCpInDomain = mFib.getDomainStartCP(mDomain) +
          mFib.getDomainTextCount(mDomain) - 1;
         break;
      default:
         lastPossibleCpInDomain = 0;
         break;
      }

   return lastPossibleCpInDomain;
   } // end getLastCpInDomain()


/* INTERNAL FUNCTION START ***************************************************************
 * Return the byte offset where the search for floaters before <cp> begins: the end of
 * the character before <cp>, or 0 at the start of the domain.
 * In domain 5 this can be more than one character before <cp>, as it moves back to a
 * character whose paragraph has a byte offset.
 */
private int floaterSearchRangeStart(int cp) throws EOFException
   {
   int rangeStart;

   if (cp <= mFib.getDomainStartCP(mDomain))
      {
      rangeStart = 0;
      }
   else
      {
      if (mDomain == 5)
         {
         int minCp = mFib.getDomainStartCP(mDomain);
         // Move backwards to find a paragraph with a byte offset. If we get to the
         // beginning of the domain, just use the beginning of the file.
         do
            {
            // A paragraph byte offset of 0 is taken to mean the paragraph has none. Example: for
            // cp 50, if characters 49 and 48 have none but 47 does, the range starts at the end of
            // character 47.
            if (getParagraphByteOffset(cp - 1) != 0)
               {
               break;
               }
            --cp;
            } while (cp > minCp);
         // Reaching the start of the domain without finding an offset makes the search begin at
         // byte 0.
         if (cp <= minCp)
            {
            return 0;
            }
         }

      CharInfo charInfo = new CharInfo();
      getCharInfo(cp - 1, charInfo);
      rangeStart = charInfo.charStartByte + charInfo.charLen;
      }

   return rangeStart;
   } // end floaterSearchRangeStart()

/* INTERNAL FUNCTION START ***************************************************************
 * Return the byte offset where the search for floaters after <cp> ends: the start of
 * the character at <cp>, or the end of the file at the end of the domain.
 * In domain 5 this can be more than one character after <cp>, as it moves forward to a
 * character whose paragraph has a byte offset.
 */
private int floaterSearchRangeEnd(int cp) throws EOFException
   {
   int lastCpInDomain = getLastCpInDomain();
   int rangeEnd;

   if (cp >= lastCpInDomain)
      {
      // At or past the last cp, the range runs to the final byte of the file.
      rangeEnd = mData.getSize() - 1;
      }
   else
      {
      // The domain here comes from cp itself, not from mDomain.
      if (mFib.getDomain(cp) == 5)
         {
         // Move forwards to find a paragraph with a byte offset. If we get to the end
         // of the domain, just use the end of the file.
         do
            {
            if (getParagraphByteOffset(cp) != 0)
               {
               break;
               }
            ++cp;
            } while (cp < lastCpInDomain);
         if (cp >= lastCpInDomain)
            {
            return mData.getSize() - 1;
            }
         }

      CharInfo charInfo = new CharInfo();
      getCharInfo(cp, charInfo);

      rangeEnd = charInfo.charStartByte;
      }

   return rangeEnd;
   } // end floaterSearchRangeEnd()


/* INTERNAL FUNCTION START ***************************************************************
 * Return the byte offset at which floaters can be placed for <cp>: outside of the run
 * holding the neighbouring character, splitting that run when <cp> is inside it.
 * Returns 0 when there is no such offset.
 */
private int validFloaterOffset(int cp) throws EOFException
   {
   int byteOffset=0;
   CharInfo charInfo = new CharInfo();
   int lastCpInDomain;

   lastCpInDomain = getLastCpInDomain();
   if (cp >= lastCpInDomain)
      {
      // At the end of the domain, place the floaters after the previous character.

      if (mFib.getDomainStartCP(mDomain) != cp)
         {
         getCharInfo(cp - 1, charInfo);
         // A startTagStartByte of 0 or less means the character is not inside a run.
         if ((charInfo.charValue == '\r')
          || ((charInfo.charValue == '\u0013') &&
          (charInfo.elementR.startTagStartByte <= 0))
          || ((charInfo.charValue == '\u0015') &&
          (charInfo.elementR.startTagStartByte <= 0)))
            {
            // A paragraph mark or a field character outside of a run: place the
            // floaters right after the character.
            byteOffset = charInfo.charStartByte + charInfo.charLen;
            }
         else
            {
            // The run goes on past cp, so it is split to let the floaters sit between the halves.
            // getCharInfo is called again because the split changes byte offsets and run bounds.
            if (charInfo.elementR.startTagStartByte > 0 &&
             charInfo.elementR.endCp > cp)
               {
               // We have to split the run if we are in the middle of it.
               splitRun(cp);
               getCharInfo(cp - 1, charInfo);
               }

            byteOffset = charInfo.elementR.endTagEndByte;
            }
         }
      }
   else
      {
      // Place the floaters before the character at <cp>.

      getCharInfo(cp, charInfo);
      if ((charInfo.charValue == '\r')
       || ((charInfo.charValue == '\u0013') &&
       (charInfo.elementR.startTagStartByte <= 0))
       || ((charInfo.charValue == '\u0015') &&
       (charInfo.elementR.startTagStartByte <= 0)))
         {
         // A paragraph mark or a field character outside of a run: place the
         // floaters right before the character.
         byteOffset = charInfo.charStartByte;
         }
      else
         {
         if (charInfo.elementR.startTagStartByte > 0 &&
          charInfo.elementR.startCp < cp)
            {
            // We have to split the run if we are in the middle of it.
            splitRun(cp);
            getCharInfo(cp, charInfo);
            }

         byteOffset = charInfo.elementR.startTagStartByte;
         }
      }

   return byteOffset;
   } // end validFloaterOffset()


/* INTERNAL FUNCTION START ***************************************************************
 * Scan for floaters without comment insertion handling.
 */
private void scanForFloaters(int startByte, int endByte, Vector floaters,
  boolean keepPairs)
   {
   scanForFloaters(startByte, endByte, floaters, keepPairs, false);
   } // end scanForFloaters()

/* INTERNAL FUNCTION START ***************************************************************
 * Get the floaters that appear between <startByte> and <endByte>, and store these in
 * <floaters>. This supports bookmarks, comment ranges, permissions, the
 * moveTo/moveFrom ranges and the custom XML ranges. If <keepPairs> is false, a floater
 * whose partner with the same type and id is already in <floaters> removes that
 * partner and is not added itself. If <keepPairs> is true, every floater is added.
 */
private void scanForFloaters(int startByte, int endByte, Vector floaters,
  boolean keepPairs, boolean insertingComment)
   {
   int                  j;
   boolean              found;
   XmlFloater           floater1;
   int                  attrIndex;
   int                  type;
   boolean              isStart;
   DataBuffer           tempBuffer = new DataBuffer();
   XmlGenerator         gen = new XmlGenerator();

   mDataStream.setPosition(startByte);
   mTokenizer.initialize(mDataStream);
   // Item offsets are relative to startByte. The scan stops at the first item that ends past
   // endByte.
   while (mTokenizer.parseItem(mParsedItem)
    && ((mParsedItem.endByte + startByte) <= endByte))
      {
      // Floaters are empty elements.
      if (mParsedItem.type != 4)
         {
         continue;
         }

      if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
         {
         type = XmlFloater.BOOKMARK;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_BOOKMARK_END))
         {
         type = XmlFloater.BOOKMARK;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_START))
         {
         type = XmlFloater.COMMENT_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_END))
         {
         type = XmlFloater.COMMENT_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_FROM_RANGE_START))
         {
         type = XmlFloater.MOVE_FROM_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_FROM_RANGE_END))
         {
         type = XmlFloater.MOVE_FROM_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_TO_RANGE_START))
         {
         type = XmlFloater.MOVE_TO_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_TO_RANGE_END))
         {
         type = XmlFloater.MOVE_TO_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_PERM_START))
         {
         type = XmlFloater.PERM;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_PERM_END))
         {
         type = XmlFloater.PERM;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_DELETE_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_DELETE_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_DELETE_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_DELETE_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_INS_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_INS_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_INS_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_INS_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_FROM_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_FROM_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_FROM_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_FROM_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_TO_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_TO_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_TO_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_TO_RANGE;
         isStart = false;
         }
      else
         {
         continue;
         }

      attrIndex = mParsedItem.getAttrIndex(W_ID);
      // Floaters without a w:id attribute are ignored.
      if (attrIndex != -1)
         {
         if (!keepPairs)
            {
            // Look for the partner of this item in the list of items.
            found = false;
            for (j = 0; j < floaters.size(); ++j)
               {
               floater1 = (XmlFloater)floaters.elementAt(j);
               // Partners match on type and id only; isStart is not compared, so two starts with
               // the same id also cancel each other.
               if (floater1.floaterType == type
                && mParsedItem.isAttrValue(attrIndex, floater1.id))
                  {
                  floaters.removeElementAt(j);
                  found = true;
                  break;
                  }
               }
            if (found)
               {
               // The pair is complete within the range, so neither half is kept.
               continue;
               }
            }

         floater1 = new XmlFloater();
         floater1.floaterType = type;
         floater1.isStart = isStart;
         // The offset into the file.
         floater1.fileOffset = mParsedItem.startByte + startByte;
         // The length in the file.
         floater1.fileLen = mParsedItem.endByte - mParsedItem.startByte;
         floater1.id = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
         // Store the whole element with all its attributes.
         gen.initialize(mParsedItem);
         gen.generateXml(tempBuffer, 0);
         floater1.entireElement = Arrays.copy(tempBuffer.getArray(),
          tempBuffer.getArrayStart(), tempBuffer.getLength());
         // tempBuffer is reused for the next floater.
         tempBuffer.setLength(0);

         floaters.addElement(floater1);
         }
      } // end while

   // The scan still runs, but the list comes back empty, so the caller moves nothing.
   if (insertingComment)
      {
      // When inserting a comment, none of the floaters found are returned.
      floaters.removeAllElements();
      }
   } // end scanForFloaters()


/* INTERNAL FUNCTION START ***************************************************************
 * After <numChars> characters were inserted at <cp>, move the floaters found between
 * the character before <cp> and the character after the inserted text out of the way
 * of the new text. Floaters go back in front of the inserted text, except starts of
 * non-bookmark floaters without a matching element in the list, which are pushed
 * after the inserted text.
 */
protected void handleFloatersAfterInsert(int cp, int numChars, boolean insertingComment)
  throws EOFException
   {
   int           i, j;
   CharInfo      charInfo = new CharInfo();
   XmlFloater    floater1;
   XmlFloater    floater2;
   Vector        floatersToMove = new Vector();
   int           startByte;
   int           stationaryOffset;
   int           pushedOffset;
   boolean       found;

   // Search from the end of the character before the insert point.
   startByte = floaterSearchRangeStart(cp);

   // Search up to the character after the inserted text.
   getCharInfo(cp + numChars, charInfo);

   // keepPairs is true, so every floater in the range is moved, paired or not.
   scanForFloaters(startByte, charInfo.charStartByte, floatersToMove, true,
    insertingComment);

   if (floatersToMove.size() > 0)
      {
      // Remove all the floaters found, last one first so the offsets stay valid.
      for (i = floatersToMove.size(); i > 0; i--)
         {
         floater1 = (XmlFloater)floatersToMove.elementAt(i-1);
         removeFromStream(floater1.fileOffset, floater1.fileLen);
         }

      // Offset in front of the inserted text.
      stationaryOffset = validFloaterOffset(cp);
      // Offset after the inserted text.
      pushedOffset = validFloaterOffset(cp + numChars);

      // Both offsets are taken after the removals, so they refer to the stream without the
      // floaters. The pushed offset is only adjusted for stationary inserts, which is correct only
      // while it lies after the stationary offset.
      if ((stationaryOffset > 0)
       && (pushedOffset > 0)
       && (stationaryOffset < pushedOffset))
         {
         // Walking the list backwards and inserting each floater at the same offset keeps the
         // original order. With A then B, B is inserted first and A then lands in front of it,
         // giving A, B. The pushed floaters keep their order the same way.
         for (i = floatersToMove.size(); i > 0; i--)
            {
            boolean pushFloaterForward = false;

            floater1 = (XmlFloater)floatersToMove.elementAt(i-1);

            // Bookmarks and end elements always go back in front of the inserted text.
            if (floater1.isStart && (floater1.floaterType != XmlFloater.BOOKMARK))
               {
               // A start that is not a bookmark is pushed forward unless another
               // floater in the list has the same type and the same element.
               pushFloaterForward = true;

               for (j = 0; j < floatersToMove.size(); j++)
                  {
                  floater2 = (XmlFloater)floatersToMove.elementAt(j);

                  if (j == i - 1)
                     {
                     // Don't match floater1 with itself.
                     continue;
                     }

                  if (floater1.floaterType == floater2.floaterType)
                     {
                     // The whole regenerated element is compared, not only the id, so only an
                     // identical element of the same type keeps a start in place.
                     found = Arrays.equals(floater1.entireElement,
                      floater2.entireElement);
                     if (found)
                        {
                        pushFloaterForward = false;
                        break;
                        }
                     }
                  }
               }

            if (pushFloaterForward)
               {
               insertToStream(pushedOffset, floater1.entireElement, 0,
                floater1.entireElement.length);
               }
            else
               {
               insertToStream(stationaryOffset, floater1.entireElement, 0,
                floater1.entireElement.length);

               // The inserted floater moves the text after it, so move the pushed
               // offset along.
               pushedOffset += floater1.entireElement.length;
               }
            }
         }
      }
   } // end handleFloatersAfterInsert()


/* INTERNAL FUNCTION START ***************************************************************
 * Before the text from <startCp> to <endCp> is deleted, collect in <floatersToKeep>
 * the floaters that must be put back after the deletion: unpaired floaters before and
 * inside the deleted text and unpaired floaters after it. The scan is done only when
 * <numBackspaces> is 0.
 */
private void handleFloatersBeforeDelete(int startCp, int endCp, int numBackspaces,
  Vector floatersToKeep) throws EOFException
   {
   int           i, j;
   CharInfo      charInfo = new CharInfo();
   XmlFloater    floater1;
   XmlFloater    floater2;
   Vector        floatersAfterSelection = new Vector();
   int           startByte;
   int           endByte;
   Range         range = null;
   int           startCpStartByte;
   int           endCpEndByte;
   boolean       found, keepStartFloaters;

   // When startCp equals endCp, nothing is collected.
   if (startCp != endCp)
      {
      boolean useRange = false;
      // Figure out if we're deleting at the start of the domain or of a text range.
      // If so, paired floaters before the deleted text are not kept.
      if (mDomain == 5
       && mTextboxTextPlex != null)
         {
         int textboxDomainCp = mFib.documentCP2DomainCP(startCp);
         // Deleting at the very start of the textbox range that holds startCp drops pairs found
         // before the deleted text.
         if (textboxDomainCp == mTextboxTextPlex.getRangeStartByOffset(textboxDomainCp))
            {
            keepStartFloaters = false;
            }
         else
            {
            keepStartFloaters = true;
            }
         }
      else
         {
         range = new Range();
         if (mDomain > 0
          && mDomain != 5)
            {
            // Get the text range holding startCp.
            mTextPlex.getRangeByOffset(mFib.documentCP2DomainCP(startCp), range, null);
            useRange = true;
            }
         if (mFib.getDomainStartCP(mDomain) == startCp
          || (useRange
          && range.start == mFib.documentCP2DomainCP(startCp)))
            {
            keepStartFloaters = false;
            }
         else
            {
            keepStartFloaters = true;
            }
         }

      // With backspaces, no scan is done. The pairing loop below then sees an empty after-list and
      // leaves floatersToKeep as it was.
      if (numBackspaces == 0)
         {
         // Search from the character before startCp up to the character after endCp.
         startByte = floaterSearchRangeStart(startCp);
         endByte = floaterSearchRangeEnd(endCp);

         // Before the deleted text, pairs are kept only when keepStartFloaters is set. Inside it,
         // completed pairs are always dropped. After it, everything is collected for pairing
         // below.
         getCharInfo(startCp, charInfo);
         startCpStartByte = charInfo.charStartByte;
         getCharInfo(endCp - 1, charInfo);
         // This relies on endCp being greater than startCp; endCp-1 is the last deleted character.
         endCpEndByte = charInfo.charStartByte + charInfo.charLen;

         // Floaters before the deleted text.
         scanForFloaters(startByte, startCpStartByte, floatersToKeep, keepStartFloaters);

         // Floaters inside the deleted text.
         scanForFloaters(startCpStartByte, endCpEndByte, floatersToKeep, false);

         // Floaters after the deleted text.
         scanForFloaters(endCpEndByte, endByte, floatersAfterSelection, true);
         }

      // A floater after the deleted text that pairs with a floater to keep completes
      // the pair, so both are dropped.
      i = 0;
      // i is not advanced after a removal, because the next element has shifted into slot i.
      // Matching ignores isStart.
      while (i < floatersAfterSelection.size())
         {
         found = false;
         for (j = 0; j < floatersToKeep.size(); j++)
            {
            floater1 = (XmlFloater)floatersAfterSelection.elementAt(i);
            floater2 = (XmlFloater)floatersToKeep.elementAt(j);

            if ((floater1.floaterType == floater2.floaterType)
             && Arrays.equals(floater1.id, floater2.id))
               {
               found = true;
               floatersToKeep.removeElementAt(j);
               floatersAfterSelection.removeElementAt(i);
               break;
               }
            }

         if (!found)
            {
            ++i;
            }
         }

      // Now merge floatersAfterSelection into the set of floatersToKeep.
      for (i = 0; i < floatersAfterSelection.size(); i++)
         {
         floatersToKeep.addElement(floatersAfterSelection.elementAt(i));
         }
      }
   } // end handleFloatersBeforeDelete()


/* INTERNAL FUNCTION START ***************************************************************
 * After text was deleted at <cp>, remove the floaters around <cp> and put the floaters
 * in <floatersToKeep> back at a valid offset for <cp>.
 */
private void handleFloatersAfterDelete(int cp, Vector floatersToKeep)
   throws EOFException
   {
   int           i;
   XmlFloater    floater;
   Vector        floatersToDelete = new Vector();
   int           startByte;
   int           endByte;
   int           validOffset;

   startByte = floaterSearchRangeStart(cp);
   endByte = floaterSearchRangeEnd(cp);

   // keepPairs is true, so every floater in the range is removed, including complete pairs.
   scanForFloaters(startByte, endByte, floatersToDelete, true);

   // Remove them last one first so the offsets stay valid.
   for (i = floatersToDelete.size(); i > 0; i--)
      {
      floater = (XmlFloater)floatersToDelete.elementAt(i-1);
      removeFromStream(floater.fileOffset, floater.fileLen);
      }

   // validFloaterOffset is taken after the removals, so it refers to the stream without them.
   if (floatersToKeep.size() > 0)
      {
      validOffset = validFloaterOffset (cp);

      if (validOffset > 0)
         {
         // Forward order with an advancing offset keeps the list order. Example: a 20-byte A at
         // 500 puts B at 520.
         for (i = 0; i < floatersToKeep.size(); i++)
            {
            floater = (XmlFloater)floatersToKeep.elementAt(i);
            insertToStream (validOffset, floater.entireElement, 0,
             floater.entireElement.length);

            validOffset += floater.entireElement.length;
            }
         }
      }
   } // end handleFloatersAfterDelete()

}
