/*
 * Bottom-anchored dialog that tracks one NFC binding attempt for its host activity. show() adds it
 * and starts a 10-second timer, after which timeout() marks it timed out; the host checks that
 * flag before handling tags. success() cancels that timer, switches to the success text and image,
 * and dismisses itself 3 seconds later. dismiss() clears the flag and both pending callbacks.
 * setmActivity must be called first, because every entry point uses mActivity.
 */
package bt.com.ssp_ble;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class NfcDialogFragment extends DialogFragment {


    protected FragmentActivity mActivity;

    protected View v;

    private MyImageView img;
    private Button closeBt;
    private TextView titleTv;
    private TextView tipsTv;
    /**
     * Read by the host to ignore tags once timed out; set only by timeout() on the UI thread and
     * reset by dismiss().
     */
    public boolean timeout;

    /**
     * Bound to the main looper, so the posted runnables run on the UI thread and may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void setmActivity(FragmentActivity activity) {
        this.mActivity = activity;
    }

    public void show() {
        mActivity.runOnUiThread(() -> {
            if (isActivityAlive()) {
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(this.getClass()
                        .getSimpleName());
                if (fragment != null) {
                    fragmentManager.beginTransaction()
                            .remove(fragment).commit();
                }

                // Adding an instance that is already added would make FragmentManager throw, so
                // that case is skipped.
                if (!isAdded()) {
                    super.show(fragmentManager, this.getClass()
                            .getSimpleName());
                }
                // Starts the 10-second wait, which success() or dismiss() cancels.
                mHandler.postDelayed(mTimeOutRunnable, 10000);
            }
        });
    }

    @Override
    public void dismiss() {
        mActivity.runOnUiThread(() -> {
            if (isActivityAlive()) {
                // The state-loss variant lets dismissal run from delayed callbacks even after the
                // activity has saved its state.
                super.dismissAllowingStateLoss();
                timeout = false;
                mHandler.removeCallbacks(mTimeRunnable);
                mHandler.removeCallbacks(mTimeOutRunnable);
            }
        });
    }

    private boolean isActivityAlive() {

        // isDestroyed() exists only from API 17, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                return false;
            } else {
                return true;
            }
        } else {
            if (mActivity == null || mActivity.isFinishing()) {
                return false;
            } else {
                return true;
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.bottom_dialog, container, false);
        closeBt = v.findViewById(R.id.close_btn);
        // Goes through the overridden dismiss(), which also cancels the pending timers.
        closeBt.setOnClickListener(view -> dismiss());
        titleTv = v.findViewById(R.id.dialog_title);
        tipsTv = v.findViewById(R.id.dialog_tips);
        img = v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.InputDialogStyle;
    }

    public void success() {
        // Cancelled before posting to the UI thread, so a late timeout cannot overwrite the
        // success text.
        mHandler.removeCallbacks(mTimeOutRunnable);
        mActivity.runOnUiThread(() -> {
            if (isActivityAlive()) {
                titleTv.setText("绑定成功");
                tipsTv.setText("将设备靠近NFC标签");
                closeBt.setVisibility(View.INVISIBLE);
                img.setImageResource(R.drawable.nfc2);
                // Closes the dialog automatically 3 seconds after success, through mTimeRunnable.
                mHandler.postDelayed(mTimeRunnable, 3000);
            }
        });
    }

    public void timeout() {
        mActivity.runOnUiThread(() -> {
            if (isActivityAlive()) {
                // The dialog stays open with the timeout text; the close button remains the way
                // out.
                timeout = true;
                titleTv.setText("扫描超时");
                tipsTv.setText("将设备靠近NFC标签");
            }
        });
    }

    Runnable mTimeRunnable = () -> dismiss();
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActivityAlive()) {
                timeout();
            }
        }
    };
}
