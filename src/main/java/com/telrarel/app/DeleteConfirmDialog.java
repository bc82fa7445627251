/*
 * Shows a yes/no deletion prompt and reports which button was pressed. The two factory methods
 * fill the arguments bundle differently: withItems stores a parcelable item list that the
 * target-fragment path sends back in the result Intent, and withRequestCode stores an int that the
 * activity path passes to onDeleteConfirmed. OK maps to RESULT_OK and Cancel maps to
 * RESULT_CANCELED, and both go through sendResult.
 */
package com.telrarel.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Confirms deletion. The result goes to getTargetFragment() if present, otherwise to the host getActivity() when it
 * implements OnActivityResultListener.
 */
public class DeleteConfirmDialog extends DialogFragment {

    public static DeleteConfirmDialog withItems(ArrayList<GalleryItem> items) {
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("gallery_items", items);
        dialog.setArguments(args);
        return dialog;
    }

    public static DeleteConfirmDialog withRequestCode(int requestCode) {
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A target fragment, when set, takes precedence. Otherwise the host activity must implement
     * OnActivityResultListener, or no result is sent at all. The activity path never receives an
     * Intent.
     */
    private void sendResult(int resultCode) {
        Intent intent;
        if (getTargetFragment() != null) {
            intent = new Intent();
            intent.putExtra("gallery_items", getArguments().getParcelableArrayList("gallery_items"));
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        } else {
            if (!(getActivity() instanceof OnActivityResultListener))
                return;
            ((OnActivityResultListener)getActivity()).onDeleteConfirmed(getArguments().getInt("request_code"), resultCode, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The inflated root is cast to TextView, so the layout's root view must be a TextView.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.fragment_confirm_deletion_dialog, null);
        view.setText(R.string.remove_confirmation);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> sendResult(Activity.RESULT_OK));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> sendResult(Activity.RESULT_CANCELED));

        return builder.create();
    }
}
