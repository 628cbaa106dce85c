/*
 * One laid-out line of text: an ordered list of segments plus a paragraph type and a height. Each
 * segment holds a text kind, its content and an optional image. add appends segments and returns
 * the line for chaining, and finish closes it with a segment whose fields are all null.
 */
package com.lordenia.bluelion.reader.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Line implements Serializable {

  private static final long serialVersionUID = -2475508022026114379L;
  /* default is H4 */
  public Paragraph.ParagraphType type;
  public final List<KeyValuePair> contents;
  private int height;

  public int getHeight() {
    return height;
  }

  /**
   * Keeps the largest height passed in; a smaller value is ignored.
   */
  public void setHeight(int height) {
    if (this.height < height)
      this.height = height;
  }

  /**
   * Null unless set by the two-argument constructor.
   */
  public Boolean isTitle;

  public class KeyValuePair implements Serializable {

    private static final long serialVersionUID = -687623839908463387L;

    public KeyValuePair(Paragraph.TextKind kind, String content) {
      this.kind = kind;
      this.content = content;
    }

    public KeyValuePair(Paragraph.TextKind kind, String content, Paragraph.Image img) {
      this.kind = kind;
      this.content = content;
      this.image = img;
    }

    public final Paragraph.TextKind kind;
    public final String content;

    public Paragraph.Image image;

    public void draw() {

    }
  }

  public Line() {
    this.type = Paragraph.ParagraphType.H4;
    contents = new ArrayList<KeyValuePair>();
  }

  public Line(Paragraph.ParagraphType type) {
    this.type = type;
    contents = new ArrayList<KeyValuePair>();
  }

  public Line(boolean isTitle, Paragraph.ParagraphType type) {
    this.isTitle = isTitle;
    this.type = type;
    contents = new ArrayList<KeyValuePair>();
  }

  public Line add(String text, Paragraph.TextKind kind) {
    contents.add(new KeyValuePair(kind, text));
    return this;
  }

  public Line add(String content, Paragraph.TextKind kind, Paragraph.Image image) {
    contents.add(new KeyValuePair(kind, content, image));
    return this;
  }

  public Line finish() {
    contents.add(new KeyValuePair(null, null, null));
    return this;
  }

  /**
   * Joins the leading PLAIN_TEXT segments. It stops at the first segment of another kind,
   * including the null one from finish, or once the text reaches 30 characters. Whole segments are
   * appended, so segments of 20 and 15 characters give 35.
   */
  public String getBookMarkString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < contents.size() && sb.length() < 30
        && Paragraph.TextKind.PLAIN_TEXT.equals(contents.get(i).kind); i++) {
      sb.append(contents.get(i).content);
    }
    return sb.toString();
  }


}
