/*
 * Callback pair through which the network tasks report each outcome, carrying the string resource
 * id of the message to show.
 */
package cn.com.brinetec.basictemperature.network;

public interface SuccessFailureHandler {

    /**
     * 成功时的回调
     * @param msgId 对应要显示信息的字符串资源文件Id
     */
    void onSuccess(int msgId);

    /**
     * 失败时的回调
     * @param msgId 对应要显示信息的字符串资源文件Id
     */
    void onFailure(int msgId);

    /**
     * Does nothing on either call. Pass it where the outcome is not needed, because the tasks call
     * their handler without a null check.
     */
    public static final SuccessFailureHandler EMPTY = new SuccessFailureHandler() {

        @Override
        public void onSuccess(int msgId) {

        }

        @Override
        public void onFailure(int msgId) {

        }
    };
}
