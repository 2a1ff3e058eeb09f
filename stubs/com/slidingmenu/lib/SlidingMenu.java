/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), not the library itself.
 * A plain left side menu that offers only the members this app calls.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout m_menuFrame;
	private final FrameLayout m_contentFrame;
	private int m_mode = LEFT;
	private int m_touchMode = TOUCHMODE_MARGIN;
	private int m_offset = 0;
	private float m_scrollScale = 0;
	private boolean m_enabled = true;
	private boolean m_showing = false;
	private float m_downX, m_downY;
	private boolean m_dragging = false;
	private final int m_slop;

	public SlidingMenu(Context context) {
		super(context);
		m_slop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_menuFrame = new FrameLayout(context);
		m_menuFrame.setVisibility(View.INVISIBLE);
		m_contentFrame = new FrameLayout(context);
		addView(m_menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(m_contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Stored only: the menu always sits on the left, while SlidingMenu also supports a right menu.
	 */
	public void setMode(int mode) {
		m_mode = mode;
	}

	public void setBehindOffsetRes(int resId) {
		m_offset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) m_menuFrame.getLayoutParams()).rightMargin = m_offset;
		m_menuFrame.requestLayout();
	}

	public void setTouchModeAbove(int mode) {
		m_touchMode = mode;
	}

	/**
	 * Never read, so the menu has no parallax scroll as it does in SlidingMenu.
	 */
	public void setBehindScrollScale(float scale) {
		m_scrollScale = scale;
	}

	/** 把Activity的内容视图移到菜单上方的内容层中 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and only the content view moves, whereas SlidingMenu with
		// SLIDING_WINDOW moves the whole window decor.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (content != null) {
			m_contentFrame.addView(content);
		}
	}

	public void setMenu(int layoutId) {
		m_menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, m_menuFrame, true);
	}

	public void setSlidingEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return m_enabled;
	}

	public boolean isMenuShowing() {
		return m_showing;
	}

	public void toggle() {
		if (m_showing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		m_showing = true;
		m_menuFrame.setVisibility(View.VISIBLE);
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		m_contentFrame.animate().translationX(width - m_offset).setDuration(250).start();
	}

	public void showContent() {
		m_showing = false;
		m_contentFrame.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!m_showing) {
					m_menuFrame.setVisibility(View.INVISIBLE);
				}
			}
		}).start();
	}

	/** 菜单打开时点击内容层，或水平滑动时，截获触摸事件 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_downX = ev.getX();
			m_downY = ev.getY();
			m_dragging = false;
			return m_showing && m_downX >= m_contentFrame.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			if (!m_enabled) {
				return false;
			}
			float dx = ev.getX() - m_downX;
			float dy = ev.getY() - m_downY;
			boolean fromEdge = m_touchMode == TOUCHMODE_FULLSCREEN || m_showing || m_downX < 3 * m_slop;
			if (fromEdge && Math.abs(dx) > 2 * m_slop && Math.abs(dx) > Math.abs(dy)) {
				m_dragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return m_showing;
		case MotionEvent.ACTION_MOVE:
			// The content does not follow the finger as in SlidingMenu; it only animates open or
			// shut on ACTION_UP.
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - m_downX;
			if (m_dragging && dx > 0) {
				showMenu();
			} else {
				showContent();
			}
			m_dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			m_dragging = false;
			return true;
		default:
			return false;
		}
	}
}
