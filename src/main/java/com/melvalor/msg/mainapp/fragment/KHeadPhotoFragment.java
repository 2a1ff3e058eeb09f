/*
 * Shows the system head photos in a grid and lets the user pick one as their profile head.
 * onActivityCreated starts a load task: doAsyncTask fetches the list through UserManager, and
 * doUpdateWindow, on success, stores it in heads and attaches HeadAdapter and a click listener. A
 * click records curHead and starts an update task with the chosen id. When that succeeds, the
 * profile held by UserManager gets curHead, the main activity refreshes its personal info and the
 * screen goes back. Both task kinds share the two callbacks, told apart by taskId, and any failure
 * shows the service message as a toast.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.HeadImgEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.UserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KHeadPhotoFragment extends UIFBodyFragment implements UIFAsyncTaskAction{
	/**
	 * Task ids passed to execute and handed back to doAsyncTask and doUpdateWindow, which switch
	 * on them to pick the work and the result handling.
	 */
	private static final int TASK_LOAD_ALL_PHOTO = 100;
	private static final int TASK_UPDATE_PHOTO = 200;
	
	/**
	 * Null until the load task succeeds; HeadAdapter and the click listener read it, and both are
	 * installed only after it is set.
	 */
	private List<HeadImgEntity> heads = null;
	
	private GridView gridView = null;
	
	/**
	 * Set on each grid click before the update task starts, and read when that task succeeds, so
	 * the profile gets the entity the user picked.
	 */
	private HeadImgEntity curHead;
	
	private DisplayImageOptions options;
	
	public KHeadPhotoFragment(UIFCommand command,UIFApplicationActivity activity) {
		super(command,activity);
		// Built once here and reused by HeadAdapter for every grid cell.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_head_tmp)          //设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.ic_head_tmp)  //设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.ic_head_tmp)       //设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory()                        //设置下载的图片是否缓存在内存中
		.cacheOnDisc()                          //设置下载的图片是否缓存在SD卡中
		.displayer(new RoundedBitmapDisplayer(20))  //设置成圆角图片
		.build();                                   //创建配置过得DisplayImageOption对象
	}
	
	/**
	 * Turns off the sliding menu's swipe while this screen is shown; the cast requires the host
	 * activity to be MainActivity1.
	 */
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity1)getActivity()).getSlidingMenu().setSlidingEnabled(false);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
		// The load needs no input, so no data array is passed.
		getAsyncTaskManager().execute(TASK_LOAD_ALL_PHOTO,"正在加载头像...", null, this);
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas,int taskId) {
		UIFServiceData data = null;
		switch (taskId) {
			case TASK_LOAD_ALL_PHOTO:
				data = UserManager.getInstance().getSysHeadPhoto();
				break;
			case TASK_UPDATE_PHOTO:
				// datas[0] is the map built in the click handler, holding only the "head" key.
				data = UserManager.getInstance().updateUserProfile((Map<String, String>)datas[0]); 
				break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data,int taskId) {
		switch (taskId) {
		case TASK_LOAD_ALL_PHOTO:
			if(UIFErrorManager.isSuccess(data)){
				heads = (List<HeadImgEntity>)data.getData();
				gridView = (GridView)findViewById(R.id.head_grid);
				gridView.setAdapter(new HeadAdapter());
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// For example, tapping position 3 whose entity has id 12 stores that
						// entity in curHead and sends {"head": "12"} to updateUserProfile.
						curHead = heads.get(position);
						int headId = heads.get(position).id;
						Map<String, String> head = new HashMap<String,String>();
						head.put("head", String.valueOf(headId));
						getAsyncTaskManager().execute(TASK_UPDATE_PHOTO,"正在设置头像...", new Object[]{head}, KHeadPhotoFragment.this);
					}
				});
			}else{
				this.ToastOnScreen(data.getMessage());
			}
			break;
		case TASK_UPDATE_PHOTO:
			if(UIFErrorManager.isSuccess(data)){
				this.ToastOnScreen("更新头像成功");
				// Puts the picked entity into the profile held by UserManager, so it already
				// carries the chosen head when initPersonalInfo is called.
				UserManager.getInstance().getUserProfile().head = this.curHead;
				((MainActivity1)getActivity()).initPersonalInfo();
				getCommandTransferManager().previous();
			}else{
				this.ToastOnScreen(data.getMessage());
			}
			break;
		}
	}
	/**
	 * 取消任务
	 */
	@Override
	public void cancelTask() {
		
	}
	
	private void ToastOnScreen(String text){
		Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_headphoto;
	}
	
	private class HeadAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// heads is non-null here because the adapter is attached only after the load succeeds.
			return heads.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getInflater().inflate(R.layout.row_head_show, null);
			ImageView img = (ImageView)view.findViewById(R.id.head_img);
			// Loads the 100-size URL with the options built in the constructor.
			ImageLoader.getInstance().displayImage(heads.get(position).headUrl100, img, options);
			return view;
		}
	}
}
