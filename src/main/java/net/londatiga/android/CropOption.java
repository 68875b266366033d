package net.londatiga.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * 
 * CropOption 裁剪选项
 *
 */
public class CropOption {
	/**
	 * 标题 title
	 */
	public CharSequence title;
	
	/**
	 * 图标 drawable
	 */
	public Drawable icon;
	
	/**
	 * Public and mutable with no constructor; callers assign it directly.
	 */
	public Intent appIntent;
}
