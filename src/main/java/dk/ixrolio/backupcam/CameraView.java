/*
 * Draws the latest frame bitmap scaled to fit inside the view and centred on black, optionally
 * mirrored horizontally and/or turned 180 degrees. Each setter only stores its value and
 * invalidates, so the next onDraw rebuilds the whole transform from the current bitmap, view size
 * and flags.
 */
package dk.ixrolio.backupcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

/**
 * Renders camera frames on a black canvas, scaled to fit and centred,
 * optionally mirrored and/or rotated by 180 degrees.
 */
public final class CameraView extends View {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private boolean mirror;
    private boolean rotate180;

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setBitmap(Bitmap b) {
        this.bitmap = b;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        invalidate();
    }

    public void setRotate180(boolean rotate) {
        this.rotate180 = rotate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap b = bitmap;
        if (b == null || getWidth() == 0 || getHeight() == 0) return;

        // Uniform fit: a 640x480 frame in a 1080x1920 view gives min(1.6875, 4.0) = 1.6875, so it
        // is drawn 1080x810 with dx = 0 and dy = 555.
        float scale = Math.min(getWidth() / (float) b.getWidth(),
                getHeight() / (float) b.getHeight());
        float dx = (getWidth() - b.getWidth() * scale) / 2f;
        float dy = (getHeight() - b.getHeight() * scale) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
        // Both flips pivot on the view centre and are applied after the fit, so the placed image
        // stays centred.
        if (mirror) matrix.postScale(-1, 1, cx, cy);
        if (rotate180) matrix.postRotate(180, cx, cy);

        canvas.drawBitmap(b, matrix, paint);
    }
}
