package com.quanetro.dxtg.wtg;

/*******************************************
 *  UIAutoNumberFormat - public container
 *  for the UIListFormat attached to a paragraph.
 */
public final class UIAutoNumberFormat
{
    /**
     * Defaults to null until a caller assigns a format.
     */
    public UIListFormat listFormat;
    public boolean topParagraphSelected;
    public boolean multipleSelected;
}
