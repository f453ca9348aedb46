/*
 * Reads a stream host's stats page in doInBackground and parses its seven comma-separated fields
 * into a FetchedTrack. On any failure it records the URL and a failure code and falls back to an
 * empty track. The listener is stored as a plain Object, and its runtime type decides in
 * onPostExecute which callback receives the result. Only a Listener also hears about pre-execute
 * and cancellation. badUrl and failure are written in doInBackground and read later in
 * onPostExecute.
 */
package com.selririx.praiseandworshipsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's stats from SHOUTcast's "/7.html" on the stream's host. Params: the
 * stream's URL. When it gets none it delivers FetchedTrack.empty() and reports the URL with
 * NOT_STATS_PAGE or NO_PAGE, so that the screen does not ask that URL again.
 */
final class MetadataTask extends TrackInfoTask<String, FetchedTrack> {

	/** The host answered with a page that holds no stats. */
	static final int NOT_STATS_PAGE = -1;
	/** No page came: no such host, connection refused, I/O or HTTP error. */
	static final int NO_PAGE = -3;

	interface MetadataTaskCallback {
		void onMetadata(FetchedTrack track);
	}

	interface Listener {
		void onMetadataPreExecute(MetadataTask task);

		void onMetadataCancelled(MetadataTask task);

		void onMetadataPostExecute(MetadataTask task, FetchedTrack track);
	}

	/**
	 * The helper classes' listener: onFetchFailed reports a URL that gave no stats, then onFetched
	 * gets the result.
	 */
	interface FetchListener {
		void onFetched(FetchedTrack track);

		void onFetchFailed(String url, int code);
	}

	// A SHOUTcast v1 server sends the stream itself, not the page, to a client that is no browser.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
	/**
	 * Used for both the connect timeout and the read timeout, so a silent host ends in NO_PAGE
	 * rather than waiting forever.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
	private static final Pattern STATS = Pattern.compile(
			"<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Typed as Object because five unrelated listener interfaces are accepted; the constructor
	 * that was called fixes which branch of onPostExecute runs.
	 */
	private final Object listener;
	/**
	 * Set only on the fallback path; it stays null on success, which is how onPostExecute tells a
	 * real result from the empty one.
	 */
	private String badUrl;
	/**
	 * Holds NOT_STATS_PAGE or NO_PAGE and means something only when badUrl is set.
	 */
	private int failure;

	MetadataTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	MetadataTask(OnGotMetadataListener listener) {
		this.listener = listener;
	}

	MetadataTask(MetadataTaskCallback listener) {
		this.listener = listener;
	}

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	MetadataTask(FetchListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		// Only a Listener gets a pre-execute call.
		if (listener instanceof Listener) {
			((Listener) listener).onMetadataPreExecute(this);
		}
	}

	@Override
	protected FetchedTrack doInBackground(String... urls) {
		// Only the first param is used.
		String url = urls[0];
		try {
			// Uses find, so text around the body does not stop a match. Under DOTALL the greedy
			// title group may span lines and runs to the last </body>. For example,
			// "<body>3,1,10,100,5,128,Song A</body>" gives 3, 1, 10, 100, 5, 128 and the title
			// "Song A".
			Matcher stats = STATS.matcher(read(url));
			if (stats.find()) {
				return new FetchedTrack(Integer.parseInt(stats.group(1)), Integer.parseInt(stats.group(2)),
						Integer.parseInt(stats.group(3)), Integer.parseInt(stats.group(4)),
						Integer.parseInt(stats.group(5)), Integer.parseInt(stats.group(6)), stats.group(7));
			}
			failure = NOT_STATS_PAGE;
		} catch (NumberFormatException e) {
			// Reached when a digit group does not fit an int, such as 9999999999; this is treated
			// like a page without stats.
			failure = NOT_STATS_PAGE;
		} catch (IOException e) {
			// Also covers a malformed stream URL, since MalformedURLException is an IOException,
			// as well as timeouts and HTTP error statuses.
			failure = NO_PAGE;
		}
		// Every failure path ends here, so onPostExecute reports the URL whenever the result is
		// the empty track.
		badUrl = url;
		return FetchedTrack.empty();
	}

	/**
	 * Reads "/7.html" of the stream's scheme, host and port.
	 */
	private static String read(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		// Keeps the scheme, host and port but drops the path and query. getPort() is -1 when the
		// URL names no port, which makes the new URL use the scheme's default port.
		URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// For HTTP, an error status makes this call throw IOException, which doInBackground maps
		// to NO_PAGE.
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Collects the whole body before decoding, so a UTF-8 character split across two reads
			// still decodes correctly.
			while ((n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(FetchedTrack track) {
		// FetchListener is tested first, so a listener that implements several interfaces gets
		// onFetchFailed before onFetched. A listener that matches none of the first four is cast
		// to Listener.
		if (listener instanceof FetchListener) {
			if (badUrl != null) {
				((FetchListener) listener).onFetchFailed(badUrl, failure);
			}
			((FetchListener) listener).onFetched(track);
		} else if (listener instanceof TrackInfoTaskListener) {
			((TrackInfoTaskListener) listener).onTrackInfoReady(null, track, badUrl);
		} else if (listener instanceof OnGotMetadataListener) {
			((OnGotMetadataListener) listener).onGotMetadata(track);
		} else if (listener instanceof MetadataTaskCallback) {
			((MetadataTaskCallback) listener).onMetadata(track);
		} else {
			((Listener) listener).onMetadataPostExecute(this, track);
		}
	}

	@Override
	protected void onCancelled() {
		// Other listener types get no cancellation callback.
		if (listener instanceof Listener) {
			((Listener) listener).onMetadataCancelled(this);
		}
	}
}
