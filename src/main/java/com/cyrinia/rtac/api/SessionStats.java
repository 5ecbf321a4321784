/*
 * Carries session statistics between Android components by holding the statistics JSONObject and
 * flattening it to its JSON text when parceled. writeToParcel writes one string, and the Parcel
 * constructor, reached through CREATOR, reads that one string back, so the two must stay in step.
 * The getters read top-level keys, so the object must be the arguments map, not the full reply.
 */
package com.cyrinia.rtac.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objet SessionStastique de Transmission<br/>
 * Exemple de JSON<br/>
 * {"arguments":<br/>
 * { "activeTorrentCount":5, "current-stats":<br/>
 * {"downloadedBytes":42343166192, "filesAdded":6631, "secondsActive":186315,
 * "sessionCount": 8, "uploadedBytes":94672651162},<br/>
 * "cumulative-stats":<br/>
 * {"downloadedBytes":67703311863, "filesAdded":6738, "secondsActive":505051,
 * "sessionCount": 10, "uploadedBytes":33214591414}, "downloadSpeed":175.354,
 * "pausedTorrentCount": 55, "torrentCount":60, "uploadSpeed":13.290},<br/>
 * "result":"success"}
 */
public class SessionStats implements Parcelable {

    private static final String KEY_ACTIVE_TORRENT_COUNT = "activeTorrentCount";
    private static final String KEY_CUMULATIVE_STATS = "cumulative-stats";
    private static final String KEY_CURRENT_STATS = "current-stats";
    private static final String KEY_DOWNLOADED_BYTES = "downloadedBytes";
    private static final String KEY_DOWNLOAD_SPEED = "downloadSpeed";
    private static final String KEY_FILES_ADDED = "filesAdded";
    private static final String KEY_PAUSED_TORRENT_COUNT = "pausedTorrentCount";
    private static final String KEY_SECONDS_ACTIVE = "secondsActive";
    private static final String KEY_SESSION_COUNT = "sessionCount";
    private static final String KEY_TORRENT_COUNT = "torrentCount";
    private static final String KEY_UPLOADED_BYTES = "uploadedBytes";
    private static final String KEY_UPLOAD_SPEED = "uploadSpeed";

    private JSONObject mJSONObject;

    public SessionStats(JSONObject pJSONObject) {
        mJSONObject = pJSONObject;
    }

    /**
     * If the parceled text does not parse, the stack trace is printed and an empty object is kept,
     * so both getters then return 0 instead of failing.
     */
    public SessionStats(Parcel pSource) {
        try {
            mJSONObject = new JSONObject(pSource.readString());
        } catch (JSONException e) {
            e.printStackTrace();
            mJSONObject = new JSONObject();
        }
    }

    /**
     * Android looks up this static field to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SessionStats> CREATOR = new Parcelable.Creator<SessionStats>() {
        @Override
        public SessionStats createFromParcel(Parcel in) {
            return new SessionStats(in);
        }

        @Override
        public SessionStats[] newArray(int size) {
            return new SessionStats[size];
        }
    };

    /**
     * Returns 0 because only a string is written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        pDest.writeString(mJSONObject.toString());
    }

    /**
     * @return downloadSpeed
     */
    public int getDownloadSpeed() {
        // optInt truncates a fractional value and gives 0 when the key is missing, so the sample
        // 175.354 is returned as 175.
        return mJSONObject.optInt(KEY_DOWNLOAD_SPEED);
    }

    /**
     * @return uploadSpeed
     */
    public int getUploadSpeed() {
        return mJSONObject.optInt(KEY_UPLOAD_SPEED);
    }

}
