/*
 * Settings screen: change password, logout with confirmation, version label, push-notification
 * switch and a swipe-back gesture. The push switch is stored under "is_push" in the private "app"
 * preferences and defaults to on. onResume recomputes the user label and whether logout is offered
 * each time the screen returns to the front.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.test.ApplicationManager;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.BackGestureListener;
import com.melvalor.xuanwen.test.ContactManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;

public class SettingActivity extends BaseActivity {

    private static final String TAG = "SettingActivity";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sharelist);

        findViewById(com.melvalor.kaoke.a69.R.id.spinner).setVisibility(View.GONE);
        TextView title_area = (TextView) findViewById(R.id.title_area);
        title_area.setText("设置");

        findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setVisibility(View.GONE);

        // Temporary users get a dialog instead of the change-password screen.
        findViewById(R.id.auto_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(UserManager.getInstance(SettingActivity.this).isTempUser()){
                    DialogManager.createTempUserDialog(SettingActivity.this);
                } else{
                    openActivity(ChangePwdActivity.class);
                    overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
                }
            }
        });

        findViewById(R.id.push).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After confirmation, logout clears the user and the article, share, contact and
                // event stores. It then stops MainService, sends the "exit" action broadcast,
                // opens LoginActivity and finishes this screen.
                DialogManager.createDialog(SettingActivity.this, new DialogManager.DialogClickListener() {

                    @Override
                    public void onClick() {
                        UserManager.getInstance(getApplicationContext()).logout();
                        ArticleManager.getInstance(getApplicationContext()).clear();
                        ShareManager.getInstance(getApplicationContext()).clear();
                        ContactManager.getInstance(getApplicationContext()).clear();
                        EventManager.getInstance(getApplicationContext()).clear();

                        stopService(new Intent(SettingActivity.this, MainService.class));
                        sendBroadcast(new Intent("exit"));

                        openActivity(LoginActivity.class);
                        overridePendingTransition(R.anim.push_right_in, R.anim.zoom_exit);
                        defaultFinish();
                    }
                }, "确定注销?");
            }
        });

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        if ("api.app.example".equals("news.partner.example")) {
            findViewById(R.id.count).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openActivity(AboutActivity.class);
                    overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
                }
            });
        } else {
            // The version label is the "version" meta-data value prefixed with "v", for example
            // "1.2" giving "v1.2".
            findViewById(R.id.title_vpi).setVisibility(View.GONE);

            TextView textView = (TextView) findViewById(R.id.take_photo);
            textView.setText("v" + ApplicationManager.getInstance(SettingActivity.this).getMetaData("version"));
            textView.setVisibility(View.VISIBLE);
        }

        final ToggleButton push = (ToggleButton) findViewById(R.id.about);

        final SharedPreferences sp = getSharedPreferences("app", MODE_PRIVATE);
        // With no stored value the switch starts on, so push stays enabled until the user turns it
        // off.
        if (sp.getBoolean("is_push", true)) {
            push.setChecked(true);
        } else {
            push.setChecked(false);
        }

        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag always equals the switch state. commit writes synchronously on
                // the main thread.
                if (isChecked)
                    sp.edit().putBoolean("is_push", true).commit();
                else
                    sp.edit().putBoolean("is_push", false).commit();
            }
        });
        
        // Touches on the share view are passed to this detector, and its return value decides
        // whether they are consumed.
        final GestureDetector detector = new GestureDetector(this, new BackGestureListener(this));

        findViewById(R.id.share).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Temporary users see "未登录" and no logout entry. Other users see their first name, and the
        // logout entry is shown again.
        if(UserManager.getInstance(getApplicationContext()).isTempUser()){
            ((TextView) findViewById(R.id.change_user)).setText("未登录");
            findViewById(R.id.push).setVisibility(View.GONE);
        } else{
            UserEntity user = UserManager.getInstance(SettingActivity.this).getUser();
            
            ((TextView) findViewById(R.id.change_user)).setText(user.firstname);
            findViewById(R.id.push).setVisibility(View.VISIBLE);
        }
    }
    
}
