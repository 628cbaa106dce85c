/*
 * A checked exception declared by postSpamReport; it carries a message, a cause or both.
 */
package com.lordenia.bluelion.reader.api;

public class SpamReportFaildException extends Exception
{
	private static final long serialVersionUID = -7841040372832239640L;

	public SpamReportFaildException(String errorMsg)
	{
		super(errorMsg);
	}
	
	public SpamReportFaildException(Throwable e)
	{
		super(e);
	}
	
	public SpamReportFaildException(String errorMsg,Throwable e)
	{
		super(errorMsg,e);
	}
}
