/*
 * Base for attachment pages: setData accepts only a File or a String, and getPath turns it into a
 * path or URL string. myOnCreateView wires the back button, shows the last path segment as the
 * title and then calls the subclass's showMedia. isUrl treats any path with a scheme before "://"
 * as remote.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;

import java.io.File;

/**
 * 附件查看页面的基类：数据为File或路径/URL字符串。页面不依赖宿主Activity的类型，
 * 因为WebView里的音频、视频链接在任何宿主中都会打开这些页面。子类在showMedia里显示自己的控件。
 */
public abstract class MsgMediaViewFragment extends UIFBodyFragment {
	Object m_media = null;

	public MsgMediaViewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	/** 显示附件 */
	protected abstract void showMedia(View root);

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_media;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.view_body_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
		String path = getPath();
		((TextView) view.findViewById(R.id.view_body_title)).setText(path.substring(path.lastIndexOf('/') + 1));
		showMedia(view);
		return view;
	}

	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		if (data instanceof File || data instanceof String) {
			m_media = data;
		}
	}

	/** 本地路径或URL */
	protected String getPath() {
		// When no media was set, String.valueOf yields the text "null".
		return m_media instanceof File ? ((File) m_media).getPath() : String.valueOf(m_media);
	}

	/** 是否网络地址 */
	protected boolean isUrl() {
		return getPath().indexOf("://") > 0;
	}
}
