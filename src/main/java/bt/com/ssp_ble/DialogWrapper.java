package bt.com.ssp_ble;

import android.view.View;
import android.widget.EditText;

/**
 * Holds the text field of an inflated add_editsen view.
 */
public class DialogWrapper {
    private EditText titleField;

    public DialogWrapper(View base) {
        titleField = base.findViewById(R.id.title);
    }

    public void setnametext(String name) {
        titleField.setText(name);
    }

    public EditText getTitleField() {
        return titleField;
    }
}
