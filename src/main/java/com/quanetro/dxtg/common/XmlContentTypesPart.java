package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Supports reading and editing of part info in the "[Content_Types].xml"
 * part of Office 2007 packages.  
 */
public class XmlContentTypesPart 
{
	//private strings (byte arrays)
	private static final byte[] OVERRIDE   = {'O','v','e','r','r','i','d','e'};
	private static final byte[] TYPES = { 'T', 'y', 'p', 'e','s' };
	private static final byte[] CONTENT_TYPE = { 'C','o','n','t','e','n','t','T','y','p','e' };
	private static final byte[] EXTENSION    = { 'E','x','t','e','n','s','i','o','n' };
	private static final byte[] DEFAULT    = {'D','e','f','a','u','l','t'};
	private static final byte[] PART_NAME    = { 'P','a','r','t','N','a','m','e' };

	/**
	 * Byte offset of the </Types> end tag. It stays 0 when no data was parsed or no end tag was
	 * found, and addOverride then writes nothing.
	 */
	private int mNewTypesGoHere;
	private XmlTokenizer mTokenizer = new XmlTokenizer();
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	
	private Hashtable mDefaults = new Hashtable();
	private Hashtable mOverrides = new Hashtable();

	//DataBuffer stuff
	private RAFile mData;
	private RAFileInputStream mDataStream;

	/**
	 * Create input and output buffers, pull in passed in data, and
	 * call parseFile.
	 * 
	 * @param data
	 *            Input buffer from whatever stream
	 * @param fileToEdit
	 *            The file that holds the part data being edited
	 * @throws IOException
	 */
	public XmlContentTypesPart( InputStream data, RAFile fileToEdit ) throws IOException
	{
		mData = fileToEdit;
		mDataStream = new RAFileInputStream( fileToEdit );

		if ( data != null ) {	
			// The input is copied into the RAFile at offset 0. All later parsing and edits work on
			// that file.
			MemUtils.streamToFile( data, mData, 0 );
			parseFile();
		}
	}

	/**
	 * Read the XML data and populate the mDefaults and mOverrides hashtables
	 */
	private void parseFile() 
	{
		//searching for three different things:
		//"Default" elements, and "Override" elements, and finally remember
		//the end "Types" tag so we can write to before it
		
		mDataStream.setPosition( 0 );
		// The file is always scanned from 0. removeOverride scans again rather than keeping
		// offsets, because inserts and removes shift element positions.
		mTokenizer.initialize( mDataStream );
		
		while( mTokenizer.parseItem( mParsedItem ) ) 
		{
			// Only empty-element Default and Override forms inside Types are recorded. Elements
			// written with separate start and end tags are passed over.
			if ( mParsedItem.isStartElement( TYPES ) ) {
				while ( mTokenizer.parseItem( mParsedItem ) ) 
				{
					if ( mParsedItem.isEndElement( TYPES ) ) {
						//record the end tag of <Types> so that we can write in right before it
						mNewTypesGoHere = mParsedItem.startByte;
						break;
					}
					else if ( mParsedItem.isEmptyElement( DEFAULT ) ) {//add to defaults	
						int contentTypeAttrIndex = mParsedItem.getAttrIndex( CONTENT_TYPE );
						int extAttrIndex = mParsedItem.getAttrIndex( EXTENSION );
						if( contentTypeAttrIndex != -1 && extAttrIndex != -1 ) {
							// Keyed by extension. A later duplicate replaces the earlier entry in
							// the table.
							mDefaults.put( XmlUtils.getAttrValueString( mParsedItem, extAttrIndex ) , 
								           XmlUtils.getAttrValueString( mParsedItem, contentTypeAttrIndex ) );
						}
					}
					else if ( mParsedItem.isEmptyElement( OVERRIDE ) ) {
						int contentTypeAttrIndex = mParsedItem.getAttrIndex( CONTENT_TYPE );
						int partNameAttrIndex = mParsedItem.getAttrIndex( PART_NAME );
						if( contentTypeAttrIndex != -1 && partNameAttrIndex != -1 ) {
							// Keyed by PartName exactly as written. Lookups add a leading slash,
							// so only names stored with '/' can match.
							mOverrides.put( XmlUtils.getAttrValueString( mParsedItem, partNameAttrIndex ) , 
								            XmlUtils.getAttrValueString( mParsedItem, contentTypeAttrIndex ) );
						}
					}
				}
			}
		}
	}

	/**
	 * Given a part name ("/xl/workbook.xml"), return the
	 * content type ("application/xml")
	 * 
	 * @param partName
	 *            The path and filename of the part
	 * @return Content type string
	 */
	public String getContentType( String partName )
	{
		String contentType = null;
		String s = normalizeTarget( partName );
		
		// An override takes precedence over the extension default.
		if( mOverrides.containsKey( s ) ) {
			contentType = (String) mOverrides.get( s );
		}
		else {
			//get the extension
			int i = s.lastIndexOf( '.' );
			
			// "/xl/workbook.xml" yields "xml". A name ending in '.' or with no dot gets null.
			// Matching is case-sensitive.
			if ( i != -1 && i + 1 < s.length() )  {
				String extension = s.substring( i + 1 );
				//look up the content type in the default Hashtable
				if ( mDefaults.containsKey( extension ) ) {
					contentType = (String) mDefaults.get( extension );
				}
			}
		}
		
		return contentType;
	}
	
	/**
	 * Returns whether or not there is an override
	 * for this part.
	 * 
	 * @param partName
	 *         The part name you are interested in
	 * @return Whether or not there is an override
	 *         for this partname.
	 */
	public boolean isOverridden( String partName ) {	
		return mOverrides.containsKey( normalizeTarget( partName ) );
	}

	/**
	 * Add an override element to the Content Types part
	 * 
	 * @param partName
	 *            Path and filename in the zip
	 * @param contentType
	 *            Content Type of the file
	 */
	public void addOverride( String partName, String contentType ) 
	{		
		final DataBuffer buff = new DataBuffer();
		XmlGenerator generator = new XmlGenerator();
		String s = normalizeTarget( partName );

		// 4 is the empty element tag type
		generator.initialize( OVERRIDE, XmlTokenizer.Item.EMPTY_ELEMENT );
		generator.addOrUpdateAttribute( PART_NAME, XmlUtils.getUTF8BytesFromString( s ) );
		generator.addOrUpdateAttribute( CONTENT_TYPE, XmlUtils.getUTF8BytesFromString( contentType ) );
		
		generator.generateXml( buff, 0);
		
		//before the end of this starts the mNewTypesGoHere parsing should have been called so it should 
		//be non-negative
		if( mNewTypesGoHere > 0 ) {
			// The element goes right before </Types>. The offset then moves by the inserted length
			// so the next insert also lands before the end tag. Adding a part that already has an
			// override writes a second element, and the table keeps only the newest type.
			mData.insert( mNewTypesGoHere, buff.getArray(), buff.getArrayStart(), buff.getLength() );
			mNewTypesGoHere += buff.getLength();
			mOverrides.put( s, contentType );
		}
	}
	
	/**
	 * Removes the change of content type for the indicated part
	 * 
	 * @param partName
	 *         The name of the part to remove.
	 */
	public void removeOverride( String partName ) {
		String s = normalizeTarget( partName );
		
		if( mOverrides.containsKey( s ) ) {
			//this means we want to look for the delete location and delete it
			mDataStream.setPosition( 0 );
			mTokenizer.initialize( mDataStream );
			
			while( mTokenizer.parseItem( mParsedItem ) ) 
			{
				if ( mParsedItem.isStartElement( TYPES ) ) {
					while( mTokenizer.parseItem( mParsedItem ) ) 
					{
						if( mParsedItem.isEmptyElement( OVERRIDE ) ) {
							int partNameAttrIndex = mParsedItem.getAttrIndex( PART_NAME );
							if( partNameAttrIndex != -1 ) {
								//check and see if this has the right part name
								if( XmlUtils.getAttrValueString( mParsedItem, partNameAttrIndex ).equals( s ) )  {
									//we've found the appropriate part so remove it and break out
									int newLen = mParsedItem.endByte - mParsedItem.startByte;
									mData.remove( mParsedItem.startByte, newLen );
									mNewTypesGoHere -= newLen;
									break;
								}
							}
						}
					}
					break;//only one types element
				}
			}
			
			//remove it from the hashtable of overrides
			mOverrides.remove( s );
		}
	}

	
	/////////////////////////////////////////////////////////////
	// Private Methods
	/////////////////////////////////////////////////////////////
	
	/**
	 * This internal method will make sure that the target starts with 
	 * a slash so it will match what's in the CT stream.
	 * 
	 * @param s
	 *            The string
	 */
	private String normalizeTarget( String s ) 
	{
		String retVal = s;

		// "xl/a.xml" becomes "/xl/a.xml", and an empty name becomes "/".
		if( s.length() == 0 || s.charAt( 0 ) != '/' ) {
			retVal = "/" + s;
		}
		
		return retVal;
	}
}
