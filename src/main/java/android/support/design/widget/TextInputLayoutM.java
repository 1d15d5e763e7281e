package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * The text input layout of the app's edit fields (layout edit_field_mtrip): a material
 * TextInputLayout with a floating hint and an error line.
 */
public class TextInputLayoutM extends TextInputLayout {

    public TextInputLayoutM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
