/*
 * A serializable holder of a nullable Long id and a name, both filled in through setters. An id
 * that is never set stays null rather than -1.
 */
package com.lordenia.bluelion.reader.util;

import java.io.Serializable;

/**
 * A person mentioned in a post: the user's id and the name shown after "@".
 */
public class KeyValue implements Serializable {

	private static final long serialVersionUID = 5237604813093326911L;

	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
