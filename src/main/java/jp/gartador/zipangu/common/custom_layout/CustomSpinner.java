/*
 * Replaces the platform spinner popup with a SpinnerDialogFragment. A click builds the dialog with
 * the current title and cancel flag, hands it this spinner, and shows it. A choice made in the
 * dialog comes back through setSelection, which also reports the position to a separate listener,
 * even when it repeats the current one.
 */
package jp.gartador.zipangu.common.custom_layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

    private Context ctx;
    AdapterView.OnItemSelectedListener listener;
    private String title_txt = "メニュー設定";
    private boolean cancelable = true;
    SpinnerDialogFragment dialog;

    public CustomSpinner(Context context) {
        super(context);
        ctx = context;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (listener != null) {
            // Passes null views and id 0, so the listener can rely only on the position.
            listener.onItemSelected(null, null, position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        Bundle bundle = new Bundle();
        bundle.putString("title", title_txt);
        dialog = new SpinnerDialogFragment();
        dialog.setArguments(bundle);
        dialog.set_title(title_txt);
        dialog.onSetSpinner(this);
        dialog.setCancelable(cancelable);
        // The context given to the constructor must be a FragmentActivity, or this cast throws
        // ClassCastException.
        dialog.show(((FragmentActivity)ctx).getSupportFragmentManager(), "spinner");
        return true;
    }

    public void set_title(String title) {
        this.title_txt = title;
    }

    public void set_cancelable(boolean flag) {
        this.cancelable = flag;
    }
}
