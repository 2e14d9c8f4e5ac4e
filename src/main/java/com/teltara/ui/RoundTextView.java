/*
 * Gives a TextView a rounded, filled background drawable and padding, both sized in dp scaled by
 * screen density; at density 2 the corner radius is 24 px and the padding is 16 px at the sides
 * and 8 px at top and bottom.
 */
package com.teltara.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * 圆角半透明深色背景的TextView，用作插屏广告的关闭按钮
 */
public class RoundTextView extends TextView {

	public RoundTextView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setColor(0x99000000);
		background.setCornerRadius(12 * density);
		setBackgroundDrawable(background);
		int padding = (int) (8 * density);
		setPadding(padding, padding / 2, padding, padding / 2);
	}
}
