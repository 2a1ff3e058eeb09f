/*
 * Static file helpers: name, lower-case extension, length, a readable size label, and writing text
 * as UTF-8 after creating the parent directories.
 */
package com.melvalor.android.engine.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件工具
 */
public class UIFFileUtil
{
	public static String getFileName(File in_File)
	{
		return in_File.getName();
	}

	/** 文件类型，即扩展名（不含点），没有时为空串 */
	public static String getFileType(File in_File)
	{
		String name = in_File.getName();
		int pos = name.lastIndexOf('.');
		// Takes the text after the last dot, e.g. "Report.PDF" gives "pdf" and "archive.tar.gz"
		// gives "gz"; a trailing dot gives an empty string.
		return (pos < 0) ? "" : name.substring(pos + 1).toLowerCase();
	}

	public static long getFileSize(File in_File)
	{
		return in_File.length();
	}

	/** 可读的文件大小 */
	public static String getSizeString(long in_Size)
	{
		// Each step divides by 1024 and keeps one decimal, e.g. 1536 gives "1.5KB" and 1023 stays
		// "1023B"; every size from 1 GB up is shown in GB.
		if (in_Size < 1024)
		{
			return in_Size + "B";
		}
		if (in_Size < 1024L * 1024)
		{
			return String.format("%.1fKB", in_Size / 1024.0);
		}
		if (in_Size < 1024L * 1024 * 1024)
		{
			return String.format("%.1fMB", in_Size / (1024.0 * 1024));
		}
		return String.format("%.1fGB", in_Size / (1024.0 * 1024 * 1024));
	}

	/** 以UTF-8覆盖写入文本 */
	public static void write(Context in_Context, File in_File, String in_Content)
	{
		Writer w = null;
		try
		{
			if (in_File.getParentFile() != null)
			{
				in_File.getParentFile().mkdirs();
			}
			// false opens the file in overwrite mode; an IOException is logged and not rethrown,
			// so the caller gets no signal that the write failed.
			w = new OutputStreamWriter(new FileOutputStream(in_File, false), "UTF-8");
			w.write(in_Content == null ? "" : in_Content);
		}
		catch (IOException e)
		{
			android.util.Log.e("UIFFileUtil", "write " + in_File, e);
		}
		finally
		{
			try
			{
				if (w != null)
				{
					w.close();
				}
			}
			catch (IOException e)
			{
				// 忽略
			}
		}
	}
}
