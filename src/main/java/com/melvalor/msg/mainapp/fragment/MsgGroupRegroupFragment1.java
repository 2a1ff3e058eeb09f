/*
 * Page for moving chosen messages out of one group into another group. setData turns the command
 * data into the source group, whose messages the list shows. Tapping a row toggles its message in
 * msgSelected and shades it gray. OK, when something is selected, asks for a target in a dialog
 * listing every group from MsgManager. The chosen group is passed as the task argument, and
 * doAsyncTask moves each selected message there until one move fails. doUpdateWindow redraws the
 * list and goes back on success, or shows the failure message.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.MsgManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 重新分组消息组里面的消息
 *
 */
public class MsgGroupRegroupFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction{
    /**
     * Id passed to the async task manager; the task methods do not switch on it because this page
     * has only one task.
     */
    private static final int TASK_MOVE_MSG         = 100;
    /**
     * Source group, set in setData; the adapter and tap handler index its messages, so setData
     * must run before the list is shown.
     */
    private MsgGroupEntity                  group               = null;
    private ListView                        msgListView         = null;
    /**
     * Messages chosen for moving, matched with remove and contains, so it relies on MsgEntity
     * equality.
     */
    private List<MsgEntity>                 msgSelected	= new ArrayList<MsgEntity>();

    public MsgGroupRegroupFragment1(UIFCommand command,UIFApplicationActivity activityObj) {
        super(command,activityObj);
    }

    @Override
    protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sliding is disabled while regrouping, in the MainActivity1 host.
        if (getActivity() instanceof MainActivity1)
            ((MainActivity1)getActivity()).getSlidingMenu().setSlidingEnabled(false);
        return super.myOnCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViewById(R.id.msglistmove_back_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getCommandTransferManager().previous();
            }
        });
        findViewById(R.id.msglistmove_ok_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // With nothing selected, no dialog opens.
                if (msgSelected.isEmpty()) return;
                // 选择目标分组后移动选中的收藏
                final List<MsgGroupEntity> groups = (List<MsgGroupEntity>)MsgManager.getInstance().getAllGroups().getData();
                CharSequence[] titles = new CharSequence[groups.size()];
                for (int i = 0; i < titles.length; i++) titles[i] = groups.get(i).getTitle();
                new AlertDialog.Builder(getActivity()).setItems(titles, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen group travels as the only element of the task arguments,
                        // which doAsyncTask reads as datas[0].
                        getAsyncTaskManager().execute(TASK_MOVE_MSG, "正在操作...", new Object[]{groups.get(which)}, MsgGroupRegroupFragment1.this);
                    }
                }).show();
            }
        });
        msgListView = (ListView)findViewById(R.id.msglistmove_list);
        msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                        MsgEntity msg = group.getAllMsgs().get(position);
                        // remove returns false for a message that was not selected, which then
                        // gets added; a second tap on the same row deselects it.
                        if (!msgSelected.remove(msg)) msgSelected.add(msg);
                        // Shading reflects the selection right after the toggle, without a list
                        // refresh.
                        view.setBackgroundColor(msgSelected.contains(msg) ? Color.LTGRAY : Color.TRANSPARENT);
                    }
                });
        msgListView.setAdapter(new MyMsgMoveAdapter());
    }
    
    @Override
    public void setData(String commandName, Object data) {
        super.setData(commandName, data);
        group = MsgGroupEntity.toGroupEntity(data);
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_msglistmove1;
    }

    /**
     * 自定义的适配器
     *
     */
    private class MyMsgMoveAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return group.getAllMsgs().size();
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
            View convert = LayoutInflater.from(getActivity()).inflate(R.layout.row_msg_show1, null);
            TextView tv = (TextView)convert.findViewById(R.id.row_msg_name);
            tv.setText(group.getAllMsgs().get(position).title);
            // Shading is recomputed from msgSelected, keeping redrawn rows in step with the
            // selection.
            convert.setBackgroundColor(msgSelected.contains(group.getAllMsgs().get(position)) ? Color.LTGRAY : Color.TRANSPARENT);
            return convert;
        }
    }

    @Override
    public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
        // Stays a success result only if every move succeeds; OK guarantees at least one message
        // is tried.
        UIFServiceData data = UIFErrorManager.createSuccessServiceData();
        // Works on a copy, since moved messages are removed from msgSelected during the loop. If
        // three are selected and the second move fails, one leaves the selection, two stay
        // selected, and the failing result is returned.
        for (MsgEntity msg : new ArrayList<MsgEntity>(msgSelected)) {
            data = MsgManager.getInstance().moveMsgToGroup(msg, (MsgGroupEntity)datas[0]);
            if (!UIFErrorManager.isSuccess(data)) break;
            msgSelected.remove(msg);
        }
        return data;
    }

    @Override
    public void doUpdateWindow(UIFServiceData data, int taskId) {
        ((BaseAdapter)msgListView.getAdapter()).notifyDataSetChanged();
        if (UIFErrorManager.isSuccess(data)) getCommandTransferManager().previous();
        else getMessageManager().showMessage(data.getMessage());
    }

    /**
     * Cancelling does no extra work; messages already moved stay moved.
     */
    @Override
    public void cancelTask() {
        
    }
}
