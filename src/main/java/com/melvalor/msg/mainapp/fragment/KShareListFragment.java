/*
 * Shows every share from ShareManager in a list with a collapsible title search bar and per-row
 * swipe gestures. The adapter reads two shared fields, shareEntities and swipedPosition. The
 * search watcher replaces shareEntities, and the row touch listeners change swipedPosition and
 * then redraw. A left swipe marks a row and turns off the host's sliding menu; a right swipe on
 * the marked row, or toggling the search bar, unmarks it and turns the menu back on. A tap opens
 * the share preview command with the tapped entity.
 */
package com.melvalor.msg.mainapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ShareManager;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发列表展现界面（带搜索与滑动操作）
 */
public class KShareListFragment extends UIFBodyFragment {

    /**
     * Holds either ShareManager's full list or a filtered copy. The adapter reads this field
     * directly, so each reassignment must be followed by notifyDataSetChanged.
     */
    private List<ShareEntity> shareEntities = null;
    /**
     * Bound in onActivityCreated and null before then.
     */
    private ListView listShare = null;
    /**
     * The host activity's sliding menu, fetched in myOnCreateView. Every click and touch handler
     * below that uses it depends on that having run first.
     */
    private SlidingMenu sm = null;

    /**
     * The adapter exists before the constructor loads shareEntities, but it is only attached in
     * onActivityCreated, after the list is set.
     */
    private MyShareListAdapter adapterShare = new MyShareListAdapter();
    /**
     * Full command name for the share preview, built once from the current package and used for
     * every tap.
     */
    private String mShareViewCommand = null;

    /**
     * Because this is a single index, only one row can be marked at a time; marking another row
     * replaces the earlier one.
     */
    private int swipedPosition = -1; // 当前被左滑选中的行位置，-1 表示没有

    public KShareListFragment(UIFCommand cmd, UIFApplicationActivity app) {
        super(cmd, app);
        this.mShareViewCommand = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_PREVIEW");
        // The list starts unfiltered, which matches an empty search box.
        this.shareEntities = (List<ShareEntity>) ShareManager.getInstance().getAllShares().getData();
    }

    @Override
    protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be MainActivity1, or this cast throws.
        MainActivity1 activity1 = (MainActivity1) this.getActivity();
        this.sm = activity1.getSlidingMenu();
        // Sliding is enabled on view creation because no row starts out swiped (swipedPosition is
        // -1).
        this.sm.setSlidingEnabled(true);

        return super.myOnCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list view only exists after the view is created, so the adapter is attached here and
        // not in the constructor.
        this.listShare = (ListView) this.findViewById(R.id.sharelist_share_list);
        this.listShare.setAdapter(this.adapterShare);

        // ImageButton -- 滑动侧边栏
        ImageButton slidingBtn = (ImageButton) this.findViewById(R.id.sharelist_sliding_btn);
        // The menu opens only while sliding is enabled, so this button does nothing while a row is
        // marked by a left swipe.
        slidingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (KShareListFragment.this.sm.isSlidingEnabled()) {
                    KShareListFragment.this.sm.showMenu();
                }
            }
        });

        // 搜索栏
        ImageButton searchBtn = (ImageButton) this.findViewById(R.id.sharelist_search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                KShareListFragment.this.swipedPosition = -1; // 防止出现滑动删除后破坏搜索框出现与隐藏的交替切换结果

                KShareListFragment.this.sm.setSlidingEnabled(true); // 打开侧滑菜单

                // Closing the bar restores the full list and clears the text. setText(null) also
                // fires onTextChanged with empty text, and clearFocus lets the focus listener hide
                // the keyboard.
                if (KShareListFragment.this.findViewById(R.id.sharelist_searchbar).getVisibility() == View.VISIBLE) {
                    KShareListFragment.this.findViewById(R.id.sharelist_searchbar).setVisibility(View.GONE);
                    KShareListFragment.this.shareEntities = (List<ShareEntity>) ShareManager.getInstance()
                            .getAllShares().getData();
                    KShareListFragment.this.adapterShare.notifyDataSetChanged();
                    ((EditText) KShareListFragment.this.findViewById(R.id.sharelist_searchbar_content))
                            .setText(null);
                    ((EditText) KShareListFragment.this.findViewById(R.id.sharelist_searchbar_content)).clearFocus();
                } else {
                    // Opening the bar requests focus, which makes the focus listener bring up the
                    // keyboard.
                    KShareListFragment.this.findViewById(R.id.sharelist_searchbar).setVisibility(View.VISIBLE);
                    ((EditText) KShareListFragment.this.findViewById(R.id.sharelist_searchbar_content))
                            .setFocusable(true);
                    ((EditText) KShareListFragment.this.findViewById(R.id.sharelist_searchbar_content)).requestFocus();
                }
            }
        });

        // ImageButton -- 重置搜索栏内容
        ImageButton searchDelete = (ImageButton) this.findViewById(R.id.sharelist_searchbar_delete_btn);
        // Clearing the text fires onTextChanged with empty text, which restores the full list. The
        // search bar itself stays open.
        searchDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((EditText) KShareListFragment.this.findViewById(R.id.sharelist_searchbar_content)).setText(null);
            }
        });

        // 添加搜索栏文字监听功能
        EditText searchText = (EditText) this.findViewById(R.id.sharelist_searchbar_content);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text shows every share. Otherwise titles are matched case-insensitively as
                // substrings, not prefixes: "ab" matches "Grab". Every title must be non-null.
                if (s.length() != 0) {

                    // toLowerCase() with no argument uses the default locale on both the input and
                    // each title, so both sides are converted the same way.
                    String prefixString = s.toString().toLowerCase();
                    // The size is read once and the list is fetched again by index on each pass,
                    // so the list must not change while the loop runs.
                    int shareCount = ((List<ShareEntity>) ShareManager.getInstance().getAllShares().getData()).size();

                    // Worked example: titles "Grab", "Apple" and "Abc" with input "AB" give the
                    // pattern "ab", and "Grab" and "Abc" are kept in their original order.
                    List<ShareEntity> containsPrefix = new ArrayList<ShareEntity>();

                    for (int i = 0; i < shareCount; i++) {
                        String value = ((List<ShareEntity>) ShareManager.getInstance().getAllShares().getData())
                                                                        .get(i).title;
                        String valueText = value.toLowerCase();
                        if (valueText.contains(prefixString)) {
                            containsPrefix.add(((List<ShareEntity>) ShareManager.getInstance().getAllShares().getData())
                                                                                .get(i));
                        }
                    }

                    // containsPrefix is a new ArrayList, so this filtered view never alters
                    // ShareManager's list.
                    KShareListFragment.this.shareEntities = containsPrefix;
                    KShareListFragment.this.adapterShare.notifyDataSetChanged();

                } else {
                    // Empty text, whether typed or set through setText(null), switches back to
                    // ShareManager's full list.
                    KShareListFragment.this.shareEntities = (List<ShareEntity>) ShareManager.getInstance()
                            .getAllShares().getData();
                    KShareListFragment.this.adapterShare.notifyDataSetChanged();
                }

            }

            // Left empty; all filtering happens in onTextChanged.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Focus drives the keyboard: gaining focus shows it and losing focus hides it, each after
        // a 100 ms delay.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // hasFocus and v are final so the delayed Runnable can read them 100 ms later.
                final boolean isFocus = hasFocus;
                // 延时展现输入框
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The activity and input method manager are looked up when the runnable
                        // runs, not when the focus changed.
                        InputMethodManager imm = (InputMethodManager) KShareListFragment.this.getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (isFocus) {
                            // toggleSoftInput switches the keyboard's current state rather than
                            // forcing it on, so the result depends on whether it was already
                            // showing.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        } else {
                            // The window token comes from v, the search field whose focus changed.
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }, 100);
            }
        });

    }

    /**
     * 转发列表的适配器
     * 
     */
    private class MyShareListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows whichever list shareEntities holds at that moment, either full or
            // filtered.
            return KShareListFragment.this.shareEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return KShareListFragment.this.shareEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever the filter changes.
            return position;
        }

        /**
         * Both branches inflate the same row_share_show1 layout and fill the same three text
         * fields. They differ only in the touch listener attached and in whether the position tag
         * is set.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;

            // No view is recycled, since convertView is ignored. A fresh row is inflated each
            // time, so touch listeners never carry over between positions. Only the row at
            // swipedPosition gets the swiped-state listener.
            if (KShareListFragment.this.swipedPosition == position) {

                view = LayoutInflater.from(KShareListFragment.this.getActivity()).inflate(R.layout.row_share_show1,
                        null);

                // 实现滑动事件
                view.setOnTouchListener(new View.OnTouchListener() {

                    // Gesture state for one row: x is where the touch went down and upx where it
                    // came up. It is kept across the ACTION_DOWN and ACTION_UP of a single
                    // gesture.
                    float x;
                    float upx;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Move and other actions are ignored; only the down and up positions are
                        // compared.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            this.x = event.getX();
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            this.upx = event.getX();

                            // A right swipe of more than 10 px restores the row: down at 50, up at
                            // 70 gives 20, which clears swipedPosition, redraws, and re-enables the
                            // sliding menu.
                            if (this.upx - this.x > 10) {

                                KShareListFragment.this.swipedPosition = -1;

                                MyShareListAdapter.this.notifyDataSetChanged();
                                KShareListFragment.this.sm.setSlidingEnabled(true); // 右滑还原后再重新打开侧滑功能
                            }
                        }
                        // Returning true consumes every touch event, so the row handles its own
                        // taps and swipes rather than the ListView.
                        return true;
                    }
                });

                TextView tvName = (TextView) view.findViewById(R.id.row_share_name);
                // All three fields come from the entity at this position in the current list. The
                // master name needs each entity's opMaster to be set.
                tvName.setText(KShareListFragment.this.shareEntities.get(position).title);

                TextView tvMaster = (TextView) view.findViewById(R.id.row_share_master);
                tvMaster.setText(KShareListFragment.this.shareEntities.get(position).opMaster.m_firstName);

                TextView tvTime = (TextView) view.findViewById(R.id.row_share_time);
                // The time text is whatever ShareEntity.getCtimeShow formats.
                tvTime.setText(KShareListFragment.this.shareEntities.get(position).getCtimeShow());

            } else {

                view = LayoutInflater.from(KShareListFragment.this.getActivity()).inflate(R.layout.row_share_show1,
                        null);
                // The position is stored as a string tag and parsed back with Integer.valueOf on
                // touch-up.
                view.setTag(String.valueOf(position));

                // 实现滑动事件
                view.setOnTouchListener(new View.OnTouchListener() {

                    // The y positions are recorded as well, but only the horizontal distance
                    // decides what happens.
                    float x;
                    float y;
                    float upx;
                    float upy;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            this.x = event.getX();
                            this.y = event.getY();

                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // v is the row this listener was attached to, so the tag is the
                            // position it was inflated for.
                            String tag = (String) v.getTag();
                            this.upx = event.getX();
                            this.upy = event.getY();

                            // A left swipe of more than 10 px selects the row: down at 80, up at
                            // 60 gives 20. Anything else, including a plain tap, opens the share
                            // with mShareViewCommand.
                            if (this.x - this.upx > 10) {

                                // swipedPosition is a position in the list currently shown, which may be
                                // filtered; the search button resets it to -1.
                                KShareListFragment.this.swipedPosition = Integer.valueOf(tag);

                                // The redraw makes getView rebuild this row with the marked-row
                                // listener, which only handles right swipes.
                                MyShareListAdapter.this.notifyDataSetChanged();
                                KShareListFragment.this.sm.setSlidingEnabled(false); // 左滑选中后关闭侧滑功能

                            } else {
                                // On a tap, the entity is taken by the tagged position from the
                                // current, possibly filtered, list.
                                KShareListFragment.this.getCommandTransferManager().command(
                                        KShareListFragment.this.mShareViewCommand,
                                        KShareListFragment.this.shareEntities.get(Integer.valueOf(tag)));
                                // No redraw follows this reset, and the sliding menu is not
                                // changed here.
                                KShareListFragment.this.swipedPosition = -1; // 重置滑动选中状态
                            }
                        }
                        // These rows also consume every event, so taps reach this listener and not
                        // the ListView.
                        return true;
                    }
                });

                TextView tvName = (TextView) view.findViewById(R.id.row_share_name);
                tvName.setText(KShareListFragment.this.shareEntities.get(position).title);

                TextView tvMaster = (TextView) view.findViewById(R.id.row_share_master);
                tvMaster.setText(KShareListFragment.this.shareEntities.get(position).opMaster.m_firstName);

                TextView tvTime = (TextView) view.findViewById(R.id.row_share_time);
                tvTime.setText(KShareListFragment.this.shareEntities.get(position).getCtimeShow());

            }

            return view;
        }

    }

    @Override
    protected int getLayoutId() {
        // The layout must provide every id looked up above: the list, the sliding and search
        // buttons, the search bar, its text field and its clear button.
        return R.layout.fragment_main_sharelist1;
    }
}
