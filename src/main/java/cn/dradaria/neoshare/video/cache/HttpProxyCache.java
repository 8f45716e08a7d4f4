package cn.dradaria.neoshare.video.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server on 127.0.0.1 that the player opens instead of the video's own URL. The
 * video is downloaded once into the file cache, and each request is answered from the cache as
 * the bytes arrive (a "Range: bytes=N-" request from offset N).
 */
public class HttpProxyCache {
    private static final Pattern RANGE = Pattern.compile("[R,r]ange:[ ]?bytes=(\\d*)-");

    private final HttpUrlSource mSource;
    private final FileCache mCache;
    private final ServerSocket mServerSocket;
    private final Object mLock = new Object();
    private volatile boolean mStopped;
    private volatile boolean mComplete;
    private volatile ProxyCacheException mError;
    private Thread mReader;

    public HttpProxyCache(HttpUrlSource source, FileCache cache) throws ProxyCacheException {
        mSource = source;
        mCache = cache;
        try {
            mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new ProxyCacheException("Error starting local proxy", e);
        }
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients();
            }
        }, "VideoProxyServer");
        server.setDaemon(true);
        server.start();
    }

    /** The URL of the video on the local proxy. */
    public String getUrl() {
        try {
            return "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/"
                    + URLEncoder.encode(mSource.getUrl(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        mStopped = true;
        try {
            mServerSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (mLock) {
            mLock.notifyAll();
        }
        mSource.close();
        mCache.close();
    }

    private void acceptClients() {
        while (!mStopped) {
            try {
                final Socket socket = mServerSocket.accept();
                Thread client = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "VideoProxyClient");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized void startReading() {
        if (mReader != null) {
            return;
        }
        mReader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    mSource.open();
                    int read;
                    while (!mStopped && (read = mSource.read(buffer)) != -1) {
                        mCache.append(buffer, read);
                        synchronized (mLock) {
                            mLock.notifyAll();
                        }
                    }
                    mComplete = !mStopped;
                } catch (ProxyCacheException e) {
                    mError = e;
                } finally {
                    mSource.close();
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }
        }, "VideoProxyReader");
        mReader.setDaemon(true);
        mReader.start();
    }

    private void serve(Socket socket) {
        try {
            long offset = readRangeOffset(socket.getInputStream());
            startReading();
            waitForLength();
            OutputStream out = socket.getOutputStream();
            if (mError != null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            long length = mSource.length();
            StringBuilder headers = new StringBuilder(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            if (length >= 0) {
                headers.append("Content-Length: ").append(length - offset).append("\r\n");
                if (offset > 0) {
                    headers.append("Content-Range: bytes ").append(offset).append('-').append(length - 1)
                            .append('/').append(length).append("\r\n");
                }
            }
            headers.append("Connection: close\r\n\r\n");
            out.write(headers.toString().getBytes("UTF-8"));
            byte[] buffer = new byte[8192];
            while (!mStopped) {
                int read = readCached(buffer, offset);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                offset += read;
            }
            out.flush();
        } catch (IOException e) {
            // the player closed the connection
        } catch (ProxyCacheException e) {
            // the cache was closed
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static long readRangeOffset(InputStream in) throws IOException {
        StringBuilder request = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            request.append((char) c);
            if (request.length() >= 4 && request.substring(request.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        Matcher matcher = RANGE.matcher(request);
        if (matcher.find() && matcher.group(1).length() > 0) {
            return Long.parseLong(matcher.group(1));
        }
        return 0;
    }

    /** Waits until the source is open (its length known) or has failed. */
    private void waitForLength() {
        synchronized (mLock) {
            while (!mStopped && mError == null && !mComplete && mSource.length() < 0 && !sourceOpened()) {
                try {
                    mLock.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private boolean sourceOpened() {
        try {
            return mCache.available() > 0;
        } catch (ProxyCacheException e) {
            return false;
        }
    }

    /** Reads cached bytes at offset, waiting for the download; -1 once all bytes have been read. */
    private int readCached(byte[] buffer, long offset) throws ProxyCacheException {
        synchronized (mLock) {
            while (true) {
                long available = mCache.available();
                if (offset < available) {
                    return mCache.read(buffer, offset, (int) Math.min(buffer.length, available - offset));
                }
                if (mComplete || mError != null || mStopped) {
                    return -1;
                }
                try {
                    mLock.wait(100);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        }
    }
}
