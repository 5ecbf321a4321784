/*
 * Feeds a list with one row per torrent peer: a multi-line text giving the address, the progress
 * and, while active, the download and upload rates, with each label in bold, plus a progress bar.
 * setData replaces the peer collection and refreshes the list. getView rebuilds each row's text in
 * one SpannableStringBuilder shared by all rows, clearing its text and spans first. It marks the
 * labels with four span objects created once in the constructor.
 */
package com.cyrinia.rtac.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.tools.Utils;

import org.json.JSONException;

public class PeersListAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    private final SpannableStringBuilder mSpannableStringBuilder;
    /**
     * One span per label is needed because setting an already attached span object moves it, so a
     * single shared span would leave only the last label bold.
     */
    private final StyleSpan mBoldStyleSpan0;
    private final StyleSpan mBoldStyleSpan1;
    private final StyleSpan mBoldStyleSpan2;
    private final StyleSpan mBoldStyleSpan3;

    static class HolderViews {
        TextView   textView;
        ProgressBar progressBar;
    }

    private Torrent.Peers mPeers;

    public PeersListAdapter(final Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        mSpannableStringBuilder = new SpannableStringBuilder();
        mBoldStyleSpan0 = new StyleSpan(Typeface.BOLD);
        mBoldStyleSpan1 = new StyleSpan(Typeface.BOLD);
        mBoldStyleSpan2 = new StyleSpan(Typeface.BOLD);
        mBoldStyleSpan3 = new StyleSpan(Typeface.BOLD);
    }

    public void setData(final Torrent.Peers peers) {
        mPeers = peers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until setData supplies a non-null collection.
        return mPeers == null ? 0 : mPeers.getLength();
    }

    @Override
    public Object getItem(final int position) {
        // Falls back to the position itself, boxed as an Integer, when the peer entry cannot be
        // read as JSON.
        Object object = position;
        try {
            object = mPeers.getPeer(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {
        final View rowView;
        final HolderViews holderViews;
        // check for reusable view
        if (view == null) {
            rowView = mLayoutInflater.inflate(R.layout.row_details_peers, viewGroup, false);
            holderViews = new HolderViews();
            holderViews.textView = (TextView) rowView.findViewById(R.id.text);
            holderViews.progressBar = (ProgressBar) rowView.findViewById(R.id.progress);
            rowView.setTag(holderViews);
        } else {
            rowView = view;
            holderViews = (HolderViews) rowView.getTag();
        }

        final TextView textView = holderViews.textView;
        final ProgressBar progressBar = holderViews.progressBar;
        try {
            final Torrent.Peer peer = mPeers.getPeer(position);
            // Clearing both text and spans drops everything left from the previous row before this
            // one is built.
            mSpannableStringBuilder.clear();
            mSpannableStringBuilder.clearSpans();

            mSpannableStringBuilder.append("Address : ");
            mSpannableStringBuilder.append(peer.getAddress());
            // "Address : " is 10 characters long, so the range 0 to 10 bolds exactly the label.
            mSpannableStringBuilder.setSpan(mBoldStyleSpan0, 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpannableStringBuilder.append("\n");

            mSpannableStringBuilder.append("Progress : ");
            // The offset is taken right after a label is appended, so offset minus the label
            // length spans just that label: 11 here, 11 for "Download : " and 9 for "Upload : ".
            int offset = mSpannableStringBuilder.length();
            mSpannableStringBuilder.setSpan(mBoldStyleSpan1, offset - 11, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSpannableStringBuilder.append(Utils.convertDoubleToPercentage(peer.getProgress()));
            // Progress is a fraction. For example, 0.756 shows "75.6 %" and sets the bar to 75,
            // because the cast truncates.
            progressBar.setProgress((int) (peer.getProgress() * 100));

            // Each rate line appears only while the peer is transferring in that direction.
            if (peer.isDownloadingFrom()) {
                mSpannableStringBuilder.append("\n");
                mSpannableStringBuilder.append("Download : ");
                offset = mSpannableStringBuilder.length();
                mSpannableStringBuilder.setSpan(mBoldStyleSpan2, offset - 11, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Rates are bytes per second. For example, 2048 becomes "2.0 KiB/s".
                mSpannableStringBuilder.append(Utils.convertOctetToHuman(peer.getRateToClient()));
                mSpannableStringBuilder.append("/s");
            }
            if (peer.isUploadingTo()) {
                mSpannableStringBuilder.append("\n");
                mSpannableStringBuilder.append("Upload : ");
                offset = mSpannableStringBuilder.length();
                mSpannableStringBuilder.setSpan(mBoldStyleSpan3, offset - 9, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpannableStringBuilder.append(Utils.convertOctetToHuman(peer.getRateToPeer()));
                mSpannableStringBuilder.append("/s");
            }
            textView.setText(mSpannableStringBuilder, TextView.BufferType.SPANNABLE);
        } catch (JSONException e) {
            // On a JSON error setText is skipped, so the row keeps its earlier text, though the
            // bar may already show the new progress.
            e.printStackTrace();
        }

        return rowView;
    }
}
