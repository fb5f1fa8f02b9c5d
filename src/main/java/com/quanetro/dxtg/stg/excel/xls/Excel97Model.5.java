package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Axis;
import com.quanetro.dxtg.common.drawing.charts.CategoryAxis;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.Legend;
import com.quanetro.dxtg.common.drawing.charts.ValueAxis;
import com.quanetro.dxtg.common.drawing.charts.types.LineSeries;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;

import java.io.IOException;
import java.util.Vector;

public class Excel97Model
    implements ExcelModel, ExcelConstants
{
    private XLSInputBuffer    mXLSInputBuffer = new XLSInputBuffer();
    private XLSFileMap        mXLSFileMap = new XLSFileMap();

    /**
     * Reads the records of the axis block into chart.axes. Record types listed at the top are
     * skipped. The first record of any other type ends the block and is rewound for the caller.
     */
    private void parseAxisInfo( StatusUpdater updater, DDataBuffer recBuffer,
                                Chart chart, int chartType )
        throws IOException
    {

        boolean setValueAxisBetweenTrue = false;
        int axesType = 0; int curAxisLineID = 0;
        Vector axes = new Vector();
        Axis curAxis = null;

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                // records that carry nothing for the axes
                case 2128:
                case 2130:
                case 2131:
                case 2134:
                case 2204:
                case 2205:
                case 2206:
                case 2212:
                case 2213:
                case 2215:
                case 4130:
                case 4134:
                case 4147:
                case 4148:
                case 4161:
                case 4175:
                case 4194:
                {
                    break;
                }

                case 4103:  // line format
                {
                    if( curAxis != null ) {
                        int rgb = recBuffer.readInt();
                        // Swaps the low and high bytes and drops the top byte, so 0x00112233
                        // becomes 0x00332211 and 0x7F112233 also becomes 0x00332211. Every colour
                        // read in this class goes through the same swap.
                        rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                        int pattern = recBuffer.readUnsignedShort();
                        int weight = recBuffer.readUnsignedShort();
                        recBuffer.readUnsignedShort();

                        if( curAxisLineID == 0 ) {
                            setLineShapeData( curAxis, rgb, pattern, weight );
                        }
                        else if( curAxisLineID == 1 ) {
                            if( curAxis.majorGridlines == null ) {
                                curAxis.majorGridlines = new ShapeRenderData();
                            }
                            setLineShapeData( curAxis.majorGridlines, rgb, 
                                              pattern, weight );
                        }
                        else if( curAxisLineID == 2 ) {
                            if( curAxis.minorGridlines == null ) {
                                curAxis.minorGridlines = new ShapeRenderData();
                            }
                            setLineShapeData( curAxis.minorGridlines, rgb, 
                                              pattern, weight );
                        }
                        else if( (curAxisLineID == 3) &&
                                 ((axesType == 0) || (axesType == 2)) ) {
                            if( chart.plotAreaProps == null ) {
                                chart.plotAreaProps = new ShapeRenderData();
                            }
                            setLineShapeData( chart.plotAreaProps, rgb, pattern, 
                                              weight );
                        }
                    }
                    break;
                }

                case 4106:  // area format
                {
                    if( curAxis != null ) {
                        // foreground color
                        int rgbFore = recBuffer.readInt();
                        rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                                  ((rgbFore&0xff0000)>>16);
                        // background color
                        int rgbBack = recBuffer.readInt();
                        rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                                  ((rgbBack&0xff0000)>>16);
                        // fill pattern, 0 means no fill
                        int pattern = recBuffer.readUnsignedShort();

                        // Fill is applied only for the plot-area line ID (3), and only with
                        // axesType 0 or 2. A zero pattern leaves any existing fill properties
                        // untouched.
                        if( (pattern != 0) && (curAxisLineID == 3) &&
                            ((axesType == 0) || (axesType == 2)) ) {
                            if( chart.plotAreaProps == null ) {
                                chart.plotAreaProps = new ShapeRenderData();
                            }
                            // 0xFF000000 forces the top byte on. Properties 5 and 6 hold
                            // foreground and background, and 13 gets a fixed value. The same three
                            // properties are written in every area format handler in this class.
                            chart.plotAreaProps.setProperty( 
                                    5, 
                                    0xFF000000|rgbFore, 
                                    1 );
                            chart.plotAreaProps.setProperty( 
                                    6, 
                                    0xFF000000|rgbBack, 
                                    1 );
                            chart.plotAreaProps.setProperty( 
                                    13, 
                                    1048604, 
                                    1 );
                        }
                    }
                    break;
                }

                case 4125:  // start of a new axis
                {
                    // Closes the previous axis before the new one starts. This flush block is
                    // repeated after the loop, and the two copies must stay in step. An axis that
                    // got no line format still receives zero line data. Gridlines exist only if a
                    // line format with ID 1 or 2 created them.
                    if( curAxis != null ) {
                        if( curAxis.getPropertyCount() == 0 ) {
                            setLineShapeData( curAxis, 0, 0, 0 );
                        }
                        if( (curAxis.majorGridlines != null) &&
                             (curAxis.majorGridlines.getPropertyCount() == 0) ) {
                            setLineShapeData( curAxis.majorGridlines, 0, 0, 0 );
                        }
                        if( (curAxis.minorGridlines != null) &&
                             (curAxis.minorGridlines.getPropertyCount() == 0) ) {
                            setLineShapeData( curAxis.minorGridlines, 0, 0, 0 );
                        }
                        axes.addElement( curAxis );
                    }
                    // The new axis starts with whatever curAxisLineID the last 4129 record left.
                    // It is not reset here.
                    axesType = recBuffer.readInt();
                    recBuffer.skipBytes( 16 );

                    // When chartType is 5, axesType 0 and 1 both become ValueAxis, with axPos 3
                    // and 0. Any other pairing, such as axesType 2 with another chart type, sets
                    // curAxis to null. The records for that axis are then consumed but ignored
                    // until the next 4125.
                    if( (axesType == 0) && (chartType != 5) ) {
                        curAxis = new CategoryAxis();
                    }
                    else if( (axesType == 1) || (chartType == 5) ) {
                        curAxis = new ValueAxis();
                        if( (chartType == 5) && (axesType == 1) ) {
                            curAxis.axPos = 0;
                        }
                        if( (chartType == 5) && (axesType == 0) ) {
                            curAxis.axPos = 3;
                        }
                    }
                    else {
                        curAxis = null;
                    }
                    break;
                }

                case 4126:  // tick marks and tick labels
                {
                    if( curAxis != null ) {
                        byte tktMajor = (byte)recBuffer.readUnsignedByte();
                        byte tktMinor = (byte)recBuffer.readUnsignedByte();
                        byte tlt = (byte)recBuffer.readUnsignedByte();
                        recBuffer.skipBytes( 1 );
                        recBuffer.readInt();
                        recBuffer.skipBytes( 16 );
                        recBuffer.readUnsignedShort();
                        recBuffer.skipBytes( 2 );
                        recBuffer.skipBytes( 2 );

                        // Reorders the tick codes as 0→0, 1→2, 2→3, 3→1. Any other byte leaves
                        // majorTickMark unchanged. The minor switch below uses the same mapping.
                        switch( tktMajor ) {
                            case 0:
                            {
                                curAxis.majorTickMark = 0;
                                break;
                            }
                            case 1:
                            {
                                curAxis.majorTickMark = 2;
                                break;
                            }
                            case 2:
                            {
                                curAxis.majorTickMark = 3;
                                break;
                            }
                            case 3:
                            {
                                curAxis.majorTickMark = 1;
                                break;
                            }
                        }
                        switch( tktMinor ) {
                            case 0:
                            {
                                curAxis.minorTickMark = 0;
                                break;
                            }
                            case 1:
                            {
                                curAxis.minorTickMark = 2;
                                break;
                            }
                            case 2:
                            {
                                curAxis.minorTickMark = 3;
                                break;
                            }
                            case 3:
                            {
                                curAxis.minorTickMark = 1;
                                break;
                            }
                        }
                        // Label position codes map as 0→0, 1→2, 2→1, 3→3. Other values leave
                        // tickLblPos as it was.
                        switch( tlt ) {
                            case 0:
                            {
                                curAxis.tickLblPos = 0;
                                break;
                            }
                            case 1:
                            {
                                curAxis.tickLblPos = 2;
                                break;
                            }
                            case 2:
                            {
                                curAxis.tickLblPos = 1;
                                break;
                            }
                            case 3:
                            {
                                curAxis.tickLblPos = 3;
                                break;
                            }
                        }
                    }
                    break;
                }

                case 4127:  // value range
                {
                    if( curAxis != null ) {
                        double numMin = recBuffer.readDouble();
                        double numMax = recBuffer.readDouble();
                        double numMajor = recBuffer.readDouble();
                        double numMinor = recBuffer.readDouble();
                        double numCross = recBuffer.readDouble();
                        int grbit = recBuffer.readUnsignedShort();

                        // A set grbit bit means the value is automatic, so the field is written
                        // only when its bit is clear. Bit 1 covers min, 2 max, 4 major, 8 minor
                        // and 16 cross. Bits 64 and 128 work the other way round and switch
                        // orientation and crosses on.
                        if( (grbit & 1) == 0 ) {
                            curAxis.scaleMin = numMin;
                        }
                        if( (grbit & 2) == 0 ) {
                            curAxis.scaleMax = numMax;
                        }
                        // Major and minor units exist only on ValueAxis. For a CategoryAxis,
                        // numMajor and numMinor are read only to reach numCross.
                        if( curAxis instanceof ValueAxis ) {
                            if( (grbit & 4) == 0 ) {
                                ((ValueAxis)curAxis).majorUnit = numMajor;
                            }
                            if( (grbit & 8) == 0 ) {
                                ((ValueAxis)curAxis).minorUnit = numMinor;
                            }
                        }
                        if( (grbit & 16) == 0 ) {
                            curAxis.crossesAt = numCross;
                        }
                        if( (grbit & 64) != 0 ) {
                            curAxis.orientation = 1;
                        }
                        if( (grbit & 128) != 0 ) {
                            curAxis.crosses = 1;
                        }
                    }
                    break;
                }

                case 4128:  // category range
                {
                    if( (chartType != 5) && (curAxis != null) &&
                        (curAxis instanceof CategoryAxis) ) {
                        int catCross = recBuffer.readUnsignedShort();
                        int catLabel = recBuffer.readUnsignedShort();
                        int catMark = recBuffer.readUnsignedShort();
                        int grbit = recBuffer.readUnsignedShort();
                        boolean fBetween = ((grbit & 1) != 0);
                        boolean fLabel = ((grbit & 2) != 0);

                        ((CategoryAxis)curAxis).tickLblSkip = catLabel;
                        ((CategoryAxis)curAxis).tickMarkSkip = catMark;
                        // fLabel is tested after catCross, so when both apply, lblAlign ends up as
                        // 2.
                        if( catCross == 1 ) {
                            ((CategoryAxis)curAxis).lblAlign = 1;
                        }
                        if( fLabel ) {
                            ((CategoryAxis)curAxis).lblAlign = 2;
                        }
                        if( fBetween ) {
                            // This flag is not kept per axis. One category range with fBetween set
                            // marks crossBetween on every ValueAxis in the chart once the loop
                            // ends.
                            setValueAxisBetweenTrue = true;
                        }
                    }
                    break;
                }

                case 4129:  // which line the next line format applies to
                {
                    curAxisLineID = recBuffer.readUnsignedShort();
                    break;
                }

                case 4174:  // number format of the axis
                {
                    if( curAxis != null ) {
                        curAxis.numberFormatIndex = recBuffer.readUnsignedShort();
                        boolean iFmtInfoFound = false;
                        for( int i=0;i<(mXLSFileMap.assignedIFmtList.size());i++ ) {
                            if( mXLSFileMap.assignedIFmtList.elementAt(i) ==
                                curAxis.numberFormatIndex ) {
                                iFmtInfoFound = true;
                                break;
                            }
                        }
                        // assignedIFmtList and fileBasedFormatList are parallel lists, so they are
                        // appended together with 0 as the file-based entry. An index already in
                        // the list is not added twice.
                        if( !iFmtInfoFound ) {
                            mXLSFileMap.assignedIFmtList.addElement( 
                                curAxis.numberFormatIndex );
                            mXLSFileMap.fileBasedFormatList.addElement( 0 );
                        }
                    }
                    break;
                }

                default:
                {
                    // not part of the axis block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                        mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }

        if( curAxis != null ) {
            if( curAxis.getPropertyCount() == 0 ) {
                setLineShapeData( curAxis, 0, 0, 0 );
            }
            if( (curAxis.majorGridlines != null) &&
                 (curAxis.majorGridlines.getPropertyCount() == 0) ) {
                setLineShapeData( curAxis.majorGridlines, 0, 0, 0 );
            }
            if( (curAxis.minorGridlines != null) &&
                 (curAxis.minorGridlines.getPropertyCount() == 0) ) {
                setLineShapeData( curAxis.minorGridlines, 0, 0, 0 );
            }
            axes.addElement( curAxis );
        }

        // Axes keep the order their 4125 records appeared in the file.
        chart.axes = new Axis[ axes.size() ];
        for( int i=0;i<(axes.size());i++ ) {
            chart.axes[i] = (Axis)axes.elementAt( i );
            if( (setValueAxisBetweenTrue) &&
                ((chart.axes)[i] instanceof ValueAxis) ) {
                ((ValueAxis)chart.axes[i]).crossBetween = true;
            }
        }
    }

    /**
     * Applies line and area format records to chart.plotAreaProps until a record of another type
     * appears. That record is rewound for the caller.
     */
    private void parsePlotAreaInfo( StatusUpdater updater, DDataBuffer recBuffer,
                                    Chart chart )
        throws IOException
    {

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            // The recBuffer passed in is replaced before it is ever read. Only the records read
            // here are used.
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                // records that carry nothing for the plot area
                case 2128:
                case 2130:
                case 2131:
                case 2134:
                case 2204:
                case 2205:
                case 2206:
                case 2212:
                case 2213:
                case 2215:
                case 4130:
                case 4134:
                case 4146:
                case 4147:
                case 4148:
                {
                    break;
                }

                case 4103:  // line format
                {
                    int rgb = recBuffer.readInt();
                    rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                    int pattern = recBuffer.readUnsignedShort();
                    int weight = recBuffer.readShort();
                    recBuffer.skipBytes( 2 );

                    setLineShapeData( chart.plotAreaProps, rgb, pattern, 
                                      weight );
                    break;
                }

                case 4106:  // area format
                {
                    // foreground color
                    int rgbFore = recBuffer.readInt();
                    rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                              ((rgbFore&0xff0000)>>16);
                    // background color
                    int rgbBack = recBuffer.readInt();
                    rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                              ((rgbBack&0xff0000)>>16);
                    // fill pattern, 0 means no fill
                    int pattern = recBuffer.readUnsignedShort();
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );

                    // A zero pattern adds no fill, and any earlier plot-area fill properties stay
                    // as they were.
                    if( pattern != 0 ) {
                        if( chart.plotAreaProps == null ) {
                            chart.plotAreaProps = new ShapeRenderData();
                        }
                        chart.plotAreaProps.setProperty( 
                                5, 
                                0xFF000000|rgbFore, 
                                1 );
                        chart.plotAreaProps.setProperty( 
                                6, 
                                0xFF000000|rgbBack, 
                                1 );
                        chart.plotAreaProps.setProperty( 
                                13, 
                                1048604, 
                                1 );
                    }
                    break;
                }

                default:
                {
                    // not part of the plot area block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                            mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }
    }

    /**
     * Sets the legend position from the record that called this method, then applies the legend's
     * own format records.
     */
    private void parseLegendInfo( StatusUpdater updater, DDataBuffer recBuffer, 
                                  Chart chart )
        throws IOException
    {

        int levelDepth = 0;
        boolean borderFound = false;

        // Here recBuffer still holds the record that started the legend, so wType must be read
        // before the loop replaces the buffer.
        recBuffer.skipBytes( 16 );  // 4 integers
        int wType = recBuffer.readUnsignedByte();
        // An existing legend is reused, so its properties from earlier records remain.
        if( chart.legend == null ) {
            chart.legend = new Legend();
        }

        // wType maps as 0→0, 1→4, 2→3, 3→2, 4→1. Other values keep the current legendPos.
        if( wType == 0 ) {
            chart.legend.legendPos = 0;
        }
        else if( wType == 1 ) {
            chart.legend.legendPos = 4;
        }
        else if( wType == 2 ) {
            chart.legend.legendPos = 3;
        }
        else if( wType == 3 ) {
            chart.legend.legendPos = 2;
        }
        else if( wType == 4 ) {
            chart.legend.legendPos = 1;
        }

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                case 4103:  // line format
                {
                    int rgb = recBuffer.readInt();
                    rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                    int pattern = recBuffer.readUnsignedShort();
                    int weight = recBuffer.readShort();

                    setLineShapeData( chart.legend, rgb, pattern, weight );
                    borderFound = true;
                    break;
                }

                case 4106:  // area format
                {
                    // foreground color
                    int rgbFore = recBuffer.readInt();
                    rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                              ((rgbFore&0xff0000)>>16);
                    // background color
                    int rgbBack = recBuffer.readInt();
                    rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                              ((rgbBack&0xff0000)>>16);
                    // fill pattern, 0 means no fill
                    int pattern = recBuffer.readUnsignedShort();
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    // A zero pattern leaves the legend's fill properties as they were.
                    if( pattern != 0 ) {
                        chart.legend.setProperty( 
                                5, 
                                0xFF000000|rgbFore, 
                                1 );
                        chart.legend.setProperty( 
                                6, 
                                0xFF000000|rgbBack, 
                                1 );
                        chart.legend.setProperty( 
                                13, 
                                1048604, 
                                1 );
                    }
                    break;
                }

                // records that carry nothing for the legend
                case 4133:
                case 4134:
                case 4146:
                case 4175:
                case 4177:
                {
                    break;
                }

                case 4147:  // begin of a nested block
                {
                    levelDepth++;
                    break;
                }

                case 4148:  // end of a nested block
                {
                    levelDepth--;
                    // Exits only when end records outnumber the begin records seen here. An end
                    // that closes an enclosing block is consumed by this loop and not rewound.
                    if( levelDepth < 0 ) {
                        break recordLoop;
                    }
                    break;
                }

                default:
                {
                    // not part of the legend block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                        mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }

        if( !borderFound ) {
            // -16777216 is 0xFF000000, the same high-byte mask that is added to fill colours, with
            // all RGB bits zero. It is applied only when no line format record set the border.
            setLineShapeData( chart.legend, -16777216, 0, 1 );
        }
    }

    /**
     * Collects line, marker and data label settings until record 10 or the closing end record.
     * Series changes are applied only after the whole block has been read.
     */
    private void parseDataFormatInfo( StatusUpdater updater, 
                                      DDataBuffer recBuffer, 
                                      Chart chart, 
                                      int chartType, 
                                      Vector allSeries )
        throws IOException
    {

        boolean smoothedLine = false;
        boolean deleteLines = false;
        boolean deleteMarkers = false;
        int levelDepth = 0;

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();
            // Unlike the other loops, unknown records fall through to the default case and are
            // consumed without rewinding.
            int recordNumber = mXLSInputBuffer.getBufferedRecType();

            switch( recordNumber ) {
                // Record 10 ends this parse at any depth.
                case 10:
                {
                    break recordLoop;
                }

                case 4103:  // line format
                {
                    recBuffer.skipBytes( 8 );
                    int grbit = recBuffer.readUnsignedShort();
                    boolean autoPattern = ((grbit & 1)!=0);

                    // Only records at depth 1 affect the delete flags. Deeper nested formats are
                    // ignored.
                    if( (levelDepth == 1) && !autoPattern &&
                        (chartType == 5) ) {
                        deleteLines = true;
                    }
                    break;
                }

                case 4105:  // marker format
                {
                    recBuffer.skipBytes( 8 );
                    int pattern = recBuffer.readUnsignedShort();
                    int grbit = recBuffer.readUnsignedShort();
                    boolean autoPattern = ((grbit & 1)!=0);
                    // A marker pattern of 0 marks deletion only for chartType 2. A clear auto bit
                    // does so only for chartType 5. The else-if means the first test wins.
                    if( (levelDepth == 1) &&
                        (pattern == 0) &&
                        (chartType == 2) ) {
                        deleteMarkers = true;
                    }
                    else if( (levelDepth == 1) && !autoPattern &&
                             (chartType == 5) ) {
                        deleteMarkers = true;
                    }
                    break;
                }

                case 4106:  // area format
                {
                    recBuffer.skipBytes( 8 );
                    recBuffer.readUnsignedShort();
                    break;
                }

                case 4108:  // data label flags
                {
                    int grbit = recBuffer.readUnsignedShort();

                    // create lbl properties if necessary
                    if( chart.dLbls == null ) {
                        chart.dLbls = new DataLabels();
                        chart.dLbls.setProperty( 13,
                                                 0,
                                                 1 );
                        chart.dLbls.setProperty( 16,
                                                 25400,
                                                 1 );
                        chart.dLbls.setProperty( 27,
                                                 0,
                                                 1 );
                        chart.dLbls.setProperty( 25,
                                                 2,
                                                 1 );
                    }

                    // Each 4108 record overwrites all four flags, so the last one read decides.
                    // Bits 4 and 8 are not used.
                    if( (grbit & 1) != 0 ) {
                        chart.dLbls.showVal = 1;
                    }
                    else {
                        chart.dLbls.showVal = 0;
                    }
                    if( (grbit & 2) != 0 ) {
                        chart.dLbls.showPercent = 1;
                    }
                    else {
                        chart.dLbls.showPercent = 0;
                    }
                    if( (grbit & 16) != 0 ) {
                        chart.dLbls.showCatName = 1;
                    }
                    else {
                        chart.dLbls.showCatName = 0;
                    }
                    if( (grbit & 32) != 0 ) {
                        chart.dLbls.showBubbleSize = 1;
                    }
                    else {
                        chart.dLbls.showBubbleSize = 0;
                    }
                    break;
                }

                case 4147:  // begin of a nested block
                {
                    levelDepth++;
                    break;
                }

                case 4148:  // end of a nested block
                {
                    levelDepth--;
                    // An end record that brings the depth to 0 or below ends the parse. With no
                    // begin record seen, the first end ends it at once.
                    if( levelDepth > 0 ) {
                        break;
                    }
                    else {
                        break recordLoop;
                    }
                }

                case 4189:
                {
                    // Seeing this record anywhere in the block stops line deletion but not marker
                    // deletion.
                    smoothedLine = true;
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        // apply computed settings to the chart
        if( deleteLines && !smoothedLine ) {

            for( int i=0;i<allSeries.size();i++ ) {
                if( allSeries.elementAt( i ) instanceof LineSeries ) {
                    LineSeries curSeries = 
                        (LineSeries)allSeries.elementAt( i );
                    if( curSeries.autoCreated ) {
                        setLineShapeData( curSeries, 0, 5, 0 );
                    }
                }
            }
        }

        if( deleteMarkers ) {

            for( int i=0;i<allSeries.size();i++ ) {
                if( allSeries.elementAt( i ) instanceof LineSeries ) {
                    LineSeries curSeries = 
                        (LineSeries)allSeries.elementAt( i );
                    if( (curSeries.marker != null) && 
                        curSeries.marker.autoCreated ) {
                        // Only markers flagged autoCreated are changed, and only when the series
                        // has a marker.
                        curSeries.marker.symbol = 10;
                    }
                }
            }
        }
    }

    /**
     * Fills dropBar from its format records. If none sets a border, a default border is applied.
     */
    private void parseDropBar( ShapeRenderData dropBar,
                               StatusUpdater    updater, 
                               DDataBuffer      recBuffer )
        throws IOException
    {

        boolean borderFound = false;
        // Discards the first field of the record that started the drop bar. The loop replaces
        // recBuffer before any other read.
        recBuffer.skipBytes( 2 );

        recordLoop:
        while( !updater.updateStatus( mXLSInputBuffer.getFilePosition() ) )
        {
            recBuffer = mXLSInputBuffer.bufferNextRec();

            switch( mXLSInputBuffer.getBufferedRecType() ) {
                // records that carry nothing for the drop bar
                case 2128:
                case 2130:
                case 2131:
                case 2134:
                case 2204:
                case 2205:
                case 2206:
                case 2212:
                case 2213:
                case 2215:
                case 4130:
                case 4134:
                // Begin records are not counted here, so the first end record ends the drop bar
                // even if it closes a nested block.
                case 4147:
                {
                    break;
                }

                case 4103:  // line format
                {
                    int rgb = recBuffer.readInt();
                    rgb = ((rgb&0xff)<<16)|(rgb&0xff00)|((rgb&0xff0000)>>16);
                    int pattern = recBuffer.readUnsignedShort();
                    int weight = recBuffer.readShort();

                    borderFound = true;
                    setLineShapeData( dropBar, rgb, pattern, weight );
                    break;
                }

                case 4106:  // area format
                {
                    // foreground color
                    int rgbFore = recBuffer.readInt();
                    rgbFore = ((rgbFore&0xff)<<16)|(rgbFore&0xff00)|
                              ((rgbFore&0xff0000)>>16);
                    // background color
                    int rgbBack = recBuffer.readInt();
                    rgbBack = ((rgbBack&0xff)<<16)|(rgbBack&0xff00)|
                              ((rgbBack&0xff0000)>>16);
                    // fill pattern, 0 means no fill
                    int pattern = recBuffer.readUnsignedShort();
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    recBuffer.skipBytes( 2 );
                    // A zero pattern leaves the drop bar's fill properties as they were.
                    if( pattern != 0 ) {
                        dropBar.setProperty( 
                                5, 
                                0xFF000000|rgbFore, 
                                1 );
                        dropBar.setProperty( 
                                6, 
                                0xFF000000|rgbBack, 
                                1 );
                        dropBar.setProperty( 
                                13, 
                                1048604, 
                                1 );
                    }
                    break;
                }

                case 4148:  // end of the drop bar block
                {
                    break recordLoop;
                }

                default:
                {
                    // not part of the drop bar block: step back so the record is read again
                    mXLSInputBuffer.setFilePosition( 
                        mXLSInputBuffer.getFilePosition()-4 );
                    break recordLoop;
                }
            }
        }

        if( !borderFound ) {
            // The default border is 0xFF000000 with pattern 0 and weight 1, the same default that
            // the legend uses.
            setLineShapeData( dropBar, -16777216, 0, 1 );
        }
    }
}
