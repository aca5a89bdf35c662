/*
 * Registers an account on a PublicPool worker and can bind a third-party id in the same step. Both
 * doRegister overloads build a RegisterTask, which loads the account, the MD5Util.MD5 form of the
 * password, the verification code and, when given, the open id pair into a new ServerHelper before
 * calling register. The returned state picks the string resource passed to the handler, and an
 * IOException becomes network_error. Registration is not gated by ServerHelper's local mode.
 */
package cn.com.brinetec.basictemperature.network;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.network.util.MD5Util;
import cn.com.brinetec.basictemperature.util.PublicPool;

import java.io.IOException;

public class RegisterHelper implements Constants {

    /**
     * 发起注册请求
     * @param account 用户账号
     * @param password 密码
     * @param verification 验证码
     * @param handler 结果处理
     */
    public static void doRegister(String account, String password, String verification, SuccessFailureHandler handler) {
        // No open id pair is set, so register leaves open_id and open_id_from out of the request.
        PublicPool.execute(new RegisterTask(account, password, verification, handler));
    }

    /**
     * 发起注册请求（第三方账户绑定）
     * @param account 用户账号
     * @param password 密码
     * @param verification 验证码
     * @param openId 第三方账户ID
     * @param openIdFrom 第三方账户来源
     * @param handler 结果处理
     */
    public static void doRegister(String account, String password, String verification, String openId, String openIdFrom, SuccessFailureHandler handler) {
        // A null openId here sends the same request as the four-argument overload.
        PublicPool.execute(new RegisterTask(account, password, verification, openId, openIdFrom, handler));

    }

    private static class RegisterTask implements Runnable {
        String account;
        String password;
        String verification;
        String openId;
        String openIdFrom;
        SuccessFailureHandler handler;

        private RegisterTask(String account, String password, String verification, SuccessFailureHandler handler) {
            super();
            this.account = account;
            this.password = password;
            this.verification = verification;
            this.handler = handler;
        }

        private RegisterTask(String account, String password, String verification, String openId, String openIdFrom, SuccessFailureHandler handler) {
            super();
            this.account = account;
            this.password = password;
            this.verification = verification;
            this.handler = handler;
            this.openId = openId;
            this.openIdFrom = openIdFrom;
        }

        @Override
        public void run() {
            ServerHelper server = new ServerHelper();
            server.account = account;
            server.password = MD5Util.MD5(password);
            server.verification = verification;
            // The pair is copied only when openId is non-null, matching ServerHelper.register,
            // which checks openId alone before adding both fields.
            if (openId != null) {
                server.openId = openId;
                server.openIdFrom = openIdFrom;
            }
            int response;
            try {
                response = server.register();
                // Codes differ by endpoint: 257 means a bad password format here, but
                // VerificationHelper maps it to get_verification_fail, and ForgetPasswordHelper
                // uses 769 for password format. Unlisted codes fall to register_fail.
                switch (response) {
                    case 0://成功
                        handler.onSuccess(R.string.register_success);
                        break;
                    case 1:
                    case 3:
                        handler.onFailure(R.string.register_fail);
                        break;
                    case 258://验证码错误
                        handler.onFailure(R.string.wrong_verification);
                        break;
                    case 256://账户已被注册
                        handler.onFailure(R.string.account_occupied);
                        break;
                    case 257://密码格式非法
                        handler.onFailure(R.string.illegal_password_format);
                        break;
                    case 1026://Openid已被绑定
                        handler.onFailure(R.string.binded);
                        break;
                    default://其他错误
                        handler.onFailure(R.string.register_fail);
                        break;
                }
            } catch (IOException e) {
                handler.onFailure(R.string.network_error);
            }
        }
    }
}
