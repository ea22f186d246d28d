/*
 * Shows a spinner's items as a list in an alert dialog, with the title from the arguments as the
 * dialog's message. The spinner must be passed in through onSetSpinner before the dialog is
 * created. The list reuses the spinner's adapter, and tapping an item selects that position on the
 * spinner and closes the dialog.
 */
package jp.gartador.zipangu.common.custom_layout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.gartador.zipangu.R;
import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.fragment.SNSDialogFragment;

public class SpinnerDialogFragment extends DialogFragment {
    private String TAG = "SpinnerDialogFragment";

    private LinearLayout frame;
    private Spinner spinner;
    private EditText send_text;
    private RootActivityImpl root;
    private TextView title;
    private Dialog root_dlg;
    Resources resource;
    private SNSDialogFragment.OnSNSDialogCallbackListener _listener = null;
    private String title_txt = null;

    public void setSNSDialogCallbackListener(SNSDialogFragment.OnSNSDialogCallbackListener listener){
        this._listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.d("dialog", "onCreate");

        super.onCreate(savedInstanceState);
        root = (RootActivityImpl)getActivity();
        resource = getActivity().getResources();
        // The arguments must carry a "title" string. Reading it here replaces any value set
        // earlier through set_title, so the argument decides the text shown.
        title_txt = getArguments().getString("title");
        // A dialog restored after recreation has no spinner (only onSetSpinner sets it), so it is
        // closed instead of shown.
        if (spinner == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.fragment_custom_spinner_dialog, null);
        ListView list = (ListView) content.findViewById(R.id.listView1);
        // onSetSpinner must be called before the dialog is shown. The adapter must also implement
        // ListAdapter.
        list.setAdapter((ListAdapter) spinner.getAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected");
                // Goes through the spinner's setSelection, so a CustomSpinner also fires its
                // listener even when the same item is picked again.
                SpinnerDialogFragment.this.spinner.setSelection(position);
                SpinnerDialogFragment.this.dismiss();
            }
        });

        builder.setView(content);
        // The title appears as the dialog's message above the list; when the argument is null, no
        // message text is shown.
        builder.setMessage(title_txt);


        return builder.create();
    }

    public void set_title(String title) {
        this.title_txt = title;
    }

    public void onSetSpinner(Spinner spinner) {
        this.spinner = spinner;
    }
}
