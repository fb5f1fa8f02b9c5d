package com.quanetro.dxtg.wtg.word.docx;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import java.io.EOFException;
import java.util.Vector;

class DomainPart implements XmlStringConstants
{
    
    protected XmlTokenizer mTokenizer = new XmlTokenizer();
    protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();

    protected RAFileInputStream mDataStream;
    
    
    void insertBookmark(int startCp, int endCp, byte[] name, byte[] id)
        throws EOFException
    {
        DataBuffer buff = new DataBuffer();
        XmlGenerator gen = new XmlGenerator();
        
        gen.initialize(W_BOOKMARK_START, 4);
        gen.addOrUpdateAttribute(W_ID, id);
        gen.addOrUpdateAttribute(W_NAME, name);
        
        gen.generateXml(buff, 0);
        
        int insertPos = validFloaterOffset(startCp);
        if (insertPos > 0)
        {
            insertToStream(insertPos, buff.getArray(), buff.getArrayStart(), buff.getLength());
        }
        
        if (startCp == endCp)
        {
            insertPos += buff.getLength();
        }
        else
        {
            insertPos = validFloaterOffset(endCp);
        }
        
        buff.setLength(0);
        XmlUtils.insertEmptyElement(W_BOOKMARK_END, W_ID, id, buff, 0);
            
        if (insertPos > 0)
        {
            insertToStream(insertPos, buff.getArray(), buff.getArrayStart(), buff.getLength());
        }
    }
    
    
    void deleteBookmark(int startCp, int endCp, byte[] name)
        throws EOFException
    {
        byte[] id=null;
        
        int startFloaterPos = findBookmarkFloaterStart(startCp, name);
        int startFloaterLen = 0;
        int endFloaterPos = 0;
        int endFloaterLen = 0;
        
        if (startFloaterPos > 0)
        {
            mDataStream.setPosition(startFloaterPos);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            
            if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
            {
                int attrIndex = mParsedItem.getAttrIndex(W_ID);
                if (attrIndex >= 0)
                {
                    startFloaterLen = mParsedItem.endByte;
                    id = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
                }
            }
        }
        
        if (id != null)
        {
            endFloaterPos = findBookmarkFloaterEnd(endCp, id);
            mDataStream.setPosition(endFloaterPos);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            
            if (mParsedItem.isEmptyElement(W_BOOKMARK_END))
            {
                endFloaterLen = mParsedItem.endByte;
            }
        }
        
        if (startFloaterPos > 0 && startFloaterLen > 0 &&
            endFloaterPos > 0 && endFloaterLen > 0)
        {
            if (endFloaterPos > startFloaterPos)
            {
                removeFromStream(endFloaterPos, endFloaterLen);
                removeFromStream(startFloaterPos, startFloaterLen);
            }
            else
            {
                removeFromStream(startFloaterPos, startFloaterLen);
                removeFromStream(endFloaterPos, endFloaterLen);
            }
        }
    }

    
    void renameBookmark(int startCp, int endCp, byte[] oldName, byte[] newName)
        throws EOFException
    {
        DataBuffer buff = new DataBuffer();
        XmlGenerator gen = new XmlGenerator();

        int pos = findBookmarkFloaterStart(startCp, oldName);
        
        if (pos > 0)
        {
            mDataStream.setPosition(pos);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            
            if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
            {
                gen.initialize(mParsedItem);
                gen.addOrUpdateAttribute(W_NAME, newName);
                
                gen.generateXml(buff, 0);
                
                removeFromStream(pos, mParsedItem.endByte);
                insertToStream(pos, buff.getArray(), buff.getArrayStart(), buff.getLength());
            }
        }
    }
    
    
    private int findBookmarkFloaterStart(int cp, byte[] name)
        throws EOFException
    {
        int startByte = floaterSearchRangeStart(cp);
        int endByte = floaterSearchRangeEnd(cp);
        
        mDataStream.setPosition(startByte);
        mTokenizer.initialize(mDataStream);
        
        while (mTokenizer.parseItem(mParsedItem))
        {
            if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
            {
                int attrIndex = mParsedItem.getAttrIndex(W_NAME);
                if (attrIndex >= 0 &&
                    mParsedItem.isAttrValue(attrIndex, name))
                {
                    return startByte + mParsedItem.startByte;
                }
            }
            
            if (startByte + mParsedItem.endByte >= endByte)
            {
                break;
            }
        }
        
        return 0;
    }


    private int findBookmarkFloaterEnd(int cp, byte[] id)
        throws EOFException
    {
        int startByte = floaterSearchRangeStart(cp);
        int endByte = floaterSearchRangeEnd(cp);
        
        mDataStream.setPosition(startByte);
        mTokenizer.initialize(mDataStream);
        
        while (mTokenizer.parseItem(mParsedItem))
        {
            if (mParsedItem.isEmptyElement(W_BOOKMARK_END))
            {
                int attrIndex = mParsedItem.getAttrIndex(W_ID);
                if (attrIndex >= 0 &&
                    mParsedItem.isAttrValue(attrIndex, id))
                {
                    return startByte + mParsedItem.startByte;
                }
            }
            
            if (startByte + mParsedItem.endByte >= endByte)
            {
                break;
            }
        }
        
        return 0;
    }


private static final class XmlFloater
	{
		public static final int UNKNOWN                = 0;
		public static final int BOOKMARK               = 1;
		public static final int COMMENT_RANGE          = 2;
		public static final int MOVE_FROM_RANGE        = 3;
		public static final int MOVE_TO_RANGE          = 4;
		public static final int PERM                   = 5;
		public static final int CUSTOM_XML_DELETE_RANGE  = 6;
		public static final int CUSTOM_XML_INS_RANGE     = 7;
		public static final int CUSTOM_XML_MOVE_FROM_RANGE = 8;
		public static final int CUSTOM_XML_MOVE_TO_RANGE = 9;
		
		int     fileOffset;
		int     fileLen;
		int     floaterType;
		byte[]  id;
		byte[]  entireElement;
		boolean isStart;
	}

private static final class XmlElement
	{
		int startTagStartByte;
		int startTagEndByte;
		int endTagStartByte;
		int endTagEndByte;
		
		int startCp;
		int endCp;
		
		// one of the XmlElementStack.ELEMENT_* values
		int elementType;
		
		void reset()
		{
			startTagStartByte = startTagEndByte = 0;
			endTagStartByte = endTagEndByte = 0;
			startCp = endCp = 0;
			elementType = 0;
		}
		
		void copy(XmlElement el)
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

private static final class XmlElementStack
	{
		private int mCp;
		private int mCurrCp;
		private int mNestingLevel;
		private int mParaStartByte;
		
		private boolean mCharFound = false;
		private char mCharValue;
		private int mCharStartByte;
		private int mCharLen;
		
		static public final int ELEMENT_UNKNOWN     = 0;
		static public final int ELEMENT_W_T         = 1;
		static public final int ELEMENT_W_R         = 2;
		static public final int ELEMENT_W_P         = 3;
		
		private Vector mElementStack = new Vector();
		
		
		void initialize(int cp, int paraStartCp, int paraStartByte)
		{
			mElementStack.removeAllElements();
			
			mCp = cp;
			mCurrCp = paraStartCp;
			mParaStartByte = paraStartByte;
			mCharFound = false;
		}
		
		
		int getCount()
		{
			return mElementStack.size();
		}
		
		
		int getCp()
		{
			return mCp;
		}
		
		
		char getCharValue()
		{
			return mCharValue;
		}
		
		
		int getCharStartByte()
		{
			return mCharStartByte;
		}
		
		
		int getCharLen()
		{
			return mCharLen;
		}
		
		
		XmlElement getElement(int index)
		{
			return (XmlElement)mElementStack.elementAt(index);
		}
		
		
		void handleChar(char charValue, int bytePos, int len)
		{
			if (mCurrCp == mCp)
			{
				mCharValue = charValue;
				mCharStartByte = mParaStartByte + bytePos;
				mCharLen = len;
				
				mCharFound = true;
				
				// pop off non-matching elements
				for (int i = mElementStack.size(); i > mNestingLevel; --i)
				{
					if (((XmlElement)
							mElementStack.elementAt(i - 1)).endTagStartByte != mParaStartByte + bytePos)
					{
						mElementStack.removeElementAt(i - 1);
					}
				}
			}
			
			if (mElementStack.size() > mNestingLevel && 
				((XmlElement)mElementStack.
						elementAt(mNestingLevel)).endTagStartByte == mParaStartByte + bytePos)
			{
				((XmlElement)mElementStack.
						elementAt(mNestingLevel)).endCp++;
			}
			
			++mCurrCp;
		}
		
		
		void handleParsedItem(XmlTokenizer.Item parsedItem)
		{
			XmlElement newElement;
			
			// type 2: start element
			if (parsedItem.type == 2)
			{
				if (!mCharFound)
				{
					newElement = new XmlElement();
					newElement.startCp = mCurrCp;
					newElement.startTagStartByte = mParaStartByte + parsedItem.startByte;
					newElement.startTagEndByte = mParaStartByte + parsedItem.endByte;
					
					if(parsedItem.isStartElement(W_P))
					{
						newElement.elementType = ELEMENT_W_P;
					}
					else if(parsedItem.isStartElement(W_R))
					{
						newElement.elementType = ELEMENT_W_R;
					}
					else if(parsedItem.isStartElement(W_T))
					{
						newElement.elementType = ELEMENT_W_T;
					}
					else
					{
						newElement.elementType = ELEMENT_UNKNOWN;
					}
					
					
					if (mElementStack.size() > mNestingLevel)
					{
						mElementStack.setElementAt(newElement, mNestingLevel);
					}
					else
					{
						mElementStack.addElement(newElement);
					}
				}
				
				++mNestingLevel;
			}
			// type 3: end element
			else if (parsedItem.type == 3)
			{
				--mNestingLevel;
				
				if (mElementStack.size() > mNestingLevel)
				{
					XmlElement el = (XmlElement)mElementStack.elementAt(mNestingLevel);
					
					if (el.endTagEndByte == 0)
					{
						el.endCp = mCurrCp;
						el.endTagStartByte = mParaStartByte + parsedItem.startByte;
						el.endTagEndByte = mParaStartByte + parsedItem.endByte;
					}
				}
			}
			else if (parsedItem.isEmptyElement(W_P))
			{
				newElement = new XmlElement();
				
				mCharFound = true;
				mCharValue = '\r';
				mCharLen = parsedItem.endByte - parsedItem.startByte;
				mCharStartByte = mParaStartByte + parsedItem.startByte;
				
				newElement.elementType = ELEMENT_W_P;
				newElement.startCp = newElement.endCp = mCurrCp;
				newElement.startTagStartByte = newElement.endTagStartByte =
						mParaStartByte + parsedItem.startByte;
				newElement.startTagEndByte = newElement.endTagEndByte =
						mParaStartByte + parsedItem.endByte;
				
				mElementStack.addElement(newElement);
			}
		}
		
		
		void skipElement()
		{
			--mNestingLevel;
		}
	}

private static final class TransGraphic
	{
		int tbTextFlow;
		
		int tbStartByte;
		int tbEndByte;
		
		int width;
		int height;
		
		String target;
		
		void reset()
		{
			width = height = 0;
			target = null;
			tbTextFlow = 0;
		}
	};

private static final class RowProperties
	{
		int alignment = 0;
		int columnsBefore;
		int preferredWidthBefore;
		
		TrackedElement trackDelete = new TrackedElement();
		TrackedElement trackInsert = new TrackedElement();
		
		void reinit()
		{
			alignment = 0;
			columnsBefore = 0;
			preferredWidthBefore = 0;
			trackDelete.zero();
			trackInsert.zero();
		}
	}

private static final class CellProperties
	{
		int flags;
		int columnSpan = 1;
		int preferredCellWidth;
		int shadeRGB = 0xFFFFFF;
		
		void reinit()
		{
			preferredCellWidth = 0;
			flags = 0;
			columnSpan = 1;
			shadeRGB = 0xFFFFFF;
		}

	}

private static final class TableVars
	{
		int tableIndent;
		IntVector tableGrid = new IntVector();
		RowProperties rowProps = new RowProperties();
		int rowStartByte;
		IntVector cellPositions = new IntVector();
		IntVector cellFlags = new IntVector();
		IntVector cellShadeRGBs = new IntVector();
		CellProperties cellProps = new CellProperties();
		int columnIndex;
		
		
		void reinitTableVars()
		{
			tableIndent = 0;
			
			tableGrid.setSize(0);
		}
		
		
		void reinitRowVars()
		{
			rowStartByte = 0;
			rowProps.reinit();
			cellPositions.setSize(0);
			cellFlags.setSize(0);
			cellShadeRGBs.setSize(0);
			columnIndex = 0;
		}
		
		
		void reinitCellVars()
		{
			cellProps.reinit();
		}
	}

// Holds tag positions when processing paragraphs.
private static final class CharInfo
	{
		XmlElement elementP = new XmlElement();
		XmlElement elementR = new XmlElement();
		XmlElement elementT = new XmlElement();
		
		int charStartByte;
		int charLen;
		char charValue;
		int cp;
		
		void reset()
		{
			elementP.reset();
			elementR.reset();
			elementT.reset();
			
			charStartByte = charLen = 0;
			charValue = '\u0000';
			cp = 0;
		}
	}

private static final class ParaParseParams
	{
		XmlTokenizer.Item initialParseItem;
		int paraStartOffset;
		int paraEndOffset;
		ParseDataObjects parseDataObjects;
		WordToGoFile wtgFile;
		XmlElementStack elementStack;
		int charCount;
		
		void init(XmlTokenizer.Item _initialParseItem,
				int _paraStartOffset,
				int _paraEndOffset,
				ParseDataObjects _parseDataObjects,
				WordToGoFile _wtgFile,
				XmlElementStack _elementStack)
		{
			initialParseItem = _initialParseItem;
			paraStartOffset = _paraStartOffset;
			paraEndOffset = _paraEndOffset;
			parseDataObjects = _parseDataObjects; 
			wtgFile = _wtgFile;
			elementStack = _elementStack;
		}
	}

}
