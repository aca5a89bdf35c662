/*
 * Requests a verification code for a phone number or email address on a PublicPool worker. The
 * task puts the address into ServerHelper.account and the code type into ServerHelper.type, calls
 * sendVerification, and maps the returned state to a string resource for the handler. The request
 * is not gated by ServerHelper's local mode.
 */
package cn.com.brinetec.basictemperature.network;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.util.PublicPool;

import java.io.IOException;

public class VerificationHelper implements Constants {

    private static final String TAG = VerificationHelper.class.getSimpleName();

    /**
     * 获取验证码
     * @param address 手机号或者邮箱账号
     * @param type 验证码类型（手机或邮箱）
     * @param handler 结果处理方法
     */
    public static void getVerification(String address, String type, SuccessFailureHandler handler) {
        PublicPool.execute(new VerificationTask(address,type,handler));
    }

    private static class VerificationTask implements Runnable {
        String address;
        String type;
        SuccessFailureHandler handler;

        private VerificationTask(String address, String type, SuccessFailureHandler handler) {
            super();
            this.address = address;
            this.handler = handler;
            this.type = type;
        }

        @Override
        public void run() {

            int response;
            ServerHelper server = new ServerHelper();
            server.account = address;
            // type is forwarded as given. ServerHelper defines DEFAULT_PHONE_VERIFICATION and
            // DEFAULT_EMAIL_VERIFICATION strings, but nothing here checks the value against them.
            server.type = type;
            try {
                response = server.sendVerification();
                // 3, 257 and any unlisted code share get_verification_fail. Only 512 and 513 get
                // their own failure messages, and only an IOException yields network_error.
                switch (response) {
                    case 0://成功
                        handler.onSuccess(R.string.get_verification_success);
                        break;
                    case 3:
                    case 257:
                        handler.onFailure(R.string.get_verification_fail);
                        break;
                    case 512://手机号或邮箱错误
                        handler.onFailure(R.string.wrong_account);
                        break;
                    case 513://获取不应过于频繁
                        handler.onFailure(R.string.get_verification_frequently);
                        break;
                    default://其他错误
                        handler.onFailure(R.string.get_verification_fail);
                        break;
                }
            } catch (IOException e) {
                handler.onFailure(R.string.network_error);
            }
        }
    }
}
