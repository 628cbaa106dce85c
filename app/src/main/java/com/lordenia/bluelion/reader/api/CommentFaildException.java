/*
 * A checked exception declared by the comment posting methods on top of the API and authentication
 * exceptions; it carries a message, a cause or both.
 */
package com.lordenia.bluelion.reader.api;

public class CommentFaildException extends Exception
{
	private static final long serialVersionUID = -7841040372832239640L;

	public CommentFaildException(String errorMsg)
	{
		super(errorMsg);
	}
	
	public CommentFaildException(Throwable e)
	{
		super(e);
	}
	
	public CommentFaildException(String errorMsg,Throwable e)
	{
		super(errorMsg,e);
	}
}
