/*
 * Shows a book one page at a time in a ViewPager and keeps the reader's place, bookmarks and
 * footnotes in step with it. On start, LoadAllSectionsTask parses the book off the main thread and
 * puts the saved position into mStart. It then lays out that section's pages, from the per-section
 * cache or by renderPages, and hands the other sections to a PageLoadWorker thread, whose messages
 * make ViewPagerChangeHandler refresh the pager on the main thread. Pager positions are read as
 * offsets from mStart counted from mZeroOffset, so a jump only resets mStart, moves to mZeroOffset
 * and rebuilds the fragments. Each BookPageFragment draws one page and turns taps into footnotes,
 * image views or page flips, and a downward pull into a bookmark toggle.
 */
package com.lordenia.bluelion.reading.activity.book;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordenia.bluelion.reader.adapter.BookTocAdapter;
import com.lordenia.bluelion.reader.adapter.BookmarkAdapter;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.BookSection;
import com.lordenia.bluelion.reader.api.model.Line;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.api.model.Paragraph;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.TextSettings;
import com.lordenia.bluelion.reader.util.UmengUtil;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reader.widget.CategoryButton;
import com.lordenia.bluelion.reader.widget.ReaderTextView;
import com.lordenia.bluelion.reading.BluelionReadingApplication;
import com.lordenia.bluelion.reading.util.UserActionTracker;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookReadActivity extends SherlockFragmentActivity implements android.view.GestureDetector.OnGestureListener{

	// Debugging
	private static final String TAG = "BookReadActivityPager";
	
	private ViewPager mViewPager;
	private PageViewAdapter mPageViewAdapter;
	/**
	 * Position to restore. setCurrentSection fills it from Util.getReadProgress when it is null.
	 * The text-size callback in init sets it to the page then on screen, whose textSize is still
	 * the old one, so moveToProgress can map it to the new layout by paragraph.
	 */
	private PageInfo mReadProgress;

	static private BluelionReadingApplication mApp;
	/**
	 * Static because the static BookPageFragment reads it when it builds a ReaderTextView.
	 */
	static private Book mBook = null;
	private SQLitePersistenceServiceImpl mPs = null;
	private List<BookSection> mSections = null;
	private ProgressDialog mProgressDialog = null;
	private TextSettings mTextSettings = null;
	/**
	 * Page views of live fragments: onCreateView adds each once, onDestroyView removes it, and the
	 * text-size callback clears the list before a relayout. Static, so it is shared by every
	 * instance.
	 */
	private static List<FrameLayout> mPageViewList = new ArrayList<FrameLayout>();
	private View mRreaderHub = null;
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimiation;
	private List<BookSection> mTocs = null;
	private BookTocAdapter mTocAdapter = null;
	private BookmarkAdapter mBookmarkAdapter = null;
	private Dialog mTocDlg = null;
	private boolean isToc = true;
	private ListView mTocBookmarkListView = null;
	/**
	 * Pager position of the page at mStart. getPageInfo and onPageSelected subtract it to get an
	 * offset from mStart, and PageViewAdapter adds it to its count, so the pager can step back
	 * from the start page as well as forward.
	 */
	public static int mZeroOffset = 1000;
	
	/**
	 * Created in initParams on the main thread, so messages that PageLoadWorker sends from its own
	 * thread are handled on the main thread, where the pager may be touched.
	 */
	public ViewPagerChangeHandler mViewPagerChangeHandler = null;
	private BluelionReading mApi = BluelionReadingImpl.getBluelionReadingInstance();
	private LoadAllSectionsTask mLoadAllSectionTask = null;
	/**
	 * Becomes true once PageLoadWorker ends, even after a failure, or when loading fails in
	 * onPostExecute. Until then TOC jumps and text-size changes are refused, and fragments pass it
	 * to drawPage.
	 */
	private Boolean allSectionLoaded = false;
	private long mReadingStartTime;
	
	/**
	 * Uses this activity as its listener. BookPageFragment feeds it every touch event of a page,
	 * next to the fragment's own detector.
	 */
	final GestureDetector mDetector = new GestureDetector(this);	
	
	//行头不能出现标点符号
	private String rightSymbols = "。、，”）？）)：》｝】!！！」!%),.:;>?]}¢¨°·ˇˉ―‖’”„‟†‡›℃∶、。〃〆〈《「『〕〗〞︵︹︽︿﹃﹘﹚﹜！＂％＇），．：；？］｀｜｝～";
	//行尾不能出现标点符号
	String leftSymbols = "「“（(《｛【$(*,£¥·‘“〈《「『【〔〖〝﹗﹙﹛＄（．［｛￡￥";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		// requestWindowFeature, called in toggleFullScreenWindow, is only accepted by Android
		// before content is set, so this must stay ahead of setContentView.
		toggleFullScreenWindow(true);
		// setup view pager
		setContentView(R.layout.book_read_view_pager);
		mApp = (BluelionReadingApplication) this.getApplicationContext();
		//初始化变量

		init();
		
		// Started last because the task reads mBook, mSections and mViewPager, which init has to
		// set up first.
		mLoadAllSectionTask = new LoadAllSectionsTask();
		mLoadAllSectionTask.execute();
	}
	
	/**
	 * Resets the static pager state shared with the fragments and makes a new change handler. It
	 * runs on create and again before a text-size relayout, which then re-anchors mStart from
	 * mReadProgress.
	 */
	protected void initParams(){
		mStart = new Point();
		mCurrent = new Point();
		mCurrentPosition = 0;
		mZeroOffset = 1000;
		mViewPagerChangeHandler = new ViewPagerChangeHandler();
	}
	
	/**
	 * Parses only while mSections is null, so a relayout after a text-size change keeps the parsed
	 * sections and only replaces their page lists.
	 */
	private void parseBook() throws BluelionApiException{
		if (mSections == null){
			mBook.parse(this);
			mSections = mBook.getFlatBookSections();	
			
		}
	}
	
	protected void toggleFullScreenWindow(boolean fullScreen) {
		if (fullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	

	
	/**
	 * The offset from mZeroOffset and the anchor mStart go to BookSection.at, and its result is
	 * passed to BookSection.getPage over mSections. The same position gives a different page once
	 * mStart changes.
	 */
	public PageInfo getPageInfo(int position){
		return BookSection.getPage(mSections,BookSection.at (mSections,position - mZeroOffset, mStart));
	}
	
	/**
	 * Puts the saved section and page into mStart so the pager opens there. With no saved
	 * progress, mStart keeps the zero point initParams gave it.
	 */
	private void setCurrentSection(){
		if (mReadProgress == null){
			mReadProgress = Util.getReadProgress(getBaseContext(), mBook.id);
		}
		if (mReadProgress != null){
			mStart.x = mReadProgress.sectionIndex;
			mStart.y = mReadProgress.pageNumber;
		}
	}
	
	/**
	 * Page numbers depend on text size, so progress saved at another size is mapped to the page of
	 * that section whose paragraph range holds the saved start paragraph. Example: saved
	 * startParagraph 40 and new pages covering 33 to 39 and 40 to 46 as pages 6 and 7 give
	 * mStart.y 7. Nothing changes when no page matches, when there is no progress, or when the
	 * sizes are equal, since setCurrentSection already set mStart.
	 */
	private void moveToProgress(){
		if (mReadProgress == null || mReadProgress.textSize == getTextSize()){
			return;
		}
		List<PageInfo> pages = mSections.get(mReadProgress.sectionIndex).getPageInfos();
		for (PageInfo pageInfo : pages){
			if (mReadProgress.startParagraph <= pageInfo.endParagraph
					&& mReadProgress.startParagraph >= pageInfo.startParagraph){
				mStart.x = mReadProgress.sectionIndex;
				mStart.y = pageInfo.pageNumber;
				return;
			}
		}
	}
	
	/**
	 * Installs the cached layout of one section at the current text size, if one exists, and
	 * reports whether it did. It never lays out pages itself.
	 */
	private boolean loadCachedPageInfos(int sectionIndex){
		int textSize = getTextSize();
		boolean isLoaded = false;
		LinkedList<PageInfo> pageInfos = Util.readPageInfos(this,mBook.id,textSize,sectionIndex);
		if (pageInfos != null){
			add(pageInfos, sectionIndex);
			isLoaded = true;
		}
		return isLoaded;
	}
	
	/**
	 * Makes sure a section has pages. The cache that renderPages writes, keyed by book, text size
	 * and section, is used when present; otherwise the section is laid out now.
	 */
	private void setupPageInfos(int sectionIndex) throws Exception{
		int textSize = getTextSize();
		
		LinkedList<PageInfo> pageInfos = Util.readPageInfos(this,mBook.id,textSize,sectionIndex);
		//有没有缓存的PageInfo，cache文件每个章节一个
		if (pageInfos == null) {//没有的话，进行PageInfo的分析和填充
			renderPages(sectionIndex);			
		} else{
			add(pageInfos,sectionIndex);
		}
		
	}
	
	/**
	 * Pixel size of body text for the current book scale. It is also a key of the page cache and
	 * is stored on each PageInfo, so changing the scale makes old caches miss and makes bookmarks
	 * compare unequal.
	 */
	private int getTextSize(){
		Config c = Config.getInstance();
		return  Util.dp2pixel(getBaseContext(),Config.TEXT_SIZE_NORMAL[c.getBookScale()]) ;
	}
	private int getTitleTextSize(){
		Config c = Config.getInstance();
		return Util.dp2pixel(getBaseContext(),Config.TEXT_SIZE_TITLE[c.getBookScale()]) ;
	}
	
	
	/**
	 * 	PageInfo的分析和填充
	 * @param sectionIndex 
	 * @throws Exception 
	 */
	public void renderPages(int sectionIndex) throws Exception{
		// Every size comes from a Config table indexed by the current book scale, so the layout
		// matches the size it is cached under.
		int textSize = getTextSize();
		int titleTextSize = getTitleTextSize();
		int blockQuoteTextSize = Util.dp2pixel(getBaseContext(),Config.TEXT_SIZE_BLOCK_QUOTE[Config.getInstance().getBookScale()]);
		int tmpLineSpace = Util.dp2pixel(getBaseContext(),Config.LINE_SPACE[Config.getInstance().getBookScale()]);
		int tmpLineSpaceTitle = Util.dp2pixel(getBaseContext(),Config.LINE_SPACE_TITLE[Config.getInstance().getBookScale()]);
		// Stored in fields because getLineHeight reads them; they only hold valid values after
		// this method has run.
		lineHeight= textSize +tmpLineSpace;
		lineHeightTitle = titleTextSize +tmpLineSpaceTitle;
		
		LinkedList<PageInfo> pageInfos = new LinkedList<PageInfo>();
		// Left and right margin. The usable line width is the page width minus two of these.
		int startX = Util.dp2pixel(this,20);
		
		int screenWidth = mApp.getPageWidth();
		int screenHeight = mApp.getPageHeight();
		
		int pageNumber = 0;
		
		// Baseline of the first line of a page, and the value nowHeight is reset to on each new
		// page. Example: textSize 30 with 55dp worth 110 px gives 133.
		double start_height =  textSize - 7 + Util.dp2pixel(this,55)  ;
		double nowHeight = start_height;
		
		int nowWidth = 0;
		// Lines are laid out only while the next one ends above this point, 15dp over the page
		// bottom.
		float bottomHeight = screenHeight- Util.dp2pixel(getBaseContext(),15) ;
		
		Paint p = getPaint();
		
		
		
		BookSection nowSection =mSections.get(sectionIndex);
		
		// First page of the section. Further pages are opened when matchEnd reports a full page or
		// when an image does not fit.
		PageInfo tmpPage = new PageInfo(mBook.id, sectionIndex, 0, 0 , getTextSize(),nowSection.title);
		tmpPage.pageNumber = pageNumber;
		tmpPage.sectionIndex = sectionIndex;
		
		List<Paragraph> paras = nowSection.paragraphs;
		p.setTextSize(textSize);
		p.setFakeBoldText(false);
		Line lastLine = null;
		
		// nowHeight counts only lines already placed on a page. The line being filled is placed
		// when it is full, at a line break, or at the start of the next paragraph.
		for (int i=0; i< paras.size();i++){
			Paragraph para = paras.get(i);
			// The unfinished last line of the previous paragraph is placed here, so each paragraph
			// starts on a new line.
			if (lastLine != null && !lastLine.contents.isEmpty()){
				tmpPage.addLine(lastLine);
				nowHeight+=getLineHeight(lastLine);
				nowWidth = 0;
			}
			int page_width = screenWidth - startX*2;
			Line nowLine = new Line(para.type);
			para.parseNAsLineBreak();
			//塞图
			if (para.type == Paragraph.ParagraphType.IMAGE){
				Paragraph.Image img = para.image;
				// Landscape images are scaled to the page width, keeping their ratio, in place on
				// the paragraph's image. Example: 800x400 on a 640 px wide line becomes 640x320.
				// Portrait images keep their size.
				if(img.width>img.height){
					img.height = page_width* img.height/img.width;
					img.width =page_width;	
				}
				nowHeight+=img.height+getLineHeight(para);
				if(nowHeight<bottomHeight){//是否到底了，OK则填充进当前的新页面
					tmpPage.addLine(new Line(false, para.type).add("Image", Paragraph.TextKind.FOOTNOTE, img));
					nowWidth = 0;
				}else{//否则，填充到下一页
					// When the image does not fit, the current page is closed at this paragraph
					// and a new page starts with the image as its first line. Height resets to the
					// start height plus the image plus one line.
					tmpPage.endParagraph = i;
					pageInfos.add(tmpPage);
					
					tmpPage = new PageInfo(mBook.id, sectionIndex, i+1, 0, textSize,nowSection.title);
					pageNumber++;
					tmpPage.pageNumber = pageNumber;
					nowHeight=start_height+img.height+getLineHeight(para);
					tmpPage.addLine(new Line(false, para.type).add("", Paragraph.TextKind.PLAIN_TEXT, img));
				}
				//塞字
			}else{
				// Paint size and alignment are set per paragraph so that measureText and breakText
				// below match how the line will be drawn.
				if (Util.isHeadLine(para.type)){
					nowLine.type = para.type;
					p.setTextSize(titleTextSize);
					p.setTextAlign(Paint.Align.LEFT);
				}else{
					nowLine.type = para.type;
					if (para.type == Paragraph.ParagraphType.BLOCKQUOTE){
						p.setTextSize(blockQuoteTextSize);
					}else{
						p.setTextSize(textSize);
					}	
					p.setTextAlign(Paint.Align.LEFT);
				}
				
				nowLine.add("　　", Paragraph.TextKind.PLAIN_TEXT);//段首空两格,排版时添加
				nowWidth += (int)p.measureText("　　");
				
				for (Paragraph.TextSnippet cp : para.textSnippets){
					// A line break ends the current line at once, even when it is short.
					if (cp.kind.equals(Paragraph.TextKind.LINEBREAK)){
						tmpPage.addLine(nowLine.add("", Paragraph.TextKind.LINEBREAK));
						nowHeight+= getLineHeight(para);
						
						nowLine = new Line(para.type);
						nowWidth =0;	
					}else if(cp.kind.equals(Paragraph.TextKind.FOOTNOTE)){
						
							// A footnote marker is counted as one text size of width, whatever its
							// content.
							nowLine.add(cp.content, Paragraph.TextKind.FOOTNOTE);
							nowWidth += (int) (p.getTextSize());
						
						
					}else if(cp.kind.equals(Paragraph.TextKind.PLAIN_TEXT)){
						String part = cp.content;
						
						
						
						// breakText counts how many characters of part fit in the space left on
						// the current line.
						int allowWidth = page_width - nowWidth;
						int winWidth = p.breakText(part,true,allowWidth,null);
	
						// Each pass fills one line, and part shrinks to what did not fit until
						// only whitespace is left.
						while(part.trim().length()>0){
							
							// The whole rest fits on this line. The line stays open for the next
							// snippet, so no height is added here.
							if ( winWidth >= part.length() ){
								nowLine.add(part,Paragraph.TextKind.PLAIN_TEXT);
								nowWidth +=  (int)p.measureText(part);
								part = part.substring(winWidth);
								break;
							}else{
								
								// cutStr is what fits on this line, and left goes on to the next
								// one.
								String cutStr = part.substring(0,winWidth);
								String left = part.substring(winWidth);
								
								if(cutStr.length()>0 && left.length()>0){
									// A character from the line-start set may not begin the next
									// line, and one from the line-end set may not end this one.
									// Characters then move one by one from the end of cutStr to
									// the front of left, also across letters and digits. This
									// stops once cutStr ends in something else and left starts
									// with an allowed character, or when cutStr is empty. Example:
									// cutStr ending in 好 and left starting with 。 moves 好 down, so
									// 好。 starts the next line.
									if (isRightSymbol(left.charAt(0)) || isLeftSymbol(cutStr.charAt(cutStr.length()-1))){
										while (true){
											left = cutStr.substring(cutStr.length()-1) + left;
											cutStr = cutStr.substring(0,cutStr.length()-1);
											if (cutStr.length()==0 || left.length()==0) break;
											if (!isAlpha(cutStr.charAt(cutStr.length()-1)) && !isLeftSymbol(cutStr.charAt(cutStr.length()-1))
												&& !isRightSymbol(left.charAt(0))){
												break;
											}
											if(cutStr.length()<=0){
												break;
											}
										}
									}
									
								}			
								// The full line is placed and counted, and a fresh line is started
								// at width zero.
								tmpPage.addLine(nowLine.add(cutStr,Paragraph.TextKind.PLAIN_TEXT));
								nowHeight+= getLineHeight(para);
								
								nowLine = new Line(para.type);
								nowWidth =0;
								part = left;
							}
							
								// Recomputed for the remainder against a full, empty line.
								winWidth = p.breakText(part,true,page_width - nowWidth,null);
								// If one more body line would reach bottomHeight, the page is
								// closed at this paragraph and a new one begins at the start
								// height.
								if(matchEnd(nowHeight, bottomHeight, lineHeight)){
									tmpPage.endParagraph = i;
									pageInfos.add(tmpPage);
									tmpPage = new PageInfo(mBook.id, sectionIndex, i+1,(""+getParagraphString(para)).length(), textSize,nowSection.title);
									pageNumber++;
									tmpPage.pageNumber = pageNumber;
									nowHeight=start_height;
								}
						}
						
						
					}
					// Checked again after every snippet, which also catches pages filled by line
					// breaks.
					if(matchEnd(nowHeight, bottomHeight, lineHeight)){
						tmpPage.endParagraph = i;
						pageInfos.add(tmpPage);
						tmpPage = new PageInfo(mBook.id, sectionIndex, i+1,(""+getParagraphString(para)).length(), textSize,nowSection.title);
						pageNumber++;
						tmpPage.pageNumber = pageNumber;
						nowHeight=start_height;
					}
					
				}
				
			}
			
			
			
			// for the paragraph
			lastLine = nowLine;

		}
		
		
	
		
		// Places the last unfinished line of the section.
		if (lastLine != null && !lastLine.contents.isEmpty()  ){
			tmpPage.addLine(lastLine);
		}
		
		// The last page is kept only if it has lines, and it ends at the final paragraph.
		if (tmpPage.getLines().size() > 0 ){
			tmpPage.endParagraph = paras.size() - 1;
			pageInfos.add(tmpPage);
		}
		
		// Installs the pages on the section and writes them to the cache that setupPageInfos and
		// loadCachedPageInfos read.
		add(pageInfos,sectionIndex);
		Util.savePageInfos(this, pageInfos, mBook.id, getTextSize(), sectionIndex);
	}
	
	/**
	 * Replaces the section's page list, so a relayout drops the old pages.
	 */
	public void add(LinkedList<PageInfo> pages, int section){
		mSections.get(section).setPageInfos(pages);
	}
	
	/**
	 * Example: nowHeight 1200, a line of 40 and a bottom of 1230 give 1240 >= 1230, so a new page
	 * is needed.
	 */
	private boolean matchEnd(double nowHeight,float bottomHeight,int nextLineHeight){
		// True when a line of nextLineHeight starting at nowHeight would reach or cross
		// bottomHeight.
		if(nowHeight + nextLineHeight >= bottomHeight){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Line heights in pixels, text plus spacing. renderPages sets them and getLineHeight reads
	 * them.
	 */
	int lineHeight;
	int lineHeightTitle;
	
	/**
	 * Headline paragraphs and lines use the title height; everything else uses the body height.
	 */
	private int getLineHeight(Paragraph para){
		return  Util.isHeadLine(para.type) ? lineHeightTitle:lineHeight;
	}	
	private int getLineHeight(Line iLine){
		return  Util.isHeadLine(iLine.type) ? lineHeightTitle:lineHeight;
	}
	
	/**
	 * Base paint for measuring. renderPages sets size, bold and alignment on it before it
	 * measures.
	 */
	private Paint getPaint(){
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		p.setFakeBoldText(true);
		p.setColor(Color.BLACK);
		p.setAntiAlias(true);
		p.setFlags (Paint.ANTI_ALIAS_FLAG);
		p.setSubpixelText(true);
		
		return p;
	}

	
	/**
	 * Looks up the hub view and loads both fade animations used by the hub methods.
	 */
	private void setupReadHub(){
		mRreaderHub = findViewById(R.id.reader_hub);		
        mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mFadeOutAnimiation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	}

	
	/**
	 * Toggles the hub: it fades in when gone, otherwise it fades out.
	 */
	public void showReaderHub(){
		if (mRreaderHub != null){
			if (mRreaderHub.getVisibility() == View.GONE){
				readerHubFadeIn();
			}else{
				readerHubFadeOut();				
			}
		}
	}
	
	public void hideReaderHub(){
		if (mRreaderHub != null && mRreaderHub.getVisibility() != View.GONE){
			readerHubFadeOut();
		}
	}
	
	public void readerHubFadeIn(){
		if (mRreaderHub != null){
			mRreaderHub.setVisibility(View.VISIBLE);
			mRreaderHub.startAnimation(mFadeInAnimation);
			PageInfo p = getPageInfo(mCurrentPosition);
			try {
				// The flag cached on the page is tried first, and the database only when that flag
				// is false. A positive database answer is cached on the page.
				if (p !=null && (p.isBookmark || mPs.isBookmark(p)) ){
					p.isBookmark = true;
					configBookmarkItem(true);
				}else{
					configBookmarkItem(false);
				}
					
			} catch (PersistenceException e) {
				Log.e(TAG, "failed to check bookmark", e);
			}
		}	
	}
	
	/**
	 * The hub is set to GONE before the animation starts; showReaderHub checks this state on the
	 * next toggle.
	 */
	public void readerHubFadeOut(){
		if (mRreaderHub != null){
			mRreaderHub.setVisibility(View.GONE);
			mRreaderHub.startAnimation(mFadeOutAnimiation);
		}
	}


	
	/**
	 * Joins the content of all snippets of a paragraph. renderPages uses the length when it opens
	 * a page after a break.
	 */
	private String getParagraphString(Paragraph para){
		StringBuilder paraTxt = new StringBuilder();
		for ( Paragraph.TextSnippet tc: para.textSnippets){
			paraTxt.append(tc.content);
		}
		return paraTxt.toString();
	}	
	
	//行头不能出现的特殊符号
	private boolean isRightSymbol(char ch){
		return rightSymbols.indexOf(ch)!=-1;
	}

	//行尾不能出现的特殊符号
	private boolean isLeftSymbol(char ch){
		return leftSymbols.indexOf(ch)!=-1;
	}
	
	/**
	 * ASCII letters and digits only. renderPages keeps runs of them together when it moves
	 * characters across a line break.
	 */
	private boolean isAlpha(char alpha){
		return  (alpha >= '0' && alpha <= '9') || 
				(alpha >= 'a' && alpha <= 'z') || 
				(alpha >= 'A' && alpha <= 'Z');
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Built the same way for every dialog id. The dialog can't be cancelled and is kept in
		// mProgressDialog so that LoadAllSectionsTask can dismiss it.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.please_wait));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		mProgressDialog= dialog;
		return dialog;
	}
	
	/**
	 * Builds a new full-screen dialog each time the TOC button is pressed. Checking one of the two
	 * tabs loads its list in the background into the shared list view.
	 */
	private void initTocDlg(){
		View view =getLayoutInflater().inflate(R.layout.book_toc_view, null);
		setupListView(view);
		
		
		final CategoryButton tocBtn = (CategoryButton) view.findViewById(R.id.toc);
		tocBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					isToc = true;
					tocBtn.setBackgroundDrawable(tocBtn.backgroundSelected);
					
					new RetrieveTocTask().execute();
					mTocBookmarkListView.setOnCreateContextMenuListener(null);
				}
			}			
		});
		// The listener is already set, so this check runs RetrieveTocTask and the dialog opens on
		// the contents.
		tocBtn.setChecked(true);
		
		final CategoryButton bookmarksBtn = (CategoryButton) view.findViewById(R.id.bookmarks);
		bookmarksBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					isToc = false;
					bookmarksBtn.setBackgroundDrawable(bookmarksBtn.backgroundSelected);
					new RetrieveBookmarksTask().execute();
				}
			}	
		});
		tocBtn.setChecked(true);
		
		mTocDlg = new Dialog(this,R.style.aboutDlg);
		mTocDlg.setContentView(view);
		mTocDlg.setCanceledOnTouchOutside(true);
		mTocDlg.setCancelable(true);
		
		// Copies the dialog window's attributes and widens them to fill the parent in both
		// directions.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mTocDlg.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		
		mTocDlg.getWindow().setAttributes(lp);
		
	}
				
	/**
	 * Clicks on the list jump the pager. What a position means depends on isToc, which the tab
	 * listeners and the retrieve tasks set.
	 */
	private void setupListView(View view) {
		
		mTocBookmarkListView = (ListView)view.findViewById(R.id.tocList);
		mTocBookmarkListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	final int position, long id) {
				//目录被点击，如果是进行中，则不能跳转,提示等候全部加载
				if (!allSectionLoaded){
					// Jumping needs every section's pages, so it is refused until PageLoadWorker
					// has finished.
					Toast.makeText(getBaseContext(), "排版中，请物稍候", Toast.LENGTH_SHORT).show();
					
				}else{
					//目录可以点击，判断点击索引然后跳转
					
						if (isToc){
							// A TOC row position is used as a section index, and the jump goes to
							// that section's first page.
							mStart.x = position;
							mStart.y = 0;
							
							// Moving to mZeroOffset makes the new mStart the page on show.
							// notifyDataSetChanged, with POSITION_NONE from the adapter, rebuilds
							// the page fragments against it.
							mViewPager.setCurrentItem(mZeroOffset,false);
							mViewPager.getAdapter().notifyDataSetChanged();
							
						}else{
							PageInfo pageInfo = mBookmarkAdapter.getBookmarks().get (position);
							
							//如果书签与当前阅读先状态（字体）不一致，则转化
							if(pageInfo.textSize!=getTextSize()){
								// A bookmark saved at another text size is mapped by paragraph, as
								// in moveToProgress. If no page matches, the pager does not move,
								// but the dialog is still dismissed.
								List<PageInfo> pages = mSections.get(pageInfo.sectionIndex).getPageInfos();
								for (PageInfo page : pages){
									if (pageInfo.startParagraph <= page.endParagraph
											&& pageInfo.startParagraph >= page.startParagraph){
										mStart.x = page.sectionIndex;
										mStart.y = page.pageNumber;
										mViewPager.setCurrentItem(mZeroOffset,false);
										mViewPager.getAdapter().notifyDataSetChanged();
										break;
									}
								}
							}else{
								mStart.x = pageInfo.sectionIndex;
								mStart.y = pageInfo.pageNumber;
								mViewPager.setCurrentItem(mZeroOffset,false);
								mViewPager.getAdapter().notifyDataSetChanged();
							}
							
						}
			
						//目录跳转结束
						if (mTocDlg != null){	
							mTocDlg.dismiss();
						}					
				}
			}
			
			
		});
	}

	public void onHomeButtonClicked(View view){
		finish();
	}
	
	/**
	 * Rebuilds and shows the TOC dialog, then hides the hub.
	 */
	public void onTocButtonClicked(View view){
		initTocDlg();
		mTocDlg.show();
		readerHubFadeOut();
	}

	/**
	 * Toggles the bookmark of the current page in the database. The page flag and the hub icon
	 * change only when the database call reports success.
	 */
	public void onBookmarkButtonClicked(View view){
		PageInfo p = getPageInfo(mCurrentPosition);
		try {
			if (!p.isBookmark){
				if (mPs.insertBookmark(p)){
					p.isBookmark = true;
					configBookmarkItem(true);
				}else {
					Toast.makeText(this, R.string.fail_add_bookmark, Toast.LENGTH_SHORT).show();
				}
				
			}else {
				if (mPs.removeBookMark(p)){
					p.isBookmark = false;
					configBookmarkItem(false);
				}else {
					Toast.makeText(this, R.string.fail_remove_bookmark, Toast.LENGTH_SHORT).show();
				}
				
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to operate on bookmark", e);
			Toast.makeText(this,"操作失败",Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sets the hub's bookmark icon; setupReadHub must have found the hub first.
	 */
	private void configBookmarkItem(boolean isBookmark){
		ImageButton view = (ImageButton)mRreaderHub.findViewById(R.id.readhub_bookmark);
		if (isBookmark){
			view.setImageResource(R.drawable.readhub_item_bookmark_true);
		}else{
			view.setImageResource(R.drawable.readhub_item_bookmark_false);
		}
	}

	/**
	 * The text-size buttons are enabled only once every section is laid out.
	 */
	public void onTextButtonClicked(View view){	
		readerHubFadeOut();
		if(allSectionLoaded){
			mTextSettings.enableTxtButton();
		}else{
			mTextSettings.disableTxtButton();
		}
		mTextSettings.show();	
		
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {

	}
	/**
	 * Passes the event to the base class but reports it as not handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		return false;
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;	
	}
	
	/**
	 * Tap zones by raw x: the left third goes back one page, the right third goes forward, and the
	 * middle toggles the hub. Example: a 1080 px display goes back below 360 and forward above
	 * 720.
	 */
	public void flipPage(MotionEvent e){
		float x = e.getRawX();
		int window_width = getWindowManager().getDefaultDisplay().getWidth();
		if(x < window_width/3){
			mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1,true);
			hideReaderHub();
		}else if(x > (window_width*2/3)){
			mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1,true);
			hideReaderHub();
		}else{
			showReaderHub();
		}
	}
	
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {

	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		
		return false;
	}

	
	/**
	 * Reads the book's bookmarks off the main thread. A null or empty result shows an empty list.
	 */
	private class RetrieveBookmarksTask extends AsyncTask<Void, Void, List<PageInfo>>{ 
		
		String errorMsg = null;

		@Override
		protected List<PageInfo> doInBackground(Void... params) {
			// Set here as well as in the tab listener, so that list clicks are read as bookmarks.
			isToc = false;
			List<PageInfo> bookmarks = null;
			try {
				bookmarks = mPs.getBookmarks(mBook.id);
			} catch (PersistenceException e) {
					Log.e(TAG, "fail", e);
			}
				return bookmarks;
			}
		
		
        @Override
        protected void onPostExecute(List<PageInfo> result) {
        	if(result !=null && result.size()>0){
	        	mBookmarkAdapter = new BookmarkAdapter(BookReadActivity.this,result);
	      }else{
	        	mBookmarkAdapter = new BookmarkAdapter(BookReadActivity.this, new ArrayList<PageInfo>());
	      }
	        mTocBookmarkListView.setAdapter(mBookmarkAdapter);
	        mBookmarkAdapter.notifyDataSetChanged();
	        if(errorMsg !=null){
	        	Toast.makeText(BookReadActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
	        }
        }
	}
	
	 /**
	  * Shows the table of contents. The flat section list is read once and kept in mTocs.
	  */
	 private class RetrieveTocTask extends AsyncTask<Void, Void, Boolean> {
	        String errorMsg = null;
	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	isToc = true;
				if (mTocs == null){
					mTocs = mBook.getFlatBookSections();
				}
				
	        	return true;
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {
	        	if(result){
		        	if (mTocAdapter == null){
		        		mTocAdapter = new BookTocAdapter(BookReadActivity.this, mTocs);
		        		mTocBookmarkListView.setAdapter(mTocAdapter);
		        	}else{
		        		mTocAdapter.notifyDataSetChanged();
		        		
		        	}
		        	// The current section, taken from mCurrent, is passed to the adapter and the
		        	// list scrolls to it. The adapter is set again because each new dialog brings
		        	// a new list view.
		        	mTocAdapter.currentSection = mCurrent.x;
		        	mTocBookmarkListView.setAdapter(mTocAdapter);
		        	mTocAdapter.notifyDataSetChanged();

		        	mTocBookmarkListView.setSelection(mCurrent.x);
		    		mViewPager.invalidate();
	        	}else{
	        		if(errorMsg !=null){
	        			Toast.makeText(BookReadActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
	        		}else{
						Toast.makeText(BookReadActivity.this,"目录解析错误，请重新下载",Toast.LENGTH_SHORT).show();
					}
	        		
	        	}
	        }
	 }

	 /**
	  * One pager page. Its content is looked up from the pager position each time its view is
	  * built. It handles taps on footnotes and images, page flips and a pull-down bookmark
	  * gesture, using state shared through static fields.
	  */
	 public static class BookPageFragment extends Fragment {
		 private ScrollStatus scrollStatus = ScrollStatus.IDLE;

		 private SmoothScrollRunnable mCurrentSmoothScrollRunnable;
		 public FrameLayout pageView;
		 private ReaderTextView readView;
		 private ImageView bookmarkImage;
		 private ImageView bookmarkImageDisabled;
		 /**
		  * Static and overwritten by every newInstance call, so all fragments talk to the latest
		  * activity.
		  */
		 private static Activity activity;
		 private float mStartY = 0.0f;
		 private final Handler handler = new Handler();
		 /**
		  * Built once from the application's page size and reused for every page's ReaderTextView.
		  */
		 private static FrameLayout.LayoutParams pageLayoutParams = null;
		 private GestureDetector gestureDetector;
		 /**
		  * Set by the activity in init; the gesture listener calls it to show and hide the
		  * footnote boxes.
		  */
		 private static FootNoteListener footnoteListener = null;


		 /**
		  * The pager position is stored in the arguments as pageNo.
		  */
		 static Fragment newInstance(int num, Activity acty) {
			 BookPageFragment fragment = new BookPageFragment();
			 // Supply num as an argument.
			 Bundle args = new Bundle();
			 args.putInt("pageNo", num);
			 fragment.setArguments(args);
			 activity = acty;
			 return fragment;
		 }
		 
		 @Override
		 public void onCreate(Bundle savedInstanceState) {
			 super.onCreate(savedInstanceState);
		 }

		 @Override
		 public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                          Bundle savedInstanceState) {
			 // pageNo is a pager position, not a page number. getPageInfo turns it into a page
			 // using the activity's current mStart.
			 int pageNo = getArguments().getInt("pageNo");
			 
			 FrameLayout bookReadLayout = (FrameLayout)inflater.inflate(
					 R.layout.book_read_page, null);
			 
			 if(pageLayoutParams==null){
				 pageLayoutParams = new FrameLayout.LayoutParams(((BluelionReadingApplication) (activity.getApplicationContext())).getPageWidth()
						 ,((BluelionReadingApplication) (activity.getApplicationContext())).getPageHeight());
			 }
			 
			 PageInfo pageInfo = ((BookReadActivity) activity).getPageInfo(pageNo);

			 if (pageInfo != null) {
				 try {
					 // Bookmark state is read from the database each time the view is built. A
					 // failure counts as not bookmarked.
					 pageInfo.isBookmark = SQLitePersistenceServiceImpl.getInstance().isBookmark(pageInfo);
				 } catch (PersistenceException e) {
					 pageInfo.isBookmark = false;
				 }
				 readView = new ReaderTextView(activity, mBook);
				 readView.setContents(pageInfo);
				 readView.setTitle(pageInfo.sectionTitle);

				 // The page is drawn with the activity's allSectionLoaded flag.
				 readView.drawPage(((BookReadActivity) activity).allSectionLoaded);
				 bookReadLayout.addView(readView, pageLayoutParams);
				 bookmarkImage = (ImageView) bookReadLayout.findViewById(R.id.imageView_mark);
				 bookmarkImageDisabled = (ImageView) bookReadLayout.findViewById(R.id.imageView_mark_disabled);
				 // The view is added after the layout was inflated, so the bookmark icons are
				 // raised above it.
				 bookmarkImageDisabled.bringToFront();
				 bookmarkImage.bringToFront();

				 showBookmark(pageInfo.isBookmark);
				 bookReadLayout.setOnTouchListener(new View.OnTouchListener() {
					 @Override
					 public boolean onTouch(View v, MotionEvent event) {
						 // On release the reset is posted 50 ms later. A pull that reached
						 // RELEASE_TO_SET_BOOKMARK first toggles the bookmark, and then the page
						 // scrolls back to zero.
						 if (event.getAction() == MotionEvent.ACTION_UP) {
							 if (scrollStatus == ScrollStatus.RELEASE_TO_SET_BOOKMARK ) {
								 handler.postDelayed(new Runnable() {
									 @Override
									 public void run() {
										 scrollStatus = ScrollStatus.IDLE;
										 setBookmark();
										 reset();
									 }
								 }, 50);
							 } else {
								 handler.postDelayed(new Runnable() {
									 @Override
									 public void run() {
										 scrollStatus = ScrollStatus.IDLE;
										 reset();
									 }
								 }, 50);
							 }
						 }
						 // Every event goes to both the fragment's detector and the activity's.
						 // Returning true keeps the rest of the gesture coming to this listener.
						 gestureDetector.onTouchEvent(event);
						 ((BookReadActivity) activity).mDetector.onTouchEvent( event );	
						 return true;
					 }
				 });
				 pageView = bookReadLayout;
				 if(!mPageViewList.contains(pageView)){
					 mPageViewList.add(pageView);
				 }			 
				 pageView.setId(pageNo);
				 // Created after the listener is set but before any touch can reach it.
				 gestureDetector = new GestureDetector(new GestureListener());
			 }

			 return bookReadLayout;
		 }

		 /**
		  * Frees the ReaderTextView and drops the view from the shared list.
		  */
		 @Override
		 public void onDestroyView(){
			 super.onDestroyView();
			 if(readView!=null){
				 readView.recycle();
				 readView = null;
			 }
			 mPageViewList.remove(pageView);
			 pageView = null;
		 }
		 
		 @Override
		 public void onSaveInstanceState(Bundle outState) {
			 super.onSaveInstanceState(outState);
		 }
		 
		 /**
		  * Scrolls the page back to zero and clears the pull state.
		  */
		 private void reset(){
			 mStartY = 0.0f;
			 smoothScrollTo(0);
			 scrollStatus=ScrollStatus.IDLE;
		 }
		 
		 /**
		  * A running animation is stopped first, so two never fight over the scroll. Nothing
		  * starts when the view is already at y or is gone.
		  */
		 protected final void smoothScrollTo( int y ) {
			 if(mCurrentSmoothScrollRunnable!=null){
				 mCurrentSmoothScrollRunnable.stop();
			 }
			 if(pageView != null)
			 {
				 if( pageView.getScrollY() != y ) {
					 mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(handler, pageView.getScrollY(), y );
					 handler.post(mCurrentSmoothScrollRunnable);
				 }
			 }
		 }
		 /**
		  * Animates the page scroll over 190 ms by reposting itself on the fragment's handler.
		  */
		 final class SmoothScrollRunnable implements Runnable {
			 static final int ANIMATION_DURATION_MS = 190;
			 /**
			  * A delay between frames in ms; 1000 / 60 is 16 in integer math.
			  */
			 static final int ANIMATION_FPS = 1000 / 60;

			 private final Interpolator interpolator;
			 private final int scrollToY;
			 private final int scrollFromY;
			 private final Handler handler;

			 private boolean continueRunning = true;
			 private long startTime = -1;
			 private int currentY = -1;

			 public SmoothScrollRunnable(Handler handler, int fromY, int toY) {
				 this.handler = handler;
				 this.scrollFromY = fromY;
				 this.scrollToY = toY;
				 this.interpolator = new AccelerateDecelerateInterpolator();
			 }

			 @Override
			 public void run() {

				 /**
				  * Only set startTime if this is the first time we're starting,
				  * else actually calculate the Y delta
				  */
				 if (startTime == -1) {
					 // The first run only records the start time, so movement starts on the next
					 // frame.
					 startTime = System.currentTimeMillis();
				 } else {

					 /**
					  * We do do all calculations in long to reduce software float
					  * calculations. We use 1000 as it gives us good accuracy and
					  * small rounding errors
					  */
					 long normalizedTime = (1000 * (System.currentTimeMillis() - startTime))
							 / ANIMATION_DURATION_MS;
					 // Elapsed time is scaled to 0..1000 and clamped, so a late frame lands
					 // exactly on the target.
					 normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

					 // Example: from -120 to 0 at 95 ms, the normalized time is 500 and the
					 // accelerate-decelerate curve gives 0.5. So deltaY is -60 and currentY is
					 // -60.
					 final int deltaY = Math.round((scrollFromY - scrollToY)
							 * interpolator.getInterpolation(normalizedTime / 1000f));
					 this.currentY = scrollFromY - deltaY;
					 setHeaderScroll(currentY);
				 }

				 // At the target, the bookmark icon is set from the page's state.
				 if (scrollToY == currentY) {
					 showBookmark(isMark());
				 }
				 // Stops when stopped, or when the target is reached.
				 if (continueRunning && scrollToY != currentY) {
					 handler.postDelayed(this, ANIMATION_FPS);
				 }
			 }

			 /**
			  * Clears the flag and removes any pending frame.
			  */
			 public void stop() {
				 this.continueRunning = false;
				 this.handler.removeCallbacks(this);
			 }
		 }

		 protected final void setHeaderScroll(int y) {
			 pageView.scrollTo(0, y);
		 }

		 /**
		  * Icon visibility follows isMark(), and the disabled icon is hidden in both cases.
		  */
		 private void showBookmark(boolean show){
			 if(isMark()){
				 bookmarkImage.setVisibility(View.VISIBLE);
				 bookmarkImageDisabled.setVisibility(View.GONE);
			 }else{
				 bookmarkImage.setVisibility(View.GONE);
				 bookmarkImageDisabled.setVisibility(View.GONE);
			 }
		 }

		 /**
		  * During a pull on a page without a bookmark, shows the disabled icon.
		  */
		 public void showDisableMark(){
			 if(!isMark()){
				 bookmarkImageDisabled.setVisibility(View.VISIBLE);
				 bookmarkImage.setVisibility(View.GONE);
			 }
		 }

		 /**
		  * Called once the pull passes a quarter of the page height. The message and the icon show
		  * what releasing will do, and the state is set so that ACTION_UP toggles the bookmark.
		  */
		 public void prepareBookmark(){

			 if(isMark()){
				 TextView tv = (TextView)activity.findViewById(R.id.textview_markmessage);
				 tv.setText(getResources().getString(R.string.book_release_to_delete_bookmark));
				 bookmarkImage.setVisibility(View.GONE);
				 bookmarkImageDisabled.setVisibility(View.VISIBLE);
			 }else{
				 TextView tv = (TextView)activity.findViewById(R.id.textview_markmessage);
				 tv.setText(getResources().getString(R.string.book_release_to_add_bookmark));
				 bookmarkImage.setVisibility(View.VISIBLE);
				 bookmarkImageDisabled.setVisibility(View.GONE);
			 }
			 this.scrollStatus = ScrollStatus.RELEASE_TO_SET_BOOKMARK;
		 }

		 /**
		  * Reads the flag on the page the ReaderTextView shows.
		  */
		 public boolean isMark(){
			 return readView.getContents().isBookmark;
		 }

		 /**
		  * Toggles the page's bookmark in the database. The flag changes only on success, and
		  * failures show a toast.
		  */
		 public void setBookmark(){
			 try {
				 if (!readView.getContents().isBookmark){
					 if (SQLitePersistenceServiceImpl.getInstance().insertBookmark(readView.getContents())){
						 readView.getContents().isBookmark = true;
					 }else {
						 Toast.makeText(activity, R.string.fail_add_bookmark, Toast.LENGTH_SHORT).show();
					 }

				 }else {
					 if (SQLitePersistenceServiceImpl.getInstance().removeBookMark(readView.getContents())){
						 readView.getContents().isBookmark = false;
					 }else {
						 Toast.makeText(activity, R.string.fail_remove_bookmark, Toast.LENGTH_SHORT).show();
					 }

				 }
			 } catch (Exception e) {
				 Log.e(TAG, "failed to operate on bookmark", e);
				 Toast.makeText(activity,"操作失败",Toast.LENGTH_SHORT).show();
			 }
		 }

		 /**
		  * Per-page gestures: taps on footnote and image areas, page flips, and the pull that
		  * drives ScrollStatus.
		  */
		 protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
			 // whether the touch's onDown closed an open footnote
			 private boolean footnoteClosed;

			 @Override
			 public boolean onSingleTapUp(MotionEvent e) {
				 // Hit test of the tap against the rectangles that ReaderTextView reports.
				 ReaderTextView.ButtonRect buttonRect = readView.InRects((int) e.getX(), (int) e.getY());
				 if (buttonRect != null) {
					 switch (buttonRect.getType()) {
						 case ReaderTextView.ButtonRect.TYPE_FOOTNOTE:

							 footnoteListener.showFootNote(buttonRect.getContent(), buttonRect.getRect());

							 break;
						 case ReaderTextView.ButtonRect.TYPE_IMAGE:
							 // Opens the image in ImageActivity, passing the rectangle's content
							 // as src.
							 Intent intent = new Intent(activity, ImageActivity.class);
							 intent.putExtra( "src", buttonRect.getContent() );
							 activity.startActivity(intent);
		
							 break;
						 default:
							 break;
					 }
				 } else {
					 // A plain tap flips the page only if it did not close a footnote, either now
					 // or in its onDown.
					 if(!footnoteListener.hideFootNote() && !footnoteClosed){
						 ((BookReadActivity) activity).flipPage(e);
						 return super.onSingleTapUp(e);
					 }

				 }

				 return true;
			 }

			 @Override
			 public boolean onDown(MotionEvent e) {
				 // A footnote closed on touch down is remembered, so the matching tap does not
				 // also flip the page.
				 footnoteClosed = footnoteListener.hideFootNote();

				 if(isMark()){
					 TextView tv = (TextView)activity.findViewById(R.id.textview_markmessage);
					 tv.setText(getResources().getString(R.string.book_pull_to_delete_bookmark));
				 }else{
					 TextView tv = (TextView)activity.findViewById(R.id.textview_markmessage);
					 tv.setText(getResources().getString(R.string.book_pull_to_add_bookmark));
				 }
				 // Start of the pull, compared in onScroll with the current y.
				 mStartY = e.getY();
				 return true;
			 }

			 @Override
			 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				 // GestureDetector gives distanceY as the previous y minus the current y, so a
				 // positive value is an upward move. Only downward pulls go on.
				 if (distanceY > 0) return true;

				 // A mostly vertical downward move from idle starts the pull and shows the
				 // disabled icon.
				 if (scrollStatus == ScrollStatus.IDLE && Math.abs(distanceY) > Math.abs(distanceX)) {
					 showDisableMark();
				 }

				 if (scrollStatus == ScrollStatus.IDLE && Math.abs(distanceY) > Math.abs(distanceX)) {
					 scrollStatus = ScrollStatus.PULL_TO_SET_BOOKMARK;
				 }

				 final int windowHeight =  pageView.getHeight();
				 if (scrollStatus == ScrollStatus.IDLE) return true;
				 // distanceY is negative here, so the page moves down by half the finger's travel.
				 pageView.scrollBy(0, (int) distanceY / 2);
				 // Example: on a page 1200 px high, the finger must be more than 300 px below the
				 // down point before a release sets the bookmark.
				 if (scrollStatus == ScrollStatus.PULL_TO_SET_BOOKMARK && e2.getY() - mStartY > (windowHeight / 4)) {
					 prepareBookmark();
				 }
				 return true;
			 }
		 }


		 /**
		  * IDLE, then PULL_TO_SET_BOOKMARK when a pull starts, then RELEASE_TO_SET_BOOKMARK past
		  * the threshold. The touch listener returns to IDLE on release.
		  */
		 public static enum ScrollStatus{
			 IDLE,
			 PULL_TO_SET_BOOKMARK,
			 RELEASE_TO_SET_BOOKMARK
		 }

	 }
	
	/**
	 * Serves one fragment per pager position.
	 */
	private class PageViewAdapter extends FragmentPagerAdapter {
		public PageViewAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			return BookPageFragment.newInstance(position,BookReadActivity.this );
		}

		/**
		 * BookSection.getWhole over the sections plus mZeroOffset, so positions from mZeroOffset
		 * upward and some below it are valid.
		 */
		@Override
		public int getCount() {
			return BookSection.getWhole(mSections) + mZeroOffset;
		}
		
        /**
         * POSITION_NONE marks every page as changed. After a notifyDataSetChanged each shown
         * fragment is rebuilt, and its onCreateView looks up the page again from the current
         * mStart.
         */
        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }
	}

	
	/**
	 * Shared pager state. mStart is the section and page shown at mZeroOffset, mCurrent is the
	 * point last selected (the TOC reads its x as the current section), and mCurrentPosition is
	 * the pager position last selected. initParams resets all three.
	 */
	public static Point mStart = new Point();
	public static Point mCurrent = new Point();
	public static int mCurrentPosition = 0;
	
	/**
	 * Shows the progress dialog built in onCreateDialog.
	 */
	private void showProgress(){
		
		showDialog(0);
		
	}
	//装载一个章节的数据
	public interface LoadSection{
		/**
		 * Lays out or loads the pages of one section; PageLoadWorker picks the implementation.
		 */
		public  void load(int sectionIndex) throws Exception;
	}
	
	//装载全部章节的数据
	private class LoadAllSectionsTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Set when parsing or the first section's layout throws; onPostExecute shows it.
		 */
		private String errorMessage = null;
		PageLoadWorker mRunable = null;
		/**
		 * Runs on the main thread before the work: it blocks TOC jumps and text changes and shows
		 * the progress dialog.
		 */
		@Override
		protected void onPreExecute() {	
			allSectionLoaded =false;//章节加载开始，数据加载的标志为false.
			showProgress();
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(TAG, "开始-----------加载所有数据");
			try{
			parseBook();
			
			// mStart must hold the saved section before the start section is laid out and the
			// worker is told where to begin.
			setCurrentSection();			
			// The start section is laid out here so the pager has pages to show as soon as this
			// task ends.
			setupPageInfos(mStart.x);
				// The other sections go to a separate thread. This task returns without waiting,
				// so the dialog closes once the start section is ready.
				mRunable = new PageLoadWorker(mStart.x);
				Thread  thread = new Thread(mRunable);
				thread.start();		
			}catch (Exception e){
				errorMessage = "书籍有错误请重新下载";
				Log.e(TAG, "fialed to parse", e);
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog !=null)
				mProgressDialog.dismiss();
			if (errorMessage!=null){
				Toast.makeText(BookReadActivity.this,errorMessage, Toast.LENGTH_SHORT).show();
				// Set so the UI is not left waiting after a failure.
				allSectionLoaded =true;
				
			}else{
				// The adapter is made once and reused; later loads only notify it.
				if (mPageViewAdapter==null){
					mPageViewAdapter = new PageViewAdapter(getSupportFragmentManager());
					mViewPager.setAdapter(mPageViewAdapter);
				}else{
					
					mPageViewAdapter.notifyDataSetChanged();
				}
				mViewPager.invalidate();
				// Runs after the start section has pages at the current size, which moveToProgress
				// searches.
				moveToProgress();
				// Shows the page at mStart.
				mViewPager.setCurrentItem(mZeroOffset);
				
			}
			
		}
		
		/**
		 * Lays out the other sections. It works from the start section back to section 0, then
		 * forward to the end, and posts a message after each so the pager picks up the new pages.
		 * Last, it numbers all pages.
		 */
		public  class PageLoadWorker implements Runnable {

			private int startIndex;
			private LoadSection mLoadSection;
			/**
			 * Cleared by onDestroy. Each loop checks it and stops early, and no further messages
			 * are sent.
			 */
			private boolean isAlive = true;
		
			public PageLoadWorker(int startIndex){
				this.startIndex = startIndex;
			}
			public void setIsAlive(boolean isAlive) {
				this.isAlive = isAlive;
			}
			@Override
			public void run() {
				try{
				int i; 
				// Installs section 0 from the cache if it has one. If it did, the other sections
				// are laid out afresh by renderPages; if not, each goes through setupPageInfos,
				// which uses a cache when present.
				if (loadCachedPageInfos(0)){
						mLoadSection = new LoadSection(){
						@Override
						public void load(int index) throws Exception {
							renderPages(index);
						}		
					};
				}else{
					mLoadSection = new LoadSection(){
						@Override
						public void load(int index) throws Exception {
							setupPageInfos(index);
						}		
					};
				}
				//先前的
				for (i = startIndex - 1; i >= 0  && isAlive;--i){
					// Sections before the start one are done nearest first, so the pages just
					// behind the reader are ready soonest.
					mLoadSection.load(i);
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("add", i);
					msg.setData(b);
					// The message's add value is the section index; the handler only refreshes the
					// pager.
					if(isAlive){
						mViewPagerChangeHandler.sendMessage(msg);
					}
				}
				//后面的
				for (i = startIndex + 1; i < mSections.size() && isAlive; ++i){
					mLoadSection.load(i);
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("add", i);
					msg.setData(b);
					if(isAlive){
						mViewPagerChangeHandler.sendMessage(msg);
					}
					
				}
				// Numbers the pages from 1 across the whole book in section order. Example:
				// sections with 3 and 2 pages give 1, 2, 3 and 4, 5. RecordReadingProgressTask
				// uses this number for the percentage.
				int realPagerNum = 0;
				for (i = 0; i < mSections.size() && isAlive; ++i){
					for(int j =0; j<mSections.get(i).getPageInfos().size() && isAlive;j++){
						++realPagerNum;
						mSections.get(i).getPageInfos().get(j).realPageNumber = realPagerNum;
					}
				}
				
				}catch (Exception e){
					Log.e(TAG, "fialed to parse", e);
				}finally{
					// Set even after a failure, so the UI is not blocked for good.
					allSectionLoaded = true;
				}
			}
				
		}	
		
	}

	/**
	 * Runs on the main thread and only refreshes the pager. With POSITION_NONE, this rebuilds the
	 * pages on show.
	 */
	public class ViewPagerChangeHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Sections read from the page cache can be ready before onPostExecute sets the adapter.
			if (mViewPager.getAdapter() != null) {
				mViewPager.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Implemented in init. hideFootNote reports whether a box was open.
	 */
	public interface FootNoteListener {
		public boolean hideFootNote();

		public void showFootNote(String content, Rect rect);
	}

	@Override
	protected void onDestroy() {
		// Stops the worker thread so it no longer lays out sections or posts to the handler after
		// the activity is gone.
		if(mLoadAllSectionTask!=null && mLoadAllSectionTask!=null && mLoadAllSectionTask.mRunable!=null){
			mLoadAllSectionTask.mRunable.setIsAlive(false);
		}
		mViewPager.destroyDrawingCache();
		super.onDestroy();
	}

	/**
	 * Initializes. 
	 * 
	 */
	private void init() {
		// Sets up the book, the hub, the pager listener, the text settings and the footnote boxes.
		// mBook must be set before LoadAllSectionsTask runs.
		mPs = SQLitePersistenceServiceImpl.getInstance();
		
		// The book comes from the intent's serialized book extra, or else it is read from the
		// database by the bookId extra.
		mBook = (Book) getIntent().getSerializableExtra("book");
		if (mBook == null){
			try {
				mBook = mPs.getBook(getIntent().getExtras().getLong("bookId"));
			} catch (PersistenceException e) {
				Log.e(TAG, "no book found in db", e);
			}
		}	
		
		String fileLocation = Util.getBookLocation(this,mBook.id);
		if(!(new File(fileLocation).exists())) {
			Toast.makeText(this, R.string.book_not_exists, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		
		// set up read hub
		setupReadHub();
		
        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener (){
			private boolean alreadyLastPage = false;
			private boolean alreadyFirstPage = false;
			@Override
			public void onPageSelected(int position) {
				// mCurrent takes the point from BookSection.at for the selected position, and
				// keeps its old value if that point is null.
				Point p = BookSection.at (mSections,position - mZeroOffset, mStart);
				
				
				
				if (p != null){
					mCurrent = p;			
				}
				mCurrentPosition = position;
				// Saves progress for each selected page in the background.
				new RecordReadingProgressTask().execute(position);
			}
		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While the pager is almost settled on a position whose point from BookSection.at
				// has y -1, it moves one forward from the current position; with x -1, it moves
				// one back.
				if (positionOffset < 0.1 && BookSection.at (mSections,position - mZeroOffset,mStart).y == -1){
					mViewPager.setCurrentItem(mCurrentPosition+1);				
				}
				if (positionOffset < 0.1 && BookSection.at (mSections,position - mZeroOffset,mStart).x == -1){
					mViewPager.setCurrentItem(mCurrentPosition-1);				
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});


		mTextSettings = new TextSettings(this,mViewPager,new TextSettings.SetTextSizeCallback(){
			@Override
			public void setTextSize() {
				// A relayout needs every section done, so a size change is refused while loading.
				if(!allSectionLoaded){
					Toast.makeText(getBaseContext(), "排版中,请稍候。", Toast.LENGTH_SHORT).show();
				}else{
					// The page on screen is kept as mReadProgress before initParams resets mStart.
					// The load task then runs again to lay out the book at the new size.
					mPageViewList.clear();
					mReadProgress = getPageInfo(mCurrentPosition);
					initParams();
					mLoadAllSectionTask = new LoadAllSectionsTask();
					mLoadAllSectionTask.execute();
				}
			}
			
		},false);
		

		// Shared by all fragments through the static field.
		BookPageFragment.footnoteListener =  new FootNoteListener() {
			@Override
			public boolean hideFootNote() {
				boolean hasFootNote = false;
				final View footnoteUp = findViewById(R.id.footnote_box_up);
				final View footnoteDown = findViewById(R.id.footnote_box_down);
				// Hides whichever box is showing, the lower one first, and reports whether one was
				// hidden.
				if(footnoteDown.isShown()){
					footnoteDown.setVisibility(View.GONE);
					hasFootNote = true;
				}else if(footnoteUp.isShown()){
					footnoteUp.setVisibility(View.GONE);

					hasFootNote = true;
				}

				return hasFootNote;
			}

			@Override
			public void showFootNote(String text, Rect rect) {
				final int  screen_center = mApp.getPageHeight()/2;
				// A footnote marker in the lower half of the page gets the box drawn above it; one
				// in the upper half gets the box below it. Example: a page height of 1600 gives a
				// center of 800, so a marker with top 900 uses footnote_box_down.
				if(screen_center <= rect.top){
					final RelativeLayout footnoteLayout = (RelativeLayout)findViewById(R.id.footnote_box_down);
					final TextView footNoteView = (TextView)findViewById(R.id.footnote_down);
					footNoteView.setText(text);
					footNoteView.setMovementMethod(new ScrollingMovementMethod());

					ImageView iv = (ImageView)findViewById(R.id.imageview_head_down);
			        footnoteLayout.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)iv.getLayoutParams();
					// The pointer image is aligned 10dp left of the marker.
					layoutParams.leftMargin = rect.left - Util.dp2pixel(getBaseContext(), 10);
					iv.setLayoutParams(layoutParams);

					ViewGroup.MarginLayoutParams footnoteParams = (ViewGroup.MarginLayoutParams)footnoteLayout.getLayoutParams();
					// The box is placed 160dp above the marker's top.
					footnoteParams.topMargin = rect.top - Util.dp2pixel(getBaseContext(), 160);
					footnoteLayout.setLayoutParams(footnoteParams);
				}else{
					final RelativeLayout footnoteLayout = (RelativeLayout)findViewById(R.id.footnote_box_up);
					final TextView footNoteView = (TextView)findViewById(R.id.footnote_up);
					footNoteView.setText(text);
					footNoteView.setMovementMethod(new ScrollingMovementMethod());

					ImageView iv = (ImageView)findViewById(R.id.imageview_head_up);
			        footnoteLayout.setVisibility(View.VISIBLE);

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)iv.getLayoutParams();
					layoutParams.leftMargin = rect.left - Util.dp2pixel(getBaseContext(), 10);
					iv.setLayoutParams(layoutParams);

					ViewGroup.MarginLayoutParams footnoteParams = (ViewGroup.MarginLayoutParams)footnoteLayout.getLayoutParams();
					// The box is placed 10dp below the marker's top.
					footnoteParams.topMargin = rect.top + Util.dp2pixel(getBaseContext(), 10);
					footnoteLayout.setLayoutParams(footnoteParams);
				}
			}


		};
	}
	
	@Override
	protected  void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// log to umeng
		Map<String,String> data = new HashMap<String, String>();
		// Reports the time since onResume as reading time to analytics and to the local tracker,
		// then clears the start time and saves the position.
		data.put("reader_name",Config.getInstance().getLoginName());
		data.put("book_name", mBook.title);
		UmengUtil.recordBookRead(this,data,( System.currentTimeMillis() - mReadingStartTime));
		
		// log to local
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("book_id", mBook.id);
		map.put("start_time", new Date(mReadingStartTime));
		map.put("end_time", new Date(System.currentTimeMillis()));
		UserActionTracker.onEvent("book_read.custom",map);
		
		mReadingStartTime = 0;
		saveCurrentReadState();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);

		// The reading position is saved each time the activity goes to the background.
		saveCurrentReadState();
	}

	private class RecordReadingProgressTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// The page at the pager position given, with how far into the book it is, is kept for
			// ReadingHistoryService to send.
			PageInfo p = getPageInfo(params[0]);
			try {
				// Progress is realPageNumber times 100, divided by BookSection.getWhole in integer
				// math. Example: page 4 with a result of 5 gives 80.
				mPs.saveBookReadingProgress(p, p.realPageNumber * 100 / BookSection.getWhole(mSections));
			} catch (Exception e) {
				Log.e(TAG, "failed to record reading progress", e);
			}
			return null;
		}
		
	}
	
	/**
	 * Saves only once sections exist, because getPageInfo needs them.
	 */
	private void saveCurrentReadState(){
		if (mSections != null){
			PageInfo p = getPageInfo(mCurrentPosition);
			Util.savePageInfo(this,p,mBook.id);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Start of the span that onSaveInstanceState reports.
		mReadingStartTime = System.currentTimeMillis();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the hub, and the key is still passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU){
			showReaderHub();
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
