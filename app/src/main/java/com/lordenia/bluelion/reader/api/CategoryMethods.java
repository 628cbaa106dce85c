/*
 * Declares no members, yet it still appears in BluelionReading's extends list, so it adds nothing
 * to that type.
 */
package com.lordenia.bluelion.reader.api;

public interface CategoryMethods 
{
}
