/*
 * Collects comment text for an article, optionally as a reply to another user, and posts it
 * through PostCommentTask. onCreate reads the article id, reply target and article type from the
 * launching intent's extras, then wires up the post button. When the task's processor runs, the
 * activity finishes with result code 9527. The remaining overrides play close animations on exit
 * and report resume and pause to the Umeng analytics agent.
 */
package com.lordenia.bluelion.reading.activity.comments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

public class AddCommentActivity extends BaseActivity {
	private EditText comments=null;
	private ImageView postButton=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and action bar flags are set before super.onCreate, so they are already in
		// place when the base class builds the window.
		setTheme(R.style.Theme_BluelionReading);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_add);
		comments = (EditText)findViewById(R.id.add_comment_content);
		
		// The intent must carry extras. Bundle returns 0 for a missing articleId and null for
		// missing strings, so a plain new comment simply omits userName.
		final Long articleId=getIntent().getExtras().getLong("articleId");
		final String replyToId=getIntent().getExtras().getString("reply_to_id");
		final String replyToUserName=getIntent().getExtras().getString("userName");
		final BaseArticleActivity.ArticleType type = Util.getArticleType(getIntent().getExtras().getInt("type"));
		
		if(replyToUserName==null){
			getSupportActionBar().setTitle(getText(R.string.add_comment));
		}else{
			getSupportActionBar().setTitle(getString(R.string.reply)+replyToUserName+":");
		}
		
		postButton = (ImageView)findViewById(R.id.add_comment_post);
		postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Input made only of whitespace counts as empty and just shows a toast, without
				// sending a request.
				if (comments.getText().toString()==null || comments.getText().toString().trim().length()==0){
					Toast.makeText(AddCommentActivity.this, R.string.comments_post_alert, Toast.LENGTH_SHORT).show();
				}
				else{
					String newComment=comments.getText().toString();
					if(replyToUserName!=null){
						// A reply is sent with the same reply label and user name that the title
						// shows, placed in front of the text.
						newComment = getString(R.string.reply)+replyToUserName+":"+newComment;
					}
		        	PostCommentTask task = new PostCommentTask(type,AddCommentActivity.this ,new PostCommentTask.PostProcessor() {
		    			
		    			@Override
		    			public void process() {
		    				postButton.setClickable(true);

		    				setResult(9527);
		    				finish();
		    				Util.playActivityAnimation(AddCommentActivity.this, R.anim.in_scale_large, R.anim.out_to_bottom);
		    			}
		    		});
					task.execute(articleId,newComment,replyToId);
		        	// The button stays unclickable until the task's processor makes it clickable
		        	// again, which blocks repeat taps during a post.
		        	postButton.setClickable(false);
				}
			}
		});
	}
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		Util.playActivityAnimation(this, R.anim.in_scale_large, R.anim.out_to_bottom);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret=true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Leaving by the home button slides out to the right, while the back key and a
			// finished post slide out to the bottom.
			Util.playActivityAnimation(this, R.anim.in_scale_large, R.anim.out_to_right);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

public void onResume() {
		
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
