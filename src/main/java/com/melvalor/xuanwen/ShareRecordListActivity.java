/*
 * Shows the share records of one item: a background thread fetches them as a JSON array and fills
 * the shared list, then posts a load message whose handler attaches the adapter on the main
 * thread. Each row shows a user name, the share time and the read state, plus a delete action for
 * the logged-in user's own shares. A delete runs from a confirmation dialog to a background server
 * call, then a main-thread row removal, then a handler message that reports the outcome and
 * unlocks further deletes.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ShareEntity;
import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.ShareManager;
import com.melvalor.xuanwen.test.UserManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareRecordListActivity extends BaseActivity {
    private static final String TAG = "ShareRecordListActivity";

    /**
     * Message codes that tell the handler which background task produced the ResultData carried in
     * message.obj.
     */
    private static final int TASK_LOAD_SHARE_RECORD = 100;
    private static final int TASK_DELETE_SHARE = 200;

    private String id = null;
    /**
     * Guards against overlapping deletes. It is set when a delete starts and cleared only by the
     * handler once the result arrives, so taps in between are ignored.
     */
    private boolean is_submitting = false;
    private ListView lv = null;
    private View progress = null;
    private ProgressDialog progressDialog = null;
    /**
     * The loading thread fills this before it sends the load message, and after that it is changed
     * only on the main thread, so the adapter never sees it mid-load.
     */
    private List<ShareEntity> shares = new ArrayList<ShareEntity>();
    private RecordAdapter adapter = null;
    /**
     * Created while the activity is being constructed on the main thread, so its messages run
     * there and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            ResultData resultData = (ResultData)message.obj;
            switch (message.what) {
                case TASK_LOAD_SHARE_RECORD:
                    if (ResultManager.isOk(resultData)) {
                        // The adapter is created only after a successful load, so until then the
                        // list has none. On failure the progress view stays visible under the
                        // toast.
                        adapter = new RecordAdapter();
                        lv.setAdapter(adapter);
                        progress.setVisibility(View.GONE);
                    } else {
                        ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
                    }
                    break;
                case TASK_DELETE_SHARE:
                    if (ResultManager.isOk(resultData)) {
                        ToastUtils.showShort(getApplicationContext(), "删除成功");
                    } else {
                        ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
                    }
                    // adapter is non-null here because a delete can only start from one of its
                    // rows. The row removal was queued with runOnUiThread before this message, on
                    // the same main queue, so it has already run.
                    adapter.notifyDataSetChanged();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cleared after success and failure alike, so a failed delete can be tried
                    // again.
                    is_submitting = false;
                    break;
            }
        }
    };

    private void deleteShare(final ShareEntity share) {
        if (!is_submitting) {
            is_submitting = true;
            progressDialog.setMessage("正在删除...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread because it makes a server call. The handler message
                    // below is sent whatever the result, which always closes the progress dialog.
                    ResultData resultData =
                            ShareManager.getInstance(getApplicationContext()).deleteChild(share.id);
                    // The entry stays in the list if the server call fails. It is removed on the
                    // main thread, together with the redraw, so the list never shrinks under a layout.
                    if (ResultManager.isOk(resultData)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shares.remove(share);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    Message message = new Message();
                    message.what = TASK_DELETE_SHARE;
                    message.obj = resultData;
                    handler.sendMessage(message);
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the override then applies these animations to
        // that finish.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondboot);

        // Without extras a fixed id is used. With extras, the value stored under the id key is
        // taken as it is.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id = extras.getString("id");
        } else {
            id = "15713";
        }

        progressDialog = new ProgressDialog(this);
        lv = (ListView)findViewById(R.id.list);
        progress = findViewById(R.id.like);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The item id sits between the base URL and the share path; for id 42 the request
                // goes to the base URL followed by 42/share/.
                String url = APIUrls.URL_GET_SHARE_RECORDS + id + "/share/";
                ResultData data = APIHttpClientConnection.get(url, getApplicationContext());
                if (ResultManager.isOk(data)) {
                    try {
                        // Records are appended one at a time, so a JSONException keeps the ones
                        // parsed before it. The load message is still sent and those rows are
                        // shown.
                        JSONArray array = new JSONArray((String)data.getData());
                        for (int i = 0; i < array.length(); i++) {
                            ShareEntity model =
                                    ShareEntity.getInstanceFromJson(array.optJSONObject(i));
                            shares.add(model);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Message message = new Message();
                message.obj = data;
                message.what = TASK_LOAD_SHARE_RECORD;
                handler.sendMessage(message);
            }
        }).start();

        // The page view works as a back button and so gets the same exit animation.
        findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView title = (TextView)findViewById(R.id.old_pwd);
        title.setText("分享记录");
    }

    class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shares.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled. A new row is inflated and its child views are cached in a
            // ViewHolder stored as its tag, and a reused row takes that holder back from the tag.
            ViewHolder holder = null;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_top_image_item, null);
                holder = new ViewHolder();
                holder.head = (ImageView)view.findViewById(R.id.name);
                holder.name = (TextView)view.findViewById(R.id.time);
                holder.time = (TextView)view.findViewById(R.id.comment_files);
                holder.delete = (TextView)view.findViewById(R.id.edit_name);
                holder.state = (TextView)view.findViewById(R.id.divider);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            final ShareEntity share = shares.get(i);
            holder.name.setText(share.master.username);
            holder.time.setText("分享:" + CommonUtil.getShowValue(share.getCtime()));
            // A blank read time means the share has not been read yet.
            if (CommonUtil.isBlank(share.getReadTime())) {
                holder.state.setText("未阅读");
            } else {
                holder.state.setText("阅读:" + CommonUtil.getShowValue(share.getReadTime()));
            }
            UserEntity user =
                    UserManager.getInstance(getApplicationContext()).getUser();
            // Only the user who made the share may delete it
            holder.delete.setVisibility(View.VISIBLE);
            // Visibility was reset to visible just above because a recycled row may still be GONE
            // from a share it showed earlier. The button is hidden when the share's opMaster name
            // differs from the logged-in user's.
            if (!share.opMaster.username.equals(user.username)) {
                holder.delete.setVisibility(View.GONE);
            }
            // The listener captures this row's share, so it is replaced on every bind to match the
            // share the recycled row now shows.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.createDialog(ShareRecordListActivity.this, new DialogManager.DialogClickListener() {
                        @Override
                        public void onClick() {
                            deleteShare(share);
                        }
                    }, "确定删除分享?");
                }
            });
            return view;
        }
    }

    /**
     * Holds a row's child views so that binding skips repeated findViewById lookups.
     */
    static class ViewHolder {
        ImageView head;
        TextView name;
        TextView time;
        TextView delete;
        TextView state;
    }
}
