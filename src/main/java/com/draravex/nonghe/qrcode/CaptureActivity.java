/*
 * Scans QR codes from the live camera preview. The camera opens in onResume and is released in
 * onPause, while the surface arrives through SurfaceHolder callbacks. Whichever of the two comes
 * second starts the preview, and the non-null camera and surfaceHolder fields are how each side
 * checks for the other. Frames are taken one at a time through a one-shot callback. Each frame is
 * decoded with ZXing; a miss re-arms the callback for the next frame, and a hit returns the text
 * under "result".
 */
package com.draravex.nonghe.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.draravex.nonghe.R;
import com.draravex.nonghe.activity.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * 扫描二维码: 逐帧识别相机预览,识别成功以"result"返回
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    /**
     * A single reader reused for every frame, reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the first back-facing camera; a missing permission or a camera held by another
            // app throws and ends up in the catch.
            camera = Camera.open();
            // Turns only the on-screen preview to portrait; the frame bytes passed to
            // onPreviewFrame stay in sensor orientation.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only where the device supports it; otherwise the default
            // focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // After a pause the surface can still exist, so the preview starts here; on first
            // launch surfaceCreated starts it instead.
            if (surfaceHolder != null) {
                startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "请检查是否开启照相机权限…", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before the camera stops, so no frame is delivered to a
            // released camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Null marks the camera as closed for surfaceCreated and the next onPause.
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // One-shot: at most one frame is delivered, and onPreviewFrame decides whether to ask
            // for another.
            camera.setOneShotPreviewCallback(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview format is never set, so it stays the default NV21, whose first width*height
        // bytes are the luminance plane that this source reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Intent intent = new Intent();
            intent.putExtra("result", text);
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            camera.setOneShotPreviewCallback(this);// 未识别,继续扫描下一帧
        } finally {
            // Runs on both paths, so no state from this frame carries over to the next attempt.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that onResume can start the preview later if the camera opens after the surface.
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that onResume does not bind the preview to a surface that is gone.
        surfaceHolder = null;
    }
}
