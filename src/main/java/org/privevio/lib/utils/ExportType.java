/*
 * String labels for the two export kinds, Word and Photo.
 */
package org.privevio.lib.utils;

public class ExportType {
  public static final String EXPORTWORD="Word";
  public static final String EXPORTPHOTO="Photo";
}
