/*
 * Shows one channel's publications in a pull-to-refresh list with a load-more footer row, and lets
 * the user open, save or delete a publication. Pulling down, or an empty list once the activity is
 * created, calls refreshData; tapping the footer calls loadMoreData. Each of these starts a thread
 * that asks ChannelManager for data and posts the result to handler, which updates channel.pubs
 * and the footer text. Tapping a pub sends the preview command and reports the click, while a long
 * press opens a dialog whose save and delete choices go through the activity's async task manager
 * and come back via doAsyncTask and doUpdateWindow. The pubs live in the ChannelEntity given to
 * the constructor, and the adapter, click handlers and handler all work on that list.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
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
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ChannelEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.PublicationEntity;
import com.melvalor.msg.listadapter.ChannelListAdapter;
import com.melvalor.msg.manager.ChannelManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class KChannelListPartFragment extends Fragment implements UIFAsyncTaskAction {

    private static final String      TAG                      = KChannelListPartFragment.class.getSimpleName();
    private UIFApplicationActivity   mActivity                = null;
    private PullToRefreshListView    mListView                = null;
    private ChannelListAdapter       mAdapter                 = null;

    /**
     * Codes put in Message.arg1 by the two fetch threads; handler switches on them to tell a
     * refresh result from a load-more result.
     */
    private static final int         MSG_REFRESH              = 100;
    private static final int         MSG_LOAD_MORE            = 200;
    /**
     * Task ids passed to the async task manager's execute together with this fragment, and
     * received back as _taskID in doAsyncTask and doUpdateWindow.
     */
    private static final int         TASK_SAVE_PUB            = 300;
    private static final int         TASK_DELETE_PUB          = 400;
    private DisplayImageOptions      options                  = null;

    private ChannelEntity			 channel;
    private View                     footer                   = null;
    /**
     * Full command name for the pub preview, built once in the constructor and sent with the
     * tapped pub to the command transfer manager.
     */
    private String                   mPubViewCommand          = null;

    /**
     * Guards that drop a repeated load-more or refresh while one is in flight: each is set before
     * its thread starts and cleared only in handler once the result arrives. They are separate, so
     * a refresh and a load-more can run at the same time and both write the footer text.
     */
    private boolean                  isLoadingMore            = false;
    private boolean                  isRefreshing             = false;

    /**
     * Channel id sent to ChannelManager on every fetch; the fetched pubs are kept in channel, not
     * here.
     */
    private int 					 channelId;

    //no argument constructor is necessary for fragment
    public KChannelListPartFragment() {

    }

    //constructor
    public KChannelListPartFragment(UIFApplicationActivity activity ,int id , ChannelEntity channel) {
        // Keeps the activity for its command, task and system managers, and the channel whose pubs
        // list is shown and changed in place by this fragment.
        Log.i(TAG, " KChannelListPartFragment()");
        mActivity = activity;
        channelId = id;
        this.channel = channel;
        mPubViewCommand = UIFCommand.getFullCommandName("main", "COMMAND_PUB_PREVIEW");
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_default_thumbnail)
                .showImageForEmptyUri(R.drawable.ic_default_thumbnail)
                .showImageOnFail(R.drawable.ic_default_thumbnail).cacheInMemory().cacheOnDisc()
                .displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, " onCreate");
        super.onCreate(savedInstanceState);
    }

    /*
     * The sequence of following onStart,onResume,onPause,onStop,onDestroy
     * follows the activity lifecycle
     */
    @Override
    public void onStart(){
        Log.i(TAG, " onStart");
        super.onStart();
    }

    @Override
    public void onResume(){
        Log.i(TAG, " onResume");
        super.onResume();
        // Redraws rows on return to the foreground so they match channel.pubs, which the handlers
        // here and the shared ChannelEntity may have changed meanwhile.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        Log.i(TAG, " onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause(){
        Log.i(TAG, " onPause");
        super.onPause();
    }

    @Override
    public void onStop(){
        Log.i(TAG, " onStop");
        super.onStop();
    }

    @Override
    public void onDestroy(){
        Log.i(TAG, " onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        Log.i(TAG, " onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach(){
        Log.i(TAG, " onDetach");
        super.onDetach();
    }

    /*
     * The UI of fragment is initialized and returned here. The framework
     * will attach the view to the parent automatically so that
     * "inflate with attachToRoot" is not needed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, " onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, as the framework attaches the returned view itself.
        View contentView = inflater.inflate(R.layout.view_channel_list, null);
        mAdapter = new ChannelListAdapter(getActivity(),channel);
        mListView = (PullToRefreshListView)contentView.findViewById(R.id.content_list);

        // The footer is the load-more row; tapping it calls loadMoreData, and refreshData and
        // handler write its tip text and progress bar.
        footer = inflater.inflate(R.layout.row_load_more_pub, null);
        // The footer is added before setAdapter because older ListView versions reject
        // addFooterView once an adapter is set.
        mListView.getRefreshableView().addFooterView(footer);
        mListView.getRefreshableView().setAdapter(mAdapter);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // Builds the "last refreshed" label from the current date and time in abbreviated
                // form, shown in the pull header during this refresh.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("上次刷新:" + label);
                // Do work to refresh the list here.
                refreshData();
            }
        });

        //add event listener
        mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // the footer sits after the header and all pubs
                if(position == channel.pubs.size()+1){
                    loadMoreData();
                }else{
                    // position - 1 skips the pull-to-refresh header: with 3 pubs, positions 1 to 3
                    // map to items 0 to 2 and position 4 is the footer.
                    final PublicationEntity pub = (PublicationEntity) mAdapter.getItem(position - 1);
                    mActivity.getCommandTransferManager().command(mPubViewCommand, pub);
                    // The click report runs on its own thread so the preview opens without waiting
                    // on the network call; its result is not checked.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ServerService.getInstance().clickPub(String.valueOf(pub.pubId));
                        }
                    }).start();
                }
            }
        });

        mListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw list position is passed through, and performLongClick subtracts 1 for
                // the header, the same as onItemClick does. The footer has no pub, so its long
                // press is left unconsumed; a pub's is consumed, so no item click follows it.
                if(position == channel.pubs.size()+1){
                    return false;
                }
                performLongClick(
                        position
                );
                return true;
            }
        });

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //update list if list is empty
        if (channel.pubs.isEmpty()) {
            refreshData();
        }
    }

    @Override
    public UIFServiceData doAsyncTask(Object[] _datas, int _taskID) {
        // Stays null for any task id not handled below, and that null is what doUpdateWindow
        // receives.
        UIFServiceData result = null;
        switch (_taskID) {
            case TASK_SAVE_PUB: {
                PublicationEntity pub = (PublicationEntity) _datas[0];
                // Converts the pub on the server into a message, passing the pub's id and title
                // and 0 as the third argument.
                result = ServerService.getInstance().turnPubToMsg(pub.id,pub.title,0);
                if(UIFErrorManager.isSuccess(result)){
                    // 保存成功, 需要额外进行一些操作, 将Pub转换成Message
                    MsgGroupEntity defaultGroup = MsgManager.getInstance().getDefaultGroup();
                    MsgEntity message = (MsgEntity)result.getData();
                    defaultGroup.addNewMsg(message);
                    List<MsgEntity> allMsgs = (List<MsgEntity>)MsgManager.getInstance().getAllMsgs().getData();
                    // Index 0 puts the new message first in the all-messages list.
                    allMsgs.add(0,message);
                }
            }
            break;
            case TASK_DELETE_PUB: {
                PublicationEntity pub = (PublicationEntity) _datas[0];
                // The delete result goes back unchanged to doUpdateWindow, which toasts it and
                // redraws the list.
                result = ChannelManager.getInstance().deletePub(pub);
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public void doUpdateWindow(UIFServiceData _result, int _taskID) {
        switch (_taskID) {
            case TASK_SAVE_PUB: {
                // The toast uses the application context, and on failure shows the service's own
                // message text.
                if (UIFErrorManager.isSuccess(_result)) {
                    Toast.makeText(getActivity().getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), _result.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case TASK_DELETE_PUB:{
                if (UIFErrorManager.isSuccess(_result)) {
                    Toast.makeText(getActivity().getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
                    // Redraws so the list matches channel.pubs after ChannelManager's delete.
                    mAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), _result.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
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
     * field private inner class to contain the cache data
     */
    static class ViewHolder {
        public TextView title;
        public TextView master;
        public TextView time;
        public TextView comment;
        public ImageView img;
    }

    /**
     * field inner class for the adaptor for list
     */
    private class MyAdapter extends BaseAdapter {
        /**
         * Appends the new pubs to the end of channel.pubs in place and redraws; a null list leaves
         * both untouched.
         */
        public void appendToList(List<PublicationEntity> lists){
            if(lists != null){
                channel.pubs.addAll(lists);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return channel.pubs.size();
        }

        @Override
        public Object getItem(int position) {
            return channel.pubs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, so ids follow list order rather than pub identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means no recycled row: inflate one and cache its views; otherwise
            // reuse the holder stored in its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.row_share_show1, null);
                viewHolder.title = (TextView)convertView.findViewById(R.id.row_share_name);
                viewHolder.master = (TextView)convertView.findViewById(R.id.row_share_master);
                viewHolder.time = (TextView)convertView.findViewById(R.id.row_share_time);
                viewHolder.comment = (TextView)convertView.findViewById(R.id.comment_count);
                viewHolder.img = (ImageView)convertView.findViewById(R.id.row_share_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.title.setText(channel.pubs.get(position).title);
            viewHolder.master.setText(Utility.getUserShownName(channel.pubs.get(position).master));
            viewHolder.time.setText(channel.pubs.get(position).getCtimeShow());
            viewHolder.comment.setVisibility(View.VISIBLE);
            viewHolder.comment.setText("  " + channel.pubs.get(position).commentCount);
            String imgUrl = channel.pubs.get(position).thumbnail.url;
            if(channel.pubs.get(position).title.equals("另个测试")){
                Log.i("SSSSSSSS", String.valueOf(channel.pubs.get(position).thumbnail.id));
                Log.i("SSSSSSSS", String.valueOf(channel.pubs.get(position).thumbnail.url));
            }
            // Rows with no thumbnail url hide the image view; with a url, ImageLoader fetches the
            // image and sets it on the view.
            if (imgUrl != null) {
                ImageLoader.getInstance()
                        .displayImage(imgUrl, viewHolder.img);
            } else {
                viewHolder.img.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    /**
	 * 长按点击操作, 收藏, 取消投稿, 删除点击.
	 * @param index
	 */ 
    private void performLongClick(final int index){
		// index is the raw list position, so 1 is taken off for the header, as in onItemClick.
		final PublicationEntity pub = (PublicationEntity) mAdapter.getItem(index - 1);
		final Dialog dialog = new Dialog(getActivity(),R.style.MsgDialog);
		final ViewGroup dialogView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.dialog_article_function, null);
		((TextView)dialogView.findViewById(R.id.name)).setText(pub.title);
		((TextView)dialogView.findViewById(R.id.edit)).setText("加入收藏");
		((TextView)dialogView.findViewById(R.id.delete)).setText("取消投稿");
		// The delete choice stays visible only when the current user is the pub's master or the
		// app master; for anyone else it is hidden.
		if(!mActivity.getSystemManager().getUser().m_userName.equals(pub.master.m_userName) &&
				!mActivity.getSystemManager().getUser().m_userName.equals(ChannelManager.getInstance()
			    		  .getAppMaster().m_userName)){
			dialogView.findViewById(R.id.delete).setVisibility(View.GONE);
		} 

		((TextView)dialogView.findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the save with a progress text and this fragment as the action, then
				// closes the menu without waiting for the result.
				mActivity.getAsyncTaskManager().execute(TASK_SAVE_PUB, "正在保存...", new Object[]{pub},KChannelListPartFragment.this);
				dialog.dismiss();
			}
		});

		((TextView)dialogView.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The menu is closed first, so only the confirmation dialog is on screen.
				if(dialog.isShowing()){
					dialog.cancel();
					dialog.dismiss();
				}
				final Dialog detailDialog = new Dialog(getActivity(),R.style.MsgDialog);
				final ViewGroup detailView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.dialog_function_detail_message, null);
				((TextView)detailView.findViewById(R.id.name)).setText("删除投稿");
				((TextView)detailView.findViewById(R.id.message)).setText("确定删除"+"\""+pub.title+"\""+"?");

				((TextView)detailView.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Deletion runs only after the user confirms; the confirmation dialog
						// closes right after the task starts.
						mActivity.getAsyncTaskManager()
						.execute(TASK_DELETE_PUB, "正在删除...", new Object[] { pub }, KChannelListPartFragment.this);
						detailDialog.dismiss();
					}
				});

				((TextView)detailView.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						detailDialog.dismiss();
					}
				});

				// A new confirmation dialog is built on each delete tap, holding this pub as its
				// target.
				detailDialog.setContentView(detailView);
				detailDialog.show();
			}
		});

		dialog.setContentView(dialogView);
		dialog.show();
	}
    /**
     * [loadMoreData method] to load more pub in the list
     */
    private void loadMoreData(){
        // A tap during a running load-more is ignored; the flag is cleared in handler's
        // MSG_LOAD_MORE branch.
        if(!isLoadingMore){
            isLoadingMore = true;
            ((TextView)footer.findViewById(R.id.load_tip)).setText("正在加载...");
            footer.findViewById(R.id.load_progressBar).setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The load-more request sends the update time of the last shown pub, or "0"
                    // when the list is empty, and the server returns what follows it.
                    String lastTime = "0";
                    if(!channel.pubs.isEmpty()){
                        lastTime = channel.pubs.get(channel.pubs.size()-1).getUtime();
                    }
                    UIFServiceData result = ChannelManager.getInstance().getMoreChannelContentList(channelId, lastTime);
                    Message msg = new Message();
                    msg.arg1 = MSG_LOAD_MORE;
                    msg.obj = result;
                    // Results are posted to handler rather than applied here, so the list, adapter
                    // and footer are changed only on the handler's thread.
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * [refreshData method] to refresh pub list
     */
    private void refreshData(){
        // A pull during a running refresh does not start a second fetch; the flag is cleared in
        // handler's MSG_REFRESH branch.
        if(!isRefreshing){
            isRefreshing = true;
            ((TextView)footer.findViewById(R.id.load_tip)).setText("正在刷新...");
            footer.findViewById(R.id.load_progressBar).setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fetches the newest pubs for this channel, with no cursor, unlike
                    // loadMoreData.
                    UIFServiceData result = ChannelManager.getInstance().getNewChannelContentList(channelId);
                    // The list is replaced in the handler, on the UI thread, and only on success, so
                    // a failed refresh keeps showing the old pubs and just toasts the error.
                    Message msg = new Message();
                    msg.arg1 = MSG_REFRESH;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        }

    }

    /**
     * [handler definition] define the handle action for Message
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Built with the no-argument constructor, this Handler runs on the looper of the
            // thread that created the fragment; each message carries the service result in obj.
            UIFServiceData result = (UIFServiceData) msg.obj;
            switch (msg.arg1) {
                case MSG_REFRESH:
                    if(UIFErrorManager.isSuccess(result)){
                        // Swaps in the fetched list as channel.pubs rather than merging, so pubs
                        // appended by load-more are dropped on refresh.
                        channel.pubs = (List<PublicationEntity>)result.getData();
                        mAdapter.notifyDataSetChanged();
                    }else{
                        Toast.makeText(mActivity.getApplication(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // onRefreshComplete runs on success and failure alike, so the pull header
                    // always stops spinning.
                    mListView.onRefreshComplete();
                    isRefreshing = false;
                    ((TextView)footer.findViewById(R.id.load_tip)).setText("加载更多");
                    footer.findViewById(R.id.load_progressBar).setVisibility(View.GONE);
                    break;
                case MSG_LOAD_MORE:
                    if(UIFErrorManager.isSuccess(result)){
                        // appendToList adds the page after the existing pubs, so the footer moves
                        // down by the page size.
                        mAdapter.appendToList((List<PublicationEntity>)result.getData());
                        // An empty page means nothing follows the last pub, and the user is told
                        // there is no more data.
                        if(((List<PublicationEntity>)result.getData()).isEmpty()){
                            Toast.makeText(mActivity.getApplicationContext(), "无更多数据", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(mActivity.getApplicationContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    ((TextView)footer.findViewById(R.id.load_tip)).setText("加载更多");
                    footer.findViewById(R.id.load_progressBar).setVisibility(View.GONE);
                    // Cleared after the footer is reset, so the next footer tap can start a new
                    // load-more.
                    isLoadingMore = false;
                    break;
                default:
                    break;
            }
        }
    };



}
