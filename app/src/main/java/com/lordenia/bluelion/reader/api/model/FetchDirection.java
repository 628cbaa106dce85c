/*
 * Two-value direction marker, Before or After, with no behaviour.
 */
package com.lordenia.bluelion.reader.api.model;

public enum FetchDirection {
  
  Before,
  After;
}
