/*
 * Turns edited text into HTML one position at a time. Where a span starts, the span's own output
 * replaces the characters it covers; otherwise each character is escaped and newlines become
 * <br/>.
 */
package com.melvalor.msg.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * 把编辑框内容转换成HTML。上传后的附件以“HTML文字的SpannableString”作为span覆盖原位置，
 * 这里原样输出该HTML代替被覆盖的字符；其余图片span输出为&lt;img&gt;。
 */
public class WPHtml
{
	public static String toHtml(Spanned text)
	{
		StringBuilder out = new StringBuilder();
		int len = text.length();
		int i = 0;
		while(i < len)
		{
			Object replacement = null;
			// Only spans that start exactly here and cover at least one character count; a span
			// that began earlier has already been consumed.
			for(Object span : text.getSpans(i, i + 1, Object.class))
			{
				if((span instanceof SpannableString || span instanceof ImageSpan)
						&& text.getSpanStart(span) == i && text.getSpanEnd(span) > i)
				{
					replacement = span;
					// 服务端的HTML优先于图片
					if(span instanceof SpannableString)
						break;
				}
			}
			if(replacement != null)
			{
				if(replacement instanceof SpannableString)
					out.append(replacement.toString());
				else
				{
					String src = replacement instanceof WPImageSpan
							? String.valueOf(((WPImageSpan)replacement).getImageSource())
							: ((ImageSpan)replacement).getSource();
					out.append("<img src=\"").append(escape(src)).append("\"/>");
				}
				// Jumps past every character the span covers, so its placeholder text never
				// reaches the output.
				i = text.getSpanEnd(replacement);
				continue;
			}
			char c = text.charAt(i++);
			out.append(c == '\n' ? "<br/>" : escape(String.valueOf(c)));
		}
		return out.toString();
	}
	
	private static String escape(String s)
	{
		if(s == null)
			return "";
		// & is replaced first so the entities made by the later replacements aren't escaped again;
		// for example, a<b gives a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
