package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.IntHashtable;

import java.util.Vector;

/**
 * This is a general pool class for recycling objects.
 */
public abstract class ObjectPool {

    /**
     * Wraps a pooled object with its reference count. getInstance raises the count, and
     * releaseInstance recycles the element once the count drops back to 0.
     */
    public static final class Element {
        // Reference count. When it hits 0, the element can be
        // recycled
        public int refCount;
        // Dynamically allocated grammar object
        public Object object;
        
        public Element() {
            refCount = 0;
            object = null;
        }
    
        public Element( Object object ) {
            refCount = 0;
            this.object = object;
        }
    }
    
    /**
     * Per-type bookkeeping. In-use elements are keyed by their object's hashCode, and the free
     * list is used as a stack from its end.
     */
    private static final class Type {
        public int          type = 0;       // Type ID
        public IntHashtable inUseElems = new IntHashtable(); // in-use Elements
        public Vector       freeElems = new Vector();    // free Elements
        
        public static class Stats {
            // Highest in-use objects at any given time
            int highWaterMark = 0;
            // Number of requests for objects of this type
            int numRequests = 0;
            // Number discarded just for keeps
            int numDiscarded = 0;
            
            public Stats() {
                highWaterMark = 0;
                numRequests = 0;
                numDiscarded = 0;
            }
        }
        
        // The statistics help determine the highwater mark of needed
        // elements to keep the list unchanged in the future
        public Stats        stats = null;
    
        public Type() {
            type = 0;
            inUseElems = new IntHashtable();
            freeElems = new Vector();
            stats = null;
        }
    }
    
    private static final boolean PROFILE = false;
    private Type[] mTypeList;
    private int mMaxCountPerType;       // Maximum number of elements kept per type
    private int mInitialCountPerType;   // Initial number of elements
    
    /**
     * getMaxTypeID is called from this constructor before subclass fields are initialized, so it
     * must not depend on subclass instance state.
     */
    public ObjectPool() {
        // Choose some reasonable limits
        mMaxCountPerType = 50;
        mInitialCountPerType = 20;
    
        // Create the type list
        mTypeList = new Type[ getMaxTypeID() + 1 ];
    }
    
    // Subclasses must override these methods
    protected abstract int getMaxTypeID();
    protected abstract Element createElement( int type );
    protected abstract int getType( Object obj );
    protected abstract void resetObject( Object obj );
    
    /**
     * type must lie in 0..getMaxTypeID(), or the array index throws. Objects of one type that are
     * in use at the same time need distinct hashCode values, since those key inUseElems.
     */
    public synchronized Object getInstance( int type ) {
        Type fndType = mTypeList[type];
        Element fndElem = null;
        
        if ( fndType != null ) {
            int size = fndType.freeElems.size();
            if ( size > 0 ) {
                // Have an existing free object of this type, so
                // recycle it instead of creating a brand new one
                // just to throw it away later
                fndElem = (Element) fndType.freeElems.elementAt( size - 1 );
                fndType.freeElems.removeElementAt( size - 1 );
                fndType.inUseElems.put( fndElem.object.hashCode(), fndElem );
            } else {
                // This type exists but all the elements are in use, so
                // it's time to create a new one.
                fndElem = createElement( type );
                fndType.inUseElems.put( fndElem.object.hashCode(), fndElem );
            }
        } else {
            // First time any object of this type has been
            // requested. Allocate a whole slew of them in advance for good
            // measure.
            fndType = createType( type );
            // Add type to type list
            mTypeList[ type ] = fndType;
            // We need an Element from the list
            fndElem = (Element) fndType.freeElems.elementAt( fndType.freeElems.size() - 1 );
            fndType.freeElems.removeElementAt( fndType.freeElems.size() - 1 );
            fndType.inUseElems.put( fndElem.object.hashCode(), fndElem );
        }

        // Each getInstance or addRefInstance call needs a matching releaseInstance.
        ++fndElem.refCount;
        return fndElem.object;
    }
    
    public synchronized void addRefInstance( Object obj ) {
        // First get the type
        int type = getType( obj );
        
        Type fndType = mTypeList[type];
        if ( fndType != null ) {
            int id = obj.hashCode();
            // Objects not handed out by this pool, or already fully released, are ignored.
            Element fndElem = (Element) fndType.inUseElems.get( id );
            if ( fndElem != null ) {
                ++fndElem.refCount;
            }
        }
    }
    
    public synchronized void releaseInstance( Object obj ) { 
        // First get the type
        int type = getType( obj );
        
        Type fndType = mTypeList[type];
        if ( fndType != null ) {
            int id = obj.hashCode();
            Element fndElem = (Element) fndType.inUseElems.get( id );
            if ( fndElem != null ) {
                --fndElem.refCount;
                if ( fndElem.refCount == 0 ) {
                    // The released element is removed before the size check, so it is not counted.
                    // For example, with 29 still in use and 21 free the sum is 50, which is not
                    // below the limit of 50, so the element is dropped without resetObject.
                    fndType.inUseElems.remove( Integer.valueOf( id ) );
                    // Beyond the per-type maximum the element is simply abandoned
                    if ( ( fndType.inUseElems.size() + fndType.freeElems.size() ) < mMaxCountPerType ) {
                        // Puke any contents in the object
                        resetObject( obj );
                        // Recycle the envelope
                        fndType.freeElems.addElement( fndElem );
                    }
                }
            }
        }
    }
    
    // Debugging methods
    public synchronized boolean hasLockedElements() {
        return false;
    }
    
    public synchronized void printLockedTypes() {
    }
    
    public synchronized void printStats() {
    }

    private Type createType( int type ) {
        Type t = new Type();
        t.type = type;
        // Create the initial free elements in advance
        for ( int i = 0; i < mInitialCountPerType; i++ ) {
            t.freeElems.addElement( createElement( type ) );
        }
        return t;
    }
    
}
