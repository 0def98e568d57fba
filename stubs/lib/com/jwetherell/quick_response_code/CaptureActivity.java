package com.jwetherell.quick_response_code;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import barcode.ResultParserFactory;

/**
 * Stand-in for the QR code scanner activity of the jwetherell quick_response_code library (not
 * served). A camera device is not rebuilt: the frame that the camera sees is a Bitmap handed to
 * setCameraFrame. On start the scanner decodes that frame with zxing core; a QR code found there
 * is handed to the app's result handling (barcode.ResultParserFactory), put in the result under
 * SCAN_RESULT, and the scanner closes. With no code in sight it stays open, as a scanner waits.
 */
public class CaptureActivity extends Activity {

    /** The result extra holding the decoded text. */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private static Bitmap cameraFrame;

    /** What the camera sees from now on; null for nothing. */
    public static void setCameraFrame(Bitmap frame) {
        cameraFrame = frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera preview.
        setContentView(new FrameLayout(this));
        Result result = decode(cameraFrame);
        if (result != null) {
            handleDecode(result);
        }
    }

    /** The QR code in the frame, or null when the frame holds none. */
    static Result decode(Bitmap frame) {
        if (frame == null) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }

    private void handleDecode(Result rawResult) {
        ResultParserFactory.createResult(this, rawResult);
        setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, rawResult.getText()));
        finish();
    }
}
