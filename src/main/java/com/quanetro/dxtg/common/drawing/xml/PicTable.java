package com.quanetro.dxtg.common.drawing.xml;

import java.util.Vector;

public class PicTable
{
  private Vector mPicList = new Vector();

  // Returns the index of the given path, appending it first if it is not yet stored.
  public int addPic(String path)
  {
    int ret = 0;
    String curPath = null;
    int i;
    for (i = 0; ret == 0 && i < mPicList.size(); i++) {
      curPath = (String)mPicList.elementAt(i);
      if (curPath.equals(path))
        break;
      curPath = null;
    }

    // curPath is reset to null after each mismatch, so it is non-null here only when the loop
    // broke on a match.
    if (curPath == null) {
      mPicList.addElement(path);
      i = mPicList.size() - 1;
    }
    return i;
  }

  public String getPic(int index) {
    String ret = null;
    if (index < mPicList.size())
      ret = (String)mPicList.elementAt(index);
    return ret;
  }
}
