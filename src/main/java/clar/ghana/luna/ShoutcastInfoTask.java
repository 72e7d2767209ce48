/*
 * Fetches the server's status page on the background thread, joins its lines and parses them into
 * a TrackResult. Any failure becomes an exception, which TrackInfoTask passes to onError.
 */
package clar.ghana.luna;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

/**
 * Reads the status page 7.html of a live stream's server.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(ResultListener listener) {
        super(listener);
    }

    /**
     * The page sits at the root of the stream's server: "http://host:8000/" gives
     * "http://host:8000/7.html".
     */
    @Override
    Object read(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
        StringBuilder page = new StringBuilder();

        // The server sends the stream itself to a client that is not a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;

            while ((line = reader.readLine()) != null) {
                page.append(line);
            }

            reader.close();
        } finally {
            connection.disconnect();
        }

        return parse(page.toString());
    }

    /**
     * Without its HTML tags the page holds seven comma-separated values: current listeners,
     * status, peak listeners, max listeners, unique listeners, bitrate and the song title, which
     * may itself hold commas.
     */
    static TrackResult parse(String page) throws ParseException {
        // Stripping tags and then splitting with limit 7 keeps commas in the title:
        // "<body>3,1,10,100,5,128,Song, Part 2</body>" gives the title "Song, Part 2".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // Six or fewer values means the page is not a status page.
        if (values.length < 7) {
            throw new ParseException(page, 0);
        }

        TrackResult result = new TrackResult();

        // A field that is not a whole number throws NumberFormatException, which also reaches
        // onError.
        result.currentListeners = Integer.parseInt(values[0].trim());
        result.status = Integer.parseInt(values[1].trim());
        result.peakListeners = Integer.parseInt(values[2].trim());
        result.maxListeners = Integer.parseInt(values[3].trim());
        result.uniqueListeners = Integer.parseInt(values[4].trim());
        result.bitrate = Integer.parseInt(values[5].trim());
        result.songTitle = values[6].trim();

        return result;
    }
}
