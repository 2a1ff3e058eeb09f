/*
 * Plays one audio file or URL with a MediaPlayer that is prepared asynchronously; the prepared
 * callback shows the duration, enables the play button and starts playback by clicking it. The
 * play button toggles between pause and start. A runnable that reschedules itself moves the seek
 * bar while playing, and dragging the bar seeks the player. Pausing the page pauses playback, and
 * destroying it releases the player.
 */
package com.melvalor.msg.mainapp.fragment;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.R;

/**
 * 播放音频附件或网页里的音频链接：播放、暂停、拖动进度；离开页面时停止。
 */
public class MsgAudioViewFragment extends MsgMediaViewFragment {
	MediaPlayer m_player = null;
	SeekBar m_seek = null;
	Button m_play = null;

	/** 播放时每半秒刷新进度 */
	Runnable m_progress = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 500 ms only while playing, so a pause or the end of
			// playback ends the loop without removing it. Progress is in milliseconds because
			// setMax uses getDuration.
			if (m_player != null && m_player.isPlaying()) {
				m_seek.setProgress(m_player.getCurrentPosition());
				m_seek.postDelayed(this, 500);
			}
		}
	};

	public MsgAudioViewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected void showMedia(View root) {
		// Releases any player from an earlier view, so a recreated view never keeps two players
		// alive.
		release();
		final TextView info = (TextView) root.findViewById(R.id.view_body_fileinfo);
		info.setVisibility(View.VISIBLE);
		info.setText(getStringById(R.string.message_operation_load));
		m_seek = (SeekBar) root.findViewById(R.id.view_body_seek);
		m_seek.setVisibility(View.VISIBLE);
		m_play = (Button) root.findViewById(R.id.view_body_play);
		m_play.setVisibility(View.VISIBLE);
		m_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_player.isPlaying()) {
					m_player.pause();
					m_play.setText(getStringById(R.string.play));
				} else {
					m_player.start();
					m_play.setText(getStringById(R.string.pause));
					m_seek.post(m_progress);
				}
			}
		});
		m_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Seeking waits until the play button is enabled, which happens in onPrepared.
				if (fromUser && m_play.isEnabled()) {
					m_player.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		final MediaPlayer player = new MediaPlayer();
		m_player = player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Ignores callbacks from a player that a later showMedia call has since replaced.
				if (mp != m_player) {
					return;
				}
				// Integer division drops the remainder, e.g. 125400 ms shows as 125.
				info.setText("时长：" + mp.getDuration() / 1000 + "秒");
				m_seek.setMax(mp.getDuration());
				m_play.setEnabled(true);
				m_play.performClick();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				m_play.setText(getStringById(R.string.play));
				m_seek.setProgress(0);
			}
		});
		try {
			player.setDataSource(getPath());
			player.prepareAsync();
		} catch (Exception e) {
			info.setText(e.getMessage());
		}
	}

	private void release() {
		if (m_player != null) {
			m_player.release();
			m_player = null;
		}
	}

	@Override
	protected void myOnPause() {
		super.myOnPause();
		if (m_player != null && m_player.isPlaying()) {
			m_player.pause();
			m_play.setText(getStringById(R.string.play));
		}
	}

	@Override
	protected void myOnDestroy() {
		release();
		super.myOnDestroy();
	}
}
