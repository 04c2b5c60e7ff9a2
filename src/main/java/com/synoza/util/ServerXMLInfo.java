/*
 * Parses server.xml with a pull parser, storing the trimmed text of each element whose name set
 * knows and ignoring the rest. read returns null when the file is missing or cannot be parsed, so
 * callers must check before use. Config.getServerResponse fills an empty instance only to carry
 * the fcm answer.
 */
package com.synoza.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The app's server settings from server.xml in the data folder (one element per value),
 * also the holder of the app server's answer to a push state request.
 */
public class ServerXMLInfo {
    private static final String LOG_TAG = "ServerXMLInfo";
    public static final String FILE_NAME = "server.xml";

    private String serverProtocol;
    private String serverName;
    private String serverPath;
    private String serverFile;
    private String uuid;
    private String lang;
    private boolean hideSoftbuttons;
    private String offlineRetention;
    /**
     * Not read from the file; filled only through setFCMResponse.
     */
    private String FCMResponse;

    /** Reads server.xml from the folder; null when it is absent or unreadable. */
    public static ServerXMLInfo read(Context context, File folder) {
        File file = new File(folder, FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        ServerXMLInfo info = new ServerXMLInfo();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Name of the innermost open element, cleared at its end, so text after a child
            // element closes is not stored for the parent.
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    name = null;
                } else if (event == XmlPullParser.TEXT && name != null) {
                    // A later element of the same name overwrites the earlier value;
                    // whitespace-only text is stored as an empty string.
                    info.set(name, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not read " + file, e);
            // Any parse or I/O failure discards the partly filled info.
            return null;
        }
        return info;
    }

    private void set(String name, String value) {
        switch (name) {
            case "serverProtocol": serverProtocol = value; break;
            case "serverName": serverName = value; break;
            case "serverPath": serverPath = value; break;
            case "serverFile": serverFile = value; break;
            case "uuid": uuid = value; break;
            case "lang": lang = value; break;
            // Anything but true, in any letter case, gives false.
            case "hideSoftbuttons": hideSoftbuttons = Boolean.parseBoolean(value); break;
            case "offlineRetention": offlineRetention = value; break;
            default: break;
        }
    }

    public String getServerProtocol() {
        return serverProtocol;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerPath() {
        return serverPath;
    }

    public String getServerFile() {
        return serverFile;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLang() {
        return lang;
    }

    public boolean getHideSoftbuttons() {
        return hideSoftbuttons;
    }

    public String getOfflineRetention() {
        return offlineRetention;
    }

    /** The offline retention in days. */
    public long getOfflineRetentionAsLong() {
        // Throws NumberFormatException when the element was absent (null) or is not a whole
        // number.
        return Long.parseLong(offlineRetention);
    }

    public String getFCMResponse() {
        return FCMResponse;
    }

    public void setFCMResponse(String FCMResponse) {
        this.FCMResponse = FCMResponse;
    }
}
