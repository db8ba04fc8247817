/*
 * Uploads a media file, together with its title, ftype and source form fields, to the media
 * endpoint by one of two routes. uploadFile builds a multipart body itself and sends it through
 * APIHttpClientConnection.postFile, and uploadFileWithAfinal sends the same fields through a
 * shared FinalHttp client, adding the channel meta-data as a query parameter. Both parse the JSON
 * reply, write the returned id and mediaDetail back onto the entity passed in, and report failure
 * when the id is blank or the reply is not JSON.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;

import com.melvalor.xuanwen.entity.UploadFileEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.LogUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileManager {

    private static final String TAG = "UploadFileManager";

    /**
     * Created by the first getInstance call; the Context from that call is the one kept.
     */
    private static UploadFileManager m_instance = null;

    private Context context;
    /**
     * One client reused by every uploadFileWithAfinal call; its timeout is set again on each call.
     */
    private FinalHttp http;

    private UploadFileManager(Context context) {
        this.context = context;
        this.http = new FinalHttp();
    }

    public static UploadFileManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new UploadFileManager(context);
        }
        return m_instance;
    }

    /**
     * 上传文件
     *
     * form:
     * title
     * ftype
     * source
     * imgFile    上传的文件内容
     */
    public ResultData uploadFile(UploadFileEntity entity) {
        MultipartEntity multipartEntity = new MultipartEntity();
        // Any exception while building the parts returns a failure before anything is sent.
        try {
            multipartEntity.addPart("imgFile", new FileBody(entity.upload_file));
            multipartEntity.addPart("title", new StringBody(entity.title));
            multipartEntity.addPart("ftype", new StringBody(entity.ftype));
            multipartEntity.addPart("source", new StringBody(entity.source));
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            return ResultManager.createFailData("UploadFileManager uploadFile() MultipartEntity entity 错误 " + e.getMessage());
        }

        ResultData rData = APIHttpClientConnection.postFile("http://iapi.service.example/iapi/media/", multipartEntity, context);

        // The reply is parsed only when the transport reported success; otherwise its failure
        // result is returned as is.
        if (ResultManager.isOk(rData)) {
            try {
                JSONObject jsonResult = new JSONObject((String) rData.getData());
                entity.id = jsonResult.optString("id");
                // A reply without an id counts as a failure even though the request succeeded;
                // entity.id is left holding the blank value.
                if (CommonUtil.isBlank(entity.id)) {
                    rData = ResultManager.createFailData("文件上传失败 数据错误");
                } else {
                    // The reply is parsed a second time into a throwaway UploadFileEntity just to
                    // copy its mediaDetail onto the caller's entity.
                    entity.mediaDetail = UploadFileEntity.getInstanceFromJson(jsonResult).mediaDetail;
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, e.getMessage());
                rData = ResultManager.createFailData("文件上传失败 数据错误");
            }
        }

        return rData;
    }

    public ResultData uploadFileWithAfinal(UploadFileEntity entity) {
        // 300 * 1000 ms is 300 seconds, so a slow upload may block for up to five minutes.
        http.configTimeout(300 * 1000);

        AjaxParams ajaxParams = new AjaxParams();
        try {
            ajaxParams.put("imgFile", entity.upload_file);
            ajaxParams.put("title", entity.title);
            ajaxParams.put("ftype", entity.ftype);
            ajaxParams.put("source", entity.source);
        } catch (Exception e) {
            // Every exception from adding the parameters, including one raised while handling the
            // file, is reported with the same file-missing message.
            return ResultManager.createFailData("文件已不存在");
        }
        String channelId = ApplicationManager.getInstance(context).getMetaData("channel");
        // postSync blocks the calling thread until the reply arrives; a null result is taken below
        // as a network failure.
        Object result = http.postSync("http://iapi.service.example/iapi/media/" + "?channel_id=" + channelId, ajaxParams);
        ResultData rData;
        if (result != null) {
            try {
                JSONObject jsonResult = new JSONObject((String) result);
                entity.id = jsonResult.optString("id");
                if (CommonUtil.isBlank(entity.id)) {
                    return ResultManager.createFailData("文件上传失败 数据错误");
                } else {
                    entity.mediaDetail = UploadFileEntity.getInstanceFromJson(jsonResult).mediaDetail;
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, e.getMessage());
                return ResultManager.createFailData("文件上传失败 数据错误");
            }
            // As in uploadFile, the success data is the raw JSON string; the parsed id and
            // mediaDetail travel on the entity.
            rData = ResultManager.createSuccessData(result);
        } else {
            rData = ResultManager.createFailData("文件上传失败 网络错误");
        }

        return rData;
    }

}
