/*
 * Holds icon image data as an int array together with its width and height.
 */
package com.quanetro.dxtg.wtg;

public class Icon
{
    public int[] imageData;
    public int width;
    public int height;
}
