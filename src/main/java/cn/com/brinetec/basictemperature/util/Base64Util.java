/*
 * Converts images to Base64 text and writes Base64 text back to a file. Both encoders re-encode
 * the bitmap as PNG, so the output is PNG data whatever format the source file used. The quality
 * value 100 does not matter because PNG is lossless.
 */
package cn.com.brinetec.basictemperature.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Base64Util {

    public static String base64Encode(File file) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        // The file must hold a decodable image. BitmapFactory.decodeFile returns null otherwise,
        // and the compress call then throws.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
        return Base64.encodeToString(bStream.toByteArray(),Base64.DEFAULT);
    }

    public static String base64Encode(Bitmap bitmap) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
        return Base64.encodeToString(bStream.toByteArray(),Base64.DEFAULT);
    }

    /**
     * Overwrites any existing file at filePath. An IOException is only printed and not rethrown,
     * so the caller cannot tell whether the write succeeded.
     */
    public static void base64Decode(String base64, String filePath) {
        File file = new File(filePath);
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // Base64.decode throws IllegalArgumentException on malformed input, and that
                // exception is not caught here.
                fileOutputStream.write(Base64.decode(base64,Base64.DEFAULT));
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
