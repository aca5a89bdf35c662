/*
 * Empty class that only implements Constants and adds no members of its own.
 */
package cn.com.brinetec.basictemperature.network;

import cn.com.brinetec.basictemperature.network.util.Constants;

public class UploadLogHelper implements Constants {
}
