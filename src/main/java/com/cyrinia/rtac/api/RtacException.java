/*
 * Turns failures from HTTP replies, network and TLS setup, or the caller's own text into one
 * checked exception that carries a readable message and an integer code. Each constructor fills
 * both final fields once and then logs the result through Utils.log. Only the (int, String)
 * constructor sets a code other than -1. The message is kept in its own field and read through
 * getErrorMessage, instead of being passed to the Exception superclass.
 */
package com.cyrinia.rtac.api;

import com.cyrinia.rtac.tools.Utils;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.HttpHostConnectException;

public class RtacException extends Exception {

	/**
	 * Named codes for getErrorCode; exceptions built by the other three constructors report -1
	 * instead.
	 */
	public static final int ERROR_NO_ACCOUNT = 0;
	public static final int ERROR_PARAMETERS = 1;

	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * Constructeur
	 * 
	 * @param pStatusCode
	 *            status code d'erreur
	 */
	public RtacException(int pStatusCode) {
		mErrorCode = -1;
		// Only 401, 403, 404, 409 and 503 get a fixed text. Any other non-negative status becomes,
		// for example, 500 -> "HTTP code error : 500", and a negative status gets the generic
		// text.
		switch (pStatusCode) {
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			mErrorMessage = "Unauthorized connection.";
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			mErrorMessage = "Forbidden connection.";
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			mErrorMessage = "File not found.";
			break;
		case HttpURLConnection.HTTP_CONFLICT:
			mErrorMessage = "Conflict during connection.";
			break;
		case HttpURLConnection.HTTP_UNAVAILABLE:
			mErrorMessage = "Service Unavailable.";
			break;

		default:
			if (pStatusCode > -1) {
				mErrorMessage = "HTTP code error : " + pStatusCode;
			} else {
				mErrorMessage = "Unknow HTTP error...";
			}
			break;
		}
		Utils.log("RtacException mErrorMessage = " + mErrorMessage);

	}

	/**
	 * Constructeur
	 * 
	 * @param pErrorMessage
	 *            message d'erreur
	 */
	public RtacException(String pErrorMessage) {
		mErrorCode = -1;
		mErrorMessage = pErrorMessage;
		Utils.log("RtacException mErrorMessage = " + mErrorMessage);
	}

	/**
	 * Constructeur
	 * 
	 * @param pException
	 *            erreur
	 */
	public RtacException(Exception pException) {
		mErrorCode = -1;
		// Checks run top to bottom and the first match wins. A wrapped RtacException passes on its
		// message but not its code, so the result has code -1. ConnectException is tested before
		// its superclass SocketException, and every TLS or key-store failure collapses to one
		// text.
		if (pException instanceof RtacException) {
			mErrorMessage = ((RtacException) pException).getErrorMessage();
		} else if (pException instanceof UnknownHostException) {
			mErrorMessage = pException.getMessage() + " : unknow host.";
		} else if (pException instanceof HttpHostConnectException) {
			mErrorMessage = pException.getMessage();
		} else if (pException instanceof SocketTimeoutException) {
			mErrorMessage = "Connection timeout.";
		} else if (pException instanceof ConnectException) {
			mErrorMessage = pException.getMessage();
		} else if (pException instanceof SocketException) {
			mErrorMessage = pException.getMessage();
		} else if (pException instanceof MalformedURLException) {
			mErrorMessage = "Invalid connection parameters.";
		} else if (pException instanceof SSLProtocolException
				|| pException instanceof KeyStoreException
				|| pException instanceof KeyManagementException
				|| pException instanceof UnrecoverableKeyException
				|| pException instanceof NoSuchAlgorithmException
				|| pException instanceof CertificateException) {
			mErrorMessage = "HTTPS error.";
		} else {
			mErrorMessage = "Unknow error...";
		}
		Utils.log("RtacException mErrorMessage = " + mErrorMessage);
	}

	/**
	 * Constructeur
	 * 
	 * @param pErrorCode
	 *            code d'erreur
	 * @param pErrorMessage
	 *            message d'erreur
	 */
	public RtacException(int pErrorCode, String pErrorMessage) {
		// The only constructor whose code comes from the caller.
		super();
		mErrorMessage = pErrorMessage;
		mErrorCode = pErrorCode;
		Utils.log("RtacException mErrorCode = " + mErrorCode
				+ " mErrorMessage = " + mErrorMessage);
	}

	/**
	 * @return the mErrorMessage
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * @return the mErrorCode
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Fixed because Exception is Serializable; changing it makes instances serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = -6633298499090242514L;

}
