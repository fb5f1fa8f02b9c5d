/*
 * Lets a caller supply an archive entry's uncompressed bytes by writing them to a given output
 * stream.
 */
package com.quanetro.dxtg.common;

import java.io.IOException;
import java.io.OutputStream;

public interface ZipCallback
{
  /**
   * Bytes written here are deflated and counted toward the entry's CRC and size; the last argument
   * is that file's callback data, or null when none was given.
   */
  public void writeUncompressedFileData(OutputStream outputStream,
                                        String filename,
                                        Object What) throws IOException;
}
