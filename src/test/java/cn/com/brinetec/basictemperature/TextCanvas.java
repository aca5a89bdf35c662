package cn.com.brinetec.basictemperature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A canvas that keeps the texts drawn on it, to read what a custom view shows.
 */
public class TextCanvas extends Canvas {
    final List<String> texts = new ArrayList<>();

    TextCanvas(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawTextOnPath(String text, android.graphics.Path path, float hOffset, float vOffset, Paint paint) {
        texts.add(text);
        super.drawTextOnPath(text, path, hOffset, vOffset, paint);
    }

    /** The texts the view draws at its laid-out size. */
    static List<String> textsOf(View view) {
        TextCanvas canvas = new TextCanvas(Bitmap.createBitmap(
                Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas.texts;
    }
}
