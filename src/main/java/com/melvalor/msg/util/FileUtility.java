/*
 * File helpers: a working folder on external storage, copying content-URI data into the cache, and
 * sorting files by lower-cased extension into image, audio, video or other. The code from
 * getFileBasicType is the index that getFileUploadType reads. ifSupportedType accepts any media
 * type plus a fixed list of document and archive extensions.
 */
package com.melvalor.msg.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 文件相关的工具方法
 */
public class FileUtility
{
	private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> AUDIO = Arrays.asList("mp3", "amr", "wav", "m4a", "3ga", "3gpp");
	private static final List<String> VIDEO = Arrays.asList("3gp", "mp4");
	private static final List<String> OTHER = Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip", "rar");
	
	/** 程序在外部存储上的工作目录（拍照、录音、缩略图、临时网页） */
	public static File getApplicationPath()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "msg");
		if(!dir.exists())
			dir.mkdirs();
		return dir;
	}
	
	/**
	 * 没有文件路径的内容（如文件选择器给出的文档）经内容解析器复制到缓存目录，以 uri 路径的末段为名。
	 * 复制失败时不留下文件，之后的上传就报告失败。
	 */
	public static File copyToCache(Context context, Uri uri)
	{
		// The cache file is named after the last segment of the uri path, so two uris ending in
		// the same name write to the same file.
		File file = new File(context.getCacheDir(), new File(uri.getPath()).getName());
		try
		{
			InputStream in = context.getContentResolver().openInputStream(uri);
			// The nested finally blocks close the output before the input, and they still close
			// the input when opening the output fails.
			try
			{
				OutputStream out = new FileOutputStream(file);
				try
				{
					byte[] buffer = new byte[4096];
					// Copies in 4096-byte blocks until read returns -1 at the end of the stream.
					for (int n; (n = in.read(buffer)) != -1;)
						out.write(buffer, 0, n);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			file.delete();
		}
		return file;
	}
	
	private static String getExtension(File file)
	{
		String name = file.getName();
		int i = name.lastIndexOf('.');
		// Takes the text after the last dot, lower-cased: photo.JPG gives jpg, a.tar.gz gives gz,
		// and a name without a dot gives an empty string, which matches no list.
		return i < 0 ? "" : name.substring(i + 1).toLowerCase();
	}
	
	/**
	 * 1:图片 2:音频 3:视频 0:其它
	 */
	public static int getFileBasicType(File file)
	{
		String ext = getExtension(file);
		// The lists are checked in the order image, audio, video, and no extension appears in two
		// of them; for example, 3gp is video while 3gpp is audio.
		if(IMAGE.contains(ext))
			return 1;
		if(AUDIO.contains(ext))
			return 2;
		if(VIDEO.contains(ext))
			return 3;
		return 0;
	}
	
	/** 上传时的 ftype：image / audio / video / file */
	public static String getFileUploadType(File file)
	{
		// Indexes by the basic type: 0 gives file, 1 image, 2 audio, 3 video.
		return new String[]{"file", "image", "audio", "video"}[getFileBasicType(file)];
	}
	
	public static boolean ifSupportedType(File file)
	{
		// Media types are always supported; other files only when their extension is in OTHER, so
		// report.pdf passes and setup.exe does not.
		return getFileBasicType(file) != 0 || OTHER.contains(getExtension(file));
	}
}
