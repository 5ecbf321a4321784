/*
 * Wraps one torrent's JSON record and reads each field on demand through typed getters; a getter
 * throws JSONException when its key is missing or holds the wrong type. The nested classes wrap
 * the files, fileStats and peers arrays in the same lazy way. The one exception is Peers, which
 * builds Peer objects up front and sorts them by progress. Every class crosses Android Parcel
 * boundaries as its JSON text, except Peers, which is written as an array of Peer parcelables, so
 * a parcel round trip re-parses the JSON.
 */
package com.cyrinia.rtac.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Torrent implements Parcelable {

	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_CHECK_WAIT = 1;
	public static final int STATUS_CHECK = 2;
	public static final int STATUS_DOWNLOAD_WAIT = 3;
	public static final int STATUS_DOWNLOAD = 4;
	public static final int STATUS_SEED_WAIT = 5;
	public static final int STATUS_SEED = 6;

	public static final int OLD_STATUS_SEED = 8;
	public static final int OLD_STATUS_STOPPED = 16;

	/* Torrents */
	private static final String KEY_TORRENTS = "torrents";

	/* Torrent */
	public static final String KEY_ERROR = "error";
	public static final String KEY_ERROR_STRING = "errorString";
	public static final String KEY_ID = "id";
	public static final String KEY_QUEUE_POSITION = "queuePosition";
	public static final String KEY_STATUS = "status";
	public static final String KEY_NAME = "name";
	public static final String KEY_DOWNLOAD_DIR = "downloadDir";
	public static final String KEY_ADDED_DATE = "addedDate";

	/* Torrent Transfer */
	public static final String KEY_HAVE_VALID = "haveValid";
	public static final String KEY_HAVE_UNCHECKED = "haveUnchecked";
	public static final String KEY_SIZE_WHEN_DONE = "sizeWhenDone";
	public static final String KEY_METADATA_PERCENT_COMPLETE = "metadataPercentComplete";
	public static final String KEY_DOWNLOAD_LIMITED = "downloadLimited";
	public static final String KEY_DOWNLOAD_LIMIT = "downloadLimit";
	public static final String KEY_UPLOAD_LIMITED = "uploadLimited";
	public static final String KEY_UPLOAD_LIMIT = "uploadLimit";
	public static final String KEY_UPLOADED_EVER = "uploadedEver";
	public static final String KEY_SEED_RATIO_MODE = "seedRatioMode";
	public static final String KEY_SEED_RATIO_LIMIT = "seedRatioLimit";
	public static final String KEY_RATE_DOWNLOAD = "rateDownload";
	public static final String KEY_RATE_UPLOAD = "rateUpload";
	public static final String KEY_PEERS_SENDING_TO_US = "peersSendingToUs";
	public static final String KEY_PEERS_GETTING_FROM_US = "peersGettingFromUs";
	public static final String KEY_PEERS_CONNECTED = "peersConnected";
	public static final String KEY_ETA = "eta";
	public static final String KEY_BANDWIDTH_PRIORITY = "bandwidthPriority";
	public static final String KEY_RECHECK_PROGRESS = "recheckProgress";

	/* Files */
	public static final String KEY_FILES = "files";
	public static final String KEY_FILE_STATS = "fileStats";
	public static final String KEY_PRIORITIES = "priorities";

	/* Peers */
	public static final String KEY_PEERS = "peers";

	/**
	 * Backing record for every field. All getters read from it and setStatus writes into it, so no
	 * value is cached separately.
	 */
	private JSONObject mJSONObject;

	/**
	 * Accepts either a bare torrent record or a response wrapper holding a "torrents" array. With
	 * the wrapper, only element 0 is kept, and an empty array makes getJSONObject(0) throw
	 * JSONException.
	 */
	public Torrent(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has(KEY_TORRENTS)) {
			mJSONObject = jsonObject.getJSONArray(KEY_TORRENTS)
					.getJSONObject(0);
		} else {
			mJSONObject = jsonObject;
		}
	}

	public Torrent(String data) throws JSONException {
		mJSONObject = new JSONObject(data);
	}

	/**
	 * Reads the single string written by writeToParcel. If it does not parse, an empty object is
	 * used instead, so construction succeeds but every throwing getter then fails for missing
	 * keys.
	 */
	public Torrent(Parcel source) {
		try {
			mJSONObject = new JSONObject(source.readString());
		} catch (JSONException e) {
			e.printStackTrace();
			mJSONObject = new JSONObject();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Flattens the record to JSON text. The Parcel constructor reads exactly this one string
		// back, so both sides must stay in step.
		dest.writeString(mJSONObject.toString());
	}

	/**
	 * Returns the backing object itself, so edits made through it are seen by every getter of this
	 * Torrent.
	 */
	public JSONObject getJSONObject() {
		return mJSONObject;
	}

	@Override
	public String toString() {
		return mJSONObject.toString();
	}

	/* Files */
	public Files getFiles() throws JSONException {
		return new Files(mJSONObject.getJSONArray(KEY_FILES));
	}

	/* FileStats */
	public FileStats getFileStats() throws JSONException {
		return new FileStats(mJSONObject.getJSONArray(KEY_FILE_STATS));
	}

	/* Peers */
	public Peers getPeers() throws JSONException {
		// Unlike the files and fileStats getters, this parses and sorts all peers at call time.
		return new Peers(mJSONObject.getJSONArray(KEY_PEERS));
	}

	/* Torrent */
	public long getId() throws JSONException {
		return mJSONObject.getLong(KEY_ID);
	}

	public int getStatus() throws JSONException {
		return mJSONObject.getInt(KEY_STATUS);
	}

	/**
	 * Changes only the local record; nothing here sends the new status anywhere.
	 */
	public void setStatus(int status) throws JSONException {
		mJSONObject.put(KEY_STATUS, status);
	}

	public String getName() throws JSONException {
		return mJSONObject.getString(KEY_NAME);
	}

	/**
	 * Counts the torrent as finished when verified plus unverified bytes exactly equal the wanted
	 * size. For example, 600 + 400 against 1000 gives true, while 600 + 300 gives false.
	 */
	public boolean isFinish() throws JSONException {
		double valid = haveValid();
		double unchecked = haveUnchecked();
		double sizeWhenDone = getSizeWhenDone();
		return sizeWhenDone == valid + unchecked;
	}

	/* Torrent Transfer */
	public double haveValid() throws JSONException {
		return mJSONObject.getDouble(KEY_HAVE_VALID);
	}

	public double haveUnchecked() throws JSONException {
		return mJSONObject.getDouble(KEY_HAVE_UNCHECKED);
	}

	public double getSizeWhenDone() throws JSONException {
		return mJSONObject.getDouble(KEY_SIZE_WHEN_DONE);
	}

	public double getMetadataPercentComplete() throws JSONException {
		return mJSONObject.getDouble(KEY_METADATA_PERCENT_COMPLETE);
	}

	public double getUploadedEver() throws JSONException {
		return mJSONObject.getDouble(KEY_UPLOADED_EVER);
	}

	public double getRateDownload() throws JSONException {
		return mJSONObject.getDouble(KEY_RATE_DOWNLOAD);
	}

	public double getRateUpload() throws JSONException {
		return mJSONObject.getDouble(KEY_RATE_UPLOAD);
	}

	public int getPeersSendingToUs() throws JSONException {
		return mJSONObject.getInt(KEY_PEERS_SENDING_TO_US);
	}

	public int getPeersGettingFromUs() throws JSONException {
		return mJSONObject.getInt(KEY_PEERS_GETTING_FROM_US);
	}

	public int getPeersConnected() throws JSONException {
		return mJSONObject.getInt(KEY_PEERS_CONNECTED);
	}

	public int getEta() throws JSONException {
		return mJSONObject.getInt(KEY_ETA);
	}

	public int getBandwidthPriority() throws JSONException {
		return mJSONObject.getInt(KEY_BANDWIDTH_PRIORITY);
	}

	public boolean getDownloadLimited() throws JSONException {
		return mJSONObject.getBoolean(KEY_DOWNLOAD_LIMITED);
	}

	public String getDownloadLimit() throws JSONException {
		return mJSONObject.getString(KEY_DOWNLOAD_LIMIT);
	}

	public boolean getUploadLimited() throws JSONException {
		return mJSONObject.getBoolean(KEY_UPLOAD_LIMITED);
	}

	public String getUploadLimit() throws JSONException {
		return mJSONObject.getString(KEY_UPLOAD_LIMIT);
	}

	public int getSeedRatioMode() throws JSONException {
		return mJSONObject.getInt(KEY_SEED_RATIO_MODE);
	}

	public String getSeedRatioLimit() throws JSONException {
		return mJSONObject.getString(KEY_SEED_RATIO_LIMIT);
	}

	public double getRecheckProgress() throws JSONException {
		return mJSONObject.getDouble(KEY_RECHECK_PROGRESS);
	}

	/* Torrent */
	public boolean hasError() throws JSONException {
		return (mJSONObject.getInt(KEY_ERROR) != 0);
	}

	public String getErrorString() throws JSONException {
		return mJSONObject.getString(KEY_ERROR_STRING);
	}

	public long getAddedDate() throws JSONException {
		return mJSONObject.getLong(KEY_ADDED_DATE);
	}

	/**
	 * The stored value is in seconds while Time.set takes milliseconds, hence the factor 1000:
	 * 1500 becomes 1,500,000. The given Time is filled in place and also returned.
	 */
	public Time getAddedDate(Time time) throws JSONException {
		time.set(mJSONObject.getLong(KEY_ADDED_DATE) * 1000);
		return time;
	}

	public int getQueuePosition() throws JSONException {
		return mJSONObject.getInt(KEY_QUEUE_POSITION);
	}

	/**
	 * Uses optString, so unlike the other getters it does not throw when the key is absent.
	 */
	public String getDownloadDir() {
		return mJSONObject.optString(KEY_DOWNLOAD_DIR);
	}

	/**
	 * View over one element of the files array. Its values are read from the wrapped object on
	 * each call.
	 */
	public static class File implements Parcelable {

		private static final String KEY_LENGTH = "length";
		private static final String KEY_NAME = "name";
		private static final String KEY_BYTES_COMPLETED = "bytesCompleted";

		private JSONObject mJSONObject;

		public File(JSONObject jsonObject) {
			mJSONObject = jsonObject;
		}

		public File(Parcel in) {
			try {
				mJSONObject = new JSONObject(in.readString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getName() throws JSONException {
			return mJSONObject.getString(KEY_NAME);
		}

		public double getLength() throws JSONException {
			return mJSONObject.getDouble(KEY_LENGTH);
		}

		public double getBytesCompleted() throws JSONException {
			return mJSONObject.getDouble(KEY_BYTES_COMPLETED);
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mJSONObject.toString());
		}

		public static final Parcelable.Creator<File> CREATOR = new Creator<File>() {

			@Override
			public File createFromParcel(Parcel in) {
				return new File(in);
			}

			@Override
			public File[] newArray(int size) {
				return new File[size];
			}
		};
	}

	/**
	 * Index-based view of the files array. getFile builds a new File wrapper on each call, and an
	 * out-of-range position throws JSONException.
	 */
	public static class Files implements Parcelable {
		private JSONArray mJSONArray;

		public Files(JSONArray jsonArray) {
			mJSONArray = jsonArray;
		}

		public Files(Parcel in) {
			try {
				mJSONArray = new JSONArray(in.readString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getLength() {
			return mJSONArray.length();
		}

		public File getFile(int position) throws JSONException {
			return new File(mJSONArray.getJSONObject(position));
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mJSONArray.toString());
		}

		public static final Parcelable.Creator<Files> CREATOR = new Creator<Files>() {

			@Override
			public Files createFromParcel(Parcel in) {
				return new Files(in);
			}

			@Override
			public Files[] newArray(int size) {
				return new Files[size];
			}
		};
	}

	/**
	 * Wraps one element of the fileStats array and exposes only its wanted flag.
	 */
	public static class FileStat implements Parcelable {

		private static final String KEY_WANTED = "wanted";

		private JSONObject mJSONObject;

		public FileStat(JSONObject jsonObject) {
			mJSONObject = jsonObject;
		}

		public FileStat(Parcel in) {
			try {
				mJSONObject = new JSONObject(in.readString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public boolean getWanted() throws JSONException {
			return mJSONObject.getBoolean(KEY_WANTED);
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mJSONObject.toString());
		}

		public static final Parcelable.Creator<FileStat> CREATOR = new Creator<FileStat>() {

			@Override
			public FileStat createFromParcel(Parcel in) {
				return new FileStat(in);
			}

			@Override
			public FileStat[] newArray(int size) {
				return new FileStat[size];
			}
		};
	}

	public static class FileStats implements Parcelable {
		private JSONArray mJSONArray;

		public FileStats(JSONArray jsonArray) {
			mJSONArray = jsonArray;
		}

		public FileStats(Parcel in) {
			try {
				mJSONArray = new JSONArray(in.readString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getLength() {
			return mJSONArray.length();
		}

		/**
		 * Builds a new wrapper per call, the same way as Files.getFile.
		 */
		public FileStat getFileStat(int position) throws JSONException {
			return new FileStat(mJSONArray.getJSONObject(position));
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mJSONArray.toString());
		}

		public static final Parcelable.Creator<FileStats> CREATOR = new Creator<FileStats>() {

			@Override
			public FileStats createFromParcel(Parcel in) {
				return new FileStats(in);
			}

			@Override
			public FileStats[] newArray(int size) {
				return new FileStats[size];
			}
		};
	}

	/**
	 * Unlike the other wrappers, this parses its array into Peer objects eagerly and keeps them
	 * sorted. As a result, getPeer positions follow the sort order rather than the order of the
	 * source array.
	 */
	public static class Peers implements Parcelable {

		private Peer[] mPeers;

		/**
		 * All parsing is delegated to sort, which leaves mPeers null for an empty array.
		 */
		public Peers(JSONArray jsonArray) throws JSONException {
			sort(jsonArray);
		}

		public Peers(Parcel in) {
			// readParcelableArray returns a Parcelable[], so copy element by element
			Parcelable[] parcelables = in.readParcelableArray(Peer.class
					.getClassLoader());
			if (parcelables != null) {
				mPeers = new Peer[parcelables.length];
				for (int i = 0; i < parcelables.length; i++) {
					mPeers[i] = (Peer) parcelables[i];
				}
			}
		}

		/**
		 * An empty source array leaves mPeers null, which is reported here as length 0.
		 */
		public int getLength() {
			return (mPeers == null) ? 0 : mPeers.length;
		}

		public Peer getPeer(int position) throws JSONException {
			return mPeers[position];
		}

		/**
		 * Builds a Peer for each element, then orders them with Peer.compareTo, highest progress
		 * first. Arrays.sort on objects is stable, so peers with equal progress keep their source
		 * order. With zero elements nothing is allocated.
		 */
		private void sort(JSONArray jsonArray) throws JSONException {
			int length = jsonArray.length();
			if (length > 0) {
				mPeers = new Peer[length];
				for (int i = 0; i < length; i++) {
					mPeers[i] = new Peer(jsonArray.getJSONObject(i));
				}
				Arrays.sort(mPeers);
			}
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			// A null mPeers is written as a null array, which the Parcel constructor reads back as
			// null. Element order is preserved, so no re-sort is needed on the receiving side.
			out.writeParcelableArray(mPeers, 0);
		}

		public static final Parcelable.Creator<Peers> CREATOR = new Creator<Peers>() {

			@Override
			public Peers createFromParcel(Parcel in) {
				return new Peers(in);
			}

			@Override
			public Peers[] newArray(int size) {
				return new Peers[size];
			}
		};
	}

	public static class Peer implements Comparable<Peer>, Parcelable {
		private static final String KEY_ADDRESS = "address";
		private static final String KEY_PROGRESS = "progress";
		private static final String KEY_IS_DOWNLOADING_FROM = "isDownloadingFrom";
		private static final String KEY_IS_UPLOADING_TO = "isUploadingTo";
		private static final String KEY_RATE_TO_CLIENT = "rateToClient";
		private static final String KEY_RATE_TO_PEER = "rateToPeer";

		private JSONObject mJSONObject;

		public Peer(JSONObject jsonObject) {
			mJSONObject = jsonObject;
		}

		public Peer(Parcel in) {
			try {
				mJSONObject = new JSONObject(in.readString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getAddress() throws JSONException {
			return mJSONObject.getString(KEY_ADDRESS);
		}

		public double getProgress() throws JSONException {
			return mJSONObject.getDouble(KEY_PROGRESS);
		}

		public boolean isDownloadingFrom() throws JSONException {
			return mJSONObject.getBoolean(KEY_IS_DOWNLOADING_FROM);
		}

		public boolean isUploadingTo() throws JSONException {
			return mJSONObject.getBoolean(KEY_IS_UPLOADING_TO);
		}

		public double getRateToClient() throws JSONException {
			return mJSONObject.getDouble(KEY_RATE_TO_CLIENT);
		}

		public double getRateToPeer() throws JSONException {
			return mJSONObject.getDouble(KEY_RATE_TO_PEER);
		}

		/**
		 * Orders peers by progress, descending: 0.9 against 0.5 returns -1, so the further-along
		 * peer comes first. If either record lacks a readable progress value, the pair is treated
		 * as equal.
		 */
		public int compareTo(Peer peer) {
			try {
				double progress = this.getProgress();
				double progressPeer = peer.getProgress();
				if (progress > progressPeer)
					return -1;
				else if (progress < progressPeer)
					return 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(mJSONObject.toString());
		}

		public static final Parcelable.Creator<Peer> CREATOR = new Creator<Peer>() {

			@Override
			public Peer createFromParcel(Parcel in) {
				return new Peer(in);
			}

			@Override
			public Peer[] newArray(int size) {
				return new Peer[size];
			}
		};
	}

	/**
	 * Rebuilds a Torrent through the Parcel constructor, which tolerates unparsable text.
	 */
	public static final Parcelable.Creator<Torrent> CREATOR = new Creator<Torrent>() {

		@Override
		public Torrent createFromParcel(Parcel source) {
			return new Torrent(source);
		}

		@Override
		public Torrent[] newArray(int size) {
			return new Torrent[size];
		}
	};
}
