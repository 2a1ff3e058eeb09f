/*
 * Lists MsgManager's message groups with their messages, lets the user filter message titles in a
 * separate flat list, and runs group and message changes as asynchronous tasks. The constructor
 * reads groupEntities and searchResult from MsgManager and builds the command names;
 * onActivityCreated then binds the views and their listeners. Touch handlers on rows write the
 * shared fields selectedGroup, groupAreaState and selectedChild, then ask an adapter to redraw,
 * and the adapters read those fields to decide which row shows extra controls. Dialog buttons
 * queue a task by id, doAsyncTask makes the matching MsgManager call, and doUpdateWindow redraws
 * pinnedAdapter or shows the error message.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.listadapter.MyBaseExpandableListAdapter;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.view.MyPinnedExpandableListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows message groups as a pinned expandable list, with a search mode that swaps in a flat list
 * filtered by title. Group and message changes go through the async tasks below. selectedGroup,
 * groupAreaState and selectedChild hold which row currently shows its extra controls.
 */
public class MsgListFragment1 extends UIFBodyFragment implements GestureDetector.OnGestureListener, UIFAsyncTaskAction {

    /**
     * Task ids passed to getAsyncTaskManager().execute and switched on in both doAsyncTask and
     * doUpdateWindow. Each id pairs one MsgManager call with one result handler, so a new
     * operation needs a new id handled in both switches.
     */
    private static final int TASK_NEW_GROUP = 100;
    private static final int TASK_RENAME_GROUP = 200;
    private static final int TASK_DELETE_GROUP = 300;
    private static final int TASK_DELETE_MSG = 400;

    private ListView listViewSearchResult = null;
    /**
     * Taken from the host activity in myOnCreateView. Row handlers turn its sliding off while a
     * row shows its buttons and back on when the buttons close, and the sliding button opens the
     * menu only while sliding is on.
     */
    private SlidingMenu sm = null;

    /**
     * Read once in the constructor. Every adapter and click handler indexes it by group position,
     * so groupPosition values always refer to this list.
     */
    private List<MsgGroupEntity> groupEntities = null;

    /**
     * Starts as the full message list and is replaced by a filtered list on each non-empty search
     * text; SearchListAdapter reads only this field.
     */
    private List<MsgEntity> searchResult = null;

    /**
     * adapterMainList is the adapter that MsgItemGestureListener redraws after a swipe or long
     * press, while listViewMain is bound to pinnedAdapter in onActivityCreated.
     */
    private ExPanListAdapter adapterMainList = new ExPanListAdapter();
    private SearchListAdapter adapterSearchResult = new SearchListAdapter();

    /**
     * 分组和资讯的列表适配器
     */
    private MyMsgPinnedExpandableListAdapter pinnedAdapter = null;

    /**
     * 分组和资讯的列表
     */
    private MyPinnedExpandableListView listViewMain = null;

    /**
     * firstVisibleGroup and firstVisibleChild are written in myOnPause and read in myOnResume. A
     * firstVisibleGroup of -1 means no position has been recorded, which is the case before the
     * first pause.
     */
    private int firstVisibleChild;

    /**
     * 预览单条资讯的command
     */
    private String mMsgViewCommand = null;
    /**
     * 编辑新消息的command
     */
    private String mNewMsgCommand = null;
    /**
     * 给分组中的资讯重新分组的command
     */
    private String mRegroupCommand = null;
    /**
     * 删除分组中资讯的command
     */
    private String mDeleteMsgsCommand = null;

    // 当前处于操作状态的分组位置
    private int selectedGroup = -1;
    // 1为显示分组操作区，其他为不显示
    private int groupAreaState = -1;

    // 当前显示编辑/删除按钮的子项位置
    private int selectedChild = -1;

    private int firstVisibleGroup = -1;

    /**
     * Command names are built from the current package, so the handlers for preview, new message,
     * regroup and delete must exist under those full names. Groups and messages are read here,
     * before any view exists, and the adapters rely on these fields being non-null.
     */
    public MsgListFragment1(UIFCommand command, UIFApplicationActivity activity) {
        super(command, activity);
        mMsgViewCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_ARTICLE_PREVIEW");
        mNewMsgCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_NEW_MSG");
        mRegroupCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_GROUP_REGROUPMSG");
        mDeleteMsgsCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_GROUP_DELETEMSGS");

        groupEntities = (List<MsgGroupEntity>) MsgManager.getInstance().getAllGroups().getData();
        searchResult = (List<MsgEntity>) MsgManager.getInstance().getAllMsgs().getData();

        detector = new GestureDetector(getActivity(), new LogGestureListener());
        pinnedAdapter = new MyMsgPinnedExpandableListAdapter(activity);
    }

    @Override
    protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity1; any other activity throws
        // ClassCastException here. Sliding is switched on each time the view is created, which
        // clears a locked state left by a row that showed its buttons.
        MainActivity1 activity = (MainActivity1) getActivity();
        sm = activity.getSlidingMenu();
        sm.setSlidingEnabled(true);

        return super.myOnCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ImageButton imgNew = (ImageButton) findViewById(R.id.msglist_add_btn);
        imgNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the new-message editor through the command manager with no data attached.
                getCommandTransferManager().command(mNewMsgCommand);
            }
        });

        listViewMain = (MyPinnedExpandableListView) findViewById(R.id.msglist_list);
        listViewMain.setAdapter(pinnedAdapter);

        listViewMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The tapped MsgEntity is found by group and child position in groupEntities and
                // handed to the preview command. Returning false leaves the click unconsumed by
                // this listener.
                getCommandTransferManager().command(mMsgViewCommand,
                        groupEntities.get(groupPosition).getAllMsgs().get(childPosition));
                return false;
            }
        });

        // The header is inflated with the list as parent but not attached, so it gets the list's
        // layout parameters; configurePinnedHeader later fills its text for the current group.
        listViewMain.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.row_group, listViewMain,
                false));

        listViewMain.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's tag must hold the group position as an Integer; a null or
                // non-Integer tag makes this cast and unboxing fail.
                int groupPos = (Integer) v.getTag();
                listViewMain.collapseGroup(groupPos);
            }
        });

        listViewMain.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing any group clears the selection for all groups in one chained
                // assignment, so no buttons or open operation area are left on a group whose rows
                // are hidden.
                selectedGroup = groupAreaState = selectedChild = -1;
            }
        });
        listViewMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns false so a long press is not consumed here.
                return false;
            }
        });

        ImageButton slidingBtn = (ImageButton) findViewById(R.id.msglist_sliding_btn);
        slidingBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sm.isSlidingEnabled()) {
                    sm.showMenu();
                }
            }
        });

        listViewSearchResult = (ListView) findViewById(R.id.msglist_search_result_list);
        listViewSearchResult.setAdapter(adapterSearchResult);

        ImageButton searchBtn = (ImageButton) findViewById(R.id.msglist_search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sliding is switched back on because a row that showed its buttons before the
                // mode switch would otherwise leave the menu locked.
                selectedChild = -1;
                sm.setSlidingEnabled(true);
                // The search bar's visibility is the mode flag, and visible means search mode.
                // Closing clears the text, which runs onTextChanged with an empty string and
                // restores the full searchResult. Clearing focus lets the focus listener hide the
                // keyboard.
                if (findViewById(R.id.msglist_searchbar).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.msglist_searchbar).setVisibility(View.GONE);
                    listViewMain.setVisibility(View.VISIBLE);
                    listViewSearchResult.setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.msglist_searchbar_content)).setText(null);
                    ((EditText) findViewById(R.id.msglist_searchbar_content)).clearFocus();
                } else {
                    // Opening requests focus on the text field, which makes the focus listener
                    // show the keyboard. The results list shows whatever searchResult holds at
                    // that moment.
                    findViewById(R.id.msglist_searchbar).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(R.id.msglist_searchbar_content)).setFocusable(true);
                    ((EditText) findViewById(R.id.msglist_searchbar_content)).requestFocus();
                    listViewMain.setVisibility(View.GONE);
                    listViewSearchResult.setVisibility(View.VISIBLE);
                }
            }
        });

        ImageButton searchDelete = (ImageButton) findViewById(R.id.msglist_searchbar_delete_btn);
        // Setting null text runs onTextChanged with length 0, so the results go back to all
        // messages.
        searchDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.msglist_searchbar_content)).setText(null);
            }
        });

        EditText searchText = (EditText) findViewById(R.id.msglist_searchbar_content);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both the typed text and each title are lowercased, and a title is kept if it
                // contains the text anywhere. For example, "Net" becomes "net", so "Android
                // Network" matches and "Notes" does not. Results keep the order of MsgManager's
                // message list.
                if (s.length() != 0) {
                    String prefixString = s.toString().toLowerCase();
                    int msgCount = ((List<MsgEntity>) MsgManager.getInstance().getAllMsgs().getData()).size();
                    List<MsgEntity> containsPrefix = new ArrayList<MsgEntity>();
                    for (int i = 0; i < msgCount; i++) {
                        String value = ((List<MsgEntity>) MsgManager.getInstance().getAllMsgs().getData()).get(i).title;
                        String valueText = value.toLowerCase();
                        if (valueText.contains(prefixString)) {
                            containsPrefix.add(((List<MsgEntity>) MsgManager.getInstance().getAllMsgs().getData()).get(i));
                        }
                    }
                    // A new list is assigned instead of clearing the old one, so the full list
                    // from MsgManager is left as it was.
                    searchResult = containsPrefix;
                    adapterSearchResult.notifyDataSetChanged();
                } else {
                    searchResult = (List<MsgEntity>) MsgManager.getInstance().getAllMsgs().getData();
                    adapterSearchResult.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // The keyboard call runs 100 ms after the focus change on a Handler tied to the
                // calling thread's looper. hasFocus and v are final so the Runnable can capture
                // them, and getActivity() is read only when the Runnable runs.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (hasFocus) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        } else {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                    }
                }, 100);

            }
        });
    }

    @Override
    protected void myOnResume() {
        super.myOnResume();

        // The position is restored only when firstVisibleGroup has been set to a group.
        if (firstVisibleGroup != -1) {
            listViewMain.setSelectedChild(firstVisibleGroup, firstVisibleChild, false);
        }
    }

    @Override
    protected void myOnPause() {
        super.myOnPause();
        // The group and child of the first visible row are kept so myOnResume can scroll back to them.
        long packed = listViewMain.getExpandableListPosition(listViewMain.getFirstVisiblePosition());
        // getPackedPositionChild yields -1 when the first visible row is a group header rather
        // than a child.
        firstVisibleGroup = ExpandableListView.getPackedPositionGroup(packed);
        firstVisibleChild = ExpandableListView.getPackedPositionChild(packed);
    }

    /**
     * Nothing is written to the bundle. The scroll position lives only in the fields set by
     * myOnPause, so it lasts only while this fragment instance exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_msglist1;
    }

    /**
     * Expandable adapter over groupEntities. Its group rows carry the operation controls and its
     * child rows carry the swipe handling. Ids are plain positions and hasStableIds is false, so
     * ids change whenever rows shift.
     */
    private class ExPanListAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groupEntities.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupEntities.get(groupPosition).getAllMsgs().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupEntities.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupEntities.get(groupPosition).getAllMsgs().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows are inflated fresh on every call and convertView is ignored, so listeners
            // and visibility never carry over from another group's row.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_msg_group_show1, null);
            // There are three row states: selected with the operation area open (groupAreaState == 1),
            // selected with it closed, and not selected.
            if (selectedGroup == groupPosition && groupAreaState == 1) {
                TextView tvName = (TextView) view.findViewById(R.id.row_group_name);
                tvName.setText(groupEntities.get(groupPosition).getTitle());
                TextView tvItemCount = (TextView) view.findViewById(R.id.row_group_item_count);
                tvItemCount.setText(String.valueOf(groupEntities.get(groupPosition).getAllMsgs().size()));
                tvItemCount.setVisibility(View.GONE);
                ImageButton operBtn = (ImageButton) view.findViewById(R.id.row_group_operation_btn);
                operBtn.setVisibility(View.VISIBLE);
                operBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The operation button toggles groupAreaState. Here it closes the area; the closed
                        // branch below opens it.
                        groupAreaState = -1;
                        notifyDataSetChanged();
                    }
                });

                view.findViewById(R.id.row_group_operation_area).setVisibility(View.VISIBLE);
            } else if (selectedGroup == groupPosition) {
                TextView tvName = (TextView) view.findViewById(R.id.row_group_name);
                tvName.setText(groupEntities.get(groupPosition).getTitle());
                TextView tvItemCount = (TextView) view.findViewById(R.id.row_group_item_count);
                tvItemCount.setText(String.valueOf(groupEntities.get(groupPosition).getAllMsgs().size()));
                tvItemCount.setVisibility(View.GONE);
                ImageButton operBtn = (ImageButton) view.findViewById(R.id.row_group_operation_btn);
                operBtn.setVisibility(View.VISIBLE);
                operBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opening the area keeps selectedGroup on this group, so the redraw takes the first
                        // branch.
                        groupAreaState = 1;
                        notifyDataSetChanged();
                    }
                });
            } else {
                TextView tvName = (TextView) view.findViewById(R.id.row_group_name);
                tvName.setText(groupEntities.get(groupPosition).getTitle());
                TextView tvItemCount = (TextView) view.findViewById(R.id.row_group_item_count);
                tvItemCount.setText(String.valueOf(groupEntities.get(groupPosition).getAllMsgs().size()));
            }

            // 如果当前分组是默认分组，则不允许重命名和删除分组
            if (groupEntities.get(groupPosition).isDefault) {
                view.findViewById(R.id.row_group_rename_group).setVisibility(View.GONE);
                view.findViewById(R.id.row_group_delete_group).setVisibility(View.GONE);
            }

            // The group is captured by position. The dialogs below read groupEntities.get(groupPosition) when
            // they are confirmed, not when they open.

            view.findViewById(R.id.row_group_new_group).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog's own view is captured as final so the OK handler can read the
                    // typed name. Names are trimmed first, so a name of only spaces is rejected
                    // with a toast and no task starts.
                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_msg_new_group1, null);
                    new AlertDialog.Builder(getActivity()).setView(view).setTitle("新建分组")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            String groupName = ((EditText) view.findViewById(R.id.groupname)).getText().toString().trim();

                                            if (groupName.equals("")) {
                                                Toast.makeText(getActivity().getApplicationContext(), "组名不能为空", Toast.LENGTH_SHORT).show();
                                            } else {
                                                // The name travels as a one-element String[], and
                                                // doAsyncTask reads index 0.
                                                getAsyncTaskManager().execute(TASK_NEW_GROUP, "正在创建分组...",
                                                        new String[]{groupName}, MsgListFragment1.this);
                                            }
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });
            view.findViewById(R.id.row_group_rename_group).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_msg_new_group1, null);
                    new AlertDialog.Builder(
                            getActivity()).setView(view).setTitle("修改分组").setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MsgGroupEntity group = groupEntities.get(groupPosition);
                                    String groupName = ((EditText) view.findViewById(R.id.groupname)).getText()
                                            .toString().trim();

                                    if (groupName.equals("")) {
                                        Toast.makeText(
                                                getActivity().getApplicationContext(),
                                                "组名不能为空",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The entity and the new name go as an Object[] in that
                                        // order, matching how doAsyncTask unpacks
                                        // TASK_RENAME_GROUP.
                                        getAsyncTaskManager().execute(TASK_RENAME_GROUP, "正在修改组名...",
                                                new Object[]{group, groupName}, MsgListFragment1.this);
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });
            view.findViewById(R.id.row_group_delete_group).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The title is read when the dialog opens and the entity is read again when OK
                    // is pressed; both lookups use the same captured position.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("确定删除\"" + groupEntities.get(groupPosition).getTitle() + "\"分组?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MsgGroupEntity group = groupEntities.get(groupPosition);
                                    getAsyncTaskManager().execute(TASK_DELETE_GROUP, "正在删除分组...",
                                            new Object[]{group}, MsgListFragment1.this);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            });
            view.findViewById(R.id.row_group_move_group).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Regrouping and deleting a group's messages pass the whole group entity to
                    // other commands instead of running a task here.
                    getCommandTransferManager().command(mRegroupCommand, groupEntities.get(groupPosition));
                }
            });
            view.findViewById(R.id.row_group_delete_article).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getCommandTransferManager().command(mDeleteMsgsCommand, groupEntities.get(groupPosition));
                }
            });

            return view;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            // Child rows reuse convertView, so each branch below sets the touch listener and both
            // button visibilities again. Without that, a recycled row could keep another child's
            // buttons or handlers.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_msg_show1, null);
            }

            // Only the one child chosen by selectedGroup and selectedChild shows the edit and
            // delete buttons. Every other child gets the gesture listener instead.
            if (selectedGroup == groupPosition && selectedChild == childPosition) {

                // This listener consumes every event. A release more than 10 pixels to the right
                // of the press hides the buttons and unlocks the sliding menu: a press at 100 and
                // a release at 115 gives 15, which closes them. Shorter moves and leftward moves
                // do nothing.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    float x;
                    float upx;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            x = event.getX();

                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            upx = event.getX();
                            if (upx - x > 10) {
                                selectedChild = -1;
                                notifyDataSetChanged();
                                sm.setSlidingEnabled(true);
                            }
                        }
                        return true;
                    }
                });

                ImageButton editBtn = (ImageButton) convertView.findViewById(R.id.row_msg_edit_btn);
                editBtn.setVisibility(View.VISIBLE);
                editBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), "编辑", Toast.LENGTH_SHORT).show();
                    }
                });

                ImageButton delBtn = (ImageButton) convertView.findViewById(R.id.row_msg_delete_btn);
                delBtn.setVisibility(View.VISIBLE);
                delBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The confirmation shows the message title. On OK, the entity is looked up
                        // again by position and TASK_DELETE_MSG runs on it.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("确定删除收藏\"" + groupEntities.get(groupPosition).getAllMsgs().get(childPosition).title + "\"?")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MsgEntity msg = groupEntities.get(groupPosition).getAllMsgs().get(childPosition);
                                        getAsyncTaskManager().execute(TASK_DELETE_MSG, "正在删除收藏...",
                                                new Object[]{msg}, MsgListFragment1.this);
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    }
                });

                TextView tv = (TextView) convertView.findViewById(R.id.row_msg_name);
                tv.setText(groupEntities.get(groupPosition).getAllMsgs().get(childPosition).title);
            } else {

                // The tag records the positions as text in the form "group,child", for example
                // "2,5".
                convertView.setTag(groupPosition + "," + childPosition);
                // Each bind creates a new GestureDetector whose MsgItemGestureListener holds this
                // row's positions. onTouch feeds it every event and returns true, so taps, swipes
                // and long presses on the row are handled only by that listener.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    float x;
                    float upx;
                    float y;
                    float upy = groupPosition;
                    LogGestureListener T = new LogGestureListener();
                    MsgItemGestureListener listener = new MsgItemGestureListener(groupPosition, childPosition);
                    GestureDetector detector = new GestureDetector(getActivity(), listener);

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        detector.onTouchEvent(event);
                        return true;
                    }
                });

                TextView tv = (TextView) convertView.findViewById(R.id.row_msg_name);
                tv.setText(groupEntities.get(groupPosition).getAllMsgs().get(childPosition).title);
                ImageButton editBtn = (ImageButton) convertView.findViewById(R.id.row_msg_edit_btn);
                // Both buttons are hidden because a recycled view may come from the row that
                // showed them.
                editBtn.setVisibility(View.GONE);
                ImageButton delBtn = (ImageButton) convertView.findViewById(R.id.row_msg_delete_btn);
                delBtn.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Flat adapter over searchResult. Its count and items follow whichever list the text watcher
     * assigned last.
     */
    private class SearchListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchResult.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // selectedChild is shared with the main list, where it holds a child position. Here it is read
            // as a search-result position. The search button resets it to -1 when the mode
            // switches.
            if (selectedChild == position) {
                // Search rows are inflated new on each call, so the touch listener and buttons are
                // always bound to this position.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_msg_show1, null);
                view.setOnTouchListener(new View.OnTouchListener() {
                    float x;
                    float upx;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            x = event.getX();
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            upx = event.getX();
                            // As in the main list, a rightward release more than 10 pixels past
                            // the press closes the buttons and unlocks sliding.
                            if (upx - x > 10) {
                                selectedChild = -1;
                                notifyDataSetChanged();
                                sm.setSlidingEnabled(true);
                            }
                        }
                        return true;
                    }
                });

                ImageButton editBtn = (ImageButton) view.findViewById(R.id.row_msg_edit_btn);
                editBtn.setVisibility(View.VISIBLE);
                editBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), "编辑", Toast.LENGTH_SHORT).show();
                    }
                });

                ImageButton delBtn = (ImageButton) view.findViewById(R.id.row_msg_delete_btn);
                delBtn.setVisibility(View.VISIBLE);
                delBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Toast.makeText(getActivity(), "删除", Toast.LENGTH_SHORT).show();
                    }
                });

                TextView tv = (TextView) view.findViewById(R.id.row_msg_name);
                tv.setText(searchResult.get(position).title);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_msg_show1, null);
                // The position is kept as a string tag and parsed back on release, so the handler
                // acts on the position the row had at bind time.
                view.setTag(String.valueOf(position));
                view.setOnTouchListener(new View.OnTouchListener() {
                    float x;
                    float upx;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            x = event.getX();
                        }
                        // On release, a leftward move of more than 10 pixels shows this row's
                        // buttons and locks the sliding menu; any other release, including a plain
                        // tap, opens the preview. For example, a press at 200 and a release at 150
                        // gives 50 and selects the row, while a release at 195 gives 5 and opens
                        // the preview.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            upx = event.getX();
                            int position = Integer.valueOf((String) v.getTag());
                            if (x - upx > 10) {
                                selectedChild = position;
                                notifyDataSetChanged();
                                sm.setSlidingEnabled(false);
                            } else {
                                getCommandTransferManager().command(mMsgViewCommand,
                                        searchResult.get(position));
                            }
                        }
                        return true;
                    }
                });

                TextView tv = (TextView) view.findViewById(R.id.row_msg_name);
                tv.setText(searchResult.get(position).title);
            }
            return view;

        }

    }

    /**
     * This null initializer runs before the constructor body, so the detector the constructor
     * builds is the value that remains.
     */
    private GestureDetector detector = null;

    /**
     * The fragment's own gesture callbacks only log and return true, reporting each event as
     * handled; onShowPress does nothing.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.i("onDown", "onDown");
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.i("onSingleTapUp", "onSingleTapUp");
        return true;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        Log.i("onScroll", "onScroll");
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.i("onLongPress", "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        Log.i("onFling", "onFling");
        return true;
    }

    /**
     * Logs the same events as the fragment's own callbacks, except that onFling returns false and
     * logs nothing.
     */
    private class LogGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.i("onDown", "onDown");
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("onSingleTapUp", "onSingleTapUp");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("onScroll", "onScroll");
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("onLongPress", "onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }
    }

    /**
     * Gesture handler bound to one child row by group and child position. It either opens that
     * message's preview or selects the row by writing selectedGroup and selectedChild and
     * redrawing adapterMainList.
     */
    private class MsgItemGestureListener implements GestureDetector.OnGestureListener {
        private int groupPosition;
        private int childPosition;

        /**
         * The one-argument form fixes the group position at 0.
         */
        public MsgItemGestureListener(int childPosition) {
            this(0, childPosition);
        }

        public MsgItemGestureListener(int groupPosition, int childPosition) {
            super();
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.i("onDown", "onDown");
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i("onSingleTapUp", "onSingleTapUp");
            // A tap opens the preview of this group's child and drops any revealed buttons. The
            // new selectedChild value shows only after the list next redraws.
            getCommandTransferManager().command(mMsgViewCommand, groupEntities.get(groupPosition).getAllMsgs().get(childPosition));
            selectedChild = -1;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.i("onScroll", "onScroll");
            // onScroll fires repeatedly during a drag, and each call where the current point is
            // more than 10 pixels left of the press selects the row again. For example, a press at
            // 300 with the current point at 285 gives 15 and selects it, while a rightward drag
            // gives a negative difference and does nothing.
            if (e1.getX() - e2.getX() > 10) {
                selectedGroup = groupPosition;
                selectedChild = childPosition;
                adapterMainList.notifyDataSetChanged();
                sm.setSlidingEnabled(false);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.i("onLongPress", "onLongPress");
            // A long press selects the row in the same way as a leftward swipe, whatever direction
            // the finger moved.
            selectedGroup = groupPosition;
            selectedChild = childPosition;
            adapterMainList.notifyDataSetChanged();
            sm.setSlidingEnabled(false);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }
    }

    /**
     * The two-argument onTouchEvent ignores its second argument and passes the event to
     * GestureDetector.onTouchEvent.
     */
    private class MyGestureDetector extends GestureDetector {

        public MyGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
            super(context, listener);
        }

        public boolean onTouchEvent(MotionEvent ev, Object object) {
            return super.onTouchEvent(ev);
        }

    }

    /**
     * This is the adapter attached to listViewMain. It writes titles and counts from groupEntities
     * into the views passed to myGetChildView and myGetGroupView, and answers the pinned list
     * view's questions about the header.
     */
    private class MyMsgPinnedExpandableListAdapter extends MyBaseExpandableListAdapter implements
            MyPinnedExpandableListView.PinnedExpandableListViewAdapter {

        public MyMsgPinnedExpandableListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getGroupCount() {
            return groupEntities.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupEntities.get(groupPosition).getAllMsgs().size();
        }

        @Override
        public View myGetChildView(int groupPosition, int childPosition, View childView) {
            TextView tv = (TextView) childView.findViewById(R.id.row_msg_name);
            tv.setText(groupEntities.get(groupPosition).getAllMsgs().get(childPosition).title);
            return childView;
        }

        @Override
        public View myGetGroupView(int groupPosition, View groupView) {
            TextView tvName = (TextView) groupView.findViewById(R.id.group_name_text);
            tvName.setText(groupEntities.get(groupPosition).getTitle());
            TextView tvItemCount = (TextView) groupView.findViewById(R.id.group_right_text);
            tvItemCount.setText(String.valueOf(groupEntities.get(groupPosition).getAllMsgs().size()));
            return groupView;
        }

        @Override
        public void newGroup(String groupName) {

        }

        @Override
        public void renameGroup(String groupName, int position) {

        }

        @Override
        public void deleteGroup(int position) {

        }

        // 0：不显示，1：显示，2：被下一个分组推上去
        @Override
        public int getPinnedHeaderState(int groupPosition, int childPosition) {
            // For a group of 3 children, childPosition 2 returns 2 so the next header can push
            // this one up. childPosition -1 on a collapsed group returns 0, and every other case
            // returns 1. For an empty group, childCount - 1 is -1, so its header row returns 2
            // even when collapsed, because the last-child test runs first.
            int childCount = getChildrenCount(groupPosition);
            if (childPosition == childCount - 1) {
                return 2;
            }
            if (childPosition == -1 && !listViewMain.isGroupExpanded(groupPosition)) {
                return 0;
            }

            return 1;
        }

        /**
         * alpha is not used. Each call sets the header to the group's current title and message
         * count, so the header follows the group now pinned.
         */
        @Override
        public void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha) {

            ((TextView) header.findViewById(R.id.group_name_text)).setText(groupEntities.get(groupPosition).getTitle());
            ((TextView) header.findViewById(R.id.group_right_text)).setText(String.valueOf(groupEntities.get(groupPosition).getAllMsgs().size()));
        }
    }


    /**
     * Maps taskId to one MsgManager call and unpacks datas in the order the dialogs built it; an
     * unknown id returns null. TASK_NEW_GROUP casts the whole array to String[], which works only
     * when the caller passed a String[] as the new-group dialog does.
     */
    @Override
    public UIFServiceData doAsyncTask(Object[] datas, int taskId) {

        UIFServiceData data = null;

        switch (taskId) {
            case TASK_NEW_GROUP:
                data = MsgManager.getInstance().newGroup(((String[]) datas)[0]);
                break;
            case TASK_RENAME_GROUP:
                data = MsgManager.getInstance().updateGroupName((MsgGroupEntity) datas[0], (String) datas[1]);
                break;
            case TASK_DELETE_GROUP:
                data = MsgManager.getInstance().removeGroup((MsgGroupEntity) datas[0]);
                break;
            case TASK_DELETE_MSG:
                data = MsgManager.getInstance().removeMsg((MsgEntity) datas[0]);
                break;
        }
        return data;

    }

    /**
     * Handles the result of doAsyncTask for the same taskId. Success redraws pinnedAdapter from
     * groupEntities, and failure shows data.getMessage() in a short toast.
     */
    @Override
    public void doUpdateWindow(UIFServiceData data, int taskId) {

        switch (taskId) {
            case TASK_NEW_GROUP:
                if (UIFErrorManager.isSuccess(data)) {
                    // Adding a group shifts positions, so the selection and the open operation
                    // area are cleared before the redraw. Otherwise the area would open on
                    // whichever group now sits at the old index.
                    selectedGroup = groupAreaState = -1;
                    pinnedAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case TASK_RENAME_GROUP:
                if (UIFErrorManager.isSuccess(data)) {
                    pinnedAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case TASK_DELETE_GROUP:
                if (UIFErrorManager.isSuccess(data)) {
                    // Removing a group shifts the later positions down by one, so the selection is
                    // cleared for the same reason as after adding one.
                    selectedGroup = groupAreaState = -1;
                    pinnedAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case TASK_DELETE_MSG:
                if (UIFErrorManager.isSuccess(data)) {
                    pinnedAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Cancelling a task changes no fields and redraws nothing.
     */
    @Override
    public void cancelTask() {

    }

}
