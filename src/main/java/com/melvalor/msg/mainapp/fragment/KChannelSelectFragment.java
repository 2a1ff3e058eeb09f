/*
 * Lets the user choose channels to publish a message to, and shows the records of channels it was
 * already published to, on a two-page ViewPager with a sliding indicator. setData supplies the
 * message and its records. myOnCreateView then runs TASK_CHECK_DATA, and only when that succeeds
 * does doUpdateWindow build the indicator, the pages, the record list and the expandable channel
 * list. The send button runs TASK_SUBMIT_PUB, and on success TASK_LOAD_RECORD reloads the records.
 * A long press on a record runs TASK_DELETE_RECORD after a confirm dialog. Every task goes through
 * doAsyncTask, and its result goes to doUpdateWindow under the same task id; the shared state is
 * channelSelected, records and delRecord.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapter;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.ChannelGroupEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.PubRecord;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**投稿频道选择
 */
public class KChannelSelectFragment extends UIFBodyFragment implements
		UIFAsyncTaskAction {
	private MsgEntity msg = null; // 消息
	/**
	 * Created only when TASK_CHECK_DATA succeeds; the delete and reload handlers write through it
	 * to update the shown record rows.
	 */
	UIFListView sharedListView = null; // 频道listView
	/**
	 * Matched by channel id in TASK_SUBMIT_PUB to skip channels already published to; replaced
	 * wholesale after TASK_LOAD_RECORD.
	 */
	private List<PubRecord> records = null; // 频道记录
	/**
	 * Filled only by the checkbox listener in getChildView. It drives the per-group counts and the
	 * channels sent by TASK_SUBMIT_PUB.
	 */
	private List<ChannelEntity> channelSelected = null; // 已选择频道

	private ExpandableListView channelGroupList = null; // 列表
	/**
	 * A single instance whose notifyDataSetChanged is called after each child toggle, so the group
	 * headers redraw their selected counts.
	 */
	private GroupChannelAdapter groupChannelAdapter = new GroupChannelAdapter();

	/**
	 * Read once at construction from ChannelManager and never reloaded; both adapters index into
	 * it by group and child position.
	 */
	private List<ChannelGroupEntity> channelGroups = null; // 分组

	/**
	 * The task ids only need to be distinct, because doAsyncTask and doUpdateWindow both switch on
	 * them to pair each background step with its UI step.
	 */
	private final static int TASK_SUBMIT_PUB = 1; // 投稿到所选频道

	private final static int TASK_CHECK_DATA = 2; // 校验数据

	private final static int TASK_LOAD_RECORD = 100; // 获取投稿频道

	private final static int TASK_DELETE_RECORD = 200; // 删除投稿频道记录

	/**
	 * The delete task receives no arguments, so the record to delete is passed through this field
	 * and read in both doAsyncTask (its id) and doUpdateWindow (local removal).
	 */
	private PubRecord delRecord = null;

	public KChannelSelectFragment(UIFCommand command,
			UIFApplicationActivity activity) {
		super(command, activity); // 构造函数
		channelSelected = new ArrayList<ChannelEntity>();
		channelGroups = (List<ChannelGroupEntity>) ChannelManager.getInstance()
				.getAllChannelGroup().getData(); // 获取分组列表
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, // 得到view
			Bundle savedInstanceState) {
		// Only the data check starts here; all view wiring waits for its success in
		// doUpdateWindow.
		getAsyncTaskManager().execute(TASK_CHECK_DATA, "正在加载数据...", null, this); // 开启线程 校验数据
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
	}

	// for shared list show
	private class SharedListAdapter extends UIFListViewAdapter {
		public SharedListAdapter(LayoutInflater inf) {
			super(inf);
		}

		@Override // 分隔view的布局
		public int getSeperatorLayout() {
			return R.layout.seperator_row_view;
		}

		@Override // 渲染列表项View
		public ViewGroup inflate(Object item) {
			// Each row shows the record's limb, its channel title and a publish time, and hides
			// the read-time field.
			final PubRecord record = (PubRecord) item;
			ViewGroup group = (ViewGroup) inflater.inflate(
					R.layout.row_msgshare_shared_show1, null);
			group.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final Dialog dialog = new Dialog(getActivity(),
							R.style.MsgDialog);

					ViewGroup vg = (ViewGroup) getInflater().inflate(
							R.layout.dialog_function_detail_message, null);
					TextView name = (TextView) vg.findViewById(R.id.name);
					name.setText("删除");
					TextView messageDesc = (TextView) vg
							.findViewById(R.id.message);
					messageDesc.setText("确定删除投稿记录?");

					vg.findViewById(R.id.ok).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Must be assigned before execute, since the task reads the
									// field rather than its null argument.
									delRecord = record;

									getAsyncTaskManager().execute(
											TASK_DELETE_RECORD, "正在删除...", null,
											KChannelSelectFragment.this);
									dialog.dismiss();
								}
							});

					vg.findViewById(R.id.cancel).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

					dialog.setContentView(vg);
					dialog.show();
					return false;
				}
			});

			TextView name = (TextView) group
					.findViewById(R.id.row_msgshare_shared_name);
			name.setText(record.limb);

			TextView phone = (TextView) group
					.findViewById(R.id.row_msgshare_shared_phone);
			phone.setText(record.channel.title);
			group.findViewById(R.id.row_msgshare_shared_phone).setVisibility(
					View.VISIBLE);

			TextView shareTime = (TextView) group
					.findViewById(R.id.row_msgshare_shared_share_time);
			shareTime.setText("投稿时间 " + record.getCtimeShow());

			TextView readTime = (TextView) group
					.findViewById(R.id.row_msgshare_shared_read_time);
			readTime.setVisibility(View.GONE);

			return group;
		}
	}

	private class GroupChannelAdapter extends BaseExpandableListAdapter // 分组列表

	{

		@Override
		public int getGroupCount() {
			return channelGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return channelGroups.get(groupPosition).channels.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// getGroup and getChild return null because the row views read channelGroups directly
			// by position.
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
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
			// Ids are plain positions, so they are not stable across data changes.
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Counts selected channels whose group equals this group; e.g. a group of 5 channels
			// with 2 selected shows "2/5".
			int count = 0;
			for (int i = 0; i < channelSelected.size(); i++) {
				if (channelSelected.get(i).group.equals(channelGroups
						.get(groupPosition))) {
					count++;
				}
			}

			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msgshare_contact_group_show1, null);
			TextView name = (TextView) view.findViewById(R.id.row_msgshare_group_name);
			name.setText(channelGroups.get(groupPosition).title);

			TextView number = (TextView) view.findViewById(R.id.row_msgshare_group_item_count);
			number.setText(count + "/" + channelGroups.get(groupPosition).channels.size());
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call gets a new CheckBox that has no listener from
			// an earlier binding.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msgshare_contact_show1, null);
			TextView name = (TextView) view
					.findViewById(R.id.row_msgshare_contact_name);
			name.setText(channelGroups.get(groupPosition).channels
					.get(childPosition).title);

			view.findViewById(R.id.row_msgshare_contact_number).setVisibility(
					View.GONE);

			CheckBox check = (CheckBox) view
					.findViewById(R.id.row_msgshare_contact_check);
			final ChannelEntity channel = channelGroups.get(groupPosition).channels
					.get(childPosition);
			// The checked state is applied before the listener is attached, so rebinding a row
			// never adds the same channel to channelSelected twice.
			if (channelSelected.contains(channel)) {
				check.setChecked(true);
			}
			check.setVisibility(View.VISIBLE);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						channelSelected.add(channel);
					} else {
						// Removes the first equal entry; the contains check when binding keeps at
						// most one entry per channel.
						channelSelected.remove(channel);
					}
				}
			});

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		// data must be an Object[] with a MsgEntity at [0] and a List<PubRecord> at [1]. A null
		// entry is caught by TASK_CHECK_DATA.
		Object[] ob = (Object[]) data;
		msg = (MsgEntity) ob[0];
		records = (List<PubRecord>) ob[1];
	}

	/**
	 * ViewPager pages and indicator state; offset and bmpW are set by initIndicatorView and must
	 * be set before initViewPager.
	 */
	private ViewPager viewPager = null;
	private ImageView indicator = null;

	private List<View> views = new ArrayList<View>();

	private int offset = 0;
	/**
	 * Index of the last selected page; the page listener uses it as the start point of the
	 * indicator slide.
	 */
	private int currIndex = 0;
	private int bmpW = 0;

	private void initViewPager() { // ViewPager选择页
		views.add(LayoutInflater.from(getActivity()).inflate(
				R.layout.view_share_select, null));
		// The search bar on the selection page is hidden.
		views.get(0).findViewById(R.id.search_bar).setVisibility(View.GONE);

		views.add(LayoutInflater.from(getActivity()).inflate(
				R.layout.view_share_selected, null));

		viewPager = (ViewPager) findViewById(R.id.msgview_share_viewpager);
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			// one and two are fixed when the listener is created, which is why initIndicatorView
			// must run first; e.g. screen 720 px wide and bmpW 60 give offset 150, one 360 (half
			// the screen) and two 720.
			int one = offset * 2 + bmpW;
			int two = one * 2;

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// Slides the indicator from the previous page's position to the new one; setFillAfter
			// keeps it at the end point.
			public void onPageSelected(int arg0) {
				Animation animation = null;
				switch (arg0) {
				case 0:
					if (currIndex == 1) {
						animation = new TranslateAnimation(one, 0, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, 0, 0, 0);
					}
					break;
				case 1:
					if (currIndex == 0) {
						animation = new TranslateAnimation(0, one, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, one, 0, 0);
					}
					break;
				case 2:
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, two, 0, 0);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(one, two, 0, 0);
					}
					break;

				}
				// Updated before the animation starts so the next selection slides from this page.
				currIndex = arg0;
				animation.setFillAfter(true);
				animation.setDuration(300);
				indicator.startAnimation(animation);
			}

			public void onPageScrollStateChanged(int arg0) {

			}
		});
		viewPager.setCurrentItem(0);
	}

	private void initIndicatorView() { // 指示view
		indicator = (ImageView) findViewById(R.id.msgview_share_indicator);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_share_indicator);
		bmpW = bmp.getWidth();

		DisplayMetrics dm = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenW = dm.widthPixels;
		// Centers the indicator within half the screen, one half per page; e.g. 720 px and bmpW 60
		// give (360 - 60) / 2 = 150.
		offset = (screenW / 2 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		indicator.setImageMatrix(matrix);
	}

	private class MyPagerAdapter extends PagerAdapter {

		public int getCount() {
			return views.size();
		}

		/**
		 * instantiateItem returns the page view itself as its key, so identity comparison is
		 * enough.
		 */
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			((ViewPager) container).removeView(views.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {

			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

	}

	/**
	 * Scroll container and list host of the record list, looked up inside the pager pages and
	 * handed to MyListView.
	 */
	private ScrollView scrollViewS = null;

	private ViewGroup viewGroupS = null;

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch (taskId) {
		case TASK_DELETE_RECORD:
			// Deletes by the id of the record chosen in the dialog.
			data = ServerService.getInstance().deletePub(
					String.valueOf(delRecord.id));
			break;
		case TASK_CHECK_DATA:

			// Fails when setData gave a null message or null record list, so no view setup
			// happens.
			if (msg == null || records == null) {
				data = UIFErrorManager.createFailureServiceData(null);
				data.setMessage("数据错误");
			} else {
				data = UIFErrorManager.createSuccessServiceData();
			}
			break;
		case TASK_LOAD_RECORD:
			data = ServerService.getInstance().getPubRecords(
					String.valueOf(msg.id));
			break;
		case TASK_SUBMIT_PUB:

			ChannelEntity channel = null;
			// Publishes each selected channel not yet in records. E.g. A, B and C are selected and
			// records holds B: only A and C are published. data keeps the last result.
			for (int i = 0; i < channelSelected.size(); i++) {
				channel = channelSelected.get(i);
				boolean isPubed = false;
				for (int j = 0; j < records.size(); j++) {
					if (channel.id == records.get(j).channel.id) {
						isPubed = true;
						break;
					}
				}

				if (isPubed) {
					// alrdy pub ignore
				} else {
					data = ChannelManager.getInstance().createPub(msg.id,
							channel);
					if (!UIFErrorManager.isSuccess(data)) {
						// Leaves the channel loop, not the switch, so the remaining channels are
						// not attempted and the failed result is returned.
						break;
					}
				}
			}

			// Still null only when every selected channel was already published, which is reported
			// as a failure with its own message.
			if (data == null) {
				data = UIFErrorManager.createFailureServiceData(null);
				data.setMessage("已投稿到所选频道");
			}

			break;
		default:
			break;
		}
		// Null for any task id not handled above.
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch (taskId) {
		case TASK_DELETE_RECORD:
			if (UIFErrorManager.isSuccess(data)) {
				// The row and the record are removed locally without reloading records, so a later
				// submit to that channel is no longer skipped.
				sharedListView.removeData(delRecord);
				records.remove(delRecord);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_CHECK_DATA:
			if (UIFErrorManager.isSuccess(data)) {
				// Indicator first: the pager's page listener reads offset and bmpW when it is
				// built.
				initIndicatorView();
				initViewPager();

				findViewById(R.id.msgview_share_select_text)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(0);
							}
						});

				findViewById(R.id.msgview_share_selected_text)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(1);
							}
						});

				viewGroupS = (ViewGroup) viewPager
						.findViewById(R.id.msgshare_contact_history_list);
				scrollViewS = (ScrollView) viewPager
						.findViewById(R.id.msgshare_contact_history_scroll);
				sharedListView = new MyListView(scrollViewS, viewGroupS,
						new SharedListAdapter(getInflater()), getInflater(),
						false);
				// The record list starts from the records passed in setData.
				sharedListView.setDatas(records);

				channelGroupList = (ExpandableListView) viewPager
						.findViewById(R.id.msgshare_contact_group_list);

				channelGroupList
						.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

							@Override
							public boolean onChildClick(
									ExpandableListView parent, View v,
									int groupPosition, int childPosition,
									long id) {
								// Read-only channels only show a toast. Otherwise toggling the box
								// fires the checkbox listener, which updates channelSelected, and
								// the refresh redraws the group counts.
								if (channelGroups.get(groupPosition).channels
										.get(childPosition).isReadOnly) {
									Toast.makeText(getActivity(),
											"该频道禁止投稿", Toast.LENGTH_SHORT)
											.show();
								} else {
									CheckBox c = (CheckBox) v
											.findViewById(R.id.row_msgshare_contact_check);
									c.toggle();
									groupChannelAdapter.notifyDataSetChanged();
								}
								return false;
							}
						});

				channelGroupList.setAdapter(groupChannelAdapter);

				// 投稿按钮事件
				viewPager.findViewById(R.id.msgshare_send_btn)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Does nothing when no channel is selected.
								if (channelSelected.size() > 0) {

									getAsyncTaskManager().execute(
											TASK_SUBMIT_PUB, "正在投稿...",
											null, KChannelSelectFragment.this);
								}
							}
						});

			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_LOAD_RECORD:
			if (UIFErrorManager.isSuccess(data)) {
				// Replacing records with the server list means the next submit compares against
				// fresh data; page 1 shows the records.
				records = (List<PubRecord>) data.getData();
				sharedListView.setDatas(records);
				viewPager.setCurrentItem(1);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_SUBMIT_PUB:

			if (UIFErrorManager.isSuccess(data)) {

				// A successful submit chains into a record reload, whose handler refreshes the
				// list and switches pages.
				getAsyncTaskManager().execute(TASK_LOAD_RECORD, "正在加载数据...",
						null, this);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_channelselect;
	}
}
