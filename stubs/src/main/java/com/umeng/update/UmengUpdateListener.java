/*
 * Stand-in for Umeng's update SDK listener (com.umeng.update.UmengUpdateListener), written from the
 * app's callers. status: 0 an update exists, 1 no update, 2 no wifi (only-wifi mode), 3 time-out.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int status, UpdateResponse updateResponse);
}
