/*
 * Decodes the image file at a reduced size so that it fits the screen, and goes back when the
 * image is tapped.
 */
package com.melvalor.msg.mainapp.fragment;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.R;

/**
 * 查看图片附件：全屏显示图片文件，点击图片返回。
 */
public class MsgImageViewFragment extends MsgMediaViewFragment {

	public MsgImageViewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	@Override
	protected void showMedia(View root) {
		ImageView image = (ImageView) root.findViewById(R.id.view_body_imageview);
		image.setVisibility(View.VISIBLE);
		// 先读尺寸，按屏幕大小缩小采样，避免大图占满内存
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(getPath(), options);
		int max = Math.max(options.outWidth, options.outHeight);
		int screen = Math.max(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		options.inSampleSize = 1;
		// Doubles the sample size while half the current decoded size still reaches the screen's
		// longer side. For example, a 4000 px image on a 1920 px screen stops at 2 and decodes at
		// about 2000 px. The screen check prevents an endless loop when the screen size is zero.
		while (screen > 0 && max / (options.inSampleSize * 2) >= screen) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		image.setImageBitmap(BitmapFactory.decodeFile(getPath(), options));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
	}
}
