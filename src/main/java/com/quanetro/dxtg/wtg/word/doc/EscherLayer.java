package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

/**
 * Class which represents the Escher drawing layer in a Word document
 * <br>
 * This class is able to parse a buffer of Escher data and write it back
 * out.  It provides access to certain types of information contained in
 * the Escher data.
 */
class EscherLayer
{
    // Masks and bit shift counts for records
    private final static int FBH_FBT_MASK = 0xFFFF0000;
    private final static int FBH_FBT_SHIFT = 16;
    /**
     * The signed shift copies the sign bit into the high bits, so the result is ANDed with 0xFFFF
     * afterwards. For example, 0xF0040000 >> 16 gives 0xFFFFF004, and masking leaves 0xF004.
     */
    private final static int FBH_FBT_SIGN_MASK = 0xFFFF;
    /**
     * Bits 4-15 hold the instance value. For an OPT record this is the property count: a header of
     * 0xF00B0033 gives (0x0033 & 0xFFF0) >> 4 = 3.
     */
    private final static int FBH_INST_MASK = 0x0000FFF0;
    private final static int FBH_INST_SHIFT = 4;
    private final static int FBH_VER_MASK = 0x0000000F;
    private final static int FBH_VER_SHIFT = 0;

    // Escher constants
    private final static int MSOFBT_DGG_CONTAINER = 0xF000;
    private final static int MSOFBT_BSTORE_CONTAINER = 0xF001;
    private final static int MSOFBT_DG_CONTAINER = 0xF002;
    private final static int MSOFBT_SPGR_CONTAINER = 0xF003;
    private final static int MSOFBT_SP_CONTAINER = 0xF004;
    private final static int MSOFBT_SOLVER_CONTAINER = 0xF005;
    private final static int MSOFBT_BSE = 0xF007;
    private final static int MSOFBT_SP = 0xF00A;
    private final static int MSOFBT_OPT = 0xF00B;
    private final static int MSOFBT_CLIENT_TEXTBOX = 0xF00D;
    private final static int MSOFBT_CLIENT_ANCHOR = 0xF010;
    private final static int MSO_TXFL = 0x0088;
    /**
     * This is how many bytes skipToInlineGraphic steps over after a BSE header to reach the
     * picture data.
     */
    private final static int WD_FBSE_SIZE = 36;

    // Shape types reported for the shapes in this layer
    static final int SHAPE_OTHER                = 0x00;
    static final int SHAPE_TEXTBOX              = 0x01;
    static final int SHAPE_GRAPHIC              = 0x02;

    // This data references all the escher data in the document.  We keep a
    // copy of it so that it can be saved back unchanged.
    private DataBuffer mData;

    // These vectors hold references to the shapes that might be downloaded.
    private IntVector mAPOGraphicOffsets = new IntVector();
    /**
     * These four vectors run in parallel. parseSpContainer appends one element to each per shape,
     * so index i describes the same shape in all of them. mShapeData holds a textbox ID, a 1-based
     * graphic index, or 0.
     */
    private IntVector mShapeIDs = new IntVector();
    private IntVector mShapeTypes = new IntVector();
    private IntVector mShapeData = new IntVector();
    private IntVector mShapeTextFlow = new IntVector();	

    // These parameters are used to access Word data structures
    private Fib mFib;	

    /**
     * Constructor
     */
    EscherLayer(Fib fib)
    {
	mFib = fib;
    }

    //------------------------------------------------------------------------------------------
    // These methods operate on the Escher layer as a whole.
    //------------------------------------------------------------------------------------------

    /**
     * This method copies and parses the escher data
     */
    void load(DataBuffer parseData) throws EOFException
    {
	mData = new DataBuffer(false);
	mData.write(parseData.getArray(), parseData.getArrayStart(), parseData.getLength());

	// parseEscherLayer catches every Throwable, so corrupt data leaves the shape lists partly
	// filled instead of failing the load. save still writes the copied bytes unchanged.
	parseEscherLayer();
    }

    /**
     * This method finalizes the data in this Escher layer
     */
    void finalizeThis()
    {
	// Update the Fib with the correct data length
	if (mData != null)
	    mFib.setDataLength(Fib.DGG_INFO, mData.getLength());
    }

    /**
     * mData is created by load, so save must come after it.
     */
    void save(DataBuffer saveData)
    {
	// Write the Escher data to the buffer
	saveData.write(mData.getArray(), mData.getArrayStart(), mData.getLength());
    }

    //------------------------------------------------------------------------------------------
    // These methods are used to query the Escher layer about shape content.
    //------------------------------------------------------------------------------------------

    /**
     * Get the type of shape which is identified with the provided shape ID.  If
     * this layer does not represent the shape ID, then SHAPE_OTHER is returned
     *
     * @param shapeID the ID of the shape object
     */
    int getShapeType(int shapeID)
    {
	int shapeType = SHAPE_OTHER;
	// indexOf returns the first match, so a repeated shape ID resolves to its earliest entry.
	int shapeIndex = mShapeIDs.indexOf(shapeID);

	// If we found the shape, update the type
	if (shapeIndex != -1)
	    shapeType = mShapeTypes.elementAt(shapeIndex);

	return shapeType;
    }

    /**
     * Get offset of the graphic associated with the given shape ID
     *
     * @param shapeID the ID of the shape object
     * @exception WordToGoException if this shape ID is not associated with a
     * graphic
     */
    int getGraphicOffset(int shapeID)
    {
	int shapeIndex = mShapeIDs.indexOf(shapeID);

	if (shapeIndex == -1)
	    throw new WordToGoException(WordToGoErrors.MISSING_GRAPHIC_SHAPE_ID);
	
	// If this shape does not represent a graphic, we cannot download
	if (mShapeTypes.elementAt(shapeIndex) != SHAPE_GRAPHIC)
	    throw new WordToGoException(WordToGoErrors.INVALID_GRAPHIC_SHAPE_ID);

	// Get the graphic index and use it to retrieve the offset
	int graphicIndex = mShapeData.elementAt(shapeIndex);
	// Graphic indexes are 1-based: index 1 reads the offset from the first BSE record parsed.
	return mAPOGraphicOffsets.elementAt(graphicIndex - 1);	
    }

    /**
     * Get the textbox ID associated with the given shape ID
     *
     * @param shapeID the ID of the shape object
     * @exception WordToGoException if this shape ID is not associated with a
     * textbox
     */
    int getTextboxID(int shapeID)
    {
	int shapeIndex = mShapeIDs.indexOf(shapeID);

	if (shapeIndex == -1)
	    throw new WordToGoException(WordToGoErrors.MISSING_TEXTBOX_SHAPE_ID);
	
	// If this shape does not represent a textbox, we cannot download
	if (mShapeTypes.elementAt(shapeIndex) != SHAPE_TEXTBOX)
	    throw new WordToGoException(WordToGoErrors.INVALID_TEXTBOX_SHAPE_ID);

	// Return the textbox ID
	return mShapeData.elementAt(shapeIndex);
    }

    /**
     * Get the text flow for the shape
     * 
     * @param shapeID the ID of the shape object
     */
    int getShapeTextFlow(int shapeID) {
    	int shapeIndex = mShapeIDs.indexOf(shapeID);
    	
    	// Unknown shapes report 0, the same value stored for a shape with no text-flow property.
    	if (shapeIndex < 0)
    		return 0;
    	
    	return mShapeTextFlow.elementAt(shapeIndex);
    }

    //------------------------------------------------------------------------------------------
    // These methods load Escher data into this layer
    //------------------------------------------------------------------------------------------

    /**
     * This method will skip through the ESCHER layer looking for a SPContainer
     * that contains a BSE record (BLIP store entry).  It will skip to that BSE
     * record and then to the end of the BSE record.
     *
     * @param file the file we are parsing
     * @param streamNumber the stream to read from
     * @param filePosition the place in the stream where escher data starts
     * @param endFilePosition the place in the stream where escher data ends
     * @return the length of the data before the inline image is reached, or -1
     * if no image can be found
     */
    static int skipToInlineGraphic(OLEFile file, int streamNumber, int filePosition,
                                   int endFilePosition)
    {
        // Keep a reference to the original position so we can return the
        // delta in file position
        int origPosition = filePosition;
        // Only the 8-byte record header is ever read into this buffer. Record bodies are passed
        // over by advancing filePosition.
        DataBuffer fileData = new DataBuffer(false);
        boolean foundSPContainer = false;
        boolean foundGraphic = false;

        // An exception can only occur before foundGraphic is set, so any read failure yields -1.
        try
        {
            // Set the size for our buffer
            fileData.setLength(8);

            // Parse until we find a SPContainer and then find the inline
            // image record.
            while (!foundGraphic && filePosition < endFilePosition)
            {
                // Read the record header
                filePosition += file.readStream(streamNumber, filePosition, fileData.getArray(),
                                                fileData.getArrayStart(), 8);

                // Read the header from the start of the buffer
                fileData.setPosition(0);
                // The first header word packs the type, instance and version. The second word is
                // the body length.
                int attrib = fileData.readInt();

                // Get some useful data from this header
                int type = (attrib & FBH_FBT_MASK) >> FBH_FBT_SHIFT & 0xFFFF;
                int len = fileData.readInt();

                // Trap the types we care about
                switch (type)
                {
                // A BSE counts only after an SP container header has been seen. BSE records met
                // earlier are skipped by their length.
                case MSOFBT_BSE:
                    if (foundSPContainer)
                    {
                        // Skip through the BLIP store entry to the picture
                        // data and return where we are.
                        filePosition += WD_FBSE_SIZE;
                        // filePosition is now 8 + WD_FBSE_SIZE bytes past the BSE start. For
                        // example, a BSE beginning 40 bytes in gives a result of 84.
                        foundGraphic = true;
                    }
                    break;

                case MSOFBT_SP_CONTAINER:
                    foundSPContainer = true;
                    break;
                }

                // If we did not find the end of the data (or the graphic)
                // then skip the data
                if (!foundGraphic)
                    filePosition += len;
            }
        }
        catch (Exception e)
        {
            // We don't care about this exception being reported
        }

        // Return the delta we advanced into the stream by, or -1 if no graphic
        // was found.
        return foundGraphic ? filePosition - origPosition : -1;
    }

    /**
     * This method will parse the Escher layer data and collect the shape
     * and graphic information from its drawing containers.
     */
    private void parseEscherLayer()
    {
        // Any Throwable ends parsing silently, keeping the shapes and graphic offsets gathered so
        // far.
        try {
	    int shapeLen;
	    int dataEnd = mData.getLength();
	    int shapeType;

	    // Start at index 0
	    mData.setPosition(0);

	    // We must go through both containers 
	    while (mData.getPosition() < dataEnd)
            {
                // Get some useful data from this header
                int attrib = mData.readInt();
                shapeType = (attrib & FBH_FBT_MASK) >> FBH_FBT_SHIFT & 0xFFFF;
                shapeLen = mData.readInt();

                // Escher record types start at 0xF000, so a smaller value means this header was
                // read from the wrong place.
                if (shapeType < 0xF000)
                {
                    // Something went wrong while parsing and any subsequent
                    // escher shapes would be skipped.  This can happen if the
                    // length value parsed above is larger than it should be
                    // (probably corrupt data).  Without this, the
                    // MSOFBT_DG_CONTAINER and MSOFBT_DGG_CONTAINER would
                    // never be found, which would result in a loss of
                    // textbox content.

                    // Back up to the beginning of the regression record
                    mData.setPosition(mData.getPosition() - 7);

                    // Parse out the type and length of the record we're
                    // currently at.
                    attrib = mData.readInt();
                    // Before backing up 7 bytes the position stood 8 bytes past the rejected
                    // header, so this re-read starts one byte after it.
                    shapeType = (attrib & FBH_FBT_MASK) >> FBH_FBT_SHIFT & 0xFFFF;
                    shapeLen = mData.readInt();
                }

                // Handle the top-level containers and skip the rest
		switch (shapeType)
                {
		// Only these two top-level containers are entered. Every other record is skipped by its
		// length.
		case MSOFBT_DGG_CONTAINER:
		    parseDggContainer(shapeLen);
		    break;
                    
		case MSOFBT_DG_CONTAINER:
		    parseDgContainer(shapeLen);
		    break;
                    
                default:
                    mData.skipBytes(shapeLen);
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            // We don't care about this exception being reported
        }
    }

    /**
     * This method parses the DggContainer. The BStoreContainers inside it
     * are entered, and each BSE record within them gives the offset of a
     * graphic. These offsets constitute our APO graphic entries. All other
     * records are skipped.
     */
    private void parseDggContainer(int containerLen)
    throws EOFException
    {
	// dataEnd is absolute: the container body runs containerLen bytes from the current position.
	int dataEnd = mData.getPosition() + containerLen;

	for (; mData.getPosition() < dataEnd;)  // Increment within loop
 	{
            // Check this shape to see what data is held
            int attrib = mData.readInt();
            int shapeType = (attrib & FBH_FBT_MASK) >> FBH_FBT_SHIFT & 0xFFFF;
            int shapeLen = mData.readInt();
            
            switch (shapeType)
            {
            // The body is not skipped here, so the BSE records inside the BStore container are
            // read by this same loop.
            case MSOFBT_BSTORE_CONTAINER:
                break;
                
            // The offset sits at byte 28 of the body. The final skip subtracts the 32 bytes
            // consumed, so a shapeLen of 36 skips 4 more. BSE order defines the 1-based graphic
            // indexes.
            case MSOFBT_BSE:
                // Position at the start of the record data
                int startPosition = mData.getPosition();
                
                // Skip to the offset
                mData.skipBytes(28);
                
                // Get the offset value
                int offset = mData.readInt();
                
                // Store the offset
                mAPOGraphicOffsets.addElement(offset);
                
                // Skip until we're at the end of the data
                mData.skipBytes(shapeLen - (mData.getPosition() - startPosition));
                break;
                
            default:
                // Skip unnecessary records
                mData.skipBytes(shapeLen);
                break;
            }
 	}
    }

    /**
     * This method will parse through the DgContainer. It will get the
     * SpgrContainer and pass it to another method for handling. All other
     * records are skipped.
     */
    private void parseDgContainer(int containerLen) throws EOFException {
 	int dataEnd = mData.getPosition() + containerLen;
  
 	// Scan through the buffer until all records have been parsed
 	while (mData.getPosition() < dataEnd)
 	{
            // Check this shape to see what data is held
            int attrib = mData.readInt();
            int shapeType = (attrib & FBH_FBT_MASK) >> FBH_FBT_SHIFT & 0xFFFF;
            int shapeLen = mData.readInt();
            
            switch (shapeType) {
            // Only group containers are descended into. Any other record directly under the DG
            // container, including an SP container, is skipped and not recorded.
            case MSOFBT_SPGR_CONTAINER:
                // Handle the group container
                parseSpgrContainer(shapeLen);
                break;
                
            default:
                // Just skip the shape
                mData.skipBytes(shapeLen);
                break;
            }
 	}
    }
    
    /**
     * This method parses a spgr container, which is a group shape
     * inside a group of shapes, i.e., nested containers.  A good example
     * is is all the boxes and text that you see on a preprinted envelope.
     * Each of the boxes and the text are separate escher objects, and the
     * entire group is also an object.  If the group holds exactly one
     * textbox, the group becomes that textbox; otherwise, if it holds a
     * graphic, it becomes the first graphic found.
     */
    private void parseSpgrContainer(int containerLen) throws EOFException {
 	int dataEnd = mData.getPosition() + containerLen;
 	int type;
 	int len;
 	int attrib;
 	int textBoxID = -1;
    int numTextBoxes = 0;
    int graphicIndex = -1;
    int groupShapeIndex;
    
    // Scan through the buffer until all records have been parsed
    groupShapeIndex = mShapeIDs.size();
    while (mData.getPosition() < dataEnd)
    {
            // Check this shape to see what data is held
            attrib = mData.readInt();
            type = (attrib & FBH_FBT_MASK) >> FBH_FBT_SHIFT & 0xFFFF;
            len = mData.readInt();
            
            switch (type) {
            case MSOFBT_SPGR_CONTAINER:
                // Handle the group container
                parseSpgrContainer(len);
                break;
                
            case MSOFBT_SP_CONTAINER:
                // Handle the shape container
                parseSpContainer(len);
                
                // Save the type and data based on the last shape parsed
                if (mShapeTypes.lastElement() == SHAPE_TEXTBOX)
                {
                    // lastElement is the entry parseSpContainer just appended for this child
                    // shape.
                    numTextBoxes ++;
                    // With several textboxes the last ID is kept, but it is used only when the
                    // count is exactly one.
                    textBoxID = mShapeData.lastElement();
                } else if (mShapeTypes.lastElement() == SHAPE_GRAPHIC)
                {
                    // Only the first graphic in the group is kept.
                    if (graphicIndex == -1)
                        graphicIndex = mShapeData.lastElement();
                }
                break;
                
            default:
                // Skip these shapes
                mData.skipBytes(len);
                break;
            }
 	}
 	
 	// Now determine if the entire group is a type
 	if (numTextBoxes == 1)
    {
            // Set the type and textbox ID to those of the single
            // textbox found within the group
            mShapeTypes.setElementAt(
                                     SHAPE_TEXTBOX, groupShapeIndex);
            mShapeData.setElementAt(textBoxID, groupShapeIndex);
    } else if (graphicIndex != -1)
    {
            // This is reached only when the group does not hold exactly one textbox.
            mShapeTypes.setElementAt(SHAPE_GRAPHIC,
                                     groupShapeIndex);
            mShapeData.setElementAt(graphicIndex, groupShapeIndex);
    }
    }
    
    /**
     * This method will parse through an SPContainer (a shape container).
     * Two interesting types of shapes are those with graphic data, and those
     * with textbox data. Every shape is recorded in our shape data vectors,
     * along with its type and the data for that type.
     */
    private void parseSpContainer(int containerLen) throws EOFException {
 	int dataEnd = mData.getPosition() + containerLen;
 	// A shape with no SP record is stored with ID -1.
 	int shapeID = -1;
 	int graphicIndex = -1;
 	int type;
 	int len;
        int attrib;
 	int opIndex;
        int opComplex;
        int opPID;
        int opValue;
        boolean isTextBox = false;
        int textFlow = 0;
        
        // Parse through the buffer until all records have been parsed
        try {
            // An EOF stops parsing, and the finally block moves to dataEnd. The caller therefore
            // resumes at the next header even if a record length inside was wrong.
            while (mData.getPosition() < dataEnd) {
                // Check this shape to see what data is held
 		attrib = mData.readInt();
 		type = (attrib & FBH_FBT_MASK) >> FBH_FBT_SHIFT & 0xFFFF;
 		len = mData.readInt();

                // Handle interesting data differently
 		switch (type) {
 		case MSOFBT_SP: // SP record
 			// The shape ID is the first 4 bytes of the SP body.
 			shapeID = mData.readInt();
 			
 			// Skip past the rest
 			mData.skipBytes(len - 4);
 			break;
                       
 		// Each fixed property entry is 6 bytes, a 2-byte PID plus a 4-byte value. Three properties
 		// therefore use 18 bytes before any complex data.
 		case MSOFBT_OPT:
                    // Get the initial data position
 			opIndex = mData.getPosition();
 			
 			// Loop through the properties
 			for (int propCount = 0; propCount < ((attrib & FBH_INST_MASK) >> 
 					FBH_INST_SHIFT); propCount++) {
                            
                            // Read the PID and property value
                            opPID = mData.readUnsignedShort();
                            // The PID is read unsigned so the 0xC000 test sees the full 16 bits. A
                            // later BLIP property overwrites an earlier graphic index.
                            opValue = mData.readInt();
                            
                            // Get the complex and BLIP ID bits of the PID
                            opComplex = opPID & 0xC000;
                            
                            // This is an inline graphic.  Get the graphic index so
                            // we can get its offset.
                            if (opComplex == 0x4000)
                                graphicIndex = opValue;
                                else if (opPID == MSO_TXFL)
                                    textFlow = opValue;
                            }
 			
 			// Skip past the property data to the end of the data
 			mData.setPosition(opIndex + len);
 			// Positioning from opIndex + len also skips any complex property data after the fixed
 			// entries.
 			break;
                        
 		case MSOFBT_CLIENT_TEXTBOX: // Client Textbox
 			// We don't want to bother parsing this record so set our
 			// shape type to textbox.
 			isTextBox = true;
 			
 			// Skip past the rest
 			mData.skipBytes(len);
 			break;
                       
 		default: // Skip all other records
 			mData.skipBytes(len);
 			break;
                       }
            }
        } catch (EOFException e) {
            // Eof - fall through to finally
        } finally {
  	// If we did not stop parsing in the right place, skip over this
 	// shape
 	if (mData.getPosition() != dataEnd)
 		mData.setPosition(dataEnd);
        }
        
        // Store the shape ID regardless of type
        mShapeIDs.addElement(shapeID);
        
        // Store the text flow for the shape
        mShapeTextFlow.addElement(textFlow);
        
        // For those shapes we must download, we must store other information
        if (isTextBox)
        {
            // A textbox wins over a graphic when a shape has both. A textbox's data is its own
            // shape ID.
            mShapeTypes.addElement(SHAPE_TEXTBOX);
 			mShapeData.addElement(shapeID);
        } else if (graphicIndex != -1)
        {
            mShapeTypes.addElement(SHAPE_GRAPHIC);
            mShapeData.addElement(graphicIndex);
        } else 
        {
            // Every branch adds exactly one element to each vector, keeping them index-aligned
            // with mShapeIDs.
            mShapeTypes.addElement(SHAPE_OTHER);
            mShapeData.addElement(0);
        }
    }
}
