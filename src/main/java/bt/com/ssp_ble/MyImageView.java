/*
 * An ImageView with the three standard constructors, each passing straight to the superclass, so
 * it can be built in code or inflated from layout XML.
 */
package bt.com.ssp_ble;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.ImageView;

/**
 * The image of the NFC bottom dialog.
 */
public class MyImageView extends ImageView {
    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
