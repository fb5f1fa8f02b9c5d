package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.common.glue.SimpleSortingVector;

import java.util.Vector;

/**
 * Manages sending and receiving broadcast messages.
 */
public class ListenerManager
{
    // Implementation class for keeping track of listeners by type.
    private static class ListenerType implements Comparator
    {
        /**
         * Listeners registered for mType. registerListener checks with equals first, so a listener
         * appears at most once per type.
         */
        public Vector mList;
        public int mType;

        public ListenerType()
        {
            mList = new SimpleSortingVector();
            mType = 0;
        }

        /**
         * Orders by mType alone; the listener lists play no part. Both arguments must be
         * ListenerType or the cast throws.
         */
        public int compare(Object left, Object right)
        {
            ListenerType leftType = (ListenerType)left;
            ListenerType rightType = (ListenerType)right;

            // Sort based on type.
            return (leftType.mType < rightType.mType) ? -1 : ((leftType.mType >
                rightType.mType) ? 1 : 0);
        }

        /**
         * Equality is by mType alone, matching compare. An argument of any other class throws
         * ClassCastException.
         */
        public boolean equals(Object right)
        {
            ListenerType rightType = (ListenerType)right;
            return (rightType.mType == mType);
        }
    }

    private SimpleSortingVector mList;
    /**
     * A reusable search key. getListenerType sets its mType and then searches, so every lookup is
     * serialized on this object to keep that field fixed during the search.
     */
    private ListenerType mComparator;

    /**
     * Initializes a new instance of the ListenerManager class.
     */
    public ListenerManager()
    {
        mList = new SimpleSortingVector();
        mComparator = new ListenerType();

        // Keep the list of listeners ordered by message type.
        mList.setSortComparator(new ListenerType());
    }

    /**
     * Broadcast a message to all listeners that are interested in the message.
     * @param messageType The type of message.
     * @param msg The message that is being broadcast.
     */
    public void broadcastMessage(int messageType, Message msg)
    {
        // Get the message type.
        ListenerType type = getListenerType(messageType);
        // A type with no listeners gets an empty list here, so broadcasting it notifies no one.
        Vector listeners = type.mList;
        Object[] snapshot;
        synchronized (type)
        {
            snapshot = new Object[listeners.size()];
            listeners.copyInto(snapshot);
        }
        
        // Notify every listener that is registered for the message type.
        for (int i = 0; i < snapshot.length; i++)
        {
            // Broadcast the message to a listener.
            ((Listener)snapshot[i]).handleMessage(messageType,
                msg);
        }
    }

    /**
     * Register the interest of a listener for a particular type of message.
     * @param messageType The type of message that the listener is interested
     * in.
     * @param listener The object that will receive messages of the
     * specified type.
     */
    public void registerListener(int messageType, Listener listener)
    {
        // Get the message type's list of listeners.
        ListenerType type = getListenerType(messageType);

        // If the listener hasn't been previously registered, register it.
        synchronized (type)
        {
            if (type.mList.indexOf(listener) < 0)
            {
                // Register the listener.
                type.mList.addElement(listener);
            }
        }
    }

    /**
     * Unregister the interest of a listener for a particular type of message.
     * @param messageType The type of message that the listener is no
     * longer interested in.
     * @param listener The object that will no longer receive messages of
     * the specified type.
     */
    public void unregisterListener(int messageType, Listener listener)
    {
        // Get the message type's list of listeners.
        ListenerType type = getListenerType(messageType);

        // Locate the index of the listener in the list of components that are
        // interested in the message type.
        synchronized (type)
        {
            // Removing a listener that is not registered does nothing.
            int idx = type.mList.indexOf(listener);

            // If the listener is still registered, 
            if (idx >= 0)
            {
                // Unregister the listener.
                type.mList.removeElementAt(idx);
            }
        }
    }

    /**
     * Gets a value indicating whether some listeners have registered for a 
     * particular type of message.
     * @param messageType The type of message.
     * @return true if some listeners have registered interest in the 
     * specified message type; otherwise, false.
     */
    public boolean isListenerRegistered(int messageType)
    {
        // The lookup creates an empty entry for a type not seen before, so even a query adds a
        // type to mList.
        ListenerType type = getListenerType(messageType);

        return (type.mList.size() == 0) ? false : true;
    }

    // Get the listener list associated with a particular message type.
    private ListenerType getListenerType(int type)
    {
        ListenerType newListener;

        // Find the index of the list that contains listeners interested in the
        // message type passed in.
        synchronized (mComparator)
        {
            mComparator.mType = type;

            // A miss returns a negative index that encodes the insertion point as -idx - 1. For
            // example, -3 means insert at 2, which keeps mList sorted.
            int idx = mList.find(mComparator);

            // If the list does not exist yet, create it.
            if (idx >= 0)
            {
                newListener  = (ListenerType)mList.elementAt(idx);
            }
            else
            {
                newListener = new ListenerType();
                newListener.mType = type;
                mList.insertElementAt(newListener, -idx - 1);
            }
        }

        // Return the list of listeners associated with the message type.
        return newListener;
    }
}
