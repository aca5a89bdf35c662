/*
 * Changes the logged-in user's password away from the caller: doChangePassword wraps the two
 * passwords and a handler in a task for PublicPool. The task passes both passwords through
 * MD5Util.MD5 and posts them with the saved login token through ServerHelper. The returned state
 * code then becomes one string resource id for the handler.
 */
package cn.com.brinetec.basictemperature.network;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.network.util.MD5Util;
import cn.com.brinetec.basictemperature.util.PublicPool;

import java.io.IOException;

public class ChangePasswordHelper implements Constants{

    public static void doChangePassword(String oldPassword, String newPassword, SuccessFailureHandler handler) {
        PublicPool.execute(new ChangePasswordTask(oldPassword, newPassword, handler));
    }

    private static class ChangePasswordTask implements Runnable {
        String oldPassword;
        String newPassword;
        SuccessFailureHandler handler;

        public ChangePasswordTask(String oldPassword, String newPassword,
                               SuccessFailureHandler handler) {
            super();
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.handler = handler;
        }

        @Override
        public void run() {
            // A new ServerHelper copies the stored login token when it is built, so this must run
            // after a successful login or the request carries an older or empty token.
            ServerHelper server = new ServerHelper();
            // The old password travels in ServerHelper.password, which changePassword sends as
            // old_password; the new password goes in as the argument.
            server.password = MD5Util.MD5(oldPassword);
            int response;
            try {
                response = server.changePassword(MD5Util.MD5(newPassword));
                // Any code not listed, such as 2, falls to network_error rather than change_fail.
                switch (response) {
                    case 0:// 成功
                        handler.onSuccess(R.string.change_success);
                        break;
                    case 1:
                    case 3:
                        handler.onFailure(R.string.change_fail);
                        break;
                    case 769://新密码格式非法
                        handler.onFailure(R.string.illegal_password_format);
                        break;
                    case 1024://旧密码错误
                        handler.onFailure(R.string.old_password_wrong);
                        break;
                    default:
                        handler.onFailure(R.string.network_error);
                }
            } catch (IOException e) {
                // Also reached in local mode, where changePassword throws IOException without
                // contacting the server.
                handler.onFailure(R.string.network_error);
            }
        }
    }
}
