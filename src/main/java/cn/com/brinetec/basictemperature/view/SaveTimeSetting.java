/*
 * Callback contract whose one method, saveTimeSetting, takes no arguments and returns nothing.
 */
package cn.com.brinetec.basictemperature.view;

/**
 * 保存时间设置
 */
public interface SaveTimeSetting {
    void saveTimeSetting();
}
