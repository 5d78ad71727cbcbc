/*
 * Lets the user drag and pinch a picture under a fixed frame view, then saves the framed square as
 * a JPEG in the cache directory and returns its path. onCreate decodes the "path" extra at reduced
 * size. After the first layout it fits the image over the frame. The touch listener and the scale
 * detector then keep editing one shared matrix. clip inverts that matrix to map the frame's
 * on-screen bounds back into bitmap pixels, so the matrix alone decides both what is shown and
 * what is cut out.
 */
package com.draravex.nonghe.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.draravex.nonghe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片裁剪: 拖动、缩放图片,取方框内的部分保存,以"clippath"返回
 */
public class ClipActivity extends BaseActivity {
    /**
     * Longest side in pixels that decode lets the bitmap keep; the sample size doubles until the
     * image fits within it.
     */
    private static final int MAX_SIDE = 1280;

    private ImageView imageView;
    private View frame;
    private Bitmap bitmap;
    /**
     * Image-to-view transform shared by the first-layout fit, both gestures and clip; the crop
     * area comes from its inverse.
     */
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Position of the last single-finger event, so each move pans by the change since then.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip);
        imageView = (ImageView) findViewById(R.id.clip_image);
        frame = findViewById(R.id.clip_frame);
        // Gives null when the file can't be decoded, which is handled just below.
        bitmap = decode(getIntent().getStringExtra("path"));
        if (bitmap == null) {
            Toast.makeText(this, R.string.web_clip_load_fail, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
        // Runs after the first layout because frame and imageView have no size before it; the
        // listener removes itself so later layouts don't undo the user's zoom and pan.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 图片缩放至刚好盖住方框并居中
                float scale = Math.max((float) frame.getWidth() / bitmap.getWidth(), (float) frame.getHeight() / bitmap.getHeight());
                matrix.setScale(scale, scale);
                // The offset centres the scaled image in imageView, so it covers the frame only
                // while frame is centred in the same space.
                matrix.postTranslate((imageView.getWidth() - bitmap.getWidth() * scale) / 2, (imageView.getHeight() - bitmap.getHeight() * scale) / 2);
                imageView.setImageMatrix(matrix);
            }
        });
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the spot between the fingers in place;
                // factors multiply, so 1.1 then 1.1 gives 1.21, and no minimum or maximum is
                // applied.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector first, so pinches are tracked even though the
                // pan below reacts only to one pointer.
                scaleDetector.onTouchEvent(event);
                // Only one-finger events pan and update the last position; during a pinch only the
                // detector moves the image.
                if (event.getPointerCount() == 1) {
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        imageView.setImageMatrix(matrix);
                    }
                    // Also updated on DOWN, so the first move's delta starts where the finger
                    // landed.
                    lastX = event.getX();
                    lastY = event.getY();
                }
                // Returning true keeps the whole gesture, so later MOVE and UP events still arrive
                // here.
                return true;
            }
        });
        findViewById(R.id.clip_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clip();
            }
        });
    }

    /**
     * The first pass reads only the size, then a power-of-two inSampleSize is chosen. Example: a
     * 4000x3000 photo gives 4000, then 2000, then 1000, which is at most 1280, so it decodes at
     * 1000x750.
     */
    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Integer division, so a 2561-pixel side with sample 2 gives 1280 and the loop stops.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Maps the frame rectangle into bitmap pixels and clamps it to the bitmap. It then cuts a
     * square from the top-left corner, writes it as JPEG at quality 90 and returns its path under
     * "clippath".
     */
    private void clip() {
        // 方框在图片上对应的区域
        RectF rectF = new RectF(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom());
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapRect(rectF);
        Rect rect = new Rect();
        // Rounding gives the whole-pixel bounds that createBitmap needs.
        rectF.round(rect);
        // intersect both tests for overlap and trims rect to the bitmap; if the frame lies wholly
        // off the image, nothing is saved.
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            Toast.makeText(this, R.string.web_clip_outside, Toast.LENGTH_SHORT).show();
            return;
        }
        // Trimming at the bitmap edge can leave a non-square rectangle; the shorter side keeps the
        // output square and inside the trimmed bounds.
        int side = Math.min(rect.width(), rect.height());
        Bitmap clipBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, side, side);
        // A timestamp in the name stops repeated clips from overwriting an earlier file.
        File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            clipBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.err, Toast.LENGTH_SHORT).show();
            return;
        }
        // The result is set only after the file has been written and closed.
        Intent intent = new Intent();
        intent.putExtra("clippath", file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
    }
}
