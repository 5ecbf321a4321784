/*
 * Asks the user to confirm removing one torrent and, through a checkbox, whether its local data
 * should be deleted as well. The torrent id and name travel in the fragment arguments, so they
 * survive recreation of the dialog. On confirmation, the choice is passed to the target fragment's
 * remove method.
 */
package com.cyrinia.rtac.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.fragments.TorrentsFragment;

public class RemoveDialogFragment extends DialogFragment {

    public static final String TAG = "dialog_remove";
    private static final String KEY_TORRENT_ID = "key_torrent_id";
    private static final String KEY_TORRENT_NAME = "key_torrent_name";

    public RemoveDialogFragment() {
    }

    /**
     * The id is sent back on confirmation; the name is used only in the prompt text.
     */
    public static RemoveDialogFragment newInstance(long id, String name) {
        RemoveDialogFragment f = new RemoveDialogFragment();
        Bundle args = new Bundle(2);
        args.putLong(KEY_TORRENT_ID, id);
        args.putString(KEY_TORRENT_NAME, name);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        final long id = arguments.getLong(KEY_TORRENT_ID);
        String name = arguments.getString(KEY_TORRENT_NAME);

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_remove, null);
        ((TextView) view.findViewById(R.id.dialog_remove_text)).setText("Are you sure you want to remove :\n" + name + " ?");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Remove torrent ?")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller must set a TorrentsFragment as target; when none is set,
                        // confirming does nothing.
                        TorrentsFragment torrentsFragment = ((TorrentsFragment) getTargetFragment());
                        if (torrentsFragment != null) {
                            // The checkbox is read when the button is clicked, so it reflects the
                            // user's final choice.
                            boolean deleteLocalData = ((CheckBox) ((AlertDialog) dialog).findViewById(R.id.dialog_remove_data)).isChecked();
                            torrentsFragment.remove(id, deleteLocalData);
                        }
                    }
                }).create();
    }
}
