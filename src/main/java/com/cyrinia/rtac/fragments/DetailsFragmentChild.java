/*
 * Declares the calls that give a details page its data, loading state and error message.
 */
package com.cyrinia.rtac.fragments;

public interface DetailsFragmentChild {

	void setData(long torrentId, Object... data);

	void setLoading();

	void showError(String errorMessage);
}
