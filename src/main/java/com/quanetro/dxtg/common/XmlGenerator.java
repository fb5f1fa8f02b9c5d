package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;

import java.util.Vector;

/**
 *  Used to rebuild an XML element.
 * 
 * This class is useful when you want to update the attributes of an 
 * XML element.  First you would parse the element using the XmlTokenizer, 
 * and then initialize the XmlGenerator using the Item it creates.  The 
 * XmlGenerator exposes methods to add and update attributes.  Then call 
 * generateXml and it will spit out the element.
 * 
 * A transfer buffer is kept to avoid memory allocation.  
 */
public class XmlGenerator 
{
  /**
   * -1 means not initialized. generateXml then writes nothing.
   */
  private int mType = -1;
  private byte[] mData = null;

  private Vector mAttrNames = new Vector();
  private Vector mAttrVals = new Vector();
  private DataBuffer mTransferBuffer = new DataBuffer();

	/**
	 * Initialize needed data for this instance
	 * 
	 * @param data
	 *            XML bytes
	 * @param type
	 *            The XML token type
	 */
	public void initialize( byte[] data, int type )
	{
		mData = Arrays.copy( data );
		mType = type;

		resetAttributeArray();
	}

	/**
	 * Initialize with a XmlTokenizer.Item
	 * 
	 * @param parsedItem
	 *            The XmlTokenizer.Item to use in initializing 
	 *            this instance
	 */
	public void initialize( XmlTokenizer.Item parsedItem )
	{
		mData = Arrays.copy( parsedItem.rawData, parsedItem.namePos, parsedItem.nameLen );
		mType = parsedItem.type;
		resetAttributeArray();

		for ( int i = 0; i < parsedItem.attributeCount; i++ ) {
			mAttrNames.addElement( Arrays.copy(
				parsedItem.rawData, parsedItem.attrNamePos[ i ], parsedItem.attrNameLen[ i ] ) );

			//write to the data buffer
			if ( parsedItem.rawData[ parsedItem.attrValuePos[ i ] - 1 ] != '"' ) 
			{	// value isn't enclosed in double quotes, so escape any double quotes inside it
				// The byte before the value is its opening quote. A value that was not
				// double-quoted has its double quotes escaped, because output always wraps values
				// in double quotes.
				int valEnd = parsedItem.attrValuePos[ i ] + parsedItem.attrValueLen[ i ];
				DataBuffer buffer = mTransferBuffer;

				// The transfer buffer is shared by all values and reset for each one. Its contents
				// are taken out before the next reuse.
				buffer.setLength( 0 );	  
				for ( int k = parsedItem.attrValuePos[ i ]; k < valEnd; k++ ) 
				{
					if ( parsedItem.rawData[ k ] == '"' ) 
					{// convert double quotes to &quot
						buffer.write( XmlUtils.ENTITY_QUOTE );
					}
					else 
					{
						buffer.write( parsedItem.rawData[ k ] );
					}
				}
				mAttrVals.addElement( buffer.toArray() );
			}
			else 
			{
				// no conversion required, just copy
				mAttrVals.addElement( Arrays.copy( 
					parsedItem.rawData, parsedItem.attrValuePos[ i ], parsedItem.attrValueLen[ i ] ) );			  
			}			
		}
	}

	/**
	 * Clear arrays and reset variables to default state
	 */
	public void clear()
	{
		mData = null;
		mType = -1;

		resetAttributeArray();
	}

	/**
	 * Get the number of attributes parsed into this item
	 * 
	 * @return Number of attributes
	 */
	public int getAttributeCount()
	{
		return mAttrNames.size();
	}

	/**
	 * Get the value of an attribute as an int (0 if not found)
	 * 
	 * @param name
	 *            Name of attribute to get value of
	 * @return Value of attribute or 0 if not found
	 */
	public int getAttrValueInt( byte[] name )
	{
		int value = 0;
		int index = findAttribute( name );

		if ( index != -1 ) 
		{
			try 
			{
				// A value that is not an integer yields 0.
				value = Integer.parseInt( new String( (byte[]) mAttrVals.elementAt( index ) ) );
			}
			catch ( NumberFormatException e ) 
			{
				//return 0
			}
		}

		return value;
	}

	/**
	 * Get the value of an attribute
	 * 
	 * @param name
	 *            Name of attribute
	 * @return Attribute value as a byte array or null if not found
	 */
	public byte[] getAttrValue( byte[] name )
	{
		int index = findAttribute( name );
		return index != -1 ? Arrays.copy( (byte[]) mAttrVals.elementAt( index ) ) : null;
	}

	/**
	 * Generate XML bytes using XML data from this object
	 * 
	 * @param buffer
	 *            Resulting XML data 
	 * @param pos
	 *            The location in the buffer to start writing to
	 * @return Number of bytes written
	 */
	public int generateXml( DataBuffer buffer, int pos )
	{
		int type = mType;

		return generateXml( type, buffer, pos );
	}	
	
	/**
	 * Generate XML bytes using XML data from this object
	 * 
	 * @param type
	 *            The XML type from the XmlTokenizer
	 * @param buffer
	 *            Resulting XML data 
	 * @param pos
	 *            The location in the buffer to start writing to
	 * @return Number of bytes written
	 */
	
	public int generateXml( int type, DataBuffer buffer, int pos )
	{
	  int xmlBufferLen = 0;

		if ( mData == null || type == -1 ) 
		{		
			// nothing to do
			return 0;
		}

		// Text content is copied without any markup.
		if ( type == XmlTokenizer.Item.TEXT ) 
		{
			// body has no markup, just insert body data
			MemUtils.bufferInsert( buffer, pos, mData.length );
			System.arraycopy( mData, 0, buffer.getArray(), buffer.getArrayStart() + pos, mData.length );
			xmlBufferLen = mData.length;
		}
		else 
		{
			//
			// The general approach here is to insert bytes, and then
			// resume writing at the same place so we write to the
			// DataBuffer functions rather than the MemUtils
			//

  		//find the number of bytes that need to be added and call
  		//bufferInsert to make room for them
  		int moreBytes = 0;
  		int attrCount = mAttrNames.size();
  		// The 2 covers '<' and '>'. For <Override PartName="/a" ContentType="t"/> the sizes are
  		// 8+2 for the name, 8+2+4 for PartName, 11+1+4 for ContentType and 1 for '/', which gives
  		// 41 bytes.
  		xmlBufferLen += mData.length + 2;
  		
  		if ( type == XmlTokenizer.Item.START_ELEMENT || type == XmlTokenizer.Item.EMPTY_ELEMENT ) 
  		{
	  		//each attribute adds a space, '=' and two quotes
  			for ( int i = 0; i < attrCount; i++) 
  			{  					
  				moreBytes += ( (byte[]) mAttrNames.elementAt( i ) ).length;
  				moreBytes += ( (byte[]) mAttrVals.elementAt( i ) ).length + 4;
	  		}
  			xmlBufferLen += moreBytes;
  		}

  		if ( type == XmlTokenizer.Item.END_ELEMENT || type == XmlTokenizer.Item.EMPTY_ELEMENT )  {
  			// The extra byte is the '/' of "</" for an end tag, or of "/>" for an empty element.
  			xmlBufferLen++;
  		}

  		// Room is opened first so the bytes after pos shift right rather than being overwritten.
  		// The count must equal exactly what the switch writes.
  		MemUtils.bufferInsert( buffer, pos, xmlBufferLen );
  		buffer.setPosition( pos );	//for write
  		
  		//
  		// now that the data is ready, we can write to it
  		//
 
  		switch ( type )  {
      		case XmlTokenizer.Item.START_ELEMENT:
      		case XmlTokenizer.Item.EMPTY_ELEMENT:
      		{
    	  		buffer.writeByte( '<' );
    	  		buffer.write( mData );
    	  		
    	  		for ( int i = 0; i < attrCount; i++ ) 
    	  		{
    	  			buffer.writeByte( ' ' );
    	  			buffer.write( (byte[])mAttrNames.elementAt( i ) );
    	  			buffer.writeByte( '=' );
    	  			buffer.writeByte( '\"' );
    	  			buffer.write( (byte[])mAttrVals.elementAt( i ) );
    	  			buffer.writeByte( '\"' );
    	  		}
    	  		
    	  		if ( type == XmlTokenizer.Item.EMPTY_ELEMENT )
    	  		{
    	  			buffer.writeByte( '/' );
    	  		}
    	  		buffer.writeByte( '>' );
    	  		break;
          }
      		case XmlTokenizer.Item.END_ELEMENT: 
      		{
    	  		buffer.writeByte( '<' );
    	  		buffer.writeByte( '/' );
    	  		buffer.write( mData );
    	  		
    	  		buffer.writeByte( '>' );
    	  		break;
          }
      		default:
      			break;
  		}
		}
		// The byte count inserted at pos, which callers can use to step past the element.
		return xmlBufferLen;
	}

	/**
	 * Add or update an attribute's value.  If this attribute doesn't
	 * exist, then add it, otherwise update the name and value.
	 * 
	 * @param name
	 *            Attribute's name
	 * @param value
	 *            Attribute's value
	 */
	public void addOrUpdateAttribute( byte[] name, byte[] value )
	{
		int index = findAttribute( name );
		if ( index != -1 ) 
		{
		  // The match is byte-for-byte, so the stored name only takes the caller's array. Order of
		  // attributes is kept.
		  mAttrNames.setElementAt( name, index );
		  mAttrVals.setElementAt( value, index );
		}
		else 
		{
			  mAttrNames.addElement( name );
			  mAttrVals.addElement( value );
		}
	}

	/**
	 * Add or update an attribute's integer value.  If this attribute 
	 * doesn't exist, then add it, otherwise update the name and value.
	 * 
	 * @param name
	 *            Attribute's name
	 * @param value
	 *            Attribute's integer value
	 */
	public void addOrUpdateAttribute( byte[] name, int value )
	{
		addOrUpdateAttribute( name, XmlUtils.itoa( value ) );
	}

	/**
	 * Deletes an attribute
	 * 
	 * @param name
	 *            Name of the attribute to delete
	 */
	public void deleteAttribute( byte[] name )
	{
		int index = findAttribute( name );
		if ( index != -1 ) 
		{
		 mAttrNames.removeElementAt( index );
		 mAttrVals.removeElementAt( index );
		}
	}

	////////////////////////////////////////////////////////
	// Private Methods
	////////////////////////////////////////////////////////
	/**
	 * Find the index of the attribute with this name
	 * 
	 * @param name
	 *            Name of the attribute to search for
	 * @return Index of the attribute with this name or -1 if not found
	 */
	private int findAttribute( byte[] name )
	{
		for ( int i = 0; i < mAttrNames.size(); i++ ) 
		{
		  // Byte-wise and case-sensitive. The first match wins.
		  if ( Arrays.equals( name, (byte[]) mAttrNames.elementAt( i ) ) )
		  {
			  return i;
		  }
		}
		
		return -1;
	}

	/**
	 * Remove all attribute names and values
	 */
	private void resetAttributeArray()
	{
		mAttrNames.removeAllElements();
		mAttrVals.removeAllElements();
	}
}
