/*
 * Keeps a draggable floating view as an overlay window for the life of the service. onCreate
 * inflates it, attaches a touch listener and adds it at the top-left with wrap-content size, and
 * onDestroy removes it. Dragging sets the window's x and y to the raw touch point minus the offset
 * inside the view. On release the window snaps to the left or right side of the screen.
 */
package com.melvalor.msg.mainapp.app;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melvalor.msg.R;

public class FloatServiceX extends Service{
    private View view;
    private View vBg;
    private ImageView ivControl;
    private ImageView ivShare;
    private ImageView ivCamera;
    private ImageView ivRecord;

    // 以屏幕左上角为原点，屏幕的位置
    private float x;
    private float y;

    // 手指在控件上的位置
    private float viewTouchX;
    private float viewTouchY;
    // 开始位置
    private float startX;
    private float startY;

    private boolean isShow = false;
    private boolean isExpand = false;
    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        view = LayoutInflater.from(this).inflate(
                R.layout.view_floatwindow, null);
        // Unlike FloatService, the listener sits on the root view, so a press anywhere on the view
        // starts a drag.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                x = event.getRawX();
                y = event.getRawY()-25;

                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:

                        // 获取相对View的坐标，即以此View左上角为原点
                        viewTouchX = event.getX();
                        viewTouchY = event.getY();

                        startX = x;
                        startY = y;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The 10 px dead zone on both axes keeps a tap from moving the window.
                        if(Math.abs(x - startX)<10&&Math.abs(y - startY)<10)
                            break;

                        refreshFloatViewPos();

                        break;
                    case MotionEvent.ACTION_UP:

                        if((x-startX)<5){
                        }
                        stickyWindow();

                        viewTouchX = 0;
                        viewTouchY = 0;
                        break;
                }

                return true;
            }
        });
        wm = (WindowManager) getApplicationContext().getSystemService(
                WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // TYPE_PHONE places the view above other apps, and the two flags let touches outside it
        // and key input go to the windows below.
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


        wm.addView(view, wmParams);
    }

    //刷新位置
    private void refreshFloatViewPos(){

        // The same offset rule as FloatService: the point pressed inside the view stays under the
        // finger.
        wmParams.x = (int)(x - viewTouchX);
        wmParams.y = (int)(y - viewTouchY);

        wm.updateViewLayout(view, wmParams);
    }

    //吸附屏幕
    @SuppressWarnings("deprecation")
    private void stickyWindow(){

        // Only x changes. A left edge at or left of the screen middle goes to 0, otherwise the
        // window moves to the right side. y stays where the drag ended.
        if(wmParams.x <= (wm.getDefaultDisplay().getWidth()/2))
            wmParams.x = 0;
        else
            wmParams.x = wm.getDefaultDisplay().getWidth()-wmParams.width;

        wm.updateViewLayout(view, wmParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("tag", "===================\nI'm closed\n===================");
        // The view is added once in onCreate, so it is still attached at this point.
        wm.removeView(view);
    }
}
