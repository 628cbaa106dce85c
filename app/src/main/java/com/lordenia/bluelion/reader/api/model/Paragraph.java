/*
 * Represents one paragraph of an article as a type, an ordered list of text snippets, the id of
 * its section and, for pictures, an Image. The JSON constructors hand text to parseContent, which
 * turns each snippet object into a TextSnippet through parseParagraph. parseNAsLineBreak can be
 * called afterwards to split plain-text snippets at newlines, with line breaks placed between the
 * pieces.
 */
package com.lordenia.bluelion.reader.api.model;

import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Paragraph implements Serializable {


	private static final long serialVersionUID = 4561451063060353995L;
	public static final String KIND_FOOTNOTE = "footnote";
	public static final String KIND_EMPHASIZE = "emphasize";
	public static final String KIND_PLAIN_TXT = "plaintext";
	
	public static enum ParagraphType {
	    PARAGRAPH,
	    BLOCKQUOTE, H1,H2,H3,H4,H5,H6,
	    LIST,
	    IMAGE, VIDEO
	}
	
	public static class TextSnippet implements Serializable {
        private static final long serialVersionUID = 1L;
        public TextKind kind;
        public String content;
        private static TextSnippet lineBreakTextSnippet = null;
        public final static String PARA_BLOCK = "　　";
        
        /**
         * Creates the line-break snippet on first use and returns that same object on every later
         * call. All paragraphs therefore share it, and a change to its fields shows everywhere.
         */
        public static TextSnippet getLineBreak() {
            if (lineBreakTextSnippet == null) {
                lineBreakTextSnippet = new TextSnippet();
                lineBreakTextSnippet.kind = TextKind.LINEBREAK;
            }
            return lineBreakTextSnippet;
        }
    }
	
	public static class Image implements Serializable {
	private static final long serialVersionUID = -5060520839811654157L;
        public String src;
        public String legendText;
        public int height;
        public int width;
       
        public Image(){
        }
        
        public Image(String src, String legendText, int height, int width) {
            this.src = src;
            this.legendText = legendText;
            this.height = height;
            this.width = width;
        }       
    }
	
	
	
	
	public static enum TextKind {
		PLAIN_TEXT, FOOTNOTE, EMPHASIZE, LINEBREAK
	}

    public ParagraphType type;
    public List<TextSnippet> textSnippets = new ArrayList<TextSnippet>();
    public String sectionId;

    public Image image;

    /**
     * Wraps the whole text in one PLAIN_TEXT snippet; any newlines in it stay until
     * parseNAsLineBreak is called.
     */
    public Paragraph(String text, ParagraphType type, String sectionId) {
    	this.type = type;
        this.sectionId = sectionId;
    	TextSnippet ts = new TextSnippet();
        ts.kind = TextKind.PLAIN_TEXT;
        ts.content = text;
        textSnippets.add(ts);
    }
    
    public Paragraph(JSONObject paraJson, String sectionId) throws JSONException {
        // An img entry gets an Image and no snippets. A video entry leaves type null and
        // textSnippets empty. Any unlisted type is read as a plain paragraph.
        String type = ParseUtil.getRawString("type", paraJson);
        this.sectionId = sectionId;
        if ("p".equals(type)){
        	this.type = ParagraphType.PARAGRAPH;
        	parseContent(paraJson);
        }else if ("h1".equals(type)
        		||"h2".equals(type)
        		||"h3".equals(type)
        		||"h4".equals(type)
        		||"h5".equals(type)
        		||"h6".equals(type)){
        	// Only exact h1 to h6 reach this line, so upper-casing always names an existing
        	// constant, for example h3 to H3.
        	this.type = ParagraphType.valueOf(type.toUpperCase());
        	parseContent(paraJson);
        }else if ("blockquote".equals(type)){
        	this.type = ParagraphType.BLOCKQUOTE;
        	parseContent(paraJson);
        }else if ("img".equals(type)){
        	this.type = ParagraphType.IMAGE;
        	Image image = new Image();
            image.height = ParseUtil.getInt("height", paraJson);
            image.width = ParseUtil.getInt("width", paraJson);
            image.src = ParseUtil.getRawString("src", paraJson);
            image.legendText = ParseUtil.getRawString("text", paraJson);
            this.image = image;      
        }else if ("video".equals(type)){
        	// video paragraphs are not parsed
        }else {
        	// unknown types fall back to a plain paragraph
        	this.type = ParagraphType.PARAGRAPH;
        	parseContent(paraJson);
        }
        
    }
    
    /**
     * Takes the type from the caller and does not read the type key.
     */
    public Paragraph(JSONObject paraJson, String sectionId, ParagraphType type) throws JSONException {
    	this.type = type;
        this.sectionId = sectionId;
        parseContent(paraJson);        
    }
    
    
    
    /**
     * Accepts three shapes: text as an array of snippet objects, text as a single object, or no
     * text key. Without a text key, the paragraph object itself holds content and kind. Any other
     * value under text, such as a bare string, fails the cast with ClassCastException.
     */
    private void parseContent(JSONObject paraJson) throws JSONException {
    	if (paraJson.has("text")) {
            Object txt = paraJson.get("text");
            if (txt instanceof JSONArray) {
                JSONArray ta = (JSONArray) txt;
                for (int i = 0; i < ta.length(); i++) {
                    textSnippets.add(parseParagraph((JSONObject) ta.get(i)));
                }
            } else {
                textSnippets.add(parseParagraph((JSONObject) txt));
            }
        } else {
            textSnippets.add(parseParagraph(paraJson));
        }
    }

   
   

	/**
	 * Splits each plain-text snippet at its first newline and rechecks the remainder on the next
	 * pass, so ab\ncd\nef becomes ab, break, cd, break, ef. A trailing newline leaves an empty
	 * snippet after the break. Other kinds are left untouched, and a second call changes nothing.
	 */
	public void parseNAsLineBreak() {
		for (int i = 0; i < textSnippets.size(); i++) {
			if (textSnippets.get(i).kind == TextKind.PLAIN_TEXT
					&& textSnippets.get(i).content.contains("\n")) {
				TextSnippet ts = new TextSnippet();
				ts.kind = TextKind.PLAIN_TEXT;
				ts.content = textSnippets.get(i).content.substring(textSnippets
						.get(i).content.indexOf('\n') + 1);
				textSnippets.add(i + 1, ts);
				textSnippets.get(i).content = textSnippets.get(i).content
						.substring(0, textSnippets.get(i).content.indexOf('\n'));
				textSnippets.add(i + 1, TextSnippet.getLineBreak());
				// skip the inserted line break; the remainder is checked next
				i++;
			}
		}
	}

    private TextSnippet parseParagraph(JSONObject txt) {
        TextSnippet ts = new TextSnippet();
        String content = ParseUtil.getRawString("content", txt);
        String kind = ParseUtil.getRawString("kind", txt);
        if (KIND_PLAIN_TXT.equals(kind)) {
            // matches needs the whole string to be newlines, so \n\n becomes LINEBREAK but a\n
            // stays PLAIN_TEXT; the content is kept either way. A kind other than the three known
            // ones leaves kind null.
            if (content.matches("\n+")) {
                ts.kind = TextKind.LINEBREAK;
            } else {
                ts.kind = TextKind.PLAIN_TEXT;
            }
        } else if (KIND_FOOTNOTE.equals(kind)) {
            ts.kind = TextKind.FOOTNOTE;
        } else if (KIND_EMPHASIZE.equals(kind)){
            ts.kind = TextKind.EMPHASIZE;
        }
        ts.content = content;
        return ts;
    }

   
}
