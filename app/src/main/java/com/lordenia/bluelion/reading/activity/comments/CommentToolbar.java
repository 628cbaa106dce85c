/*
 * Shows a small popup toolbar with delete, like and reply buttons for one comment and passes taps
 * on to a ControlCommentCallBack. A caller binds a comment, then calls toggle with a row view.
 * toggle sets button visibility and icons from the bound comment, then either hides the popup or
 * shows it below that view. The view it was last shown for is kept as parent and passed back on
 * like and unlike, and every tap closes the popup.
 */
package com.lordenia.bluelion.reading.activity.comments;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

public class CommentToolbar extends PopupWindow implements OnClickListener {

    private ControlCommentCallBack mCallback = null;
    private Comment mComment;
    private View parent;

    public CommentToolbar(View contentView) {
        super(contentView);
    }

    public CommentToolbar(Activity context,ControlCommentCallBack callback) {
        this(context.getLayoutInflater().inflate(R.layout.popup_comment_toolbar, null));
        mCallback = callback;
        setHeight(LayoutParams.WRAP_CONTENT);
        setWidth(LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.PopupToolbar);
        setOutsideTouchable(false);
        setUpButtons();
    }

    /**
     * Returns this so binding and showing can be chained, as in bind(comment).toggle(row).
     */
    public CommentToolbar bind(Comment comment) {
        this.mComment = comment;
        return this;
    }

    public void toggle(View view) {
        // The y position is measured from the window top: the row's top, plus 60dp, plus half the
        // row height. With a top of 200px, a height of 80px and 60dp converting to 120px, the
        // popup sits at y 360.
        int offsetY = view.getTop()
                + Util.dp2pixel(view.getContext(), 60) + view.getHeight()/2 ;

        // A comment must be bound before this call, because both button setups read its fields.
        setDeleteButton();
        setLikeButton();

        if (this.mComment != null) {
            // A second toggle on the same view while the popup is up closes it. A different view
            // dismisses the popup first, so it is shown afresh at the new position.
            if(this.parent == view && isShowing()){
                dismiss();
            } else {
                this.parent = view;
                dismiss();
                showAtLocation(view, Gravity.TOP | Gravity.LEFT, 0, offsetY);
            }
        }
    }

    /**
     * Placement and toggling work as in the method above, but either button can be forced hidden;
     * a true flag still applies the ownership and like-state rules.
     */
    public void toggle(View view, boolean showDelete, boolean showLike) {
        int offsetY = view.getTop()
                + Util.dp2pixel(view.getContext(), 60) + view.getHeight()/2 ;

        if (showDelete) {
            setDeleteButton();
        } else {
            getDeleteButton().setVisibility(View.GONE);
        }

        if (showLike) {
            setLikeButton();
        } else {
            getLikeButton().setVisibility(View.GONE);
        }

        if (this.mComment != null) {
            if(this.parent == view && isShowing()){
                dismiss();
            } else {
                this.parent = view;
                dismiss();
                showAtLocation(view, Gravity.TOP | Gravity.LEFT, 0, offsetY);
            }
        }
    }

    private void setDeleteButton() {
        // Delete is shown only when the uid of the signed-in user from Config equals the comment's
        // uid.
        if (!Config.getInstance().getUser().uid.equals(this.mComment.uid)) {
            getDeleteButton().setVisibility(View.GONE);
        } else {
            getDeleteButton().setVisibility(View.VISIBLE);
        }
    }

    private void setLikeButton(){
        getLikeButton().setVisibility(View.VISIBLE);
        // An already liked comment shows the unlike icon, and a tap on it calls unlike rather than
        // like.
        if(this.mComment.isLiked){
            getLikeButton().setImageResource(R.drawable.button_unlike);
        } else{
            getLikeButton().setImageResource(R.drawable.button_like);
        }
    }

    private void setUpButtons() {
        getDeleteButton().setOnClickListener(this);
        getLikeButton().setOnClickListener(this);
        getReplyButton().setOnClickListener(this);
    }

    private ImageButton getDeleteButton() {
        return (ImageButton) getContentView().findViewById(R.id.button_delete);
    }

    private ImageButton getLikeButton() {
        return (ImageButton) getContentView().findViewById(R.id.button_like);
    }

    private ImageButton getReplyButton() {
        return (ImageButton) getContentView().findViewById(R.id.button_reply);
    }


    public interface ControlCommentCallBack {
        public void delete(Comment comment);

        public void edit(Comment comment);

        public void like(Comment comment, View parent);

        public void unlike(Comment comment, View parent);
    }

    @Override
    public void onClick(View v) {

        if (mCallback != null) {
            switch (v.getId()) {
            case R.id.button_delete:
                mCallback.delete(this.mComment);
                break;
            case R.id.button_like:
                if(this.mComment.isLiked){
                    this.mCallback.unlike(mComment, this.parent);
                } else {
                    this.mCallback.like(mComment, this.parent);
                }
                break;
            case R.id.button_reply:
                // Taps on the reply button are reported through edit.
                mCallback.edit(this.mComment);
                break;
            default:
                break;
            }
        } else {
            // Even without a callback, the popup is still dismissed below.
            Log.w("CommentsToolbar", "please setup callback");
        }

        this.dismiss();
    }
}
