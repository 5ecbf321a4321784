/*
 * Read-only view over the session settings object returned by the server, wrapping one JSONObject
 * that is either parsed from text or taken as given. Each getter looks its key up at the top level
 * of that object, so the object must be the inner arguments map shown in the sample below, not the
 * whole reply with its result field. Only the alternative-speed flag tolerates a missing key. The
 * other getters throw JSONException when their key is absent or has the wrong type, so callers
 * must handle it.
 */
package com.cyrinia.rtac.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    // {"arguments":{"alt-speed-down":50,
    // "alt-speed-enabled":false,
    // "alt-speed-time-begin":540,
    // "alt-speed-time-day":127,
    // "alt-speed-time-enabled":false,
    // "alt-speed-time-end":1020,
    // "alt-speed-up":50,
    // "blocklist-enabled":false,
    // "blocklist-size":178664,
    // "blocklist-url":"http://www.example.net/blocklist",
    // "cache-size-mb":4,
    // "config-dir":"/var/lib/transmission/.config/transmission-daemon",
    // "dht-enabled":true,
    // "download-dir":"/mnt/data/download/transmission/complete",
    // "download-queue-enabled":true,
    // "download-queue-size":5,
    // "encryption":"required",
    // "idle-seeding-limit":30,
    // "idle-seeding-limit-enabled":false,
    // "incomplete-dir":"/mnt/data/download/transmission/incomplete",
    // "incomplete-dir-enabled":true,
    // "lpd-enabled":true,
    // "peer-limit-global":200,
    // "peer-limit-per-torrent":50,
    // "peer-port":47281,
    // "peer-port-random-on-start":false,
    // "pex-enabled":true,
    // "port-forwarding-enabled":false,
    // "rename-partial-files":true,
    // "rpc-version":15,
    // "rpc-version-minimum":1,
    // "script-torrent-done-enabled":true,
    // "script-torrent-done-filename":"/var/lib/transmission/.config/transmission-daemon/finish",
    // "seedRatioLimit":1,
    // "seedRatioLimited":true,
    // "seed-queue-enabled":false,
    // "seed-queue-size":10,
    // "speed-limit-down":100,
    // "speed-limit-down-enabled":false,
    // "speed-limit-up":100,
    // "speed-limit-up-enabled":false,
    // "start-added-torrents":true,
    // "trash-original-torrent-files":false,
    // "utp-enabled":false},
    // "result":"success"}

    private static final String KEY_ALT_SPEED_TIME_BEGIN = "alt-speed-time-begin";
    /**
     * Key names as they appear in the settings object. These stay private, while the speed-related
     * keys below are public so other classes can name the same fields.
     */
    private static final String KEY_ALT_SPEED_TIME_DAY = "alt-speed-time-day";
    private static final String KEY_ALT_SPEED_TIME_END = "alt-speed-time-end";
    private static final String KEY_ALT_SPEED_TIME_ENABLED = "alt-speed-time-enabled";
    private static final String KEY_BLOCKLIST_ENABLED = "blocklist-enabled";
    private static final String KEY_BLOCKLIST_SIZE = "blocklist-size";
    private static final String KEY_BLOCKLIST_URL = "blocklist-url";
    private static final String KEY_CACHE_SIZE_MB = "cache-size-mb";
    private static final String KEY_CONFIG_DIR = "config-dir";
    private static final String KEY_DHT_ENABLED = "dht-enabled";
    private static final String KEY_DOWNLOAD_DIR = "download-dir";
    private static final String KEY_DOWNLOAD_DIR_FREE_SPACE = "download-dir-free-space";
    private static final String KEY_DOWNLOAD_QUEUE_ENABLED = "download-queue-enabled";
    private static final String KEY_DOWNLOAD_QUEUE_SIZE = "download-queue-size";
    private static final String KEY_ENCRYPTION = "encryption";
    private static final String KEY_IDLE_SEEDING_LIMIT = "idle-seeding-limit";
    private static final String KEY_IDLE_SEEDING_LIMIT_ENABLE = "idle-seeding-limit-enabled";
    private static final String KEY_INCOMPLETE_DIR = "incomplete-dir";
    private static final String KEY_INCOMPLETE_DIR_ENABLED = "incomplete-dir-enabled";
    private static final String KEY_LPD_ENABLED = "lpd-enabled";
    private static final String KEY_PEER_LIMIT_GLOBAL = "peer-limit-global";
    private static final String KEY_PEER_LIMIT_PER_TORRENT = "peer-limit-per-torrent";
    private static final String KEY_PEER_PORT = "peer-port";
    private static final String KEY_PEER_PORT_RANDOM_ON_START = "peer-port-random-on-start";
    private static final String KEY_PEX_ENABLED = "pex-enabled";
    private static final String KEY_PORT_FORWARDING_ENABLED = "port-forwarding-enabled";
    private static final String KEY_QUEUE_STALLED_ENABLE = "queue-stalled-enabled";
    private static final String KEY_QUEUE_STALLED_MINUTES = "queue-stalled-minutes";
    private static final String KEY_RENAME_PARTIAL_FILES = "rename-partial-files";
    private static final String KEY_RPC_VERSION = "rpc-version";
    private static final String KEY_RPC_VERSION_MINIMUM = "rpc-version-minimum";
    private static final String KEY_SCRIPT_TORRENT_DONE_ENABLED = "script-torrent-done-enabled";
    private static final String KEY_SCRIPT_TORRENT_DONE_FILENAME = "script-torrent-done-filename";
    private static final String KEY_SEED_QUEUE_ENABLED = "seed-queue-enabled";
    private static final String KEY_SEED_QUEUE_SIZE = "seed-queue-size";
    private static final String KEY_SEED_RATIO_LIMIT = "seedRatioLimit";
    private static final String KEY_SEED_RATIO_LIMITED = "seedRatioLimited";
    private static final String KEY_START_ADDED_TORRENTS = "start-added-torrents";
    private static final String KEY_TRASH_ORIGINAL_TORRENT_FILES = "trash-original-torrent-files";
    private static final String KEY_UTP_ENABLED = "utp-enabled";
    private static final String KEY_VERSION = "version";

    /**
     * Public speed keys, each read here by one of the getters that follow: the alt-speed pair, the
     * two enabled flags and the two normal limits.
     */
    public static final String KEY_ALT_SPEED_ENABLED = "alt-speed-enabled";
    public static final String KEY_ALT_SPEED_UP = "alt-speed-up";
    public static final String KEY_ALT_SPEED_DOWN = "alt-speed-down";
    public static final String KEY_SPEED_LIMIT_UP_ENABLED = "speed-limit-up-enabled";
    public static final String KEY_SPEED_LIMIT_DOWN_ENABLED = "speed-limit-down-enabled";
    public static final String KEY_SPEED_LIMIT_UP = "speed-limit-up";
    public static final String KEY_SPEED_LIMIT_DOWN = "speed-limit-down";

    /**
     * Set once and never replaced. The JSONObject constructor keeps the caller's instance itself,
     * so later changes to that instance show through every getter.
     */
    private final JSONObject mJSONObject;

    /**
     * Throws JSONException when the text is not a JSON object. Give it the arguments object's
     * text, for example the result of toString on another Session.
     */
    public Session(String pSession) throws JSONException {
        mJSONObject = new JSONObject(pSession);
    }

    public Session(JSONObject pJSONObject) {
        mJSONObject = pJSONObject;
    }

    /**
     * Serializes the wrapped object, so new Session(s.toString()) rebuilds an equivalent view.
     */
    @Override
    public String toString() {
        return mJSONObject.toString();
    }

    /**
     * optBoolean yields false when the key is missing, so a reply without alt-speed-enabled reads
     * as alternative speeds being off rather than failing.
     */
    public boolean isAltSpeedEnable() {
        return mJSONObject.optBoolean(KEY_ALT_SPEED_ENABLED);
    }

    /**
     * getInt throws JSONException if the key is absent or not numeric; with the sample value 50 it
     * returns 50.
     */
    public int getAltSpeedUp() throws JSONException {
        return mJSONObject.getInt(KEY_ALT_SPEED_UP);
    }

    public int getAltSpeedDown() throws JSONException {
        return mJSONObject.getInt(KEY_ALT_SPEED_DOWN);
    }

    /**
     * Unlike isAltSpeedEnable, a missing or non-boolean speed-limit-up-enabled throws instead of
     * defaulting to false.
     */
    public boolean isSpeedLimitUpEnable() throws JSONException {
        return mJSONObject.getBoolean(KEY_SPEED_LIMIT_UP_ENABLED);
    }

    public boolean isSpeedLimitDownEnable() throws JSONException {
        return mJSONObject.getBoolean(KEY_SPEED_LIMIT_DOWN_ENABLED);
    }

    /**
     * Returns the stored number as is, for example 100 for the sample; the units are whatever the
     * server reports.
     */
    public int getSpeedLimitUp() throws JSONException {
        return mJSONObject.getInt(KEY_SPEED_LIMIT_UP);
    }

    /**
     * Same contract as getSpeedLimitUp, for the download direction; a missing key throws
     * JSONException.
     */
    public int getSpeedLimitDown() throws JSONException {
        return mJSONObject.getInt(KEY_SPEED_LIMIT_DOWN);
    }

}
