package com.cyrinia.rtac;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrinia.rtac.app.AccountsPreferenceActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

/**
 * A private transmission-daemon on loopback for the tests and the start: its own config dir and
 * free ports under target/, no DHT, LPD, PEX, uTP, port mapping or blocklist, authentication with
 * USER and PASSWORD. Stopped by close().
 */
public class TransmissionDaemon implements Closeable {
    public static final String USER = "rtac";
    public static final String PASSWORD = "daemon-secret";

    public final int rpcPort;
    public final File dir;
    public final File downloadDir;
    private final Process mProcess;
    private String mSessionId;

    public TransmissionDaemon(String name) throws Exception {
        dir = new File("target/daemons/" + name + "-" + System.nanoTime()).getAbsoluteFile();
        downloadDir = new File(dir, "downloads");
        downloadDir.mkdirs();
        rpcPort = freePort();
        JSONObject settings = new JSONObject()
                .put("dht-enabled", false).put("lpd-enabled", false).put("pex-enabled", false)
                .put("utp-enabled", false).put("port-forwarding-enabled", false).put("blocklist-enabled", false)
                .put("bind-address-ipv4", "127.0.0.1").put("bind-address-ipv6", "::1")
                .put("rpc-bind-address", "127.0.0.1").put("rpc-whitelist", "127.0.0.1").put("rpc-whitelist-enabled", true)
                .put("rpc-host-whitelist-enabled", false)
                .put("rpc-port", rpcPort).put("peer-port", freePort()).put("peer-port-random-on-start", false)
                .put("rpc-authentication-required", true).put("rpc-username", USER).put("rpc-password", PASSWORD)
                .put("download-dir", downloadDir.getPath()).put("incomplete-dir-enabled", false)
                .put("message-level", 1);
        Files.write(new File(dir, "settings.json").toPath(), settings.toString(2).getBytes("UTF-8"));
        mProcess = new ProcessBuilder("transmission-daemon", "-f", "-g", dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "daemon.log")).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                rpc("session-get", new JSONObject());
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !mProcess.isAlive()) {
                    close();
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes data of that size under the download dir and makes a .torrent of it, with no tracker. */
    public File makeTorrent(String name, int... fileSizes) throws Exception {
        File data = new File(downloadDir, name);
        if (fileSizes.length == 1) {
            writeRandom(data, fileSizes[0]);
        } else {
            for (int i = 0; i < fileSizes.length; i++) {
                writeRandom(new File(data, "part" + i + ".bin"), fileSizes[i]);
            }
        }
        File torrent = new File(dir, name + ".torrent");
        Process p = new ProcessBuilder("transmission-create", "-o", torrent.getPath(), data.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "create.log")).start();
        if (p.waitFor() != 0) {
            throw new IOException("transmission-create failed for " + name);
        }
        return torrent;
    }

    private static void writeRandom(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** Adds a .torrent whose data is already in the download dir; returns its id. */
    public int add(File torrent, boolean paused) throws Exception {
        JSONObject added = rpc("torrent-add", new JSONObject()
                .put("metainfo", Base64.getEncoder().encodeToString(Files.readAllBytes(torrent.toPath())))
                .put("paused", paused));
        return added.getJSONObject("torrent-added").getInt("id");
    }

    /** Waits until the daemon reports that status (0 stopped, 4 downloading, 6 seeding) for the torrent. */
    public void waitForStatus(int id, int status) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (torrent(id, "status").getInt("status") != status) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("torrent " + id + " never reached status " + status);
            }
            Thread.sleep(100);
        }
    }

    public JSONArray torrents(String... fields) throws Exception {
        return rpc("torrent-get", new JSONObject().put("fields", new JSONArray(fields))).getJSONArray("torrents");
    }

    public JSONObject torrent(int id, String... fields) throws Exception {
        JSONArray torrents = rpc("torrent-get", new JSONObject().put("ids", new JSONArray().put(id))
                .put("fields", new JSONArray(fields))).getJSONArray("torrents");
        return torrents.length() == 0 ? null : torrents.getJSONObject(0);
    }

    public synchronized JSONObject rpc(String method, JSONObject arguments) throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + rpcPort + "/transmission/rpc").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes("UTF-8")));
            if (mSessionId != null) {
                connection.setRequestProperty("X-Transmission-Session-Id", mSessionId);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("method", method).put("arguments", arguments).toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() == 409) {
                mSessionId = connection.getHeaderField("X-Transmission-Session-Id");
                continue;
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            JSONObject reply = new JSONObject(read(connection.getInputStream()));
            if (!"success".equals(reply.getString("result"))) {
                throw new IllegalStateException(method + ": " + reply.getString("result"));
            }
            return reply.getJSONObject("arguments");
        }
        throw new IOException("no session id");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Stores an account for this daemon the way AddAccountFragment does, added to both lists. */
    public void saveAccount(Context context, int id, String name, String password) {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        String ids = defaults.getString("accounts_id_list", "");
        String names = defaults.getString("accounts_name_list", "");
        defaults.edit()
                .putString("accounts_id_list", ids.isEmpty() ? String.valueOf(id) : ids + ";" + id)
                .putString("accounts_name_list", names.isEmpty() ? name : names + ";" + name)
                .commit();
        context.getSharedPreferences(AccountsPreferenceActivity.generateSharedPreferencesName(id), Context.MODE_PRIVATE).edit()
                .putString("name", name).putString("host", "127.0.0.1").putString("port", String.valueOf(rpcPort))
                .putBoolean("auth", true).putString("login", USER).putString("password", password)
                .putString("path", "/transmission/rpc").commit();
    }

    /** Types this daemon's account into the add-account form as a new user would, and taps Add. */
    public void typeAccount(android.app.Activity addAccount) {
        ((android.widget.TextView) addAccount.findViewById(R.id.host)).setText("127.0.0.1");
        ((android.widget.TextView) addAccount.findViewById(R.id.port)).setText(String.valueOf(rpcPort));
        addAccount.findViewById(R.id.identification).performClick();
        ((android.widget.TextView) addAccount.findViewById(R.id.username)).setText(USER);
        ((android.widget.TextView) addAccount.findViewById(R.id.password)).setText(PASSWORD);
        addAccount.findViewById(R.id.add).performClick();
    }

    @Override
    public void close() {
        mProcess.destroy();
        try {
            mProcess.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
