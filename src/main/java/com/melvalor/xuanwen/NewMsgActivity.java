/*
 * Lets the user compose a new saved article from a title, body text, a group picked from a
 * server-loaded list and attachments from the camera, sound recorder or gallery. Loading groups
 * and submitting both run on background threads, which report to the main thread through the
 * handler; it updates the group label and the progress dialog and, on success, opens the article
 * view and finishes. Each accepted activity result becomes one WrapUploadFileEntity in uploads and
 * one row in the upload strip. submit uploads a single thumbnail, then each attachment with its
 * resource record, then creates the article with HTML built from the uploaded media URLs, and
 * finally links every resource to the new article id. While is_sending is true, a second submit
 * and any change to uploads are refused.
 */
package com.melvalor.xuanwen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.DialogManager;
import com.melvalor.xuanwen.test.UploadFileManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

//新建信息
public class NewMsgActivity extends BaseActivity {

	/**
	 * Maximum number of body characters kept as the article description, e.g. a 120-character body
	 * gives a description of its first 50 characters.
	 */
	public static final int DESCR_COUNT = 50;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * source delivered the result.
	 */
	private static final int RESULT_PIC = 400;
	private static final int RESULT_PHOTO = 500;
	private static final int RESULT_RECORD = 600;
	private static final int RESULT_VIDEO = 700;
	private static final int RESULT_CAMERA_VIDEO = 900;
	private static final String TAG = "NewMsgActivity";
	
	private EditText content = null;
	private EditText title = null;
	private TextView group_name = null;
	/**
	 * Holds one row per attachment; rows are added in onActivityResult and removed by each row's
	 * own delete control.
	 */
	private LinearLayout upload = null;
	/**
	 * Spinner shown from initView until the group load has answered.
	 */
	private View progress = null;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Target group for the new article; null until the load succeeds (first group) or the user
	 * picks one, and submit does nothing while it is null.
	 */
	private ArticleGroupEntity group = null;
	/**
	 * Set on the submit thread from the create response and read by the handler to open the
	 * created article.
	 */
	private String article_id = "";
	/**
	 * Attachments in the order they were added; that order is both the upload order and the order
	 * of media blocks in the saved content.
	 */
	private List<WrapUploadFileEntity> uploads = new ArrayList<WrapUploadFileEntity>();
	/**
	 * Null until the group load succeeds; the group picker ignores clicks until then.
	 */
	private List<ArticleGroupEntity> groups = null;
	/**
	 * Message codes for the handler; every message carries a ResultData in obj.
	 */
	private static final int TASK_LOAD_GROUP = 100;
	private static final int TASK_SUBMIT_MSG = 200;
	private static final int TASK_UPDATE_PROGRESS = 300;
	/**
	 * True from the moment submit starts its thread until the handler receives TASK_SUBMIT_MSG.
	 */
	private static boolean is_sending = false;
	/**
	 * Built on the main thread during field initialisation, so handleMessage runs there and may
	 * touch views on behalf of the worker threads.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ResultData rd = (ResultData)msg.obj;
			switch (msg.what) {
			case TASK_LOAD_GROUP:
				// Without groups there is nothing to save into, so a failed load shows the error
				// and closes the screen.
				if(ResultManager.isOk(rd)){
					group_name.setText(group.title);
				}else{
					ToastUtils.showShort(getApplicationContext(), rd.getMessage());
					defaultFinish();
					NewMsgActivity.this.overridePendingTransition(R.anim.zoom_enter,R.anim.push_right_out);
				}
				// The load spinner is hidden in both outcomes.
				progress.setVisibility(View.GONE);
				break;
			case TASK_SUBMIT_MSG:
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// Cleared before the result is checked, so a failed submit can be sent again.
				is_sending = false;
				if(ResultManager.isOk(rd)){
					ToastUtils.showShort(getApplicationContext(), "新建成功");
					
					Bundle extras = new Bundle();
					// article_id was set on the submit thread before this message was posted, so
					// it holds the new id here.
					extras.putString("id", article_id);
					extras.putBoolean("is_new", true);
					openActivity(ArticleViewActivity.class, extras);
					NewMsgActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.zoom_exit);
	
					defaultFinish();
				}else{
					ToastUtils.showShort(getApplicationContext(), rd.getMessage());
				}
				break;
			case TASK_UPDATE_PROGRESS:
				// Progress messages use ResultData only to carry the text shown in the dialog.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setMessage(rd.getMessage());
				}
				break;
			}
		}
	};
	
	/**
	 * Each getNext*File call increments its counter and the matching getCurrent*File call reuses
	 * it, so a capture and its result name the same file, e.g. the first photo moves imgFileNum
	 * from 0 to 1 and both sides use XWtemp1.jpg.
	 */
	private int imgFileNum = 0;
	private int recordFileNum = 0;
	private int videoFileNum = 0;
	private int thumbnailFileNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_newslist);
		
		// initView must run first, because the handler messages started by initData use group_name
		// and progress.
		initView();
		initData();
	}
	
	@Override
	public void onBackPressed() {
		// Leaving asks for confirmation; only the confirm button closes the screen.
		DialogManager.createDialog(this, new DialogManager.DialogClickListener(){
			@Override
			public void onClick() {
				defaultFinish();
				NewMsgActivity.this.overridePendingTransition(R.anim.zoom_enter,R.anim.push_right_out);
			}
		}, "确定退出新建?");
	}

	/**
	 * Fetches all groups off the main thread and always posts the result, whether it succeeded or
	 * not.
	 */
	private void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultData rd = ArticleManager.getInstance(getApplicationContext()).getAllGroup();
				if(ResultManager.isOk(rd)){
					groups = (ArrayList<ArticleGroupEntity>)rd.getData();
					
					// The first group is preselected so submit has a target even if the user never
					// opens the picker.
					group = groups.get(0);
				}

				Message msg = new Message();
				msg.what = TASK_LOAD_GROUP;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void initView() {
		findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 后退
				onBackPressed();
			}
		});
		findViewById(R.id.top_panel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 提交
				submit();
			}
		});
		
		((TextView) findViewById(R.id.desc)).setText("新建收藏");
		content = ((EditText) findViewById(R.id.share));
		title = ((EditText) findViewById(R.id.time));
		
		group_name = ((TextView) findViewById(R.id.title_area));
		
		upload = ((LinearLayout) findViewById(R.id.pageindicator));
		progress = findViewById(R.id.like);
		// Stays visible until the handler processes TASK_LOAD_GROUP.
		progress.setVisibility(View.VISIBLE);
		
		// One dialog, reused by every submit.
		progressDialog = new ProgressDialog(this);
		
		group_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the groups have loaded there is nothing to choose from.
				if (groups == null) {
					return;
				}
				// The popup and its list are built anew on each click, so they always reflect the
				// current groups.
				ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.row_birthday_item, null);
				view.findViewById(R.id.delete).setVisibility(View.GONE);
				final PopupWindow popupWindow = new PopupWindow(view);
				ListView listView = (ListView) view.findViewById(R.id.list);
				listView.setAdapter(new MyGroupAdapter());
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						if (popupWindow.isShowing()) {
							// 隐藏窗口，如果设置了点击窗口外小时即不需要此方式隐藏
							popupWindow.dismiss(); 
						}
						group = groups.get(position);
						group_name.setText(group.title);
					}
				});
				// The popup is as wide as the group label and 150 dp high.
				popupWindow.setWidth(v.getWidth());
				popupWindow.setHeight(CommonUtil.dip2px(getApplicationContext(), 150));
				popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
				// Focusable together with outside touchable lets a touch outside the popup dismiss
				// it.
				popupWindow.setFocusable(true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.showAsDropDown(v);
			}
		});
		
		findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 录音
				addRecord();
			}
		});
		
		findViewById(R.id.gps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 视频
				addVideo();
			}
		});
		
		findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 图片
				addPic();
			}
		});
		
		findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 相册
				addPhoto();
			}
		});
	}
	
	/**
	 * Gallery image pick; onActivityResult resolves the returned Uri to a file path with
	 * getUriPath.
	 */
	private void addPhoto(){
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, RESULT_PHOTO);
	}
	/**
	 * Backs the group picker straight from groups; it is only attached after groups has loaded.
	 */
	private class MyGroupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.row_leaf_select_item, null);
			TextView name = ((TextView)view.findViewById(R.id.time));
			name.setText(groups.get(position).title);
			return view;
		}
		
	}
	
	// 点击图片
	private void addPic(){
		// Reserves the next image file, leaves an empty file there and hands its Uri to the
		// camera; the RESULT_PIC branch reads the same file back through getCurrentImgFile.
		if (CommonUtil.sdCardIsAvailable()) {
			// 初始化文件在系统相机后修改
			File file = getNextImgFile();
			File dir = file.getParentFile();
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					try {
						// A directory that cannot be created is only logged; the camera intent is
						// still sent.
						throw new IOException("Path to file could not be created.");
					}catch (IOException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
			}
			// A file left from an earlier session with the same number is deleted and recreated
			// empty.
			try {
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, RESULT_PIC);
		} else {
			ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
		}
	}
	
	// 点击录音
	private void addRecord() {
		// Unlike addPic, no file is created in advance; the result branch uses the Uri the
		// recorder returns, not the reserved file.
		if (CommonUtil.sdCardIsAvailable()) {
			File dir = null;
			File file = getNextRecordFile();
			dir = file.getParentFile();
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					try {
						throw new IOException("Path to file could not be created.");
					}catch (IOException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
			}
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// If no app handles the record action, the launch throws and a toast is shown instead.
			try {
				startActivityForResult(intent, RESULT_RECORD);
			} catch (Exception e) {
				ToastUtils.showShort(getApplicationContext(), "打开录音机错误");
			}
		} else {
			ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
		}
	}
	
	// 点击视频
	private void addVideo() {
		// Offers two choices: record with the camera into a reserved video file, or pick an
		// existing video.
		DialogManager.createDialog(this, new DialogManager.DialogClickListener() {
			@Override
			public void onClick() {
				if (CommonUtil.sdCardIsAvailable()) {
					// 初始化文件在系统相机后修改
					File file = getNextVideoFile();
					File dir = file.getParentFile();
					if (!dir.exists()) {
						if (!dir.mkdirs()) {
							try {
								throw new IOException("Path to file could not be created.");
							}catch (IOException e) {
								LogUtil.e(TAG, e.getMessage());
							}
						}
					}
					try {
						if (!file.exists()) {
							file.createNewFile();
						} else {
							file.delete();
							file.createNewFile();
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, RESULT_CAMERA_VIDEO);
				} else {
					ToastUtils.showShort(getApplicationContext(), "请安装SD卡后继续");
				}
			}
		}, "录制", new DialogManager.DialogClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
				startActivityForResult(intent, RESULT_VIDEO);
			}
		}, "从相册选取视频", null, null);
	}

	// 获取结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result adds nothing.
		if (resultCode == Activity.RESULT_OK) {
			
			// The row is inflated before the switch so each case can set its preview icon or
			// image.
			View view = getLayoutInflater().inflate(R.layout.row_contact_group_item, null);
			ImageView item = (ImageView) view.findViewById(R.id.number);
			
			WrapUploadFileEntity uploadFile = new WrapUploadFileEntity();
			switch (requestCode) {
			case RESULT_PIC:
				uploadFile.upload_file.ftype = "image";
				// The camera output is rotated in place, with the same file as source and target.
				uploadFile.upload_file.upload_file = BitmapUtil.rotateBitmapFile(getCurrentImgFile(), getCurrentImgFile());
				uploadFile.type = WrapUploadFileEntity.TYPE_IMAGE;
				item.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(uploadFile.upload_file.upload_file.getPath(),
						CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT));
				break;
			case RESULT_PHOTO:
				//获取图片路径
				if (data != null && data.getData() != null ) {
					File file = new File(getUriPath(data.getData()));
					uploadFile.upload_file.ftype = "image";
					// The gallery image is written, rotated, into a new temp image file, while the
					// preview is drawn from the original path.
					uploadFile.upload_file.upload_file = BitmapUtil.rotateBitmapFile(file, getNextImgFile());
					uploadFile.type = WrapUploadFileEntity.TYPE_IMAGE;
					item.setImageBitmap(BitmapUtil.createScaledBitmapFromFile(file.getPath(),
						CommonUtil.dip2px(this, 50), CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT));
				}
				break;
			case RESULT_RECORD:
				//获取文件路径
				if (data != null && data.getData() != null) {
					File file = new File(getUriPath(data.getData()));
					uploadFile.upload_file.ftype = "media";
					uploadFile.upload_file.upload_file = file;
					uploadFile.type = WrapUploadFileEntity.TYPE_AUDIO;
					item.setImageResource(R.drawable.ic_audio_indicator);
				}
				break;
			case RESULT_VIDEO:
				//获取文件路径
				if (data != null && data.getData() != null) {
					File file = new File(getUriPath(data.getData()));
					uploadFile.upload_file.ftype = "media";
					uploadFile.upload_file.upload_file = file;
					uploadFile.type = WrapUploadFileEntity.TYPE_VIDEO;
					item.setImageResource(R.drawable.ic_second_download);
				}
				break;
			case RESULT_CAMERA_VIDEO:
				uploadFile.upload_file.ftype = "media";
				uploadFile.upload_file.upload_file = getCurrentVideoFile();
				uploadFile.type = WrapUploadFileEntity.TYPE_VIDEO;
				item.setImageResource(R.drawable.ic_second_download);
				break;
			}
			// A missing file or one of 10 MB or more is dropped; isTooLarge shows its own toast.
			if (!uploadFile.upload_file.upload_file.exists() || isTooLarge(uploadFile.upload_file.upload_file)) {
				return;
			}
			// The submit thread reads the attachments, so none is added until it has ended.
			if (is_sending) {
				ToastUtils.showShort(getApplicationContext(), "正在新建请稍后操作");
				return;
			}
			uploads.add(uploadFile );
			
			// Videos get a thumbnail from a MINI_KIND frame and images a copy scaled to fit 80×50
			// dp; the PNG bytes go to a new thumbnail file that uploadThumbnail may send later.
			if (uploadFile.type.equals(WrapUploadFileEntity.TYPE_VIDEO)){
				Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(uploadFile.upload_file.upload_file.getPath(),
						MediaStore.Video.Thumbnails.MINI_KIND);
				if(thumbnail!=null){
					item.setImageBitmap(BitmapUtil.createScaledBitmap(thumbnail, CommonUtil.dip2px(this, 50),
							CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100 , baos);
					uploadFile.thumbnail_file = getThumbnailFile(baos.toByteArray());
				}
			}else if(uploadFile.type.equals(WrapUploadFileEntity.TYPE_IMAGE)){
				Bitmap thumbnail = BitmapUtil.createScaledBitmapFromFile(uploadFile.upload_file.upload_file.getPath(),
						CommonUtil.dip2px(this, 80), CommonUtil.dip2px(this, 50), BitmapUtil.ScalingLogic.FIT);
				if(thumbnail!=null){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					thumbnail.compress(Bitmap.CompressFormat.PNG, 100 , baos);
					uploadFile.thumbnail_file = getThumbnailFile(baos.toByteArray());
				}
			}
			// The row and its entity are stored as tags on the delete control, so its listener
			// knows which view and which entry to remove.
			view.findViewById(R.id.edit_name).setTag(R.id.content, view);
			view.findViewById(R.id.edit_name).setTag(R.id.underline, uploadFile);
			
			view.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The submit thread reads the attachments, so they stay until it has ended.
					if (is_sending) {
						ToastUtils.showShort(getApplicationContext(), "正在新建请稍后操作");
						return;
					}
					upload.removeView((View) v.getTag(R.id.content));
					uploads.remove(v.getTag(R.id.underline));
					// The attachment area is hidden once its last row is removed.
					if (upload.getChildCount() == 0) {
						findViewById(R.id.extra_area).setVisibility(View.GONE);
					}
				}
			});
			
			upload.addView(view);
			findViewById(R.id.extra_area).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Two integer divisions round down, e.g. 10,485,760 bytes gives 10240 KB and 10 MB, which is
	 * refused, while 10,485,759 bytes gives 10239 KB and 9 MB, which is allowed.
	 */
	private boolean isTooLarge(File upload_file) {
		long fileSize = upload_file.length()/1024;
		long mbSize = fileSize/1024;
		if (mbSize >= 10) {
			ToastUtils.showShort(this, "文件过大");
		}
		return mbSize >= 10;
	}

	// 获取系统文件uri
	private String getUriPath(Uri uri) {
		// A null Uri yields the empty path, the same result as an unresolved one.
		if (uri == null) {
			return "";
		}
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };
		Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
		String path = "";
		// A provider such as a cloud gallery may answer no cursor, no DATA column or no path; the
		// path then stays "", which names no file, so nothing is attached.
		if (cursor == null) {
			return path;
		}
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
				path = cursor.getString(columnIndex);
			}
		}
		cursor.close();
		return path;
	}
	
	/**
	 * Path of the current image file under external storage in Xuanwen/Camera, without advancing
	 * the counter.
	 */
	private File getCurrentImgFile() {
		String fileUrl = "";
		fileUrl = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen"
				+ File.separator + "Camera" + File.separator + "XWtemp" + imgFileNum + ".jpg";
		return new File(fileUrl);
	}

	/**
	 * Advances the counter first, so the first call returns XWtemp1.jpg.
	 */
	private File getNextImgFile() {
		imgFileNum++;
		String fileUrl = "";
		fileUrl = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen"
				+ File.separator + "Camera" + File.separator + "XWtemp" + imgFileNum + ".jpg";
		return new File(fileUrl);
	}

	/**
	 * Same current/next scheme as the image files, in Xuanwen/Sound with .amr names.
	 */
	private File getCurrentRecordFile() {
		String fileUrl = "";
		fileUrl = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen"
				+ File.separator + "Sound" + File.separator + "XWtemp" + recordFileNum + ".amr";
		return new File(fileUrl);
	}

	private File getNextRecordFile() {
		recordFileNum++;
		String fileUrl = "";
		fileUrl = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen"
				+ File.separator + "Sound" + File.separator + "XWtemp" + recordFileNum + ".amr";
		return new File(fileUrl);
	}

	/**
	 * Same current/next scheme, in Xuanwen/Video with .3gp names; the camera-video result reads
	 * the file reserved by addVideo.
	 */
	private File getCurrentVideoFile() {
		String fileUrl = "";
		fileUrl = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen"
				+ File.separator + "Video" + File.separator + "XWtemp" + videoFileNum + ".3gp";
		return new File(fileUrl);
	}

	private File getNextVideoFile() {
		videoFileNum++;
		String fileUrl = "";
		fileUrl = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen"
				+ File.separator + "Video" + File.separator + "XWtemp" + videoFileNum + ".3gp";
		return new File(fileUrl);
	}
	
	/**
	 * Returns null when the SD card is unavailable; otherwise it returns the numbered file, even
	 * if writing to it failed. Every call uses a fresh number.
	 */
	private File getThumbnailFile(byte[] data) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		File file = null;
		if (CommonUtil.sdCardIsAvailable()) {
			thumbnailFileNum++;
			String fileUrl = Environment.getExternalStorageDirectory() + File.separator + "Xuanwen"
					+ File.separator + "Thumbnail" + File.separator + "XWtemp" + thumbnailFileNum + ".png";
			File dir = null;
			file = new File(fileUrl);
			dir = file.getParentFile();
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					try {
						throw new IOException("Path to file could not be created.");
					}catch (IOException e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
			}
			try {
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			}
			try {
				fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				bos.write(data);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
			} finally {
				// The buffered stream is closed first, which flushes its bytes into fos before fos
				// itself is closed.
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return file;
	}
	
	/**
	 * One block is appended per attachment, in the order of uploads. Each block takes the media
	 * URL set during upload, so this must run after the uploads.
	 */
	private String getFormatContent(String _content){
		// E.g. body "hi" with one image gives the content div holding "<p>hi</p>" and then one
		// img_wrap block; an entity of any other type adds only a newline.
		String formatHtmlContent = "<p>"+_content+"</p>";
		for(WrapUploadFileEntity entity : uploads){
			formatHtmlContent += "\n"+(entity.type.equals(WrapUploadFileEntity.TYPE_AUDIO)
					? String.format("<div class='audio' src='%s'></div>", entity.upload_file.mediaDetail.url)
					: entity.type.equals(WrapUploadFileEntity.TYPE_IMAGE)
					? String.format("<div class='img_wrap'><img class='pic' src='%s'/></div>", entity.upload_file.mediaDetail.url)
					: entity.type.equals(WrapUploadFileEntity.TYPE_VIDEO)
					? String.format("<div class='img_wrap'><img class='video' src='%s'></div>", entity.upload_file.mediaDetail.url)
					: "");
		}
		return "<div id='content'>"+formatHtmlContent+"</div>";
	}

	/**
	 * At least one attachment, a non-blank title or non-blank body is required.
	 */
	private void submit() {
		final String Title = title.getText().toString().trim();
		final String Content = content.getText().toString();
		
		if(uploads.size()<=0 && CommonUtil.isBlank(Title) && CommonUtil.isBlank(Content)){
			ToastUtils.showShort(getApplicationContext(), "请添加附件或填写内容");
			return;
		}
		if(is_sending){
			ToastUtils.showShort(getApplicationContext(), "正在新建请稍后操作");
			return;
		}
		// Until the groups have loaded there is no group to save into.
		if(group == null){
			return;
		}
		// Set on the main thread before the worker starts, so a quick second tap is already
		// refused.
		is_sending = true;
		
		progressDialog.setMessage("正在新建...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				String thumbnail_id = "";
				// The thumbnail goes first; if it fails, the attachment loop and the article
				// creation are skipped, and rd carries that failure to the final message.
				ResultData rd = uploadThumbnail();
				if(ResultManager.isOk(rd)){
					thumbnail_id = (String)rd.getData();
					
					// Each attachment is uploaded and then recorded as a resource; the first
					// failure stops the loop and leaves rd failed, so no article is created.
					if(uploads.size()>0){
						int i = 0;
						for(WrapUploadFileEntity entity : uploads){
							i++;
							Message msg = new Message();
							msg.what = TASK_UPDATE_PROGRESS;
							// createFailData only carries the progress text here; it marks no
							// error.
							msg.obj = ResultManager.createFailData("正在上传附件            "+i+"/"+uploads.size());
							handler.sendMessage(msg);
							
							rd = UploadFileManager.getInstance(getApplicationContext()).uploadFileWithAfinal(entity.upload_file);
							if(ResultManager.isOk(rd)){
								rd = ArticleManager.getInstance(getApplicationContext()).addArticleResource(entity);
								if(!ResultManager.isOk(rd)){
									break;
								}
							}else{
								break;
							}
						}
					}
				}
				if(ResultManager.isOk(rd)){
					// The title sent here is the untrimmed text, unlike the trimmed one checked in
					// submit.
					String txt_title = title.getText().toString();
					String txt_content = content.getText().toString();
					// E.g. a 30-character body is used whole as the description; an 80-character
					// one is cut to its first 50 characters.
					String txt_descr = txt_content.length()>DESCR_COUNT ? txt_content.substring(0, DESCR_COUNT) : txt_content;
					// Runs after the upload loop, because each media block needs the URL set by
					// its upload.
					String formatHtmlContent = getFormatContent(txt_content);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("group", group.id);
					map.put("title", txt_title);
					map.put("content", formatHtmlContent);
					map.put("thumbnail", thumbnail_id);
					map.put("descr", txt_descr);
					map.put("ctype", "1");

					Message msg = new Message();
					msg.what = TASK_UPDATE_PROGRESS;
					msg.obj = ResultManager.createFailData("正在保存...");
					handler.sendMessage(msg);
					
					// On success the response data is a JSON string whose id field is the new
					// article's id.
					rd = ArticleManager.getInstance(getApplicationContext()).createChild(map);
					if (ResultManager.isOk(rd)) {
						try {
							JSONObject  jo = new JSONObject((String)rd.getData());
							article_id = jo.optString("id");
							
							// Each uploaded resource is then linked to the new article by its
							// entity id and type.
							for(WrapUploadFileEntity entity : uploads){
								ArticleManager.getInstance(getApplicationContext()).updateArticleResource(article_id, entity.id, entity.type);
							}
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage());
						}
					}
				}
				
				// Posted on every path, so the handler always dismisses the dialog and clears
				// is_sending, whichever step failed.
				Message msg = new Message();
				msg.what = TASK_SUBMIT_MSG;
				msg.obj = rd;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	private ResultData uploadThumbnail(){
		// Only the first image or video in uploads is used: an image sends its own file and a
		// video its generated thumbnail file. Audio-only or empty lists succeed with an empty id.
		if(uploads.size()>0){
			for(WrapUploadFileEntity entity : uploads){
				if(entity.type.equals(WrapUploadFileEntity.TYPE_IMAGE) || entity.type.equals(WrapUploadFileEntity.TYPE_VIDEO)){
					MultipartEntity mpEntity = new MultipartEntity();
					try {
						File upload = null;
						if(entity.type.equals(WrapUploadFileEntity.TYPE_IMAGE)){
							upload = entity.upload_file.upload_file;
						}else if(entity.thumbnail_file!=null && entity.thumbnail_file.exists()){
							upload = entity.thumbnail_file;
						}
						// If neither file exists, the multipart entity is posted with no image
						// part.
						if(upload!=null && upload.exists()){
							mpEntity.addPart("imgFile", new FileBody(upload));
						}
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
					
					Message msg = new Message();
					msg.what = TASK_UPDATE_PROGRESS;
					msg.obj = ResultManager.createFailData("正在上传缩略图...");
					handler.sendMessage(msg);
					
					ResultData rd = APIHttpClientConnection.postFile("http://iapi.service.example/iapi/article/thumbnail/", mpEntity, this);
					if (ResultManager.isOk(rd)) {
						try {
							JSONObject  jo = new JSONObject((String)rd.getData());
							// On success the data is replaced by the returned id, which submit
							// stores as thumbnail_id.
							rd.setData(jo.optString("id"));
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage());
						}
					}
					return rd;
				}
			}
		}
		return ResultManager.createSuccessData("");
	}
}
