/*
 * Shows the details of an attachment that has no dedicated viewer and offers to open it in another
 * app. A URL is shown as its text; a local file is shown as name, type, size and parent folder.
 * The open button builds an ACTION_VIEW intent whose MIME type comes from the path's extension.
 */
package com.melvalor.msg.mainapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.util.UIFFileUtil;
import com.melvalor.msg.R;

import java.io.File;

/**
 * 查看其它类型的附件：显示文件信息，可以用系统中的应用打开（ACTION_VIEW）。
 */
public class MsgFileViewFragment extends MsgMediaViewFragment {

	public MsgFileViewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected void showMedia(View root) {
		TextView info = (TextView) root.findViewById(R.id.view_body_fileinfo);
		info.setVisibility(View.VISIBLE);
		if (isUrl()) {
			info.setText(getPath());
		} else {
			File file = new File(getPath());
			info.setText("文件名：" + UIFFileUtil.getFileName(file) + "\n文件类型：" + UIFFileUtil.getFileType(file)
					+ "\n文件大小：" + UIFFileUtil.getSizeString(UIFFileUtil.getFileSize(file)) + "\n位置：" + file.getParent());
		}
		View open = root.findViewById(R.id.view_body_open);
		open.setVisibility(View.VISIBLE);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// URLs are parsed as they are; local paths become file URIs.
				Uri uri = isUrl() ? Uri.parse(getPath()) : Uri.fromFile(new File(getPath()));
				String ext = MimeTypeMap.getFileExtensionFromUrl(getPath());
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, type == null ? "*/*" : type);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), getStringById(R.string.open_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
