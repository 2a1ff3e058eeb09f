/*
 * Lists unread share events, then message-comment events, then shared-comment events, and opens
 * the matching preview when a row is tapped. The fragment is registered with EventManager between
 * start and stop, so every handleEvent reloads the list. This screen has no row tasks, so
 * doRowTask returns null.
 */
package com.melvalor.msg.mainapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.entity.UnreadMsgCommentEvent;
import com.melvalor.msg.entity.UnreadShareEvent;
import com.melvalor.msg.entity.UnreadSharedCommentEvent;
import com.melvalor.msg.manager.EventListener;
import com.melvalor.msg.manager.EventManager;

import java.util.List;

/**
 * 新消息（MainActivity 一级界面）：列出未读分享、收藏的新评论和分享的新评论，点击打开对应内容。
 */
public class EventListFragment extends MainListFragment implements EventListener {

	public EventListFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	protected void myOnStart() {
		super.myOnStart();
		// Registering before the first refresh means events that arrive after start also cause a
		// reload. myOnStop removes the listener again.
		EventManager.getInstance().addEventListener(this);
		refresh();
	}

	@Override
	protected void myOnStop() {
		super.myOnStop();
		EventManager.getInstance().removeEventListener(this);
	}

	@Override
	public void handleEvent() {
		refresh();
	}

	@Override
	protected void loadRows(List<Object> rows) {
		EventManager man = EventManager.getInstance();
		// Row order is all unread shares, then message comments, then shared comments.
		rows.addAll(man.getUnreadShareEvents());
		rows.addAll(man.getUnreadMsgCommentEvent());
		rows.addAll(man.getUnreadSharedCommentEvent());
	}

	@Override
	protected String getRowTitle(Object row) {
		// A row that is neither of the first two types is treated as an UnreadSharedCommentEvent.
		// An event without a message shows an empty title.
		MsgEntity msg = row instanceof UnreadShareEvent ? ((UnreadShareEvent) row).msg
				: row instanceof UnreadMsgCommentEvent ? ((UnreadMsgCommentEvent) row).msg : ((UnreadSharedCommentEvent) row).msg;
		return msg == null ? "" : msg.title;
	}

	@Override
	protected String getRowInfo(Object row) {
		return row instanceof UnreadShareEvent ? "收到新分享" : row instanceof UnreadMsgCommentEvent ? "收藏有新评论" : "分享有新评论";
	}

	@Override
	protected void openRow(Object row) {
		String sharePreview = name("COMMAND_SHARE_SHARE_PREVIEW"), msgPreview = name("COMMAND_MSG_MSG_PREVIEW");
		if (row instanceof UnreadShareEvent) {
			getCommandTransferManager().command(sharePreview, ShareEntity.toShareEntity((UnreadShareEvent) row));
		} else if (row instanceof UnreadMsgCommentEvent) {
			UnreadMsgCommentEvent e = (UnreadMsgCommentEvent) row;
			// Only message-comment events are removed from EventManager here before they are
			// opened.
			EventManager.getInstance().removeEvent(e);
			// Looks up the current message by the event's message id, and falls back to the
			// event's own copy when the lookup gives null.
			MsgEntity msg = MsgEntity.toMsgEntity(Integer.valueOf(e.msg.id));
			getCommandTransferManager().command(msgPreview, msg != null ? msg : e.msg);
		} else {
			UnreadSharedCommentEvent e = (UnreadSharedCommentEvent) row;
			// The share found by the event id is preferred. When it is null, the event's message
			// is previewed instead.
			ShareEntity share = ShareEntity.toShareEntity(Integer.valueOf(e.id));
			if (share != null) {
				getCommandTransferManager().command(sharePreview, share);
			} else {
				getCommandTransferManager().command(msgPreview, e.msg);
			}
		}
	}

	@Override
	protected UIFServiceData doRowTask(int taskId, Object target, String text) {
		return null;
	}
}
