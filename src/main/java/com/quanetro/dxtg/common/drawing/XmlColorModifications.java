/*
 * Applies an ordered list of color modifications to a packed ARGB integer. Modifications are
 * appended as (type, value) pairs into two parallel growable arrays, and applyColorModifications
 * replays them in insertion order. Luminance and saturation steps work on an HLS form of the
 * color, while shade and tint steps work on the packed RGB form. The code converts between the two
 * forms only when the next step needs the other one. Alpha steps change a separate opacity, which
 * replaces the input's alpha byte in the returned value.
 */
package com.quanetro.dxtg.common.drawing;

import com.quanetro.dxtg.common.DvzMath;
import com.quanetro.dxtg.common.glue.MathUtilities;

public class XmlColorModifications
{
    /**
     * Type codes passed to addModification. applyColorModifications has cases only for the alpha,
     * lum, sat, shade and tint codes, so any other code leaves the color as it is.
     */
    public static final int XML_COLOR_ELEMENT_ALPHA = 0x01;
    public static final int XML_COLOR_ELEMENT_ALPHA_MOD = 0x02;
    public static final int XML_COLOR_ELEMENT_ALPHA_OFF = 0x03;
    public static final int XML_COLOR_ELEMENT_BLUE = 0x04;
    public static final int XML_COLOR_ELEMENT_BLUE_MOD = 0x05;
    public static final int XML_COLOR_ELEMENT_BLUE_OFF = 0x06;
    public static final int XML_COLOR_ELEMENT_COMP = 0x07;
    public static final int XML_COLOR_ELEMENT_GAMMA = 0x08;
    public static final int XML_COLOR_ELEMENT_GRAY = 0x09;
    public static final int XML_COLOR_ELEMENT_GREEN = 0x0A;
    public static final int XML_COLOR_ELEMENT_GREEN_MOD = 0x0B;
    public static final int XML_COLOR_ELEMENT_GREEN_OFF = 0x0C;
    public static final int XML_COLOR_ELEMENT_HUE = 0x0D;
    public static final int XML_COLOR_ELEMENT_HUE_MOD = 0x0E;
    public static final int XML_COLOR_ELEMENT_HUE_OFF = 0x0F;
    public static final int XML_COLOR_ELEMENT_INV = 0x10;
    public static final int XML_COLOR_ELEMENT_INV_GAMMA = 0x11;
    public static final int XML_COLOR_ELEMENT_LUM = 0x12;
    public static final int XML_COLOR_ELEMENT_LUM_MOD = 0x13;
    public static final int XML_COLOR_ELEMENT_LUM_OFF = 0x14;
    public static final int XML_COLOR_ELEMENT_RED = 0x15;
    public static final int XML_COLOR_ELEMENT_RED_MOD = 0x16;
    public static final int XML_COLOR_ELEMENT_RED_OFF = 0x17;
    public static final int XML_COLOR_ELEMENT_SAT = 0x18;
    public static final int XML_COLOR_ELEMENT_SAT_MOD = 0x19;
    public static final int XML_COLOR_ELEMENT_SAT_OFF = 0x1A;
    public static final int XML_COLOR_ELEMENT_SHADE = 0x1B;
    public static final int XML_COLOR_ELEMENT_TINT = 0x1C;    

    
    /**
     * Number of valid entries in mMods and mTypes; slots at or past this index hold stale or
     * unused values.
     */
    private int mNumMods = 0;
    /**
     * Modification values, parallel to mTypes by index; capacity starts at one and doubles as
     * entries are added.
     */
    private int[] mMods = new int[1];
    private int[] mTypes = new int[1];
    
    /**
     * Empties the list by resetting the count only, so the arrays keep their capacity and later
     * adds overwrite the old contents.
     */
    public void zero() {
        mNumMods = 0;
    }
    
    /**
     * Makes this a deep copy of copyFrom with fresh arrays of the same capacity, so later adds on
     * either object never affect the other. Stale slots past the count are copied too but are
     * never read.
     */
    public void copy(XmlColorModifications copyFrom) {
        mNumMods = copyFrom.mNumMods;
        mMods = new int[copyFrom.mMods.length];
        mTypes = new int[mMods.length];
        System.arraycopy(copyFrom.mMods, 0, mMods, 0, mMods.length);
        System.arraycopy(copyFrom.mTypes, 0, mTypes, 0, mTypes.length);
    }
    
    public int modificationCount() {
        return mNumMods;
    }
    
    /**
     * Appends one step; order matters because applyColorModifications replays steps in the order
     * added. When the arrays are full, capacity doubles (1, then 2, then 4) and existing entries
     * are copied over first.
     */
    public void addModification(int type, int value) {
        if (mMods.length == mNumMods) {
            int[] newMods = new int[mMods.length << 1];
            int[] newTypes = new int[newMods.length];
            System.arraycopy(mMods, 0, newMods, 0, mMods.length);
            System.arraycopy(mTypes, 0, newTypes, 0, mTypes.length);
            mMods = newMods;
            mTypes = newTypes;
        }
        
        mTypes[mNumMods] = type;
        mMods[mNumMods] = value;
        ++mNumMods;
    }

    /**
     * Returns the input color with each step applied in order. The input alpha byte is ignored,
     * since opacity starts at 1 and only alpha steps change it. Alpha values are divided by
     * 100000, so 50000 means 0.5, while lum and sat values are divided by 100. Shade and tint take
     * the raw value, with 100 meaning unchanged.
     */
    public int applyColorModifications(int ARGB) {
        boolean currentlyRGB = true;
        HLSColorInfo hlsColor = new HLSColorInfo();
        float opacity = 1;
        
        // The color is converted to HLS before the first step, so the conversions inside the lum
        // and sat cases only run after a shade or tint step has switched back to RGB.
        if (currentlyRGB) {
            convertRGBtoHLS(ARGB, hlsColor);
            currentlyRGB = false;
        }
        
        for (int i = 0; i < mNumMods; ++i) {
            switch (mTypes[i]) {
                case XML_COLOR_ELEMENT_ALPHA:
                    // Example: ALPHA 50000 sets opacity to 0.5, a later ALPHA_MOD 50000 halves it
                    // to 0.25, and an ALPHA_OFF 10000 after that would add 0.1.
                    opacity = mMods[i] / 100000.0f;
                    break;
                case XML_COLOR_ELEMENT_ALPHA_MOD:
                    opacity *= mMods[i] / 100000.0f;
                    break;
                case XML_COLOR_ELEMENT_ALPHA_OFF:
                    opacity += mMods[i] / 100000.0f;
                    break;
                case XML_COLOR_ELEMENT_LUM:
                    if (currentlyRGB) {
                        convertRGBtoHLS(ARGB, hlsColor);
                        currentlyRGB = false;
                    }
                    // Sets lightness outright, e.g. 40 gives L = 0.4; the clamp after the switch
                    // keeps the result within [0, 1].
                    hlsColor.L = mMods[i] / 100.0f;   
                    break;
                case XML_COLOR_ELEMENT_LUM_MOD:
                    if (currentlyRGB) {
                        convertRGBtoHLS(ARGB, hlsColor);
                        currentlyRGB = false;
                    }
                    hlsColor.L *= mMods[i] / 100.0f;
                    break;
                case XML_COLOR_ELEMENT_LUM_OFF:
                    if (currentlyRGB) {
                        convertRGBtoHLS(ARGB, hlsColor);
                        currentlyRGB = false;
                    }
                    hlsColor.L += mMods[i] / 100.0f;  
                    break;
                case XML_COLOR_ELEMENT_SAT:
                    if (currentlyRGB) {
                        convertRGBtoHLS(ARGB, hlsColor);
                        currentlyRGB = false;
                    }
                    hlsColor.S = mMods[i] / 100.0f;
                    break;
                case XML_COLOR_ELEMENT_SAT_MOD:
                    if (currentlyRGB) {
                        convertRGBtoHLS(ARGB, hlsColor);
                        currentlyRGB = false;
                    }
                    hlsColor.S *= mMods[i] / 100.0f;
                    break;
                case XML_COLOR_ELEMENT_SAT_OFF:
                    if (currentlyRGB) {
                        convertRGBtoHLS(ARGB, hlsColor);
                        currentlyRGB = false;
                    }
                    hlsColor.S += mMods[i] / 100.0f;
                    break;
                case XML_COLOR_ELEMENT_SHADE:
                    // Shade and tint need packed RGB, so the current HLS state is turned back into
                    // a color first. The HLS fields are left stale, and a later lum or sat step
                    // reconverts them from ARGB.
                    if (!currentlyRGB) {
                        ARGB = convertHLStoRGB(hlsColor);
                        currentlyRGB = true;
                    }
                    ARGB = applyShade(ARGB, mMods[i]);
                    break;
                case XML_COLOR_ELEMENT_TINT:
                    if (!currentlyRGB) {
                        ARGB = convertHLStoRGB(hlsColor);
                        currentlyRGB = true;
                    }
                    ARGB = applyTint(ARGB, mMods[i]);
                    break;
            }
            
            // Make sure that the L and S values are within range [0, 1].
            hlsColor.L = Math.max(0, Math.min(1, hlsColor.L));
            hlsColor.S = Math.max(0, Math.min(1, hlsColor.S));           
        }
        
        // Opacity is clamped to [0, 1] so the alpha value fits in the byte kept by the mask
        // below.
        opacity = Math.max(0, Math.min(1, opacity));
        // The cast truncates, so opacity 0.5 gives alpha 127 (0x7F) and opacity 1 gives 255.
        int alpha = (int)(255.0f * opacity);
        
        // If the last step left the color in RGB form, its channels are used directly; otherwise
        // the HLS state is converted back. In both cases the low 24 bits come from the color and
        // the top byte from alpha.
        return currentlyRGB ? 
            (ARGB & 0x00FFFFFF) | ((alpha << 24) & 0xFF000000) :
            (convertHLStoRGB(hlsColor) & 0x00FFFFFF) | ((alpha << 24) & 0xFF000000); 
    }
    
    /**
     * Working color in HLS form: H in degrees as produced by convertRGBtoHLS, and L and S as
     * fractions that applyColorModifications keeps within [0, 1].
     */
    private static class HLSColorInfo {
        public float H;
        public float L;
        public float S;
        
        public void zero() {
            H = 0;
            L = 0;
            S = 0;
        }
    }
    
    /**
     * Tint 0 returns all bits set (white) and tint 100 returns the color unchanged. Otherwise each
     * channel's startX is moved toward 10.0 by the fraction (100 - tint)/100 of rangeX; tint 75,
     * for instance, moves it a quarter of the way. The result is then mapped back to a channel
     * value through the ratio with log(10.0). Channels are truncated to int, and the computed
     * result has a zero top byte, which the caller's alpha mask replaces.
     */
    private int applyTint(int rgb, int tint) {       
        if (tint == 0) {
            rgb = 0xFFFFFFFF;
        } else if (tint != 100) {
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = (rgb) & 0xFF;
            
            for (int i = 0; i < 3; ++i) {
                int currVal;
                if (i == 0) {
                    currVal = r;
                } else if (i == 1) {
                    currVal = g;
                } else {
                    currVal = b;
                }
                
                double startX = DvzMath.calcPow(10.0, currVal / 255.0);
                double rangeX = 10.0 - startX;
                double newColor = (255.0 * MathUtilities.log((((double) (100 - tint)/100) * rangeX) + startX)) /
                    (MathUtilities.log(10.0));
                 
                if (i == 0) {
                    r = (int) newColor;
                } else if (i == 1) {
                    g = (int) newColor;
                } else {
                    b = (int) newColor;
                }     
            }
            
            rgb = ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00) | (b & 0x000000FF);
        }
        
        return rgb;
    }
    
    /**
     * Counterpart of applyTint with the opposite end point. Shade 0 returns 0 (black) and shade
     * 100 the color unchanged. Otherwise startX is pulled toward 1.0 by (100 - shade)/100 of
     * rangeX; shade 25, for instance, moves it three quarters of the way before the log-ratio
     * mapping.
     */
    private int applyShade(int rgb, int shade) {
        if (shade == 0) {
            rgb = 0x00000000;
        } else if (shade != 100) {
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = (rgb) & 0xFF;
            
            for (int i = 0; i < 3; ++i) {
                int currVal;
                if (i == 0) {
                    currVal = r;
                } else if (i == 1) {
                    currVal = g;
                } else {
                    currVal = b;
                }
                
                double startX = DvzMath.calcPow(10.0, currVal / 255.0);
                double rangeX = startX - 1.0;
                double newColor = (255.0 * MathUtilities.log((startX - (((double) (100 - shade)/100) * rangeX)))) /
                    (MathUtilities.log(10.0));
                 
                if (i == 0) {
                    r = (int) newColor;
                } else if (i == 1) {
                    g = (int) newColor;
                } else {
                    b = (int) newColor;
                }     
            }
            
            rgb = ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00) | (b & 0x000000FF);
        }
        
        return rgb;
    }
    
    /**
     * HLSMAX is the integer scale used by hueToRGB, and RGBMAX scales L to a byte in the gray case
     * of convertHLStoRGB. The float fractions are the segment bounds of the hue ramp.
     */
    private static final int HLSMAX = 255;
    private static final int RGBMAX = 255;
    private static final float ONE_HALF = 0.5f;
    private static final float ONE_SIXTH = 0.16666667f;
    private static final float ONE_THIRD = 0.33333334f;
    private static final float TWO_THIRD = 0.6666667f;
    
    private int convertHLStoRGB(HLSColorInfo hlsColorInfo) {
        
        // if saturation is 0, it is a shade of gray
        // in this case, hue is undefined
        if (hlsColorInfo.S == 0) {
            // For L = 0.5 this gives channels of 128 (rounded); the hue is ignored.
            int v = (int) (hlsColorInfo.L * RGBMAX + 0.5f);
            return (v << 16) | (v << 8) | v;
        } else {
            // normalize the hue to the range [0,360]
            float h = hlsColorInfo.H;
            while (h > 360) h -= 360;
            while (h < 0) h += 360;
            
            // magic2 is the highest and magic1 the lowest channel level for the given L and S;
            // magic2 = L(1+S) or similar is never below L, so magic1 = 2L - magic2 is never above
            // it.
            float magic1, magic2;
            if (hlsColorInfo.L < ONE_HALF) {
                magic2 = hlsColorInfo.L * (1 + hlsColorInfo.S);
            } else {
                magic2 = hlsColorInfo.S - hlsColorInfo.L * hlsColorInfo.S + hlsColorInfo.L;
            }
            magic1 = 2 * hlsColorInfo.L - magic2;
            
            // since hue is in the range [0,360]
            // possible argument values are restricted to the range [0,1]
            h /= 360;
            
            // get RGB, change units from bytes to float
            float magicR = h + ONE_THIRD;
            float magicG = h;
            float magicB = h - ONE_THIRD;

            // After normalization h is in [0, 1], so each offset hue lies within [-1/3, 4/3] and a
            // single add or subtract of 1 brings it back into [0, 1].
            if (magicR < 0) {
                ++magicR;
            } else if (magicR > 1) {
                --magicR;
            }
          
            if (magicG < 0) {
                ++magicG;
            } else if (magicG > 1) {
                --magicG;
            }
          
            if (magicB < 0) {
                ++magicB;
            } else if (magicB > 1) {
                --magicB;
            }

            float magicV;
            
            for (int i = 0; i < 3; ++i) {
                if (i == 0) {
                    magicV = magicR;
                } else if (i == 1) {
                    magicV = magicG;
                } else {
                    magicV = magicB;
                }
              
                // Piecewise ramp: rises from magic1 to magic2 over [0, 1/6), holds magic2 up to
                // 1/2, falls back over [1/2, 2/3), and stays at magic1 after that.
                if (magicV < ONE_SIXTH) {
                    magicV = magic1 + ((magic2 - magic1) * 6 * magicV);
                } else if (magicV < ONE_HALF) {
                    magicV = magic2;
                } else if (magicV < TWO_THIRD) {
                    magicV = magic1 +
                               ((magic2 - magic1) * 6 * (TWO_THIRD - magicV));
                } else {
                    magicV = magic1;
                }
              
                if (i == 0) {
                    magicR = magicV;
                } else if (i == 1) {
                    magicG = magicV;
                } else {
                    magicB = magicV;
                }  
            }

            // Adding 0.5 before the cast rounds to nearest, and the mask keeps each channel to one
            // byte, leaving the top byte zero.
            int result = (((int) ((magicR) * 255.0 + 0.5)) & 0xFF) << 16 |
                         (((int) ((magicG) * 255.0 + 0.5)) & 0xFF) << 8  |
                   (((int) ((magicB) * 255.0 + 0.5)) & 0xFF);
            
            return result;
        }
    }
    
    /**
     * Integer form of the same ramp on a 0..HLSMAX scale, with a hue outside it shifted by one
     * full range. Division is rounded by adding HLSMAX/12 (21) before dividing by HLSMAX/6 (42).
     * Example: n1 0, n2 255, H 21 gives (255*21 + 21)/42 = 128.
     */
    private int hueToRGB(int n1, int n2, int H) {
        // range check: note values passed add/subtract thirds of range
        if (H < 0)
            H += HLSMAX;
      
        if (H > HLSMAX)
            H -= HLSMAX;

        // return r, g, or b value from this tridrant
        if (H < (HLSMAX / 6))
            return ( ((n2 - n1)*H + (HLSMAX/12)) / (HLSMAX/6) + n1);
        else if (H < (HLSMAX / 2))
            return n2;
        else if (H < ((HLSMAX * 2) / 3))
            return ( ((n2 - n1) * (((HLSMAX * 2) / 3) - H) + (HLSMAX / 12)) / (HLSMAX / 6) + n1);
        else
            return (n1);
    }
    
    // The RGB components are normalized to the range [0, 1] before conversion.
    private void convertRGBtoHLS(int color, HLSColorInfo hlsColorInfo) {
        // Example: pure red (255, 0, 0) gives v 1 and m 0, so H 0, L 0.5 and S 1, which
        // convertHLStoRGB maps back to 0xFF0000.
        float r1 = ((color >> 16) & 0xFF) / (float) 0xFF; 
        float g1 = ((color >> 8) & 0xFF) / (float) 0xFF;
        float b1 = (color & 0xFF) / (float) 0xFF;

        float H, L, S;
        float v;
        float m;
      
        v = Math.max(r1, Math.max(g1, b1));
        m = Math.min(r1, Math.min(g1, b1));
        // Equal max and min means a gray with no hue, so H is set to 0 here and S to 0 below,
        // which avoids dividing by v - m = 0.
        if (v == m) {
            H = 0;
        } else if (v == r1) {
            // Java's % keeps the sign of the dividend, so this branch can give a negative hue,
            // about -30 for red 255, green 0, blue 128. convertHLStoRGB normalizes such values
            // into [0, 360].
            H = (g1 - b1) / (v - m) * 60.0f % 360.0f;
        } else if (v == g1) {
            H = (b1 - r1) / (v - m) * 60.0f + 120.0f;
        } else {
            H = (r1 - g1) / (v - m) * 60.0f + 240.0f;
        }
      
        L = (v + m) / 2;
        if (v == m) {
            S = 0;
        } else if (L <= 0.5) {
            S = (v - m) / (v + m);
        } else {
            S = (v - m) / (2 - (v + m));
        }
      
        hlsColorInfo.H = H;
        hlsColorInfo.S = S;
        hlsColorInfo.L = L;
    }    
}
