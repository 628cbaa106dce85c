/*
 * Stand-in for Urban Airship's old push library notification builder
 * (com.urbanairship.push.CustomPushNotificationBuilder), written from the app's callers: the
 * resource ids of the notification's icon and layout, which PushManager keeps.
 */
package com.urbanairship.push;

public class CustomPushNotificationBuilder {
	public int statusBarIconDrawableId;
	public int layout;
	public int layoutIconDrawableId;
	public int layoutIconId;
	public int layoutSubjectId;
	public int layoutMessageId;
}
