package cn.com.brinetec.basictemperature.network.util;

import java.util.Map;

public class TestUtil {

    /**
     * The "state" code of a server reply; -1 when it has none.
     */
    public static int getState(Map<String, Object> reply) {
        Object state = reply.get("state");
        if (state == null) {
            return -1;
        }
        return Integer.parseInt(state.toString());
    }
}
