/*
 * The same contact edit page as its parent, but its view creation only inflates getLayoutId()
 * without attaching it to the container, replacing the parent's myOnCreateView instead of calling
 * it.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;

/**
 * 修改联系人：与ContactContactEditFragment1相同，数据为ContactEntity。
 * MainActivity等宿主没有侧滑菜单，所以只加载布局，不做父类中对MainActivity1的转换。
 */
public class ContactContactEditFragment extends ContactContactEditFragment1 {

	public ContactContactEditFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	/**
	 * super.myOnCreateView is deliberately not called, so none of the parent's extra view setup
	 * runs here.
	 */
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 返回的视图由UIFBodyFragment.onCreateView记为根视图，findViewById在其中查找
		return inflater.inflate(getLayoutId(), container, false);
	}
}
