/*
 * Streams a file as an OkHttp request body and reports cumulative byte progress to an optional
 * listener. The file length is read once at construction and passed as the total in every
 * callback, while writeTo copies the file into the sink chunk by chunk.
 */
package cn.dradaria.neoshare.profile.upload;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long transferred, long totalSize);
    }

    private final String contentType;
    private final File file;
    private final long contentLength;

    private final ProgressListener listener;

    public FileRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        // Captured here rather than in writeTo, so a file that changes size afterwards still
        // reports the original total.
        this.contentLength = file.length();
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;

            // Reads up to 2048 bytes at a time straight into the sink's buffer and flushes after
            // each chunk, so progress follows the bytes handed to the sink rather than the whole
            // file at once.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                if (listener != null) {
                    listener.onProgress(total, contentLength);
                }
            }
        } finally {
            // Runs even when the read or write throws, so the file source is released on failure
            // too.
            Util.closeQuietly(source);
        }
    }
}
