/*
 * A ProgressDialog that, once its views are built, shows the percent label and hides the count
 * label. It does this through reflection on ProgressDialog's private TextView fields.
 */
package eu.evlavan.homer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class HiddenProgressDialog extends ProgressDialog {
    private int percentVisibility = 0;
    private int numberVisibility = 0;

    public HiddenProgressDialog(Context context) {
        super(context);
        percentVisibility = View.VISIBLE;
        numberVisibility = View.GONE;
    }

    // changes the visibility of a private TextView field of ProgressDialog by reflection
    private void setFieldVisibility(String fieldName, int visibility) {
        try {
            Method setVisible = TextView.class.getMethod("setVisibility", int.class);
            // Field names are compared ignoring case. Any failure, such as a missing field or a
            // null view, is swallowed, and the label keeps its default visibility.
            for (Field field : getClass().getSuperclass().getDeclaredFields()) {
                if (field.getName().equalsIgnoreCase(fieldName)) {
                    field.setAccessible(true);
                    setVisible.invoke(((TextView) field.get(this)), visibility);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, which builds the dialog's views, so the fields hold
        // TextViews by then.
        setFieldVisibility("mProgressPercent", percentVisibility);
        setFieldVisibility("mProgressNumber", numberVisibility);
    }
}
