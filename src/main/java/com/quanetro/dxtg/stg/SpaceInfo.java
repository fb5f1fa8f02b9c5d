/*
 * Counts spaces and returns, with separate counts beside opening and closing parentheses; reset
 * zeroes all six for reuse.
 */
package com.quanetro.dxtg.stg;

/**
 * container for information about spaces and returns
 */
class SpaceInfo
{
  int spaceCount;
  int returnCount;
  int openParenSpaceCount;
  int closeParenSpaceCount;
  int openParenReturnCount;
  int closeParenReturnCount;
  
  void reset()
  {
    spaceCount = 0;
    returnCount = 0;
    openParenSpaceCount = 0;
    closeParenSpaceCount = 0;
    openParenReturnCount = 0;
    closeParenReturnCount = 0;
  }
}
