/*
 * Builds the torrent details pages and forwards data, loading and error states to them. Data given
 * to setData is cached per page, so a page the pager creates or restores later still gets the last
 * data in instantiateItem. Loading and error calls only reach pages that currently have a view.
 */
package com.cyrinia.rtac.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.cyrinia.rtac.api.RtacException;
import com.cyrinia.rtac.api.TransmissionClient;
import com.cyrinia.rtac.fragments.DetailsFragmentChild;
import com.cyrinia.rtac.fragments.TorrentInfosFragment;
import com.cyrinia.rtac.fragments.TorrentOptionsFragment;

/**
 * The three details pages, in the order of the tabs: options, files, peers.
 */
public class DetailsPagerAdapter extends FragmentPagerAdapter {
    private final TransmissionClient mTransmissionClient;
    private final long mTorrentId;
    /**
     * The pages the pager holds, restored ones included, as instantiateItem hands them out.
     */
    private final DetailsFragmentChild[] mPages = new DetailsFragmentChild[3];
    /**
     * The last data of each page, handed to a page that the pager instantiates after it came.
     */
    private final Object[][] mData = new Object[3][];
    /**
     * The torrent id each cached entry in mData belongs to, passed along with it.
     */
    private final long[] mDataTorrentId = new long[3];

    public DetailsPagerAdapter(FragmentManager fragmentManager, TransmissionClient transmissionClient, long torrentId) {
        super(fragmentManager);
        mTransmissionClient = transmissionClient;
        mTorrentId = torrentId;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return TorrentOptionsFragment.newInstance(mTransmissionClient, mTorrentId);
        }
        // Position 1 gives the files page and 2 the peers page; any other value above 0 also gives
        // peers.
        return TorrentInfosFragment.newInstance(mTransmissionClient, position == 1 ? TorrentInfosFragment.TYPE_FILES : TorrentInfosFragment.TYPE_PEERS, mTorrentId);
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment the manager restored rather than one from getItem, so the
        // array is filled here and not in getItem.
        Object page = super.instantiateItem(container, position);
        mPages[position] = (DetailsFragmentChild) page;
        if (mData[position] != null) {
            mPages[position].setData(mDataTorrentId[position], mData[position]);
        }
        return page;
    }

    /**
     * position must be 0 to 2. The data is kept even when the page does not exist yet.
     */
    public void setData(int position, long torrentId, Object... data) {
        mDataTorrentId[position] = torrentId;
        mData[position] = data;
        if (mPages[position] != null) {
            mPages[position].setData(torrentId, data);
        }
    }

    public void setLoading() {
        for (DetailsFragmentChild page : mPages) {
            // A page without a view, such as one the pager has taken down, is skipped.
            if (page != null && ((Fragment) page).getView() != null) {
                page.setLoading();
            }
        }
    }

    public void showError(Exception e) {
        // Only RtacException carries its own message for the user; any other exception shows the
        // fixed text.
        String errorMessage = e instanceof RtacException ? ((RtacException) e).getErrorMessage() : "Connection error ...";
        for (DetailsFragmentChild page : mPages) {
            if (page != null && ((Fragment) page).getView() != null) {
                page.showError(errorMessage);
            }
        }
    }
}
