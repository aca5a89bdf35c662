/*
 * Logs a user in on a PublicPool worker. Both doLogin overloads build a LoginTask, which loads the
 * account, the MD5Util.MD5 form of the password and, for the third-party overload, the open id and
 * its source into a new ServerHelper. ServerHelper.login posts them and saves the returned token
 * and character in static fields. The numeric state is logged and turned into one string resource
 * id for onSuccess or onFailure.
 */
package cn.com.brinetec.basictemperature.network;

import android.util.Log;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.network.util.MD5Util;
import cn.com.brinetec.basictemperature.util.PublicPool;

import java.io.IOException;

public class LoginHelper implements Constants{

    /**
     * 发起登陆请求
     * @param account 账户
     * @param password 密码
     * @param handler 结果处理
     */
    public static void doLogin(String account, String password, SuccessFailureHandler handler) {
        PublicPool.execute(new LoginTask(account, password, handler));
    }

    /**
     * 发起登陆请求（第三方账户登陆）
     * @param openId 第三方账户ID
     * @param openIdFrom 第三方账户来源
     * @param handler 结果处理
     */
    public static void doLogin(String account, String password, String openId, String openIdFrom, SuccessFailureHandler handler) {
        // Account and password are still sent alongside the open id. A null openId makes this
        // behave like the two-argument overload, because run checks openId before copying the
        // pair.
        PublicPool.execute(new LoginTask(account, password, openId, openIdFrom, handler));

    }

    private static class LoginTask implements Runnable {
        String account;
        String password;
        String openId;
        String openIdFrom;
        SuccessFailureHandler handler;

        /**
         * Leaves openId and openIdFrom null, which run uses to skip the third-party fields.
         */
        private LoginTask(String account, String password, SuccessFailureHandler handler) {
            super();
            this.account = account;
            this.password = password;
            this.handler = handler;
        }

        private LoginTask(String account, String password, String openId, String openIdFrom, SuccessFailureHandler handler) {
            super();
            this.account = account;
            this.password = password;
            this.handler = handler;
            this.openId = openId;
            this.openIdFrom = openIdFrom;
        }

        @Override
        public void run() {
            ServerHelper server = new ServerHelper();
            server.account = account;
            server.password = MD5Util.MD5(password);
            // openIdFrom is copied only together with a non-null openId; a null openId with a
            // non-null source sends neither.
            if (openId != null) {
                server.openId = openId;
                server.openIdFrom = openIdFrom;
            }
            // The -1 is only a placeholder; it is overwritten by login, or the catch branch runs
            // instead.
            int response = -1;
            try {
                // In ServerHelper local mode this returns 0 without a request, so the handler
                // receives login_success.
                response = server.login();
                Log.d("login", String.valueOf(response));
                // Unlisted states, such as 3, fall to network_error, so the user sees a network
                // message even though the server answered.
                switch (response) {
                    case 0://成功
                        handler.onSuccess(R.string.login_success);
                        break;
                    case 1:
                        handler.onFailure(R.string.login_fail);
                        break;
                    case 1024://密码错误
                        handler.onFailure(R.string.wrong_password);
                        break;
                    case 1025://第三方账户未绑定
                        handler.onFailure(R.string.third_account_unbind);
                        break;
                    case 5://绑定失败
                        handler.onFailure(R.string.bind_fail);
                        break;
                    case 1026://已绑定其他账户
                        handler.onFailure(R.string.binded);
                        break;
                    default://其他错误
                        handler.onFailure(R.string.network_error);
                }
            } catch (IOException e) {
                Log.d("异常","网络异常");
                handler.onFailure(R.string.network_error);
            }
        }
    }
}
