/*
 * Sends HTTP requests through one shared, lazily built Apache HttpClient and reports results in
 * two styles. get, put, post, delete and postFile first check connectivity with HttpUtil, add a
 * channel_id query parameter read from ApplicationManager metadata, and return a ResultData with
 * code 200 on success or 100 with a message otherwise. postFromUrl, getFromUrl, login and
 * deleteFromUrl skip both steps and return a two-slot array holding "OK" or "WRONG" and then the
 * body or an error text. All of these obtain their client from getHttpClient, so they share one
 * cookie store and connection pool, and httpErrorHandler turns unexpected statuses into text.
 */
package com.melvalor.xuanwen.http;

import android.content.Context;

import com.melvalor.xuanwen.test.ApplicationManager;
import com.wgf.entity.ResultData;
import com.wgf.util.HttpUtil;
import com.wgf.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIHttpClientConnection {
    private static final String TAG = "APIHttpClientConnection";
    /**
     * Created on the first call to getHttpClient(Context) and reused afterwards; the public
     * no-argument getter returns it as is, so it reads null until that first call.
     */
    private static HttpClient httpClient = null;
    /**
     * Filled only by getHttpClientForUpload, which keeps it apart from the main client so its long
     * timeouts never touch ordinary requests.
     */
    private static HttpClient httpClient_upload  = null;

    /**
     * Succeeds only on status 200, returning the raw body as the ResultData payload; any other
     * status yields code 100 with the httpErrorHandler text, and any exception, including one
     * thrown inside httpErrorHandler, yields code 100 with a fixed message.
     */
    public static ResultData get(String url,Context context){
        if(!HttpUtil.checkNetState(context))
            return new ResultData(100,"网络未连接",null);
        ResultData resultData = null;
        try {
            // A '?' anywhere in the URL picks '&' as the separator, so "/items?page=2" becomes
            // "/items?page=2&channel_id=" followed by the metadata value.
            if(url.lastIndexOf("?")!=-1)//检测是否带参
                url+="&channel_id="+ ApplicationManager.getInstance(context).getMetaData("channel");
            else
                url+="?channel_id="+ ApplicationManager.getInstance(context).getMetaData("channel");
            HttpGet httpGet = new HttpGet(url);

            HttpResponse httpResponse = APIHttpClientConnection.getHttpClient(context).execute(httpGet);
            // The body is read before the status is checked because both branches need it, either
            // as the payload or as input to httpErrorHandler.
            String response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 200)//Request succee
            {
                resultData = new ResultData(200,"get "+url+" success",response);
            }
            else
            {
                resultData =  new ResultData(100,httpErrorHandler(response,statusCode),null);
            }
            LogUtil.i(TAG, response);
        } catch (Exception e){
            return new ResultData(100,"网络不给力",null);
        }
        return resultData;
    }

    /**
     * Sends paramMap as a UTF-8 form body; a null map or a non-String key throws inside the try
     * and comes back as the generic code 100 result.
     */
    public static ResultData put(String url, Map<String, String> paramMap,Context context){
        if(!HttpUtil.checkNetState(context))
            return new ResultData(100,"网络未连接",null);
        ResultData resultData = null;
        try {
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            Iterator iterator = paramMap.keySet().iterator();
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                BasicNameValuePair p = new BasicNameValuePair(key, paramMap.get(key));
                pairs.add(p);
            }
            UrlEncodedFormEntity body = new UrlEncodedFormEntity(pairs,"UTF-8");
            // Unlike get and post, the separator here is always '?', so the caller's URL is
            // expected to carry no query string of its own.
            url+="?channel_id="+ ApplicationManager.getInstance(context).getMetaData("channel");
            HttpPut httpPut = new HttpPut(url);
            httpPut.setEntity(body);

            HttpResponse httpResponse = APIHttpClientConnection.getHttpClient(context).execute(httpPut);
            String response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 200){//Request succeed
                // The success message starts with "get" for every method in this class; callers
                // should rely on the code, not this text.
                resultData = new ResultData(200,"get "+url+" success",response);
            }
            else{
                resultData =  new ResultData(100,httpErrorHandler(response,statusCode),null);
            }
            LogUtil.i(TAG, response);
        } catch (Exception e){
            return new ResultData(100,"网络不给力",null);
        }
        return resultData;
    }

    /**
     * Accepts a raw map whose values are either Strings or Lists of Strings; any other value type
     * throws a ClassCastException that the catch maps to the generic failure.
     */
    public static ResultData post(String url,Map paramMap,Context context){
        if(!HttpUtil.checkNetState(context))
            return new ResultData(100,"网络未连接",null);
        ResultData resultData = null;
        try {
            if(url.lastIndexOf("?")!=-1)//检测是否带参
                url+="&channel_id="+ ApplicationManager.getInstance(context).getMetaData("channel");
            else
                url+="?channel_id="+ ApplicationManager.getInstance(context).getMetaData("channel");
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            Iterator iterator = paramMap.keySet().iterator();
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                // A List value is sent as the same key repeated, so {"tag": ["a","b"]} encodes as
                // tag=a&tag=b.
                if(paramMap.get(key) instanceof List){
                    List vlist = (List)paramMap.get(key);
                    for(String v :(List<String>)vlist){
                        pairs.add(new BasicNameValuePair(key, v));
                    }
                }else
                    pairs.add(new BasicNameValuePair(key, (String)paramMap.get(key)));
            }
            paramMap.keySet();
            UrlEncodedFormEntity body = new UrlEncodedFormEntity(pairs, "UTF-8");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(body);

            HttpResponse httpResponse = APIHttpClientConnection.getHttpClient(context).execute(httpPost);
            String response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 200)//Request succe
            {
                resultData = new ResultData(200,"get "+url+" success",response);
            }
            else
            {
                resultData =  new ResultData(100,httpErrorHandler(response,statusCode),null);
            }

            LogUtil.i(TAG, response);
        } catch (Exception e){
            return new ResultData(100,"网络不给力",null);
        }
        return resultData;
    }



    /**
     * Success here means status 204, which is still reported as code 200 so callers can test every
     * method the same way.
     */
    public static ResultData delete(String url,Context context){
        if(!HttpUtil.checkNetState(context))
            return new ResultData(100,"网络未连接",null);
        ResultData resultData = null;
        try {
            // The separator is always '?', as in put, so the URL should arrive without a query
            // string.
            url+="?channel_id="+ ApplicationManager.getInstance(context).getMetaData("channel");
            HttpDelete httpDelete = new HttpDelete(url);

            HttpResponse httpResponse = APIHttpClientConnection.getHttpClient(context).execute(httpDelete);
            HttpEntity entity = httpResponse.getEntity();
            // A 204 reply normally carries no entity, so a null entity becomes an empty string
            // instead of reaching EntityUtils.toString.
            String response = (entity!=null?EntityUtils.toString(entity, "UTF-8"):"");
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 204){//Request succee
                resultData = new ResultData(200,"get "+url+" success",response);
            }
            else{
                resultData =  new ResultData(100,httpErrorHandler(response, statusCode),null);
            }
            LogUtil.i(TAG, response);
        } catch (Exception e){
            return new ResultData(100,"网络不给力",null);
        }
        return resultData;
    }
    /**
     * Unlike the other ResultData methods, failures are also logged with the exception message and
     * final URL, and the timeouts of the shared client are changed for the length of the call.
     */
    public static ResultData postFile(String url,MultipartEntity post,Context context){
        LogUtil.i(TAG,url);
        ResultData resultData = null;
        if(!HttpUtil.checkNetState(context))
            return new ResultData(100,"网络未连接",null);
        try {
            url+="?channel_id="+ ApplicationManager.getInstance(context).getMetaData("channel");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(post);
            HttpClient client =  APIHttpClientConnection.getHttpClient(context);
            HttpParams httpParams = client.getParams();
            // These three values are set on the shared client's own params: five minutes to wait
            // for a pooled connection, to connect and between reads, so a large multipart body
            // does not time out.
            ConnManagerParams.setTimeout(httpParams, 5*60000L);
            HttpConnectionParams.setSoTimeout(httpParams, 5*60000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 5*60000);
            HttpResponse httpResponse = client.execute(httpPost);

            String response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 200)//Request succee
            {
                resultData = new ResultData(200,"get "+url+" success",response);
            }
            else
            {
                resultData =  new ResultData(100,httpErrorHandler(response,statusCode),null);
            }
            LogUtil.i(TAG, response);
        } catch (Exception e){
            resultData = new ResultData(100,"网络不给力",null);
            LogUtil.e(TAG, e.getMessage()+"\n"+url);
        }finally{
            HttpClient client =  APIHttpClientConnection.getHttpClient(context);
            if(null!=client){
                HttpParams httpParams = client.getParams();
                int timeout = HttpUtil.isWifiDataEnable(context)?5000:10000;
                ConnManagerParams.setTimeout(httpParams,1000L);
                HttpConnectionParams.setSoTimeout(httpParams, 5000);
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            }
        }
        return resultData;
    }

    /**
     * Synchronized so concurrent first calls build only one client; the context is read only on
     * that first build, for the Wi-Fi check and the cookies, and ignored on later calls.
     */
    private static synchronized HttpClient getHttpClient(Context context) {
        if (null == httpClient) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpProtocolParams
                    .setUserAgent(
                            params,"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
            // This value bounds the wait for a free pooled connection, separate from the connect
            // timeout set on the next line.
            ConnManagerParams.setTimeout(params, 1000L);
            HttpConnectionParams.setConnectionTimeout(params, HttpUtil.isWifiDataEnable(context)?5000:10000);
            HttpConnectionParams.setSoTimeout(params, 5000);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            // The https scheme uses SSLSocketFactory.getSocketFactory(), the library's default
            // factory.
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The thread-safe manager lets the static client serve requests from several threads
            // at once.
            ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params,schReg);
            httpClient = new DefaultHttpClient(conMgr, params);
            // Setting the parameter by name after construction replaces the true value written to
            // params earlier, so requests go out without Expect: 100-continue.
            httpClient.getParams().setParameter("http.protocol.expect-continue",false);
            // Cookies are loaded into the client only once, when it is created, and every later
            // request through it shares the resulting cookie store.
            HttpUtil.setCookies(context, httpClient);
        }
        return httpClient;
    }

    /**
     * Returns the shared client without creating it, so it is null if no request has run yet.
     */
    public static HttpClient getHttpClient(){
        return httpClient;
    }

    /**
     * Posts a UTF-8 form with no network check and no channel_id; msg[0] is "OK" only for status
     * 200, and any exception gives "WRONG" with "ERROR FROM LOCAL".
     */
    public static String[] postFromUrl(Context context,String url, Map<String, String> paramMap){
        String[] msg = new String[2];
        try{
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            Iterator iterator = paramMap.keySet().iterator();
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                pairs.add(new BasicNameValuePair(key, paramMap.get(key)));
            }
            UrlEncodedFormEntity body = new UrlEncodedFormEntity(pairs, "UTF-8");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(body);

            HttpClient client =  APIHttpClientConnection.getHttpClient(context);
            ((DefaultHttpClient)client).getCookieStore().getCookies();

            HttpResponse httpResponse = client.execute(httpPost);
            String response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 200)//Request succee
            {
                msg[0] = "OK";
                msg[1] = response;
            }
            else
            {
                msg[0] = "WRONG";
                msg[1] = httpErrorHandler(response,statusCode);
            }

            LogUtil.d(TAG, response);
        } catch (Exception e){
            msg[0] = "WRONG";
            msg[1] = "ERROR FROM LOCAL";
        }
        return msg;
    }

    /**
     * Fetches a URL with the shared client, first running login when the cookie store is empty so
     * the request carries the session cookies login receives.
     */
    public static String[] getFromUrl(Context context,String url){
        String[] msg = new String[2];
        try{
            HttpGet httpGet = new HttpGet(url);

            HttpClient client =  APIHttpClientConnection.getHttpClient(context);
            //cookie login 验证
            if(((DefaultHttpClient)client).getCookieStore().getCookies().isEmpty()){
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("username", "demo_user");
                paramMap.put("password","PASSWORD_PLACEHOLDER");
                String[] loginmsg = login(context,"https://api.example/iapi/user/login/",paramMap);

                // A failed login returns at once with login's message, so the GET itself is never
                // sent.
                if(!"OK".equals(loginmsg[0])){//登录失败
                    msg[0] = "WRONG";
                    msg[1] = loginmsg[1];
                    return msg;
                }

            }

            HttpResponse httpResponse = client.execute(httpGet);
            String response = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 200)//Request succee
            {
                msg[0] = "OK";
                msg[1] = response;
            }
            else
            {
                msg[0] = "WRONG";
                msg[1] = httpErrorHandler(response,statusCode);
            }

            LogUtil.i(TAG, response);
        } catch (Exception e){
            msg[0] = "WRONG";
            msg[1] = "ERROR FROM LOCAL";
        }
        return msg;
    }

    /**
     * Posts the form fields in paramMap; cookies the server sets land in the shared client's
     * store, which is what lets getFromUrl skip logging in on later calls.
     */
    public static String[] login(Context context,String url, Map<String, String> paramMap){
        String[] msg = new String[2];
        try{
            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
            Iterator iterator = paramMap.keySet().iterator();
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                pairs.add(new BasicNameValuePair(key, paramMap.get(key)));
            }
            UrlEncodedFormEntity body = new UrlEncodedFormEntity(pairs, "UTF-8");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(body);

            HttpClient client =  APIHttpClientConnection.getHttpClient(context);

            HttpResponse httpResponse = client.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();
            // Here the status is read before the body, but a non-200 reply still needs the body
            // for httpErrorHandler.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String response =  EntityUtils.toString(entity, "UTF-8");
            if(statusCode == 200)//Request succee
            {
                msg[0] = "OK";
                msg[1] = response;
            }
            else
            {
                msg[0] = "WRONG";
                msg[1] = httpErrorHandler(response,statusCode);
            }

            LogUtil.d(TAG, response);
        } catch (Exception e){
            msg[0] = "WRONG";
            // Exceptions keep their message here, prefixed with "error:", where the other array
            // methods use a fixed text.
            msg[1] = "error:" + e.getMessage();
        }
        return msg;
    }

    /**
     * Treats only status 204 as success; on that path the entity is left unread and msg[1] is
     * simply "OK".
     */
    public static String[] deleteFromUrl(Context context,String urlstr)	{
        String[] msg = new String[2];
        try {
            HttpDelete httpDelete = new HttpDelete(urlstr);

            HttpClient client =  APIHttpClientConnection.getHttpClient(context);
            ((DefaultHttpClient)client).getCookieStore().getCookies();
            HttpResponse httpResponse = client.execute(httpDelete);
            HttpEntity entity = httpResponse.getEntity();

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if(statusCode == 204){//Request succee
                msg[0] = "OK";
                msg[1] = "OK";
            }
            else{
                // The body is read only for a failed delete; a null entity makes
                // EntityUtils.toString throw, which ends in "ERROR FROM LOCAL".
                String response = EntityUtils.toString(entity, "UTF-8");
                msg[0] = "WRONG";
                msg[1] = httpErrorHandler(response,statusCode);
            }

        } catch (Exception e){
            msg[0] = "WRONG";
            msg[1] = "ERROR FROM LOCAL";
        }
        return msg;
    }

    /**
     * Builds its own lazily created client with a 10 s pool wait and 300 s connect and socket
     * timeouts; it is given no cookies, unlike the main client.
     */
    private synchronized static HttpClient getHttpClientForUpload(Context context){
        if(httpClient_upload ==null){
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, true);
            HttpProtocolParams
                    .setUserAgent(
                            params,
                            "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
            ConnManagerParams.setTimeout(params, 10000L);
            HttpConnectionParams.setConnectionTimeout(params, 1000*300);
            HttpConnectionParams.setSoTimeout(params, 1000*300);

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params,schReg);
            httpClient_upload = new DefaultHttpClient(conMgr, params);
        }
        return httpClient_upload;
    }

    /**
     * Maps a status to user-facing text; for 400 it parses the body and throws if it is not a JSON
     * object, which every caller catches as a local error.
     */
    private static String httpErrorHandler(String result,int statusCode) throws Exception{
        StringBuffer sb = new StringBuffer();
        switch(statusCode){
            case 400://bad request
                // A 400 body is read as field names mapped to arrays of messages, so {"name":["too
                // short"],"email":["bad","taken"]} becomes three lines, in the order the key
                // iterator gives.
                JSONObject jsonObject = new JSONObject(result);
                Iterator<String> keys = jsonObject.keys();
                int keyi = 0;
                while(keys.hasNext()){
                    if(keyi!=0)
                        sb.append("\n");
                    String key = keys.next();
                    // optJSONArray gives null when a field's value is not an array, and the loop
                    // below then throws a NullPointerException.
                    JSONArray array = jsonObject.optJSONArray(key);

                    for(int i = 0;i<array.length();i++ ){
                        if(i!=0)
                            sb.append("\n");
                        sb = sb.append(array.getString(i));
                    }
                    keyi++;
                }
                break;
            case 403:
                sb.append("禁止访问");
                break;
            case 410:
                sb.append("内容已不存在");
                break;
            case 408:
                sb.append("请求超时");
                // falls through to the generic network message
            default:
                // Every status not listed above, and 408 after its own text, gets this fixed
                // message.
                sb.append("您当前的网络状况不好，请稍后重试");
                break;
        }
        return sb.toString();
    }

}
