/*
 * Lets the user pick files on external storage and hands them back to the page that opened this
 * one. m_dir is the current directory. getItems lists its non-hidden entries with directories
 * first, and only plain files can be checked. onItemOpen changes m_dir, reloads the list and
 * rewrites the header, and the header itself works as the "up" button. doSubmit passes the checked
 * files to previous.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.util.UIFFileUtil;
import com.melvalor.msg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择文件：浏览存储卡目录，勾选文件，确定后以previous(List&lt;File&gt;)交给新建收藏页面作为附件。
 * 点击目录进入该目录，点击标题行回到上一级目录。
 */
public class MsgSelFileFragment extends MsgCheckListFragment {
	/**
	 * Starts at the external storage root; every navigation replaces it, and listings are read
	 * from disk each time rather than cached.
	 */
	File m_dir = Environment.getExternalStorageDirectory();

	public MsgSelFileFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		showHead(view, "↑ " + m_dir.getPath()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File parent = m_dir.getParentFile();
				// At the filesystem root getParentFile returns null, and unreadable parents are
				// refused, so in both cases the header click does nothing.
				if (parent != null && parent.canRead()) {
					onItemOpen(parent);
				}
			}
		});
		return view;
	}

	@Override
	protected List getItems() {
		File[] files = m_dir.listFiles();
		List<File> out = new ArrayList<File>();
		// listFiles returns null when the directory cannot be listed; the null check then yields
		// an empty list instead of failing.
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].isHidden()) {
				out.add(files[i]);
			}
		}
		// 目录在前，按名称排序
		Collections.sort(out, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Example: entries "b.txt", "A" (a directory) and "a.txt" sort as A, a.txt, b.txt,
				// because directories come first and names compare without case.
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		return out;
	}

	@Override
	protected String getItemTitle(Object item) {
		File f = (File) item;
		// A trailing slash marks directories, since they are shown without size information.
		return f.isDirectory() ? f.getName() + "/" : f.getName();
	}

	@Override
	protected String getItemInfo(Object item) {
		File f = (File) item;
		// Directories get an empty info line; files show their size formatted by UIFFileUtil.
		return f.isDirectory() ? "" : UIFFileUtil.getSizeString(UIFFileUtil.getFileSize(f));
	}

	@Override
	protected boolean isCheckable(Object item) {
		return ((File) item).isFile();
	}

	@Override
	protected void onItemOpen(Object item) {
		m_dir = (File) item;
		m_listView.setDatas(getItems());
		showHead(getView(), "↑ " + m_dir.getPath());
	}

	@Override
	protected String getCheckLabel() {
		return "文件";
	}

	@Override
	public void doSubmit() {
		clearInputChanged();
		getCommandTransferManager().previous(m_listView.getCheckedData());
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_ok);
	}
}
