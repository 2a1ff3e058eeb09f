/*
 * Pairs a file to upload with an optional title. The one-argument constructor leaves the title
 * null until setTitle is called.
 */
package com.melvalor.msg.entity;

import java.io.File;

/**
 * 待上传的附件及其标题
 */
public class UploadFileInfo
{
	private File file;
	
	/** 上传标题，未设置时为null */
	private String title;
	
	public UploadFileInfo(File file)
	{
		this.file = file;
	}
	
	public UploadFileInfo(File file, String title)
	{
		this.file = file;
		this.title = title;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
}
