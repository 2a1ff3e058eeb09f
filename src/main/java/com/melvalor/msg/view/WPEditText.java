/*
 * Text editor for layouts that adds nothing to EditText; images go into its text as WPImageSpan.
 */
package com.melvalor.msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 图文编辑框，在布局中使用；图片以WPImageSpan的形式插入文本
 */
public class WPEditText extends EditText {

    public WPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
