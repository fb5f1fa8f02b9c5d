package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import java.io.EOFException;
import java.util.Vector;

class DomainPart implements XmlStringConstants
{
   protected XmlTokenizer mTokenizer = new XmlTokenizer();
   protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
   protected IntVector mParaOffsets = new IntVector();

   protected Word2007Fib mFib;
   protected Lvc mLvc;
   protected int mDomain;
   protected RAFileInputStream mDataStream;
   protected TrackChangesIdProvider mTrackChangesIdProvider;

   /**
    * Merges the paragraph at the given cp with the next paragraph into a single
    * paragraph.
    * <p>
    * The contents of the next paragraph are appended to paragraph specified
    * by cp.
    *
    * @param cp The cp of the first paragraph to be merged with the next para
    * @throws EOFException If the data stream ends early
    */
   private void mergeParagraphs(int cp) throws EOFException
   {
      int i;
      int amountInserted = 0;
      CharInfo startCharInfo = new CharInfo();
      CharInfo endCharInfo = new CharInfo();
      DataBuffer buffer = new DataBuffer();
      int buffLen;

      // Both paragraph marks must have separate start and end tags and a w:pPr. The byte positions
      // and pPr/rPr searches below depend on them.
      expandEmptyPara(cp);
      // The last cp of the paragraph that contains cp + 1, which is its paragraph mark.
      expandEmptyPara(mLvc.getRangeEndByOffset(cp + 1) - 1);

      // Grab the necessary info about start and end paragraphs
      getCharInfo(cp, startCharInfo);
      getCharInfo(cp + 1, endCharInfo);

      // The two paragraph marks are not adjacent. Something lies between the end of the first and
      // the start of the second.
      if (startCharInfo.elementP.endTagEndByte <
            endCharInfo.elementP.startTagStartByte)
      {
         Vector floatersToMove = new Vector();

         // Move the floaters lying between the two paragraphs into the first paragraph
         scanForFloaters(startCharInfo.elementP.endTagEndByte,
               endCharInfo.elementP.startTagStartByte, floatersToMove, true);

         if (floatersToMove.size() > 0)
         {
            amountInserted = 0;
            // Walk the floaters from last to first and insert each one at the same point, just
            // before the first paragraph's end tag. Each insert lands in front of the ones already
            // moved, so they keep their original order.
            for (i = floatersToMove.size(); i > 0; --i)
            {
               XmlFloater item = (XmlFloater)floatersToMove.elementAt(i - 1);

               insertToStream(startCharInfo.elementP.endTagStartByte, item.entireElement, 0,
                     item.entireElement.length);
               amountInserted += item.entireElement.length;

               // Every insert so far sits before this floater, so its original offset has shifted
               // by the total inserted. For example, a floater at byte 500 after 20 bytes were
               // inserted earlier is now at 520. Removing from the back means earlier floaters are
               // not shifted by these removals.
               removeFromStream(item.fileOffset + amountInserted, item.fileLen);
            }

            // update our cached info
            getCharInfo(cp, startCharInfo);
            getCharInfo(cp + 1, endCharInfo);
         }

         // The problem with moving a paragraph mark is that the paraOffset in the lvc
         // points to the start of the paragraph.  Since we are removing the paragraph
         // that is before our paraOffset, we need to inherit it to the following paragraph.

         buffLen = (startCharInfo.elementP.endTagEndByte -
               startCharInfo.elementP.startTagStartByte);
         // Copy the paragraph mark to a buffer
         buffer.setLength(buffLen);
         mDataStream.setPosition(startCharInfo.elementP.startTagStartByte);
         mDataStream.read(buffer.getArray(), buffer.getArrayStart(), buffLen);
         // Insert the paragraph mark into the second paragraph
         insertToStream(endCharInfo.elementP.startTagStartByte, buffer.getArray(),
               buffer.getArrayStart(), buffLen);
         // Inherit the paragraph offset
         mParaOffsets.setElementAt(endCharInfo.elementP.startTagStartByte,
               mLvc.getRangeIndex(cp) - getBaseLvcIndex());
         // Remove the original paragraph mark
         removeFromStream(startCharInfo.elementP.startTagStartByte, buffLen);
         // buffer is no longer used
         buffer.setLength(0);

         // update our cached info
         getCharInfo(cp, startCharInfo);
         getCharInfo(cp + 1, endCharInfo);
      }

      // if the table levels are different, inherit the ppr of the second
      // paragraph so we have the same table level for both.

      if (mLvc.getTableLevel(cp) != mLvc.getTableLevel(cp + 1))
      {
         // Copy the second paragraph's pPr into the first, so both end up at the same table level.
         getPpr(cp+1, buffer, 0, false, false);
         removePpr(cp);
         int byteOffset = findPpr(cp);

         // Insert buffer into the stream
         if (byteOffset > 0)
            insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());
         buffer.setLength(0);
      }

      // Carry the rPr of the second paragraph mark over to the first paragraph mark.
      int rangeEnd = mLvc.getRangeEndByOffset(cp + 1);

      getRpr(rangeEnd - 1, buffer, 0, false, false);
      removePpr(rangeEnd - 1);
      // Find the position before removing the old rPr. When an rPr exists, its start stays the
      // insertion point after removal.
      int byteOffset = findRpr(cp);

      removeRpr(cp);

      if (buffer.getLength() > 0)
      {
         // When no rPr position exists, wrap the properties in a w:pPr and insert them where the
         // pPr belongs.
         if (byteOffset > 0)
            insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());
         else
         {
            byteOffset = findPpr(cp);
            if (byteOffset > 0)
            {
               prependAndAppendToBuffer(NODE_START_W_P_PR, NODE_END_W_P_PR, buffer);
               insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());
            }
         }
      }

      // Refresh after the pPr/rPr edits, because the final removal needs current byte positions.
      getCharInfo(cp, startCharInfo);
      getCharInfo(cp + 1, endCharInfo);

      // Now we can safely update the LVC
      // Remove the second paragraph from the paragraph offset table. (no shifting needed)
      mParaOffsets.removeElementAt(mLvc.getRangeIndex(cp + 1) - getBaseLvcIndex());

      // Update the Lvc paragraph count
      mLvc.removeText(cp, cp + 1);

      // Update the main text count
      mFib.adjustDomainTextCount(mDomain, -1);


      // Remove the second paragraph mark
      // Use the first endTagStartByte as second may have moved
      removeFromStream(startCharInfo.elementP.endTagStartByte, endCharInfo.elementP.startTagEndByte -
            startCharInfo.elementP.endTagStartByte);
   }

   /**
    * Expands &lt;w:p/&gt; to &lt;w:p&gt;&lt;w:pPr/&gt;&lt;/w:p&gt;
    *
    * @param cp Offset of paragraph
    */
   private void expandEmptyPara(int cp)
   {
      DataBuffer buffer;
      XmlGenerator gen;

      // Only a paragraph written as an empty element is rewritten. Any other form is left
      // unchanged.
      int byteOffset = getParagraphByteOffset(cp);

      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);
      mTokenizer.parseItem(mParsedItem);

      if (mParsedItem.isEmptyElement(W_P))
      {
         buffer = new DataBuffer();
         gen = new XmlGenerator();
         gen.initialize(mParsedItem);

         gen.generateXml(2, buffer, 0);
         buffer.setPosition(buffer.getLength());
         buffer.write(NODE_START_W_P_PR);
         buffer.write(NODE_END_W_P_PR);
         buffer.write(NODE_END_W_P);

         removeFromStream(byteOffset, mParsedItem.endByte - mParsedItem.startByte);
         insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());

         // The rewritten paragraph starts at the same byte, and the offset table entry is set to
         // it again.
         mParaOffsets.setElementAt(byteOffset, mLvc.getRangeIndex(cp) - getBaseLvcIndex());
      }
   }

   /**
    * Splits the given range into two paragraphs at the given cp.
    * <p>
    * The text is already added to the range of cps that will hold the new paragraph. The
    * paragraph information is correct for the second paragraph (it inherits the paragraph
    * properties from the first). This means that the paragraph mark that starts the second
    * paragraph already exists in the stream.
    *
    * @param cp The point at which to split the paragraphs
    * @return int The position to insert the runs
    * @throws EOFException If the data stream ends early
    */
   private int splitPara(int cp) throws EOFException
   {
      XmlElementStack prevCharStack;
      int i, byteOffset, numBytesRemoved;
      DataBuffer buffer = new DataBuffer();
      int endElementsLen = 0;
      numBytesRemoved = 0;
      int elementLen;

      // We can ignore the current cp since the text already is in the range of this paragraph.
      // We want the ppr of the last run before the cp passed in.
      // Split up our current run into two
      splitRun(cp);
      prevCharStack = getElementStack(cp - 1);

      // The byte offset is at the end offset of the last token of the last character of
      // the current paragraph mark.
      byteOffset = prevCharStack.getCharStartByte() + prevCharStack.getCharLen();

      for (i = prevCharStack.getCount() - 1; i >= 0;  --i)
      {
         XmlElement el = prevCharStack.getElement(i);

         // For each element that continues past cp, close it and reopen it at the split. Closing
         // tags go at endElementsLen, after the earlier closes. Opening tags also go there, in
         // front of the earlier opens. The result closes inner to outer and reopens outer to
         // inner.
         if (el.endCp > cp)
         {
            switch (el.elementType)
            {
               case 1:

                  endElementsLen += XmlUtils.insertEndElement(W_T, buffer, endElementsLen);
                  XmlUtils.insertStartElement(W_T, XML_SPACE, PRESERVE, buffer, endElementsLen);
                  break;

               case 2:

                  // The rPr is written first. The end and start w:r tags inserted at the same
                  // position push it back, so it ends up right after the reopened <w:r>.
                  getRpr(cp, buffer, endElementsLen, false, false);
                  endElementsLen += XmlUtils.insertEndElement(W_R, buffer, endElementsLen);
                  XmlUtils.insertStartElement(W_R, buffer, endElementsLen);
                  break;

               case 3:

                  getPpr(mLvc.getRangeEndByOffset(cp-1) - 1, buffer, endElementsLen, false, false);
                  endElementsLen += XmlUtils.insertEndElement(W_P, buffer, endElementsLen);
                  XmlUtils.insertStartElement(W_P, buffer, endElementsLen);
                  break;

               default:
                  // Recreate any other formatting tags between the ppr and the run
                  // We need to copy it into this buffer as the surrounding ppr elements
                  // will move.
                  elementLen = el.endTagEndByte - el.endTagStartByte;
                  MemUtils.bufferInsert(buffer, endElementsLen, elementLen);
                  mDataStream.setPosition(el.endTagStartByte - numBytesRemoved);
                  mDataStream.read(buffer.getArray(), buffer.getArrayStart() + endElementsLen, elementLen);
                  endElementsLen += elementLen;
                  break;
            }
         }
         else
         {
            // Handle merge issue here. If the previous sibling element of W_P
            // is a &lt;w:del&gt; we need to skip the end of it when we insert.
            byteOffset = el.endTagEndByte;

            if (i > 0)
            {
               XmlElement el2;

               el2 = prevCharStack.getElement(i - 1);
               // Only an element that ends exactly at cp and is a w:del start tag moves the
               // insertion point past its end tag.
               if ((el2.endCp == cp) && (el2.elementType == 0))
               {
                  mDataStream.setPosition(el2.startTagStartByte);
                  mTokenizer.initialize(mDataStream);
                  mTokenizer.parseItem(mParsedItem);
                  if (mParsedItem.isStartElement(W_DEL))
                     byteOffset = el2.endTagEndByte;
               }
            }
         }

         // The walk never goes beyond the first element of type 3.
         if (el.elementType == 3)
            break;
      }

      // Go through the stack up to the paragraph element and remove the end tags
      // of the other elements that continue past cp
      for (i = prevCharStack.getCount(); i > 0;  --i)
      {
         XmlElement el = prevCharStack.getElement(i - 1);

         if ((el.endCp > cp) && (el.elementType == 0))
         {
            // Remove any end tags between this char and p start tag
            elementLen = el.endTagEndByte - el.endTagStartByte;
            // Inner end tags come before outer ones, so each removal shifts the later end tags
            // left by what has already been removed. For example, after a 6-byte tag at 400 is
            // removed, a tag recorded at 420 is found at 414.
            removeFromStream(el.endTagStartByte - numBytesRemoved, elementLen);
            numBytesRemoved += elementLen;
         }
         if (el.elementType == 3)
            break;
      }

      insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());

      // Points between the closing tags and the reopened tags in the inserted buffer.
      return (byteOffset + endElementsLen);
   }

   /**
    * Splits the given run into two runs at the given cp.
    * <p>
    * The text is already added to the range of cps that will hold the new
    * run. Use the elementStack to determine the elements that we need to
    * replicate for the second run.
    *
    * @param cp The point at which to split the runs
    * @return int The position to insert the runs
    * @throws EOFException If the data stream ends early
    */
   private int splitRun(int cp) throws EOFException
   {
      XmlElementStack prevCharStack;
      XmlGenerator gen;
      int i, byteOffset, elementLen;
      DataBuffer buffer = new DataBuffer();
      int endElementsLen = 0;
      IntVector endElementsToRemove = new IntVector();

      prevCharStack = getElementStack(cp - 1);
      gen = new XmlGenerator();
      // A trailing space must survive once the text is split. The stream is rewritten, so the
      // element stack has to be fetched again afterwards.
      if (prevCharStack.getCharValue() == ' ')
      {
         setPreserveSpace(cp - 1);
         prevCharStack = getElementStack(cp - 1);
      }

      // The byte offset is at the end offset of the last token of the last character of
      // the current paragraph mark.
      byteOffset = prevCharStack.getCharStartByte() + prevCharStack.getCharLen();

      for (i = prevCharStack.getCount() - 1; i >= 0;  --i)
      {
         XmlElement el = prevCharStack.getElement(i);

         // Elements of type 3 and outward are never split by a run split.
         if (el.elementType == 3)
            break;

         if (el.endCp > cp)
         {
            mDataStream.setPosition(el.startTagStartByte);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);

            if (mParsedItem.isStartElement(W_T) || mParsedItem.isStartElement(W_DEL_TEXT))
            {
               gen.initialize(mParsedItem);
               endElementsLen += gen.generateXml(3, buffer, endElementsLen);
               // The reopened text element always carries xml:space="preserve", so leading spaces
               // of the second half are kept.
               gen.addOrUpdateAttribute(XML_SPACE, PRESERVE);
               gen.generateXml(2, buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_INSTR_TEXT) || mParsedItem.isStartElement(W_DEL_INSTR_TEXT))
            {
               // Field instructions keep their attributes unchanged
               gen.initialize(mParsedItem);
               endElementsLen += gen.generateXml(3, buffer, endElementsLen);
               gen.generateXml(2, buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_R))
            {
               gen.initialize(mParsedItem);
               getRpr(cp, buffer, endElementsLen, false, false);
               endElementsLen += gen.generateXml(3, buffer, endElementsLen);
               gen.generateXml(2, buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_DEL))
            {
               gen.initialize(mParsedItem);
               // The copied tracked-change element is a separate element, so it gets a fresh id
               // from the provider rather than duplicating the original id.
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_DEL, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_INS))
            {
               gen.initialize(mParsedItem);
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_INS, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_MOVE_FROM))
            {
               gen.initialize(mParsedItem);
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_MOVE_FROM, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_MOVE_TO))
            {
               gen.initialize(mParsedItem);
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_MOVE_TO, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else
            {
               // Recreate any other formatting tags between the ppr and the run
               // We need to copy it into this buffer as the surrounding ppr elements
               // will move.
               elementLen = el.endTagEndByte - el.endTagStartByte;
               MemUtils.bufferInsert(buffer, endElementsLen, elementLen);
                mDataStream.setPosition(el.endTagStartByte);
                mDataStream.read(buffer.getArray(), buffer.getArrayStart() + endElementsLen, elementLen);
                endElementsLen += elementLen;
                // Record the end tag so it can be removed after the loop. The copy in the buffer
                // replaces it at the split point.
                endElementsToRemove.addElement(el.endTagStartByte);
            }
         }
         else
            byteOffset = el.endTagEndByte;
      }

      // Remove all cached end elements, starting at the highest offset
      for (i = endElementsToRemove.size() - 1; i >= 0; --i)
      {
         mDataStream.setPosition(endElementsToRemove.elementAt(i));
         mTokenizer.initialize(mDataStream);
         mTokenizer.parseItem(mParsedItem);
         // endByte is relative to where the tokenizer started, so here it is the length of the end
         // tag being removed.
         removeFromStream(endElementsToRemove.elementAt(i), mParsedItem.endByte);
      }
      insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());

      return (byteOffset + endElementsLen);
   }

   /**
    * Rewrites the innermost text element around cp so it carries xml:space="preserve". If that
    * element already has it, nothing changes. Non-text elements are skipped on the way out.
    */
   private void setPreserveSpace(int cp) throws EOFException
   {
      XmlElementStack stack;
      DataBuffer buffer;
      XmlGenerator gen;
      byte[] rawData;
      XmlElement element;
      int i, j, attrIndex, andLen, rawDataPos, end;

      stack = getElementStack(cp);
      i = stack.getCount()-1;
      while(i>=0)
      {
         element = stack.getElement(i);
         mDataStream.setPosition(element.startTagStartByte);
         mTokenizer.initialize(mDataStream);
         mTokenizer.parseItem(mParsedItem);

         if(!mParsedItem.isStartElement(W_T) && !mParsedItem.isStartElement(W_DEL_TEXT) &&
               !mParsedItem.isStartElement(W_INSTR_TEXT) && !mParsedItem.isStartElement(W_DEL_INSTR_TEXT))
         {
            --i;
            continue;
         }

         attrIndex = mParsedItem.getAttrIndex(XML_SPACE);
         if((attrIndex==-1) || (!mParsedItem.isAttrValue(attrIndex, PRESERVE)))
         {
            buffer = new DataBuffer();
            gen = new XmlGenerator();
            gen.initialize(mParsedItem);

            // Grab the content
            while(mTokenizer.parseItem(mParsedItem) && mParsedItem.type==5)
               buffer.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);

            // Trim the surrounding whitespace
            rawData = buffer.getArray();
            rawDataPos = buffer.getArrayStart();
            andLen = buffer.getLength();
            // Whitespace-only content trims down to zero length, and the leading pass is then
            // skipped.
            if ( andLen > 0 )
            {
               j = rawDataPos + andLen - 1;
               while (j >= rawDataPos && XmlTokenizer.isXMLWhiteSpace(rawData[j]))
               {
                  --andLen;
                  --j;
               }
            }
            if ( andLen > 0 )
            {
               j = rawDataPos;
               end = rawDataPos + andLen;
               while (j < end && XmlTokenizer.isXMLWhiteSpace(rawData[j]))
               {
                  ++rawDataPos;
                  --andLen;
                  ++j;
               }
            }

            // Wrap only the trimmed slice of the collected content.
            buffer = new DataBuffer(rawData, rawDataPos, andLen, true);

            gen.addOrUpdateAttribute(XML_SPACE, PRESERVE);
            // The start tag is written at 0, ahead of the content, and the end tag after it.
            gen.generateXml(2, buffer, 0);
            gen.generateXml(3, buffer, buffer.getLength());

            // The whole element, start tag through end tag, is replaced in place.
            removeFromStream(element.startTagStartByte, element.endTagEndByte-element.startTagStartByte);
            insertToStream(element.startTagStartByte, buffer.getArray(), 0, buffer.getLength());
            return;
         }
         break;
      }
   }

   /**
    * Returns the start of the w:rPr inside the element that owns cp's properties. If there is no
    * rPr, it returns the end of that element's start tag. If no owning element was found, it
    * returns -1.
    */
   private int findRpr(int cp) throws EOFException
   {
      int byteOffset = -1;
      int parsePos = 0;
      CharInfo charInfo = new CharInfo();

      // We want the character located at this cp.
      getCharInfo(cp, charInfo);

      switch (charInfo.charValue)
      {
         // A paragraph mark's run properties live inside its w:pPr, so the search starts there.
         // Without a w:pPr, parsePos stays 0 and the result is -1.
         case '\r':
            // Look for the paragraph formatting of the paragraph mark
            mDataStream.setPosition(charInfo.elementP.startTagStartByte);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            if (mParsedItem.isStartElement(W_P))
            {
               // Find the paragraph formatting inside the paragraph mark
               while (mTokenizer.parseItem(mParsedItem))
               {
                  if (mParsedItem.isStartElement(W_P_PR))
                  {
                     parsePos = (charInfo.elementP.startTagStartByte + mParsedItem.startByte);
                     break;
                  }
                  else if (mParsedItem.isStartElement(W_R) || mParsedItem.isEndElement(W_P))
                  {
                     // We now have either gone into a run or reached the end of &LT;w:p&GT;
                     // &LT;w:pPr&GT; not found, use parsePos set to 0
                     break;
                  }
                  else if (mParsedItem.type == 2)
                  {
                     // skip other elements
                     mTokenizer.skipElement();
                  }
               }
            }
            break;

         case '\u0013':
            {
               mDataStream.setPosition(charInfo.charStartByte);
               mTokenizer.initialize(mDataStream);
               mTokenizer.parseItem(mParsedItem);
               // Only a w:fldChar at this character selects the enclosing run. Otherwise the
               // result stays -1.
               if (mParsedItem.isEmptyElement(W_FLD_CHAR) || mParsedItem.isStartElement(W_FLD_CHAR))
                  parsePos = charInfo.elementR.startTagStartByte;
            }
            break;

         case '\u0014':
            parsePos = charInfo.elementR.startTagStartByte;
            break;

         case '\u0015':
            parsePos = charInfo.elementR.startTagStartByte;
            break;

         default:
            parsePos = charInfo.elementR.startTagStartByte;
            break;
      }

      // Now find the rPr inside the element at parsePos
      if (parsePos > 0)
      {
         mDataStream.setPosition(parsePos);
         mTokenizer.initialize(mDataStream);
         mTokenizer.parseItem(mParsedItem);

         byteOffset = parsePos + mParsedItem.endByte;

         while(mTokenizer.parseItem(mParsedItem))
         {
            if (mParsedItem.isStartElement(W_R_PR))
            {
               // We found it
               byteOffset = parsePos + mParsedItem.startByte;
               break;
            }
            else if (mParsedItem.type == 2)
            {
               // skip all other elements
               mTokenizer.skipElement();
            }
            else if (mParsedItem.type == 3)
            {
               // The enclosing element ended without a rPr
               break;
            }
         }
      }
      return byteOffset; 
   }

   /**
    * Returns the start of the w:pPr, or the end of the w:p start tag when there is none. If the
    * paragraph does not start with w:p, it returns -1.
    */
   private int findPpr(int cp) throws EOFException
   {
      int byteOffset = -1;

      int paraPos = getParagraphByteOffset(cp);
      mDataStream.setPosition(paraPos);
      mTokenizer.initialize(mDataStream);
      mTokenizer.parseItem(mParsedItem);

      if (mParsedItem.isStartElement(W_P))
      {
         // We want to leave the offset at the end of the &LT;w:p&GT; start tag if W_P_PR not found
         byteOffset = paraPos + mParsedItem.endByte;
         // Find the &LT;w:pPr&GT;
         while (mTokenizer.parseItem(mParsedItem))
         {
            if (mParsedItem.isStartElement(W_P_PR))
            {
               // Found it, break out
               byteOffset = paraPos + mParsedItem.startByte;
               break;
            }
            else if (mParsedItem.isStartElement(W_R) || (mParsedItem.type == 3))
            {
               // We found  &LT;w:r&GT; or &LT;w:/p&GT;, do not need to look any further (w:pPr is 1st child of w;p)
               break;
            }
            else if (mParsedItem.type == 2)
            {
               // skip other elements
               mTokenizer.skipElement();
            }
         }
      }
      return byteOffset;
   }

   /**
    * Same contract as findPpr, applied to the w:tr that starts at the row containing eorCp.
    */
   private int findTrpr(int eorCp)
   {
      int trprPos = -1;
      int eorPos;

      // Find row start.
      eorPos = getParagraphByteOffset(eorCp);
      mDataStream.setPosition(eorPos);
      mTokenizer.initialize(mDataStream);
      mTokenizer.parseItem(mParsedItem);

      if (mParsedItem.isStartElement(W_TR))
      {
         // Move the trpr offset to the end of the W_TR tag.
         trprPos = eorPos + mParsedItem.endByte;

         // Find the &LT;w:trPr&GT;
         while (mTokenizer.parseItem(mParsedItem))
         {
            if (mParsedItem.isStartElement(W_TR_PR))
            {
               // Found it.
               trprPos = eorPos + mParsedItem.startByte;
               break;
            }
            else if (mParsedItem.isEndElement(W_TR))
            {
               // We found &LT;w:/tr&GT; so we don't need to look any further
               break;
            }
            else if (mParsedItem.type == 2)
            {
               // skip other elements
               mTokenizer.skipElement();
            }
         }
      }      
      
      return trprPos;
   }

   /**
    * Fills the given buffer with the rPr of the given cp.
    * <p>
    * An array of &LT;w:rPr&GT; sub-elements are placed in the buffer.
    *
    * @param cp            The cp to get the rPr for
    * @param buffer        The output buffer
    * @param offset        The position in the output buffer to place data
    * @param filterVanish  Passed on to copyPrToBuffer
    * @param filterTracked Passed on to copyPrToBuffer
    * @return The number of bytes put in buffer
    * @throws EOFException If the data stream ends early
    */
   int getRpr(int cp, DataBuffer buffer, int offset, boolean filterVanish, boolean filterTracked) throws EOFException
   {
      // Returns 0 when no rPr position is found. Otherwise it returns the total bytes copied,
      // placed starting at offset.
      int byteOffset;
      int amountInserted = 0;

      byteOffset = findRpr(cp);

      // Now read the rPr sprm bytes into buffer if needed
      if (byteOffset > 0)
      {
         mDataStream.setPosition(byteOffset);
         mTokenizer.initialize(mDataStream);
         while(mTokenizer.parseItem(mParsedItem) && mParsedItem.isStartElement(W_R_PR))
         {
            // We found it
            amountInserted += copyPrToBuffer(byteOffset, buffer, offset + amountInserted, filterVanish,
                  filterTracked);
         }
      }
      return amountInserted;
   }

   /**
    * Byte span and value of one character, plus the paragraph, run and text elements that enclose
    * it. Reused by callers through getCharInfo.
    */
   private static final class CharInfo
   {
      int charStartByte;
      int charLen;
      char charValue;
      int cp;
      XmlElement elementP;
      XmlElement elementR;
      XmlElement elementT;

      CharInfo()
      {
         elementP = new XmlElement();
         elementR = new XmlElement();
         elementT = new XmlElement();
      }

      void reset()
      {
         elementP.reset();
         elementR.reset();
         elementT.reset();
         charStartByte = 0;
         charLen = 0;
         charValue = 0;
         cp = 0;
      }
   }

   /**
    * Byte positions of an element's start and end tags and the cp range it covers.
    */
   private static final class XmlElement
   {
      int startTagStartByte;
      int startTagEndByte;
      int endTagStartByte;
      int endTagEndByte;
      int startCp;
      int endCp;
      int elementType;

      void reset()
      {
         startTagStartByte = 0;
         startTagEndByte = 0;
         endTagStartByte = 0;
         endTagEndByte = 0;
         startCp = 0;
         endCp = 0;
         elementType = 0;
      }

      void copy( XmlElement el )
      {
         startTagStartByte = el.startTagStartByte;
         startTagEndByte = el.startTagEndByte;
         endTagStartByte = el.endTagStartByte;
         endTagEndByte = el.endTagEndByte;
         startCp = el.startCp;
         endCp = el.endCp;
         elementType = el.elementType;
      }
   }

   /**
    * A floater element, with its full bytes and its location in the stream. floaterType takes one
    * of the constants below.
    */
   private static final class XmlFloater
   {
      public static final int UNKNOWN = 0;
      public static final int BOOKMARK = 1;
      public static final int COMMENT_RANGE = 2;
      public static final int MOVE_FROM_RANGE = 3;
      public static final int MOVE_TO_RANGE = 4;
      public static final int PERM = 5;
      public static final int CUSTOM_XML_DELETE_RANGE = 6;
      public static final int CUSTOM_XML_INS_RANGE = 7;
      public static final int CUSTOM_XML_MOVE_FROM_RANGE = 8;
      public static final int CUSTOM_XML_MOVE_TO_RANGE = 9;

      byte[] entireElement;
      byte[] id;
      int floaterType;
      int fileOffset;
      int fileLen;
      boolean isStart;
   }
}
