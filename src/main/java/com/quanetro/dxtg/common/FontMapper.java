/*
 * Maps a font name to one of four generic family names by case-sensitive substring search over
 * keyword lists. Lists are tried in order: monospaced, then "Comic", then sans-serif, then serif.
 * Returns null when no keyword matches.
 */
package com.quanetro.dxtg.common;

public class FontMapper
{
  public static String SERIF_FONT_NAME = "serif";
  public static String SANS_SERIF_FONT_NAME = "sans serif";
  public static String MONOSPACED_FONT_NAME = "monospace";
  /**
   * Comic names therefore map to the same "monospace" string as monospaced fonts.
   */
  public static String COMIC_SANS_FONT_NAME =  "monospace";
  
  public static String mapFont ( String fontName ) 
  {
    // Order settles overlaps: "DejaVu Sans Mono" contains both "Sans" and "Mono" but maps to
    // monospace. A null name throws NullPointerException at the first indexOf.
    return isMonospaced( fontName ) ? MONOSPACED_FONT_NAME
          :isComicSansSerif( fontName ) ? COMIC_SANS_FONT_NAME
          :isSansSerif( fontName ) ? SANS_SERIF_FONT_NAME
          :isSerif( fontName ) ? SERIF_FONT_NAME
          : null;
  }
  
  /**
   * Each keyword list includes its own output name, so a mapped name such as "monospace" maps back
   * to itself.
   */
  private static boolean isMonospaced ( String name ) 
  {
    String monoSpacedKeywords[] = {
      "Courier", "Cumberland", "Console", "Mono", MONOSPACED_FONT_NAME
    };
    
    for ( int i = 0; i < monoSpacedKeywords.length; i++ ) 
    {
      if ( name.indexOf( monoSpacedKeywords[ i ] ) != -1 ) 
      {
        return true;
      }
    }
    return false;
  }
  
  private static boolean isComicSansSerif ( String name )
  {
    return name.indexOf( "Comic" ) != -1; 
  }
  
  private static boolean isSansSerif ( String name ) 
  {    
    String sansSerifKeywords[] = {
      "Arial", "Albany", "Tahoma", "Verdana", "Impact", "Swiss", "Bitstream Vera Sans", 
      "Lucida Sans", "Trebuchet", "Helvetica", "Century Gothic", "Consolas", "Sans",
      SANS_SERIF_FONT_NAME
    };
    
    for ( int i = 0; i < sansSerifKeywords.length; i++ ) 
    {
      if ( name.indexOf( sansSerifKeywords[ i ] ) != -1 ) 
      {
        return true;
      }
    }
    return false;
  }
  
  private static boolean isSerif ( String name ) 
  {
    String serifKeywords[] = {
      "Times", "Thorndale", "Garamond", "Georgia", "Cambria", "Serif", SERIF_FONT_NAME
    };
    
    for ( int i = 0; i < serifKeywords.length; i++ ) 
    {
      if ( name.indexOf( serifKeywords[ i ] ) != -1 ) 
      {
        return true;
      }
    }
    return false;
  }
}
