/*
 * Pairs a news module's display name with its code. The constants are code values, and ALL is
 * upper case beside the lowercase codes.
 */
package com.lordenia.bluelion.reader.api.model;

import java.io.Serializable;

public class NewsModule implements Serializable {

	private static final long serialVersionUID = -9211720197761003650L;

	public static final String INDUSTRY_OBSERVER  = "industry_observer";

	public static final String LION_BOOKS  = "lion_books";
	
    public static final String ACTIVITIES = "activities";
    
    public static final String ALL = "ALL";

	public String name;
	public String code;

	public NewsModule() {
	}

    public NewsModule(String name, String code) {
        this.name = name;
        this.code = code;
    }


}
