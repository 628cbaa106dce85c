/*
 * Records where one laid-out page of a book begins, at which text size, and the lines placed on
 * it. A page is created with its starting position and then filled through addLine, which also
 * builds a short preview in bookMarkContents. equals and hashCode compare the same fields,
 * including the whole lines list. They leave out endParagraph, realPageNumber and timestamp.
 */
package com.lordenia.bluelion.reader.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 功能描述：记录解析分页的信息<br>
 */
public class PageInfo implements Serializable {

    private static final long serialVersionUID = -802516662325484179L;

    public Long bookId;

    public int sectionIndex;
    
    public int startParagraph;
    
    public int paragraphOffset;
    
    public int endParagraph;
    
    public int pageNumber;
    
    public int realPageNumber = 0;
    
    public float textSize;

    public String sectionTitle;
    
    public boolean isBookmark = false;
    
    public String bookMarkContents = "";
    
    /**
     * Being transient, it is dropped by Java serialization, so a deserialized page has a null
     * timestamp.
     */
    public transient Date timestamp;
    
    /**
     * getLines returns this list itself, so callers see later addLine calls, and their own changes
     * reach the page.
     */
    private volatile List<Line> lines = new ArrayList<Line>();

    /**
     * <p>
     * Constructs a new Page
     * </p>
     */
    public PageInfo() {
    }

    /**
     * endParagraph and pageNumber stay 0, and the line list stays empty, until they are set or
     * filled later.
     */
    public PageInfo(Long bookId, int sectionIndex, int startParagraph, int paragraphOffset, float textSize, String sectionTitle) {
        this.bookId = bookId;
        this.sectionIndex = sectionIndex;
        this.startParagraph = startParagraph;
        this.paragraphOffset = paragraphOffset;
        this.textSize = textSize;
        this.sectionTitle = sectionTitle;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void addLine(Line line) {
        lines.add(line);
        
        // The length is checked before appending, so the preview can pass 50 characters: at 48,
        // adding a 30-character string gives 78. After that, nothing more is added.
        if (bookMarkContents.length() < 50) {
        	bookMarkContents += line.getBookMarkString();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
        
        result = prime * result + ((bookMarkContents == null) ? 0 : bookMarkContents.hashCode());
        result = prime * result + (isBookmark ? 1231 : 1237);
        // Because the lines are hashed, the hash changes whenever addLine runs. A page put in a
        // hash-based set or map before its lines are added will hash differently afterwards.
        result = prime * result + ((lines == null) ? 0 : lines.hashCode());
        result = prime * result + pageNumber;
        result = prime * result + paragraphOffset;
        result = prime * result + sectionIndex;
        result = prime * result + startParagraph;
        result = prime * result + Float.floatToIntBits(textSize);
        result = prime * result + ((sectionTitle != null) ? sectionTitle.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PageInfo other = (PageInfo) obj;
        if (bookId == null) {
            if (other.bookId != null)
                return false;
        } else if (!bookId.equals(other.bookId))
            return false;
        
        
        if (bookMarkContents == null) {
        	if (other.bookMarkContents != null){
        		return false;
        	}
        } else if (!bookMarkContents.equals(other.bookMarkContents)){
        	return false;        	
        }
        if (isBookmark != other.isBookmark)
            return false;
        if (lines == null) {
            if (other.lines != null)
                return false;
        } else if (!lines.equals(other.lines))
            return false;
        if (pageNumber != other.pageNumber)
            return false;
        if (paragraphOffset != other.paragraphOffset)
            return false;
        if (sectionIndex != other.sectionIndex)
            return false;
        if (startParagraph != other.startParagraph)
            return false;
        // Comparing raw bits matches the hash: NaN equals NaN here, while 0.0 and -0.0 differ.
        if (Float.floatToIntBits(textSize) != Float.floatToIntBits(other.textSize))
            return false;
        if (sectionTitle == null) {
        	if (other.sectionTitle != null){
        		return false;
        	}
        } else if (!sectionTitle.equals(other.sectionTitle)){
        	return false;        	
        }
        return true;
    }
    @Override
    public String toString() {
        // A fixed locale keeps the formatting independent of the device locale.
        return String.format(Locale.CHINA, "section=%d, start_para=%d, end_para=%d, pageNo=%d, realPageNo=%d paraOffset=%d",
                sectionIndex, startParagraph, endParagraph, pageNumber, realPageNumber, paragraphOffset);
    }

}
