package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.util.UIFUtilManager;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.UnreadMsgCommentEvent;
import com.melvalor.msg.listadapter.MyBaseExpandableListAdapter;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.EventListener;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.view.MyPinnedExpandableListView;
import com.melvalor.msg.view.MyPinnedExpandableListView.PinnedExpandableListViewAdapter;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章列表Fragment，显示文章、文章分组及搜索文章
 */
public class KArticleListFragment extends UIFBodyFragment implements EventListener, UIFAsyncTaskAction{

    /*文章分组列表界面（可折叠的分组group和章节child）*/
	private MyPinnedExpandableListView articleExpanListView = null;
	/*文章搜索的时候的显示列表界面*/
	private ListView articleSearchListView = null;
	/*总文章分组列表数据*/
	private List<MsgGroupEntity> articleGroupList = null;
	/*文章搜索的文章列表数据（当输入框为空时，显示所有文章，输入框不为空时，显示匹配的文章）*/
	private List<MsgEntity> articleSearchList = null;
	/*文章分组列表展开折叠adapter*/
	private MyMsgPinnedExpandableListAdapter articleExpanAdapter = null;
	
	private SearchListAdapter searchListAdapter = null;
	
	private SlidingMenu sm = null;
	
	private String mMsgViewCommand  = null;
	private String mNewMsgCommand = null;
	private Parcelable articleExpanState = null;//返回数据使用
	
	public KArticleListFragment(UIFCommand command,
			UIFApplicationActivity activity) {
		super(command, activity);
		articleGroupList = (List) MsgManager.getInstance().getAllGroups().getData();
		articleSearchList = (List) MsgManager.getInstance().getAllMsgs().getData();
		mMsgViewCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_ARTICLE_PREVIEW");
		mNewMsgCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_NEW_MSG");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainActivity1 activity = (MainActivity1)getActivity();
        sm = activity.getSlidingMenu();
        sm.setSlidingEnabled(true);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//左侧滑动按钮
		findViewById(R.id.sliding_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(sm.isSlidingEnabled())
					sm.toggle();//toggle()是在显示和隐藏过程中切换，即如果menu正在显示的话点击后关闭。现在的功能是打开或者关闭
			}
		});
		
		//新建文章按钮
		findViewById(R.id.articlelist_new_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCommandTransferManager().command(mNewMsgCommand);				
			}
		});
		
		//搜索按钮点击：分组头部和中部列表隐藏，底部搜索结果列表显示
		findViewById(R.id.articlelist_search_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				findViewById(R.id.top_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_setting));
				findViewById(R.id.search_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right_setting));
				findViewById(R.id.top_bar).setVisibility(View.GONE);
				findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
				
				//content屏幕变化（搜索）
				articleExpanListView.setVisibility(View.GONE);
				articleSearchListView.setVisibility(View.VISIBLE);
				
				//输入框自动获得焦点
				((EditText)findViewById(R.id.search_edittext)).requestFocus();
				//显示输入法
				((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		findViewById(R.id.cancel_search_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.search_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right_setting));
				findViewById(R.id.top_bar).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_setting));
				findViewById(R.id.search_bar).setVisibility(View.GONE);
				findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
				
				//content屏幕变化
				articleExpanListView.setVisibility(View.VISIBLE);
				articleSearchListView.setVisibility(View.GONE);
				
				//输入框文字清除
				((EditText)findViewById(R.id.search_edittext)).setText(null);
				//输入法隐藏
				UIFUtilManager.hideSoftInput(getActivity());
			}
		});
		//初始化文章分组列表
		articleExpanAdapter = new MyMsgPinnedExpandableListAdapter(getActivity());//adapter
        articleExpanListView = (MyPinnedExpandableListView) findViewById(R.id.article_expanlist);
		articleExpanListView.setAdapter(articleExpanAdapter);//set the adapter
		//设置固定的头部显示
		ViewGroup headerView = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.row_group_header, articleExpanListView, false);
		articleExpanListView.setPinnedHeaderView(headerView);
		
		articleExpanListView.setOnPinnedHeaderClickLisenter(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer)v.getTag();
				articleExpanListView.collapseGroup(position);
			}
		});
		articleExpanListView.setOnPinnedHeaderLongClickLisenter(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				final int position = (Integer)v.getTag();
				//长按头部显示分组操作对话框：新建、修改、删除
				final Dialog dialog = new Dialog(getActivity(), R.style.MsgDialog);
				final MsgGroupEntity group = articleGroupList.get(position);
				final ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_group_function, null);
				((TextView)vg.findViewById(R.id.name)).setText(group.getTitle());
				if(group.isDefault || group.isSystype){
					vg.findViewById(R.id.edit).setVisibility(View.GONE);
					vg.findViewById(R.id.delete).setVisibility(View.GONE);
					vg.findViewById(R.id.line1).setVisibility(View.GONE);
					vg.findViewById(R.id.line2).setVisibility(View.GONE);
				}
				((TextView)vg.findViewById(R.id.add)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(dialog.isShowing()){
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
						final ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_edit, null);
						((TextView)vg.findViewById(R.id.name)).setText("新建分组");
						vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String n = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
								if(!n.equals("") && n!=null){
									getAsyncTaskManager().execute(TASK_NEW_GROUP, "正在新建...", new Object[]{n}, KArticleListFragment.this);
									d.dismiss();
								}else{
									ToastOnScreen("组名不能为空");
								}
								
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								d.dismiss();
								
							}
						});
						d.setContentView(vg);
						d.show();
						
					}
				});
				((TextView)vg.findViewById(R.id.edit)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(dialog.isShowing()){
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
						final ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_edit, null);
						((TextView)vg.findViewById(R.id.name)).setText("修改分组");
						vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String n = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
								if(!n.equals("") && n!=null){
									getAsyncTaskManager().execute(TASK_UPDATE_GROUP_NAME, "正在修改...", new Object[]{group, n}, KArticleListFragment.this);
									d.dismiss();
								}else{
									ToastOnScreen("组名不能为空");
								}
								
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								d.dismiss();								
							}
						});
						d.setContentView(vg);
						d.show();
						
					}
				});
				((TextView)vg.findViewById(R.id.delete)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(dialog.isShowing()){
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
						ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_message, null);
						((TextView)vg.findViewById(R.id.name)).setText("删除分组");
						((TextView)vg.findViewById(R.id.message)).setText("确定删除\"" + articleGroupList.get(position).getTitle() + "\"?");
						vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								getAsyncTaskManager().execute(TASK_DELETE_GROUP, "正在删除...", new Object[]{group}, KArticleListFragment.this);
								d.dismiss();
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								d.dismiss();								
							}
						});
						d.setContentView(vg);
						d.show();
						
					}
				});
				dialog.setContentView(vg);
				dialog.show();
				VibrateFeedBack();
				return false;
			}
		});
		articleExpanListView.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				MsgEntity msg = articleGroupList.get(groupPosition).getAllMsgs().get(childPosition);
				List<UnreadMsgCommentEvent> unread = EventManager.getInstance().getUnreadMsgCommentEvent();
				for(int i=0;i<unread.size();i++){
					if(unread.get(i).msg.id == msg.id){
						EventManager.getInstance().removeEvent(unread.get(i));
					}
				}
				getCommandTransferManager().command(mMsgViewCommand, msg);
				return false;
			}
		});
		articleExpanListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				final int groupPosition = (Integer)v.getTag(R.id.arrow_down);
				final int childPosition = (Integer)v.getTag(R.id.arrow_up);
				if(childPosition == -1){
					//说明点击的是分组group，则显示对分组进行的操作
					final Dialog dialog = new Dialog(getActivity(), R.style.MsgDialog);
					final MsgGroupEntity group = articleGroupList.get(groupPosition);
					ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_group_function, null);
					((TextView)vg.findViewById(R.id.name)).setText(group.getTitle());
					//默认分组和系统分组不可健修改，删除等操作，只可添加分组
					if(group.isDefault || group.isSystype){
						vg.findViewById(R.id.edit).setVisibility(View.GONE);
						vg.findViewById(R.id.delete).setVisibility(View.GONE);
						vg.findViewById(R.id.line1).setVisibility(View.GONE);
						vg.findViewById(R.id.line2).setVisibility(View.GONE);
					}
					((TextView)vg.findViewById(R.id.add)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(dialog.isShowing()){
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
							final ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_edit, null);
							((TextView)vg.findViewById(R.id.name)).setText("新建分组");
							vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									String n = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
									if(!n.equals("") && n!=null){
										getAsyncTaskManager().execute(TASK_NEW_GROUP, "正在新建...", new Object[]{n}, KArticleListFragment.this);
										d.dismiss();
									}else{
										ToastOnScreen("组名不能为空");
									}
									
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									d.dismiss();
									
								}
							});
							d.setContentView(vg);
							d.show();
							
						}
					});
					((TextView)vg.findViewById(R.id.edit)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(dialog.isShowing()){
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
							final ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_edit, null);
							((TextView)vg.findViewById(R.id.name)).setText("修改分组");
							vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									String n = ((EditText)vg.findViewById(R.id.content)).getText().toString().trim();
									if(!n.equals("") && n!=null){
										getAsyncTaskManager().execute(TASK_UPDATE_GROUP_NAME, "正在修改...", new Object[]{group, n}, KArticleListFragment.this);
										d.dismiss();
									}else{
										ToastOnScreen("组名不能为空");
									}
									
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									d.dismiss();								
								}
							});
							d.setContentView(vg);
							d.show();
							
						}
					});
					((TextView)vg.findViewById(R.id.delete)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(dialog.isShowing()){
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
							ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_message, null);
							((TextView)vg.findViewById(R.id.name)).setText("删除分组");
							((TextView)vg.findViewById(R.id.message)).setText("确定删除\"" + articleGroupList.get(groupPosition).getTitle() + "\"?");
							vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									getAsyncTaskManager().execute(TASK_DELETE_GROUP, "正在删除...", new Object[]{group}, KArticleListFragment.this);
									d.dismiss();
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									d.dismiss();								
								}
							});
							d.setContentView(vg);
							d.show();
							
						}
					});
					dialog.setContentView(vg);
					dialog.show();
					VibrateFeedBack();
				}else{
					//点击的是文章，显示对文章的操作
					final Dialog dialog = new Dialog(getActivity(), R.style.MsgDialog);
					ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_article_function, null);
					((TextView)vg.findViewById(R.id.name)).setText(articleGroupList.get(groupPosition).getAllMsgs().get(childPosition).title);
					((TextView)vg.findViewById(R.id.edit)).setText("详细信息");
					((TextView)vg.findViewById(R.id.edit)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							final MsgEntity m = articleGroupList.get(groupPosition).getAllMsgs().get(childPosition);
							final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
							ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_message, null);
							((TextView)vg.findViewById(R.id.message)).setText("标题:" + m.title + "\n" +
																		  "分组:" + m.group.getTitle() + "\n" +
																		  "创建时间:" + m.getCtimeShow() + "\n" +
																		  "更新时间:" + m.getUtimeShow());
							((TextView)vg.findViewById(R.id.name)).setText("详细信息");
							vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									d.dismiss();
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									d.dismiss();
								}
							});
							d.setContentView(vg);
							d.show();
							
						}
					});
					((TextView)vg.findViewById(R.id.delete)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(dialog.isShowing()){
								dialog.cancel();
								dialog.dismiss();
							}
							final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
							ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_message, null);
							((TextView)vg.findViewById(R.id.message)).setText("确定删除\"" + articleGroupList.get(groupPosition).getAllMsgs().get(childPosition).title + "\"?");
							vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									MsgEntity msg = articleGroupList.get(groupPosition).getAllMsgs().get(childPosition);
									getAsyncTaskManager().execute(TASK_DELETE_MSG, "正在删除...", new Object[]{msg}, KArticleListFragment.this);
									d.dismiss();
								}
							});
							vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									d.dismiss();
								}
							});
							d.setContentView(vg);
							d.show();
							
						}
					});
					dialog.setContentView(vg);
					dialog.show();
					VibrateFeedBack();
				}
				return true;
			}
		});
		//初始化文章搜索列表
        articleSearchListView = (ListView) findViewById(R.id.article_searchlist);
		searchListAdapter = new SearchListAdapter();
        articleSearchListView.setAdapter(searchListAdapter);
        articleSearchListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				MsgEntity msg = articleSearchList.get(position);
				List<UnreadMsgCommentEvent> unread = EventManager.getInstance().getUnreadMsgCommentEvent();
				for(int i=0;i<unread.size();i++){
					if(unread.get(i).msg.id == msg.id){
						EventManager.getInstance().removeEvent(unread.get(i));
					}
				}
				getCommandTransferManager().command(mMsgViewCommand, msg);
			}
		});
        articleSearchListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				final MsgEntity msg = articleSearchList.get(position);
				final Dialog dialog = new Dialog(getActivity(), R.style.MsgDialog);
				ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_article_function, null);
				((TextView)vg.findViewById(R.id.name)).setText(msg.title);
				((TextView)vg.findViewById(R.id.edit)).setText("详细信息");
				((TextView)vg.findViewById(R.id.edit)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
						ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_message, null);
						((TextView)vg.findViewById(R.id.message)).setText("标题:" + msg.title + "\n" +
																	  "分组:" + msg.group.getTitle() + "\n" +
																	  "创建时间:" + msg.getCtimeShow());
						((TextView)vg.findViewById(R.id.name)).setText("详细信息");
						vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								d.dismiss();
								
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								d.dismiss();
								
							}
						});
						d.setContentView(vg);
						d.show();
						
					}
				});
				((TextView)vg.findViewById(R.id.delete)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(dialog.isShowing()){
							dialog.cancel();
							dialog.dismiss();
						}
						final Dialog d = new Dialog(getActivity(), R.style.MsgDialog);
						ViewGroup vg = (ViewGroup)getInflater().inflate(R.layout.dialog_function_detail_message, null);
						((TextView)vg.findViewById(R.id.message)).setText("确定删除\"" + msg.title + "\"?");
						vg.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								getAsyncTaskManager().execute(TASK_DELETE_MSG, "正在删除...", new Object[]{msg}, KArticleListFragment.this);
								d.dismiss();
							}
						});
						vg.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						});
						d.setContentView(vg);
						d.show();
						
					}
				});
				dialog.setContentView(vg);
				dialog.show();
				VibrateFeedBack();
				
				return true;
			}
		});
        
        //设置输入框文本发生改变时候进行的过滤处理显示
        ((EditText)findViewById(R.id.search_edittext)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()!=0){
					String prefixString = s.toString().toLowerCase();
					
					int msgCount = ((List) MsgManager.getInstance().getAllMsgs().getData()).size();   
					List<MsgEntity> containsPrefix = new ArrayList<MsgEntity>();    
							
					for (int i = 0; i < msgCount; i++) { 
						String value = ((MsgEntity) ((List) MsgManager.getInstance().getAllMsgs().getData()).get(i)).title;
						String valueText = value.toLowerCase();
								
						if (valueText.contains(prefixString)) {
							containsPrefix.add((MsgEntity) ((List) MsgManager.getInstance().getAllMsgs().getData()).get(i)); 
						}
					}
							
					articleSearchList = containsPrefix;
					//刷新列表  
					searchListAdapter.notifyDataSetChanged();
					
				}else{
					//输入框为空时
					articleSearchList = (List) MsgManager.getInstance().getAllMsgs().getData();
					searchListAdapter.notifyDataSetChanged();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        
	}

	/*有关监听的处理*/
	@Override
	protected void myOnStart() {
		super.myOnStart();
		EventManager.getInstance().addEventListener(this);
		if(EventManager.getInstance().getEventNumber()>0){
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		}
	}
	
	private int firstPos;
	private int toPos;
	@Override
	protected void myOnResume() {  
		super.myOnResume();          
		articleExpanListView.setSelectionFromTop(firstPos, toPos);
	}

	@Override
	protected void myOnPause() {
		super.myOnPause();
		firstPos = articleExpanListView.firstPos;   
    	toPos = articleExpanListView.toPos;
	}
	
	@Override
	protected void myOnDestroy() {
		super.myOnDestroy();
		EventManager.getInstance().removeEventListener(this);
	}

	/*业务数据的处理*/
	private static final int TASK_NEW_GROUP = 100;
	private static final int TASK_UPDATE_GROUP_NAME = 200;
	private static final int TASK_DELETE_GROUP = 300;
	private static final int TASK_DELETE_MSG = 400;
	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = null;
		switch(taskId){
		case TASK_NEW_GROUP:
			data = MsgManager.getInstance().newGroup((String)datas[0]);
			break;
		case TASK_UPDATE_GROUP_NAME:
			data = MsgManager.getInstance().updateGroupName((MsgGroupEntity)datas[0], (String)datas[1]);
			break;
		case TASK_DELETE_GROUP:
			data = MsgManager.getInstance().removeGroup((MsgGroupEntity)datas[0]);
			break;
		case TASK_DELETE_MSG:
			data = MsgManager.getInstance().removeMsg((MsgEntity)datas[0]);
			break;
		default:
			break;
		}
		return data;
	}
	
	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch(taskId){
		case TASK_NEW_GROUP:
			if(UIFErrorManager.isSuccess(data)){
				ToastOnScreen("新建分组成功");
				articleExpanAdapter.notifyDataSetChanged();
			}else{
				ToastOnScreen(data.getMessage());
			}
			break;
		case TASK_UPDATE_GROUP_NAME:
			if(UIFErrorManager.isSuccess(data)){
				ToastOnScreen("修改分组成功");
				articleExpanAdapter.notifyDataSetChanged();
			}else{
				ToastOnScreen(data.getMessage());
			}
			break;
		case TASK_DELETE_GROUP:
			if(UIFErrorManager.isSuccess(data)){
				ToastOnScreen("删除分组成功");
				articleExpanAdapter.notifyDataSetChanged();
			}else{
				ToastOnScreen(data.getMessage());
			}
			break;
		case TASK_DELETE_MSG:
			if(UIFErrorManager.isSuccess(data)){
				ToastOnScreen("删除收藏成功");
				articleExpanAdapter.notifyDataSetChanged();
				articleSearchList.remove(data.getData());
				searchListAdapter.notifyDataSetChanged();
			}else{
				ToastOnScreen(data.getMessage());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void cancelTask() {		
	}
	/*我的分组的有关处理*/
	//文章分组下的所有文章的列表，包括分组头部，提供对MyBaseExpandableListAdapter和PinnedExpandableListViewAdapter的实现
	private class MyMsgPinnedExpandableListAdapter extends MyBaseExpandableListAdapter implements PinnedExpandableListViewAdapter{
		public MyMsgPinnedExpandableListAdapter(Context context) {
			super(context);
		}

		@Override
		public int getGroupCount() {
			return articleGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return articleGroupList.get(groupPosition).getAllMsgs().size();
		}
		
		@Override
		public View myGetChildView(int groupPosition, int childPosition,
				View childView) {
			final MsgEntity msg = articleGroupList.get(groupPosition).getAllMsgs().get(childPosition);
			TextView tv = (TextView)childView.findViewById(R.id.row_msg_name);
			tv.setText(msg.title);
			List<UnreadMsgCommentEvent> unread = EventManager.getInstance().getUnreadMsgCommentEvent();
			for(int i=0;i<unread.size();i++){
				if(unread.get(i).msg.id == msg.id){
					childView.findViewById(R.id.comment_tip).setVisibility(View.VISIBLE);
					break;
				}
			}
			childView.setTag(R.id.arrow_down, groupPosition);
			childView.setTag(R.id.arrow_up, childPosition);
			return childView;
		}
		
		@Override
		public View myGetGroupView(int groupPosition, View groupView) {
			TextView tvName = (TextView)groupView.findViewById(R.id.group_name_text);
			tvName.setText(articleGroupList.get(groupPosition).getTitle());
			TextView tvItemCount = (TextView)groupView.findViewById(R.id.group_right_text);
			tvItemCount.setText(articleGroupList.get(groupPosition).getAllMsgs().size()+"");
			List<UnreadMsgCommentEvent> unread = EventManager.getInstance().getUnreadMsgCommentEvent();
			for(int i=0;i<unread.size();i++){
				if(unread.get(i).msg.groupId == articleGroupList.get(groupPosition).id){
					tvName.setTextColor(getResources().getColor(R.color.red));
					break;
				}
			}
			
			ImageView img = (ImageView)groupView.findViewById(R.id.group_indicater_img);
			if(articleExpanListView.isGroupExpanded(groupPosition)){
				img.setImageResource(R.drawable.ic_msggroup_open);
			}else{
				img.setImageResource(R.drawable.ic_msggroup_close);
			}
			groupView.setTag(R.id.arrow_down, groupPosition);
			groupView.setTag(R.id.arrow_up, -1);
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
		
		/*------------------------头部头部头部头部头部头部--------------------------*/
		@Override 
		public int getPinnedHeaderState(int groupPosition, int childPosition) { 
			// 0: header not shown, 1: header visible, 2: header pushed up
			int childCount = getChildrenCount(groupPosition);
			if (childPosition == childCount - 1) {
					// This is the last child for the group so the pinned header // should
					// be pushing up at header of next group. 
					return 2;
				} else if (childPosition == -1 && !articleExpanListView.isGroupExpanded(groupPosition)) {	
					return 0;
				} else {	
					// This is just a regular child so the parent group should be at the top for this child. 
					return 1;
				} 
			}

		@Override
		    public void configurePinnedHeader(View header, int groupPosition, int
				 childPosition, int alpha) { 
						TextView groupNameTextView = (TextView) header.findViewById(R.id.group_name_text);
						groupNameTextView.setText(articleGroupList.get(groupPosition).getTitle());
						TextView tvCount = (TextView) header.findViewById(R.id.group_right_text);
						tvCount.setText(articleGroupList.get(groupPosition).getAllMsgs().size()+""); 
		    }
	   }


	/**震动反馈功能	 */
    private void VibrateFeedBack() {
        Vibrator vib =  (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(70);
   }
    
    @Override
	public List saveData() {
		List out = new ArrayList();
		if(articleExpanListView != null){
			out.add(articleExpanListView.onSaveInstanceState());
		}
		return out;
	}
	
	@Override
	public void restoreData(List storage) {
		super.restoreData(storage);
		if(storage!=null && storage.size()>0){
		articleExpanState = (Parcelable)storage.get(0);
		}
	}
    
	@Override
	public void handleEvent() {
		if(EventManager.getInstance().getEventNumber() > 0){
			findViewById(R.id.sliding_btn_tip).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sliding_btn_tip).setVisibility(View.GONE);
		}
		articleExpanAdapter.notifyDataSetChanged();
	}
	  /**
     * 自封装toast方法，屏幕上显示消息提示
     * @param message 消息
     */
	private void ToastOnScreen(String message){
    	Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    @Override
	protected int getLayoutId() {
		return R.layout.fragment_articlelist;
	}
    
	private class SearchListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return articleSearchList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			convertView = getInflater().inflate(R.layout.row_msg_show1, null);
			TextView tv = (TextView)convertView.findViewById(R.id.row_msg_name);
			tv.setText(articleSearchList.get(position).title);
			return convertView;
		}
		
	}

}
