/*
 * Image span that keeps, beside its bitmap, a source Uri and an upload title; WPHtml reads the Uri
 * as the img src when the text is turned into HTML.
 */
package com.melvalor.msg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.style.ImageSpan;

/**
 * 编辑框中的图片附件：显示缩略图，记住原始图片的Uri和上传标题
 */
public class WPImageSpan extends ImageSpan
{
	private Uri imageSource;
	private String title;
	private int width;
	private boolean video;
	
	public WPImageSpan(Context context, Bitmap bitmap, Uri imageSource)
	{
		super(context, bitmap);
		this.imageSource = imageSource;
	}
	
	public Uri getImageSource()
	{
		return imageSource;
	}
	
	/**
	 * The source can be changed after creation, and WPHtml uses whatever value is set at
	 * conversion time.
	 */
	public void setImageSource(Uri imageSource)
	{
		this.imageSource = imageSource;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setVideo(boolean video)
	{
		this.video = video;
	}
}
