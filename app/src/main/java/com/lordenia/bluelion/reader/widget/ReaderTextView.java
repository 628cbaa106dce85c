/*
 * Renders one book page into an off-screen RGB_565 bitmap, which onDraw then copies to the screen.
 * A caller sets the contents and title and then calls drawPage. drawPage paints the background, a
 * header with the title and an optional page number, and every line of text, footnote markers and
 * images. It also records tap regions for footnotes and images; InRects looks these up and
 * showAnnotation shows a region's text as a toast. Page bitmaps come from a static pool shared by
 * all instances: recycle puts a bitmap into it, and the Book constructor takes one out.
 */
package com.lordenia.bluelion.reader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.Line;
import com.lordenia.bluelion.reader.api.model.Line.KeyValuePair;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.api.model.Paragraph;
import com.lordenia.bluelion.reader.api.model.Paragraph.Image;
import com.lordenia.bluelion.reader.api.model.Paragraph.ParagraphType;
import com.lordenia.bluelion.reader.api.model.Paragraph.TextKind;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.BluelionReadingApplication;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReaderTextView extends View implements Serializable{


	
	/**
	 * A tap region on the drawn page: its rectangle in bitmap pixels, a content string (footnote
	 * text, or the book location plus "/" plus the image src) and one of the two TYPE constants.
	 */
	public class ButtonRect{
		public static final int TYPE_FOOTNOTE = 0;
		public static final int TYPE_IMAGE = 1;
		
		private Rect rect;
		public Rect getRect() {
			return rect;
		}

		public void setRect(Rect rect) {
			this.rect = rect;
		}

		private int type;
		private String content;
		
		
		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public ButtonRect(Rect rect, String content, int type){
			this.rect = rect;
			this.content = content;
			this.type = type;
		}
	}
	
	/**
	 * Shows the region's content string as a short toast, whatever its type.
	 */
	public void showAnnotation(ButtonRect br){
		Toast.makeText(getContext(), br.getContent(), Toast.LENGTH_SHORT).show();
	}


	private static final long serialVersionUID = -1342682097498213406L;
	
	private static final String TAG = "ReaderTextView";

	private Context ctx = null;
	
	
	/**
	 * Page to render; drawPage reads its lines and realPageNumber, so it must be set first.
	 */
	private PageInfo contents = null;
	
	/**
	 * Supplies images through getBookImage, and its id builds the location string for image
	 * regions.
	 */
	public Book book = null;
	
	private Paint mPaint = new Paint();
	
	/**
	 * Only the Book constructor creates mBitmap and this canvas, so drawPage needs a view built
	 * that way.
	 */
	private Canvas mCanvas;
	
	private Bitmap mBitmap;
	
	/**
	 * drawPage shortens this in place when it is too wide for the header.
	 */
	private String title;
	
	private int mPageWidth, mPageHeight;
	private List<ButtonRect> rects = new ArrayList<ButtonRect>();
	
	/**
	 * Shared by every instance: recycle adds bitmaps, and the Book constructor takes the first
	 * one.
	 */
	private static  ArrayList<Bitmap> sBitmapCache=new ArrayList<Bitmap>();

	private BluelionReadingApplication mApp;
	
	public ReaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}
	public ReaderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
	}
	public ReaderTextView(Context context,Book book){
		super(context);
		this.ctx = context;
		this.book = book;
		mApp = (BluelionReadingApplication) context.getApplicationContext();
		mPageWidth = mApp.getPageWidth();
		mPageHeight = mApp.getPageHeight();
		
		// reuse a recycled page bitmap when one is available
		if(null != sBitmapCache && !sBitmapCache.isEmpty()){
			mBitmap = sBitmapCache.get(0);
			// Taken out of the pool so that the next constructed view does not get the same
			// bitmap.
			sBitmapCache.remove(mBitmap);
		}else{
			// RGB_565 uses 2 bytes per pixel and has no alpha; for example, 1080 x 1920 is
			// 4,147,200 bytes.
			mBitmap = Bitmap.createBitmap(mPageWidth, mPageHeight, Bitmap.Config.RGB_565);
		}

		mCanvas = new Canvas(mBitmap);
		
	}
	

	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// drawPage only paints into mBitmap and does not invalidate, so new content appears only
		// on a later redraw.
		if(mBitmap!=null){
			canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		}
	}

	/**
	 * Returns the first region, in drawing order, that contains the point in bitmap pixels (the
	 * bitmap is drawn at 0,0), or null if none does.
	 */
	public ButtonRect InRects(int x,int y){
		
		for(ButtonRect br : rects){
			if(br.getRect().contains(x, y)){
				return br;
			}
		}
		return null;
		
	}

	
	public void drawPage(boolean darwPageNum){
		// the tap regions are those of the page drawn now
		rects.clear();
		
		int padding = Util.dp2pixel(ctx, 20);
		
		mPaint.setColor(ctx.getResources().getColor(R.color.lighter_gray));
		mPaint.setStyle(Style.FILL);
		// Fills the whole bitmap, which erases any earlier page, since the bitmap may be a reused
		// one.
		mCanvas.drawPaint(mPaint);

		// This is the paint's typeface when the call starts; the bold and normal body variants are
		// made from it.
		Typeface font = mPaint.getTypeface();
		
		// The book scale setting indexes each Config table, and the chosen value is converted from
		// dp to pixels.
		int fontSize = Util.dp2pixel(ctx, Config.TEXT_SIZE_NORMAL[Config.getInstance().getBookScale()]);
		int fontSizeTitle = Util.dp2pixel(ctx, Config.TEXT_SIZE_TITLE[Config.getInstance().getBookScale()]);
		int fontSizeBlockQuote = Util.dp2pixel(ctx, Config.TEXT_SIZE_BLOCK_QUOTE[Config.getInstance().getBookScale()]);

		int lineSpacing = Util.dp2pixel(ctx, Config.LINE_SPACE[Config.getInstance().getBookScale()]);
		int lineSpacingTitle = Util.dp2pixel(ctx, Config.LINE_SPACE_TITLE[Config.getInstance().getBookScale()]);
		
		// This is the baseline step between lines; for example, 18 px text with 8 px spacing moves
		// down 26 px.
		int yShift = fontSize + lineSpacing;
		int yShiftTitle = fontSizeTitle + lineSpacingTitle;
		
		mPaint.setTextSize(Util.dp2pixel(ctx, 10));
		mPaint.setColor(Color.GRAY);
		mPaint.setAntiAlias(true);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// breakText counts how many characters fit in the width minus one padding; if some don't
		// fit, the title is cut and "..." is added.
		int titleLength = mPaint.breakText(this.title, true, mPageWidth - padding, null);
		if(titleLength<this.title.length()){
			this.title = this.title.substring(0, titleLength -1) + "...";
		}
		// FontMetrics top is negative, so subtracting it puts the top of the header text 15dp
		// below the page edge.
		int y = Util.dp2pixel(ctx, 15) - (mPaint.getFontMetricsInt().top);
		mCanvas.drawText(this.title, padding,y, mPaint);			
		
		if(darwPageNum){
			// Right alignment makes the page number end one padding from the right edge.
			mPaint.setTextAlign(Align.RIGHT);
			mCanvas.drawText(""+this.contents.realPageNumber, this.mPageWidth - padding, y, mPaint);
		}
		
		mPaint.setTextSize(fontSize);
		mPaint.setColor(ctx.getResources().getColor(R.color.dark));
		mPaint.setAntiAlias(true);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		// The first body baseline is one normal step below the header baseline.
		y += (yShift);
		
		boolean isTitleLine = false;
		if(contents.getLines().size()==1 && contents.getLines().get(0).type==ParagraphType.IMAGE){
			// a page holding a single image is drawn full-page
			Image img = contents.getLines().get(0).contents.get(0).image;
			Drawable d = book.getBookImage(ctx,img.src);
			
			Rect r = new Rect();
			r.left=0;
			r.top=0;
			r.right=mPageWidth;
			r.bottom=mPageHeight;
			d.setBounds(r);
			d.draw(mCanvas);
		}else{
			for(int i = 0; i < contents.getLines().size(); i ++)
			{
				// Each line after the first moves down by the title step if the previous line was
				// a headline, and by the normal step otherwise.
				if(i > 0)
				{
					if(isTitleLine || Util.isHeadLine(contents.getLines().get(i-1).type)){
						y += yShiftTitle;
					}else{
						y += yShift;
					}
				}
				
				if(contents.getLines().size() > 0)
				{
					Line line = contents.getLines().get(i);
					
					isTitleLine = Util.isHeadLine(line.type);
					
					if(line.type==ParagraphType.IMAGE){
						mPaint.setTextAlign(Align.CENTER);
						Image img = line.contents.get(0).image;
						Drawable d = book.getBookImage(ctx,img.src);
						Rect r = new Rect();
						// Landscape images start at the left padding; portrait and square ones are
						// centred. Either way they are drawn at their own size without scaling.
						if(img.width>img.height){
							r.left=padding;
						}else{
							// This centres the image, e.g. (1080 - 400) / 2 = 340.
							r.left = (this.mPageWidth - img.width) / 2;
						}
						// The region holds r itself, so the top, right and bottom set on the next
						// lines end up in it too.
						rects.add(new ButtonRect(r, Util.getBookLocation(ctx, book.id)+"/"+img.src, ButtonRect.TYPE_IMAGE));
						r.top = y;
						r.right = r.left + img.width;
						r.bottom = img.height + y;
						d.setBounds(r);
						d.draw(mCanvas);
						// An image line adds its height plus spacing, on top of the normal step
						// taken before the next line.
						y = y + img.height + lineSpacing;
					}else{
						// x starts at the left padding and grows by the width of each fragment
						// drawn.
						int x = padding;

						if( line != null && line.contents != null ){
							for(int j = 0; j < line.contents.size(); j ++)
							{
								KeyValuePair kvp = line.contents.get(j);
								
								
								if(kvp.kind.equals(TextKind.FOOTNOTE))
								{
									// The marker takes a square one text size wide. For example,
									// size 48 gives a region from y-24 to y+24 and a circle of
									// radius 18 centred at (x+24, y-24).
									float xLen = mPaint.getTextSize();
									Rect r = new Rect();
									r.left = x;
									r.top = y - (int)mPaint.getTextSize() / 2;
									r.right = r.left + (int)mPaint.getTextSize();
									r.bottom = (int)mPaint.getTextSize() / 2 + y;
									
									mPaint.setColor(ctx.getResources().getColor(R.color.footnote_bg));
									mCanvas.drawCircle(x + mPaint.getTextSize() / 2, y - mPaint.getTextSize() / 2, mPaint.getTextSize() * 3 / 8f, mPaint);
									mPaint.setColor(ctx.getResources().getColor(R.color.white));
									// xLen was read before this shrink to two thirds, so x still
									// advances by the full marker width.
									mPaint.setTextSize(mPaint.getTextSize() *2/ 3);
									mCanvas.drawText(getResources().getText(R.string.book_foot_note).toString(), x + Util.dp2pixel(ctx, 2), y - Util.dp2pixel(ctx, 4), mPaint);
									
									rects.add(new ButtonRect(r, kvp.content, ButtonRect.TYPE_FOOTNOTE));

									x += xLen;
								}
								else if(kvp.kind.equals(TextKind.PLAIN_TEXT))
								{
									// Headline fragments are drawn bold at title size.
									if(isTitleLine){
										mPaint.setTextAlign(Align.LEFT);
										mPaint.setColor(ctx.getResources().getColor(R.color.dark));
										mPaint.setFakeBoldText(true);
										mPaint.setTypeface(Typeface.create(font, Typeface.BOLD));
										
										mPaint.setTextSize(fontSizeTitle);
										
										mCanvas.drawText(kvp.content, x, y, mPaint);
									}else if(Paragraph.ParagraphType.BLOCKQUOTE.equals(line.type)){
										mPaint.setTextAlign(Align.LEFT);
										mPaint.setColor(ctx.getResources().getColor(R.color.dark));
										mPaint.setFakeBoldText(false);
										mPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC));
										mPaint.setTextSkewX(-0.2f);
										mPaint.setTextSize(fontSizeBlockQuote);
										
										mCanvas.drawText(kvp.content, x, y, mPaint);
										
										mPaint.setTextSkewX(0);
									}
									else{
										mPaint.setTextAlign(Align.LEFT);
										mPaint.setColor(ctx.getResources().getColor(R.color.dark));
										mPaint.setFakeBoldText(false);
										mPaint.setTypeface(Typeface.create(font, Typeface.NORMAL));
										mPaint.setTextSize(fontSize);
										
										mCanvas.drawText(kvp.content, x, y, mPaint);
									}
									
									
									
									// The advance is measured with the size just set for this
									// fragment.
									x += mPaint.measureText(kvp.content);
								}
								else if(kvp.kind.equals(TextKind.LINEBREAK))
								{
								}
							
							}
						}
					}
					
				}
			}
		}
	}
	
	
	public void add(){
		
	}
	
	public PageInfo getContents() {
		return contents;
	}

	public void setContents(PageInfo contents) {
		this.contents = contents;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * Adds the bitmap to the shared pool so that the next view built with a Book can take it.
	 */
	public void recycle() {
		Log.e("STONE", sBitmapCache.size()+"");
		if(mBitmap!=null){
			sBitmapCache.add(mBitmap);
		}
	}

}
