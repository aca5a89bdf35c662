/*
 * Sends feedback text to the server on a PublicPool task and reports the outcome to a
 * SuccessFailureHandler as a string resource id. State 0 counts as success, every other state maps
 * to the same failure message, and transport errors map to network_error.
 */
package cn.com.brinetec.basictemperature.network;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.util.PublicPool;

import java.io.IOException;

public class FeedBackHelper implements Constants{

    public static void doFeedBack(String content, SuccessFailureHandler handler) {
        PublicPool.execute(new FeedBackTask(content, handler));
    }

    private static class FeedBackTask implements Runnable {
        String mContent;
        SuccessFailureHandler mHandler;

        public FeedBackTask(String content, SuccessFailureHandler handler) {
            this.mContent = content;
            this.mHandler = handler;
        }

        @Override
        public void run() {
            ServerHelper server = new ServerHelper();
            int response;
            try {
                response = server.feedBack(mContent);
                switch (response) {
                    case 0:
                        mHandler.onSuccess(R.string.success);
                        break;
                    case 1:
                        mHandler.onFailure(R.string.fail);
                        break;
                    default:
                        mHandler.onFailure(R.string.fail);
                }
            } catch (IOException e) {
                // Local mode also lands here, because feedBack throws IOException before posting.
                mHandler.onFailure(R.string.network_error);
            }
        }
    }
}
