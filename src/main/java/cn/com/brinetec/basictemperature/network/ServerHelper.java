/*
 * Builds and posts the JSON requests for the account, feedback and profile endpoints under one
 * base URL, and returns the server's numeric state through TestUtil.getState. Callers set the
 * public request fields on a new instance, then call one request method, which reads only the
 * fields its endpoint needs. Login responses feed two static values, the last token and CHARACTER.
 * Each new instance copies that token into tokenId when it is built, so token-based calls depend
 * on a login having happened first. A static local-mode flag short-circuits login, changePassword
 * and feedBack.
 */
package cn.com.brinetec.basictemperature.network;

import android.util.Log;

import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.network.util.TestHttpUtil;
import cn.com.brinetec.basictemperature.network.util.TestJSONUtil;
import cn.com.brinetec.basictemperature.network.util.TestUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ServerHelper implements Constants {
    /**
     * Read once when the class loads, from the system property bbt.server; setting the property
     * later does not change this constant.
     */
    public static final String BASE_URL = System.getProperty("bbt.server", "http://server.example:8080");
    public static final String DEFAULT_ACCOUNT = "12345678912";
    public static final String DEFAULT_PHONE_VERIFICATION = "phone";
    public static final String DEFAULT_EMAIL_VERIFICATION = "email";
    public static final String DEFAULT_PASSWORD = "123456";

    /**
     * 是否试着连接服务器(默认设置为true,也就是到服务器查看)
     */
    private static boolean toConnectServer = true;
    /**
     * 上一次登录的Token
     */
    private static String lastLoginToken = "";
    /**
     * 获得的角色信息
     */
    public static String CHARACTER = "";
    /**
     * Public request inputs, written directly by the helper tasks before a call. Every caller
     * shown passes password already through MD5Util.MD5.
     */
    public String account;
    public String password;
    public String verification;
    public String type;
    /**
     * Copies lastLoginToken at construction. A login on this same instance updates the static
     * token but not this field, so create a new instance after login before calling
     * changePassword, feedBack or the profile methods.
     */
    public String tokenId = lastLoginToken;
    public String openId;
    public String openIdFrom;

    /**
     * 设置是否取服务器数据
     *
     * @param b true:只在设备上操作数据，不取服务器数据
     *          false:与服务器进行数据交互。
     */
    public static void setLocalMode(boolean b) {
        // Stores the inverse, so setLocalMode(true) makes toConnectServer false. Then login
        // returns 0, changePassword and feedBack throw IOException, and register,
        // sendVerification, thirdAccountLogin, forgetPassword and the profile calls still contact
        // the server.
        toConnectServer = !b;
    }

    public int register() throws IOException {
        String httpAddress = BASE_URL + "/Register";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("user_name", account);
        paramMap.put("password", password);
        paramMap.put("verification", verification);
        // The open id pair is added only when openId is set; openIdFrom is put into the map even
        // if it is null.
        if (openId != null) {
            paramMap.put("open_id", openId);
            paramMap.put("open_id_from", openIdFrom);
        }
        String data = TestJSONUtil.mapToString(paramMap);
        // Each request method serializes its map, posts it and passes the resulting map to
        // TestUtil.getState for the state; the third argument is null in every request here.
        Map<String, Object> responseMap = TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);

        return TestUtil.getState(responseMap);
    }

    public int sendVerification() throws IOException {
        String httpAddress = BASE_URL + "/Verification";
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("user_name", account);
        paramMap.put("type", type);
        String data = TestJSONUtil.mapToString(paramMap);
        Map<String, Object> responseMap = TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);

        return TestUtil.getState(responseMap);
    }

    /**
     * Logs in with only the open id pair and type 1, without account or password, and records
     * character and token as login does. Unlike login, it does not check local mode.
     */
    public int thirdAccountLogin() throws IOException {
        String httpAddress = BASE_URL + "/Login";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("open_id", openId);
        paramMap.put("open_id_from", openIdFrom);
        paramMap.put("type", "1");
        String data = TestJSONUtil.mapToString(paramMap);
        Map<String, Object> responseMap = TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);
        getCharacter(responseMap);
        getTokenId(responseMap);
        return TestUtil.getState(responseMap);
    }

    public int login() throws IOException {
        // Local mode reports success (0) without sending anything and leaves the stored token and
        // character unchanged.
        if (!toConnectServer)
            return 0;
        String httpAddress = BASE_URL + "/Login";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("user_name", account);
        paramMap.put("password", password);
        // Sends type 0 where thirdAccountLogin sends 1.
        paramMap.put("type", "0");
        paramMap.put("app", "bbt");
        if (openId != null) {
            paramMap.put("open_id", openId);
            paramMap.put("open_id_from", openIdFrom);
        }
        String data = TestJSONUtil.mapToString(paramMap);
        Map<String, Object> responseMap = TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);
        // 只记录状态，回复中含有登录Token
        Log.d("TAG1", String.valueOf(TestUtil.getState(responseMap)));
        // Character and token are saved whatever the state is, but only if the response holds
        // those keys; a failed login without them keeps the previous values.
        getCharacter(responseMap);
        getTokenId(responseMap);
        return TestUtil.getState(responseMap);
    }

    public int forgetPassword() throws IOException {
        String httpAddress = BASE_URL + "/ForgetPassword";
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("user_name", account);
        paramMap.put("password", password);
        paramMap.put("verification", verification);
        String data = TestJSONUtil.mapToString(paramMap);
        Map<String, Object> responseMap = TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);

        return TestUtil.getState(responseMap);
    }

    public int changePassword(String newPassword) throws IOException {
        // In local mode this throws instead of returning a code, so ChangePasswordHelper reports
        // network_error.
        if (!toConnectServer)
            throw new IOException();
        String httpAddress = BASE_URL + "/ChangePassword";

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("token", tokenId);
        paramMap.put("old_password", password);
        paramMap.put("new_password", newPassword);
        String data = TestJSONUtil.mapToString(paramMap);
        Map<String, Object> responseMap = TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);

        return TestUtil.getState(responseMap);
    }

    /**
     * 发送建议
     */
    public int feedBack(String content) throws IOException {
        if (!toConnectServer)
            throw new IOException();
        // Feedback and the two profile endpoints sit under the /BBT path, unlike the account
        // endpoints.
        String httpAddress = BASE_URL + "/BBT/Feedback";

        Map<String, Object> params = new HashMap<>();
        params.put("token", tokenId);
        params.put("content", content);
        String data = TestJSONUtil.mapToString(params);
        Map<String, Object> responseMap = TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);

        return TestUtil.getState(responseMap);
    }

    /**
     * 获取上次登录的Token
     */
    public static String getLastLoginToken() {
        return lastLoginToken;
    }

    /**
     * 设置上次登录的Token
     */
    public static void setLastLoginToken(String lastLoginToken) {
        ServerHelper.lastLoginToken = lastLoginToken;
    }

    /**
     * 下载个人信息
     */
    public Map<String, Object> downloadUserInfo() throws IOException {
        // Returns the whole response map, so the caller reads both the state and the profile entry
        // from it.
        String httpAddress = BASE_URL + "/BBT/DownloadBBTProfile";
        Map<String, Object> params = new HashMap<>();
        params.put("token", tokenId);
        String data = TestJSONUtil.mapToString(params);
        return TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null);
    }

    /**
     * 上传个人信息
     */
    public int uploadUserInfo(String profile) throws IOException {
        String httpAddress = BASE_URL + "/BBT/UploadBBTProfile";
        Map<String, Object> params = new HashMap<>();
        params.put("profile", profile);
        params.put("token", tokenId);
        String data = TestJSONUtil.mapToString(params);
        // profile is the string form of the caller's map, sent as one value next to the token.
        return TestUtil.getState(TestHttpUtil.doSimplePostReturnMap(httpAddress, data, null));
    }

    /**
     * 获取TokenId并存入lastLoginToken
     *
     * @param map 服务器返回的回复
     */
    public void getTokenId(Map<String, Object> map) {
        // Only a non-null token replaces the static value, and toString turns a non-string token
        // into text before it is stored.
        if (map.get("token") != null) {
            lastLoginToken = map.get("token").toString();
        }
    }

    /**
     * 获取Character并存入CHARACTER
     *
     * @param map 服务器返回的回复
     */
    public void getCharacter(Map<String, Object> map) {
        // Same rule as getTokenId: a missing or null character entry leaves CHARACTER as it was.
        if (map.get("character") != null) {
            CHARACTER = map.get("character").toString();
        }
    }


}
