/*
 * Shows a list of data objects as rows inside a ScrollView, inflating rows in batches of twenty
 * rather than all at once. m_datas holds every item, and m_itemViews holds a parallel pair per
 * item with its check state and, once inflated, its row and separator views. m_startNum and
 * m_endNum bound the index range currently inflated into m_parentView. Each touch move on the
 * ScrollView calls updateListView, which appends a batch near the bottom or prepends one at the
 * top; with the more-sign option, appending happens by tapping a footer view instead. The adapter
 * inflates rows and separators and reports check changes back through onCheckedChanged.
 */
package com.melvalor.android.engine.view.list;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.util.UIFUtilManager;

import java.util.ArrayList;
import java.util.List;

public class UIFListView implements UIFListViewOnCheckedChangeListener {
    UIFListViewAdapter m_adapter = null;
    ViewGroup m_parentView = null;
    ScrollView m_scrollView = null;
    LayoutInflater m_inflater = null;
    View m_emptySignView = null;
    boolean m_ifUsingMoreSign = false;
    View m_moreSignView = null;

    /**
     * One pair per element of m_datas at the same index; each add and remove here changes both
     * lists together so they stay the same length.
     */
    List<UIFListItemViewPair> m_itemViews = null;
    List m_datas = null;

    /**
     * Half-open range [m_startNum, m_endNum) of data indices whose rows are inflated; equal values
     * mean nothing is inflated.
     */
    int m_startNum = 0;
    int m_endNum = 0;

    /**
     * Average pixel height per inflated item, separators included, set by calScrollCurrentStatus;
     * 0 when nothing is inflated.
     */
    float m_itemSize = 0;
    /**
     * Content height of the ScrollView from its last unconstrained measure.
     */
    private int m_scrollMeasuredHeight;
    /**
     * Data index estimated to be at the top of the viewport.
     */
    int m_startItem = 0;

    View.OnTouchListener m_moveListener = null;

    /**
     * Number of rows inflated per batch, both at first display and for each later append or
     * prepend.
     */
    final static int m_addNum = 20;
    /**
     * Rows inflated past the saved top item when restoring, and the data size at or below which
     * restoreListViewWithScroll shows every item.
     */
    final static int m_startSpan = 20;

    public float getItemSize() {
        return m_itemSize;
    }
    public int getStartItem() {
        return m_startItem;
    }

    /**
     * Clears any children already in parentView and starts with no data; rows appear only after
     * setDatas or an add call.
     */
    public UIFListView(ScrollView scrollView, ViewGroup parentView, UIFListViewAdapter adapter, LayoutInflater inf) {
        m_adapter = adapter;
        // Only a checkable adapter reports check changes, so only then is this list registered to
        // keep the pair check states in step.
        if (m_adapter.isCheckedable()) {
            m_adapter.setOnCheckedChangeListener(this);
        }
        m_parentView = parentView;
        m_scrollView = scrollView;
        m_inflater = inf;
        m_datas = new ArrayList();
        m_itemViews = new ArrayList<UIFListItemViewPair>();
        m_parentView.removeAllViews();

        m_startNum = 0;
        m_endNum = m_startNum;

        // Returning false leaves the touch unconsumed, so the ScrollView still scrolls normally
        // while each move also checks whether more rows are needed.
        m_moveListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    updateListView();
                }
                return false;
            }
        };

        m_scrollView.setOnTouchListener(m_moveListener);

    }

    /**
     * With ifMoreSign true, reaching the bottom no longer appends rows; a tappable footer from
     * getMoreSignView does instead.
     */
    public UIFListView(ScrollView scrollView, ViewGroup parentView, UIFListViewAdapter adapter, LayoutInflater inf, boolean ifMoreSign) {
        this(scrollView, parentView, adapter, inf);
        m_ifUsingMoreSign = ifMoreSign;
    }

    /**
     * Moves the list onto a new ScrollView and container and rebuilds it from the current data.
     * The data reference is held before clearAll replaces m_datas, and setDatas copies it back;
     * check states are lost because initView creates fresh pairs.
     */
    public void resetParentView(ScrollView scrollView, ViewGroup parentView) {
        m_parentView = parentView;
        m_scrollView = scrollView;

        m_scrollView.setOnTouchListener(m_moveListener);

        List dataBack = m_datas;
        clearAll();
        setDatas(dataBack);
    }
    public void restoreListView(ScrollView scrollView, ViewGroup parentView, List data) {
        m_parentView = parentView;
        m_scrollView = scrollView;
        m_scrollView.setOnTouchListener(m_moveListener);

        clearAll();

        // Saved before setDatas, whose remeasure overwrites m_itemSize and m_startItem with values
        // for the new, unscrolled layout.
        float itemSize = m_itemSize;
        int startItem = m_startItem;

        // Rows are inflated from index 0 through m_startSpan past the saved top item. Example:
        // startItem 30 with 100 items gives end 50, so rows 0..49 are built and the view is
        // scrolled 30 item heights down; with 40 items, end is clamped to 40.
        int start = 0;
        int end = m_startItem + m_startSpan;
        if (end >= data.size()) {
            end = data.size();
        }

        if (end - m_startSpan < 0) {
            start = 0;
        }

        setDatas(data, start, end);

        // items are inflated from the top, so scroll back to the saved first visible item
        int offset = (int)(itemSize * (startItem + 0));
        UIFUtilManager.scrollBy(m_scrollView, offset);

    }
    /**
     * Rebuilds on a new ScrollView using the same inflated range as before, without restoring the
     * scroll offset. The range is read before clearAll zeroes m_startNum and m_endNum; end is
     * clamped to the new data size, and when the data has at most m_startSpan items every item
     * from start on is shown.
     */
    public void restoreListViewWithScroll(ScrollView scrollView, ViewGroup parentView, List data) {
        m_parentView = parentView;
        m_scrollView = scrollView;
        m_scrollView.setOnTouchListener(m_moveListener);

        int start = m_startNum;
        int end = m_endNum;

        clearAll();

        if (end >= data.size() || data.size() <= m_startSpan) {
            end = data.size();
        }

        setDatas(data, start, end);
    }

    /**
     * Item height is the measured content height over the inflated count, and the top item is
     * scrollY in item heights plus m_startNum, rounded. Example: height 2000 over rows 0..19 gives
     * 100; scrollY 450 then gives 4.5 + 0 + 0.5, so m_startItem is 5.
     */
    public void calScrollCurrentStatus() {
        if (m_endNum > m_startNum) {
            m_itemSize = (float)m_scrollMeasuredHeight / (m_endNum - m_startNum);
        } else {
            m_itemSize = 0;
        }

        if (m_itemSize != 0) {
            m_startItem = (int)((float)(m_scrollView.getScrollY()) / m_itemSize + m_startNum + 0.5);
        } else {
            m_startItem = m_startNum;
        }
    }
    /**
     * measure(0, 0) passes unspecified specs, so the measured height follows the full content
     * rather than the on-screen height; later bottom checks compare against this value.
     */
    private void recalScrollMeasuredHeight() {
        m_scrollView.measure(0, 0);
        m_scrollMeasuredHeight = m_scrollView.getMeasuredHeight();

        calScrollCurrentStatus();
    }

    /**
     * in is the gap between the viewport's bottom edge and the content's bottom. Example: content
     * 2000, scrollY 1500 and height 300 give 200, under three items of 100, so a batch is
     * appended. At scrollY 0 away from the bottom, earlier rows are prepended instead. Nothing
     * happens once the last data item is inflated.
     */
    protected void updateListView() {
        if (m_endNum < size()) {
            int scrollY = m_scrollView.getScrollY();
            int sh = m_scrollView.getHeight();

            int in = Math.abs(scrollY+sh-m_scrollMeasuredHeight);

            if (in < m_itemSize * 3) {
                if (!m_ifUsingMoreSign) {
                    inflateMore();
                }
            } else if (scrollY <= 0) {
                inflateLess();
            }
        }
    }

    /**
     * Drops data, pairs and all child views and empties the window. The cached footer is forgotten
     * so getMoreSignView inflates a fresh one; m_itemSize and m_startItem are kept.
     */
    public void clearAll() {
        m_datas = new ArrayList();
        m_itemViews = new ArrayList<UIFListItemViewPair>();
        m_parentView.removeAllViews();
        m_moreSignView = null;
        m_emptySignView = null;

        m_startNum = 0;
        m_endNum = m_startNum;
    }

    /**
     * getMoreSignView inflates whatever id this returns, so a list built with ifMoreSign true
     * relies on a subclass overriding this.
     */
    protected int getMoreSignViewId() {
        return -1;
    }
    /**
     * Hook for subclasses to label the footer; here it does nothing.
     */
    protected void setMoreSignViewHint(View moreSignView, String hint) {

    }
    /**
     * Puts the footer at the end of the container while data remains uninflated. It is removed
     * first because a view already attached to a parent cannot be added again, and removing also
     * moves it below rows appended since.
     */
    private void showMoreSignView() {
        if (m_ifUsingMoreSign) {
            if (m_endNum < size()) {
                View moreSignView = getMoreSignView();
                m_parentView.removeView(moreSignView);
                int moreNum = size() - m_endNum;
                setMoreSignViewHint(moreSignView, "");
                m_parentView.addView(moreSignView);

            }
        }
    }
    /**
     * Inflates the footer once and caches it. Tapping detaches it and appends a batch; inflateMore
     * re-adds it at the bottom if items still remain.
     */
    private View getMoreSignView() {
        if (m_moreSignView == null) {
            m_moreSignView = m_inflater.inflate(getMoreSignViewId(), null);
            m_moreSignView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_parentView.removeView(view);
                    inflateMore();
                }
            });
        }
        return m_moreSignView;
    }
    private void removeMoreSignView() {
        if (m_ifUsingMoreSign) {
            View moreSignView = getMoreSignView();
            m_parentView.removeView(moreSignView);
        }
    }
    /**
     * Copies the given items into a new list, so later adds or removes on alldata do not reach
     * this list, then builds the first batch and remeasures. A null or empty list gives an empty
     * view.
     */
    public void setDatas(List alldata) {
        m_datas = new ArrayList();
        if (alldata != null && alldata.size() != 0) {
            for (int i=0;i<alldata.size();i++) {
                m_datas.add(alldata.get(i));
            }
        }

        initView();
        checkEmpty();
        showMoreSignView();
        recalScrollMeasuredHeight();
    }

    /**
     * Like setDatas(List) but inflates exactly rows start to end-1; callers must keep 0 <= start
     * <= end <= alldata.size().
     */
    public void setDatas(List alldata, int start, int end) {
        m_datas = new ArrayList();
        if (alldata != null && alldata.size() != 0) {
            for (int i=0;i<alldata.size();i++) {
                m_datas.add(alldata.get(i));
            }
        }

        initView(start, end);
        checkEmpty();
        showMoreSignView();
        recalScrollMeasuredHeight();
    }

    /**
     * Array form of setDatas(List), with the same copy and null handling.
     */
    public void setDatas(Object[] alldata) {
        m_datas = new ArrayList();
        if (alldata != null && alldata.length != 0) {
            for (int i=0;i<alldata.length;i++) {
                m_datas.add(alldata[i]);
            }
        }

        initView();
        checkEmpty();
        showMoreSignView();
        recalScrollMeasuredHeight();
    }


    /**
     * Builds up to m_addNum rows beginning at m_startNum, which is 0 after construction or
     * clearAll. Example: 45 items from 0 inflate rows 0..19 and leave m_endNum at 20.
     */
    private void initView() {
        // One fresh pair per item, so pairs and check states of earlier data do not carry over.
        m_itemViews = new ArrayList<UIFListItemViewPair>();
        for (int i=0;i<size();i++) {
            m_itemViews.add(new UIFListItemViewPair());
        }
        m_parentView.removeAllViews();
        // Reset to the start because setInflate adds one per row built.
        m_endNum = m_startNum;
        int start = m_startNum;
        int end = m_startNum + m_addNum;
        if (end > size()) {
            end = size();
        }
        for (int i=start;i<end;i++) {
            setInflate(i);
        }
    }

    /**
     * Moves the window to begin at start and inflates through end-1, with no batch limit.
     */
    private void initView(int start, int end) {
        m_itemViews = new ArrayList<UIFListItemViewPair>();
        for (int i=0;i<size();i++) {
            m_itemViews.add(new UIFListItemViewPair());
        }
        m_parentView.removeAllViews();
        m_startNum = start;
        m_endNum = start;
        for (int i=start;i<end;i++) {
            setInflate(i);
        }
    }

    /**
     * Appends the row for index to the container, preceded by a separator unless it is index 0 or
     * the adapter gives none. The separator is stored with the row below it, so removing a row
     * also removes the line above it. Indexes must follow on from m_endNum, since each call
     * extends the window by one.
     */
    private void setInflate(int index) {
        Object data = m_datas.get(index);
        View rowView = null;
        View seperatorView = null;
        if (index != 0) {
            seperatorView = m_adapter.inflateSeperator();
            if (seperatorView != null) {
                m_parentView.addView(seperatorView);
            }
        }
        rowView = inflateItem(index);
        rowView.setTag(data);
        m_parentView.addView(rowView);
        m_itemViews.get(index).item = rowView;
        m_itemViews.get(index).seperator = seperatorView;

        m_endNum += 1;

    }

    private int getViewSpan() {
        return m_endNum - m_startNum;
    }
    /**
     * Appends each item in order, skipping nulls, then remeasures once.
     */
    public void addDatas(List datas) {
        for (int i=0;i<datas.size();i++) {
            handleAddData(getSize(), datas.get(i));
        }
        checkEmpty();
        recalScrollMeasuredHeight();
    }

    public void addData(Object data) {
        handleAddData(getSize(), data);
        checkEmpty();
        recalScrollMeasuredHeight();
    }

    /**
     * index must be within 0..size(); the item goes through the same placement rules as the other
     * adds.
     */
    public void addData(int index, Object data) {
        handleAddData(index, data);
        checkEmpty();
        recalScrollMeasuredHeight();
    }
    /**
     * Adds at index 0, ahead of all existing items.
     */
    public void insertData(Object data) {
        handleAddData(0, data);
        checkEmpty();
        recalScrollMeasuredHeight();
    }
    /**
     * Null items are ignored. The item and its pair go in at index, shifting later ones up, and
     * addView then decides whether a row is built.
     */
    private void handleAddData(int index, Object data) {
        if (data != null) {
            m_datas.add(index, data);
            addView(index);
        }
    }

    /**
     * Builds a row only when index touches the inflated window: an empty window with index 0 gets
     * a bare row, the window's start puts the row at the top, and inside or just past the window's
     * end it is slotted in at the matching child position. Any other index only stores the data
     * and an empty pair, to be inflated by a later batch.
     */
    private void addView(int index) {
        UIFListItemViewPair pair = new UIFListItemViewPair();
        m_itemViews.add(index, pair);
        Object data = m_datas.get(index);
        View rowView = null;
        View seperatorView = null;

        if (m_startNum == m_endNum && index == 0) {
            rowView = inflateItem(index);
            rowView.setTag(data);
            m_parentView.addView(rowView);

            pair.item = rowView;
            pair.seperator = null;

            m_endNum += 1;
        } else if (index == m_startNum) {
            // A new first item: the old first row, now at index+1, had no separator, so one is
            // placed at the top before the new row goes above it.
            if (index == 0) {
                View s = m_adapter.inflateSeperator();
                if (s != null) {
                    m_parentView.addView(s, 0);
                }
                m_itemViews.get(index+1).seperator = s;
            }

            rowView = inflateItem(index);
            rowView.setTag(data);
            pair.item = rowView;

            m_parentView.addView(rowView, 0);

            // Otherwise the new row's own separator goes above it.
            if (index != 0) {
                seperatorView = m_adapter.inflateSeperator();
                if (seperatorView != null) {
                    m_parentView.addView(seperatorView, 0);
                }
            }

            pair.seperator = seperatorView;

            m_endNum += 1;

        } else if (index > m_startNum && index <= m_endNum) {
            // pos is the child index where the row at this window offset begins; the separator
            // goes there and the row right after it. Example: rows 0..2 with separators above 1
            // and 2 fill children 0..4, so inserting at index 3 gives pos 5.
            int pos = getChildViewPosition(index - m_startNum);

            seperatorView = m_adapter.inflateSeperator();
            if (seperatorView != null) {
                m_parentView.addView(seperatorView, pos);
            }
            pair.seperator = seperatorView;

            rowView = inflateItem(index);
            rowView.setTag(data);
            pair.item = rowView;

            m_parentView.addView(rowView, pos+1);

            m_endNum += 1;
        }


    }


    /**
     * Removes each item with its own lookup, then remeasures once.
     */
    public void removeDatas(List datas) {
        for (int i=0;i<datas.size();i++) {
            handleRemoveData(datas.get(i));
        }
        checkEmpty();
        recalScrollMeasuredHeight();
    }

    public void removeData(Object data) {
        handleRemoveData(data);
        checkEmpty();
        recalScrollMeasuredHeight();
    }

    /**
     * Finds the first equal item, detaches its row and the separator above it if built, and
     * adjusts the window: an item before it shifts both bounds down, one inside shrinks the end.
     * Example: window 10..30, removing index 5 gives 9..29, removing 15 gives 10..29.
     */
    private void handleRemoveData(Object data) {
        if (data != null) {
            int pos = m_datas.indexOf(data);
            if (pos != -1) {
                UIFListItemViewPair pair = m_itemViews.get(pos);

                if (pair.item != null) {
                    m_parentView.removeView(pair.item);
                }
                if (pair.seperator != null) {
                    m_parentView.removeView(pair.seperator);
                }

                if (pos < m_startNum) {
                    m_startNum -= 1;
                    m_endNum -= 1;
                } else if (pos < m_endNum) {
                    m_endNum -= 1;
                    if (m_endNum < 0) {
                        m_endNum = 0;
                    }
                }

                // The pair is removed by identity and the data by equals, which hits the same
                // first match that indexOf found.
                m_itemViews.remove(pair);
                m_datas.remove(data);
            }
        }
    }

    /**
     * Passes the row at index, null if not inflated, to the adapter as a ViewGroup.
     */
    public Object getViewData(int index) {
        return m_adapter.getViewData((ViewGroup)m_itemViews.get(index).item);
    }
    /**
     * Rebinds only the inflated rows to their current data.
     */
    public void resetViewDatas() {
        for (int i=m_startNum;i<m_endNum;i++) {
            if (m_itemViews.get(i).item != null) {
                m_adapter.resetViewData((ViewGroup)m_itemViews.get(i).item, m_datas.get(i));
            }
        }
    }
    public View getViewByIndex(int index) {
        return m_itemViews.get(index).item;
    }

    /**
     * Returns the row for the first equal item, or null if none matches or its row is not
     * inflated.
     */
    public View getViewByData(Object data) {
        for (int i=0;i<m_itemViews.size();i++) {
            if (isEqual(i, data)) {
                return m_itemViews.get(i).item;
            }
        }
        return null;
    }

    /**
     * Compares with equals, so with duplicates the first match wins; -1 when absent.
     */
    public int getIndexByData(Object data) {
        for (int i=0;i<size();i++) {
            if (isEqual(i, data)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Replaces the item at pos and rebinds its row through the adapter if built; an out-of-range
     * pos is ignored.
     */
    public void refreshListItem (int pos, Object data) {
        if (pos >= 0 && pos < size()) {
            m_datas.remove(pos);
            m_datas.add(pos, data);
            if (m_itemViews.get(pos).item != null) {
                m_adapter.setData(m_itemViews.get(pos).item, data);
            }
        }
    }

    /**
     * Counts container children for the first index pairs: one for each row plus one for each
     * non-null separator.
     */
    private int getChildViewPosition(int index) {
        int position = 0;
        for (int i=0;i<index;i++) {
            position += 1;
            if (m_itemViews.get(i).seperator != null) {
                position += 1;
            }
        }
        return position;
    }

    /**
     * Prepends up to m_addNum earlier rows, going from m_startNum-1 downward so each one inserted
     * at the top lands above the last. Example: m_startNum 30 inflates 29 down to 10, leaving the
     * window starting at 10.
     */
    private void inflateLess() {
        int end;
        int start;
        if (m_startNum > 0) {
            start = m_startNum - m_addNum;
            if (start < 0) {
                start = 0;
            }
            end = m_startNum;
            for (int i=end-1;i>=start;i--) {
                inflateInsert(i);
            }
        }
        recalScrollMeasuredHeight();
    }


    /**
     * Puts the row at the top and its separator above it, moves the window start back by one, and
     * scrolls down by the average item height so the rows already on screen stay roughly in place.
     */
    private void inflateInsert(int index) {
        Object data = m_datas.get(index);
        View rowView = null;
        View seperatorView = null;

        rowView = inflateItem(index);
        rowView.setTag(data);
        m_parentView.addView(rowView, 0);
        m_itemViews.get(index).item = rowView;


        if (index != 0) {
            seperatorView = m_adapter.inflateSeperator();
            if (seperatorView != null) {
                m_parentView.addView(seperatorView, 0);
            }
        }
        m_itemViews.get(index).seperator = seperatorView;

        m_startNum -= 1;
        UIFUtilManager.scrollBy(m_scrollView, (int)m_itemSize);
    }
    /**
     * Appends up to m_addNum rows after m_endNum. The footer is removed first so new rows go above
     * it, then shown again if items remain. Example: 45 items with m_endNum 40 append rows 40..44.
     */
    private void inflateMore() {
        int end;
        int start;
        int count = m_datas.size();

        start = m_endNum;
        end = start + m_addNum;

        removeMoreSignView();
        if (start < count) {
            if (end > count) {
                end = count;
            }
            for (int i=start;i<end;i++) {
                inflateAppend(i);
            }
        }
        showMoreSignView();
        recalScrollMeasuredHeight();

    }

    /**
     * Separator first, then the row, both at the end of the container.
     */
    private void inflateAppend(int index) {
        View rowView = null;
        View seperatorView = null;

        if (index != 0) {
            seperatorView = m_adapter.inflateSeperator();
            if (seperatorView != null) {
                m_parentView.addView(seperatorView);
            }
        }
        m_itemViews.get(index).seperator = seperatorView;
        Object data = m_datas.get(index);
        rowView = inflateItem(index);
        rowView.setTag(data);
        m_parentView.addView(rowView);
        m_itemViews.get(index).item = rowView;

        m_endNum += 1;
    }



    /**
     * Applies the pair's stored check state to the new row, so checks set before the row existed,
     * such as by checkAll, show once it is inflated.
     */
    private View inflateItem(int index) {
        Object data = m_datas.get(index);
        View view = m_adapter.inflate(data);

        if (m_adapter.isCheckedable()) {
            m_adapter.setChecked(view, m_itemViews.get(index).checked);
        }

        return view;
    }

    /**
     * In single-check mode every checked pair and its row are cleared before the new state is
     * stored. The item is found from the row's tag with equals, so the first equal item takes the
     * state. The hosting body fragment is then told its input changed.
     */
    @Override
    public void onCheckedChanged(View view, boolean isChecked) {
        if (m_adapter.isSingleChecked() && isChecked) {
            for (int i=0;i<m_itemViews.size();i++) {
                if (m_itemViews.get(i).checked) {
                    setChecked(i, false);
                }
            }
        }
        Object data = view.getTag();
        int index = getIndexByData(data);
        if (index != -1) {
            UIFListItemViewPair pair = m_itemViews.get(index);
            pair.checked = isChecked;
        }
        setChanged();
    }

    /**
     * Does nothing when no UIFBodyFragment is found for the scroll view.
     */
    private void setChanged() {
        UIFBodyFragment body = UIFUtilManager.getBodyFragmentByView(m_scrollView);
        if (body != null) {
            body.setInputChanged();
        }
    }

    /**
     * Checked items in data order, including ones whose rows are not inflated; empty when the
     * adapter is not checkable.
     */
    public List getCheckedData() {
        List out = new ArrayList();
        if (m_adapter.isCheckedable()) {
            for (int i=0;i<size();i++) {
                boolean b = m_itemViews.get(i).checked;
                if (b) {
                    out.add(m_datas.get(i));
                }
            }
        }
        return out;
    }

    /**
     * Updates the stored state, and the row if built.
     */
    private void setChecked(int index, boolean ifChecked) {
        UIFListItemViewPair pair = m_itemViews.get(index);
        pair.checked = ifChecked;
        if (pair.item != null) {
            View itemView = pair.item;
            m_adapter.setChecked(itemView, ifChecked);
        }
    }

    /**
     * Builds the checked list just to count it.
     */
    public int getCheckedNum() {
        return getCheckedData().size();
    }

    /**
     * Marks every pair checked, inflated or not, and updates the built rows; unlike a tap, this
     * does not call setChanged.
     */
    public void checkAll() {
        for (int i=0;i<m_itemViews.size();i++) {
            m_itemViews.get(i).checked = true;
            if (m_itemViews.get(i).item != null) {
                m_adapter.setChecked(m_itemViews.get(i).item, true);
            }
        }
    }
    /**
     * Clears every pair and built row, also without calling setChanged.
     */
    public void unCheckAll() {
        for (int i=0;i<m_itemViews.size();i++) {
            m_itemViews.get(i).checked = false;
            if (m_itemViews.get(i).item != null) {
                m_adapter.setChecked(m_itemViews.get(i).item, false);
            }

        }
    }
    public void setVisibility(int vis) {
        m_scrollView.setVisibility(vis);
    }
    public int getVisibility() {
        return m_scrollView.getVisibility();
    }
    /**
     * Returns the internal list itself; changing it directly bypasses the pair list and views, so
     * edits go through the add and remove methods.
     */
    public List getDataList() {
        return m_datas;
    }

    public ViewGroup getRootView() {
        return m_scrollView;
    }
    public int getSize() {
        return m_datas.size();
    }
    public int size() {
        return m_datas.size();
    }
    /**
     * Calls equals on the stored item, so the stored item at index must not be null.
     */
    private boolean isEqual(int index, Object data) {
        return m_datas.get(index).equals(data);
    }

    /**
     * Called after each data change; its body is empty, so the call has no effect.
     */
    private void checkEmpty() {
    }

    /**
     * Per-item state kept whether or not the row exists: the check flag, the row view and the
     * separator above it. The views stay null until inflated, and the separator is also null for
     * the first item or when the adapter gives none.
     */
    private class UIFListItemViewPair {
        boolean checked = false;
        View item = null;
        View seperator = null;

        public UIFListItemViewPair() {

        }
        public UIFListItemViewPair(View item, View seperator) {
            this.item = item;
            this.seperator = seperator;
        }
    }
}
