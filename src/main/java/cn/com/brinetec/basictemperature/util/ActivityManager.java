/*
 * Keeps a lazily created singleton stack of Activities. Each one is registered through
 * addActivity, and finish pops every entry, closing any that are not already finishing and leaving
 * the stack empty.
 */
package cn.com.brinetec.basictemperature.util;

import android.app.Activity;

import java.util.Stack;

public class ActivityManager {
    private Stack<Activity> activityStack = new Stack<>();

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily and exactly once under class-initialization locking.
     */
    private static class InstanceHolder {
        private static ActivityManager instance = new ActivityManager();
    }

    public static ActivityManager getInstance() {
        return InstanceHolder.instance;
    }

    public void addActivity(Activity activity) {
        activityStack.push(activity);
    }

    public void finish() {
        while(activityStack.size() > 0) {
            Activity activity = activityStack.pop();
            if(!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private ActivityManager() {}
}
