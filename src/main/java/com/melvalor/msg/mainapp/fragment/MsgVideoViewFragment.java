/*
 * Plays a video attachment or link in a VideoView with a media controller. showMedia receives the
 * root view from MsgMediaViewFragment, then sets up the view and starts playback. myOnPause pauses
 * and myOnDestroy stops playback; both do nothing if showMedia never ran and m_video is still
 * null.
 */
package com.melvalor.msg.mainapp.fragment;

import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.R;

/**
 * 播放视频附件（File）或网页里的视频链接（URL字符串），带播放控制条；离开页面时停止。
 */
public class MsgVideoViewFragment extends MsgMediaViewFragment {
	VideoView m_video = null;

	public MsgVideoViewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected void showMedia(View root) {
		m_video = (VideoView) root.findViewById(R.id.view_body_videoview);
		m_video.setVisibility(View.VISIBLE);
		m_video.setMediaController(new MediaController(getActivity()));
		// isUrl picks the branch: a URL string is parsed as is, while anything else is taken as a
		// local file path and turned into a file URI.
		m_video.setVideoURI(isUrl() ? Uri.parse(getPath()) : Uri.fromFile(new File(getPath())));
		m_video.start();
	}

	@Override
	protected void myOnPause() {
		super.myOnPause();
		if (m_video != null) {
			m_video.pause();
		}
	}

	@Override
	protected void myOnDestroy() {
		if (m_video != null) {
			m_video.stopPlayback();
		}
		super.myOnDestroy();
	}
}
