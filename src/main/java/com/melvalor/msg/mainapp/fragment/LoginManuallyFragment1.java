/*
 * Login screen fragment. The login button checks the user name, the password and the agreement box
 * in that order, then runs async task 3 with the entered credentials. The quick button runs the
 * TASK_QUICK task, which registers an account and then logs in with it. doAsyncTask returns a
 * service result, and doUpdateWindow either sends the activate command or shows the result's
 * message as a toast. A dropdown popup lists the saved users loaded in the constructor; picking
 * one fills both fields and sets the two option boxes. The forgot-password, register and agreement
 * controls only send command names built in the constructor.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.melvalor.msg.entity.UserAndPws;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.system.MsgApplication;
import com.melvalor.msg.system.MsgConfigureManager;

import java.util.List;

public class LoginManuallyFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction{
    /**
     * Task id for the quick path. doAsyncTask and doUpdateWindow switch on it alongside the
     * manual-login id 3, so the two values must stay different.
     */
    private static final int TASK_QUICK      = 100;
    /**
     * Taken from the host activity when the fragment is built, and sent after either task
     * succeeds.
     */
    protected String                    mActivateCommand = null;
    private String                      mNewUserCommand  = null;
    private String                      mRecover1        = null;
    private String                      mAgreementCommand  = null;
    private CheckBox                    remember;
    private CheckBox                    auto;
    private CheckBox                    agreement;
    /**
     * Saved users read once in the constructor; the popup's adapter and its click handler both
     * index this list by row position.
     */
    private List<UserAndPws.UserPw>     nameList         = null;
    /**
     * Null until the dropdown is first opened; initUsernamePop replaces it with a new window each
     * time the list is opened.
     */
    private PopupWindow                 usernamePop      = null;

    /**
     * Builds each navigation command by qualifying a short name with the current package, and
     * reads the saved-user list from the configuration's DATA_USERS attribute.
     */
    public LoginManuallyFragment1(UIFCommand command,UIFApplicationActivity activityObj) {
        super(command,activityObj);
        mActivateCommand = getActivityObj().getActivateFragmentCommand();
        mNewUserCommand = UIFCommand.getFullCommandName(getCurrentPackage(),"COMMAND_NEWUSER"); 
        mRecover1 = UIFCommand.getFullCommandName(getCurrentPackage(),"COMMAND_RECOVER_PW1"); 
        nameList = ((UserAndPws)getConfigureManager().getObjectAttribute(MsgConfigureManager.DATA_USERS,UserAndPws.class)).getUsers();
        mAgreementCommand = UIFCommand.getFullCommandName(getCurrentPackage(),"COMMAND_USERLINCENSE");
    }

    @Override
    protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sliding is disabled while the login page is shown, in the MainActivity1 host.
        if (getActivity() instanceof MainActivity1)
            ((MainActivity1)getActivity()).getSlidingMenu().setSlidingEnabled(false);
        return super.myOnCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up only after the parent has created the view; doAsyncTask reads auto and
        // remember, so these must be set before any task can start.
        remember = (CheckBox)findViewById(R.id.loginman_remember);
        auto = (CheckBox)findViewById(R.id.loginman_auto);
        agreement = (CheckBox)findViewById(R.id.loginman_agreement);
        agreement.setChecked(true);
        // Toggles the dropdown: a missing or hidden popup is rebuilt and shown, and a visible one
        // is dismissed.
        findViewById(R.id.loginman_username_list).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                if(usernamePop==null){
                    initUsernamePop();
                }else if(!usernamePop.isShowing()){
                    initUsernamePop();
                }else{
                    usernamePop.dismiss();
                }
            }
        });
        findViewById(R.id.loginman_login_btn).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Only the first failed check shows a toast. A name of "  " trims to empty and is
                // rejected, while the password is checked untrimmed, so a password of spaces
                // passes.
                if(((EditText)findViewById(R.id.loginman_username)).getText().toString().trim().equals("")){
                    Toast.makeText(getActivity().getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
                }else if(((EditText)findViewById(R.id.loginman_password)).getText().toString().equals("")){
                    Toast.makeText(getActivity().getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                }else if(!agreement.isChecked()){
                    Toast.makeText(getActivity().getApplicationContext(), "请勾选用户使用协议", Toast.LENGTH_SHORT).show();
                }else{
                    // The trimmed name goes in slot 0 and the password as typed in slot 1, which
                    // is the layout that case 3 of doAsyncTask reads.
                    String[] datas =  new String[]{((EditText)findViewById(R.id.loginman_username)).getText().toString().trim(),((EditText)findViewById(R.id.loginman_password)).getText().toString()};
                    getAsyncTaskManager().execute(3, "正在登录...", datas,LoginManuallyFragment1.this);
                }
            }
        });
        // 快速体验
        findViewById(R.id.loginman_quick_btn).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(!agreement.isChecked()){
                    Toast.makeText(getActivity().getApplicationContext(), "请勾选用户使用协议", Toast.LENGTH_SHORT).show();
                }else{
                    // No arguments are passed, because the quick task takes all its input from the
                    // registration result.
                    getAsyncTaskManager().execute(TASK_QUICK, "正在登录...", null,LoginManuallyFragment1.this);
                }
            }
        });
        findViewById(R.id.loginman_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommandTransferManager().command(mRecover1);
            }
        });
        findViewById(R.id.loginman_reg).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                getCommandTransferManager().command(mNewUserCommand);
            }
        });
        findViewById(R.id.agreement_detail).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                getCommandTransferManager().command(mAgreementCommand);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_loginmanually1;
    }


    /**
     * Builds a new list popup as wide as the user-name field and shows it just below that field,
     * with its height wrapping the rows.
     */
    private void initUsernamePop(){
        View usernameView = LayoutInflater.from(getActivity()).inflate(R.layout.view_usernamelist_pop, null);
        final ListView nameListview = (ListView)usernameView.findViewById(R.id.usernamelist_list);
        nameListview.setAdapter(new MyNameListAdapter());
        nameListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                    ((EditText)findViewById(R.id.loginman_username)).setText(nameList.get(position).m_username);
                    ((EditText)findViewById(R.id.loginman_password)).setText(nameList.get(position).m_password);
                    //密码不为空则勾选记住密码，否则不勾选；自动登录总是取消勾选
                    if(nameList.get(position).m_password==null||nameList.get(position).m_password.equals("")){
                        remember.setChecked(false);
                    }else{
                        remember.setChecked(true);
                    }
                    auto.setChecked(false);
                    usernamePop.dismiss();
            }
        });
        int[] location = new int[2];
        findViewById(R.id.loginman_username).getLocationOnScreen(location);
        // Shifts the popup's top edge to the bottom of the field. For example, a field whose top
        // is at screen y 300 and whose height is 60 gives y 360.
        location[1] += findViewById(R.id.loginman_username).getHeight();
        int width = findViewById(R.id.loginman_username).getWidth();
        int height = 2*findViewById(R.id.loginman_username).getHeight();
        usernamePop = new PopupWindow(usernameView, width,  ViewGroup.LayoutParams.WRAP_CONTENT);
        usernamePop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        usernamePop.setOutsideTouchable(false);
        usernamePop.setFocusable(true);
        // With NO_GRAVITY, the x and y values are absolute screen coordinates from
        // getLocationOnScreen; the anchor view only supplies the window to attach to.
        usernamePop.showAtLocation(findViewById(R.id.loginman_username_list), Gravity.NO_GRAVITY, location[0],location[1]);
    }

    
    
    /**
     * 自定义用户名列表的适配器
     *
     */
    private class MyNameListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return nameList.size();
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
            View convert = LayoutInflater.from(getActivity()).inflate(R.layout.row_login_user_sel1, null);
            TextView name = (TextView)convert.findViewById(R.id.username);
            name.setText(nameList.get(position).m_username);
            return convert;
        }
    }

    @Override
    public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
        UIFServiceData data = null;
        switch(taskId){
            case TASK_QUICK:
                // Registers a new account. On success, the returned data's string form is used as
                // the user name and logged in at once with a fixed password, with auto-login and
                // the remembered password always set. On failure the registration result itself is returned, so
                // doUpdateWindow shows its message.
                data = UserManager.getInstance().quickRegisterUser();
                if(UIFErrorManager.isSuccess(data)){
                    String s_user = data.getData().toString();
                    data = ((MsgApplication)getApplicationObj()).login(s_user,"1234",true,true);
                }
            break;
            case 3:
                 String user = (String)datas[0];
                 String pwr = (String)datas[1];
                 MsgApplication application =  (MsgApplication)getApplicationObj();
                 data = application.login(user,pwr,auto.isChecked(),remember.isChecked());
            break;
        }
        return data;
    }

    @Override
    public void doUpdateWindow(UIFServiceData data, int taskId) {
        switch(taskId){
            case 3:
                if(UIFErrorManager.isSuccess(data)){
                    getCommandTransferManager().command(mActivateCommand, 0, null);
                }else{
                    Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
                }
            break;
            case TASK_QUICK:
                if(UIFErrorManager.isSuccess(data)){
                    getCommandTransferManager().command(mActivateCommand, 0, null);
                }else{
                    Toast.makeText(getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
                }
            break;
        }
    }

    @Override
    public void cancelTask() {
        
    }
}
