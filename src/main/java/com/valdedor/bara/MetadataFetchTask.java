/*
 * Runs on an AsyncTask worker: it derives the /7.html status URL from the stream URL, asks for it
 * as a browser, reads at most about 8 KB and hands the text to StreamMetadata.parse. Failures are
 * recorded in errorCode on the worker and reported by onPostExecute on the main thread.
 */
package com.valdedor.bara;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the server behind a live stream URL and parses it into
 * StreamMetadata. On failure the callback gets onError(url, code) and then StreamMetadata.empty().
 */
public class MetadataFetchTask extends MetadataTask<String, StreamMetadata> {

    /** Receives the stream status, or an error code for the stream URL. */
    public interface TrackCallback {
        void onTrackLoaded(StreamMetadata metadata);

        /** code: -1 not a status page, -2 network error, -3 HTTP error status. */
        void onError(String url, int code);
    }

    /** The page read was not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -3;

    /** Status pages are a single short line; reading stops here if a stream answers instead. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final TrackCallback callback;
    /**
     * url and errorCode are written in doInBackground and read in onPostExecute; errorCode has
     * meaning only when the result is null.
     */
    private String url;
    private int errorCode;

    public MetadataFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        this.url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(this.url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // Such servers send the status page only to browsers, the audio stream otherwise.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errorCode = ERROR_HTTP;
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can overrun it by up to one
            // buffer: at 8000 chars another 1024 may still arrive, giving 9024.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            StreamMetadata metadata = StreamMetadata.parse(page.toString());
            if (metadata == null) this.errorCode = ERROR_NOT_STATUS_PAGE;
            return metadata;
        } catch (IOException e) {
            e.printStackTrace();
            this.errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            this.callback.onError(this.url, this.errorCode);
            metadata = StreamMetadata.empty();
        }
        this.callback.onTrackLoaded(metadata);
    }
}
