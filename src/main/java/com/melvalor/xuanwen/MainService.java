/*
 * Runs two background jobs that post notifications while the service is started. A
 * MessageBoxThread polls the event manager every HEART_BEAT milliseconds for non-temporary users
 * and shows or clears one fixed-ID unread-count notification. An hourly Timer task fetches
 * publications released since the stored "last_time" and posts one notification per publication,
 * each opening an activity chosen by the article's content type. The shared is_running flag is set
 * in onStartCommand and cleared in onDestroy; both loops and the notification calls check it.
 * onCreate must run before onStartCommand because it creates the notification manager and the
 * message thread.
 */
package com.melvalor.xuanwen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melvalor.kaoke.a69.R;
import com.melvalor.xuanwen.entity.ArticleEntity;
import com.melvalor.xuanwen.entity.PubEntity;
import com.melvalor.xuanwen.entity.ResourceEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.EventManager;
import com.melvalor.xuanwen.test.UserManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主后台服务模块
 */
public class MainService extends Service {

    private static final String TAG = "MainService";

    /**
     * 定时器间隔（1小时）
     */
    private static final int TIMER_PERIOD = 3600 * 1000;

    /**
     * 未读消息的通知ID
     */
    private static final int NOTIFI_UNREAD = 1;

    /**
     * Sleep between message box polls: 2 * 60 * 1000 = 120,000 ms.
     */
    public static int HEART_BEAT = 2 * 60 * 1000;

    /**
     * Shared by the worker threads and the timer task; they stop looping or skip notifying once
     * onDestroy sets it to false.
     */
    private boolean is_running = false;

    /**
     * Keeps timer.schedule from running twice for the same TimerTask, which Timer rejects with
     * IllegalStateException when onStartCommand is called again.
     */
    private boolean is_timer_running = false;

    /**
     * 通知管理器
     */
    private NotificationManager mNotificationManager = null;

    /**
     * Created lazily in startPushTimer; onDestroy cancels both the timer and the task and sets
     * them to null.
     */
    private Timer timer = null;

    private TimerTask timerTask = null;

    /**
     * 消息盒子线程
     */
    private MessageBoxThread message_thread = null;

    /**
     * 清除未读消息通知
     */
    private void clearNotification() {
        // onDestroy sets the manager to null while a worker may still be finishing a pass, so the
        // null check is needed.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFI_UNREAD);
        }
    }

    /**
     * 设置通知点击以后跳转界面的意图
     */
    private Intent getOpenContentIntent(PubEntity pub) {
        // Returns null for unknown content types and for "shipin" with an empty video list;
        // showPushNotification then skips that publication.
        Intent intent = null;
        ArticleEntity article = pub.article;
        JSONObject json_obj = null;
        try {
            // If parsing fails, json_obj stays null and the branches below read from it.
            json_obj = new JSONObject(article.json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String type = article.ctype.systitle;
        // "tuji" opens the push gallery with the imageset's image array, starting at the first
        // image.
        if (type.equals("tuji")) {
            JSONArray arr = json_obj.optJSONObject("imageset").optJSONArray("images");
            Bundle bundle = new Bundle();
            bundle.putString("imageset", arr.toString());
            bundle.putInt("imageindex", 0);// 默认开始从第一张图片
            bundle.putInt("imageflag", GalleryActivity.IMG_SET);
            bundle.putString("article_id", article.id);
            bundle.putString("comment", String.valueOf(article.commentCount));
            bundle.putString("like", article.like);
            bundle.putString("imageset_title", json_obj.optJSONObject("imageset").optString("title"));
            bundle.putBoolean("enable_comment", article.enableComment);

            intent = new Intent(MainService.this, PushGalleryActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
        } else if (type.equals("shipin")) {
            JSONArray arr = json_obj.optJSONArray("videos");
            if (arr.length() > 0) {
                // Only the first video's resource URL is passed to the player.
                String url = ResourceEntity.getInstanceFromJson(arr.optJSONObject(0)).url;

                Bundle bundle = new Bundle();
                bundle.putString("video", url);
                intent = new Intent(MainService.this, PushVideoPlayerActivity.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
            }
        } else if (type.equals("lianjie")) {
            Bundle bundle = new Bundle();
            bundle.putString("url", article.webLink.url);
            intent = new Intent(MainService.this, PushWebDisplayActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
        } else if (type.equals("hunpai")) {
            LogUtil.i(TAG, "hunpai " + pub.pubId);
            Bundle bundle = new Bundle();
            // "hunpai" passes the publication id and the raw article JSON so the target view can
            // rebuild the article itself.
            bundle.putString("id", pub.pubId);
            bundle.putString("json", pub.article.json);
            intent = new Intent(MainService.this, PushPubViewActivity.class);
            intent.putExtras(bundle);
        }

        return intent;
    }

    /**
     * 设置待发信息盒子的通知
     */
    private void showNotification(int unread_count) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // Ticker, text and badge number all use the same count, e.g. 3 unread gives "3" in each.
        builder.setTicker("您收到" + String.valueOf(unread_count) + "条新消息");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("您有" + String.valueOf(unread_count) + "条新消息");
        builder.setNumber(unread_count);
        builder.setSmallIcon(com.test.R.drawable.ic_logo_white);
        builder.setAutoCancel(true);
        Intent intent = new Intent(MainService.this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent contentIntent = PendingIntent.getActivity(MainService.this, 0, // requestCode
                intent, // 跳转到主界面
                PendingIntent.FLAG_UPDATE_CURRENT); // 更新旧的Intent
        builder.setContentIntent(contentIntent);
        // The fixed ID makes each new count replace the previous notification instead of stacking.
        mNotificationManager.notify(NOTIFI_UNREAD, // 使用固定的ID
                builder.getNotification());
    }

    /**
     * 显示推送文章
     */
    private void showPushNotification(List<PubEntity> pub_list) {

        for (PubEntity pub : pub_list) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setTicker(pub.article.desc);
            builder.setContentTitle(pub.article.title);
            builder.setContentText(pub.article.desc);
            builder.setSmallIcon(com.test.R.drawable.ic_logo_white);
            builder.setAutoCancel(true);
            Intent intent = getOpenContentIntent(pub);
            if (intent == null) {
                continue;
            }
            // NEW_TASK is required when starting an activity from a service context; CLEAR_TOP
            // brings an existing instance of the target to the front.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A random request code gives each publication its own PendingIntent; with a shared
            // code, FLAG_UPDATE_CURRENT would overwrite earlier extras and every notification
            // would open the last article.
            PendingIntent contentIntent = PendingIntent.getActivity(MainService.this, UUID.randomUUID().hashCode(), // requestCode
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT); // 更新旧的Intent
            builder.setContentIntent(contentIntent);
            // The publication id, parsed as an integer, is the notification ID, so the same
            // publication pushed again replaces its earlier notification; for example pubId "1234"
            // uses ID 1234.
            mNotificationManager.notify(Integer.valueOf(pub.pubId),
                    builder.getNotification());
        }

    }

    /**
     * Same fetch as the timer task, but it repeats every 5 seconds, has no hour or preference
     * check, and adds a channel_id query parameter.
     */
    private class PushThread extends Thread {

        @Override
        public void run() {
            is_running = true;

            while (is_running) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String current_time = format.format(new Date());
                SharedPreferences preferences = getSharedPreferences("push", MODE_PRIVATE);
                String query_string = "?channel_id=A1G1Z0011000QA002A001A001A0010000T";
                // The window runs from the stored last_time to now; with no stored value it starts
                // at midnight of the current day, e.g. a current time of "<day> 14:30:00" gives
                // "<day> 00:00:00".
                String url = String.format("http://api.newsportal.example/iapi/app/publication/push/%s/%s/", preferences.getString("last_time", current_time.split(" ")[0] + " 00:00:00"),
                        current_time) + query_string;
                // The timestamps contain a space, so it is encoded as %20 before the request.
                ResultData result = APIHttpClientConnection.get(url.replace(" ", "%20"), getApplicationContext());
                if (ResultManager.isOk(result)) {
                    JSONArray arr = null;
                    try {
                        arr = new JSONArray((String) result.getData());
                        if (arr.length() > 0) {

                            List<PubEntity> list = new ArrayList<PubEntity>();

                            for (int i = 0; i < arr.length(); i++) {
                                PubEntity pub = PubEntity.getInstanceFromJson(arr.optJSONObject(i));
                                list.add(pub);
                            }
                            // Checked again because the request may take long enough for the
                            // service to be destroyed in the meantime.
                            if (is_running) {
                                showPushNotification(list);
                            }
                        }
                        // Written only after a successful response parses, even when it is empty,
                        // so a failed request or bad JSON retries the same window next time.
                        preferences.edit().putString("last_time", current_time).commit();
                    } catch (JSONException e) {
                        LogUtil.e(TAG, e.getMessage());
                    }
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * 消息通知线程
     */
    private class MessageBoxThread extends Thread {

        @Override
        public void run() {
            // Runs until onDestroy clears is_running; temporary users are skipped but still wait a
            // full heartbeat.
            while (is_running) {
                if (!UserManager.getInstance(getApplicationContext()).isTempUser()) {
                    ResultData result = EventManager.getInstance(getApplicationContext()).getAllEvent();
                    if (ResultManager.isOk(result)) {
                        if (is_running) {
                            // Read after getAllEvent succeeds, so the count reflects the refreshed
                            // event list.
                            int unread_count = EventManager.getInstance(getApplicationContext()).getAllEventCount();
                            if (unread_count > 0) {
                                showNotification(unread_count);
                            } else {
                                // A zero count removes any unread notification left from an
                                // earlier pass.
                                clearNotification();
                            }
                        }
                    }
                }
                try {
                    // onDestroy interrupts this sleep, and the loop then ends because is_running
                    // is already false.
                    Thread.sleep(HEART_BEAT);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Started-only service; returns null, so binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate()");
        super.onCreate();
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // A Thread can be started only once, which is why onStartCommand checks isAlive before
        // starting this single instance.
        message_thread = new MessageBoxThread();
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy()");
        is_running = false;
        is_timer_running = false;
        // Wakes the message thread from its sleep so it can see is_running is false.
        message_thread.interrupt();
        // Removes both the unread notification and all publication notifications.
        mNotificationManager.cancelAll();
        mNotificationManager = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand()");
        // Keeps the default start mode that the Service superclass returns.
        int result = super.onStartCommand(intent, flags, startId);
        is_running = true;
        if (!message_thread.isAlive()) {
            message_thread.start();
        }
        // 每隔1小时查一次服务器查看时候有新推送过来
        startPushTimer();
        return result;
    }

    /**
     * 开启定时器定期检查推送
     */
    private void startPushTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    SharedPreferences sp = getSharedPreferences("app", MODE_PRIVATE);
                    // Pushes are on unless the "is_push" preference in "app" has been set to
                    // false.
                    boolean is_push = sp.getBoolean("is_push", true);
                    if (is_running && is_push) {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        // Only hours 9 through 21 fetch; for example, at 8:59 or 22:00 the run
                        // does nothing and the window keeps growing until the next allowed hour.
                        if (hour < 22 && hour > 8) {
                            String current_time = format.format(new Date());
                            SharedPreferences preferences = getSharedPreferences("push", MODE_PRIVATE);
                            String url = String.format("http://api.newsportal.example/iapi/app/publication/push/%s/%s/", preferences.getString("last_time", current_time.split(" ")[0] + " 00:00:00"),
                                    current_time);
                            ResultData result = APIHttpClientConnection.get(url.replace(" ", "%20"), getApplicationContext());

                            if (ResultManager.isOk(result)) {
                                JSONArray arr = null;
                                try {
                                    arr = new JSONArray((String) result.getData());
                                    if (arr.length() > 0) {

                                        List<PubEntity> list = new ArrayList<PubEntity>();

                                        for (int i = 0; i < arr.length(); i++) {
                                            PubEntity pub = PubEntity.getInstanceFromJson(arr.optJSONObject(i));
                                            list.add(pub);
                                        }
                                        if (is_running) {
                                            showPushNotification(list);
                                        }
                                    }
                                    // Advances the window start so the next hourly run asks only
                                    // for newer publications.
                                    preferences.edit().putString("last_time", current_time).commit();
                                } catch (JSONException e) {
                                    LogUtil.e(TAG, e.getMessage());
                                }
                            }
                        }
                    }
                }
            };
        }
        if (!is_timer_running) {
            is_timer_running = true;
            // First run after 1 ms, then repeated with a fixed delay of one hour between the end
            // of one run and the start of the next.
            timer.schedule(timerTask, 1, TIMER_PERIOD);
        }
    }
}
