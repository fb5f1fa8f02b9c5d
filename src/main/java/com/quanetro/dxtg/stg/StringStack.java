package com.quanetro.dxtg.stg;

/**
 * Stack used to store operands during formula parsing
 *
 */
class StringStack
{
  /**
   * Starts with room for 10 entries and grows by 10 when full.
   */
  private StringBuffer[] mStack = new StringBuffer[10];
  private int mStackPos = 0;
  private int mStackSize = 10;
  
  /**
   * Push a string onto the stack
   *
   * @param string the string to be pushed
   */
  void push(String string)
  {
    if (mStackPos == mStackSize)
    {
      expand();
    }
    // The String is wrapped in a new StringBuffer. The StringBuffer overload stores the caller's
    // object itself, so the caller's later edits show up on the stack.
    mStack[mStackPos++] = new StringBuffer(string);
  }
  
  /**
   * Push a string buffer onto the stack
   *
   * @param stringBuffer the string buffer to be pushed
   */
  void push(StringBuffer stringBuffer)
  {
    if (mStackPos == mStackSize)
    {
      expand();
    }
    mStack[mStackPos++] = stringBuffer;
  }
  
  /**
   * Pop a string buffer from the stack
   */
  StringBuffer pop()
  {
    // There is no empty check. Popping an empty stack throws ArrayIndexOutOfBoundsException.
    return mStack[--mStackPos];
  }
  
  /**
   * Grow the stack by 10 entries to accomodate more strings
   */
  private void expand()
  {
    StringBuffer[] stack2 = new StringBuffer[mStackSize + 10];
    // expand runs only when the stack is full, so all mStackSize slots are copied.
    System.arraycopy(mStack, 0, stack2, 0, mStackSize);
    mStack = stack2;
    mStackSize += 10;
  }
};
