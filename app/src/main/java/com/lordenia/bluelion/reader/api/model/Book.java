/*
 * Holds a downloaded book, identified by its id, and turns its local manifest into sections. parse
 * builds a two-level tree of sections with their paragraphs loaded, and getFlatBookSections
 * flattens that tree in reading order. getToc builds a separate flat table of contents from the
 * same manifest. Each of these caches its list on first use while holding a lock on the book.
 * getBookImage caches decoded images per path, and ordering, equality and hashing go by the id.
 */
package com.lordenia.bluelion.reader.api.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;
import com.lordenia.bluelion.reader.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Serializable, Comparable<Book> {

	private static final String MANIFEST = "/manifest";
	private static final long serialVersionUID = 8986340919981162591L;

	/**
	 * Top-level sections built by parse, null until parse has run; child sections hang off each
	 * section's childSections.
	 */
	public List<BookSection> bookSections = null;

	/**
	 * Cached by getToc and null until it first succeeds. It is reset to null when building fails,
	 * so a later call reads the manifest again.
	 */
	public List<BookSection> toc = null;

	public long id;
	public String title;

	public String coverUrl;

	private List<BookSection> flatBookSections = null;

	// not kept when the book is serialized: drawables are not serializable
	private transient HashMap<String, Drawable> images = new HashMap<String, Drawable>();

	public Book() {
	}

	public Book(JSONObject obj) throws BluelionApiException, JSONException {
		id = ParseUtil.getInt("id", obj);
	}
	
	/**
	 * Reads the manifest's content array once. An entry without children becomes a top-level
	 * section, and an entry with children becomes a section whose childSections hold each child;
	 * every one has its paragraphs loaded. Later calls do nothing while bookSections is non-null.
	 * JSON and IO errors are rethrown as BluelionApiException carrying the original message.
	 */
	public void parse(Context ctx) throws BluelionApiException {
		synchronized (this) {
			if (bookSections == null) {
				bookSections = new ArrayList<BookSection>();
				try {
					// 从/manifest中得到目录（toc）
					JSONArray contents = Util.getJSONObject(
							Util.getBookLocation(ctx, id) + MANIFEST)
							.getJSONArray("content");
					for (int i = 0; i < contents.length(); i++) {
						JSONObject obj = (JSONObject) (contents.get(i));
						if (obj.isNull("children")) {
							BookSection section = new BookSection(obj, this.id);
							this.bookSections.add(section);
							parseSectionContent(section, ctx);
						} else {
							BookSection section = new BookSection(obj, this.id);
							parseSectionContent(section, ctx);
							JSONArray children = obj.getJSONArray("children");
							for (int j = 0; j < children.length(); j++) {
								BookSection subSection = new BookSection(
										(JSONObject) children.get(j), this.id);
								parseSectionContent(subSection, ctx);
								section.childSections.add(subSection);
							}
							this.bookSections.add(section);
						}
					}
				} catch (JSONException e) {
					BluelionApiException bluelionException = new BluelionApiException(
							e);
					bluelionException.setErrorMsg(e.getMessage());
					throw bluelionException;
				} catch (IOException e) {
					BluelionApiException bluelionException = new BluelionApiException(
							e);
					bluelionException.setErrorMsg(e.getMessage());
					throw bluelionException;
				}
			}
		}
	}

	/**
	 * Returns a flat list, not a tree. Entries without children are added as they are; for entries
	 * with children only the children are added, so the parent itself does not appear.
	 */
	public List<BookSection> getToc(Context ctx) throws BluelionApiException {
		synchronized (this) {
			if (toc == null) {
				toc = new ArrayList<BookSection>();
				try {
					// 从/manifest中得到目录（toc）
					JSONArray contents = Util.getJSONObject(
							Util.getBookLocation(ctx, id) + MANIFEST)
							.getJSONArray("content");
					for (int i = 0; i < contents.length(); i++) {
						JSONObject obj = (JSONObject) (contents.get(i));
						if (obj.isNull("children")) {
							BookSection section = new BookSection(obj, this.id);
							toc.add(section);
						} else {
							BookSection parentSection = new BookSection(obj,
									this.id);
							parseSectionContent(parentSection, ctx);
							JSONArray children = obj.getJSONArray("children");
							for (int j = 0; j < children.length(); j++) {
								BookSection section = new BookSection(
										(JSONObject) children.get(j), this.id);
								toc.add(section);
							}
						}
					}
				} catch (JSONException e) {
					toc = null;
					BluelionApiException bluelionException = new BluelionApiException(
							e);
					bluelionException.setErrorMsg(e.getMessage());
					throw bluelionException;
				} catch (IOException e) {
					toc = null;
					BluelionApiException bluelionException = new BluelionApiException(
							e);
					bluelionException.setErrorMsg(e.getMessage());
					throw bluelionException;
				}
			}
			return toc;
		}
	}

	/**
	 * Fills section.paragraphs. A section with no target gets one H2 paragraph made from its
	 * title. Otherwise the file named by target inside the book's folder is read. An item with
	 * parent_tag or parent_type is a list, and its text array adds one LIST paragraph per element.
	 * An item with type adds one paragraph, and any other item is skipped.
	 */
	private void parseSectionContent(BookSection section, Context ctx)
			throws IOException, JSONException {
		if (section.target != null) {
			JSONArray contents = Util.getJSONObject(
					Util.getBookLocation(ctx, section.bookId) + "/"
							+ section.target).getJSONArray("content");
			for (int j = 0; j < contents.length(); j++) {
				JSONObject contentObj = (JSONObject) contents.get(j);
				if (contentObj.has("parent_tag")
						|| contentObj.has("parent_type")) {
					JSONArray listContents = contentObj.getJSONArray("text");
					for (int k = 0; k < listContents.length(); k++) {
						Paragraph paragraph = new Paragraph(
								listContents.getJSONObject(k), section.target,
								Paragraph.ParagraphType.LIST);
						section.paragraphs.add(paragraph);
					}
				} else if (contentObj.has("type")) {
					Paragraph paragraph = new Paragraph(
							contentObj, section.target);
					section.paragraphs.add(paragraph);
				}
			}
		} else {
			section.paragraphs.add(new Paragraph(section.title, Paragraph.ParagraphType.H2, section.target));
		}
	}

	/**
	 * Lists each top-level section followed by its children, one level deep, which matches the
	 * depth parse builds. It reads bookSections, so parse must have run first. The result is
	 * cached, so sections added later are not reflected.
	 */
	public List<BookSection> getFlatBookSections() {
		synchronized (this) {
			if (flatBookSections == null) {
				flatBookSections = new ArrayList<BookSection>();
				for (BookSection section : bookSections) {
					flatBookSections.add(section);
					if (section.hasChild()) {
						for (BookSection subSection : section.childSections) {
							flatBookSections.add(subSection);
						}
					}
				}
			}
			return flatBookSections;
		}
	}

	/**
	 * The map is transient, so it is null after deserialization and is recreated here. If a file
	 * cannot be decoded, null is cached for its path; the lookup then misses, and decoding is
	 * tried again on the next call.
	 */
	public Drawable getBookImage(Context ctx, String path) {
		if (images == null) {
			images = new HashMap<String, Drawable>();
		}
		Drawable drawable = images.get(path);
		if (drawable == null) {
			String fileName = Util.getBookLocation(ctx, this.id) + "/"
					+ path;
			drawable = Drawable.createFromPath(fileName);
			images.put(path, drawable);
		}
		return drawable;
	}

	@Override
	public int compareTo(Book another) {
		// by id, as equals
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Book other = (Book) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

}
