/*
 * Shows a single Drawable in an AlertDialog. The caller hands over the drawable through onSetImage
 * before the dialog is created, and onCreateDialog places it in a FrameLayout inflated from
 * fragment_image_dialog. Tapping the frame dismisses the dialog.
 */
package jp.gartador.zipangu.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.gartador.zipangu.R;

public class ImageDialog extends DialogFragment{

    private Drawable img;
    public ImageDialog(){
    }

    /**
     * Casts to Drawable, so passing any other type throws ClassCastException. If this is not
     * called before onCreateDialog, the image view stays empty.
     */
    public void onSetImage(Object _img){
        img = (Drawable) _img;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout content = (FrameLayout) inflater.inflate(R.layout.fragment_image_dialog, null);

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices clear the
        // background through setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            content.setBackgroundDrawable(null);
        }else{
            content.setBackground(null);
        }
        // クリックしたらもとにもどる
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        ImageView image = new ImageView(getActivity());
        image.setImageDrawable(img);
        // FIT_CENTER scales the drawable to fit inside the view while keeping its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(fl);

        content.addView(image);


        builder.setView(content);

        return builder.create();
    }
}
