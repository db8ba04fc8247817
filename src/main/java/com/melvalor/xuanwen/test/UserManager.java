/*
 * Manages the signed-in user: login, automatic device registration, profile updates and the local
 * state they rely on. State is split across the "app" preferences (login flag, temp-user flag,
 * unicom phone and flag, a generated uuid), the "user" preferences (the UserEntity serialised and
 * Base64-encoded), and a SQLite user table holding a PBKDF2 digest of the password. login drives
 * the sequence of server login, cookie save and mood fetch, then local persistence and the unicom
 * check. getUser returns the stored entity only while the login flag is set, and logout clears
 * just that flag.
 */
package com.melvalor.xuanwen.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.melvalor.xuanwen.entity.UserEntity;
import com.melvalor.xuanwen.entity.UserProfileEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.HttpUtil;
import com.wgf.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    public static final String DEFAULT_PWD = "1234";

    private static final String TAG = "UserManager";

    /**
     * Created by the first getInstance call; later Context arguments are ignored.
     */
    private static UserManager m_instance = null;

    private Context context;

    private UserManager(Context context) {
        this.context = context;
    }

    public static UserManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new UserManager(context);
        }
        return m_instance;
    }

    /**
     * Generated once and stored, so the same value comes back on every call until the app's
     * preferences are cleared; autoReg uses it only as the last fallback.
     */
    private String getUUID() {
        SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        String uuidStr = preferences.getString("uuid", "");
        if (CommonUtil.isBlank(uuidStr)) {
            uuidStr = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuidStr).commit();
        }

        return uuidStr;
    }

    /**
     * 本地数据库只保存密码的摘要（PBKDF2，以用户名为盐），不保存明文
     */
    public static String digestPwd(String username, String pwd) {
        try {
            // The username's UTF-8 bytes are the salt, with 10000 iterations and a 256-bit key, so
            // the same username and password always give the same digest. The 32-byte key encodes
            // to 44 Base64 characters, and NO_WRAP keeps a newline out of the stored value.
            PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), username.getBytes("UTF-8"), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void saveUserDataToDB(UserEntity userEntity, String pwd) {
        // The digest replaces the plain password before the database is opened, so only the digest
        // is written.
        pwd = digestPwd(userEntity.username, pwd);
        SQLiteDatabase db = new DBHelper(this.context).getWritableDatabase();
        // The lookup by username decides between update and insert, so this path keeps one row per
        // username.
        Cursor cursor = db.rawQuery("select * from user where username=?", new String[]{userEntity.username});

        if (cursor.moveToFirst()) {
            db.execSQL("update user set userpwd=?,firstname=?,headurl=?,autologin=1 where username=?", new Object[]{pwd, userEntity.firstname, userEntity.profile.head.head100, userEntity.username});
        } else {
            // Positional insert: null for the id, then username, userpwd, firstname, headurl and
            // autologin, so the table must have exactly these six columns in this order; the
            // trailing 1 matches autologin=1 in the update.
            db.execSQL("INSERT INTO user VALUES(null, ?, ?, ?,?,?)", new Object[]{userEntity.username, pwd, userEntity.firstname, userEntity.profile.head.head100, 1});
        }

        // Each call opens its own DBHelper database and closes it here together with the cursor.
        cursor.close();
        db.close();
    }

    private void setLogState(boolean isLogged) {
        SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_logged", isLogged);
        editor.commit();
    }

    private void setTempState(boolean isTempUser) {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putBoolean("is_temp_user", isTempUser)
                .commit();
    }


    public synchronized ResultData autoReg() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //唯一的设备ID：GSM手机的 IMEI 和 CDMA手机的 MEID. Return null if device ID is not available.
        String device = tm.getDeviceId();
        if (CommonUtil.isBlank(device)) {
            //没有设备ID时使用 WIFI 的 MAC 地址，再不行则使用本地保存的 UUID
            device = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            if (CommonUtil.isBlank(device)) {
                device = getUUID();
            }
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "auto");
        map.put("reg_ver", "1");
        map.put("device", device);

        // The server response is returned unchanged; nothing is stored locally by auto
        // registration.
        return APIHttpClientConnection.post("http://iapi.service.example/iapi/user/register/auto/", map, context);
    }

    public synchronized void checkAndSetUnicomUser() {
        // Cleared up front, so every path that finds no number (wifi on, request failure, JSON
        // error) leaves the phone empty and the flag false.
        setUnicomPhone("");
        setUnicomState(false);
        // The number is asked for only when HttpUtil.isWifiDataEnable returns false.
        if (!HttpUtil.isWifiDataEnable(context)) {
            ResultData rData = APIHttpClientConnection.get("http://iapi.service.example/iapi/fee/userphone/", context);
            if (ResultManager.isOk(rData)) {
                try {
                    JSONObject jsonPhone = new JSONObject((String) rData.getData());
                    String phone = jsonPhone.optString("mobile");
                    if (!CommonUtil.isBlank(phone)) {
                        // Only the last 11 characters are kept, so a 13-character value keeps
                        // indexes 2 to 12.
                        setUnicomPhone(phone.substring(phone.length()-11, phone.length()));
                        setUnicomState(true);
                    } else {
                        // On a blank mobile the same request is made once more, and a number found
                        // this time is stored without trimming.
                        rData = APIHttpClientConnection.get("http://iapi.service.example/iapi/fee/userphone/", context);
                        if (ResultManager.isOk(rData)) {
                            jsonPhone = new JSONObject((String) rData.getData());
                            phone = jsonPhone.optString("mobile");
                            if (!CommonUtil.isBlank(phone)) {
                                setUnicomPhone(phone);
                                setUnicomState(true);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }
    }

    public String getUnicomPhone() {
        SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        return preferences.getString("unicom_phone", "");
    }

    /**
     * Returns null when the login flag is off or deserialisation fails; an absent entry decodes to
     * no bytes, the stream cannot be opened, and the exception is caught.
     */
    public UserEntity getUser() {
        if (isLogged()) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                byte[] base64 = preferences.getString("user", "").getBytes();
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                return (UserEntity) ois.readObject();
            } catch (Exception e) {
                LogUtil.w(TAG, e.getMessage());
            }
        }
        return null;
    }

    public boolean isLogged() {
        SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_logged", false);
    }

    public boolean isTempUser() {
        SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        // Defaults to true, so until a login has set the flag the user counts as temporary.
        return preferences.getBoolean("is_temp_user", true);
    }

    public boolean isUnicomUser() {
        SharedPreferences preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        // Also defaults to true, so before checkAndSetUnicomUser has run once this reports a
        // unicom user.
        return preferences.getBoolean("is_unicom_user", true);
    }

    /**
     * 登录操作
     * 登录成功后保存cookie
     *
     * form:
     * -username
     * -password
     */
    public synchronized ResultData login(String username, String password) {
        // The result of this first GET is discarded; only the POST below decides the outcome.
        APIHttpClientConnection.get("https://iapi.service.example/iapi/user/login/", context);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("username", username);
        map.put("password", password);

        ResultData rData = APIHttpClientConnection.post("https://iapi.service.example/iapi/user/login/", map, context);
        if (ResultManager.isOk(rData)) {
            try {
                UserEntity userEntity = UserEntity.getInstanceFromJson(new JSONObject((String) rData.getData()));
                // When the returned username differs, the same form is posted once more and that
                // second entity is used without checking again.
                if (!userEntity.username.equals(username)) { //重新再登录一次
                    rData = APIHttpClientConnection.post("https://iapi.service.example/iapi/user/login/", map, context);
                    if (ResultManager.isOk(rData)) {
                        userEntity = UserEntity.getInstanceFromJson(new JSONObject((String) rData.getData()));
                    } else {
                        return rData;
                    }
                }

                //登陆成功保存cookies
                HttpUtil.saveCookies(context, APIHttpClientConnection.getHttpClient());
                // All local persistence hangs on this request: if it fails nothing is saved and
                // the login flag stays as it was, yet the failed result is still returned carrying
                // the entity.
                rData = APIHttpClientConnection.get("http://iapi.service.example/iapi/user/mood/", context);
                if (ResultManager.isOk(rData)) {
                    JSONObject json = new JSONObject((String) rData.getData());
                    userEntity.profile.mood = json.optString("mood");
                    saveUserDataToSp(userEntity);
                    setLogState(true);
                    // Usernames starting with "kaoke" are flagged as temporary and never written
                    // to the user table.
                    if (username.startsWith("kaoke")) {
                        setTempState(true);
                    } else {
                        saveUserDataToDB(userEntity, password);
                        setTempState(false);
                    }
                    // Runs its network check on this thread before login returns; both methods
                    // lock the same monitor, which is re-entrant.
                    checkAndSetUnicomUser();
                }

                // On success the caller gets the UserEntity instead of the mood JSON.
                rData.setData(userEntity);
            } catch (JSONException e) {
                rData = ResultManager.createFailData("UserManager login()错误 " + e.getMessage());
                LogUtil.w(TAG, e.getMessage(), e);
            } catch (IOException e) {
                rData = ResultManager.createFailData("UserManager saveUserDataToSp()错误 " + e.getMessage());
                LogUtil.w(TAG, e.getMessage(), e);
            }
        }

        return rData;
    }

    public void logout() {
        // Only the flag changes; the serialised user, the table row, cookies and the other flags
        // remain, though getUser returns null from now on.
        setLogState(false);
    }

    public synchronized void saveUserDataToSp(UserEntity userEntity) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(userEntity);
        // Base64.DEFAULT adds line breaks, which the DEFAULT decode in getUser accepts.
        String strData = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", strData);
        editor.commit();
    }

    /**
     * Also called by checkAndSetUnicomUser to clear and set the stored number.
     */
    public void setUnicomPhone(String phone) {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("unicom_phone", phone)
                .commit();
    }

    public void setUnicomState(boolean isUnicomUser) {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putBoolean("is_unicom_user", isUnicomUser)
                .commit();
    }

    /**
     * 更新用户的资料
     *
     * form:
     * -mood
     * -gender
     * -birthday
     * -prov
     * -city
     */
    public ResultData updateUserProfile(UserProfileEntity userProfileEntity) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("mood", userProfileEntity.mood);
        map.put("gender", userProfileEntity.gender);
        map.put("birthday", userProfileEntity.birthday);
        map.put("prov", userProfileEntity.prov);
        map.put("city", userProfileEntity.city);
        // Sent as a PUT; the serialised user in preferences is not updated, so getUser keeps the
        // old profile until the next login saves it.
        return APIHttpClientConnection.put("http://iapi.service.example/iapi/ee/user/profile/", map, context);
    }

    public ResultData updateUserSign(String sign) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The sign is sent under the field name first_name; the locally stored user is left
        // unchanged.
        map.put("first_name", sign);
        return APIHttpClientConnection.put("http://iapi.service.example/iapi/user/sign/", map, context);
    }
}
