/*
 * Saves a received share as a collection entry. setData stores the share. myOnCreateView prefills
 * the title with the share title and fills the group spinner with all groups, preselecting the
 * default one. Validation requires a non-blank title and a chosen group. doSubmit then reads both
 * values and runs saveShareAsMsg as task 1. On success the page marks its input unchanged, shows a
 * toast and returns; on failure it shows the message and stays.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.validate.UIFInputValidationEntity;
import com.melvalor.android.engine.validate.UIFInputValidationResult;
import com.melvalor.android.engine.view.spinner.UIFSpinnerView;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomSubmittableFragment;

import java.util.List;

/**
 * 把收到的分享加入收藏：数据为ShareEntity，填写标题、选择分组后提交（saveShareAsMsg），成功后返回。
 */
public class ShareShareAddToMsg extends MsgBodyWithTopBottomSubmittableFragment implements UIFAsyncTaskAction {
	/**
	 * Has to be set through setData before the view is created, since myOnCreateView reads
	 * m_share.title.
	 */
	ShareEntity m_share = null;

	public ShareShareAddToMsg(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_addtomsg;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		((TextView) view.findViewById(R.id.view_body_title)).setText(m_share.title);
		UIFSpinnerView groupView = (UIFSpinnerView) view.findViewById(R.id.view_body_grouplist);
		// The group list is taken directly from MsgManager's result and fills the spinner; the
		// following line preselects the default group.
		groupView.setDataList((List) MsgManager.getInstance().getAllGroups().getData(), inflater);
		groupView.setData(MsgManager.getInstance().getDefaultGroup());
		return view;
	}

	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		ShareEntity share = ShareEntity.toShareEntity(data);
		if (share != null) {
			m_share = share;
		}
	}

	private String getMsgTitle() {
		// Trimmed, so a title made only of spaces counts as empty during validation.
		return ((TextView) findViewById(R.id.view_body_title)).getText().toString().trim();
	}

	private MsgGroupEntity getGroup() {
		return (MsgGroupEntity) ((UIFSpinnerView) findViewById(R.id.view_body_grouplist)).getData();
	}

	@Override
	public UIFInputValidationResult checkInputValidation() {
		UIFInputValidationResult result = new UIFInputValidationResult();
		// Each failed check adds one entity: number 1 with the title label, number 2 with the
		// group label.
		if (getMsgTitle().length() == 0) {
			result.addInputValidationEntity(new UIFInputValidationEntity(1, "收藏标题", null));
		}
		if (getGroup() == null) {
			result.addInputValidationEntity(new UIFInputValidationEntity(2, "所属分组", null));
		}
		return result;
	}

	@Override
	public void doSubmit() {
		// Title and group are read from the views here on the UI thread and passed in datas, so
		// doAsyncTask never touches views from the background.
		getAsyncTaskManager().execute(1, getStringById(R.string.operation_submit),
				new Object[] { getMsgTitle(), getGroup() }, this);
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_save);
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// datas[0] is the title and datas[1] the group, in the order doSubmit builds the array.
		return MsgManager.getInstance().saveShareAsMsg(m_share, (String) datas[0], (MsgGroupEntity) datas[1]);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// Only success leaves the page; on failure the form stays filled for another try.
		if (UIFErrorManager.isSuccess(data)) {
			clearInputChanged();
			Toast.makeText(getActivity(), "加入收藏成功", Toast.LENGTH_SHORT).show();
			getCommandTransferManager().previous();
		} else {
			getMessageManager().showMessage(data.getMessage());
		}
	}

	@Override
	public void cancelTask() {
	}
}
