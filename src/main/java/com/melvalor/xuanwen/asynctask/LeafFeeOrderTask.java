/*
 * Orders the fee attached to one leaf; callers pass the phone number first and the LeafEntity
 * second to execute. The flow is a progress dialog, a background POST with the leaf's product
 * code, then a toast. Success sets is_paid on the leaf's own FeeEntity, which the caller's
 * LeafEntity object shares.
 */
package com.melvalor.xuanwen.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 叶子计费task
 */
public class LeafFeeOrderTask extends AsyncTask<Object, Void, ResultData> {
	private ProgressDialog progressDialog = null;
	private Activity activity = null;
	private LeafEntity leaf = null;

	public LeafFeeOrderTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected ResultData doInBackground(Object... params) {
		// Expects at least two params in the order phone, leaf; both casts are unchecked.
		leaf = (LeafEntity) params[1];
		HashMap<String, String> feeReqParams = new HashMap<String, String>();
		feeReqParams.put("phoneNumber", (String)params[0]);
		feeReqParams.put("productCode", leaf.fee.productCode);
		feeReqParams.put("operator", "1");
		ResultData resultData = APIHttpClientConnection.post(
				"https://iapi.example/iapi/fee/order/", feeReqParams, activity.getApplicationContext());
		return resultData;
	}

	@Override
	protected void onPostExecute(ResultData resultData) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (ResultManager.isOk(resultData)) {
			try {
				JSONObject feeResJson = new JSONObject(((String) resultData
						.getData()));
				String result = feeResJson.optString("result");
				// Only the exact string "0" counts as success; a missing result reads as an empty
				// string and fails.
				if (result.equals("0")) {
					leaf.fee.is_paid = true;
					ToastUtils.showShort(activity, "订购成功");
				} else {
					ToastUtils.showShort(activity, "订购失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			// When the request itself failed, the message carried by ResultData is shown instead.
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
