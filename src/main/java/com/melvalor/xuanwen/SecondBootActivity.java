/*
 * Entry screen that moves on to MainActivity in one of three ways: an upward fling over the image,
 * a tap on the enter button, or a 2000 ms timer. is_entered is set by the fling and the tap so the
 * timer does not open MainActivity again. The back key is swallowed, so the screen cannot be left
 * any other way.
 */
package com.melvalor.xuanwen;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.test.R;

public class SecondBootActivity extends BaseActivity {

    private static final String TAG = "SecondBootActivity";

    private GestureDetector detector = null;
    private ImageView img = null;
    private ImageView enter_btn = null;
    /**
     * Read only by the delayed runnable. It must be set before navigating so the timer skips its
     * own launch.
     */
    private boolean is_entered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        
        setSwipeBackEnable(false);

        detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // Vertical distance in pixels. For y1 800 and y2 650 the distance is 150, which is
                // over 100, and y1 > y2 means upward, so MainActivity opens. A downward fling of
                // the same length does nothing.
                float y1 = e1.getY();
                float y2 = e2.getY();

                float distance = Math.abs(y1 - y2);

                if (distance > 100) {

                    if (y1 > y2) {// 表示向上滑动
                        is_entered = true;

                        openActivity(MainActivity.class);
                        overridePendingTransition(R.anim.zoom_enter, R.anim.push_up_out_slow);
                        defaultFinish();
                    }
                }

                // Returns false on every path, including after navigating.
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event lets the touch listener consume ACTION_DOWN,
                // so the view keeps receiving the move and up events the detector needs to report
                // a fling.
                return true;
            }
        });

        img = (ImageView) findViewById(R.id.clear_user);

        img.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return detector.onTouchEvent(event);
            }
        });

        enter_btn = (ImageView) findViewById(R.id.icon);
        enter_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                is_entered = true;

                openActivity(MainActivity.class);
                overridePendingTransition(R.anim.zoom_enter, R.anim.push_up_out_slow);
                defaultFinish();
            }
        });

        // Fallback launch after two seconds. It runs on the main thread's looper because the
        // Handler is created in onCreate.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!is_entered) {
                    openActivity(MainActivity.class);
                    overridePendingTransition(R.anim.zoom_enter, R.anim.push_up_out_slow);
                    defaultFinish();
                }
            }
        }, 2000l);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back without calling super, so the key never closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
