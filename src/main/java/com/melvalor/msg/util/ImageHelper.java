/*
 * Reads images into memory and shrinks them for upload and display. getImageBytesForPath returns
 * the raw bytes with the rotation in degrees as text, and createThumbnail takes that rotation to
 * scale and turn the picture into a JPEG. corp crops a bitmap to a centred square for favourite
 * thumbnails. Failures are printed and reported as null rather than thrown.
 */
package com.melvalor.msg.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片读取、缩略图和裁剪
 */
public class ImageHelper
{
	/**
	 * 读取图片（content://、file:// 或路径）。返回 "bytes"(byte[])、"orientation"(角度文字)、
	 * "title"(文件名)；失败返回null。
	 */
	public Map<String, Object> getImageBytesForPath(String filePath, Context context)
	{
		InputStream in = null;
		try
		{
			String path = null;
			String orientation = "0";
			// Content URIs are read through the resolver, and the MediaStore row supplies the real
			// file path and the stored orientation. Without a row, path stays null and orientation
			// stays 0.
			if(filePath.startsWith("content:"))
			{
				Uri uri = Uri.parse(filePath);
				in = context.getContentResolver().openInputStream(uri);
				Cursor cur = context.getContentResolver().query(uri,
						new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION}, null, null, null);
				if(cur != null)
				{
					if(cur.moveToFirst())
					{
						path = cur.getString(0);
						orientation = String.valueOf(cur.getInt(1));
					}
					cur.close();
				}
			}
			else
			{
				// A file: URI is reduced to its path, and anything else is treated as a plain
				// path. The EXIF tag is then mapped to degrees, with flipped or unknown values
				// counting as 0.
				path = filePath.startsWith("file:") ? Uri.parse(filePath).getPath() : filePath;
				in = new FileInputStream(path);
				int exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				orientation = exif == ExifInterface.ORIENTATION_ROTATE_90 ? "90"
						: exif == ExifInterface.ORIENTATION_ROTATE_180 ? "180"
						: exif == ExifInterface.ORIENTATION_ROTATE_270 ? "270" : "0";
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Reads until read returns no bytes, collecting the whole image in memory.
			while((n = in.read(buffer)) > 0)
				bytes.write(buffer, 0, n);
			
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("bytes", bytes.toByteArray());
			result.put("orientation", orientation);
			// The title is the file name when a path is known, else the URI's last segment.
			result.put("title", path != null ? new File(path).getName() : Uri.parse(filePath).getLastPathSegment());
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Errors while closing are ignored so they can't replace the result or the null
			// return.
			try
			{
				if(in != null)
					in.close();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * 缩小到长边不超过maxSize像素并按orientation旋转，返回JPEG；失败返回null。
	 */
	public byte[] createThumbnail(byte[] bytes, String maxSize, String orientation, boolean tiny)
	{
		try
		{
			// A non-numeric maxSize throws here and ends in the null return.
			int max = Integer.parseInt(maxSize);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass reads only the dimensions, without decoding pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			int sample = 1;
			// Doubles the sample while halving once more still leaves the long side at or above
			// max. For a 4000x3000 image and max 1000, 4000/2 and 4000/4 are both at least 1000
			// but 4000/8 is not, so sample is 4 and the decode is 1000x750.
			while(Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= max)
				sample *= 2;
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			if(bitmap == null)
				return null;
			
			// The scale corrects what power-of-two sampling left over and never enlarges. In the
			// example above, 1000/1000 gives 1. A 3000-wide image with max 1000 samples by 2 to
			// 1500 and is then scaled by about 0.667.
			float scale = Math.min(1f, (float)max / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// An empty or 0 orientation skips rotation; any other text must parse as a float.
			if(orientation != null && !orientation.equals("0") && !orientation.equals(""))
				matrix.postRotate(Float.parseFloat(orientation));
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Quality is 75 for tiny thumbnails and 90 otherwise.
			bitmap.compress(Bitmap.CompressFormat.JPEG, tiny ? 75 : 90, out);
			return out.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/** 居中裁成正方形，边长不超过200像素（收藏缩略图） */
	public static Bitmap corp(Bitmap bitmap)
	{
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The offsets centre the square. A 400x600 bitmap gives side 400, cut from y 100, and is
		// then scaled to 200x200; a 150x300 bitmap gives a 150 square that is left unscaled.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		return side > 200 ? Bitmap.createScaledBitmap(square, 200, 200, true) : square;
	}
}
