/*
 * Shows a bottom popup where the reader picks one of three text sizes and sets screen brightness,
 * saving both through the shared Config. The isArticle flag decides which setting a size choice
 * writes: article text size or book scale, each stored as 0, 1 or 2 for small, normal and large.
 * Each size click saves the value, then calls the owner's callback so it can re-render, then
 * closes the popup. The size buttons reflect the saved choice only after show has run, because
 * show sets the pressed background and the tracked selection from Config.
 */
package com.lordenia.bluelion.reader.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reading.xihudushu.R;

public class TextSettings {
	private View textSettingContentView = null;
	private Activity context = null;
	private PopupWindow textSettingPopup = null;
	private Button textSizeOptionSmall;
	private Button textSizeOptionLarge;
	private Button textSizeOptionNormal;
	/**
	 * The button currently drawn as pressed. It is null until show or a click sets it, and it is
	 * used to restore the previous button's default background.
	 */
	private Button currentSelectedTextSizeOptionButton;
	private Config config = Config.getInstance();
	private boolean isArticle;
	private SetTextSizeCallback setTextSizeCallback;
	private View view;

	/**
	 * The layout is inflated with a null parent because it becomes the popup's content rather than
	 * part of the activity's views. view is the anchor later passed to showAtLocation.
	 */
	@SuppressLint("InflateParams")
	public TextSettings(Activity context, View view,
			SetTextSizeCallback setTextSizeCallback, boolean isArticle) {
		this.context = context;
		textSettingContentView = this.context.getLayoutInflater().inflate(
				R.layout.page_txt_quick_setting, null);
		this.setTextSizeCallback = setTextSizeCallback;
		this.isArticle = isArticle;
		this.view = view;
		init();
	}

	private void init() {
		textSizeOptionSmall = (Button) textSettingContentView
				.findViewById(R.id.small_text_size_option);
		textSizeOptionNormal = (Button) textSettingContentView
				.findViewById(R.id.middle_text_size_option);
		textSizeOptionLarge = (Button) textSettingContentView
				.findViewById(R.id.large_text_size_option);

		textSizeOptionSmall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click on the size that is already selected does nothing, so the save and the
				// callback run only on an actual change.
				if (currentSelectedTextSizeOptionButton != textSizeOptionSmall) {
					if (currentSelectedTextSizeOptionButton != null) {
						// Each button has a background for its position (first, middle, last). The
						// old selection gets the default drawable for its own position, here
						// middle for normal and last otherwise.
						currentSelectedTextSizeOptionButton
								.setBackgroundResource(currentSelectedTextSizeOptionButton == textSizeOptionNormal? R.drawable.button_bg_middle_default
										: R.drawable.button_bg_last_default);
					}

					currentSelectedTextSizeOptionButton = textSizeOptionSmall;
					textSizeOptionSmall
							.setBackgroundResource(R.drawable.button_bg_first_pressed);

					// 保存文字大小修改
					if (isArticle)
						config.setArticleTextSize(0);
					else
						config.setBookScale(0);

					// This is called after the Config write, so the callback reads the new size.
					setTextSizeCallback.setTextSize();
					dismissPopupWindows();
				}
			}
		});
		textSizeOptionNormal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSelectedTextSizeOptionButton != textSizeOptionNormal) {
					if (currentSelectedTextSizeOptionButton != null) {
						currentSelectedTextSizeOptionButton
								.setBackgroundResource(currentSelectedTextSizeOptionButton == textSizeOptionSmall? R.drawable.button_bg_first_default
										: R.drawable.button_bg_last_default);
					}

					currentSelectedTextSizeOptionButton = textSizeOptionNormal;
					textSizeOptionNormal
							.setBackgroundResource(R.drawable.button_bg_middle_pressed);

					// 保存文字大小修改
					if (isArticle)
						config.setArticleTextSize(1);
					else
						config.setBookScale(1);

					setTextSizeCallback.setTextSize();
					dismissPopupWindows();
				}
			}
		});
		textSizeOptionLarge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSelectedTextSizeOptionButton != textSizeOptionLarge) {
					if (currentSelectedTextSizeOptionButton != null) {
						currentSelectedTextSizeOptionButton
								.setBackgroundResource(currentSelectedTextSizeOptionButton == textSizeOptionSmall?R.drawable.button_bg_first_default
										: R.drawable.button_bg_middle_default);
					}

					currentSelectedTextSizeOptionButton = textSizeOptionLarge;
					textSizeOptionLarge
							.setBackgroundResource(R.drawable.button_bg_last_pressed);

					// 保存文字大小修改
					if (isArticle)
						config.setArticleTextSize(2);
					else
						config.setBookScale(2);

					setTextSizeCallback.setTextSize();
					dismissPopupWindows();
				}
			}
		});

		SeekBar adjustBrightNessViewSeekBar = (SeekBar) textSettingContentView
				.findViewById(R.id.brightness);
		// Progress is set before the listener is attached, so restoring the saved value neither
		// calls setScreenBrightness nor rewrites Config.
		adjustBrightNessViewSeekBar.setProgress(config.getWindowBrightness());
		adjustBrightNessViewSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						setScreenBrightness(progress);
						// Stores the raw progress. Clamping to 1..100 happens only in
						// setScreenBrightness.
						config.setWindowBrightness(progress);
					}
				});

	}

	private void dismissPopupWindows() {
		if (this.textSettingPopup != null && this.textSettingPopup.isShowing()) {
			this.textSettingPopup.dismiss();
		}
	}

	public void show() {
		// Closing any visible popup first avoids showing the same window twice.
		dismissPopupWindows();

		// Buttons are highlighted from Config on each show. A stored value outside 0..2 leaves no
		// button newly pressed and keeps the previous tracked selection.
		if (isArticle) {
			if (config.getArticleTextSize() == 0) {
				textSizeOptionSmall
						.setBackgroundResource(R.drawable.button_bg_first_pressed);
				currentSelectedTextSizeOptionButton = textSizeOptionSmall;
			}
			if (config.getArticleTextSize() == 1) {
				textSizeOptionNormal
						.setBackgroundResource(R.drawable.button_bg_middle_pressed);
				currentSelectedTextSizeOptionButton = textSizeOptionNormal;
			}
			if (config.getArticleTextSize() == 2) {
				textSizeOptionLarge
						.setBackgroundResource(R.drawable.button_bg_last_pressed);
				currentSelectedTextSizeOptionButton = textSizeOptionLarge;
			}
		} else {
			if (config.getBookScale() == 0) {
				textSizeOptionSmall
						.setBackgroundResource(R.drawable.button_bg_first_pressed);
				currentSelectedTextSizeOptionButton = textSizeOptionSmall;
			}
			if (config.getBookScale() == 1) {
				textSizeOptionNormal
						.setBackgroundResource(R.drawable.button_bg_middle_pressed);
				currentSelectedTextSizeOptionButton = textSizeOptionNormal;
			}
			if (config.getBookScale() == 2) {
				textSizeOptionLarge
						.setBackgroundResource(R.drawable.button_bg_last_pressed);
				currentSelectedTextSizeOptionButton = textSizeOptionLarge;
			}
		}
		// The popup is built once and then reused. Its size is fixed to the display width and half
		// that width, for example 1080 by 540 on a display 1080 pixels wide.
		if (textSettingPopup == null) {

			int width = context.getWindowManager().getDefaultDisplay()
					.getWidth();
			this.textSettingPopup = new PopupWindow(textSettingContentView,
					width, width / 2, true);
			this.textSettingPopup.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.popup)); // 设置背景图片
			this.textSettingPopup.setAnimationStyle(R.style.PopupMenuAnimation); // 设置动画
			this.textSettingPopup.setClippingEnabled(false);
		}

		// Anchored at the bottom centre of the window that holds view, lifted 40 pixels.
		this.textSettingPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 40);
	}

	/**
	 * Clamps the value to 1..100 and converts it to the window's 0..1 brightness scale: progress 0
	 * gives 0.01, 50 gives 0.5 and 150 gives 1.0. The lower bound of 1 keeps the value above zero.
	 * Only this activity's window changes, not the system brightness setting.
	 */
	public final void setScreenBrightness(int percent) {
		int brightness = percent;
		if (percent < 1)
			brightness = 1;
		if (brightness > 100)
			brightness = 100;
		WindowManager.LayoutParams attrs = context
				.getWindow().getAttributes();
		attrs.screenBrightness = (brightness / 100.0F);
		context.getWindow().setAttributes(attrs);
	}

	/**
	 * Disables only the size buttons. The brightness seek bar stays usable.
	 */
	public void disableTxtButton() {
		this.textSizeOptionSmall.setEnabled(false);
		this.textSizeOptionNormal.setEnabled(false);
		this.textSizeOptionLarge.setEnabled(false);
	}

	public void enableTxtButton() {
		this.textSizeOptionSmall.setEnabled(true);
		this.textSizeOptionNormal.setEnabled(true);
		this.textSizeOptionLarge.setEnabled(true);
	}

	public SetTextSizeCallback getSetTextSizeCallback() {
		return setTextSizeCallback;
	}

	public void setSetTextSizeCallback(
			SetTextSizeCallback setTextSizeCallback) {
		this.setTextSizeCallback = setTextSizeCallback;
	}

	/**
	 * Implemented by the owner to reapply the text size after the choice is saved.
	 */
	public interface SetTextSizeCallback {
		public void setTextSize();
	}

}
