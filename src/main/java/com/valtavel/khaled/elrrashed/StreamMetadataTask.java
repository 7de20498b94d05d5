/*
 * Fetches a stream's status page and parses it in doInBackground, then passes the result, or null,
 * to the listener in onPostExecute. The page address is built from the stream URL, and the request
 * goes out with a browser User-Agent. The connection is always closed before the result leaves
 * doInBackground.
 */
package com.valtavel.khaled.elrrashed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's "7.html" page (same scheme, host and port as
 * the stream), executed with the stream URL. The listener gets null when the page cannot be read
 * or parsed.
 */
public class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {

    /**
     * Receives the stream's status, or null on failure.
     */
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    /** The server sends the status page only to browsers; anything else gets the stream. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            // A malformed stream URL throws MalformedURLException, which is an IOException, so the
            // result is null.
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Every other status, redirects included, gives null without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // parse may also return null when the text does not have seven fields. The body is
                // read in full before the finally block disconnects.
                return StreamMetadata.parse(readText(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered, then decoded as UTF-8 before parsing.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }
}
