/*
 * Shows a floating control as a system overlay window that the user can drag and that snaps to a
 * screen corner. Intents drive it: INIT adds the draggable view and builds the bottom-right panel,
 * IN shows the view again, and OUT hides it when ISINDESKTOP is false. While dragging, a touch
 * listener moves the shared LayoutParams. On release, stickyWindow snaps them to the nearest
 * corner and swaps the draggable view for the panel. The panel's control button slides another
 * button out and back with a 300 ms animation.
 */
package com.melvalor.msg.mainapp.app;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import com.melvalor.msg.R;

/**
 * Service 悬浮球<br>
 */
public class FloatService extends Service{

    // 以屏幕左上角为原点，屏幕的位置
    private float x;
    private float y;
    // 手指在控件上的位置
    private float viewTouchX;
    private float viewTouchY;
    // 开始位置
    private float startX;
    private float startY;

    /**
     * Static, so one value is shared by every instance and read when OUT arrives.
     */
    public static boolean ISINDESKTOP = true;//悬浮球所处的窗体位置，是否位于桌面

    /************************** 指令 ****************************/
    public static final String INIT = "init";//初始化

    public static final String IN = "in";//从编辑界面切换到桌面

    public static final String OUT = "OUT";//从桌面切换到编辑界面

    private WindowManager wm = null;
    /**
     * One LayoutParams object is shared by drag, snap and the panel's addView, so the panel
     * appears where the view was snapped.
     */
    private WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private View view = null;
    private View bottomRight = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //系统重启服务时intent为null，不做处理
        if(intent==null){
            return super.onStartCommand(intent, flags, startId);
        }
        //判断动作
        if(intent.getAction().equals(INIT)){//初始化，已显示时不再添加
            if(view==null){
                showFloatWindow();
                initBottomRightView();
            }
        }else if(intent.getAction().equals(IN)){//切换到桌面
            // IN and OUT only change the draggable view's visibility and leave the bottom-right
            // panel alone. Every non-null intent must carry an action, since equals is called on
            // it directly.
            if(view!=null){
                view.setVisibility(View.VISIBLE);
            }
        }else if(intent.getAction().equals(OUT)){//切换到编辑界面
            if(view!=null&&!ISINDESKTOP)
                view.setVisibility(View.GONE);
        }
        // The base implementation asks for a sticky restart, which is why a null intent can arrive
        // at the top.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //从系统中删除控件，吸附后显示的是bottomRight
        if(view!=null&&view.getParent()!=null)
            wm.removeView(view);
        // getParent is non-null only while a view is attached, so only the view that is actually
        // on screen is removed; after a snap that is bottomRight.
        if(bottomRight!=null&&bottomRight.getParent()!=null)
            wm.removeView(bottomRight);
    }

    private void showFloatWindow(){
        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_floatwindow, null);

        view.findViewById(R.id.floatwindow_ctrl).setOnTouchListener(new MyOnTouch());

        // TYPE_PHONE places the view above other apps. NOT_FOCUSABLE together with NOT_TOUCH_MODAL
        // lets key input and touches outside the view reach the windows below.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        params.format = PixelFormat.RGBA_8888;

        params.gravity = Gravity.LEFT|Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        //将屏幕右下角作为初始位置（max），实际指的是左上角坐标。
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        params.x = width;
        params.y = height;
        wm.addView(view, params);
    }

    /**
     * These defaults apply until initOffset replaces them with density-scaled values when the
     * panel is built.
     */
    private static int xOffset = 15;
    private static int yOffset = -13;

    private void initBottomRightView(){
        // The offsets are computed before the click handler that reads them exists.
        initOffset();

        bottomRight = LayoutInflater.from(getApplicationContext()).inflate(R.layout.view_floatwindow_bottom_right, null);
        //设置编辑按钮点击事件
        bottomRight.findViewById(R.id.floatwindow_ctrl).setOnClickListener(new View.OnClickListener() {
            // Per-listener state: the first click hides the button, the next one brings it back.
            boolean isshowing = true;
            @Override
            public void onClick(View v) {
                ImageButton inoutimagebutton = (ImageButton)bottomRight.findViewById(R.id.floatwindow_edit);

                if(isshowing){//如果正在显示各按钮
                    //隐藏各按钮
                    Animation animation = null;
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)inoutimagebutton.getLayoutParams();
                    // Moves the button by (rightMargin - xOffset, bottomMargin + yOffset). The
                    // show branch starts from that offset and returns to 0.
                    animation = new TranslateAnimation(0, mlp.rightMargin - xOffset, 0, yOffset + mlp.bottomMargin);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // setFillAfter keeps the button drawn at the end position while its layout
                    // margins stay the same, so the next click can compute the same offset.
                    animation.setFillAfter(true);
                    animation.setDuration(300);
                    inoutimagebutton.startAnimation(animation);

                    isshowing = false;
                }else{//如果没有显示各按钮
                    //显示各按钮
                    Animation animation = null;
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)inoutimagebutton.getLayoutParams();
                    // Starts from where the hide animation ended and returns the button to its
                    // laid-out place.
                    animation = new TranslateAnimation(mlp.rightMargin - xOffset, 0, yOffset + mlp.bottomMargin, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(300);
                    inoutimagebutton.startAnimation(animation);

                    isshowing = true;
                }
            }
        });
    }

    public void initOffset(){
        // Converts dp to pixels. At density 2 this gives 21 and -17 after truncation.
        xOffset = (int)(10.667 * getResources().getDisplayMetrics().density);
        yOffset = -(int)(8.667 * getResources().getDisplayMetrics().density);
    }

    //刷新位置
    private void refreshFloatViewPos(){

        // Subtracting the touch point inside the view keeps that point under the finger. For
        // example, a press 20 px into the view at raw x 300 puts the left edge at 280.
        params.x = (int)(x - viewTouchX);
        params.y = (int)(y - viewTouchY);

        wm.updateViewLayout(view, params);
    }

    //吸附到屏幕四角
    @SuppressWarnings("deprecation")
	private void stickyWindow(){
        // Picks the corner of the quadrant that holds the window's top-left point, and a point on
        // a centre line goes left or bottom. For example, on a 1080x1920 screen, x 600 and y 500
        // snap to (1080, 0).
        if(params.x <= (wm.getDefaultDisplay().getWidth()/2)){
            if(params.y >= (wm.getDefaultDisplay().getHeight()/2)){//左下
                params.x = 0;
                params.y = wm.getDefaultDisplay().getHeight();
            }else{//左上
                params.x = 0;
                params.y = 0;
            }
        }else{
            if(params.y >= (wm.getDefaultDisplay().getHeight()/2)){//右下
                params.x = wm.getDefaultDisplay().getWidth();
                params.y = wm.getDefaultDisplay().getHeight();
            }else{//右上
                params.x = wm.getDefaultDisplay().getWidth();
                params.y = 0;
            }
        }

        // The panel is added with the snapped params. view stays non-null, so a later INIT does
        // not rebuild.
        wm.removeView(view);
        wm.addView(bottomRight, params);
    }

    private class MyOnTouch implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event) {

            x = event.getRawX();
            y = event.getRawY()-25;//25是系统状态栏的高度

            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:

                    // Offsets relative to the touched view are taken once per gesture and used
                    // while dragging.
                    viewTouchX = event.getX();
                    viewTouchY = event.getY();

                    startX = x;
                    startY = y;

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves under 10 px on both axes from the press point are ignored, so a tap
                    // does not shift the window.
                    if(Math.abs(x - startX)<10&&Math.abs(y - startY)<10)
                        break;

                    refreshFloatViewPos();

                    break;
                case MotionEvent.ACTION_UP:

                    if((x-startX)<5){
                    }
                    // Every release runs the snap, including a press with no drag.
                    stickyWindow();

                    viewTouchX = 0;
                    viewTouchY = 0;
                    break;
            }

            // Returning true consumes the gesture so MOVE and UP events keep coming here.
            return true;
        }
    }
}
