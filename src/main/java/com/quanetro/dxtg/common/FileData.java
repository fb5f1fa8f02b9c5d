/*
 * Groups an input stream with a callback object and its associated data.
 */
package com.quanetro.dxtg.common;

import java.io.InputStream;

class FileData
{
  Object callbackData;

  ZipCallback callbackObject;

  InputStream inputStream;
}
