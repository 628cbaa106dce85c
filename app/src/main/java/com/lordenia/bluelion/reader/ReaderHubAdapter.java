package com.lordenia.bluelion.reader;

/**
 * marks the activities that show one piece of reading (article, news, rss news); BaseArticleActivity
 * implements it. Nothing calls through this type, so it declares no methods.
 */
public interface ReaderHubAdapter {
}
