/*
 * Shows one channel group as a tabbed pager: each channel of the group becomes a
 * KChannelListPartFragment page, labelled with its title through a TabPageIndicator. The group
 * arrives through setData or restoreData and must be set before onCreate, because the page adapter
 * is built from it there. For each channel it also builds a pull-to-refresh list whose rows come
 * from the shared curPubs list. Refresh, the footer's load more, item click and long press all
 * fetch or act on curPubs, with fetches on worker threads and results posted back to the UI thread
 * through Handlers or the async task callbacks. The selected tab index is kept in the "vp"
 * preferences across stop and restart, and is reset to 0 on destroy.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.ChannelGroupEntity;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.manager.EventListener;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ServerService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the TASK_LOAD_PUB and TASK_SAVE_PUB work in doAsyncTask and shows the outcome in
 * doUpdateWindow, and listens to EventManager to drive the menu badge.
 */
public class KChannelListFragment extends UIFBodyFragment
		implements UIFAsyncTaskAction, EventListener {
	/**
	 * Group whose channels define the tabs; index i of cGroup.channels matches page i and entry i
	 * of channelViews, channelListViews and adapters.
	 */
	private ChannelGroupEntity cGroup = null;
	/**
	 * Per-channel list views, their PullToRefreshListViews and adapters, filled in parallel by the
	 * loop in onActivityCreated.
	 */
	private List<View> channelViews = new ArrayList<View>();

	private List<PullToRefreshListView> channelListViews = new ArrayList<PullToRefreshListView>();

	private List<ChannelListAdapter> adapters = new ArrayList<ChannelListAdapter>();

	private ListView lvChannel = null;

	private TabPageIndicator viewPagerIndicator = null;

	private ViewPager channelViewPager = null;
	private MyPageAdapter myPageAdapter = null;

	private SlidingMenu sm = null;

	private ChannelEntity curChannel = null;
	/**
	 * Publications shown by every ChannelListAdapter; pull-to-refresh and TASK_LOAD_PUB replace
	 * this reference, while load more appends to it in place.
	 */
	private List<PublicationEntity> curPubs = null;

	private ChannelListAdapter curAdapter = null;

	private String mPubViewCommand = null;
	private String mNewMsgCommand = null;

	private boolean hasFooter = false;

	/**
	 * Selected tab, updated by onPageSelected, written to preferences in myOnStop and read back in
	 * myOnCreateView or restoreData; the new-message button uses it to pick curChannel.
	 */
	private int curViewPagerIndex = 0;

	/**
	 * Set once the per-channel lists are built, so a later onActivityCreated on a recreated view
	 * does not add duplicate views, footers and adapters.
	 */
	private boolean initFlag = false;

	/**
	 * Task ids passed to the async task manager and switched on in doAsyncTask and doUpdateWindow.
	 */
	private static final int TASK_LOAD_PUB = 100;
	private static final int TASK_SAVE_PUB = 200;

	DisplayImageOptions options = null;

	/**
	 * Resolves the preview and new-message command names against the current package and prepares
	 * the image options shared by every row thumbnail.
	 */
	public KChannelListFragment(UIFCommand command,
			UIFApplicationActivity activityObj) {
		super(command, activityObj);
		curPubs = new ArrayList<PublicationEntity>();
		mPubViewCommand = UIFCommand.getFullCommandName(getCurrentPackage(),
				"COMMAND_PUB_PREVIEW");
		mNewMsgCommand = UIFCommand.getFullCommandName(getCurrentPackage(),
				"COMMAND_NEW_MSG");

		// The default thumbnail is shown while loading, for an empty URI and on failure; images
		// are cached in memory and on disk and drawn with a corner radius of 0.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default_thumbnail)
				.showImageForEmptyUri(R.drawable.ic_default_thumbnail)
				.showImageOnFail(R.drawable.ic_default_thumbnail)
				.cacheInMemory().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(0)).build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs cGroup already set, since MyPageAdapter builds one page per entry of
		// cGroup.channels in its constructor.
		myPageAdapter = new MyPageAdapter(getActivity()
				.getSupportFragmentManager());
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assumes the host activity is MainActivity1; any other host makes this cast throw
		// ClassCastException.
		MainActivity1 activity1 = (MainActivity1) getActivity();
		sm = activity1.getSlidingMenu();
		sm.setSlidingEnabled(true);
		// A stored index of 0 is skipped, so a value already set by restoreData is kept; any other
		// stored index replaces it.
		SharedPreferences vp = getActivity().getSharedPreferences("vp", Context.MODE_PRIVATE);
		if (vp.getInt("index", 0) != 0)
			curViewPagerIndex = vp.getInt("index", 0);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The menu button toggles the sliding menu only while sliding is enabled.
		findViewById(R.id.sliding_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (sm.isSlidingEnabled()) {
							sm.toggle();
						}
					}
				});
		findViewById(R.id.topbar_new_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Uses the tab last reported by onPageSelected, so the new message is
						// composed for that channel.
						curChannel = cGroup.channels.get(curViewPagerIndex);
						getCommandTransferManager().command(mNewMsgCommand,
								curChannel);
					}
				});

		((TextView) findViewById(R.id.top_title)).setText(cGroup.title);
		channelViewPager = (ViewPager) findViewById(R.id.channel_viewpager);
		viewPagerIndicator = (TabPageIndicator) findViewById(R.id.viewpager_indicator);

		/**
		 * 初始化之后逻辑处理
		 */
		if (!initFlag) {
			// Builds one list view, footer and adapter per channel in channel order, so index i
			// lines up across all three lists and the pager.
			for (int i = 0; i < cGroup.channels.size(); i++) {
				// 初始化ListView
				View v = getInflater()
						.inflate(R.layout.view_channel_list, null);
				channelViews.add(v);
				channelListViews.add((PullToRefreshListView) v
						.findViewById(R.id.content_list));
				adapters.add(new ChannelListAdapter(curPubs));
				// footer
				View footer = getInflater().inflate(R.layout.row_load_more_pub,
						null);
				// Older ListView versions accept a footer only if it is added before setAdapter,
				// so this must stay ahead of the setAdapter call.
				channelListViews.get(i).getRefreshableView()
						.addFooterView(footer);
				hasFooter = true;
				channelListViews.get(i).setAdapter(adapters.get(i));

				channelListViews.get(i).setOnItemClickListener(
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, final int position, long id) {
								final int index = channelViewPager
										.getCurrentItem();
								// Position 0 is the list's header row, so publications sit at
								// positions 1 to size and the footer at size + 1; with 3
								// publications the footer is position 4 and a tap on position 2
								// opens curPubs[1].
								if (position == curPubs.size() + 1) {
									// 加载更多数据列表刷新
									curChannel = cGroup.channels.get(index);
									Toast.makeText(
											getActivity()
													.getApplicationContext(),
											"正在加载更多...", Toast.LENGTH_SHORT)
											.show();

									// This Handler is created on the UI thread inside the click
									// callback, so handleMessage runs there too. The worker thread
									// only fetches; the lists are changed and notifyDataSetChanged
									// runs in the handler.
									final Handler handler = new Handler() {
										@SuppressWarnings("unchecked")
										@Override
										public void handleMessage(Message msg) {
											super.handleMessage(msg);
											UIFServiceData data = (UIFServiceData) msg.obj;
											if (UIFErrorManager
													.isSuccess(data)) {
												if (curPubs.isEmpty()) {
													curChannel.pubs = new ArrayList<PublicationEntity>();
													curChannel.pubs = (List<PublicationEntity>) data
															.getData();
												}
												// Appends the batch in place, so the adapter, which
												// reads curPubs, shows the old and new rows
												// together.
												curPubs.addAll((List<PublicationEntity>) data
														.getData());
												adapters.get(index)
														.notifyDataSetChanged();
											}
										}
									};
									new Thread(new Runnable() {

										@SuppressWarnings("unchecked")
										@Override
										public void run() {
											UIFServiceData data;
											Message msg = new Message();
											// A non-empty list loads the next batch, using the
											// last item's getCtimeShow() string as the cursor. An
											// empty list instead fetches the channel's first batch,
											// and the handler seeds curChannel.pubs with it as well.
											if (!curPubs.isEmpty()) {
												String time = curPubs.get(
														curPubs.size() - 1)
														.getCtimeShow();
												data = ChannelManager
														.getInstance()
														.getMoreChannelContentList(
																curChannel.id,
																time);
												msg.obj = data;
											} else {
												data = ChannelManager
														.getInstance()
														.getNewChannelContentList(
																curChannel.id);
												msg.obj = data;
											}
											handler.sendMessage(msg);
										}
									}).start();

								} else {
									// 更新查看次数
									final PublicationEntity pub = curPubs
											.get(position - 1);
									// Opens the preview for the tapped publication first; the
									// click count is then sent on its own thread so the UI thread
									// does not wait for clickPub.
									getCommandTransferManager().command(
											mPubViewCommand, pub);
									new Thread(new Runnable() {

										@Override
										public void run() {
											ServerService.getInstance()
													.clickPub(
															String.valueOf(pub.pubId));
										}
									}).start();
								}
							}
						});
				channelListViews.get(i).getRefreshableView()
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								// The footer row is excluded so performLongClick never maps it to
								// a publication. A publication's long press is consumed, so no item
								// click follows it; the footer's is left unconsumed.
								if (position != curPubs.size() + 1) {

									performLongClick(position);
									return true;
								}
								return false;
							}
						});
				channelListViews.get(i).setOnRefreshListener(
						new PullToRefreshBase.OnRefreshListener<ListView>() {

							@Override
							public void onRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// Labels the pull header with the current date and time in
								// abbreviated form.
								String label = DateUtils.formatDateTime(
										getActivity(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel("上次刷新:" + label);
								// Captured before the worker starts, so the worker fetches the tab
								// that was shown when the pull began.
								curChannel = cGroup.channels.get(channelViewPager
										.getCurrentItem());

								final Handler handler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										super.handleMessage(msg);

										UIFServiceData data = (UIFServiceData) msg.obj;
										int index = channelViewPager
												.getCurrentItem();

										if (UIFErrorManager.isSuccess(data)) {
											adapters.get(
													channelViewPager
															.getCurrentItem())
													.notifyDataSetChanged();
										} else {
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													data.getMessage(),
													Toast.LENGTH_SHORT).show();
										}
										channelListViews.get(
												channelViewPager
														.getCurrentItem())
												.onRefreshComplete();
									}
								};

								new Thread(new Runnable() {

									@SuppressWarnings("unchecked")
									@Override
									public void run() {
										UIFServiceData data = ChannelManager.getInstance()
												.getNewChannelContentList(
														curChannel.id);
										// On success the worker swaps both the channel's pubs and
										// curPubs for the fetched list; the handler then only
										// notifies the current page's adapter, or toasts the
										// error, and ends the refresh animation in either case.
										if (UIFErrorManager.isSuccess(data)) {
											curChannel.pubs = new ArrayList<PublicationEntity>();
											curChannel.pubs = (List<PublicationEntity>) data
													.getData();
											curPubs = (List<PublicationEntity>) data
													.getData();
										}
										Message msg = new Message();
										msg.obj = data;
										handler.sendMessage(msg);
									}
								}).start();

							}
						});
				channelListViews.get(i).setOnLastItemVisibleListener(
						new PullToRefreshBase.OnLastItemVisibleListener() {

							@Override
							public void onLastItemVisible() {
							}
						});
			}
			// Guards the loop above so it runs once per fragment instance.
			initFlag = true;
		}
		// Set on every onActivityCreated, since a recreated view holds a new ViewPager.
		channelViewPager.setAdapter(myPageAdapter);

		// The indicator forwards page changes to its own listener, so the tab-change handling is
		// registered on the indicator rather than on the pager.
		viewPagerIndicator.setViewPager(channelViewPager);
		viewPagerIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						curViewPagerIndex = position;
						// first page: menu can be swiped open from anywhere; other pages: only from the margin
						switch (position) {
						case 0:
							sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
							break;

						default:
							sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
							break;
						}
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_channellist;
	}

	@Override
	protected void myOnStart() {
		super.myOnStart();
		// Registers for events while started, and shows the badge at once if events are already
		// pending; the listener stays registered until myOnDestroy.
		EventManager.getInstance().addEventListener(this);
		if (EventManager.getInstance().getEventNumber() > 0) {
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void myOnStop() {
		super.myOnStop();

		// Remembers the tab so myOnCreateView can return to it when the fragment's view is created
		// again.
		SharedPreferences vp = getActivity().getSharedPreferences("vp", Context.MODE_PRIVATE);
		vp.edit().putInt("index", curViewPagerIndex).commit();
	}

	@Override
	protected void myOnDestroy() {
		super.myOnDestroy();
		EventManager.getInstance().removeEventListener(this);
		// Resetting to 0 means a destroyed fragment opens on the first tab next time.
		SharedPreferences vp = getActivity().getSharedPreferences("vp", Context.MODE_PRIVATE);
		vp.edit().putInt("index", 0).commit();
	}

	private void initFirstPageData() {
		// Loads the selected channel's newest publications through TASK_LOAD_PUB; the result lands
		// in curPubs and the current page's adapter is notified in doUpdateWindow.
		curChannel = cGroup.channels.get(curViewPagerIndex);
		getAsyncTaskManager().execute(TASK_LOAD_PUB, "正在加载数据...", null, this);
	}

	@Override
	public void setData(String dataKey, Object data) {
		super.setData(dataKey, data);
		// Any other data falls back to the first group from ChannelManager; an empty group list
		// makes get(0) throw IndexOutOfBoundsException.
		if (data instanceof ChannelGroupEntity) {
			cGroup = (ChannelGroupEntity) data;
		} else {
			cGroup = ((List<ChannelGroupEntity>) ChannelManager
					.getInstance().getAllChannelGroup().getData()).get(0);
		}
	}

	@Override
	public List saveData() {
		// Order matters: restoreData reads the group at index 0 and the tab index at index 1.
		List out = new ArrayList();
		out.add(cGroup);
		out.add(curViewPagerIndex);
		return out;
	}

	@Override
	public void restoreData(List dataList) {
		// A null or empty list leaves the current group and tab untouched.
		if (dataList != null && dataList.size() > 0) {
			cGroup = (ChannelGroupEntity) dataList.get(0);
			curViewPagerIndex = (Integer) dataList.get(1);
		}
	}

	private void performLongClick(final int position) {
		// Builds a two-action dialog for the row at list position position, which is
		// curPubs[position - 1]: the first action (详细信息) shows details, the second (加入收藏) saves
		// the publication as a message.
		final Dialog dialog = new Dialog(getActivity(), R.style.MsgDialog);
		final ViewGroup v = (ViewGroup) getInflater().inflate(
				R.layout.dialog_article_function, null);
		((TextView) v.findViewById(R.id.name))
				.setText(curPubs.get(position - 1).title);
		((TextView) v.findViewById(R.id.edit)).setText("详细信息");
		((TextView) v.findViewById(R.id.edit))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The action dialog is closed before the detail dialog opens; the detail
						// dialog lists title, creation time and update time, and both of its
						// buttons just dismiss it.
						dialog.dismiss();
						final PublicationEntity pub = curPubs
								.get(position - 1);
						final Dialog d = new Dialog(getActivity(),
								R.style.MsgDialog);
						ViewGroup vg = (ViewGroup) getInflater().inflate(
								R.layout.dialog_function_detail_message, null);
						((TextView) vg.findViewById(R.id.message))
								.setText("标题:" + pub.title + "\n创建时间:"
										+ pub.getCtimeShow() + "\n更新时间:"
										+ pub.getUtime());
						((TextView) vg.findViewById(R.id.name)).setText("详细信息");
						vg.findViewById(R.id.ok).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});
						vg.findViewById(R.id.cancel).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										d.dismiss();
									}
								});
						d.setContentView(vg);
						d.show();
					}
				});
		((TextView) v.findViewById(R.id.delete)).setText("加入收藏");
		((TextView) v.findViewById(R.id.delete))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (dialog.isShowing()) {
							dialog.cancel();
							dialog.dismiss();
						}
						// Saves through TASK_SAVE_PUB; doAsyncTask copies the title, content and
						// thumbnail id into a new message in the default group.
						getAsyncTaskManager().execute(
								TASK_SAVE_PUB,
								"正在保存...",
								new Object[] { curPubs.get(position - 1) },
								KChannelListFragment.this);
					}
				});

		dialog.setContentView(v);
		dialog.show();
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] param, int index) {
		UIFServiceData data = null;

		// Runs the work for the given task id; an unknown id returns null.
		switch (index) {
		case TASK_LOAD_PUB:
			data = ChannelManager.getInstance().getNewChannelContentList(
					curChannel.id);
			// Same result handling as pull-to-refresh: the fetched list becomes both
			// curChannel.pubs and curPubs.
			if (UIFErrorManager.isSuccess(data)) {
				curChannel.pubs = new ArrayList<PublicationEntity>();
				curChannel.pubs = (List<PublicationEntity>) data.getData();
				curPubs = (List<PublicationEntity>) data.getData();
			}
			break;
		case TASK_SAVE_PUB:
			PublicationEntity pub = (PublicationEntity) param[0];
			data = MsgManager.getInstance().newMsg(
					MsgManager.getInstance().getDefaultGroup(), pub.title,
					pub.content, String.valueOf(pub.thumbnail.id));
			break;
		default:
			break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int index) {
		switch (index) {
		case TASK_LOAD_PUB:
			if (UIFErrorManager.isSuccess(data)) {
				adapters.get(channelViewPager.getCurrentItem())
						.notifyDataSetChanged();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		case TASK_SAVE_PUB:
			if (UIFErrorManager.isSuccess(data)) {
				Toast.makeText(getActivity().getApplicationContext(), "保存成功",
						Toast.LENGTH_SHORT).show();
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

	/**
	 * Row adapter for a channel list; getCount and getView read the fragment's curPubs, so every
	 * adapter reflects the same shared list, and getItem returns null.
	 */
	private class ChannelListAdapter extends BaseAdapter {

		private List<PublicationEntity> pubs = null;

		public ChannelListAdapter() {
			pubs = new ArrayList<PublicationEntity>();
		}

		public ChannelListAdapter(List<PublicationEntity> pubs) {
			this.pubs = pubs;
		}

		@Override
		public int getCount() {
			return curPubs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on each call and fills it with the title, the author's first
			// name, the creation time and the comment count.
			View view = getInflater().inflate(R.layout.row_share_show1, null);
			TextView name = (TextView) view.findViewById(R.id.row_share_name);
			name.setText(curPubs.get(position).title);
			TextView master = (TextView) view
					.findViewById(R.id.row_share_master);
			master.setText(curPubs.get(position).master.m_firstName);
			TextView tvTime = (TextView) view.findViewById(R.id.row_share_time);
			tvTime.setText(curPubs.get(position).getCtimeShow());
			view.findViewById(R.id.comment_count).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.comment_count)).setText("  "
					+ curPubs.get(position).commentCount);
			String url = curPubs.get(position).thumbnail.url;
			// Rows without a thumbnail URL hide the image view; other rows load the image through
			// ImageLoader with the shared options.
			if (url != null) {
				ImageLoader.getInstance().displayImage(url,
						(ImageView) view.findViewById(R.id.row_share_img),
						options);
			} else {
				view.findViewById(R.id.row_share_img).setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Holds one KChannelListPartFragment per channel, created once in the constructor and kept for
	 * the adapter's lifetime; the pages live in this fragment's child fragment manager.
	 */
	private class MyPageAdapter extends FragmentStatePagerAdapter {

		private List<KChannelListPartFragment> mFragments = null;

		public MyPageAdapter(FragmentManager fm) {
			super(getChildFragmentManager());
			mFragments = new ArrayList<KChannelListPartFragment>(
					cGroup.channels.size());
			for (int i = 0; i < cGroup.channels.size(); i++) {
				mFragments.add(new KChannelListPartFragment(getActivityObj(),
						cGroup.channels.get(i).id, cGroup.channels.get(i)));
			}
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return cGroup.channels.get(position).title;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

	}

	/**
	 * Pager adapter over the prebuilt channelViews that hands back the same View object for a page
	 * each time it is shown.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return channelViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(channelViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A View can have only one parent, so it is detached from any previous container
			// before it is added again.
			if (channelViews.get(position).getParent() == null) {
				container.addView(channelViews.get(position), 0);
			} else {
				((ViewGroup) channelViews.get(position).getParent())
						.removeView(channelViews.get(position));
				container.addView(channelViews.get(position), 0);
			}
			return channelViews.get(position);
		}

	}

	@Override
	public void handleEvent() {
		if (EventManager.getInstance().getEventNumber() > 0) {
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sliding_btn_tip).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the group set through setData or restoreData, or null before either has run.
	 */
	public ChannelGroupEntity getChannelGroup() {
		return cGroup;
	}

}
