/*
 * Downloads and uploads the user's profile on PublicPool workers. Each task builds a new
 * ServerHelper inside run, so it uses the login token saved at that moment, calls the matching
 * profile endpoint and turns the state code into a string resource for the handler. Upload sends
 * the caller's map as a serialized profile string. Download parses the returned profile string
 * back into a map and delivers it through onReturnMap instead of onSuccess.
 */
package cn.com.brinetec.basictemperature.network;

import android.util.Log;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.model.UserInfo;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.network.util.TestJSONUtil;
import cn.com.brinetec.basictemperature.network.util.TestUtil;
import cn.com.brinetec.basictemperature.util.PublicPool;

import java.io.IOException;
import java.util.Map;

public class UserInfoHelper implements Constants {



    public static void doDownloadUserInfo(SuccessFailureHandlerReturnMap handler) {
        PublicPool.execute(new DownloadUserInfoTask(handler));
    }

    public static void doUploadUserInfo(SuccessFailureHandler handler, String photo, Map<String, Object> params) {
        PublicPool.execute(new UploadUserInfoTask(handler, photo, params));
    }

    public static class UploadUserInfoTask implements Runnable {
        SuccessFailureHandler mHandler;
        Map<String, Object> mParams;
        UserInfo mUserInfo;
        String mPhoto;

        /**
         * Fetches the shared UserInfo instance when the task is created; the request body itself
         * is built only from params.
         */
        public UploadUserInfoTask(SuccessFailureHandler handler, String photo, Map<String, Object> params) {
            this.mHandler = handler;
            this.mUserInfo = UserInfo.getInstance();
            this.mParams = params;
            this.mPhoto = photo;
        }

        @Override
        public void run() {
            ServerHelper server = new ServerHelper();
            int response;
            try {
                // Serializes params with TestJSONUtil.mapToString before sending, so the map
                // reaches the server as the profile value beside the token.
                response = server.uploadUserInfo(TestJSONUtil.mapToString(mParams));
                // Every unlisted code, such as 3, becomes server_busy here. The download task does
                // the opposite: it maps unlisted codes to network_error and only 3 to server_busy.
                switch (response) {
                    case 0://成功
                        mHandler.onSuccess(R.string.success);
                        break;
                    case 1:
                        mHandler.onFailure(R.string.network_error);
                        break;
                    case 2:
                        mHandler.onFailure(R.string.token_invalid);
                        break;
                    default:
                        mHandler.onFailure(R.string.server_busy);
                }
            } catch (IOException e) {
                mHandler.onFailure(R.string.network_error);
            }

        }
    }

    public static class DownloadUserInfoTask implements Runnable {
        SuccessFailureHandlerReturnMap mHandler;

        public DownloadUserInfoTask(SuccessFailureHandlerReturnMap handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            ServerHelper server = new ServerHelper();
            try {
                Map<String, Object> responseMap = server.downloadUserInfo();
                // Success needs a non-null map with state 0. The profile entry must then be
                // present, because it is converted with toString and parsed by stringToMap with no
                // check.
                if (responseMap != null && TestUtil.getState(responseMap) == 0) {
                        // On success only onReturnMap is called; this task never calls onSuccess.
                        mHandler.onReturnMap(TestJSONUtil.stringToMap(responseMap.get("profile").toString()));
                    Log.d("tag1", responseMap.get("profile").toString());
                } else if (responseMap != null) {
                    int state = TestUtil.getState(responseMap);
                    switch (state) {
                        case 1:
                            mHandler.onFailure(R.string.network_error);
                            break;
                        case 2:
                            mHandler.onFailure(R.string.token_invalid);
                            break;
                        case 3:
                            mHandler.onFailure(R.string.server_busy);
                            break;
                        default:
                            mHandler.onFailure(R.string.network_error);
                            break;
                    }
                } else
                    mHandler.onFailure(R.string.network_error);

            } catch (IOException e) {
                mHandler.onFailure(R.string.network_error);
            }
        }
    }
}
