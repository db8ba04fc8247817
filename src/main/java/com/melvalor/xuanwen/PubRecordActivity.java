/*
 * Shows the publication records handed over in the launching intent and lets the user delete one
 * after confirming. The list is filled once in onCreate and drawn by PubRecordAdapter. A row's
 * delete button opens a confirmation dialog, and deletePub then makes the network call on a worker
 * thread. The worker posts the result to the handler, which updates the list and adapter on the
 * main thread, clears is_submitting and dismisses the progress dialog. The handler and
 * progressDialog are created in onCreate, so deletePub must not run before onCreate has finished.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.PubRecordEntity;
import com.melvalor.xuanwen.test.DialogManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PubRecordActivity extends BaseActivity {

    private static final String TAG = "PubRecordActivity";
    /**
     * Message code the handler switches on to recognise a finished delete.
     */
    private static final int TASK_DELETE_PUB = 100;
    
    /**
     * Backing list for the adapter. It is only changed on the main thread, in onCreate and in the
     * handler, so the adapter never sees it change mid-layout.
     */
    private List<PubRecordEntity> records = new ArrayList<PubRecordEntity>();
    /**
     * Allows one delete at a time: deletePub sets it and the handler clears it whatever the
     * outcome. A second confirmation that arrives while a delete is running is silently dropped.
     */
    private boolean is_submitting = false;
    private View progress = null;
    private ListView lv = null;
    private ProgressDialog progressDialog = null;
    
    private PubRecordAdapter adapter = null;
    
    private Handler handler = null;
    
    /**
     * Does nothing while another delete is in flight. Otherwise it shows a non-dismissable
     * progress dialog and starts the worker thread.
     */
    private void deletePub(final PubRecordEntity record){
        if(!is_submitting){
            is_submitting = true;
            progressDialog.setMessage("正在删除...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    // Blocking network call, which is why it runs off the main thread.
                    ResultData resultData = AppChannelManager.getInstance(getApplicationContext()).deletePub(record.pub_id);
                    if (ResultManager.isOk(resultData)) {
                        // The list changes on the main thread, with its adapter, so the record
                        // goes there with the result.
                        resultData.setData(record);
                    }
                    // The result always goes back through the handler, success or failure, so the
                    // flag and dialog are always reset.
                    Message msg = new Message();
                    msg.what = TASK_DELETE_PUB;
                    msg.obj = resultData;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.zoom_enter, R.anim.push_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondboot);
        
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                
                ResultData resultData = (ResultData)msg.obj;
                
                switch (msg.what) {
                case TASK_DELETE_PUB:
                    if (ResultManager.isOk(resultData)) {
                        // Removes the very instance the row was built from, since the worker
                        // attached that same object. The count then drops by one, and
                        // notifyDataSetChanged redraws the list.
                        records.remove(resultData.getData());
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // On failure the list is left as it was and the server's message is shown.
                        ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
                    }
                    break;
                }
                
                // Reset on both paths so the user can try again after a failure.
                is_submitting = false;
                
                if(progressDialog.isShowing()){
                    progressDialog .dismiss();
                }
            }
            
        };
        
        Intent intent = getIntent();
        
        // The extra is read as a serialized Object[]. With no intent or no extra the list stays
        // empty. An element of another type would throw ClassCastException in the loop.
        Object[] arr = (Object[]) (intent != null ? intent.getSerializableExtra("record") : null);
        if(arr != null){
            for(int i=0;i<arr.length;i++){
                records.add((PubRecordEntity)arr[i]);
            }
        }
        
        progressDialog = new ProgressDialog(this);
        progress = findViewById(R.id.like);
        progress.setVisibility(View.GONE);
        
        // The header's back control behaves like the system back key, including the exit
        // animation.
        findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                PubRecordActivity.this.onBackPressed();
            }
        });
        
        ((TextView) findViewById(R.id.old_pwd)).setText("投稿记录");
        lv = (ListView) findViewById(R.id.list);
        adapter = new PubRecordAdapter();
        lv.setAdapter(adapter);
    
    }

    /**
     * Reads records directly. getCount follows the list size, so notifying after a removal is
     * enough to refresh.
     */
    private class PubRecordAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View contentView = getLayoutInflater().inflate(R.layout.row_takephoto_item, null);
            // Captured as final so the delete button acts on this row's record even if positions
            // shift before the dialog is confirmed.
            final PubRecordEntity record = records.get(position);
            
            // Deletion needs a confirmation, and deletePub runs only from the dialog's positive
            // click.
            contentView.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    DialogManager.createDialog(PubRecordActivity.this, new DialogManager.DialogClickListener() {
                        
                        @Override
                        public void onClick() {
                            deletePub(record);
                        }
                    }, "确定删除投稿?");
                }
            });
            
            ((TextView) contentView.findViewById(R.id.text_size)).setText(records.get(position).limb);
            ((TextView) contentView.findViewById(R.id.size_reduce)).setText(records.get(position).leaf);
            ((TextView) contentView.findViewById(R.id.comment_files)).setText(CommonUtil.getShowValue(records.get(position).ctime));
            
            return contentView;
        }
        
    }
}
