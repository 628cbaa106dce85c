/*
 * Uploads locally stored reading history through the reading API when the device is online, then
 * clears the local copies. Article-read records go up whenever a network is connected or
 * connecting, while book reading progress goes up only when the application reports Wi-Fi. Each
 * batch is read from the shared SQLite persistence instance, sent record by record, and deleted
 * after the loop ends. An exception skips the delete, so the whole batch stays for a later intent
 * and the records already sent are sent again.
 */
package com.lordenia.bluelion.reading.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.BluelionReadingApplication;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReadingHistoryService extends IntentService {

	private static final String TAG = "ReadingHisotryService";
	private final SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();
	private static final BluelionReading api = BluelionReadingImpl.getBluelionReadingInstance();
	
	public ReadingHistoryService() {
	    super(ReadingHistoryService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// first.
		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()){

			try{
				List<Map<String, Object>> records = ps.getArticleReadingRecord();

				for(Map<String, Object> record : records){
					// The casts assume the stored types are Integer, Long and Date, and a mismatch
					// throws a ClassCastException that the catch below handles.
					api.recordArticleRead(Util.getArticleType((Integer)record.get("type")), (Long)record.get("article_id"), (Date)record.get("time_stamp"));
				}

				ps.deleteArticleReadingRecord();
			}catch(Exception e){
				Log.e(TAG, "failed to record reading ", e);
			}
		}
		
		if(((BluelionReadingApplication)getApplicationContext()).hasWifi()){
			try{
				List<Map<String, Object>> records = ps.getBookReadingProgress();
				for(Map<String, Object> record : records){
					PageInfo pageInfo = new PageInfo();
					pageInfo.bookId = (Long) record.get("bookId");
					pageInfo.sectionIndex = (Integer) record.get("sectionIdx");
					pageInfo.startParagraph = (Integer) record.get("paragraphOffset");
					Date timestamp = (Date) record.get("timestamp");
					// Unboxing a null percentage throws a NullPointerException, which is caught,
					// so this batch is kept.
					int percentage = (Integer) record.get("percentage");
					api.saveReadProgress(pageInfo, timestamp, percentage);
				}
				
				ps.deleteBookReadingProgress();
				
			}catch(Exception e){
				Log.e(TAG, "failed to record book reading ", e);
			}
		}
	}
}
