/*
 * A book section holding its paragraphs, optional child sections and laid-out pages. Static
 * helpers treat a list of sections as one sequence of pages. A position is a Point whose x is the
 * section index and y the page index within that section. next and previous step one page across
 * section boundaries, and the at methods repeat those steps. A step past the end gives x of -1,
 * and a step before the start gives y of -1.
 */
package com.lordenia.bluelion.reader.api.model;

import android.graphics.Point;

import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class BookSection implements Serializable {

	private static final long serialVersionUID = -2379050170195313257L;

	public String content;

	public List<Paragraph> paragraphs = new ArrayList<Paragraph>();
	
	public long bookId;

	public List<BookSection> childSections = new ArrayList<BookSection>();
	/**
	 * Pages laid out for this section; getNum returns its size.
	 */
	private LinkedList<PageInfo> pageInfos = new LinkedList<PageInfo>();

	public Integer id;
	public String title;

	public String target;

	public BookSection() {
	}

	public BookSection(JSONObject obj, long bookId, boolean isChildSection) {
		this.id = ParseUtil.getInt("id", obj);
		this.title = ParseUtil.getRawString("title", obj);
		this.target = ParseUtil.getRawString("target", obj);
		this.bookId = bookId;
	}
	
	public BookSection(JSONObject obj, long bookId) {
		this(obj, bookId, false);
	}
	
	public boolean hasChild() {
		return (childSections.size() > 0);
	}
	
	public int getNum() {
		return pageInfos.size();
	}

	public LinkedList<PageInfo> getPageInfos() {
		return pageInfos;
	}

	public void setPageInfos(LinkedList<PageInfo> pageInfos) {
		this.pageInfos = pageInfos;
	}
	
	public static int getWhole(List<BookSection> bookSections) {
		int count = 0;
		for (BookSection section : bookSections) {
			count += section.getNum();
		}
		return count;
	}
	
	/**
	 * Returns null for a null point, or for a point outside the list or outside that section's
	 * pages.
	 */
	public static PageInfo getPage(List<BookSection> bookSections,
			Point at) {
		if (at == null) {
			return null;
		}
		if (at.x < 0 || at.y < 0
				|| at.x >= bookSections.size()
				|| at.y >= bookSections.get(at.x)
						.getNum()) {
			return null;
		} else {
			return bookSections.get(at.x).getPageInfos()
					.get(at.y);
		}
	}
	
	/**
	 * Walks N pages forward from the first page of the first section and returns null if the end
	 * comes first. N of 0 or less gives (0, 0). For example, with sections of 2 and 3 pages, N = 3
	 * passes (0, 1) and (1, 0) and ends at (1, 1).
	 */
	public static Point at(List<BookSection> bookSections, int N) {
		Point current = new Point();
		current.x = 0;
		current.y = 0;
		int currentSection = current.x;
		int currentPage = current.y;
		Point ret = current;
		
		for (int n = N; n > 0; n--) {
			ret = next(bookSections, currentSection, currentPage);
			if (ret.x == -1 || ret.y == -1) {
				ret = null;
				break;
			}
			currentSection = ret.x;
			currentPage = ret.y;
			
		}
		
		return ret;
	}
	
	/**
	 * Moves |N| pages from current, forward for positive N and back for negative N; n -= n / |n|
	 * brings n one step toward zero. At a boundary it stops and returns the marker point from next
	 * or previous instead of null. N of 0 returns a copy of current. For example, from (1, 0) with
	 * a 3-page first section, N = -2 gives (0, 2) and then (0, 1).
	 */
	public static Point at(List<BookSection> bookSections, int N, Point current) {
		int currentSection = current.x;
		int currentPage = current.y;
		Point ret = new Point();
		ret.x = current.x;
		ret.y = current.y;
		for (int n = N; n != 0; n -= n / Math.abs(n)) {
			ret = move(bookSections, currentSection, currentPage, n);
			if (ret.x == -1 || ret.y == -1) {
				break;
			}
			currentSection = ret.x;
			currentPage = ret.y;
		}
		return ret;
	}
	
	public static Point move(List<BookSection> bookSections, int currentSection, int currentPage, int n) {
		return n > 0 ? next(bookSections, currentSection, currentPage) : previous(bookSections, currentSection, currentPage);
	}
	
	public static Point next(List<BookSection> bookSections, int currentSection, int currentPage) {
		Point ret = new Point();
		if (bookSections.get(currentSection).getPageInfos().size() > currentPage + 1) {
			ret.x = currentSection;
			ret.y = currentPage + 1;
		} else if (bookSections.size() > currentSection + 1){
			ret.x = currentSection + 1;
			ret.y = 0;
		} else {
			ret.x = -1;
			ret.y = 0;
		}
		return ret;
	}
	
	public static Point previous(List<BookSection> bookSections, int currentSection, int currentPage) {
		Point ret = new Point();
		if (currentPage == 0) {
			if (currentSection == 0) {
				ret.x = 0;
				ret.y = -1;
			} else {
				ret.x = currentSection - 1;
				ret.y = bookSections.get(ret.x).getNum() - 1;
			}
		} else {
			ret.x = currentSection;
			ret.y = currentPage - 1;
		}
		
		return ret;
		
	}
	
}
