package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An MS Office XML part that contains relationships.
 * 
 * Example:
 * 
 * <a:r:Relationships xmlns...> <a:Relationship Id="rId1"
 * Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"
 * Target="../media/image1.gif">
 * </a:Relationship>
 * </a:r:Relationships>
 * 
 */
public class XmlRelationshipPart
{
	protected XmlTokenizer mTokenizer; // tokenizer
	protected XmlTokenizer.Item mParsedItem; // reusable parsed item
	protected static final byte[] RELATIONSHIPS = { 'R', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p', 's' }; // "Relationships"
	protected static final byte[] RELATIONSHIP = { 'R', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p' }; // "Relationship"
	protected static final byte[] ID = { 'I', 'd' }; // "Id"
	protected static final byte[] TYPE = { 'T', 'y', 'p', 'e' }; // "Type"
	protected static final byte[] TARGET = { 'T', 'a', 'r', 'g', 'e', 't' }; // "Target"
	protected static final byte[] R_ID_PREFIX = { 'r', 'I', 'd' };
	protected static final byte[] TARGET_MODE = { 'T', 'a', 'r', 'g', 'e', 't', 'M', 'o', 'd', 'e' };
	protected static final byte[] EXTERNAL = { 'E', 'x', 't', 'e', 'r', 'n', 'a', 'l' };

	protected Vector mRelationships; // collection of relationships
	protected Hashtable mRelationshipMap; // map one-to-one
	protected String mBasePath; // base path to this part in the package
	protected RAFile mData; // XML data
	protected RAFileInputStream mDataStream;
	/**
	 * Offset of the closing Relationships tag, so new entries land inside the root element. It
	 * stays 0 when the part was created without data. addRelationship and removeRelationship keep
	 * it in step with the bytes they insert or remove.
	 */
	protected int mNewRelsGoHere; // byte position where we add more relationships

	/**
	 * Creates the part, copying the given data (if any) into the file to edit
	 * and parsing its relationships.
	 */
	public XmlRelationshipPart(InputStream data, String basePath, RAFile fileToEdit) throws IOException
	{
		mTokenizer = new XmlTokenizer();
		mParsedItem = new XmlTokenizer.Item();
		mRelationships = new Vector();
		mRelationshipMap = new Hashtable();
		mBasePath = basePath;
		mData = fileToEdit;
		mDataStream = new RAFileInputStream(mData);
		if (data != null)
		{
			MemUtils.streamToFile(data, fileToEdit, 0);
			parseRelationshipPart();
		}
	}

	/**
	 * Parse the relationship part.
	 */
	protected void parseRelationshipPart()
	{
		mDataStream.setPosition(0);
		mTokenizer.initialize(mDataStream);
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(RELATIONSHIPS))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(RELATIONSHIPS))
					{
						// The start of the end tag is the insertion point, so later additions go
						// after every existing Relationship.
						mNewRelsGoHere = mParsedItem.startByte;
						break;
					}
					else if (mParsedItem.isEmptyElement(RELATIONSHIP))
					{
						int idIndex = mParsedItem.getAttrIndex(ID);
						int typeIndex = mParsedItem.getAttrIndex(TYPE);
						int targetIndex = mParsedItem.getAttrIndex(TARGET);
						int targetModeIndex = mParsedItem.getAttrIndex(TARGET_MODE);

						// Entries lacking any of Id, Type or Target are skipped and never reach
						// the list or the map.
						if (idIndex != -1 && typeIndex != -1 && targetIndex != -1)
						{
							Relationship newRel = new Relationship();
							newRel.id = XmlUtils.getAttrValueBytes(mParsedItem, idIndex);
							newRel.type = XmlUtils.getAttrValueBytes(mParsedItem, typeIndex);
							newRel.target = XmlUtils.getAttrValueString(mParsedItem, targetIndex);

							// Only TargetMode="External" marks a target as external; any other
							// value leaves it internal.
							if (targetModeIndex != -1 && mParsedItem.isAttrValue(targetModeIndex, EXTERNAL))
								newRel.targetMode = true;

							mRelationships.addElement(newRel);
							mRelationshipMap.put(new String(newRel.id), newRel);
						}
					}
				}
			}
			else if (mParsedItem.isEmptyElement(RELATIONSHIPS))
			{
				// A self-closed root is split into a start and an end tag, and new entries go
				// between them.
				DataBuffer endTag = new DataBuffer();
				XmlUtils.insertEndElement(RELATIONSHIPS, endTag, 0);
				mNewRelsGoHere = mParsedItem.endByte - 1;
				mData.remove(mNewRelsGoHere - 1, 1); // the '/' of "/>"
				mData.insert(mNewRelsGoHere, endTag.getArray(), endTag.getArrayStart(), endTag.getLength());
				break;
			}
		}
	}

	/**
	 * Get relationship path given a relationship id. Contains path given a
	 * relationship id and prepends the base path if caller so desires
	 */
	public String getRelationshipPathById(byte[] id, boolean prependBasePath)
	{
		String target = getRelTargetById(id);

		if (target != null)
		{
			// The base path is joined first and then resolved, so a target such as ../media/a.gif
			// can step out of the base folder. A target starting with '/' is from the package root.
			return prependBasePath ? resolveRelativePath(target.startsWith("/") ? target.substring(1) : mBasePath + target) : resolveRelativePath(target);
		}
		return null;
	}

	/**
	 * Get relationship path given a relationship type. Contains path given a
	 * relationship type and prepends the base path if caller so desires
	 */
	public String getRelationshipPathByType(byte[] type, boolean prependBasePath)
	{
		String target = getRelTargetByType(type);

		if (target != null)
		{
			return prependBasePath ? resolveRelativePath(target.startsWith("/") ? target.substring(1) : mBasePath + target) : resolveRelativePath(target);
		}
		return null;
	}

	/**
	 * Get relationship id given a relationship path.
	 */
	public byte[] getRelationshipIdByPath(String target)
	{
		byte[] id = null;
		int i = findRelationshipByPath(createRelativePath(target));
		if (i != -1)
			id = Arrays.copy(((Relationship) (mRelationships.elementAt(i))).id);
		return id;
	}

	/**
	 * Checks whether the relationship specified by the @param index is external
	 * or not
	 */
	public boolean isRelationshipExternal(int index)
	{
		return ((Relationship) (mRelationships.elementAt(index))).targetMode;
	}

	/**
	 * Adds a relationship to this part
	 * 
	 */
	public byte[] addRelationship(byte[] type, String target, boolean removeBasePath)
	{
		XmlGenerator gen = new XmlGenerator();
		byte[] rId = null;
		byte[] maxId = { '0' };

		if (removeBasePath)
			target = createRelativePath(target);

		gen.initialize(RELATIONSHIP, XmlTokenizer.Item.EMPTY_ELEMENT);

		// Find the highest r:Id value
		for (int i = 0; i < mRelationships.size(); i++)
		{
			byte[] id = ((Relationship) (mRelationships.elementAt(i))).id;
			if (id.length > 3)
			{
				if (Arrays.equals(id, 0, R_ID_PREFIX, 0, R_ID_PREFIX.length))
				{
					if (XmlUtils.isIntValGreaterThan(maxId, id, R_ID_PREFIX.length, (id.length - R_ID_PREFIX.length)))
					{
						maxId = Arrays.copy(id, R_ID_PREFIX.length, (id.length - R_ID_PREFIX.length)); // remove
																														// 'rId'
																														// from
																														// start
					}
				}
			}
		}

		maxId = XmlUtils.incrementIntString(maxId); // increment by 1

		rId = new byte[R_ID_PREFIX.length + maxId.length]; // add on 'rId'
															// back to start
		System.arraycopy(R_ID_PREFIX, 0, rId, 0, R_ID_PREFIX.length);
		System.arraycopy(maxId, 0, rId, R_ID_PREFIX.length, maxId.length);

		gen.addOrUpdateAttribute(ID, rId);
		gen.addOrUpdateAttribute(TYPE, type);
		gen.addOrUpdateAttribute(TARGET, XmlUtils.getUTF8BytesFromString(target));

		DataBuffer buff = new DataBuffer();
		gen.generateXml(buff, 0);
		// The new element is written just before the closing tag, and the insertion point moves
		// past it so the next addition follows this one.
		mData.insert(mNewRelsGoHere, buff.getArray(), buff.getArrayStart(), buff.getLength());
		mNewRelsGoHere += buff.getLength();

		// add to internal relationship list
		Relationship newRel = new Relationship();
		newRel.id = rId;
		newRel.type = type;
		// targetMode stays false, so added relationships always count as internal.
		newRel.target = target;
		mRelationships.addElement(newRel);
		mRelationshipMap.put(new String(newRel.id), newRel);

		return rId;
	}

	/**
	 * Remove a relationship from this part given it's type.
	 */
	public boolean removeRelationshipByType(byte[] type)
	{
		int i;
		for (i = 0; i < mRelationships.size(); i++)
		{
			Relationship item = (Relationship) (mRelationships.elementAt(i));
			// Only the first relationship with this type is removed.
			if (Arrays.equals(type, item.type))
				break;
		}
		return i < mRelationships.size() ? removeRelationship(i) : false;
	}

	/**
	 * Remove a relationship from this part given it's path.
	 */
	public boolean removeRelationshipByPath(String target)
	{
		target = createRelativePath(target);
		int i = findRelationshipByPath(target);
		return i != -1 ? removeRelationship(i) : false;
	}

	/**
	 * Remove a relationship from the XML part given the index
	 * 
	 */
	protected boolean removeRelationship(int index)
	{
		boolean removed = false;
		int fileOffset = 0;
		int numBytes = 0;
		int count = 0;

		mDataStream.setPosition(0);
		mTokenizer.initialize(mDataStream);
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(RELATIONSHIPS))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEmptyElement(RELATIONSHIP) && mParsedItem.getAttrIndex(ID) != -1
							&& mParsedItem.getAttrIndex(TYPE) != -1 && mParsedItem.getAttrIndex(TARGET) != -1)
					{
						// The index counts, in file order, the empty Relationship elements that
						// have Id, Type and Target. It matches the position in mRelationships.
						if (count++ == index)
						{
							fileOffset = mParsedItem.startByte;
							numBytes = mParsedItem.endByte - fileOffset;
							break;
						}
					}
					else if (mParsedItem.isEndElement(RELATIONSHIPS))
					{
						break;
					}
				}
				break;
			}
		}

		// remove the bytes
		if (numBytes > 0)
		{
			mData.remove(fileOffset, numBytes);
			mDataStream.setPosition(0);
			// The removed element lies before the closing tag, so the insertion point shifts back
			// by its length.
			mNewRelsGoHere -= numBytes;
			Relationship rem = (Relationship) (mRelationships.elementAt(index));
			mRelationships.removeElementAt(index);
			mRelationshipMap.remove(new String(rem.id));
			removed = true;
		}
		return removed;
	}

	/**
	 * Get the relationship target associated with the relationship id.
	 */
	protected String getRelTargetById(byte[] id)
	{
		String target = null;
		Relationship item = (Relationship) (mRelationshipMap.get(new String(id)));
		if (item != null)
			target = item.target;
		return target;
	}

	/**
	 * Get the relationship target associated with the relationship type.
	 */
	protected String getRelTargetByType(byte[] type)
	{
		String target = null;
		for (int i = 0; i < mRelationships.size(); i++)
		{
			Relationship item = (Relationship) (mRelationships.elementAt(i));
			if (Arrays.equals(type, item.type))
			{
				target = item.target;
				break;
			}
		}
		return target;
	}

	/**
	 * Find Relationship by path (the path must be in the normalized form).
	 * 
	 * @param target
	 *            the path to find.
	 * @return the index of Relationship if found, otherwise -1.
	 */
	private int findRelationshipByPath(String target)
	{
		int i;
		for (i = 0; i < mRelationships.size(); i++)
		{
			Relationship item = (Relationship) (mRelationships.elementAt(i));
			// A target may also be written from the package root, as /xl/worksheets/sheet1.xml.
			if (item.target.equals(target) || item.target.equals(resolveRelativePath("/" + mBasePath + target)))
				break;
		}
		return i < mRelationships.size() ? i : -1;
	}

	/**
	 * Resolve relative .. references
	 * 
	 * @param path
	 *            the path to resolve.
	 * @return the resolved path.
	 */
	protected String resolveRelativePath(String path)
	{
		// Only "/../" preceded by a folder is collapsed. For example, /xf/ppp/foo/../pic.jpg
		// becomes /xf/ppp/pic.jpg. A leading "../" with no slash before it is left as it is.
		int backwardsRef = path.indexOf("/../");
		while (backwardsRef != -1)
		{
			int prevFolderStart = path.lastIndexOf('/', backwardsRef - 1) + 1;
			path = path.substring(0, prevFolderStart) + (path.substring(backwardsRef + 4));
			backwardsRef = path.indexOf("/../");
		}
		return path;
	}

	/**
	 * Create a normalized relative path given an absolute package target. For
	 * example, base path /xf/ppp/foo/bar/xyz.foo and target path
	 * /xf/ppp/pic.jpg give ../../pic.jpg
	 * 
	 * @param absPath
	 *            absolute target path
	 * @return the normalized relative path
	 */
	protected String createRelativePath(String absPath)
	{
		int i;
		// The comparison stops at the shorter string. Only a '/' that lies inside the shared
		// prefix counts as common.
		int commonLen = Math.min(mBasePath.length(), absPath.length());
		int commonSlashPos = -1; // -1 indicates no path is common at all.
		for (i = 0; i < commonLen; i++)
		{
			if (absPath.charAt(i) != mBasePath.charAt(i)) // find common prefix
			{
				break;
			}
			if (absPath.charAt(i) == '/') // find the last common '/'
			{
				commonSlashPos = i;
			}
		}

		// count number of '..'
		int slashPos = mBasePath.indexOf('/', commonSlashPos + 1);
		int backCount = 0;
		while (slashPos != -1)
		{
			backCount++;
			slashPos = mBasePath.indexOf('/', slashPos + 1);
		}

		// Create relative path
		String relPath = absPath.substring(commonSlashPos + 1);
		for (i = 0; i < backCount; i++)
			relPath = "../" + relPath;

		return relPath;
	}

	protected static class Relationship
	{
		public byte id[];
		/**
		 * Targets are compared with String.equals, so lookups by path need the same relative form
		 * that createRelativePath produces.
		 */
		public String target; // relationship target contains a string, not
								// binary text (we need string ops)
		public byte type[];
		public boolean targetMode;

		// constructor
		public Relationship()
		{
			targetMode = false;
		}
	}
}
