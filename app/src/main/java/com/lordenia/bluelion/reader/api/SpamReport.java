/*
 * Describes a spam report as an optional news item id plus an optional reason and turns it into
 * request parameters. The id uses -1 to mean absent, which the one-argument constructor sets.
 * toParams drops each part that is absent or blank.
 */
package com.lordenia.bluelion.reader.api;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;

public class SpamReport implements Serializable{

	private static final long serialVersionUID = 4349104893765431930L;
	private long newsItemId;
	private String reason;
	
	public SpamReport(String reason)
	{
		this.newsItemId=-1;
		this.reason=reason;
	}
	
	public SpamReport(long newsItemId,String reason)
	{
		this.newsItemId=newsItemId;
		this.reason=reason;
	}
	
	public ArrayList<NameValuePair> toParams() 
	{
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// For example, new SpamReport("ads") gives only reason=ads, and new SpamReport(7, "  ")
		// gives only news_item_id=7.
		if(newsItemId!=-1)
		{
		   params.add(new BasicNameValuePair("news_item_id",String.valueOf(newsItemId)));
		}
		// A whitespace-only reason is skipped, but a nonblank reason is sent untrimmed.
		if(reason!=null&&reason.trim().length()>0)
		{
		   params.add(new BasicNameValuePair("reason",reason));
		}
		return params;
	}
	
	public long getNewsItemId() {
		return newsItemId;
	}
	/**
	 * Setting -1 drops the id from toParams again.
	 */
	public void setNewsItemId(long newsItemId) {
		this.newsItemId = newsItemId;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
}
