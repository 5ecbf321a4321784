/*
 * Holds an array of Torrent objects parsed from a JSON "torrents" array or a bare array, and lets
 * callers read, replace, remove, truncate and sort them in place. A null array stands for no
 * torrents, and each accessor checks for it before touching elements. Sorting is delegated to
 * TorrentComparator, which reads fields from each Torrent's JSON on every comparison. The array
 * crosses Parcel boundaries as a parcelable array of Torrents.
 */
package com.cyrinia.rtac.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrinia.rtac.tools.Utils;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentArray implements Parcelable {

	/**
	 * Multipliers applied to each comparison result: 1 keeps the natural order and -1 reverses it.
	 */
	public static final int SORT_DIRECTION_ASC = 1;
	public static final int SORT_DIRECTION_DESC = -1;

	public static final int SORT_BY_ADDED_DATE = 0;
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_QUEUE = 2;
	public static final int SORT_BY_SIZE = 3;

	private static final String KEY_TORRENTS = "torrents";

	private Torrent[] mTorrents;

	/**
	 * Starts with length empty slots, to be filled through setTorrent.
	 */
	public TorrentArray(int length) {
		mTorrents = new Torrent[length];
	}

	public TorrentArray(JSONObject jsonObject) throws JSONException {
		mTorrents = toArray(jsonObject.getJSONArray(KEY_TORRENTS));
	}

	public TorrentArray(String data) throws JSONException {
		mTorrents = toArray(new JSONArray(data));
	}

	/**
	 * Casting the whole array is valid only when its runtime type is Torrent[]. Otherwise that
	 * cast would throw ClassCastException, so the elements are cast one by one instead.
	 */
	public TorrentArray(Parcel source) {
		Parcelable[] parcelables = source
				.readParcelableArray(Torrent.class.getClassLoader());
		if (parcelables != null) {
			if (parcelables instanceof Torrent[]) {
				mTorrents = (Torrent[]) parcelables;
			} else {
				int size = parcelables.length;
				mTorrents = new Torrent[size];
				for (int i = 0; i < size; i++) {
					mTorrents[i] = (Torrent) parcelables[i];
				}
			}
		} else {
			Utils.log("##### @@@@@ TorrentArray()");
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelableArray(mTorrents, flags);
	}

	public int getLength() {
		int length = 0;
		if (mTorrents != null) {
			length = mTorrents.length;
		} else {
			Utils.log("##### @@@@@ TorrentArray.getLength()");
		}
		return length;
	}

	public boolean isEmpty() {
		return mTorrents == null || mTorrents.length == 0;
	}

	/**
	 * Returns null when the array is null; a position outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Torrent getTorrent(int position) {
		Torrent torrent = null;
		if (mTorrents != null) {
			torrent = mTorrents[position];
		} else {
			Utils.log("##### @@@@@ TorrentArray.getTorrent()");
		}
		return torrent;
	}

	public void setTorrent(Torrent torrent, int position) {
		if (mTorrents != null) {
			mTorrents[position] = torrent;
		} else {
			Utils.log("##### @@@@@ TorrentArray.setTorrent()");
		}
	}

	/**
	 * Returns null rather than a zero-length array when the JSON array is empty; the callers' null
	 * checks cover that case.
	 */
	private static Torrent[] toArray(JSONArray jsonArray) throws JSONException {
		Torrent[] torrents = null;
		int length = jsonArray.length();
		if (length > 0) {
			torrents = new Torrent[length];
			for (int i = 0; i < length; i++) {
				torrents[i] = new Torrent(jsonArray.getJSONObject(i));
			}
		}
		return torrents;
	}

	public void sort(final int sortBy, final int direction) {
		if (mTorrents != null) {
			Comparator<Torrent> comparator = new TorrentComparator(sortBy,
					direction);
			Arrays.sort(mTorrents, comparator);
		} else {
			Utils.log("##### @@@@@ TorrentArray.sort()");
		}
	}

	/**
	 * Keeps the first size entries. A size larger than the current length makes arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public void trimToSize(int size) {
		if (mTorrents != null) {
			Torrent[] ts = new Torrent[size];
			System.arraycopy(mTorrents, 0, ts, 0, size);
			mTorrents = ts;
		}
	}

	/**
	 * Removing the only remaining torrent sets the array to null rather than zero length.
	 * Otherwise the entries are copied around the gap: removing index 2 from 5 entries gives size
	 * 4, copies entries 0–1, then copies 2 entries starting at source index 3 into positions 2–3.
	 */
	public void removeTorrent(int index) {
		if (mTorrents != null) {
			mTorrents[index] = null;
			if (mTorrents.length == 1) {
				mTorrents = null;
			} else {
				int size = mTorrents.length - 1;
				Torrent[] ts = new Torrent[size];
				if (index == 0) {
					System.arraycopy(mTorrents, 1, ts, 0, size);
				} else if (index == size) {
					System.arraycopy(mTorrents, 0, ts, 0, size);
				} else {
					System.arraycopy(mTorrents, 0, ts, 0, index);
					System.arraycopy(mTorrents, index + 1, ts, index, size - index);
				}
				mTorrents = ts;
			}
		} else {
			Utils.log("##### @@@@@ TorrentArray.removeTorrent()");
		}
	}

	public static final Creator<TorrentArray> CREATOR = new Creator<TorrentArray>() {

		@Override
		public TorrentArray createFromParcel(Parcel source) {
			return new TorrentArray(source);
		}

		@Override
		public TorrentArray[] newArray(int size) {
			return new TorrentArray[size];
		}
	};

	public static class TorrentComparator implements Comparator<Torrent> {

		private final int mSortBy;
		private final int mDirection;

		public TorrentComparator(int sortBy, int direction) {
			mSortBy = sortBy;
			mDirection = direction;
		}

		/**
		 * Returns 0 when a needed field cannot be read, so such pairs count as equal and keep
		 * their relative order under the stable object sort.
		 */
		@Override
		public int compare(Torrent lhs, Torrent rhs) {
			int delta = 0;
			try {
				double sizeL, sizeR;
				long ageL, ageR;
				switch (mSortBy) {
				// Any unrecognised sort key falls through to sorting by added date.
				default:
				case SORT_BY_ADDED_DATE:
					ageL = lhs.getAddedDate();
					ageR = rhs.getAddedDate();
					// With ASC, the smaller, earlier added date yields -1 and sorts first; DESC
					// flips the sign.
					if (ageL < ageR) {
						delta = mDirection * -1;
					} else if (ageL > ageR) {
						delta = mDirection * 1;
					}
					break;
				case SORT_BY_SIZE:
					sizeL = lhs.getSizeWhenDone();
					sizeR = rhs.getSizeWhenDone();
					if (sizeL < sizeR) {
						delta = mDirection * -1;
					} else if (sizeL > sizeR) {
						delta = mDirection * 1;
					}
					break;
				case SORT_BY_QUEUE:
					// Integer queue positions are held in the double variables, and every int
					// converts to double exactly.
					sizeL = lhs.getQueuePosition();
					sizeR = rhs.getQueuePosition();
					if (sizeL < sizeR) {
						delta = mDirection * -1;
					} else if (sizeL > sizeR) {
						delta = mDirection * 1;
					}
					break;
				// Compares names case-insensitively. Multiplying by -1 for DESC reverses the
				// alphabetical order.
				case SORT_BY_NAME:
					delta = lhs.getName().compareToIgnoreCase(rhs.getName())
							* mDirection;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return delta;
		}
	}
}
