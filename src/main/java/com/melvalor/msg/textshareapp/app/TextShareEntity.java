/*
 * Plain holder for a shared title and text; either field may be null.
 */
package com.melvalor.msg.textshareapp.app;

/**
 * 其它程序分享进来的文字
 */
public class TextShareEntity
{
	public String title;
	
	public String text;
	
	public TextShareEntity(String title, String text)
	{
		this.title = title;
		this.text = text;
	}
}
