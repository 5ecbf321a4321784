/*
 * Drives a torrent daemon through its JSON-RPC interface. Each public method builds a request,
 * posts it over HTTP and returns or drops the reply's arguments object. Most calls clear and fill
 * the shared mHashMapParameters, then call post(method, map). post has setRequestObject turn the
 * string values into typed JSON for that method, and doPostHttpRequest sends the body. The
 * JSON-object overloads skip that conversion and send caller-built arguments as they are.
 * doPostHttpRequest keeps the session id from a 409 reply and retries, and failures clear
 * mIsConnect and surface as RtacException.
 */
package com.cyrinia.rtac.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrinia.rtac.tools.Base64;
import com.cyrinia.rtac.tools.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransmissionClient implements Parcelable {

    /**
     * Values for setBandwidthPriority; setRequestObject sends them as JSON integers, so
     * PRIORITY_LOW goes out as -1.
     */
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_LOW = -1;
    public static final int PRIORITY_NORMAL = 0;

    /**
     * Values for setRatioMode, sent as the integer seedRatioMode.
     */
    public static final int SEED_RATIO_MODE_GLOBAL = 0;
    public static final int SEED_RATIO_MODE_STOP = 1;

    /**
     * Shared by the limit, priority, ratio and file-selection setters; setRequestObject picks each
     * key's JSON type inside this method's branch.
     */
    private static final String RPC_METHOD_TORRENT_SET = "torrent-set"; // for up/down priority, bandwidthPriority, ratio, etc...
    /**
     * Sent as one-element integer arrays of file indexes, so fileId 2 goes out as [2].
     */
    private static final String RPC_FILES_WANTED = "files-wanted";
    private static final String RPC_FILES_UNWANTED = "files-unwanted";

    private static final String RPC_METHOD_SESSION_GET = "session-get";

    private static final String RPC_METHOD_SESSION_SET = "session-set";

    private static final String RPC_METHOD_SESSION_STATS = "session-stats";

    private static final String RPC_METHOD_GET = "torrent-get"; //get torrents
    /**
     * Every per-torrent request stores its id under this key as decimal text, which
     * setRequestObject parses back into a number.
     */
    public static final String RPC_IDS = "ids"; //torrent to act on
    private static final String RPC_FIELDS = "fields"; //fields to retrieve
    private static final String RPC_ARGUMENTS = "arguments";
    private static final String RPC_METHOD = "method"; //the name of the method, string
    private static final String RPC_RESULT = "result"; //should be "success" on success
    private static final String RPC_TAG = "tag"; //identifies the response
    private static final String RPC_FILENAME = "filename";
    private static final String RPC_METAINFO = "metainfo";
    private static final String RPC_PAUSED = "paused";
    private static final String RPC_DELETE_LOCAL_DATA = "delete-local-data";
    private static final String RPC_TORRENT_SET_LOCATION_LOCATION = "location";
    private static final String RPC_TORRENT_SET_LOCATION_MOVE = "move";
    private static final String RPC_METHOD_TORRENT_REANNOUNCE = "torrent-reannounce";
    private static final String RPC_METHOD_TORRENT_VERIFY = "torrent-verify";
    private static final String RPC_METHOD_TORRENT_SET_LOCATION = "torrent-set-location";
    private static final String RPC_METHOD_PAUSE = "torrent-stop";
    private static final String RPC_METHOD_RESUME = "torrent-start";
    private static final String RPC_METHOD_REMOVE = "torrent-remove";
    /**
     * Key whose presence in the torrent-add reply arguments makes addTorrent return true.
     */
    private static final String RESP_TORRENT_ADDED = "torrent-added";
    private static final String RPC_METHOD_ADD = "torrent-add";
    private static final String RPC_RESULT_SUCCESS = "success";
    private static final String CHARSET_UTF_8 = "UTF-8";
    /**
     * Header carrying the session id learned from a 409 reply, echoed on every later request.
     */
    private static final String SESSION_HEADER = "X-Transmission-Session-Id";
    /**
     * Buffer size for both writing the request body and reading the reply.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Built once by createURL from scheme, host, port and path; every request posts to it.
     */
    private final URL mUrl;
    /**
     * Null until the first 409 reply supplies one; it is not parceled, so a restored client learns
     * it again on its first request.
     */
    private String mSessionId;
    /**
     * Scratch map for the map-based request methods: each clears and refills it before posting, so
     * its contents hold only until the next call. Two requests on one instance at the same time
     * would write into this one map.
     */
    private HashMap<String, String> mHashMapParameters = new HashMap<String, String>();
    /**
     * Base64 of user:password for the Basic Authorization header; null means the header is left
     * out.
     */
    private String mUserInfoBase64;
    /**
     * Set true on a 200 reply and false on any failure while sending, reading or checking a reply;
     * starts false and is not parceled.
     */
    private boolean mIsConnect = false;
    /**
     * Milliseconds, used for both the connect and the read timeout; the default 3000 is three
     * seconds.
     */
    private int mTimeout = 3000;
    /**
     * 15 * 1000 = 15000; only stored, returned and parceled here, never used in a request.
     */
    private long mUpdateInterval = 15 * 1000;
    /**
     * Reused across replies: cleared with setLength(0) before each 200 body is read.
     */
    private final StringBuilder mStringBuilder = new StringBuilder();

    /**
     * Rebuilds a client through the private Parcel constructor.
     */
    public static final Parcelable.Creator<TransmissionClient> CREATOR = new Parcelable.Creator<TransmissionClient>() {
        public TransmissionClient createFromParcel(Parcel in) {
            return new TransmissionClient(in);
        }

        public TransmissionClient[] newArray(int size) {
            return new TransmissionClient[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other would mix up the values.
     */
    private TransmissionClient(Parcel in) {
        mUrl = (URL) in.readSerializable();
        mUserInfoBase64 = in.readString();
        mTimeout = in.readInt();
        mUpdateInterval = in.readLong();
    }

    /**
     * Every public constructor ends here after createURL has built the URL.
     */
    private TransmissionClient(URL url, String username, String password, int timeout, long updateInterval) {
        mUrl = url;
        // no Authorization header when no credentials are given
        if (username != null || password != null) {
            // If only one credential is null it still encodes, because Java string concatenation
            // writes that half as the text null.
            mUserInfoBase64 = Base64.encode((username + ":" + password).getBytes());
        }
        mTimeout = timeout;
        mUpdateInterval = updateInterval;
    }

    /**
     * Form with no credentials, so requests carry no Authorization header.
     */
    public TransmissionClient(boolean isHttps, String host, String port, String encodedPath, int timeout, long updateInterval) throws RtacException {
        this(isHttps, host, port, encodedPath, null, null, timeout, updateInterval);
    }

    public TransmissionClient(boolean isHttps, String host, String port, String encodedPath, String username, String password, int timeout, long updateInterval) throws RtacException {
        // Integer.valueOf throws NumberFormatException for non-numeric port text, and that
        // exception is not wrapped in RtacException.
        this(isHttps, host, Integer.valueOf(port), encodedPath, username, password, timeout, updateInterval);
    }

    public TransmissionClient(boolean isHttps, String host, int port, String encodedPath, String username, String password, int timeout, long updateInterval) throws RtacException {
        this(createURL(isHttps, host, port, encodedPath, username, password), username, password, timeout, updateInterval);
    }

    private static URL createURL(boolean isHttps, String host, int port, String encodedPath, String username, String password) throws RtacException {
        //If no host is set, throw an exception
        if ((host == null) || (host.equals(""))) {
            throw new RtacException(RtacException.ERROR_PARAMETERS, "You must set an host, a port in parameters.");
        }

        try {
            return new URL((isHttps ? "https://" : "http://") + host + ":" + port + encodedPath);
        } catch (Exception e) {
            // Any URL parsing failure is rethrown wrapped as RtacException.
            throw new RtacException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor; session id, connection flag and
        // scratch buffers are not written.
        out.writeSerializable(mUrl);
        out.writeString(mUserInfoBase64);
        out.writeInt(mTimeout);
        out.writeLong(mUpdateInterval);
    }

    /**
     * Reflects the outcome of the most recent request, not a live connection check.
     */
    public boolean isConnect() {
        return mIsConnect;
    }

    /**
     * Takes effect on the next request, because each new connection reads mTimeout when it is set
     * up.
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public long getUpdateInterval() {
        return mUpdateInterval;
    }

    public void setUpdateInterval(long updateInterval) {
        mUpdateInterval = updateInterval;
    }

    /**
     * Passes no parameters, so setRequestObject asks only for the list fields and sends no ids.
     */
    public TorrentArray getTorrents() throws RtacException {
        try {
            return new TorrentArray(post(RPC_METHOD_GET));
        } catch (Exception e) {
            throw new RtacException(e);
        }
    }

    /**
     * A non-empty map makes setRequestObject request this one id and add the detail fields such as
     * files, peers and the limit settings.
     */
    public Torrent getTorrent(long id) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        try {
            return new Torrent(post(RPC_METHOD_GET, mHashMapParameters));
        } catch (JSONException e) {
            throw new RtacException(e);
        }
    }

    /**
     * The id goes out as a single integer, not an array.
     */
    public void pause(long id) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        post(RPC_METHOD_PAUSE, mHashMapParameters);
    }

    public void resume(long id) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        post(RPC_METHOD_RESUME, mHashMapParameters);
    }

    /**
     * A null map leaves the arguments object empty, so the request carries no ids field.
     */
    public void pauseAllTorrents() throws RtacException {
        post(RPC_METHOD_PAUSE, (HashMap<String, String>) null);
    }

    public void resumeAllTorrents() throws RtacException {
        post(RPC_METHOD_RESUME, (HashMap<String, String>) null);
    }

    /**
     * Returns true whenever post did not throw; a failed reply surfaces as RtacException, never as
     * false.
     */
    public boolean askForMorePeers(long id) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        post(RPC_METHOD_TORRENT_REANNOUNCE, mHashMapParameters);
        return true;
    }

    public boolean verifyTorrent(long id) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        post(RPC_METHOD_TORRENT_VERIFY, mHashMapParameters);
        return true;
    }

    /**
     * The boolean goes out as the JSON string true or false, since setRequestObject converts only
     * the numeric torrent-set keys.
     */
    public void enableDownloadLimited(long id, boolean isEnabled) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put("downloadLimited", String.valueOf(isEnabled));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    public void enableUploadLimited(long id, boolean isEnabled) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put("uploadLimited", String.valueOf(isEnabled));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    /**
     * The limit goes out as a JSON integer.
     */
    public void setDownloadLimit(long id, int limit) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put("downloadLimit", String.valueOf(limit));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    public void setUploadLimit(long id, int limit) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put("uploadLimit", String.valueOf(limit));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    public void setBandwidthPriority(long id, int priority) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put("bandwidthPriority", String.valueOf(priority));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    public void setRatioMode(long id, int mode) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put("seedRatioMode", String.valueOf(mode));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    /**
     * For id 7 and ratio 1.5, the map holds the texts 7 and 1.5. setRequestObject turns them into
     * integer 7 and double 1.5, and post logs the full reply because the map has a seedRatioLimit
     * key.
     */
    public void setRatioLimit(long id, double ratio) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put("seedRatioLimit", String.valueOf(ratio));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    /**
     * Reads the file into a buffer sized by File.length cast to int. The bytes are sent
     * Base64-encoded as metainfo, with paused as text.
     */
    public boolean addTorrent(File torrentFile, boolean isPaused) throws RtacException {
        try {
            FileInputStream fis = new FileInputStream(torrentFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            Utils.log("addTorrent : : : " + torrentFile.length());
            byte[] buffer = new byte[(int) torrentFile.length()];
            bis.read(buffer);
            bis.close();
            fis.close();

            mHashMapParameters.clear();
            mHashMapParameters.put(TransmissionClient.RPC_METAINFO, Base64.encode(buffer));
            mHashMapParameters.put(TransmissionClient.RPC_PAUSED, String.valueOf(isPaused));
            return addTorrent(mHashMapParameters);
        } catch (Exception e) {
            throw new RtacException(e);
        }
    }

    /**
     * The link is sent as the filename argument. setRequestObject uses it only when no metainfo
     * key is present, which the freshly cleared map ensures.
     */
    public boolean addTorrent(String link, boolean isPaused) throws RtacException {
        try {
            mHashMapParameters.clear();
            mHashMapParameters.put(TransmissionClient.RPC_FILENAME, link);
            mHashMapParameters.put(TransmissionClient.RPC_PAUSED, String.valueOf(isPaused));
            return addTorrent(mHashMapParameters);
        } catch (Exception e) {
            throw new RtacException(e);
        }
    }

    /**
     * Returns true only when the reply arguments contain the torrent-added key; any other
     * successful reply gives false.
     */
    private boolean addTorrent(HashMap<String, String> hashMapParameters) throws RtacException {
        try {
            return post(RPC_METHOD_ADD, hashMapParameters).has(RESP_TORRENT_ADDED);
        } catch (Exception e) {
            throw new RtacException(e);
        }
    }

    /**
     * delete-local-data goes out as the string true or false.
     */
    public void removeTorrent(long id, boolean isAndLocalData) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put(RPC_DELETE_LOCAL_DATA, String.valueOf(isAndLocalData));
        post(RPC_METHOD_REMOVE, mHashMapParameters);
    }

    /**
     * Returns true whenever post did not throw; move is sent as text like the other flags.
     */
    public boolean setTorrentLocation(long id, String location, boolean move) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put(RPC_TORRENT_SET_LOCATION_LOCATION, location);
        mHashMapParameters.put(RPC_TORRENT_SET_LOCATION_MOVE, String.valueOf(move));
        post(RPC_METHOD_TORRENT_SET_LOCATION, mHashMapParameters);
        return true;
    }

    /**
     * Marks one file index of the torrent as wanted; setRequestObject wraps fileId in a
     * one-element array.
     */
    public void setFilesWanted(long id, int fileId) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put(RPC_FILES_WANTED, String.valueOf(fileId));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    public void setFilesUnwanted(long id, int fileId) throws RtacException {
        mHashMapParameters.clear();
        mHashMapParameters.put(RPC_IDS, String.valueOf(id));
        mHashMapParameters.put(RPC_FILES_UNWANTED, String.valueOf(fileId));
        post(RPC_METHOD_TORRENT_SET, mHashMapParameters);
    }

    /**
     * Each call makes a fresh request with nothing cached, so getTurtleMode costs a full
     * session-get.
     */
    public Session getSession() throws RtacException {
        return new Session(post(RPC_METHOD_SESSION_GET));
    }

    public SessionStats getSessionStats() throws RtacException {
        return new SessionStats(post(RPC_METHOD_SESSION_STATS));
    }

    public boolean getTurtleMode() throws RtacException {
        return getSession().isAltSpeedEnable();
    }

    /**
     * Returns the value it asked for, not one read back from the daemon.
     */
    public boolean setTurtleMode(boolean altSpeedEnable) throws RtacException {
        setSession("alt-speed-enabled", altSpeedEnable);
        return altSpeedEnable;
    }

    /**
     * args becomes the arguments object as given, so the caller must include ids and use the JSON
     * types expected; nothing is converted.
     */
    public void setTorrentOptions(JSONObject args) throws RtacException {
        Utils.log("TransmissionCLient.setTorrentOptions() args = " + args.toString());
        post(RPC_METHOD_TORRENT_SET, args);
    }

    public void setSession(JSONObject args) throws RtacException {
        Utils.log("TransmissionCLient.setSession() args = " + args.toString());
        post(RPC_METHOD_SESSION_SET, args);
    }

    /**
     * The boolean is sent as text, unless key is one of the four numeric session keys; for those,
     * Integer.valueOf throws on true or false and post rethrows it as RtacException.
     */
    public void setSession(String key, boolean value) throws RtacException {
        Utils.log("TransmissionCLient.setSession() key = " + key + " value = " + value);
        mHashMapParameters.clear();
        mHashMapParameters.put(key, String.valueOf(value));
        post(RPC_METHOD_SESSION_SET, mHashMapParameters);
    }

    /**
     * Sends one POST and returns the parsed reply body. A 409 that carries a session header stores
     * that id and calls itself again with the same data. A 200 reads the body line by line, and
     * any other status throws.
     */
    private JSONObject doPostHttpRequest(URL url, JSONObject _data) throws RtacException, JSONException {
        HttpURLConnection connection = null;
        String contentAsString = null;
        try {
            connection = (HttpURLConnection) url.openConnection();

            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            if (mUserInfoBase64 != null) {
                connection.setRequestProperty("Authorization", "Basic " + mUserInfoBase64);
            }

            // Sent once known, so the daemon processes the request rather than answering 409.
            if (mSessionId != null) {
                connection.setRequestProperty(SESSION_HEADER, mSessionId);
            }

            BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream(), DEFAULT_BUFFER_SIZE);
            // The JSON text is followed by two CRLF pairs and encoded with the platform default
            // charset, while the reply is decoded as UTF-8.
            output.write((_data.toString() + "\r\n\r\n").getBytes());
            output.flush();
            output.close();
            int statusCode = connection.getResponseCode();

            switch (statusCode) {
                case HttpURLConnection.HTTP_CONFLICT:
                    // Retries only when the 409 reply names a session id, and keeps retrying as
                    // long as the server answers 409 with a header.
                    String sessionId = connection.getHeaderField(SESSION_HEADER);
                    if (sessionId != null) {
                        Utils.log("HTTP_CONFLICT 409 : set " + SESSION_HEADER);
                        mSessionId = sessionId;
                        connection.disconnect();
                        return doPostHttpRequest(url, _data);
                    }
                    break;
                case HttpURLConnection.HTTP_OK:
                    mIsConnect = true;
                    // Clears text left from the previous reply before appending.
                    mStringBuilder.setLength(0);
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), CHARSET_UTF_8), DEFAULT_BUFFER_SIZE);
                    String line;

                    while ((line = in.readLine()) != null) {
                        // Lines are rejoined with newlines and the whole is trimmed, which JSON
                        // parsing tolerates.
                        mStringBuilder.append(line).append("\n");
                    }
                    in.close();
                    contentAsString = mStringBuilder.toString().trim();
                    break;
                default:
                    Utils.log("getResponseCode : " + statusCode);
                    mIsConnect = false;
                    // Thrown with the status code, then caught by the catch below and wrapped
                    // again.
                    throw new RtacException(statusCode);
            }
        } catch (Exception e) {
            mIsConnect = false;
            throw new RtacException(e);
        } finally {
            connection.disconnect();
        }
        // Parsing happens after the connection is closed; a JSON error here reaches post as
        // JSONException, which post wraps.
        return new JSONObject(contentAsString);
    }

    /**
     * For methods that take no arguments; the null map means setRequestObject adds no
     * method-specific arguments, apart from the field list for torrent-get.
     */
    private JSONObject post(String method) throws RtacException {
        return post(method, (HashMap<String, String> ) null);
    }

    /**
     * Builds the request, posts it and checks the reply's result string; anything but success
     * becomes an RtacException carrying that string. Returns only the reply's arguments object,
     * and a reply without one fails in getJSONObject. Every exception is wrapped again and clears
     * mIsConnect.
     */
    private JSONObject post(String method, HashMap<String, String> parameters) throws RtacException {
        try {
            Utils.log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ method = " + method + " | " + toString());
            JSONObject data = setRequestObject(method, parameters);
            JSONObject response = doPostHttpRequest(mUrl, data);

            // Full replies are logged only for the limit and ratio setters.
            if ((parameters != null) && (parameters.containsKey("downloadLimit") || parameters.containsKey("uploadLimit") || parameters.containsKey("seedRatioLimit"))) {
                Utils.log("Reponse return : " + response.toString(4));
            }
            String result = response.getString(RPC_RESULT);
            if (!result.equals(RPC_RESULT_SUCCESS)) {
                throw new RtacException(result);
            }
            return response.getJSONObject(RPC_ARGUMENTS);
        } catch (Exception e) {
            mIsConnect = false;
            throw new RtacException(e);
        }
    }

    /**
     * Turns the string map into the request JSON, choosing each value's JSON type by method and
     * key. Methods with no branch here, such as session-get and session-stats, get an empty
     * arguments object and the map is ignored.
     */
    private JSONObject setRequestObject(String method, HashMap<String, String> hashMapParameters) throws JSONException {
        JSONObject requestObject = new JSONObject();
        requestObject.put(RPC_METHOD, method);
        JSONObject argsObject = new JSONObject();

        // The base field list serves the torrent list; the branch for a given id adds the detail
        // fields.
        if (method.equals(RPC_METHOD_GET)) {
            JSONArray fieldsArray = new JSONArray();
            fieldsArray.put("id");
            fieldsArray.put("name");
            fieldsArray.put("downloadDir");
            fieldsArray.put("status");
            fieldsArray.put("addedDate");
            fieldsArray.put("queuePosition");
            fieldsArray.put("error");
            fieldsArray.put("errorString");
            fieldsArray.put("sizeWhenDone");
            fieldsArray.put("haveValid");
            fieldsArray.put("haveUnchecked");
            fieldsArray.put("uploadedEver");
            fieldsArray.put("rateDownload");
            fieldsArray.put("rateUpload");
            fieldsArray.put("eta");
            fieldsArray.put("peersGettingFromUs");
            fieldsArray.put("peersSendingToUs");
            fieldsArray.put("peersConnected");
            fieldsArray.put("metadataPercentComplete");
            fieldsArray.put("recheckProgress");

            if ((hashMapParameters != null) && (!hashMapParameters.isEmpty())) {
                JSONArray idsArray = new JSONArray();
                // Only the ids entry is read, and the id must fit in an int for parseInt.
                idsArray.put(Integer.parseInt(hashMapParameters.get(RPC_IDS)));
                argsObject.put(RPC_IDS, idsArray);

                fieldsArray.put("files"); // for details object
                fieldsArray.put("fileStats"); // for details object
                fieldsArray.put("peers"); // for details object

                fieldsArray.put("downloadLimit");
                fieldsArray.put("downloadLimited");
                fieldsArray.put("uploadLimit");
                fieldsArray.put("uploadLimited");
                fieldsArray.put("priorities");
                fieldsArray.put("bandwidthPriority");
                fieldsArray.put("seedRatioLimit");
                fieldsArray.put("seedRatioMode");
            }
            argsObject.put(RPC_FIELDS, fieldsArray);
        } else if (method.equals(RPC_METHOD_TORRENT_SET)) {
            if ((hashMapParameters != null) && (!hashMapParameters.isEmpty())) {
                for (Map.Entry<String, String> item : hashMapParameters.entrySet()) {
                    String key = item.getKey();
                    String value = item.getValue();
                    // Numeric keys become integers, seedRatioLimit a double, file indexes a
                    // one-element array, and any other key such as downloadLimited stays a string;
                    // downloadLimit 100 goes out as the number 100.
                    if (key.equals(RPC_IDS) || key.equals("downloadLimit") || key.equals("uploadLimit") || key.equals("bandwidthPriority") || key.equals("seedRatioMode")) {
                        argsObject.put(key, Integer.valueOf(value));
                    } else if (key.equals("seedRatioLimit")) {
                        argsObject.put(key, Double.valueOf(value));
                    } else if (key.equals(RPC_FILES_WANTED) || key.equals(RPC_FILES_UNWANTED)) {
                        JSONArray filesIdArray = new JSONArray();
                        filesIdArray.put(Integer.valueOf(value));
                        argsObject.put(key, filesIdArray);
                    } else {
                        argsObject.put(key, value);
                    }
                }
            }
        } else if (method.equals(RPC_METHOD_RESUME) || method.equals(RPC_METHOD_PAUSE) || method.equals(RPC_METHOD_TORRENT_REANNOUNCE) || method.equals(RPC_METHOD_TORRENT_VERIFY)) {
            if ((hashMapParameters != null) && (!hashMapParameters.isEmpty())) {
                argsObject.put(RPC_IDS, Integer.valueOf(hashMapParameters.get(RPC_IDS)));
            }
        } else if (method.equals(RPC_METHOD_ADD)) {
            if ((hashMapParameters != null) && (!hashMapParameters.isEmpty())) {
                // metainfo takes precedence, so a map holding both keys sends only the metainfo.
                if (hashMapParameters.containsKey(RPC_METAINFO)) {
                    argsObject.put(RPC_METAINFO, hashMapParameters.get(RPC_METAINFO));
                } else if (hashMapParameters.containsKey(RPC_FILENAME)) {
                    argsObject.put(RPC_FILENAME, hashMapParameters.get(RPC_FILENAME));
                }

                // paused stays the text true or false.
                if (hashMapParameters.containsKey(RPC_PAUSED)) {
                    argsObject.put(RPC_PAUSED, hashMapParameters.get(RPC_PAUSED));
                }
            }
        } else if (method.equals(RPC_METHOD_REMOVE)) {
            if ((hashMapParameters != null) && (!hashMapParameters.isEmpty())) {
                argsObject.put(RPC_IDS, Integer.valueOf(hashMapParameters.get(RPC_IDS)));
                argsObject.put(RPC_DELETE_LOCAL_DATA, hashMapParameters.get(RPC_DELETE_LOCAL_DATA));
            }
        } else if (method.equals(RPC_METHOD_TORRENT_SET_LOCATION)) {
            if ((hashMapParameters != null) && (!hashMapParameters.isEmpty())) {
                argsObject.put(RPC_IDS, Integer.valueOf(hashMapParameters.get(RPC_IDS)));
                argsObject.put(RPC_TORRENT_SET_LOCATION_LOCATION, hashMapParameters.get(RPC_TORRENT_SET_LOCATION_LOCATION));
                argsObject.put(RPC_TORRENT_SET_LOCATION_MOVE, hashMapParameters.get(RPC_TORRENT_SET_LOCATION_MOVE));
            }
        } else if (method.equals(RPC_METHOD_SESSION_SET)) {
            if ((hashMapParameters != null) && (!hashMapParameters.isEmpty())) {
                for (Map.Entry<String, String> item : hashMapParameters.entrySet()) {
                    String key = item.getKey();
                    // These four session keys become integers; any other value, booleans included,
                    // is sent as text.
                    if (key.equals("alt-speed-up") || key.equals("alt-speed-down") || key.equals("speed-limit-down") || key.equals("speed-limit-up")) {
                        argsObject.put(key, Integer.valueOf(item.getValue()));
                    } else {
                        argsObject.put(key, item.getValue());
                    }
                }
            }
        }
        // tag is always 0, so replies cannot be told apart by tag.
        requestObject.put(RPC_ARGUMENTS, argsObject);
        requestObject.put(RPC_TAG, 0);
        return requestObject;
    }

    /**
     * Same checks as the map overload, but the caller's JSON object is sent unconverted and no
     * reply is logged.
     */
    private JSONObject post(String method, JSONObject obj) throws RtacException {
        try {
            Utils.log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ method = " + method + " | " + toString());
            JSONObject data = setRequestObject(method, obj);
            JSONObject response = doPostHttpRequest(mUrl, data);
            String result = response.getString(RPC_RESULT);
            if (!result.equals(RPC_RESULT_SUCCESS)) {
                throw new RtacException(result);
            }
            return response.getJSONObject(RPC_ARGUMENTS);
        } catch (Exception e) {
            mIsConnect = false;
            throw new RtacException(e);
        }
    }

    /**
     * Places obj as the arguments without changing its contents.
     */
    private JSONObject setRequestObject(String method, JSONObject obj) throws JSONException {
        JSONObject requestObject = new JSONObject();
        requestObject.put(RPC_METHOD, method);
        requestObject.put(RPC_ARGUMENTS, obj);
        requestObject.put(RPC_TAG, 0);
        return requestObject;
    }
}
