/*
 * A subclass that only passes the bucket name, user name and password to its superclass
 * constructor.
 */
package com.lordenia.bluelion.reader.util;

/**
 * The UpYun storage client, served by com.upyun:java-sdk.
 */
public class UpYun extends main.java.com.UpYun {

	public UpYun(String bucketName, String userName, String password) {
		super(bucketName, userName, password);
	}
}
