/*
 * Resets a forgotten password using a verification code. doForgetPassword queues a task on
 * PublicPool, and the task fills a new ServerHelper with the account, the MD5Util.MD5 form of the
 * new password and the code. It then posts the request and maps the returned state to a string
 * resource for the handler. No login token is involved, and ServerHelper's local-mode switch does
 * not stop this request.
 */
package cn.com.brinetec.basictemperature.network;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.network.util.MD5Util;
import cn.com.brinetec.basictemperature.util.PublicPool;

import java.io.IOException;

public class ForgetPasswordHelper implements Constants{

    /**
     * 发起忘记密码请求
     * @param account
     * @param password
     * @param verification
     * @param handler
     */
    public static void doForgetPassword(String account, String password, String verification, SuccessFailureHandler handler) {
        PublicPool.execute(new ForgetPasswordTask(account, password, verification, handler));
    }

    private static class ForgetPasswordTask implements Runnable {
        String account;
        String password;
        String verification;
        SuccessFailureHandler handler;

        private ForgetPasswordTask(String account, String password, String verification, SuccessFailureHandler handler) {
            super();
            this.account = account;
            this.password = password;
            this.verification = verification;
            this.handler = handler;
        }

        @Override
        public void run() {
            ServerHelper server = new ServerHelper();
            server.account = account;
            // The password argument is the replacement password, hashed the same way LoginHelper
            // hashes the login password.
            server.password = MD5Util.MD5(password);
            server.verification = verification;
            int response;
            try {
                response = server.forgetPassword();
                // Unknown codes fall to alter_failed, the same message as 1 and 3, not to
                // network_error; only an IOException yields network_error.
                switch (response) {
                    case 0://成功
                        handler.onSuccess(R.string.alter_success);
                        break;
                    case 1:
                    case 3:
                        handler.onFailure(R.string.alter_failed);
                        break;
                    case 258://验证码错误
                        handler.onFailure(R.string.wrong_verification);
                        break;
                    case 768://账户未注册
                        handler.onFailure(R.string.account_unregister);
                        break;
                    case 769://密码格式非法
                        handler.onFailure(R.string.illegal_password_format);
                        break;
                    default://其他错误
                        handler.onFailure(R.string.alter_failed);
                        break;
                }
            } catch (IOException e) {
                handler.onFailure(R.string.network_error);
            }
        }

    }

}
