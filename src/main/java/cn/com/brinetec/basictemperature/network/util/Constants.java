package cn.com.brinetec.basictemperature.network.util;

/**
 * Marks the network helpers and the screens that use them.
 */
public interface Constants {
}
