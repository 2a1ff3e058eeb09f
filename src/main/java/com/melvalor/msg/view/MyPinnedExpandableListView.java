/*
 * Expandable list that draws the header of the current group over its top edge. The header view is
 * never a real child: it is measured and laid out here, drawn after the rows in dispatchDraw, and
 * given touches in dispatchTouchEvent. Every scroll and layout passes the first visible position
 * to configureHeaderView, which asks the adapter for the header state, positions the header and
 * records the group it shows. The list registers itself as its own scroll listener and forwards
 * the events to the listener set by callers.
 */
package com.melvalor.msg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 分组头部固定在顶部的可展开列表：当前第一个可见项所属分组的头部画在列表顶端，
 * 被下一个分组推上去；点击和长按头部时，头部的tag为该分组的位置(Integer)
 */
public class MyPinnedExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /**
     * 固定头部的适配器接口
     */
    public static interface PinnedExpandableListViewAdapter {
        // 0：不显示，1：显示，2：被下一个分组推上去；childPosition为-1表示分组行
        int getPinnedHeaderState(int groupPosition, int childPosition);

        /**
         * This list always passes 255 as alpha.
         */
        void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);
    }

    // 第一个可见项的位置及其顶端偏移，供恢复滚动位置使用
    public int firstPos = 0;
    /**
     * 0 when there are no rows.
     */
    public int toPos = 0;

    private View mHeaderView = null;
    private boolean mHeaderVisible = false;
    /**
     * Set on ACTION_DOWN and kept for the whole gesture, so a finger that started on the header
     * never reaches the list.
     */
    private boolean mHeaderTouched = false;
    private int mHeaderWidth, mHeaderHeight;
    /**
     * The group the header currently shows, or -1 when it is hidden; taps and long presses do
     * nothing while it is -1.
     */
    private int mHeaderGroup = -1;
    private PinnedExpandableListViewAdapter mPinnedAdapter = null;
    private OnScrollListener mScrollListener = null;
    private OnClickListener mHeaderClickListener = null;
    private OnLongClickListener mHeaderLongClickListener = null;
    private final GestureDetector mDetector;

    public MyPinnedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly because this class's own setOnScrollListener only stores the
        // caller's listener. Without this call the header would not follow scrolling.
        super.setOnScrollListener(this);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector go on to report a tap or a long
                // press.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mHeaderClickListener != null && mHeaderGroup >= 0) {
                    int group = mHeaderGroup;
                    // The tag tells the listener which group was tapped, as an Integer.
                    mHeaderView.setTag(group);
                    mHeaderClickListener.onClick(mHeaderView);
                    // 收起后把该分组移到顶端
                    setSelectedGroup(group);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mHeaderLongClickListener != null && mHeaderGroup >= 0) {
                    mHeaderView.setTag(mHeaderGroup);
                    mHeaderLongClickListener.onLongClick(mHeaderView);
                }
            }
        });
    }

    public void setPinnedHeaderView(View header) {
        mHeaderView = header;
        // measureChild needs layout parameters, so a header without them gets full width and
        // wrap-content height.
        if (mHeaderView != null && mHeaderView.getLayoutParams() == null) {
            mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A new header must be measured and laid out before it can be shown.
        requestLayout();
    }

    public void setOnPinnedHeaderClickLisenter(OnClickListener listener) {
        mHeaderClickListener = listener;
    }

    public void setOnPinnedHeaderLongClickLisenter(OnLongClickListener listener) {
        mHeaderLongClickListener = listener;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter without the pinned interface leaves mPinnedAdapter null, and then the header
        // is never shown.
        mPinnedAdapter = adapter instanceof PinnedExpandableListViewAdapter
                ? (PinnedExpandableListViewAdapter) adapter : null;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored rather than passed to super, because the list itself must stay the registered
        // listener; this listener receives events only by forwarding.
        mScrollListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // Measured with the list's own specs so the header can be as wide as the list.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderWidth = mHeaderView.getMeasuredWidth();
            mHeaderHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Placed at the top first; configureHeaderView then moves or hides it for the current
            // scroll position.
            mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * 根据第一个可见项确定头部的内容、位置和是否显示
     */
    private void configureHeaderView(int position) {
        // Reset first so every early return leaves the header hidden and untappable.
        mHeaderVisible = false;
        mHeaderGroup = -1;
        if (mHeaderView == null || mPinnedAdapter == null || getExpandableListAdapter() == null
                || getExpandableListAdapter().getGroupCount() == 0) {
            return;
        }
        long packed = getExpandableListPosition(position);
        int group = getPackedPositionGroup(packed);
        int child = getPackedPositionChild(packed);
        // Positions outside groups and children, such as list header views, give a negative group
        // and hide the header; a group row gives child -1.
        if (group < 0) {
            return;
        }
        int state = mPinnedAdapter.getPinnedHeaderState(group, child);
        if (state == 0) {
            return;
        }
        int y = 0;
        View first = getChildAt(0);
        // While the next group pushes up, the header slides with the bottom of the first row. With
        // a 60-pixel header and a row bottom at 40, y is -20 and the header spans -20 to 40. Once
        // the row bottom reaches the header height, the header stays at 0.
        if (state == 2 && first != null && first.getBottom() < mHeaderHeight) {
            y = first.getBottom() - mHeaderHeight;
        }
        mPinnedAdapter.configurePinnedHeader(mHeaderView, group, child, 255);
        // Lays the header out only when its top moved, so a scroll event that changes nothing
        // makes no layout call.
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
        }
        mHeaderGroup = group;
        mHeaderVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            // Drawn after the rows so it covers them.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    /**
     * 头部区域内的触摸交给头部的点击和长按处理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a down inside the header's current area claims the gesture, and that area
            // allows for the upward push. For example, with the header pushed up to end at 40, a
            // touch at 50 goes to the list.
            mHeaderTouched = mHeaderVisible && ev.getY() <= mHeaderView.getBottom();
        }
        if (mHeaderTouched) {
            mDetector.onTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mHeaderTouched = false;
            }
            // Every event of a claimed gesture is consumed, so the rows under the header neither
            // scroll nor get clicks; the flag clears on up or cancel.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The header and firstPos and toPos are refreshed before the caller's listener runs, so
        // that listener sees the new values.
        configureHeaderView(firstVisibleItem);
        firstPos = firstVisibleItem;
        View first = getChildAt(0);
        toPos = first == null ? 0 : first.getTop();
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // The header is not a child, so the list must be redrawn for its new position or content
        // to appear.
        invalidate();
    }
}
