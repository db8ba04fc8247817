/*
 * Places a subscription order for the app-wide fee. onPreExecute shows a progress dialog that
 * outside touches cannot cancel. doInBackground posts the stored phone number and the product code
 * of the FeeEntity held by AppChannelManager. onPostExecute closes the dialog and reports the
 * outcome with a toast. A result of "0" marks that shared FeeEntity paid, so other readers of the
 * manager's fee see the change.
 */
package com.melvalor.xuanwen.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.melvalor.manager.AppChannelManager;
import com.melvalor.xuanwen.entity.FeeEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.melvalor.xuanwen.test.UserManager;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 应用计费task
 */
public class AppFeeOrderTask extends AsyncTask<Void, Object, ResultData> {
	private ProgressDialog progressDialog = null;
	private Activity activity = null;
	private FeeEntity fee = null;

	public AppFeeOrderTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected ResultData doInBackground(Void... arg0) {
		String phone = UserManager.getInstance(activity.getApplicationContext()).getUnicomPhone();
		// fee is kept in a field because onPostExecute needs this same object to mark it paid.
		fee = AppChannelManager.getInstance(activity.getApplicationContext()).getFee();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phoneNumber", phone);
		params.put("productCode", fee.productCode);
		params.put("operator", "1");
		ResultData resultData = APIHttpClientConnection.post("https://iapi.example/iapi/fee/order/", params, activity.getApplicationContext());
		return resultData;
	}

	@Override
	protected void onPostExecute(ResultData resultData) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (ResultManager.isOk(resultData)) {
			try {
				JSONObject feeResJson = new JSONObject(((String) resultData.getData()));
				String result = feeResJson.optString("result");
				// optString gives an empty string when result is missing, which counts as a failed
				// order rather than an error.
				if (result.equals("0")) {
					fee.is_paid = true;
					ToastUtils.showShort(activity, "订购成功");
				} else {
					ToastUtils.showShort(activity, "订购失败");
				}
			} catch (JSONException e) {
				// A response that is not valid JSON shows no toast; only the dialog has been
				// closed.
				e.printStackTrace();
			}

		} else {
			ToastUtils.showShort(activity, resultData.getMessage());
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("正在订购...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

}
