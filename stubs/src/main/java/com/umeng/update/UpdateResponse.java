/*
 * Stand-in for Umeng's update SDK answer (com.umeng.update.UpdateResponse), written from the app's
 * callers. The app only hands it on to UmengUpdateAgent.showUpdateDialog, which shows these fields.
 */
package com.umeng.update;

public class UpdateResponse {
	/** the offered version name */
	public String version;

	/** what changed in that version */
	public String updateLog;

	/** where the new package can be downloaded */
	public String path;
}
