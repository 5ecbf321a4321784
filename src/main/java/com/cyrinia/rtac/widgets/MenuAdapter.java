/*
 * Supplies the drawer menu as one flat list whose rows sit at fixed offsets from the account count
 * n. Position 0 is the accounts header and 1 to n are the accounts. Then come the servers header
 * with add and options, the filters header with five filters, the sort header with four sorters,
 * and an app-name header with preferences and donate, n + 18 rows in all. getItemViewType,
 * getItemId and getView each decode a position by these same offsets, so adding a row means
 * shifting all of them and getCount. The adapter also holds the active account, filter, sorter and
 * sort direction, which getView highlights; every setter refreshes the list.
 */
package com.cyrinia.rtac.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrinia.rtac.R;
import com.cyrinia.rtac.api.TorrentArray;
import com.cyrinia.rtac.app.AccountsPreferenceActivity;

public class MenuAdapter extends BaseAdapter
{
    /**
     * Item id returned for header rows and for any position outside the layout.
     */
    private static final long NO_ID = -1;
	private static final int VIEW_TYPE_COUNT = 3;
	public static final int VIEW_TYPE_CATEGORY = 0;
	public static final int VIEW_TYPE_ACCOUNT = 1;
	public static final int VIEW_TYPE_OPTION = 2;
    private final LayoutInflater mLayoutInflater;
    /**
     * Parallel arrays: entry i holds the id and the name of the account at list position i + 1.
     */
    private String[] mAccountsId;
	private String[] mAccountsName;
	private long mActiveFilterId = R.id.drawer_filter_all;
	private long mActiveSorterId = R.id.drawer_sort_added;
    /**
     * SORT_DIRECTION_ASC is drawn as ascending, any other value as descending; setActiveSorterId
     * switches between SORT_DIRECTION_ASC and SORT_DIRECTION_DESC.
     */
    private int mActiveSorterDirection = TorrentArray.SORT_DIRECTION_ASC;
	/**
	 * List position of the active account, so 1 is the first account and its name sits at index
	 * position - 1.
	 */
	private int mActiveAccountPosition = 1;
    private final int mActiveColor;

	/**
	 * Default constructor
	 * @param layoutInflater as the used LayoutInflater
	 */
	public MenuAdapter(LayoutInflater layoutInflater)
	{
		// The inflater's context also serves for resources and shared preferences.
		mLayoutInflater = layoutInflater;
        // Color used to highlight the active account, filter and sorter
        mActiveColor = mLayoutInflater.getContext().getResources().getColor(R.color.blue_ics);
	}

	/**
	 * Update the account list
	 * @param accountsId as an array of ids
	 * @param accountsName as an array of names
	 * @return <code>true</code> if there is a new active account else <code>false</code>
	 */
	public boolean setAccounts(String[] accountsId, String[] accountsName) 
	{
		mAccountsId = accountsId;
		mAccountsName = accountsName;
        boolean newActiveAccount = false;
		// Account positions run from 1 to the account count. For example, an active position of 3
		// with two accounts falls back to 1 and returns true. An empty array also resets to 1.
		if (mActiveAccountPosition > mAccountsName.length) {
            mActiveAccountPosition = 1;
            newActiveAccount = true;
		}
        notifyDataSetChanged();
        return newActiveAccount;
	}

	public void removeAccounts() {
		mAccountsId = null;
		mAccountsName = null;
		// Puts every selection back to its initial value. With no accounts, getCount drops to 0.
		mActiveAccountPosition = 1;
        mActiveFilterId = R.id.drawer_filter_all;
        mActiveSorterId = R.id.drawer_sort_added;
        mActiveSorterDirection = TorrentArray.SORT_DIRECTION_ASC;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Example: 3 accounts give 21 rows, at positions 0 to 20. With no accounts the whole menu
		// is empty.
		return (mAccountsId == null || mAccountsId.length == 0) ? 0 : 15 + 2 + mAccountsId.length + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (getItemViewType(position) == VIEW_TYPE_ACCOUNT) {
			// Account ids are stored as decimal strings and parsed here. Position 1 maps to index
			// 0.
			return Integer.valueOf(mAccountsId[position - 1]);
		} else if (position == mAccountsId.length + 2) {
			return R.id.menu_add;
		} else if (position == mAccountsId.length + 3) {
			return R.id.menu_settings;
		} else if (position == mAccountsId.length + 5) {
			return R.id.drawer_filter_all;
		} else if (position == mAccountsId.length + 6) {
			return R.id.drawer_filter_active;
		} else if (position == mAccountsId.length + 7) {
			return R.id.drawer_filter_downloading;
		} else if (position == mAccountsId.length + 8) {
			return R.id.drawer_filter_seeding;
		} else if (position == mAccountsId.length + 9) {
			return R.id.drawer_filter_stopped;
        } else if (position == mAccountsId.length + 11) {
            return R.id.drawer_sort_added;
        } else if (position == mAccountsId.length + 12) {
            return R.id.drawer_sort_name;
        } else if (position == mAccountsId.length + 13) {
            return R.id.drawer_sort_queue;
        } else if (position == mAccountsId.length + 14) {
            return R.id.drawer_sort_size;
        } else if (position == mAccountsId.length + 16) {
            return R.id.menu_pref;
        } else if (position == mAccountsId.length + 17) {
            return R.id.menu_donate;
		} else {
			return NO_ID;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Three types let the list recycle header rows only into header rows and item rows into
		// item rows, which getView relies on when it reuses convertView.
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is also at most n, so headers must be tested before the account range.
		if (position == 0 || 
			position == mAccountsId.length + 1 || 
			position == mAccountsId.length + 4 || 
			position == mAccountsId.length + 10 ||
			position == mAccountsId.length + 15) {
			return VIEW_TYPE_CATEGORY;
		} else if (position <= mAccountsId.length) {
			return VIEW_TYPE_ACCOUNT;
		} else {
			return VIEW_TYPE_OPTION;
		}
	}

	@Override
	public boolean isEnabled(int position)
	{
		int type = getItemViewType(position);
		// Headers cannot be clicked.
		return (type == VIEW_TYPE_ACCOUNT || type == VIEW_TYPE_OPTION);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			// A new view is inflated from the layout matching the row type, and both layouts are
			// cast to TextView.
			if (getItemViewType(position) == VIEW_TYPE_CATEGORY) {
				view = (TextView) mLayoutInflater.inflate(R.layout.menu_row_category, parent, false);
			} else {
				view = (TextView) mLayoutInflater.inflate(R.layout.menu_row_item, parent, false);
			}
		} else {
			view = (TextView) convertView;
		}
		if (getItemViewType(position) == VIEW_TYPE_CATEGORY) {
			// Top category
			if (position == 0) {
				view.setText(R.string.menu_cat_accounts);
			} else if (position == mAccountsId.length + 1) {
				view.setText(R.string.menu_cat_servers);
			} else if (position == mAccountsId.length + 4) {
				view.setText(R.string.menu_cat_filters);
            } else if (position == mAccountsId.length + 10) {
				view.setText(R.string.menu_cat_sort);
			} else if (position == mAccountsId.length + 15) {
                view.setText(R.string.app_name);
            }
		} else {
			// Accounts
			if (position > 0 && position <= mAccountsId.length) {
				// Names are read with the same index as ids, so both arrays need the same order
				// and length.
				view.setText(mAccountsName[position - 1]);
			} else if (position == mAccountsId.length + 2) {
				// Add
				view.setText(R.string.menu_add_torrent);
			} else if (position == mAccountsId.length + 3) {
				view.setText(R.string.menu_options);
			} else if (position == mAccountsId.length + 5) {
				// All
				view.setText(R.string.menu_filter_all);
			} else if (position == mAccountsId.length + 6) {
				// Active
				view.setText(R.string.menu_filter_active);
			} else if (position == mAccountsId.length + 7) {
				// Downloading
				view.setText(R.string.menu_filter_downloading);
			} else if (position == mAccountsId.length + 8) {
				// Seeding
				view.setText(R.string.menu_filter_seeding);
			} else if (position == mAccountsId.length + 9) {
				// Stopped
				view.setText(R.string.menu_filter_stopped);
            } else if (position == mAccountsId.length + 11) {
                view.setText(R.string.menu_sorter_added);
            } else if (position == mAccountsId.length + 12) {
                view.setText(R.string.menu_sorter_name);
            } else if (position == mAccountsId.length + 13) {
                view.setText(R.string.menu_sorter_queue);
            } else if (position == mAccountsId.length + 14) {
                view.setText(R.string.menu_sorter_size);
            } else if (position == mAccountsId.length + 16) {
                view.setText(R.string.menu_pref);
            } else if (position == mAccountsId.length + 17) {
                view.setText(R.string.menu_donate);
			}

			// Display the active account
			if (position > 0 && position <= mAccountsId.length) {
				if (position == mActiveAccountPosition) {
					view.setTextColor(mActiveColor);
				} else {
					view.setTextColor(Color.WHITE);
				}
			} else {
				// Display the active filter or the active sorter
				if ((position >= mAccountsId.length + 5) && (position <= mAccountsId.length + 14)) {
					final long id = getItemId(position);
					if (id == mActiveFilterId) {
						view.setTextColor(mActiveColor);
                        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					} else if (id == mActiveSorterId) {
						view.setTextColor(mActiveColor);
                        if (mActiveSorterDirection == TorrentArray.SORT_DIRECTION_ASC)
						    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.order_by_asc, 0);
                        else
                            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.order_by_desc, 0);
                    } else {
						view.setTextColor(Color.WHITE);
						view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				} else {
					view.setTextColor(Color.WHITE);
					view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}

		return view;
	}

	public SharedPreferences getAccountSharedPreferences(int position) {
		// Takes a 0-based index into the account arrays, not a list position. Each account has its
		// own private preferences file, named from its id.
		return mLayoutInflater.getContext().getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(mAccountsId[position]), Context.MODE_PRIVATE);

	}

	public int getPositionFromItemId(long id) {
        // Compares the id as a decimal string against each stored id and returns the matching list
        // position. A negative id, no accounts, or no match all give 1, the first account.
        if (id > -1 && mAccountsId != null) {
            int position = 0;
            final String stringId = String.valueOf(id);
            for (final String accountId : mAccountsId) {
                if (accountId.equals(stringId)) {
                    return position + 1;
                }
                position++;
            }
        }
        return 1;
	}

    public void setActiveFilterId(long activeFilterId) {
        mActiveFilterId = activeFilterId;
        notifyDataSetChanged();
    }

    public long getActiveFilterId() {
        return mActiveFilterId;
    }

    public int setActiveSorterId(long activeSorterId) {
        if (mActiveSorterId == activeSorterId) {
            // Picking the current sorter again reverses the direction by negating it, while
            // picking a different sorter starts ascending. The new direction is returned.
            mActiveSorterDirection *= -1;
        } else {
            mActiveSorterId = activeSorterId;
            mActiveSorterDirection = TorrentArray.SORT_DIRECTION_ASC;
        }
        notifyDataSetChanged();
        return mActiveSorterDirection;
    }

    public long getActiveSorterId() {
        return mActiveSorterId;
    }

    public int getActiveSorterDirection() {
        return mActiveSorterDirection;
    }

    public void restoreInstance(int activeAccountPosition, long activeFilterId, long activeSorterId, int activeSorterDirection) {
        // Values are stored as given, without checking them against the current accounts.
        mActiveAccountPosition = activeAccountPosition;
        mActiveFilterId = activeFilterId;
        mActiveSorterId = activeSorterId;
        mActiveSorterDirection = activeSorterDirection;
        notifyDataSetChanged();
    }

    public void setActiveAccountFromId(final long activeAccountId) {
        // An unknown id falls back to the first account through getPositionFromItemId.
        mActiveAccountPosition = getPositionFromItemId(activeAccountId);
        notifyDataSetChanged();
    }

    public void setActiveAccountFromPosition(final int activeAccountPosition) {
        mActiveAccountPosition = activeAccountPosition;
        notifyDataSetChanged();
    }

    public String getActiveAccountName() {
        // Null when no accounts are set. Otherwise it reads the name at the active position minus
        // one.
        return mAccountsName != null ? mAccountsName[mActiveAccountPosition - 1] : null;
    }

    public int getActiveAccountPosition() {
        return mActiveAccountPosition;
    }
}
