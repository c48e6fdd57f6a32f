package com.fentetor.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A seek bar with its value beside it. The value shown is the progress plus the offset, so a bar
 * of max 200 with offset -100 shows -100 to 100. The max comes from android:max in the layout.
 */
public class SeekBarWithValue extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBar;
	private TextView mValue;
	private int mOffset = 0;

	public SeekBarWithValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mSeekBar = new SeekBar(context);
		mSeekBar.setMax(attrs == null ? 100 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100));
		mSeekBar.setOnSeekBarChangeListener(this);
		addView(mSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mValue = new TextView(context);
		mValue.setMinEms(3);
		mValue.setGravity(Gravity.RIGHT);
		addView(mValue, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		showValue();
	}

	public void setOffset(int offset) {
		mOffset = offset;
		showValue();
	}

	public void setProgress(int progress) {
		mSeekBar.setProgress(progress);
		showValue();
	}

	public int getProgress() {
		return mSeekBar.getProgress();
	}

	private void showValue() {
		mValue.setText(Integer.toString(mSeekBar.getProgress() + mOffset));
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showValue();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
