package com.quanetro.dxtg.common.glue;

import java.util.Stack;

/**
 * A Stack whose push(), pop(), peek() and indexOf() methods
 * all deal with integers.  
 */
public class IntStack
    {
    /**
     * Values are stored boxed, and indexOf compares them by value.
     */
    private Stack<Integer> mStack;
    
    /**
     * Constructs an empty Stack.
     */
    public IntStack()
        {
        mStack = new Stack<Integer>();
        }

    /**
     * Pushes an integer onto the top of this Stack.
     */
    public void push( int i )
        {
        mStack.push( i );
        }
    
    /**
     * Removes the integer at the top of this Stack and 
     * returns that value.
     */
    public int pop()
        {
        // Throws EmptyStackException when the stack is empty.
        return mStack.pop().intValue();
        }
    
    /**
     * Returns the value at the top of this Stack 
     * without removing it.
     */
    public int peek()
        {
        // Throws EmptyStackException when the stack is empty.
        return mStack.peek().intValue();
        }
    
    /**
     * Removes all elements from this Stack 
     */
    public void removeAllElements()
        {
        mStack.removeAllElements();
        }
    
    /**
     * Returns the 0-based position from the bottom of this Stack of 
     * the specified int, or -1 if the int is not on the Stack. 
     */
    public int indexOf( int i )
        {
        // Boxing lets Stack.indexOf compare by equals, so the value matters and not the object.
        return mStack.indexOf( new Integer( i ) );
        }

    }
