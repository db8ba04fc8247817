/*
 * Stand-in for the outside com.wgf library's Sina Weibo sign-in screen (a sign-in service that
 * cannot be had here): asks the user to allow the app; allowing keeps a new token and finishes
 * with RESULT_OK, refusing or Back finishes with RESULT_CANCELED.
 */
package com.wgf.sina.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.util.UUID;

public class SinaWeiBoAuthActivity extends Activity {
	/** The token's life in seconds. */
	private static final String EXPIRES_IN = "604800";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(this);
		message.setText("授权应用访问你的新浪微博帐号");
		layout.addView(message);
		Button allow = new Button(this);
		allow.setId(android.R.id.button1);
		allow.setText("授权");
		allow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Oauth2AccessToken token = new Oauth2AccessToken(UUID.randomUUID().toString().replace("-", ""), EXPIRES_IN);
				AccessTokenKeeper.keepAccessToken(getApplicationContext(), token);
				setResult(RESULT_OK);
				finish();
			}
		});
		layout.addView(allow);
		Button refuse = new Button(this);
		refuse.setId(android.R.id.button2);
		refuse.setText("取消");
		refuse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(refuse);
		setContentView(layout);
	}
}
