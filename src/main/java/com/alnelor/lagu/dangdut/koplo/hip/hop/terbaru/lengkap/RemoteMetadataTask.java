/*
 * Reads a live stream's status page in the background and turns it into a ResolvedTrack, then
 * reports to whichever of two receivers the constructor got. doInBackground derives the page
 * address from the stream uri, reads at most a few kilobytes and parses the seven comma-separated
 * fields, recording either a track or an error code. onPostExecute then delivers on the main
 * thread. The fields uri, track and errorCode carry the result from the first phase to the second.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's Shoutcast status page
 * ({@code <scheme://host:port>/7.html}); {@code execute(uri)}.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    /**
     * Receives the result of a RemoteMetadataTask made with this callback.
     */
    public interface LoadCallback {
        void onResolved(ResolvedTrack track);

        /**
         * @param badUri the stream uri whose status could not be read.
         * @param code   NOT_STATUS_PAGE, NO_STATUS_PAGE or TRANSIENT_ERROR.
         */
        void onError(String badUri, int code);
    }

    /** The server answered, but not with a status page. */
    static final int NOT_STATUS_PAGE = -1;
    /** The server could not be reached or the answer broke off; worth trying again. */
    static final int TRANSIENT_ERROR = -2;
    /** The server has no status page (an HTTP error, or no usable address). */
    static final int NO_STATUS_PAGE = -3;

    /**
     * Applies to the connect and to each read, so an unreachable or silent server ends in a
     * SocketTimeoutException and TRANSIENT_ERROR after about ten seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    /** A status page is one short line; a server that streams audio instead is cut off here. */
    private static final int MAX_PAGE_CHARS = 4096;

    /**
     * Exactly one of listener and callback is non-null, fixed by the constructor used;
     * onPostExecute checks listener first.
     */
    private final Listener listener;
    private final LoadCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute; track stays null on every failure path, and
     * errorCode is set on each of those paths.
     */
    private String uri;
    private ResolvedTrack track;
    private int errorCode;

    public RemoteMetadataTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public RemoteMetadataTask(LoadCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers give the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as NO_STATUS_PAGE and its body is not read; the
            // finally block still disconnects after the early return.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = NO_STATUS_PAGE;
                return null;
            }
            // A 200 answer that does not parse leaves track null and is marked NOT_STATUS_PAGE.
            track = parse(readPage(connection));
            if (track == null) {
                errorCode = NOT_STATUS_PAGE;
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch must stay above
            // the next one; otherwise an unparsable uri would be reported as transient.
            errorCode = NO_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = TRANSIENT_ERROR;
        } finally {
            // Runs on every path, including the early return and both catches.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[1024];
            int n;
            // The length check comes before each read, so the text can pass the limit by up to one
            // buffer: 4095 characters held plus a full 1024-character read gives 5119.
            while (page.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }

    /**
     * Parses the body {@code current,status,peak,max,unique,bitrate,songTitle}; the title may
     * itself hold commas and HTML entities. Returns null for any other page.
     */
    private static ResolvedTrack parse(String page) {
        // Tags such as an html and body wrapper are removed first; the split limit of 7 keeps any
        // commas of the title in the last field, so "5,1,10,100,4,128,A, B" gives the title "A,
        // B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Html.fromHtml turns entities such as &amp; into their characters before the title is
            // trimmed.
            ResolvedTrack track = new ResolvedTrack(Html.fromHtml(fields[6]).toString().trim());
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.status = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (NumberFormatException e) {
            // A single non-numeric count rejects the whole page, and it is then reported as
            // NOT_STATUS_PAGE.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        // A listener only gets a string resource on failure; the uri and error code go to the
        // callback alone.
        if (listener != null) {
            if (track != null) {
                listener.onMetadataResult(track);
            } else {
                listener.onError(R.string.unable_to_get_track_info);
            }
        } else if (callback != null) {
            if (track != null) {
                callback.onResolved(track);
            } else {
                // The callback hears onError first and then onResolved with the shared empty
                // track, which it can tell apart with ==.
                callback.onError(uri, errorCode);
                // The empty result still reaches the caller, so its progress dialog closes.
                callback.onResolved(ResolvedTrack.empty());
            }
        }
    }
}
