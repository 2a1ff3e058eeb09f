/*
 * Shows the signed-in user's profile from UserManager and lets each field be edited in place:
 * nickname, mood, sex, birthday, address and bound phone. Each edit dialog or button packs its
 * input into a one-element Object array and calls getAsyncTaskManager().execute with a task id,
 * passing this fragment as the callback. doAsyncTask turns that id into the matching UserManager
 * call, and doUpdateWindow applies the reply to the stored profile and to the labels, or toasts
 * the error message. Between myOnStart and myOnStop the fragment is registered with EventManager,
 * and it shows a tip on the sliding-menu button whenever events are pending. The prov field is
 * shared by the province and city popups, so the city list follows the last province picked.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.UserProfileEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.EventListener;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.util.CityUtility;
import com.melvalor.msg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own async callback (doAsyncTask, doUpdateWindow, cancelTask) and its own
 * event listener (handleEvent), so every request made here comes back to methods of this class.
 */
public class KPersonalInfoFragment extends UIFBodyFragment implements UIFAsyncTaskAction,EventListener{
	public KPersonalInfoFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}
	
	/**
	 * Avatar view, filled from the profile's head.headUrl100 through ImageLoader with the options
	 * below.
	 */
	private ImageView headPhoto=null;
	
	private TextView nickname=null;
	private TextView mood=null;
	/**
	 * girl and boy are the two choice buttons, shown only while a sex is being picked. sexG and
	 * sexB are the labels for the stored value, and exactly one of them is visible.
	 */
	private TextView girl=null;
	private TextView boy=null;
	private TextView birthday=null;
	private TextView address=null;
	/**
	 * sexG stands for a profile sex of false and sexB for true, which matches the "false" and
	 * "true" sent by the girl and boy buttons.
	 */
	private TextView sexG=null;
	private TextView sexB=null;
	
	/**
	 * Province last picked in the address dialog. The city popup lists the cities of this value,
	 * so the starting value lets the city list fill before any province is picked. It is kept
	 * across openings of the dialog.
	 */
	private String prov="北京";
	
	/**
	 * Sliding menu of the hosting MainActivity1, fetched in myOnCreateView and toggled by the menu
	 * button.
	 */
	private SlidingMenu sm=null;
	
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The cast assumes the fragment is hosted by MainActivity1. Sliding is enabled so the menu
		// can be opened from this screen.
		MainActivity1 activity=(MainActivity1)getActivity();
		sm = activity.getSlidingMenu();
		sm.setSlidingEnabled(true);
        return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return (R.layout.fragment_personalinfo);
	}
	
    /**
     * Task ids are the only link between execute, doAsyncTask and doUpdateWindow, so each id must
     * stay distinct and appear in both switches to get a result shown.
     */
    private static final int TASK_CHANGE_NICKNAME = 100;
    private static final int TASK_CHANGE_MOOD = 200;
    private static final int TASK_CHANGE_SEX=300;
    private static final int TASK_CHANGE_BIRTHDAY=400;
    private static final int TASK_CHANGE_ADDRESS=500;
    private static final int TASK_BIND_PHONE=600;

    /**
     * The same default head drawable is used while loading, for an empty URI and on failure.
     * Images are cached in memory and on disc, and a RoundedBitmapDisplayer with radius 0 leaves
     * the corners square.
     */
    DisplayImageOptions options=
	new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.kaoke_head_00_320)
		.showImageForEmptyUri(R.drawable.kaoke_head_00_320)
		.showImageOnFail(R.drawable.kaoke_head_00_320)
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new RoundedBitmapDisplayer(0)).build();
	
    private static final int TASK_GET_SYSHEAD = 700;
    private static final int TASK_CHANGE_HEAD=800;

	/**
	 * All views are looked up and wired here, after the layout exists. The labels are filled once
	 * from the profile, and later changes reach them only through doUpdateWindow.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.sliding_btn).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// A tap toggles the menu only while sliding is enabled.
				if(sm.isSlidingEnabled())
					sm.toggle();	
			}
		});
		
		headPhoto=(ImageView) findViewById(R.id.headphoto);
		ImageLoader.getInstance().displayImage(UserManager.getInstance().getUserProfile().head.headUrl100, headPhoto,options);
		headPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the avatar is handed to the "main" command COMMAND_HEAD_PHOTO through
				// the command transfer manager and is not handled here.
				getCommandTransferManager().command(UIFCommand.getFullCommandName("main", "COMMAND_HEAD_PHOTO"));
			}
		});
		
		boy=(TextView) findViewById(R.id.boy);
		girl=(TextView) findViewById(R.id.girl);
		nickname=(TextView) findViewById(R.id.name_show);
		mood=(TextView) findViewById(R.id.state_show);
		sexG=(TextView) findViewById(R.id.sex_show_g);
		sexB=(TextView) findViewById(R.id.sex_show_b);
		birthday=(TextView) findViewById(R.id.birthday_show);
		address=(TextView) findViewById(R.id.address_show);
		
		// Captured once as final so the dialogs below can read it, for example the mood prefill,
		// which reads it at the time of the click.
		final UserProfileEntity profile=UserManager.getInstance().getUserProfile();
		nickname.setText(profile.firstName);
		mood.setText(profile.getMood());
		// A true sex shows sexB and hides sexG. Otherwise the reverse.
		if(profile.sex){
			sexG.setVisibility(View.GONE);
			sexB.setVisibility(View.VISIBLE);
		}else{
			sexG.setVisibility(View.VISIBLE);
			sexB.setVisibility(View.GONE);
		}
		birthday.setText(profile.getBirth());
		address.setText(profile.getAddress());
		
		findViewById(R.id.nick_name_edit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog and view tree are built on each tap, so nothing typed earlier
				// carries over.
				final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
				final ViewGroup vg=(ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_edit, null);
				
				((TextView) vg.findViewById(R.id.name)).setText("更改昵称");
				((EditText) vg.findViewById(R.id.content)).setHint("请输入昵称");
				
				vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.content);
						String name = e.getText().toString().trim();
						// An empty or blank name, after trim, does nothing and leaves the dialog
						// open.
						if((!name.equals("")) && (name != null)){
							// The name is the single payload element, which doAsyncTask casts back
							// to String.
							getAsyncTaskManager().execute(TASK_CHANGE_NICKNAME, "正在提交请求...", new Object[]{name}, KPersonalInfoFragment.this);
							dialog.dismiss();
						}
					}
				});
				vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.setContentView(vg);
				dialog.show();
			}
		});
	
		findViewById(R.id.mood_edit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
				final ViewGroup vg=(ViewGroup)getInflater().inflate(R.layout.dialog_function_mood_edit, null);
				
				((TextView) vg.findViewById(R.id.name)).setText("更改心情");
				((EditText) vg.findViewById(R.id.content)).setHint("请输入心情");
				((EditText) vg.findViewById(R.id.content)).setText(profile.getMood());

				vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.content);
						// Mood is not checked for emptiness, so an empty field is sent as an empty
						// mood.
						String mood = e.getText().toString().trim();
						// The "mood" key is what doUpdateWindow reads back from the reply map.
						Map<String, String> moodMap=new HashMap<String, String>();
						moodMap.put("mood", mood);
						getAsyncTaskManager().execute(TASK_CHANGE_MOOD, "正在提交请求...", new Object[]{moodMap}, KPersonalInfoFragment.this);
						dialog.dismiss();
					}
				});
				vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.setContentView(vg);
				dialog.show();
			}
		});
		
		// The labels change before the request is sent. On success, doUpdateWindow sets them again
		// from the reply, and on failure from the stored profile.
		boy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.sex_show_b).setVisibility(View.VISIBLE);
				findViewById(R.id.sex_show_g).setVisibility(View.GONE);
				KPersonalInfoFragment.this.boy.setVisibility(View.GONE);
				KPersonalInfoFragment.this.girl.setVisibility(View.GONE);
				Map<String, String> sexMap=new HashMap<String, String>();
				// "true" is parsed back with Boolean.valueOf in doUpdateWindow and shows sexB.
				sexMap.put("gender", "true");
				getAsyncTaskManager().execute(TASK_CHANGE_SEX,"正在提交请求...", new Object[]{sexMap},KPersonalInfoFragment.this);
			}
		});
		girl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.sex_show_b).setVisibility(View.GONE);
				findViewById(R.id.sex_show_g).setVisibility(View.VISIBLE);
				KPersonalInfoFragment.this.boy.setVisibility(View.GONE);
				KPersonalInfoFragment.this.girl.setVisibility(View.GONE);
				Map<String, String> sexMap=new HashMap<String, String>();
				sexMap.put("gender","false");
				getAsyncTaskManager().execute(TASK_CHANGE_SEX, "正在提交请求...", new Object[]{sexMap}, KPersonalInfoFragment.this);
			}
		});

		// Shows or hides both choice buttons together, using isShown on boy to decide which.
		findViewById(R.id.sex_select).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(KPersonalInfoFragment.this.boy.isShown()){
					KPersonalInfoFragment.this.boy.setVisibility(View.GONE);
					KPersonalInfoFragment.this.girl.setVisibility(View.GONE);
				}else{
					KPersonalInfoFragment.this.boy.setVisibility(View.VISIBLE);
					KPersonalInfoFragment.this.girl.setVisibility(View.VISIBLE);
				}
			}
		});
		
		findViewById(R.id.birthday_select).setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
				final ViewGroup vg=(ViewGroup)getInflater().inflate(R.layout.dialog_birthday_select, null);
				
				// The dialog is prefilled from the label text split on "-". For example
				// "1990-5-12" gives three parts, one per field. Any other shape leaves the three
				// fields empty.
				String [] birthData=((TextView)findViewById(R.id.birthday_show)).getText().toString().split("-");
				if(birthData.length==3){
					((EditText)vg.findViewById(R.id.year_edit)).setText(birthData[0]);
					((EditText)vg.findViewById(R.id.month_edit)).setText(birthData[1]);
					((EditText)vg.findViewById(R.id.day_edit)).setText(birthData[2]);
				}

				// The six step buttons below each change one field by 1 within fixed bounds.
				// Values typed by hand are not clamped until OK is pressed.
				vg.findViewById(R.id.year_add).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.year_edit);
						// An empty field has no number to step from, here and at the other step buttons.
						if(e.getText().length() == 0){
							return;
						}
						int i = Integer.valueOf(e.getText().toString());
						// The current year comes from the device clock, so the add button stops at
						// it. With a field of 2012 in a clock year of 2013, one tap gives 2013 and
						// further taps do nothing.
						SimpleDateFormat sdf =new SimpleDateFormat("yyyy");
						String s = sdf.format(new Date());
						// the year may not go past the current year
						if(i >= Integer.valueOf(s)){
							return;
						}
						i++;
						e.setText(String.valueOf(i));
					}
				});
				vg.findViewById(R.id.month_add).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.month_edit);
						if(e.getText().length() == 0){
							return;
						}
						int i = Integer.valueOf(e.getText().toString());
						// Month steps stay within 1 to 12.
						if(i >= 12){
							return;
						}
						i++;
						e.setText(String.valueOf(i));
					}
				});
				vg.findViewById(R.id.day_add).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.day_edit);
						if(e.getText().length() == 0){
							return;
						}
						int i = Integer.valueOf(e.getText().toString());
						// Day steps stay within 1 to 31. The month field is not consulted.
						if(i >= 31){
							return;
						}
						i++;
						e.setText(String.valueOf(i));
					}
				});

				vg.findViewById(R.id.year_reduce).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.year_edit);
						if(e.getText().length() == 0){
							return;
						}
						int i = Integer.valueOf(e.getText().toString());
						// 1940 is also the lowest year that the OK check accepts.
						if(i <= 1940){
							return;
						}
						i--;
						e.setText(String.valueOf(i));
					}
				});
				vg.findViewById(R.id.month_reduce).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.month_edit);
						if(e.getText().length() == 0){
							return;
						}
						int i = Integer.valueOf(e.getText().toString());
						if(i <= 1){
							return;
						}
						i--;
						e.setText(String.valueOf(i));
					}
				});
				vg.findViewById(R.id.day_reduce).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						EditText e = (EditText)vg.findViewById(R.id.day_edit);
						if(e.getText().length() == 0){
							return;
						}
						int i = Integer.valueOf(e.getText().toString());
						if(i <= 1){
							return;
						}
						i--;
						e.setText(String.valueOf(i));
					}
				});

				vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						String year=((EditText)vg.findViewById(R.id.year_edit)).getText().toString();
						String month=((EditText)vg.findViewById(R.id.month_edit)).getText().toString();
						String day=((EditText)vg.findViewById(R.id.day_edit)).getText().toString();
						// Any empty field makes OK do nothing, with no message.
						if(year.equals("") || month.equals("") || day.equals("")){
							return;
						}
						// Only years from 1940 to 2013 inclusive are sent. Others show a toast and
						// keep the dialog open.
						if( Integer.valueOf(year) > 2013 || Integer.valueOf(year) < 1940){
							ToastOnScreen("亲，你是穿越了么？");
							return;
						}
						// Parts are joined without zero padding, so year 1990, month 5, day 3
						// become "1990-5-3", which the prefill split turns back into three fields.
						String birthday=year+ "-" + month + "-" + day;
						Map<String, String> birthMap=new HashMap<String, String>();
						birthMap.put("birthday", birthday);
						getAsyncTaskManager().execute(TASK_CHANGE_BIRTHDAY, "正在提交请求...", new Object[]{birthMap}, KPersonalInfoFragment.this);
						dialog.dismiss();
					}
				});
				vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setContentView(vg);
				dialog.show();
			}
		});
		
		findViewById(R.id.address_select).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
				final ViewGroup vg=(ViewGroup)getInflater().inflate(R.layout.dialog_address_select, null);
				
				// The province popup lists every province from the no-argument AddressAdapter.
				vg.findViewById(R.id.prov).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						final ViewGroup popView = (ViewGroup) getInflater().inflate(R.layout.view_addresslist_pop, null);
						// The popup is as wide as the tapped view and twice its height, and drops
						// down below it.
						final int popW = v.getWidth() ;
						final int popH = v.getHeight() * 2;
						final PopupWindow pop = new PopupWindow(popView, popW, popH);
						ListView provList =(ListView) popView.findViewById(R.id.list);
						provList.setAdapter(new AddressAdapter());
						provList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The row's tag holds its name, set in getView. Picking a province
								// clears the city label, so a city from the previous province
								// cannot be sent with the new one.
								prov=(String)view.getTag();
								((TextView)vg.findViewById(R.id.prov_content)).setText(prov);
								((TextView)vg.findViewById(R.id.city_content)).setText(null);
								pop.dismiss();
							}
						});

				        // A background drawable lets the popup close on an outside touch, which
				        // PopupWindow needs for setOutsideTouchable to take effect.
				        pop.setBackgroundDrawable(getResources().getDrawable(
				                android.R.color.transparent));
				        pop.setOutsideTouchable(true);
						pop.setFocusable(true);
						pop.showAsDropDown(v);
					}
				});
				
				vg.findViewById(R.id.city).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						final ViewGroup popView = (ViewGroup) getInflater().inflate(R.layout.view_addresslist_pop, null);
						final int popW = v.getWidth() ;
						final int popH = v.getHeight() * 2;
						final PopupWindow pop = new PopupWindow(popView, popW, popH);
						ListView cityList =(ListView) popView.findViewById(R.id.list);
						// Cities are loaded for the prov field as it stands at the time of the
						// tap.
						cityList.setAdapter(new AddressAdapter(prov));
						cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								String s=(String)view.getTag();
								((TextView)vg.findViewById(R.id.city_content)).setText(s);
								pop.dismiss();
							}
						});

				        pop.setBackgroundDrawable(getResources().getDrawable(
				                android.R.color.transparent));
				        pop.setOutsideTouchable(true);
						pop.setFocusable(true);
						pop.showAsDropDown(v);
					}
				});
				vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						// This local prov is read from the label and hides the field of the same
						// name.
						String prov=((TextView)vg.findViewById(R.id.prov_content)).getText().toString();
						String city=((TextView)vg.findViewById(R.id.city_content)).getText().toString();
						// Both province and city must be filled before anything is sent.
						if(prov.equals("") || city.equals("")){
							return;
						}
						Map<String,String> addressMap=new HashMap<String, String>();
						addressMap.put("prov", prov);
						addressMap.put("city", city);
						getAsyncTaskManager().execute(TASK_CHANGE_ADDRESS, "正在提交请求...", new Object[]{addressMap}, KPersonalInfoFragment.this);
						dialog.dismiss();
					}
				});
				vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.setContentView(vg);
				dialog.show();
			}
			
		});
		
		findViewById(R.id.phone_bind).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog=new Dialog(getActivity(),R.style.MsgDialog);
				final ViewGroup vg=(ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_edit, null);
				
				((TextView) vg.findViewById(R.id.name)).setText("绑定手机");
				((EditText) vg.findViewById(R.id.content)).setHint("请输入手机号");

				vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						String phone = ((EditText)vg.findViewById(R.id.content)).getText().toString();
						// Utility.isPhoneNumber decides the format. A rejected number shows a
						// toast and keeps the dialog open for correction.
						if(Utility.isPhoneNumber(phone)){
							getAsyncTaskManager().execute(TASK_BIND_PHONE, "正在提交请求...", new Object[]{phone}, KPersonalInfoFragment.this);
							dialog.dismiss();
						}else{
							ToastOnScreen("手机号格式不正确");
						}
					}
				});
				vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.setContentView(vg);
				dialog.show();
			}
		});
		
		// the bound phone number is kept in the profile's last name
		if(profile.getLastName().equals("")){
			TextView t=(TextView)findViewById(R.id.phone_state);
			t.setText("未绑定");
			t.setTextColor(getResources().getColor(R.color.red));
		}else{
			TextView t=(TextView)findViewById(R.id.phone_state);
			t.setText(profile.getLastName());
			t.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	/**
	 * Registering here and removing in myOnStop limits event delivery to the started period. The
	 * tip is then set from the current count.
	 */
	@Override
	protected void myOnStart() {
		super.myOnStart();
		// The menu tip is set at start, as no event reaches a stopped screen. handleEvent keeps
		// it in step afterwards.
		EventManager.getInstance().addEventListener(this);
		if(EventManager.getInstance().getEventNumber() > 0){
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.sliding_btn_tip).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void myOnStop() {
		super.myOnStop();
		EventManager.getInstance().removeEventListener(this);
	}
	
	/**
	 * With no argument the list holds the provinces from CityUtility. With a province it holds
	 * that province's cities. getView inflates a new row on every call and stores the name as the
	 * row tag, which the item click listeners read.
	 */
	private class AddressAdapter extends BaseAdapter {
		private List<String> datas;
		public AddressAdapter(){
			datas= CityUtility.getProvs(getActivity());
		}
		
		public AddressAdapter(String prov){
			datas=CityUtility.getCitys(getActivity(), prov);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Nothing reads items through getItem. The click listeners use the row tag.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getInflater().inflate(R.layout.row_city_show, null);
			view.setTag(datas.get(position));
			((TextView) view.findViewById(R.id.name)).setText(datas.get(position));
			return view;
		}
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskid) {
		UIFServiceData data = null;
		switch(taskid){
			case TASK_CHANGE_NICKNAME:{
				String name = (String)datas[0];
				// A nickname change goes through userSign with the bare string.
				data = UserManager.getInstance().userSign(name);
				break;
			}
			case TASK_GET_SYSHEAD:{
				break;
			}
			case TASK_CHANGE_HEAD:{
				break;
			}
			case TASK_CHANGE_MOOD:{
				data=UserManager.getInstance().updateUserProfile((Map<String,String>)datas[0]);
				break;
			}
			case TASK_CHANGE_SEX:{
				data=UserManager.getInstance().updateUserProfile((Map<String,String>)datas[0]);
				break;
			}
			case TASK_CHANGE_BIRTHDAY:{
				data=UserManager.getInstance().updateUserProfile((Map<String,String>)datas[0]);
				break;
			}
			case TASK_CHANGE_ADDRESS:{
				data=UserManager.getInstance().updateUserProfile((Map<String,String>)datas[0]);
				break;
			}
			case TASK_BIND_PHONE:{
				data=UserManager.getInstance().bindPhone((String)datas[0]);
				break;
			}
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskid) {
		switch(taskid){
			case TASK_CHANGE_NICKNAME:{
				if(UIFErrorManager.isSuccess(data)){
					ToastOnScreen("更新昵称成功");
					// The label takes the string returned in the reply, and MainActivity1 then
					// refreshes its own personal-info display.
					nickname.setText((String)data.getData());	
					((MainActivity1)getActivity()).initPersonalInfo();
				}else{
					ToastOnScreen(data.getMessage());
				}
				break;
			}
			case TASK_CHANGE_MOOD:{
				if(UIFErrorManager.isSuccess(data)){
					ToastOnScreen("更新心情成功");
					// The profile is updated as well as the label, so a mood dialog opened later
					// prefills the new value.
					UserManager.getInstance().getUserProfile().mood=((Map<String, String>)data.getData()).get("mood");
					mood.setText(((Map<String, String>)data.getData()).get("mood"));
				}else{
					ToastOnScreen(data.getMessage());
				}
				break;
			}
			case TASK_CHANGE_SEX:{
				if(UIFErrorManager.isSuccess(data)){
					ToastOnScreen("更新性别成功");
					// The reply's "gender" string is parsed with Boolean.valueOf, so any value
					// other than "true" (ignoring case) stores false.
					UserManager.getInstance().getUserProfile().sex=Boolean.valueOf(((Map<String, String>)data.getData()).get("gender"));
					if(UserManager.getInstance().getUserProfile().sex){
						sexG.setVisibility(View.GONE);
						sexB.setVisibility(View.VISIBLE);
					}else{
						sexG.setVisibility(View.VISIBLE);
						sexB.setVisibility(View.GONE);
					}
				}else{
					ToastOnScreen(data.getMessage());
					// The labels go back to the stored sex.
					sexG.setVisibility(UserManager.getInstance().getUserProfile().sex ? View.GONE : View.VISIBLE);
					sexB.setVisibility(UserManager.getInstance().getUserProfile().sex ? View.VISIBLE : View.GONE);
				}
				break;
			}
			case TASK_CHANGE_BIRTHDAY:{
				if(UIFErrorManager.isSuccess(data)){
					ToastOnScreen("更新生日成功");
					UserManager.getInstance().getUserProfile().birthday=((Map<String, String>)data.getData()).get("birthday");
					birthday.setText(((Map<String, String>)data.getData()).get("birthday"));
				}else{
					ToastOnScreen(data.getMessage());
				}
				break;
			}
			case TASK_CHANGE_ADDRESS:{
				if(UIFErrorManager.isSuccess(data)){
					ToastOnScreen("更新地区成功");
					UserManager.getInstance().getUserProfile().prov=((Map<String, String>)data.getData()).get("prov");
					UserManager.getInstance().getUserProfile().city=((Map<String, String>)data.getData()).get("city");
					// The label is rebuilt with getAddress after both prov and city are set, so
					// the entity decides the displayed format.
					address.setText(UserManager.getInstance().getUserProfile().getAddress());
				}else{
					ToastOnScreen(data.getMessage());
				}
				break;
			}	
			case TASK_BIND_PHONE:{
				if(UIFErrorManager.isSuccess(data)){
					ToastOnScreen("绑定手机成功");
					TextView t=(TextView)findViewById(R.id.phone_state);
					// The number shown comes from the profile's last name, not from the reply,
					// matching the check at the end of onActivityCreated.
					t.setText(UserManager.getInstance().getUserProfile().getLastName());
					t.setTextColor(getResources().getColor(R.color.black));
				}else{
					ToastOnScreen(data.getMessage());
				}
				break;
			}	
		}
	}

	@Override
	public void cancelTask() {
		
	}
	
	/**
	 * Uses the application context so the toast does not hold the activity.
	 */
	private void ToastOnScreen(String s){
		Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void handleEvent() {
		if(EventManager.getInstance().getEventNumber() > 0){
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.sliding_btn_tip).setVisibility(View.GONE);
		}
	}
}
