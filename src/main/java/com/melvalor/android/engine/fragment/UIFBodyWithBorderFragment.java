/*
 * When a body page with borders resumes, it goes through every fragment held by the activity's
 * support fragment manager and tells each border fragment that this page is now the current body.
 */
package com.melvalor.android.engine.fragment;

import android.support.v4.app.Fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;

import java.util.List;

/**
 * 带边框（顶栏、底栏）的主体页面：成为当前页面时通知所有边框页面
 */
public abstract class UIFBodyWithBorderFragment extends UIFBodyFragment
{
	public UIFBodyWithBorderFragment(UIFCommand in_Command, UIFApplicationActivity in_Activity)
	{
		super(in_Command, in_Activity);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getActivity() != null)
		{
			List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
			// Every border fragment found is told, so a top bar and a bottom bar are both updated;
			// other fragments are passed over.
			for (Fragment f : fragments)
			{
				if (f instanceof UIFBorderFragment)
				{
					((UIFBorderFragment) f).onSetCurrentBodyFragment(this);
				}
			}
		}
	}
}
