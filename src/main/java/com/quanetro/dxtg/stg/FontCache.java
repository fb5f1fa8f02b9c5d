/*
 * Keeps a fixed eight-slot most-recently-used cache of font objects, keyed by id, size, effects
 * and horizontal scale. findFont scans for a slot with a non-null font and a matching key, then
 * moves that slot to the front. addFont recycles the last slot and shifts every other slot down,
 * so the least recently used font is evicted.
 */
package com.quanetro.dxtg.stg;

class FontCache
{
  private static final int CACHE_SIZE = 8;
  
  FontMap[] mArray;
  
  FontCache()
  {
    mArray = new FontMap[CACHE_SIZE];
    for (int i = 0; i < CACHE_SIZE; i++)
    {
      mArray[i] = new FontMap();
    }
  }
  
  Object findFont(int id, int fontSize, int fontEffects, float horizScale)
  {
    Object font = null;
    int i;
    for (i = 0; i < CACHE_SIZE; i++)
    {
      FontMap fm = mArray[i];
      // The horizScale match is exact float equality, so a scale computed slightly differently
      // misses the cache.
      if (fm.font != null && fm.id == id && fm.fontSize == fontSize
          && fm.fontEffects == fontEffects && fm.horizScale == horizScale)
      {
        break;
      }
    }
    
    if (i < CACHE_SIZE) // Move the actual font to the top of the cache
    {
      FontMap fm = mArray[i];
      for (; i > 0; i--)
      {
        mArray[i] = mArray[i - 1];
      }
      mArray[0] = fm;
      font = fm.font;
    }
    
    return font;
  }
  
  void addFont(int fontSize, int fontEffects, float horizScale, Object font, int fontId)
  {
    // The last slot is overwritten without first checking for an existing key, so re-adding a
    // cached key leaves an older duplicate further back.
    FontMap fm = mArray[CACHE_SIZE - 1];;
    
    fm.id = fontId;
    fm.fontEffects = fontEffects;
    fm.fontSize = fontSize;
    fm.font = font;
    fm.horizScale = horizScale;
    
    for (int i = CACHE_SIZE - 1; i > 0; i--)
    {
      mArray[i] = mArray[i - 1];
    }
    mArray[0] = fm;
  }
  
  static class FontMap
  {
    int id = -1;
    Object font;
    int fontHint = -1;
    int fontEffects = -1;
    int fontSize = -1;
    float horizScale = 1.0f;
  }
}
