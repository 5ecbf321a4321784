/*
 * Shows one torrent as a horizontal row: setData fills the name, size, progress, rate, peers and
 * remaining-time views from a Torrent and picks a pause or resume button from its status. Each
 * constructor inflates the torrent_view layout, and onFinishInflate looks up the child views, so
 * setData must run after that. Taps on the button go to an optional OnTorrentViewListener with the
 * torrent id taken at the last setData call. Each setData call replaces the button's click
 * handler.
 */
package com.cyrinia.rtac.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.Torrent;
import com.cyrinia.rtac.tools.Utils;

import org.json.JSONException;

public class TorrentView extends LinearLayout {

    private TextView mNameTextView;
    private TextView mSizeTextView;
    private ProgressBar mProgressBar;
    private TextView mRateTextView;
    private TextView mPeersTextView;
    private TextView mEtaTextView;
    private ImageView mImageView;

    /**
     * Read at tap time, not when setData runs, so a listener set after binding still receives
     * clicks; while it is null, taps do nothing.
     */
    private OnTorrentViewListener mOnTorrentViewListener;

    public TorrentView(Context context) {
        super(context);
        initView(context);
    }

    public TorrentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The three-argument LinearLayout constructor exists only from API 11, which the annotation
     * declares for lint.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TorrentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(final Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        // Inflates with this as the root, so the layout's children attach directly to this
        // horizontal row.
        LayoutInflater.from(context).inflate(R.layout.torrent_view, this);
    }

    @Override
    protected void onFinishInflate() {
        // The fields set here are the views that setData later writes to.
        mImageView = (ImageView) findViewById(R.id.torrent_btn);
        mNameTextView = (TextView) findViewById(R.id.torrent_name);
        mSizeTextView = (TextView) findViewById(R.id.torrent_size);
        mProgressBar = (ProgressBar) findViewById(R.id.torrent_progress);
        mRateTextView = (TextView) findViewById(R.id.torrent_rate);
        mPeersTextView = (TextView) findViewById(R.id.torrent_peers);
        mEtaTextView = (TextView) findViewById(R.id.torrent_eta);

        // Sample values for the layout editor preview only; at run time setData supplies the
        // content.
        if (isInEditMode()) {
            mImageView.setImageResource(R.drawable.pause);
            mNameTextView.setText("Torrent name");
            mSizeTextView.setText("Size downloaded and uploaded");
            mProgressBar.setProgress(50);
            mRateTextView.setText("Bandwidth rate");
            mPeersTextView.setText("Number of peers");
            mEtaTextView.setText("Time remaining");
        }
    }

    public void setOnTorrentViewListener(OnTorrentViewListener onTorrentViewListener) {
        mOnTorrentViewListener = onTorrentViewListener;
    }

    /**
     * Torrent getters may throw JSONException, which passes to the caller; id is final so the
     * click handlers below can capture it.
     */
    public void setData(final Torrent torrent) throws JSONException {
        final long id = torrent.getId();
        final int status = torrent.getStatus();

        mNameTextView.setText(torrent.getName());

        // Bytes held count both verified and unchecked pieces.
        final double fileHave = torrent.haveValid() + torrent.haveUnchecked();
        final double sizeWhenDone = torrent.getSizeWhenDone();

        // A whole percent, truncated: 250 of 1000 bytes gives 25, and 999 of 1000 gives 99.
        mProgressBar.setProgress((int) (100 * fileHave / sizeWhenDone));
        final double metadata = torrent.getMetadataPercentComplete();
        // Only a value of exactly 1 counts as complete metadata; below that, the size line shows
        // metadata progress instead of bytes.
        if (metadata == 1) {
            // An unfinished download shows bytes held of the total with a two-decimal percent, so
            // 250 of 1000 shows 25 %; a finished one shows its size and the total uploaded.
            if (fileHave != sizeWhenDone) {
                mSizeTextView.setText(Utils.convertOctetToHuman(fileHave) + " of " +
                        Utils.convertOctetToHuman(sizeWhenDone) + " (" +
                        Utils.round(100 * fileHave / sizeWhenDone, 2) + " %)");
            } else {
                mSizeTextView.setText(Utils.convertOctetToHuman(sizeWhenDone) + ", uploaded " +
                        Utils.convertOctetToHuman(torrent.getUploadedEver()));
            }
        } else {
            mSizeTextView.setText("Metadata received : " + Utils.convertDoubleToPercentage(metadata));
        }

        // Inactive states: stopped, checking or waiting to check
        if (status == Torrent.OLD_STATUS_STOPPED || status == Torrent.STATUS_STOPPED || status == Torrent.STATUS_CHECK || status == Torrent.STATUS_CHECK_WAIT) {
            // Both checking states take the listener off the button and show the disabled resume
            // image; only the stopped states offer resume.
            if (status == Torrent.STATUS_CHECK) {
                mPeersTextView.setVisibility(View.VISIBLE);
                mPeersTextView.setText("Checking exiting data, progress : " + Utils.convertDoubleToPercentage(torrent.getRecheckProgress()));
                mImageView.setOnClickListener(null);
                mImageView.setImageResource(R.drawable.resume_disable);
            } else if (status == Torrent.STATUS_CHECK_WAIT) {
                mPeersTextView.setVisibility(View.VISIBLE);
                mPeersTextView.setText("Waiting for checking data");
                mImageView.setOnClickListener(null);
                mImageView.setImageResource(R.drawable.resume_disable);
            } else {
                mPeersTextView.setVisibility(View.GONE);
                mImageView.setImageResource(R.drawable.resume);
                mImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnTorrentViewListener != null) {
                            mOnTorrentViewListener.onResumed(TorrentView.this, id);
                        }
                    }
                });
            }

            // In inactive states the rate line carries the error text, since no transfer rate is
            // shown here.
            if (torrent.hasError()) {
                mRateTextView.setText(torrent.getErrorString());
                mRateTextView.setVisibility(View.VISIBLE);
            } else {
                mRateTextView.setVisibility(View.GONE);
            }

            mEtaTextView.setVisibility(View.GONE);
        } else {
            // Any status not matched above counts as active: the button pauses the torrent, and
            // the rate, peers and time lines describe the transfer.
            mImageView.setImageResource(R.drawable.pause);
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnTorrentViewListener != null) {
                        mOnTorrentViewListener.onPaused(TorrentView.this, id);
                    }
                }
            });

            mRateTextView.setVisibility(View.VISIBLE);
            final double rateDownload = torrent.getRateDownload();
            final double rateUpload = torrent.getRateUpload();
            // Only directions with a rate above zero are shown; with both at zero the line is
            // hidden.
            if (rateDownload > 0 && rateUpload > 0) {
                mRateTextView.setText("DL: " + Utils.convertOctetToHuman(rateDownload) + "/s | UL: " + Utils.convertOctetToHuman(rateUpload) + "/s");
            } else if (rateDownload > 0) {
                mRateTextView.setText("DL: " + Utils.convertOctetToHuman(rateDownload) + "/s");
            } else if (rateUpload > 0) {
                mRateTextView.setText("UL: " + Utils.convertOctetToHuman(rateUpload) + "/s");
            } else {
                mRateTextView.setVisibility(View.GONE);
            }

            mPeersTextView.setVisibility(View.VISIBLE);
            // An error takes over the peers line in place of the peer counts.
            if (torrent.hasError()) {
                mPeersTextView.setText(torrent.getErrorString());
            } else if (status == Torrent.STATUS_DOWNLOAD || status == Torrent.STATUS_DOWNLOAD_WAIT) {
                mPeersTextView.setText("Downloading from " + torrent.getPeersSendingToUs() + " of " + torrent.getPeersConnected() + " peers");
            } else if (status == Torrent.OLD_STATUS_SEED || status == Torrent.STATUS_SEED || status == Torrent.STATUS_SEED_WAIT) {
                mPeersTextView.setText("Sending to " + torrent.getPeersGettingFromUs() + " of " + torrent.getPeersConnected() + " peers");
            }

            final int etaSec = torrent.getEta();
            // A negative eta such as -1 hides the time line.
            if (etaSec > -1) {
                mEtaTextView.setVisibility(View.VISIBLE);
                mEtaTextView.setText(Utils.convertSecToHuman(etaSec));
            } else {
                mEtaTextView.setVisibility(View.GONE);
            }
        }
    }

    public interface OnTorrentViewListener {

        void onPaused(TorrentView torrentView, long id);

        void onResumed(TorrentView torrentView, long id);
    }
}
