/*
 * Lets the user enter a new download location for one torrent and choose whether its existing data
 * is moved there too. The id, name and current path are stored in the fragment arguments, so they
 * survive recreation. The path field starts with the current path. On Move, a non-empty path that
 * differs from the current one is passed to the target fragment's setLocation, together with the
 * move-data choice.
 */
package com.cyrinia.rtac.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.fragments.TorrentsFragment;

public class SetLocationDialogFragment extends DialogFragment {

    public static final String TAG = "dialog_set_location";
    private static final String KEY_TORRENT_ID = "key_torrent_id";
    private static final String KEY_TORRENT_NAME = "key_torrent_name";
    private static final String KEY_TORRENT_PATH = "key_torrent_path";

    public SetLocationDialogFragment() {
    }

    public static SetLocationDialogFragment newInstance(long id, String name, String path) {
        SetLocationDialogFragment f = new SetLocationDialogFragment();
        Bundle args = new Bundle(3);
        args.putLong(KEY_TORRENT_ID, id);
        args.putString(KEY_TORRENT_NAME, name);
        args.putString(KEY_TORRENT_PATH, path);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        final long id = arguments.getLong(KEY_TORRENT_ID);
        String name = arguments.getString(KEY_TORRENT_NAME);
        // Final so the click listener can compare the entered path with the current one.
        final String path = arguments.getString(KEY_TORRENT_PATH);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_location, null);
        ((TextView) view.findViewById(R.id.dialog_set_location_name)).setText("Location of " + name + " :");
        TextView pathTextView = (TextView) view.findViewById(R.id.dialog_set_location_path);
        // Prefilled so small edits are easy, and also set as the hint so the current path stays
        // visible if the field is cleared.
        pathTextView.setText(path);
        pathTextView.setHint(path);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Change torrent location")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Move", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a TorrentsFragment target, pressing Move does nothing.
                        TorrentsFragment torrentsFragment = ((TorrentsFragment) getTargetFragment());
                        if (torrentsFragment != null) {
                            // The text is read from the dialog at click time, which picks up the
                            // user's edit rather than the prefilled value.
                            TextView pathTextView = (TextView) ((AlertDialog) dialog).findViewById(R.id.dialog_set_location_path);
                            String newPath = pathTextView.getText().toString();
                            // An empty or unchanged path is ignored. For example, pressing Move
                            // without editing the field sends nothing, since newPath equals path.
                            if (!TextUtils.isEmpty(newPath) && !path.equals(newPath)) {
                                // When unchecked, only the location setting changes and the
                                // existing data is not moved.
                                boolean moveData = ((CheckBox) ((AlertDialog) dialog).findViewById(R.id.dialog_set_location_move)).isChecked();
                                torrentsFragment.setLocation(id, newPath, moveData);
                            }
                        }
                    }
                }).create();
    }

}
