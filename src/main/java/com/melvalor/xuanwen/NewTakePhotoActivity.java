/*
 * Shows a captured photo and publishes it as an article with a title and body the user types.
 * onCreate reads the image path and a leaf id from the intent extras, shows a downscaled,
 * EXIF-rotated preview from decodeBitmap and wires the submit view to submit. submit runs a chain
 * of calls on a worker thread: thumbnail upload, file upload, resource registration, article
 * creation and publication. The last ResultData goes to the handler, which reports success or the
 * error and leaves the screen on success. The is_submitting flag is set in submit and cleared in
 * the handler, so a second chain cannot start while one is in flight.
 */
package com.melvalor.xuanwen;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.ArticleGroupEntity;
import com.melvalor.xuanwen.entity.WrapUploadFileEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.http.APIUrls;
import com.melvalor.xuanwen.test.ArticleManager;
import com.melvalor.xuanwen.test.UploadFileManager;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.BitmapUtil;
import com.wgf.util.LogUtil;
import com.wgf.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTakePhotoActivity extends BaseActivity {
	private static final String TAG = "NewTakePhotoActivity";
	private String image_path;
	private String leaf_id;
	private static final int TASK_SUBMIT = 100;
    /**
     * Touched only on the main thread, from the click path in submit and from handleMessage.
     */
    private boolean is_submitting = false;
	private ImageView imageView;
	private ProgressDialog progressDialog = null;
	/**
	 * Assigned in onCreate only when extras exist. The submit view is wired in that same branch,
	 * so submit never runs before this is set.
	 */
	private File img_file = null;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);//手机左右退出
	}

	
	/**
	 * Handles only TASK_SUBMIT. The dialog is created in the same onCreate branch that enables
	 * submitting, so it exists whenever a message arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ResultData rs = (ResultData) msg.obj;
			switch (msg.what) {
			case TASK_SUBMIT:
				is_submitting = false;
				if (ResultManager.isOk(rs)) {
					ToastUtils.showShort(getApplicationContext(), "投稿成功");
					onBackPressed();
				} else {
					ToastUtils.showShort(getApplicationContext(),
							rs.getMessage());
				}
				break;
			default:
				break;
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		};
	};

	
	/**
	 * Returns null when the file is missing. Otherwise it decodes the image scaled to a box the
	 * width of the screen and a third of its height, then rotates it upright and fits it to that
	 * box again.
	 */
	private Bitmap decodeBitmap(String filePath) {
		Bitmap bmp = null;
		File fBmp = new File(filePath);
		if(fBmp.exists()){
			boolean isRotate = false;
			int angle = 0;
			try {
				ExifInterface exif = new ExifInterface(image_path);
				LogUtil.i(TAG, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
				// EXIF orientations 6, 3 and 8 map to rotations of 90, 180 and 270 degrees. Any
				// other value, or an IOException while reading, leaves the image unrotated.
				if ("6".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					isRotate = true;
					angle = 90;
				} else if ("3".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					isRotate = true;
					angle = 180;
				} else if ("8".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					isRotate = true;
					angle = 270;
				} else {
					isRotate = false;
				}
			} catch (IOException e) {
				LogUtil.i(TAG, e.getMessage());
			}

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels. It must
			// be switched off again before the real decode below.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			// Calculate inSampleSize
			int reqHeight = 0;
			int reqWidth = 0;
			options.inJustDecodeBounds = false;
			LogUtil.i(TAG, new StringBuilder("source bitmap:width:")
					.append(options.outWidth).append(" height:")
					.append(options.outHeight).toString());
			reqWidth = getResources().getDisplayMetrics().widthPixels;
			reqHeight = getResources().getDisplayMetrics().heightPixels;
			LogUtil.i(TAG, new StringBuilder("screen:width:").append(reqWidth)
					.append(" height:").append(reqHeight).toString());
			// The target box comes from the screen. On a 1080x1920 display it is 1080x640, and
			// BitmapUtil derives the sample size and the final scaling from that box.
			options.inSampleSize = BitmapUtil.calculateSampleSize(options.outWidth,
					options.outHeight, reqWidth, reqHeight/3, BitmapUtil.ScalingLogic.CROP);
			// Decode bitmap with inSampleSize set
			bmp = BitmapUtil.createScaledBitmap(BitmapFactory.decodeFile(filePath, options),
					reqWidth, reqHeight/3, BitmapUtil.ScalingLogic.CROP);
			
			 // Rotating by 90 or 270 swaps width and height, so the rotated bitmap is scaled to
			 // the box a second time.
			 if(isRotate){
				 Matrix m = new Matrix();
				 m.postRotate(angle); 
				 bmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),m,true);
				 bmp = BitmapUtil.createScaledBitmap(bmp, reqWidth, reqHeight/3, BitmapUtil.ScalingLogic.CROP);
			 }
		}
		return bmp;
	}
	
	/**
	 * Unlike decodeBitmap, this only subsamples during decoding and does no further scaling. It
	 * aims the image's upright height at about a quarter of the screen height.
	 */
	private Bitmap resizeBitmap(String filePath) {
		Bitmap bmp = null;
		File fBmp = new File(filePath);
		if(fBmp.exists()){
			boolean isRotate = false;
			int angle = 0;
			try {
				ExifInterface exif = new ExifInterface(image_path);
				LogUtil.i(TAG, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
				if ("6".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					isRotate = true;
					angle = 90;
				} else if ("3".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					isRotate = true;
					angle = 180;
				} else if ("8".equals(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
					isRotate = true;
					angle = 270;
				} else {
					isRotate = false;
				}
			} catch (IOException e) {
				LogUtil.i(TAG, e.getMessage());
			}

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			// Calculate inSampleSize
			int reqHeight = 0;
			int reqWidth = 0;
			options.inJustDecodeBounds = false;
			LogUtil.i(TAG, new StringBuilder("source bitmap:width:")
					.append(options.outWidth).append(" height:")
					.append(options.outHeight).toString());
			reqWidth = getResources().getDisplayMetrics().widthPixels;
			reqHeight = getResources().getDisplayMetrics().heightPixels;
			LogUtil.i(TAG, new StringBuilder("screen:width:").append(reqWidth)
					.append(" height:").append(reqHeight).toString());
			// When the image will be rotated, its stored width becomes its displayed height. For a
			// stored height of 3000 on a 1600-pixel screen the target is 400: 3000/400 gives 7,
			// and the remainder 200/400 = 0.5 rounds it up to 8.
			int samplesizePic = isRotate ? options.outWidth : options.outHeight;
			int samplesizeScreen = reqHeight/4;
			int samplesize = (int)((float)samplesizePic / samplesizeScreen);
			float dis = (float)(samplesizePic % samplesizeScreen) / samplesizeScreen;
			if(dis >= 0.5){
				samplesize = samplesize + 1;
			}
			
			// An image shorter than half the target gives 0, so the result is clamped to 1, which
			// means no subsampling.
			samplesize = samplesize <= 0 ? 1 : samplesize;
			options.inSampleSize = samplesize;
			bmp = BitmapFactory
					.decodeFile(image_path, options);
			LogUtil.i(TAG, new StringBuilder("samplesize:width:")
			.append(options.outWidth).append(" height:")
			.append(options.outHeight).toString());
			
			 if(isRotate){
				 Matrix m = new Matrix();
				 m.postRotate(angle); 
				 // After the real decode, outWidth and outHeight describe the subsampled bitmap,
				 // so they match bmp's own size here.
				 bmp = Bitmap.createBitmap(bmp,0,0,options.outWidth,options.outHeight,m, true);
			 }
		}
		return bmp;
	}
	
	/**
	 * Does nothing while a chain is already running or when the image file has been removed since
	 * onCreate.
	 */
	private void submit() {
		if(!is_submitting){
			if (img_file.exists()) {
				is_submitting = true;
				progressDialog.setMessage("正在投稿...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();

				new Thread(new Runnable() {
					@Override
					public void run() {
						EditText editTitle = (EditText) NewTakePhotoActivity.this.findViewById(R.id.desc);
						final String title = editTitle.getText().toString().trim();
						
						EditText editBody = (EditText) findViewById(R.id.share);
						final String body = editBody.getText().toString().trim();
						
						// The image becomes the "imgFile" part. If adding it throws, the error is
						// only logged and the request is posted without that part.
						MultipartEntity entity = new MultipartEntity();
				        try {
				            if(img_file != null && img_file.exists()){
				            	entity.addPart("imgFile", new FileBody(img_file));
				            }
				        } catch (Exception e) {
				        	LogUtil.e(TAG, e.getMessage());
				        }

				        // Each later step runs only if the previous result is ok. rs always holds
				        // the most recent result, so the first failure is what the handler
				        // reports.
				        ResultData rs = APIHttpClientConnection.postFile(APIUrls.URL_UPLOAD_ARTICLE_THUMBNAIL, entity, getApplicationContext());
						if (ResultManager.isOk(rs)) {
							try {
                                // The thumbnail upload's data is a JSON string whose "id" is
                                // stored later as the article's thumbnail.
                                JSONObject obj = new JSONObject((String)rs.getData());
								String thumbnail_id = obj.optString("id");
								
								WrapUploadFileEntity child = new WrapUploadFileEntity();
								child.upload_file.upload_file = img_file;
								child.upload_file.ftype = "image";
								child.type = WrapUploadFileEntity.TYPE_IMAGE;
								
								
								// The same file is uploaded again as an article resource. Its
								// mediaDetail.url is then used in the article HTML.
								rs = UploadFileManager.getInstance(getApplicationContext()).uploadFileWithAfinal(child.upload_file);
								if(ResultManager.isOk(rs)) {
									rs = ArticleManager.getInstance(getApplicationContext()).addArticleResource(child);
									if(ResultManager.isOk(rs)) {
										String desc = body;
										// Only the description is cut to
										// NewMsgActivity.DESCR_COUNT characters. The content below
										// keeps the full body.
										if(desc.length() > NewMsgActivity.DESCR_COUNT){
											desc = desc.substring(0, NewMsgActivity.DESCR_COUNT);
										}
										// content is the body followed by a div holding the
										// uploaded image, all wrapped in a div with id content.
										String content = new StringBuilder(body).append(String.format("<div class='img_wrap'><img class='pic' src='%s'/></div>", child.upload_file.mediaDetail.url)).toString();

										content = new StringBuilder("<div id='content'>").append(content).append("</div>").toString();
										rs = ArticleManager.getInstance(getApplicationContext()).getDefaultGroup();
										if(ResultManager.isOk(rs)) {
											ArticleGroupEntity group = (ArticleGroupEntity)rs.getData();
											HashMap<String, String> params = new HashMap<String, String>();
											params.put("group", group.id);
											params.put("title", title);
											params.put("content", content);
											params.put("thumbnail", thumbnail_id);
											params.put("descr", desc);
											params.put("ctype", "4");
											rs = ArticleManager.getInstance(getApplicationContext()).createChild(params);
											if(ResultManager.isOk(rs)) {
												JSONObject articleObj = new JSONObject((String) rs.getData());
												String article_id = articleObj.optString("id");
												// Its result is not assigned, so rs here is the
												// createChild result until createPub replaces it,
												// and createPub's result decides the final toast.
												ArticleManager.getInstance(getApplicationContext()).updateArticleResource(article_id, child.id, child.type);
												rs = AppChannelManager.getInstance(getApplicationContext()).createPub(article_id, leaf_id);
											}
										}
									}
								}
							} catch (JSONException e) {
								LogUtil.e(TAG, e.getMessage());
								// A malformed JSON reply at either parsing stage is turned into a
								// failure result, so the handler still receives a message and
								// clears is_submitting.
								rs = ResultManager.createFailData("数据错误");
							}
						}
						Message msg = new Message();
						msg.what = TASK_SUBMIT;
						msg.obj = rs;
						handler.sendMessage(msg);
					}
				}).start();

			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newuserreg);

			// Without extras there is no image to show, so the screen is closed straight away.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				image_path = bundle.getString("imgpath");
				leaf_id = bundle.getString("leaf_id");
				img_file = new File(image_path);
				progressDialog = new ProgressDialog(this);
				imageView = (ImageView) findViewById(R.id.clear_user);
				findViewById(R.id.page).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								NewTakePhotoActivity.this.defaultFinish();
							}
						});

				// The preview is decoded on the main thread before the submit view is wired.
				imageView.setImageBitmap(decodeBitmap(image_path));
				// Tapping this view submits.
				findViewById(R.id.user).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submit();
					}
				});
			} else {
				onBackPressed();
			}
	}

}
