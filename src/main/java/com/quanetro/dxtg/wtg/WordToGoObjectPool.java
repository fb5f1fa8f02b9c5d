/*
 * Supplies the Word To Go code's object pool with the pooled types it handles, through three
 * hooks. Each pooled class has a small integer type id. createElement builds a fresh instance for
 * an id. getType maps an instance back to its id. resetObject clears an instance before it is
 * reused. getMaxTypeID reports the size of the id range. The id constants are shared with callers,
 * who pass them when asking for an instance, as WordToGoPlex does with PLEX_UNDO_CHANGE.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.ObjectPool;
import com.quanetro.dxtg.common.glue.XYPoint;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.CharFormat;
import com.quanetro.dxtg.wtg.wtgfile.ParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public class WordToGoObjectPool extends ObjectPool
{
    /**
     * Type ids run from 0 to 20 without gaps, and each one names the class built by the matching
     * case in createElement. A new pooled type needs a new id here, a case in createElement, a
     * branch in getType and a branch in resetObject, and MAX_TYPE_ID must stay one past the
     * highest id.
     */
    public final static int DATA_RANGE = 0;
    public final static int CHAR_FORMAT = 1;
    public final static int PARA_FORMAT = 2;
    public final static int PARA_BOUNDS = 3;
    public final static int SELECTION_CHANGE_MESSAGE = 4;
    public final static int SHOW_SELECTION_MESSAGE = 5;
    public final static int PAGINATION_UPDATE_MESSAGE = 6;
    public final static int GRAPHIC_RENDERING_MESSAGE = 7;
    public final static int ROW_FORMAT = 8;
    public final static int LINE_INFO = 9;
    public final static int RENDER_PARAMS = 10;
    public final static int VERTICAL_BLOCK_LOCATION = 11;
    public final static int XYRECT = 12;
    public final static int XYPOINT = 13;
    public final static int DISPLAYABLE_RANGE = 14;
    public final static int MODEL_FIELD_INFO = 15;
    public final static int HYPERLINK_LAUNCH_MESSAGE = 16;
    public final static int PLEX_UNDO_CHANGE = 17;
    public final static int NAME_CHANGE = 18;
    public final static int FORMAT_CHANGE = 19;
    public final static int GRAPHIC_VIEW_MESSAGE = 20;

    /**
     * This is 21, one more than the largest id, so it works as an exclusive upper bound or a count
     * of types rather than as a valid id itself.
     */
    private final static int MAX_TYPE_ID = GRAPHIC_VIEW_MESSAGE + 1;

    /**
     * Wraps a newly constructed object of the class that matches typeID in a new Element. The
     * object starts in its constructor's state rather than its reset state.
     */
    protected Element createElement (int typeID) {

        Element element = new Element();

        // Each case builds exactly one class, and that class must match what getType returns for
        // it, or an object could be handed back under the wrong id.
        switch (typeID) {

            case DATA_RANGE:
                element.object = new DataRange();
                break;
            case CHAR_FORMAT:
                element.object = new CharFormat();
                break;
            case PARA_FORMAT:
                element.object = new ParaFormat();
                break;
            case PARA_BOUNDS:
                element.object = new ParaBounds();
                break;
            case SELECTION_CHANGE_MESSAGE:
                element.object = new SelectionChangeMessage();
                break;
            case SHOW_SELECTION_MESSAGE:
                element.object = new ShowSelectionMessage();
                break;
            case PAGINATION_UPDATE_MESSAGE:
                element.object = new PaginationUpdateMessage();
                break;
            case GRAPHIC_RENDERING_MESSAGE:
                element.object = new GraphicRenderingMessage();
                break;
            case ROW_FORMAT:
                element.object = new RowFormat();
                break;
            case LINE_INFO:
                element.object = new LineInfo();
                break;
            case RENDER_PARAMS:
                element.object = new RenderParams();
                break;
            case VERTICAL_BLOCK_LOCATION:
                element.object = new VerticalBlockLocation();
                break;
            case XYRECT:
                element.object = new XYRect();
                break;
            case XYPOINT:
                element.object = new XYPoint();
                break;
            case DISPLAYABLE_RANGE:
                element.object = new DisplayableRange();
                break;
            case MODEL_FIELD_INFO:
                element.object = new ModelFieldInfo();
                break;
            case HYPERLINK_LAUNCH_MESSAGE:
                element.object = new HyperlinkLaunchMessage();
                break;
            case PLEX_UNDO_CHANGE:
                element.object = new PlexUndoChange();
                break;
            case NAME_CHANGE:
                element.object = new NameChange();
                break;
            case FORMAT_CHANGE:
                element.object = new FormatChange();
                break;
            case GRAPHIC_VIEW_MESSAGE:
                element.object = new GraphicViewMessage();
                break;
            default:
                // An id outside 0..20 yields null instead of an element, so a caller must check
                // for null before using the result.
                element = null;
                break;

        }

        return element;
    }

    /**
     * Tests run in a fixed order and the first instanceof match wins. If one listed class extends
     * another, the subclass must be tested first, or it would be reported under its parent's id.
     * Any object of an unlisted class gets -1.
     */
    protected int getType (Object object) {

        // Determine the typeID of the object.

        if (object instanceof ParaBounds)
            return PARA_BOUNDS;
        else if (object instanceof DataRange)
            return DATA_RANGE;
        else if (object instanceof CharFormat)
            return CHAR_FORMAT;
        else if (object instanceof ParaFormat)
            return PARA_FORMAT;
        else if (object instanceof SelectionChangeMessage)
            return SELECTION_CHANGE_MESSAGE;
        else if (object instanceof ShowSelectionMessage)
            return SHOW_SELECTION_MESSAGE;
        else if (object instanceof PaginationUpdateMessage)
            return PAGINATION_UPDATE_MESSAGE;
        else if (object instanceof GraphicRenderingMessage)
            return GRAPHIC_RENDERING_MESSAGE;
        else if (object instanceof RowFormat)
            return ROW_FORMAT;
        else if (object instanceof LineInfo)
            return LINE_INFO;
        else if (object instanceof RenderParams)
            return RENDER_PARAMS;
        else if (object instanceof VerticalBlockLocation)
            return VERTICAL_BLOCK_LOCATION;
        else if (object instanceof XYRect)
            return XYRECT;
        else if (object instanceof XYPoint)
            return XYPOINT;
        else if (object instanceof DisplayableRange)
            return DISPLAYABLE_RANGE;
        else if (object instanceof ModelFieldInfo)
            return MODEL_FIELD_INFO;
        else if (object instanceof HyperlinkLaunchMessage)
            return HYPERLINK_LAUNCH_MESSAGE;
        else if (object instanceof PlexUndoChange)
            return PLEX_UNDO_CHANGE;
        else if (object instanceof NameChange)
            return NAME_CHANGE;
        else if (object instanceof FormatChange)
            return FORMAT_CHANGE;
        else if (object instanceof GraphicViewMessage)
            return GRAPHIC_VIEW_MESSAGE;
        else
            return -1;
    }

    /**
     * Brings a pooled object back to a blank state, using whichever clearing method each class
     * provides: reset, zero or clearCurrentChange. Objects of unlisted classes are left untouched.
     */
    protected void resetObject (Object object) {

        // Reset the object back to its initial state, ready for pooling.

        if (object instanceof ParaBounds)
            ((ParaBounds)object).reset();
        else if (object instanceof DataRange)
            ((DataRange)object).reset();
        else if (object instanceof CharFormat)
            ((CharFormat)object).zero();
        else if (object instanceof ParaFormat)
            ((ParaFormat)object).zero();
        else if (object instanceof SelectionChangeMessage)
            ((SelectionChangeMessage)object).reset();
        else if (object instanceof ShowSelectionMessage)
            ((ShowSelectionMessage)object).reset();
        else if (object instanceof PaginationUpdateMessage)
            ((PaginationUpdateMessage)object).reset();
        else if (object instanceof GraphicRenderingMessage)
            ((GraphicRenderingMessage)object).reset();
        else if (object instanceof RowFormat)
            ((RowFormat)object).zero();
        else if (object instanceof LineInfo)
            ((LineInfo)object).reset();
        else if (object instanceof RenderParams)
            ((RenderParams)object).reset();
        else if (object instanceof VerticalBlockLocation)
            ((VerticalBlockLocation)object).reset();
        else if (object instanceof XYRect) {
            XYRect rect = (XYRect)object;
            // The rectangle has no reset method, so all four values are set to zero.
            rect.set(0,0,0,0);
        }
        else if (object instanceof XYPoint) {
            XYPoint pt = (XYPoint)object;
            // The point is cleared the same way, with both coordinates set to zero.
            pt.set(0,0);
        }
        else if (object instanceof DisplayableRange)
            ((DisplayableRange)object).reset();
        else if (object instanceof ModelFieldInfo)
            ((ModelFieldInfo)object).reset();
        else if (object instanceof HyperlinkLaunchMessage)
            ((HyperlinkLaunchMessage)object).url = null;
        else if (object instanceof PlexUndoChange)
            ((PlexUndoChange)object).reset();
        else if (object instanceof NameChange)
            ((NameChange)object).clearCurrentChange();
        else if (object instanceof FormatChange)
            ((FormatChange)object).clearCurrentChange();
        else if (object instanceof GraphicViewMessage)
            ((GraphicViewMessage)object).reset();
    }

    /**
     * Returns 21, so ids are valid from 0 up to, but not including, this value.
     */
    protected int getMaxTypeID() {
        return MAX_TYPE_ID;
    }

}
