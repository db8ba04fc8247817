/*
 * Plays the video at the "video" extra path in a VideoView with a MediaController and closes at
 * once when the path is missing or blank. Listeners hide the loading view and start playback once
 * it is prepared, show the error codes and close on failure, and keep the controller shown after
 * completion. onPause stores the playback position and onResume seeks back to it. The back key
 * must be pressed twice within 3 seconds to leave.
 */
package com.melvalor.xuanwen;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvalor.manager.AppChannelManager;
import com.test.R;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放
 */
public class VideoPlayerActivity extends BaseActivity
{
	private static final String TAG = "VideoPlayerActivity";

	class Video
	{
		public String title;
		public String descr;
		public String url;
		public int id;
	}

	String video_path;
	String video_title;
	VideoView videoView = null;
	/**
	 * Saved playback position in milliseconds; -1 means none, so onResume does not seek.
	 */
	int position = -1;
	private boolean is_video = true;
	 MediaController controller = null;
	 
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webapp);
		setSwipeBackEnable(false);
		final Bundle b = getIntent().getExtras();
		if (b != null)
		{
			video_path = b.getString("video");
			LogUtil.i(TAG, video_path);
			if (CommonUtil.isBlank(video_path))
			{
				onBackPressed();
			}
			else
			{
				controller = new MediaController(this);
				videoView = (VideoView) findViewById(R.id.gps);
				videoView.setVideoPath(video_path);
				videoView.setMediaController(controller);

				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						// 关闭加载动画
						findViewById(R.id.today_left).setVisibility(View.GONE);
						ToastUtils.showShort(getApplicationContext(), "错误: " + what + " " + extra);
						defaultFinish();
						// Returning true marks the error handled, so the completion listener is
						// not called afterwards.
						return true;
					}
				});

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						// 关闭加载动画
						findViewById(R.id.today_left).setVisibility(View.GONE);
						videoView.requestFocus();
						mp.start();
					}
				});

				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						// A timeout of 0 keeps the controls on screen until hidden, so the user
						// can replay.
						controller.show(0);
					}
				});
				AppChannelManager.getInstance(getApplicationContext())
						.isNeedOrderAppFee(this);
			}
		}
		else
		{
			onBackPressed();
		}
	}

	//用户点击退出的计数，3秒钟内点击俩次退出
	private int keyBackClickCount = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false; 
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{   //按下了返回键
			
			// Post-increment: the first press (count 0) shows a hint and arms a 3000 ms timer that
			// resets the count; a second press in time (count 1) leaves; later presses, counts 2
			// and up, do nothing until the reset.
			switch (keyBackClickCount++) 
			{
				case 0:
					ToastUtils.showShort(this, "再按一次退出播放器");
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							keyBackClickCount = 0;
							timer.cancel();
						}
					}, 3000);
					break;
				case 1: //退出界面
					onBackPressed();
					break;
			}
			
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 应用视频暂时 实现应用在后台接着进度播放
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (videoView != null)
		{
			videoView.pause();
			position = videoView.getCurrentPosition();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// position is only set when onPause ran with a video view, so videoView is not null here.
		if (position != -1)
		{
			videoView.requestFocus();
			videoView.seekTo(position);
			position = -1;
		}
	}
}
