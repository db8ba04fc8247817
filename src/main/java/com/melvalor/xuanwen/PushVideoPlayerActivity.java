/*
 * Video player opened from a push. onNewIntent takes the "video" path. With no extras or a blank
 * path it leaves to MainActivity through onBackPressed. Otherwise it stops current playback,
 * switches videoView to the new path and makes the today_left view visible.
 */
package com.melvalor.xuanwen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.test.R;
import com.wgf.util.CommonUtil;

public class PushVideoPlayerActivity extends VideoPlayerActivity {

    private static final String TAG = "PushVideoPlayerActivity";

    @Override
    public void onBackPressed() {
        openActivity(MainActivity.class);
        overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
        defaultFinish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            video_path = bundle.getString("video");
            if(CommonUtil.isBlank(video_path)){
                onBackPressed();
            } else{            
                // video_path is stored even when videoView is null, but playback is switched only
                // when the view exists.
                if(videoView != null){
                    videoView.stopPlayback();
                    videoView.setVideoPath(video_path);
                    findViewById(R.id.today_left).setVisibility(View.VISIBLE);
                }
            }
           
        } else {
            onBackPressed();
        }
    }
    
    

}
