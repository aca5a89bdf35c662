/*
 * Adds a callback for a response map, which the profile download uses to deliver data.
 */
package cn.com.brinetec.basictemperature.network;

import java.util.Map;

public interface SuccessFailureHandlerReturnMap extends SuccessFailureHandler {

    /**
     * 有返回值时回调
     * @param map 返回值的HashMap
     */
    public void onReturnMap(Map<String, Object> map);
}
