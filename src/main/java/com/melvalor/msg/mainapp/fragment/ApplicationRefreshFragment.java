/*
 * Runs the application's reload as an async task when the view is created. On success it calls
 * setBehindsRG on a MainActivity1 host and goes to the main fragment command; on failure it shows
 * the server's message and returns to the previous command. The private helpers sync messages
 * stored in a local MyMsg table for the current user name: uploadMsg sends rows marked
 * c_uploaded='false', with their MyMsgFile attachments, and updateMsgContent refreshes the title
 * and content of rows already uploaded.
 */
package com.melvalor.msg.mainapp.fragment;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.message.UIFMessageAction;
import com.melvalor.android.engine.util.UIFFileUtil;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MediaEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.mainapp.app.MainApplication;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.service.UploadFileServiceUtil;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.system.MsgSystemOperationFragment;
import com.melvalor.msg.util.DataBaseUtility;

import java.io.File;

public class ApplicationRefreshFragment extends MsgSystemOperationFragment 
		implements UIFAsyncTaskAction{
	public ApplicationRefreshFragment(UIFCommand command,
			UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}
	
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=super.myOnCreateView(inflater, container, savedInstanceState);
		// Task id 3 with the synchronize text; the result of reload reaches doUpdateWindow.
		getAsyncTaskManager().execute(3, getStringById(R.string.message_operation_synchonize), null, this);
		return view;
	}
	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		MainApplication app=(MainApplication)getApplicationObj();
		return app.reload();
	}
	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if(UIFErrorManager.isSuccess(data)){
			if(getActivity() instanceof MainActivity1)
				((MainActivity1)getActivity()).setBehindsRG();
			getCommandTransferManager().command(getActivityObj().getMainFragmentCommand());
		}else{
			// Failure shows the message from the reload result; dismissing it moves back to the
			// previous command.
			getMessageManager().showMessageAndDoSth(data.getMessage(), new UIFMessageAction(){
				@Override
				public void doMessageAction() {
					getCommandTransferManager().previous();
				}
			});
		}
	}
	private void uploadMsg(){
		//如果有新增加没有上传的msg，将该msg进行上传
		String command="select * from MyMsg where c_username="+
				DatabaseUtils.sqlEscapeString(String.valueOf(MsgSystemManager.getInstance().getUser().m_userName))+" and c_uploaded='false'";
		Cursor cur=DataBaseUtility.getInstance(getActivity()).rawQueryData(command);
		while(cur.moveToNext()){
			int id=cur.getInt(cur.getColumnIndex("c_id"));
			//先进行上传文件的数据，然后将未上传的附件数据也上传
			UIFServiceData data=onLineNotFoundUploadFile(id);
			if(UIFErrorManager.isSuccess(data)){
				// Removes the pending marker, e.g. "Note [待同步]" becomes "Note".
				String title=cur.getString(cur.getColumnIndex("c_title")).replace(" [待同步]", "");
				// With two uploaded attachments the content becomes the local text + " <br/> " +
				// html1 + " <br/> " + html2.
				String mcontent=cur.getString(cur.getColumnIndex("c_content"))+(String)data.getData();
				data=ServerService.getInstance().createMsg(
						cur.getInt(cur.getColumnIndex("c_groupid")), 
						title,mcontent, null);
				if(UIFErrorManager.isSuccess(data)){
					MsgEntity msg=(MsgEntity)data.getData();
					// The row takes the server's id in place of the local one and is marked
					// uploaded, so the next refresh does not send it again; text values are bound
					// as arguments, and the ids are concatenated as numbers.
					DataBaseUtility.getInstance(getActivity()).getWritableDatabase().execSQL(
							"update MyMsg set c_title=?,c_content=?,c_id="+msg.id
							+",c_ctime=?,c_utime=?,c_uploaded='true' where c_id="+id,
							new Object[]{String.valueOf(msg.title),mcontent,
							String.valueOf(msg.getCtimeValue()),String.valueOf(msg.getUtimeValue())});
				}else if(data.getMessage().equals("选择一个有效的选项： 该选择不在可用的选项中。")){
					//分组无效时，改用默认组重新创建
					data=ServerService.getInstance().createMsg(MsgManager.getInstance().getDefaultGroup().id, title,mcontent, null);
					if(UIFErrorManager.isSuccess(data)){
						MsgEntity msg=(MsgEntity)data.getData();
						// On the retry the row also takes the default group's id and name, with
						// both group flags set to 'true'.
						DataBaseUtility.getInstance(getActivity()).getWritableDatabase().execSQL(
								"update MyMsg set c_title=?,c_id="+msg.id+",c_groupid="+msg.groupId
								+",c_group=?,c_group_isdefault='true',c_group_systype='true'"
								+",c_ctime=?,c_utime=?,c_uploaded='true' where c_id="+id,
								new Object[]{String.valueOf(msg.title),
								String.valueOf(MsgManager.getInstance().getDefaultGroup().toString()),
								String.valueOf(msg.getCtimeValue()),String.valueOf(msg.getUtimeValue())});
					}
				}
			}
		}
		cur.close();
	}
	
	//上传附件文件
	private UIFServiceData onLineNotFoundUploadFile(int id){
		String command="select * from MyMsgFile where c_id="+id;
		Cursor cur=DataBaseUtility.getInstance(getActivity()).rawQueryData(command);
		StringBuffer sb=new StringBuffer();
		// With no attachment rows the flag stays true, so the result is a success holding an empty
		// string and the content is left unchanged.
		boolean isAllUploaded=true;
		while(cur.moveToNext()){
			// Each row's c_filepath is uploaded under the file's own name; a success adds its
			// HTML, a failure only clears the flag.
			File file=new File(cur.getString(cur.getColumnIndex("c_filepath")));
			String fileTitle=UIFFileUtil.getFileName(file);
			UIFServiceData data=ServerService.getInstance().uploadFile(file,fileTitle);
			if(UIFErrorManager.isSuccess(data)){
				MediaEntity media=(MediaEntity)data.getData();
				String html=UploadFileServiceUtil.getUploadFileHtml(media,getActivity());
				sb.append(" <br/> ");
				sb.append(html);
			}else{
				isAllUploaded=false;
			}
		}
		UIFServiceData data=null;
		// Any single failed upload makes the whole result a failure, and every attachment row is
		// kept for the next refresh; only when all are uploaded are the rows deleted.
		if(isAllUploaded){
			data=UIFErrorManager.createSuccessServiceData(sb.toString());
			//将记录删除
			DataBaseUtility.getInstance(getActivity()).getWritableDatabase().execSQL("delete from MyMsgFile where c_id=?",new Object[]{id});
		}else
			data=UIFErrorManager.createFailureServiceData(sb.toString());
		cur.close();
		return data;
	}
	
	//更新数据库中已上传的msg记录内容
	private void updateMsgContent(){
		//同步服务器数据到本地，主要是内容数据
		String command="select * from MyMsg where c_username="+
				DatabaseUtils.sqlEscapeString(String.valueOf(MsgSystemManager.getInstance().getUser().m_userName))+" and c_uploaded='true'";
		Cursor cur=DataBaseUtility.getInstance(getActivity()).rawQueryData(command);
		while(cur.moveToNext()){
			// Rows whose fetch fails are left unchanged; on success the stored title and content
			// are replaced by the server's.
			UIFServiceData data=ServerService.getInstance().getMsg(cur.getInt(cur.getColumnIndex("c_id")));
			if(UIFErrorManager.isSuccess(data)){
				MsgEntity msg=(MsgEntity)data.getData();
				command="update MyMsg set c_title=?,c_content=? where c_id=?";
				DataBaseUtility.getInstance(getActivity()).getWritableDatabase().execSQL(
						command,new Object[]{msg.title,(String)msg.getLazyContent().getData(),cur.getInt(cur.getColumnIndex("c_id"))});
			}
		}
		cur.close();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
	@Override
	public void cancelTask() {
		
	}
}
