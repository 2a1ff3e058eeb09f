/*
 * A fallback page that builds its centred text view in code, so it needs no layout resource.
 */
package com.melvalor.android.engine.command;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.fragment.UIFBodyFragment;

/**
 * 页面创建失败时显示的页面，界面在代码中生成
 */
public class UIFFragmentCreationFailureFragment extends UIFBodyFragment
{
	public UIFFragmentCreationFailureFragment(UIFCommand in_Command, UIFApplicationActivity in_Activity)
	{
		super(in_Command, in_Activity);
	}

	@Override
	protected View myOnCreateView(LayoutInflater in_Inflater, ViewGroup in_Container, Bundle in_SavedInstanceState)
	{
		UIFCommand command = getCommand();
		// The brief is preferred over the full name; with no command, the text is only the fixed
		// prefix.
		String name = (command == null) ? "" : (command.getBrief() != null ? command.getBrief() : command.getName());
		TextView view = new TextView(in_Inflater.getContext());
		view.setGravity(Gravity.CENTER);
		view.setText("页面创建失败：" + name);
		return view;
	}
}
