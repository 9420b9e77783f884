/*
 * Streams an HTTP GET response into a temporary file one buffer at a time. The constructor
 * allocates the buffer, creates and opens the file, connects, and accepts only status 200; each
 * failure after the file exists calls close first. The caller then loops over hasMoreData and
 * readNextChunk, can show progress by setting getLastChunkSize against getContentLength, takes the
 * file from getFile and calls close at the end. Failures reach the caller as three checked
 * exceptions: out of memory, file system or network.
 */
package unnamed;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.updating.FileSystemException;
import com.telnolin.android.internal.utils.updating.NetworkException;
import com.telnolin.android.internal.utils.updating.OutOfMemoryException;
import com.telnolin.android.internal.utils.updating.TempFileCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

/**
 * Downloads a URL chunk by chunk into a temporary file from {@link TempFileCreator}. The file stays
 * after {@link #close}; the caller reads it through {@link #getFile}.
 */
public final class HttpDownloadRequest {

    /**
     * Both the connect and the read timeout use this value, so a stalled server makes a call fail
     * after 30 seconds instead of blocking.
     */
    public static final int TIMEOUT_MILLIS = 30000;

    public final File file;
    public final byte[] buffer;
    public HttpURLConnection connection;
    public InputStream input;
    public OutputStream output;
    public int contentLength;
    public int lastChunkSize;
    /**
     * Starts true and turns false only when a read returns -1; nothing sets it back.
     */
    public boolean moreData = true;

    public HttpDownloadRequest(final Context context, final String url, final int bufferSize)
            throws NetworkException, FileSystemException, OutOfMemoryException {
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(url, "url cannot be null");

        // A buffer too large for the heap becomes the checked OutOfMemoryException before any file
        // or connection exists, so nothing needs closing.
        try {
            buffer = new byte[bufferSize];
        } catch (final OutOfMemoryError e) {
            throw new OutOfMemoryException();
        }

        file = TempFileCreator.createTempFile(context);
        if (file == null) {
            throw new FileSystemException();
        }

        try {
            output = new FileOutputStream(file);
        } catch (final IOException e) {
            Log.e("Could not open temporary file", e);
            close();
            throw new FileSystemException();
        }

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request, and any status other than 200, such as 206 or
            // 404, becomes an IOException so it takes the network failure path.
            final int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + responseCode);
            }

            contentLength = connection.getContentLength();
            input = connection.getInputStream();
        } catch (final IOException | RuntimeException e) {
            Log.e("Could not download " + url, e);
            close();
            throw new NetworkException(String.valueOf(e.getMessage()));
        }
    }

    /**
     * The announced length in bytes, -1 when the server did not send it.
     */
    public int getContentLength() {
        return contentLength;
    }

    public boolean hasMoreData() {
        return moreData;
    }

    public void readNextChunk() throws NetworkException, FileSystemException {
        final int read;

        try {
            // A read may return fewer bytes than the buffer holds, so a chunk can be smaller than
            // bufferSize.
            read = input.read(buffer);
        } catch (final IOException e) {
            Log.e("Download interrupted", e);
            throw new NetworkException(String.valueOf(e.getMessage()));
        }

        if (read < 0) {
            moreData = false;
            lastChunkSize = 0;
            return;
        }

        try {
            output.write(buffer, 0, read);
        } catch (final IOException e) {
            Log.e("Could not write temporary file", e);
            throw new FileSystemException();
        }

        lastChunkSize = read;
    }

    public int getLastChunkSize() {
        return lastChunkSize;
    }

    /**
     * Flushes what was read so far and returns the temporary file holding it.
     */
    public File getFile() throws FileSystemException {
        try {
            output.flush();
        } catch (final IOException e) {
            Log.e("Could not write temporary file", e);
            throw new FileSystemException();
        }

        return file;
    }

    /**
     * Closes input, then output, then disconnects, each in its own step, so a failed close still
     * lets the rest run; null fields from a constructor that failed early are skipped.
     */
    public void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (final IOException e) {
            Log.w("Could not close download stream", e);
        }

        try {
            if (output != null) {
                output.close();
            }
        } catch (final IOException e) {
            Log.w("Could not close temporary file", e);
        }

        if (connection != null) {
            connection.disconnect();
        }
    }
}
