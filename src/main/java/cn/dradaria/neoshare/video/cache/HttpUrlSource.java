package cn.dradaria.neoshare.video.cache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A video read over HTTP from its start: its length, when the server gives one, and its bytes.
 */
public class HttpUrlSource {
    private final String mUrl;
    private HttpURLConnection mConnection;
    private InputStream mInput;
    private volatile long mLength = -1;

    public HttpUrlSource(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void open() throws ProxyCacheException {
        try {
            mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            int code = mConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ProxyCacheException("Error opening " + mUrl + ": HTTP " + code);
            }
            mLength = mConnection.getContentLength();
            mInput = new BufferedInputStream(mConnection.getInputStream());
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening " + mUrl, e);
        }
    }

    /** The length in bytes, or -1 when unknown. */
    public long length() {
        return mLength;
    }

    public int read(byte[] buffer) throws ProxyCacheException {
        try {
            return mInput.read(buffer);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading " + mUrl, e);
        }
    }

    public void close() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
