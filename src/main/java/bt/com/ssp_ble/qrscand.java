/*
 * Returns a QR code's text to the activity that started this one, read either live from the camera
 * or from a picked gallery image. onCreate places the lib_zxing CaptureFragment in
 * fl_my_container; its callback finishes with SCAN_SUCCESS and the text under "success_result", or
 * with SCAN_FAIL and "fail_result". The album button asks for storage permission through
 * PermissionX, then opens the image picker; onActivityResult loads the picture with BitMapUtil and
 * decodes it in setZxingResult using ZXing's QRCodeReader. The back button also finishes with
 * SCAN_FAIL.
 */
package bt.com.ssp_ble;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class qrscand extends AppCompatActivity {
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Custom result codes passed to setResult in place of the standard ones, so the caller must
     * compare against these values.
     */
    public static final int SCAN_SUCCESS = 1111;
    public static final int SCAN_RESULT = 1120;
    public static final int SCAN_FAIL = 1112;
    private FrameLayout fl_my_container;
    private Toast toast = null;
    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    public static final int DEVICE_PHOTO_REQUEST = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_q_r_code);
        fl_my_container = findViewById(R.id.fl_my_container);
        initScan();
        Button btnAlbum = findViewById(R.id.btn_album);
        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStorage();
            }
        });
    }

    /**
     * The picker opens only when every requested permission is granted; a denial shows a short
     * toast and leaves the camera scan running.
     */
    private void checkStorage() {
        PermissionX.init(this).permissions(WRITE_STORAGE).onExplainRequestReason(new ExplainReasonCallback() {
            @Override
            public void onExplainReason(@NonNull ExplainScope scope, @NonNull List<String> deniedList) {
                scope.showRequestReasonDialog(deniedList, "读取相册需要该权限", "允许");
            }
        }).onForwardToSettings(new ForwardToSettingsCallback() {
            @Override
            public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                scope.showForwardToSettingsDialog(deniedList, "需要在应用程序设置中手动开启", "OK");
            }
        }).request(new RequestCallback() {
            @Override
            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                if (allGranted) {
                    Intent innerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(innerIntent, DEVICE_PHOTO_REQUEST);
                } else {
                    Toast.makeText(qrscand.this, "权限已拒绝", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker request is handled, and a null Intent is ignored, so the activity stays
        // on the camera screen.
        if (requestCode == DEVICE_PHOTO_REQUEST && data != null) {
            Uri uri = data.getData();
            String path = BitMapUtil.getPicturePathFromUri(this, uri);
            Bitmap bitmap = BitMapUtil.compressPicture(path);
            Result result = setZxingResult(bitmap);
            // An image with no readable QR code shows a toast and keeps the activity open for
            // another try.
            if (result == null) {
                Log.e("read qc", "qrcode unfind");
                showTextToast(getResources().getText(R.string.nofindpic).toString());

            } else {
                String result_str = result.getText();
                Log.e("read qc", result_str);
                // The launching Intent is reused to carry the result, so any extras it arrived
                // with go back to the caller as well.
                Intent resultIntent = getIntent();
                setResult(SCAN_SUCCESS, resultIntent.putExtra("success_result", result_str));
                finish();
            }
        }
    }

    private void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setText(msg);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Returns null both for a null bitmap and when ZXing cannot find or decode a code, so callers
     * need only one null check.
     */
    private static Result setZxingResult(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel: a 1000 x 800 image needs 800,000 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        // HybridBinarizer turns the luminance values into black and white using local thresholds
        // before the reader looks for the code.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        Map<DecodeHintType, Object> map = new EnumMap<>(DecodeHintType.class);
        map.put(DecodeHintType.CHARACTER_SET, "utf-8");
        // TRY_HARDER trades speed for a more thorough search, and the character-set hint decodes
        // the payload as UTF-8.
        map.put(DecodeHintType.TRY_HARDER, true);
        try {
            return reader.decode(binaryBitmap, map);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            e.printStackTrace();
        }
        return null;
    }


    private void initScan() {
        try {
            CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
                @Override
                public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                    // An empty result neither sets a result nor finishes, so the scanning screen
                    // stays up.
                    if (!TextUtils.isEmpty(result)) {
                        Intent resultIntent = getIntent();
                        setResult(SCAN_SUCCESS, resultIntent.putExtra("success_result", result));
                        finish();
                    }
                }

                @Override
                public void onAnalyzeFailed() {
                    Intent resultIntent = getIntent();
                    setResult(SCAN_FAIL, resultIntent.putExtra("fail_result", "扫描失败"));
                    finish();
                }
            };
            CaptureFragment captureFragment = new CaptureFragment();
            // 为二维码扫描界面设置定制化界面
            CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);
            captureFragment.setAnalyzeCallback(analyzeCallback);
            // commit schedules the transaction, so the camera fragment starts after onCreate has
            // returned.
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Leaving through the back button reports SCAN_FAIL with the same "fail_result" extra as a
     * failed scan.
     */
    public void mbackk(View view) { // 返回键
        Intent resultIntent = getIntent();
        setResult(SCAN_FAIL, resultIntent.putExtra("fail_result", "扫描失败"));
        finish();
    }

}
