/*
 * Shows one message in a web view with its comments and share history, and lets the user comment
 * on it, share it or delete it. Creating the view starts background task 2. On a worker thread,
 * doAsyncTask loads the content from the local MyMsg table when offline. When online it compares
 * the server's update time with the message's own time and then refreshes the local row,
 * re-uploads a message the server lacks, or deletes it locally. doUpdateWindow then fills the
 * screen on the UI thread. The fields m_msg, m_comments and m_shares are shared between the two
 * phases, and the sync helpers may replace m_msg with a newly created entity.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.util.UIFFileUtil;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MediaEntity;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.service.UploadFileServiceUtil;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.util.DataBaseUtility;
import com.melvalor.msg.util.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs its own background work through UIFAsyncTaskAction. Task 2 loads and syncs the message, and
 * TASK_DELETE removes it.
 */
public class MsgMsgPreviewFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction{
	public static final int TASK_DELETE = 100;
	
	/**
	 * The message being shown. It is set by setData or restoreData before the view is created,
	 * because the load task reads its id and update time.
	 */
	MsgEntity m_msg = null;
	List<MsgCommentEntity> m_comments = null;
	List<ShareEntity> m_shares = null;
	/**
	 * Holds the command that opened this fragment. After a delete it decides whether to go on to
	 * the new-message screen or go back.
	 */
	String m_preCommand = "";
	
	String m_command_view = null;
	String m_command_delete = null;
	String m_command_share = null;
	String m_command_comment = null;
	String m_command_preview_audio = null;
	String m_command_new = null;
	
	/**
	 * Resolves each command name against the current package once, so later handlers can compare
	 * commands with equals.
	 */
	public MsgMsgPreviewFragment(UIFCommand command,UIFApplicationActivity activity) {
		super(command, activity);
		
		m_command_view = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_MSG_MSG_VIEW");
		m_command_delete = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_MSG_MSG_DELETE");
		m_command_share = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_MSG_MSG_SHARE");
		m_command_comment = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_MSG_MSG_COMMENT");
		m_command_new = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_MENU1_NEWMSG");
		m_command_preview_audio = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_NEWMSG_PREVIEWAUDIO");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msgmsgpreview;
	}
	
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		
		// Loading starts each time the view is inflated, so recreating the view reloads and
		// re-syncs the message.
		this.getAsyncTaskManager().execute(2, this.getStringById(R.string.message_operation_load), null, this);
		
		return view;
	}
	
	@Override
	public void onContextMenuTaskCommand(String command,Object data) {
		
		// Only the delete command is handled here. Other context commands are ignored.
		if(m_command_delete.equals(command)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			// Not cancelable, so the user must choose yes or no. Yes queues TASK_DELETE with m_msg
			// as datas[0], which doAsyncTask reads back.
			builder.setMessage(this.getStringById(R.string.dialog_confirm_message_delete) + "\"" + this.m_msg.title + "\"收藏?")
			       .setCancelable(false)
			       .setPositiveButton(this.getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener(){
			    	   public void onClick(DialogInterface dialog,int id) {
			    		   //执行删除
			    		   MsgMsgPreviewFragment.this.getAsyncTaskManager().execute(TASK_DELETE, MsgMsgPreviewFragment.this.getStringById(R.string.message_operation_delete), new Object[]{MsgMsgPreviewFragment.this.m_msg},MsgMsgPreviewFragment.this);
			       }
			    })
			    .setNegativeButton(this.getStringById(R.string.dialog_confirm_no), new DialogInterface.OnClickListener(){
			    	public void onClick(DialogInterface dialog,int id){
			    		dialog.cancel();
			    	}
			    });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public UIFCommand[] getPageContext() {
		String app = this.getApplicationObj().getApplicationName();
		
		// The main app gets view, delete, share and comment. The two share apps get the same list
		// without delete. Any other application name gets null.
		if(app.equals(MsgSystemManager.APPNAME_MAIN))
			return new UIFCommand[]{
					this.getCommandManager().getCommand(m_command_view),
					this.getCommandManager().getCommand(m_command_delete),
					this.getCommandManager().getCommand(m_command_share),
					this.getCommandManager().getCommand(m_command_comment)
					};
		else if(app.equals("IMAGESHARE_APPNAME")
				|| app.equals("TEXTSHARE_APPNAME")){
			return new UIFCommand[]{
					this.getCommandManager().getCommand(m_command_view),
					this.getCommandManager().getCommand(m_command_share),
					this.getCommandManager().getCommand(m_command_comment)
					};
		}
		
		return null;
	}

	@Override
	public void cancelTask() {
		
	}

	@Override
	public void setData(String command,Object data) {
		
		// The command is stored even when data is null, so a caller can change the post-delete
		// navigation without replacing the message.
		m_preCommand = command;
		
		if(data != null)
			m_msg = MsgEntity.toMsgEntity(data);
	}

	@Override
	public Object getData(String command) {
		//返回数据
		
		return m_msg;
	}

	@Override
	public List saveData() {
		
		//保存正在编辑的数据
		List out = new ArrayList();
		// The list always has exactly one element at index 0, which may be null. restoreData reads
		// that position.
		out.add(m_msg);
		
		return out;
	}

	@Override
	public void restoreData(List storage) {
		
		// An empty or null list leaves the current m_msg unchanged.
		if(storage != null && storage.size() > 0){
			this.m_msg = (MsgEntity)storage.get(0);
		}
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas,int taskid) {
		UIFServiceData data = null;
		switch(taskid){
		case 2:
			// Offline uses only the cached content. Online may sync with the server first and then
			// fetches comments and shares.
			if(Utility.ISOFFLINE){
				data = doInOffline(data);
			}else{
				//判断服务器更新时间
				data = doInOnline(data);
				
				if(UIFErrorManager.isSuccess(data)){
					// The content string is kept here because data is reused for the comments
					// call. It is wrapped again as a success result only if comments load.
					String content = (String)data.getData();
					
					data = MsgManager.getInstance().getMsgAllComments(m_msg);
					
					if(UIFErrorManager.isSuccess(data)){
						m_comments = (List<MsgCommentEntity>)data.getData();
						
						// The share-history result is not checked for success, so m_shares holds
						// whatever getData returns.
						UIFServiceData sdata = ShareManager.getInstance().getShareHistory(m_msg.id);
						m_shares = (List<ShareEntity>)sdata.getData();
						
						data = UIFErrorManager.createSuccessServiceData(content);
					}
				}
			}
				
			break;
		// datas[0] is the message captured when the user confirmed the dialog.
		case TASK_DELETE:
			//删除item
			data = MsgManager.getInstance().removeMsg((MsgEntity)datas[0]);
			break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data,int taskid) {
		switch(taskid){
		case 2:
			if(UIFErrorManager.isSuccess(data)){

				// The info section and the comment and share click handlers need the message. The
				// web content is shown even if m_msg is null.
				if(this.m_msg != null){
					Utility.setMsgInfoSectionViewMore((ViewGroup)this.getView(),
														m_msg,
														m_shares,
														m_comments);
					
					//绑定评论及转发事件
					TextView v = (TextView)this.findViewById(R.id.view_body_comment);
					v.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Both click handlers pass the current m_msg. If a sync helper
							// replaced it during loading, the new entity is sent.
							MsgMsgPreviewFragment.this.getCommandTransferManager().command(MsgMsgPreviewFragment.this.m_command_comment, MsgMsgPreviewFragment.this.m_msg);
						}
					});
					
					v = (TextView)this.findViewById(R.id.view_body_share);
					v.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							MsgMsgPreviewFragment.this.getCommandTransferManager().command(MsgMsgPreviewFragment.this.m_command_share, MsgMsgPreviewFragment.this.m_msg);
						}
					});
					
				}
				
				//显示内容
				WebView webView = (WebView)this.findViewById(R.id.view_body_webview);
				Log.i("TAG", m_command_preview_audio);
				// Renders the content string produced by doAsyncTask, which is cached content,
				// freshly pulled content, or content rebuilt during a re-upload.
				Utility.showWebContent(webView, (String)data.getData(),this.getCommandTransferManager());
				
			}else{
				this.getMessageManager().showMessage(data.getMessage());
			}

			break;
		case TASK_DELETE:
			if(UIFErrorManager.isSuccess(data)){
				// When this fragment was opened by the new-message command, a delete leads back to
				// a new message instead of the previous screen.
				if(this.m_command_new.equals(m_preCommand)){
					this.getCommandTransferManager().command(m_command_new, null);
				}else{
					this.getCommandTransferManager().previous();
				}
			}else{
				this.getMessageManager().showMessage(data.getMessage());
			}
			break;
		}
		
	}
	
	/**
	 * Offline there is no comment or share history, so empty lists are used and the section shows
	 * none.
	 */
	private UIFServiceData doInOffline(UIFServiceData data){

		//没有评论和转发
		m_comments = new ArrayList<MsgCommentEntity>();
		m_shares = new ArrayList<ShareEntity>();
		
		Cursor cur = DataBaseUtility.getInstance(this.getActivityObj()).rawQueryData("select * from MyMsg where c_id=" + m_msg.id);
		// Succeeds only when a row exists for this id and its c_content is non-null. A missing row
		// and a row with null content both yield the failure result.
		if(cur.moveToFirst() 
				&& cur.getString(cur.getColumnIndex("c_content")) != null){
			//缓存
			
			data = UIFErrorManager.createSuccessServiceData(cur.getString(cur.getColumnIndex("c_content")));
			
		}else{
			data = new UIFServiceData(UIFErrorManager.CODE_FAILURE,//No cache
					"暂无缓存数据",
					"");
		}
		// The cursor is closed on both paths before returning.
		cur.close();
		
		return data;
	}
	
	/**
	 * Chooses a sync path by comparing times in the format yyyy-MM-dd HH:mm:ss. For example, with
	 * server time 2000-01-02 10:00:00 and local time 2000-01-01 10:00:00, webTime.after(localTime)
	 * is true and the local copy is refreshed. If the time query fails, control goes to
	 * onLineNotFound.
	 */
	private UIFServiceData doInOnline(UIFServiceData data){
		
		UIFServiceData utime = ServerService.getInstance().getUtime(m_msg.id);//取出远程时间
		// One cursor is opened here and passed to the helpers that need it. It is closed only
		// after the chosen helper returns.
		Cursor cur = DataBaseUtility.getInstance(this.getActivity()).rawQueryData("select * from MyMsg where c_id=" + m_msg.id);//取出本地数据
		
		if(UIFErrorManager.isSuccess(utime)){
			//将 string 转为 date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date webTime = null;
			Date localTime = null;
			try {
				webTime = sdf.parse((String)utime.getData());
				localTime = sdf.parse(m_msg.getUtimeValue());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The three comparisons are exclusive for two non-null dates, so exactly one helper
			// runs.
			if(webTime.equals(localTime)){
				utime = onLineEqualTime(cur,utime);
			}else if(webTime.after(localTime)){
				utime = onLineUpdateLocal(utime);
			}else if(webTime.before(localTime)){
				utime = onLineUpdateServer(utime);
			}
		}else{
			utime = onLineNotFound(utime, cur);
		}
		cur.close();//关闭数据流
		return utime;
	}
	
	
	
	/**
	 * With matching times, cached content is preferred. Otherwise the content is fetched through
	 * getLazyContent, and the row's title and content are updated and the row is marked uploaded.
	 */
	private UIFServiceData onLineEqualTime(Cursor cur,
											UIFServiceData data){
		UIFServiceData out = null;
		if(cur.moveToFirst() 
				&& cur.getString(cur.getColumnIndex("c_content")) != null){
			//缓存
			
			out = UIFErrorManager.createSuccessServiceData(cur.getString(cur.getColumnIndex("c_content")));
			
		}else{
			//缓存不存在，拉取相应数据
			out = m_msg.getLazyContent();
			
			if(UIFErrorManager.isSuccess(out)){
				//成功拉取
				MsgEntity msg = (MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData();
				// The bracketed suffix is stripped from the title of the entity held by the
				// manager. The update below binds m_msg.title instead.
				msg.title = m_msg.title.replace(" [待同步]", "");
				//更新DB
				DataBaseUtility.getInstance(this.getActivity()).getWritableDatabase().execSQL(
							"update MyMsg set " +
							"c_title=?," +
							"c_content=?," +
							"c_uploaded='true'" +
							" where c_id=" + m_msg.id,
							new Object[]{
								m_msg.title,	//c_title
								(String)out.getData()			//c_content
							}
							);
				
			}
			
		}
		
		return out;
	}
	
	/**
	 * The server copy is newer. Its content is pulled, copied onto the manager's entity, and
	 * written to the row together with the server's update time. If the pull fails, the server's
	 * failure result is returned as is.
	 */
	private UIFServiceData onLineUpdateLocal(UIFServiceData data){
		UIFServiceData out = null;
		UIFServiceData remote = ServerService.getInstance().getMsg(m_msg.id);
		if(UIFErrorManager.isSuccess(remote)){
			MsgEntity msg = (MsgEntity)remote.getData();
			MsgEntity mymsg = (MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData();
			//更新数据
			mymsg.title = m_msg.title.replace(" [待同步]", "");
			mymsg.setUtime(msg.getUtimeValue());
			mymsg.setContent((String)msg.getLazyContent().getData());
			
			//使用新拉取的数据，以免使用延迟加载时，没有及时更新数据
			out = msg.getLazyContent();
			//更新DB
			DataBaseUtility.getInstance(this.getActivity()).getWritableDatabase().execSQL(
					"update MyMsg set " +
					"c_title=?," +
					"c_utime=?," +
					"c_content=?," +
					"c_uploaded='true'" +
					" where c_id=" + m_msg.id,
					new Object[]{
						msg.title,	//c_title
						msg.getUtimeValue(),	//c_utime
						(String)out.getData()
					});
		}else{
			out = remote;
			
		}
		
		return out;
	}
	
	/**
	 * When the local copy is newer, the time-query result is returned unchanged and nothing is
	 * written.
	 */
	private UIFServiceData onLineUpdateServer(UIFServiceData data){
		
		return data;
	}
	
	/**
	 * Acts only on a 404 result where a local row exists. Any other code, or a missing row,
	 * returns the original result unchanged.
	 */
	private UIFServiceData onLineNotFound(UIFServiceData data,Cursor cur){
		UIFServiceData out = data;
		if(data.getCode() == 404){
			
			if(cur.moveToFirst()){
				// A row whose c_uploaded is "false" was never sent to the server and is re-created
				// there. Any other value means the server removed it, so the local copy is
				// deleted.
				if(cur.getString(cur.getColumnIndex("c_uploaded")).equals("false")){
					
					//上传缓存文件
					out = onLineNotFoundUploadFile();
					
					if(UIFErrorManager.isSuccess(out)){
						//重新创建
						String title = cur.getString(cur.getColumnIndex("c_title"));
						title = title.replace(" [待同步]", "");
						// The rebuilt body is the stored content followed by the HTML for the
						// files uploaded just now.
						String content = cur.getString(cur.getColumnIndex("c_content"))
								+ (String)out.getData();
						
						// The server assigns a new id. The row is matched by the old m_msg.id and
						// rewritten with the new id, times and uploaded flag.
						out = ServerService.getInstance().createMsg(m_msg.groupId, title, content, null);
						
						if(UIFErrorManager.isSuccess(out)){
							//成功创建
							MsgEntity msg = (MsgEntity)out.getData();
							
							//更新DB
							DataBaseUtility.getInstance(this.getActivity()).getWritableDatabase().execSQL(
									"update MyMsg set " +
											"c_title=?," +
											"c_id=" + msg.id + "," +
											"c_ctime=?" +
											",c_utime=?" +
											",c_uploaded='true'" +
											" where c_id=" + m_msg.id,
									new Object[]{
										msg.title,	//c_title
										msg.getCtimeValue(),	//c_ctime
										msg.getUtimeValue()	//c_utime
									});
							
							//更新UI对象
							m_msg.group.removeMsg(m_msg);
							((List)MsgManager.getInstance().getAllMsgs().getData()).remove(m_msg);
						
							// The new entity takes the old one's place in its group and at the
							// front of the all-messages list. Assigning m_msg afterwards makes the
							// rest of the load use the new id.
							MsgGroupEntity group = (MsgGroupEntity)MsgManager.getInstance().getGroupById(msg.groupId).getData();
							group.addMsg(msg);
							((List)MsgManager.getInstance().getAllMsgs().getData()).add(0, msg);
						
							m_msg = msg;
							
							out.setData(content);
						}else if(out.getMessage().equals("选择一个有效的选项： 该选择不在可用的选项中。")){//所在组不存在
							// When the server rejects the message's group with this exact message,
							// the message is re-created in the default group. The row's group
							// columns are rewritten to match.
							out = ServerService.getInstance().createMsg(MsgManager.getInstance().getDefaultGroup().id, title, content, null);
							
							if(UIFErrorManager.isSuccess(out)){
								//成功创建
								MsgEntity msg = (MsgEntity)out.getData();
								
								//更新DB
								DataBaseUtility.getInstance(this.getActivity()).getWritableDatabase().execSQL(
										"update MyMsg set " +
												"c_title=?," +
												"c_id=" + msg.id + "," +
												"c_groupid=" + msg.groupId +	"," +
												"c_group=?," +
												"c_group_isdefault='true',c_group_systype='true'," +
												"c_ctime=?" +
												",c_utime=?" +
												",c_uploaded='true'" +
												" where c_id=" + m_msg.id,
										new Object[]{
											msg.title,	//c_title
											MsgManager.getInstance().getDefaultGroup().toString(),	//c_group
											msg.getCtimeValue(),	//c_ctime
											msg.getUtimeValue()	//c_utime
										});
								
								// The old group is captured before the manager's entity is edited.
								// The id is assigned last, after the lookups that use m_msg.id.
								MsgGroupEntity oldGroup = m_msg.group;
								((MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData()).title = m_msg.title.replace(" [待同步]", "");
								((MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData()).setUtime(msg.getUtimeValue());
								((MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData()).setCtime(msg.getCtimeValue());
								((MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData()).group = MsgManager.getInstance().getDefaultGroup();
								((MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData()).groupId = msg.groupId;
								((MsgEntity)MsgManager.getInstance().getMsgById(m_msg.id).getData()).id = msg.id;
								
								//移出原分组，加入默认分组
								oldGroup.removeMsg(m_msg);
								MsgManager.getInstance().getDefaultGroup().addMsg(m_msg);
								
								out.setData(content);
							}
						}
					}
				}else{
					//删除
					DataBaseUtility.getInstance(this.getActivity()).getWritableDatabase().execSQL("delete from MyMsg where c_id="
							+ m_msg.id);
					
					//删除UI对象
					m_msg.group.removeMsg(m_msg);
					
					((List)MsgManager.getInstance().getAllMsgs().getData()).remove(m_msg);
					
					// After a local delete, a failure is returned so doUpdateWindow shows a
					// message instead of content.
					out = new UIFServiceData(UIFErrorManager.CODE_FAILURE,
													"内容已删除"
													,"");
				}
			}
			
		}
		
		return out;
	}
	
	/**
	 * Uploads every file row stored for this message in MyMsgFile. Each success appends " <br/> "
	 * and that file's HTML, and deletes its row, so a retry sends only the files that failed. If
	 * any upload fails, the result is a failure carrying the partial HTML.
	 */
	private UIFServiceData onLineNotFoundUploadFile(){
		Cursor cur = DataBaseUtility.getInstance(this.getActivity()).rawQueryData(
				"select * from MyMsgFile where c_id=" + m_msg.id);
		
		StringBuffer sb = new StringBuffer();
		
		boolean isAllUploaded = true;
		UIFServiceData data;
		while(cur.moveToNext()){
			
			File file = new File(cur.getString(cur.getColumnIndex("c_filepath")));
			String fileTitle = UIFFileUtil.getFileName(file);
			
			data = ServerService.getInstance().uploadFile(file, fileTitle);
			if(UIFErrorManager.isSuccess(data)){
				MediaEntity media = (MediaEntity)data.getData();
				String html = UploadFileServiceUtil.getUploadFileHtml(media,this.getActivity());
				sb.append(" <br/> ");
				sb.append(html);
				
				//更新DB
				DataBaseUtility.getInstance(this.getActivity()).getWritableDatabase()
					.execSQL("delete from MyMsgFile where _id=" + 
											cur.getInt(cur.getColumnIndex("_id")));
				
			}else{
				isAllUploaded = false;
			}
		}
		
		// With no file rows the loop never runs, so the result is a success with an empty string.
		if(isAllUploaded){
			data = UIFErrorManager.createSuccessServiceData(sb.toString());
		}else{
			data = UIFErrorManager.createFailureServiceData(sb.toString());
		}
		
		cur.close();
		
		return data;
	}
}
