/*
 * Runs as a worker thread that takes upload requests from a blocking queue and POSTs each file to
 * the request's URL as multipart/form-data. Non-resumable or small files are streamed whole by
 * uploadWholeFile; the rest go through dispatchRangeMode, which sends Slicer pieces with
 * Content-Range headers. Each piece is retried with exponential backoff, and the offset is
 * re-synced from the server through queryServerProgress after an offset disorder or a read
 * timeout. Results reach the request's listener as onProgress, onSuccess or onError, and every
 * failure is also sent as a JSON log through reportError. The loop reads currentTask and
 * stopRequested, which cancelCurrentTask and requestStop act on.
 */
package cn.dradaria.neoshare.service.fileupload;

import android.os.Build;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.diagnostic.NetworkProbe;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.fileupload.exception.DisorderException;
import cn.dradaria.neoshare.service.fileupload.exception.DispatcherInterruptException;
import cn.dradaria.neoshare.service.fileupload.exception.NetworkUnavailableException;
import cn.dradaria.neoshare.service.fileupload.exception.ReadTimeOutException;
import cn.dradaria.neoshare.service.fileupload.exception.ServerProcessTimeOutException;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.parser.FileSizeParser;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.apache.http.util.CharArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传转发器，从请求队列中取出上传任务，支持整体上传与断点续传。
 * 超时或失败时，通过监听器回调给任务接收者。
 */
@Instrumented
public class FileUploadDispatcher extends Thread {
    /**
     * The queue of requests to service.
     */
    private final BlockingQueue<FileUploadRequest> taskQueue;

    /**
     * Current file upload task.
     */
    private FileUploadRequest currentTask;

    /**
     * Set only by requestStop; run() and isStopRequested read it so that a stop is still seen
     * after sleepBeforeRetry has swallowed the interrupt that came with it.
     */
    private boolean stopRequested = false;
    /**
     * Boundary String used for marking the split points in a multi-part
     * request.
     */
    private final String boundary = UUID.randomUUID().toString();

    /**
     * Together with boundary and lineBreak, builds every multipart delimiter. The boundary is
     * fixed for the lifetime of this dispatcher, so all requests it sends share the same
     * separator.
     */
    private final String twoDashes = "--";

    private final String lineBreak = "\r\n";

    private final String multipartType = "multipart/form-data";

    private final String charsetName = "UTF-8";

    /**
     * Sent as the Connection header only by createConnection, which serves the whole-file path,
     * and only when non-empty on API levels above HONEYCOMB_MR2. Range-mode connections never
     * carry it.
     */
    private String connectionHeader = "";


    /**
     * Creates a new file upload dispatcher with a queue of file upload requests.
     */
    public FileUploadDispatcher(BlockingQueue<FileUploadRequest> queue) {
        // The queue is shared with whoever enqueues requests; this thread is only a consumer and
        // removes tasks with take().
        taskQueue = queue;
    }

    /**
     * Takes effect only for connections created after the call, and only on the whole-file path.
     */
    public void setConnectionHeader(String connHeader) {
        this.connectionHeader = connHeader;
    }

    @Override
    public void run() {
        // The loop exits only when stopRequested is seen at the top of an iteration, or when
        // take() is interrupted after a stop request. An interrupt without the flag is logged, and
        // the loop goes back to waiting.
        while (true && !stopRequested) {
            try {
                // 从阻塞队列中取出任务
                currentTask = taskQueue.take();
                LogUtil2.logFeedError("FileUploadDispatcher run uuid="
                        + currentTask.getFileKey());
                LogUtil2.logFeedError("FileUploadDispatcher run uploadFile="
                        + currentTask.getFile().getPath());
                // A task cancelled before it starts is dropped silently, with no listener
                // callback.
                if (currentTask.isCancelled()) {
                    continue;
                }
                // Non-resumable requests, and files that FileUtil reports as too small, are
                // uploaded in a single multipart body. Everything else uses the piece-by-piece
                // range mode.
                if (!currentTask.isResumable() || FileUtil.isFileTooSmall(currentTask.getFile())) {
                    uploadWholeFile(currentTask);
                } else {
                    // For a paused task, the offset is first refreshed from the server so that
                    // slicing restarts where the server actually stopped. If three progress
                    // queries all return empty, error 25003 is sent to the listener and to the
                    // log.
                    if (currentTask.isPaused()) {
                        // 处理已经暂停的情况
                        if (queryServerProgress(currentTask)) {
                            dispatchRangeMode(currentTask);
                        } else {// getServeProgressFail
                            currentTask.getListener().onError(currentTask,
                                    new RequestException("getServeProgressFail", "25003"));
                            reportError(currentTask, "getServerProgressFailed", "25003");
                        }
                    } else {
                        dispatchRangeMode(currentTask);
                    }
                }
            } catch (InterruptedException e) {
                // take() threw because the thread was interrupted. Only a pending stop request
                // ends the thread; any other interrupt just resumes waiting.
                LogUtil2.logFeedError("FileUploadDispatcher interruptedException=" + e.getMessage());
                if (stopRequested) {
                    break;
                }
            }
        }
    }

    /**
     * Cancel current file upload task function.
     * 取消当前正在上传的文件请求任务
     */
    public void cancelCurrentTask() {
        // Only flags the task. The upload loops check isCancelled between pieces or chunks and
        // return without a success callback.
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * Force to stop task.
     */
    public void requestStop() {
        // Setting the flag before interrupting means that a thread woken from take() or from a
        // sleep finds the flag already true.
        stopRequested = true;
        interrupt();
    }

    // 判断传入的上传文件请求任务是否可以进行上传
    private boolean isTaskReady(FileUploadRequest request) {
        // Returns false after firing the final callback itself. A missing file fails with 25005
        // and sets state 4, the value this class uses for failure. A request already in state 1,
        // the value set on success, gets onSuccess again without any upload.
        boolean ready = true;
        // 若上传文件不存在
        if (!request.getFile().exists()) {
            request.setState(4);
            request.getListener().onError(request,
                    new RequestException(request.getFile().getPath() + " is not existed", "25005"));
            reportError(request, "File is not existed", "25005");
            ready = false;
            // 若上传文件已经上传完成
        } else if (request.getState() == 1) {
            request.getListener().onSuccess(request);
            ready = false;
        }
        return ready;
    }

    /**
     * Handle range mode upload.
     * 断点续传的核心流程：分片并逐片发送请求
     */
    private void dispatchRangeMode(FileUploadRequest request) {
        // 若分片的任务可以上传
        if (isTaskReady(request)) {
            // 开始分片上传
            request.setState(3);
            // The offset is given both to the constructor and to setPosition; the piece sequence
            // starts from the request's stored offset, as set by resumeFrom.
            Slicer slicer = new Slicer(request.getFile(), request.getOffset());
            // 设置滑动指针到上次上传的位置
            slicer.setPosition(request.getOffset());
            NeoLog.debug("FileUploadDispatcher", "handleRageMode:  Already sent "
                    + request.getOffset());

            // Cleared on the first piece that exhausts its retries or on a stop request. Only when
            // it stays true is state 1 and onSuccess issued after the loop.
            boolean rangeSucceed = true;
            while (slicer.hasRemaining() && rangeSucceed) {
                // 主动检测停止请求
                if (request.isCancelled()) {
                    // Cancelled requests return with no callback here. The timeout listener in
                    // openOutputStream has already reported its own error before cancelling.
                    return;
                }
                // A stop request between pieces fails the task with a
                // DispatcherInterruptException, so the listener is not left waiting.
                if (isStopRequested()) {
                    rangeSucceed = false;
                    DispatcherInterruptException exception = new DispatcherInterruptException();
                    reportFailure(request, exception, exception.getStateCode());
                    return;
                }

                // 每片上传重试主要流程
                RequestException exception = null;
                // One piece is attempted at most six times, with rc running from 0 to 5. The
                // exception variable carries the last recorded failure into the report after the
                // loop.
                Piece piece = slicer.nextPiece();
                boolean pieceSucceed = false;
                for (int rc = 0; rc < 6 && !pieceSucceed; rc++) {
                    // 网络不可用不进行下一步
                    if (!NetworkUtils.isNetworkAvailable()) {
                        exception = new NetworkUnavailableException();
                        break;
                    }
                    // 主动检测停止请求
                    if (isStopRequested() || request.isCancelled()) {
                        break;
                    }
                    // 服务器处理超时时不再重试
                    if (exception != null && exception instanceof ServerProcessTimeOutException) {
                        break;
                    }
                    // 请求失败等待重试
                    if (rc != 0) {
                        // Backoff is 2^rc seconds: 2 s, 4 s, 8 s, 16 s and then 32 s, so up to 62
                        // s of waiting per piece. A cancellation during the sleep stops the
                        // retries.
                        sleepBeforeRetry(getRetryDelay(rc));
                        if (request.isCancelled()) {
                            break;
                        }
                    }
                    try {
                        // Returns false without throwing only when the piece bytes could not be
                        // read or the request was cancelled after writing. Either way the next
                        // attempt reuses the same piece.
                        pieceSucceed = sendPiece(request, piece);
                    } catch (DisorderException e) {
                        // 服务器和客户端的分片偏移量不一致，需先查询进度，再从新的偏移量开始上传
                        if (rc + 1 < 6 && queryServerProgress(request)) {
                            // 有可能服务器上已经传完，可以跳出循环
                            slicer.setPosition(request.getOffset());
                            // The server's offset may lie anywhere, so the current piece is
                            // discarded and a new one is cut from that position. If nothing
                            // remains, the server already has the whole file, and the piece counts
                            // as sent.
                            if (slicer.hasRemaining()) {
                                slicer.onPieceFailed();
                                piece = slicer.nextPiece();
                            } else {
                                pieceSucceed = true;
                                break;
                            }
                        } else {
                            // Set on the last attempt, or when the progress query failed. An
                            // earlier attempt still continues the loop with the same piece.
                            exception = e;
                        }
                    } catch (ReadTimeOutException e) {
                        // 读超时，先查询服务器进度
                        if (rc + 1 < 6 && queryServerProgress(request)) {
                            // After a read timeout the server may still have stored the piece, so
                            // the offset is re-synced before anything is resent.
                            slicer.setPosition(request.getOffset());
                            if (slicer.hasRemaining()) {
                                slicer.onPieceFailed();
                                piece = slicer.nextPiece();
                            } else {
                                // 等待服务器完成处理
                                if (!waitForUploadComplete(request)) {
                                    exception = new ServerProcessTimeOutException();
                                } else {
                                    pieceSucceed = true;
                                    break;
                                }
                            }
                        } else {
                            exception = e;
                        }
                        // 抽象请求异常必须在其他异常后面
                    } catch (RequestException e) {
                        // For any other request failure before the last attempt, the piece is
                        // rebuilt at the same position and sent again after the backoff. Only the
                        // final failure is kept for the report.
                        if (rc + 1 < 6) {
                            if (slicer.hasRemaining()) {
                                slicer.onPieceFailed();
                                piece = slicer.nextPiece();
                            }
                        } else {
                            exception = e;
                        }
                    }
                }// for

                // Skipped for cancelled requests, so a cancel never produces an error report here.
                // When the loop ended through a stop check without recording an exception, a
                // generic one is reported.
                if (!pieceSucceed && !request.isCancelled()) {
                    rangeSucceed = false;
                    if (exception == null) {
                        exception = new RequestException("Request exception");
                    }
                    reportFailure(request, exception, exception.getStateCode());
                }
                if (pieceSucceed) {
                    // The slicer advances only after a confirmed piece. After a re-sync it moves
                    // on from the server's offset.
                    slicer.advance(piece.getLength());
                }
            }// while
            if (rangeSucceed && !request.isCancelled()) {
                request.setState(1);
                request.getListener().onSuccess(request);
            }
        }
    }

    private boolean isStopRequested() {
        // Also checks the thread's interrupt status, so an interrupt that arrived while the thread
        // was not sleeping stops the upload too.
        return stopRequested || isInterrupted();
    }

    /**
     * Polls up to three times, waiting 10 s after each query. queryServerProgress sets state 1
     * when the server reports code 100022, so about 30 s plus the query delays pass before this
     * returns false.
     */
    private boolean waitForUploadComplete(FileUploadRequest request) {
        for (int i = 0; i < 3; i++) {
            if (request.getState() == 1) {
                return true;
            }
            queryServerProgress(request);
            sleepBeforeRetry(10000);
        }
        return request.getState() == 1;

    }

    /**
     * Get the delay time in milliseconds based on the retry times.
     */
    private long getRetryDelay(int retryCount) {
        // For example, rc = 3 gives 2^3 × 1000 = 8000 ms. The cast truncates the double result,
        // which is exact for these small powers.
        return (long) Math.pow(2, retryCount) * 1000;
    }

    /**
     * Report sending failure
     */
    private void reportFailure(FileUploadRequest request, RequestException exception,
            String errCode) {
        // Marks the request failed with state 4, notifies the listener, then logs. The log
        // receives errCode as its message, and the exception's state code as its code.
        request.setState(4);
        request.getListener().onError(request, exception);
        reportError(request, errCode, exception.getStateCode());
        NeoLog.debug("FileUploadDispatcher", "Send Failed: " + exception.getMessage() + ","
                + exception.getStateCode());
    }

    /**
     * Send one piece of file
     */
    private boolean sendPiece(FileUploadRequest request, Piece piece) throws RequestException {
        boolean ret = false;
        // A null result counts as an unsuccessful attempt, not as an exception, so the caller
        // retries the same piece after the backoff.
        byte[] buffer = piece.readBytes();
        if (null == buffer) {
            NeoLog.error("FileUploadDispatcher", "piece data is null");
            return ret;
        }

        // The headers are built from the same buffer that is written below, so pieceCRC always
        // describes the bytes actually sent.
        Map<String, String> headers = buildPieceHeaders(request, piece, buffer);

        // The connection is opened and retried before any body is written, so a connect failure
        // throws 25009 without touching the stream.
        HttpURLConnection conn = createBlockConnection(request.getFilePath(), headers);
        TimeoutOutputStream os = null;
        try {
            os = openOutputStream(request, conn);
            // The piece body is a single part with no part headers: boundary, blank line, raw
            // bytes, then CRLF and the closing boundary. The server identifies the piece through
            // the HTTP headers built in buildPieceHeaders.
            writePieceHeader(os);
            os.write(buffer);
            os.write(lineBreak.getBytes());
            os.write((twoDashes + boundary + twoDashes + lineBreak).getBytes());
            os.flush();

            // If the request was cancelled while the bytes were being written, the response is
            // never read and false is returned.
            if (!request.isCancelled()) {
                // Returns only on success and throws on every other outcome, so the progress
                // callback below always reports the confirmed end offset, start + length.
                processResponse(conn);
                // 分片请求成功则当前分片完全上传完毕，进度可以对应到上传最后字节
                request.getListener().onProgress(request, piece.getStart() + piece.getLength());
            } else {
                os.close();
                return ret;
            }

            ret = true;
        } catch (IOException e) {
            NeoLog.debug("FileUploadDispatcher", "Send Error: IOException: " + e.getMessage());
            // Write errors become code 25008, with a network diagnostic attached. The retry loop
            // in dispatchRangeMode then handles them like any other RequestException.
            RequestException re = new RequestException("sendOneBlock " + e.getMessage(), "25008");
            re.setNetworkInfo(NetworkProbe.probe(XApplication.getContext()));
            throw re;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    NeoLog.debug("FileUploadDispatcher", "sendOnePiece can not close stream "
                            + e.getMessage());
                }
            }
        }

        return ret;
    }

    private HttpURLConnection createBlockConnection(String urlStr, Map<String, String> headers)
            throws RequestException {
        HttpURLConnection conn = null;
        boolean connected = false;
        // At most three connection attempts, sleeping 1 s and then 2 s between them. The third
        // failure throws 25009, so a null connection is never returned.
        for (int i = 0; i < 3 && !connected; i++) {
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
                // Range mode uses a 10 s connect timeout and a 30 s read timeout, while the
                // whole-file path uses 20 s for both.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                        + boundary);
                // Request headers are applied after the defaults, so a caller-supplied
                // Content-Type or Charset replaces them.
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        conn.setRequestProperty(key, headers.get(key));
                    }
                }
                // Connecting here lets connection errors fall into the retry loop instead of
                // surfacing later from getOutputStream.
                conn.connect();
                connected = true;
            } catch (IOException e) {
                NeoLog.debug("FileUploadDispatcher", "Connection Error: IOException "
                        + e.getMessage());
                if (conn != null) {
                    conn.disconnect();
                }

                if (i + 1 >= 3) {
                    throw new RequestException("createBlockHttpConnection " + e.getMessage(),
                            "25009");
                }

                sleepBeforeRetry(1000L * (i + 1));
            }
        }

        return conn;
    }

    private Map<String, String> buildPieceHeaders(FileUploadRequest request, Piece piece,
            byte[] buffer) {
        // The request's headers are copied into a new map so that the per-piece entries never
        // change the request's own header map. A null map gives headers holding only the piece
        // fields.
        Map<String, String> clonedHeaders = request.getHeaders();
        Map<String, String> headers = null;
        if (clonedHeaders != null) {
            headers = new HashMap<String, String>(clonedHeaders);
        } else {
            headers = new HashMap<String, String>();
        }

        headers.put("Content-Range", buildContentRange(request, piece));
        headers.put("fileName", request.getRemoteName());
        headers.put("pieceLength", Long.toString(piece.getLength()));
        headers.put("pieceLast", Boolean.toString(piece.isLast()));
        // A per-piece CRC lets the server check each piece on its own. The last piece also carries
        // the whole-file CRC and the compress flag, so the server can verify the assembled file.
        headers.put("pieceCRC", CommonUtils.computeCrc32(buffer));
        if (piece.isLast()) {
            headers.put("crc32", CommonUtils.getFileCrc32(request.getFile().getPath()));
            headers.put("zip", request.getPhoto().getCompress() ? "1" : "0");
        }
        return headers;
    }

    /**
     * Build Content-Range header value according to request and piece
     */
    private String buildContentRange(FileUploadRequest request, Piece piece) {
        StringBuilder sb = new StringBuilder();
        // For a piece with start 0 and end 1023 of a 5000-byte file, the value is "bytes
        // 0-1023/5000". The end value is used exactly as Piece returns it.
        sb.append("bytes ").append(piece.getStart()).append("-").append(piece.getEnd())
                .append("/").append(request.getFile().length());
        NeoLog.debug("FileUploadDispatcher", "ContentRangeValue: " + sb.toString());
        return sb.toString();
    }

    private boolean queryServerProgress(FileUploadRequest request) {
        boolean sucessful = false;
        // Only rc values 0, 1 and 2 reach a query, because 3 breaks at once. The sleeps before
        // them are 0 s, 1 s and 2 s, and an interrupted sleep is printed and ignored.
        for (int rc = 0; rc <= 3; rc++) {
            if (rc == 3) {
                break;
            }
            try {
                Thread.sleep(rc * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // getHeaders() must not be null on this path, because the token is read straight from
            // it. buildPieceHeaders, by contrast, tolerates a null map.
            String jsonStr = RequestManager.INSTANCE.enquireFileUploadProgressSync(request
                    .getHeaders().get("token"), request.getRemoteName());
            // Only an empty response is retried. Any non-empty response ends the loop as a
            // success, even when the parser reports an error.
            if (TextUtils.isEmpty(jsonStr)) {
                NeoLog.debug("FileUploadDispatcher", "QueryProgress Error: response is empty");
                continue;
            }

            FileSizeParser fsp = new FileSizeParser();
            fsp.onRawResponse(jsonStr);
            if (fsp.getErrorCode() == 1) {
                // Error code 1 means the parsed result is the number of bytes the server holds,
                // and the request resumes from exactly there.
                request.resumeFrom((Long) fsp.getParsedResult());
                NeoLog.debug("FileUploadDispatcher", "QueryProgress Info: " + fsp.getParsedResult());
            } else {
                // Message 100022 means the server already has the complete file, so the offset
                // jumps to the file length and the state becomes 1. This is what
                // waitForUploadComplete watches for.
                if ("100022".equals(fsp.getMessage())) {
                    // 完成
                    request.resumeFrom(request.getFile().length());

                    // 服务器有文件的情况，可以直接设置为已上传完成
                    request.setState(1);
                    NeoLog.debug("FileUploadDispatcher", "QueryProgress Info: " + fsp.getErrorCode());
                } else {
                    // Any other parsed error restarts the upload from byte 0 instead of failing
                    // the task.
                    request.resumeFrom(0);
                    // set sent size as 0 if can not get sent size from server
                    // so this piece can be sent again from 0
                    NeoLog.debug("FileUploadDispatcher", "QueryProgress Error: " + fsp.getErrorCode()
                            + " set sent size to 0");
                }
            }
            sucessful = true;
            break;
        }
        return sucessful;
    }

    /**
     * The stream is wrapped with a timeout listener. When it fires, the request is cancelled
     * first, then error 25001 is reported and the stream closed, so dispatchRangeMode's
     * !isCancelled checks skip a second error report.
     */
    private TimeoutOutputStream openOutputStream(final FileUploadRequest request,
            HttpURLConnection conn) throws RequestException {
        TimeoutOutputStream os = null;
        try {
            os = new TimeoutOutputStream(conn.getOutputStream(),
                    new TimeoutOutputStream.TimeoutListener() {
                        @Override
                        public void onTimeout(OutputStream stream) {
                            LogUtil2.logFeedError("FileUploadDispatcher handleRangeModeRequest onTimeout:" + request.getFileKey());
                            request.cancel();
                            request.getListener().onError(request,
                                    new RequestException("25001"));
                            reportError(request, "RangeModeRequest Timeout", "25001");

                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (IOException e) {
            // Failure to obtain the output stream is reported as 25002, the same code used for
            // response I/O errors.
            throw new RequestException("getOutStream ioException=" + e.getMessage(), "25002");
        }

        return os;
    }

    private void writePieceHeader(TimeoutOutputStream os) throws IOException {
        // Write boundary
        String pieceBoundary = getPieceBoundary();
        // Writes "--" + boundary + CRLF + CRLF, which opens a part that has no headers of its own.
        os.write(pieceBoundary.getBytes());
    }

    /**
     * Upload whole file at one time.
     */
    private void uploadWholeFile(final FileUploadRequest request) {
        LogUtil2.logFeedError("handleCommonRequest,filePath=" + request.getFile().getPath());
        // send HTTP POST request
        HttpURLConnection conn = null;
        TimeoutOutputStream os = null;
        InputStream is = null;
        try {
            conn = createConnection(request);
            // The whole-file CRC is sent as an HTTP header because this path has no per-piece
            // headers.
            conn.addRequestProperty("crc32", CommonUtils.getFileCrc32(request.getFile().getPath()));
            os = openOutputStream(request, conn);
            // The body has two parts: a text part named file_name that carries the remote name,
            // then a binary part named file_data with filename blob that holds the raw file bytes.
            os.write(getFileNameHeader(request).getBytes());
            os.write(getFileDataHeader().getBytes());

            File uploadFile = request.getFile();
            is = new FileInputStream(uploadFile);
            // The file is streamed in 16 KB chunks, and progress is reported as the running total
            // of bytes written after each chunk.
            byte[] buffer = new byte[16384];
            int read;
            long sendSize = 0;
            boolean canceled = false;
            while ((read = is.read(buffer)) != -1) {
                // Cancellation is checked between chunks. It returns before the closing boundary
                // and never reads a response; the finally block still closes the stream and
                // disconnects.
                if (request.isCancelled()) {
                    canceled = true;
                    break;
                }
                os.write(buffer, 0, read);
                sendSize += read;
                if(request.getListener() != null) {
                    request.getListener().onProgress(request, sendSize);
                }
            }

            if (canceled) {
                return;
            }

            is.close();
            os.write(lineBreak.getBytes());
            os.write((twoDashes + boundary + twoDashes + lineBreak).getBytes());
            os.flush();

            // processResponse either returns true or throws, so any non-success outcome arrives in
            // the RequestException catch below.
            if (processResponse(conn)) {
                request.getListener().onSuccess(request);
            }
        } catch (IOException e) {
            // Local I/O errors, from reading the file or writing the body, are reported as 25008
            // with the cause attached.
            request.getListener().onError(request, new RequestException("25008", e));
            reportError(request, e.getMessage(), "25008");
        } catch (RequestException e) {
            request.getListener().onError(request, e);
            reportError(request, e.getMessage(), e.getStateCode());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean processResponse(HttpURLConnection conn) throws RequestException {
        long starttime = System.currentTimeMillis();
        try {
            // The RequestException and DisorderException thrown inside this try propagate
            // unchanged, because the catches below only match I/O exceptions.
            int code = conn.getResponseCode();
            NeoLog.debug("FileUploadDispatcher", "Response Info: Time "
                    + (System.currentTimeMillis() - starttime));
            // Any HTTP status other than 200 fails, and the HTTP status code becomes the
            // exception's state code.
            if (HttpURLConnection.HTTP_OK != code) {
                NeoLog.debug("FileUploadDispatcher", "Response Error: ResponseCode " + code);
                throw new RequestException("processResponse getResponseCode:" + code,
                        String.valueOf(code));
            }
            // 根据响应获取服务器返回的信息
            String response = readResponseBody(conn);
            JsonBaseParser parser = new JsonBaseParser();
            parser.onRawResponse(response);
            String error_code = parser.getMessage();
            // The body itself has to confirm success, either through message "200" or through
            // parser error code 1. A 200 status alone is not enough.
            if ("200".equals(error_code) || parser.getErrorCode() == 1) {
                NeoLog.debug("FileUploadDispatcher", "Response Info: Result " + response);
                return true;
            } else if ("100003".equals(error_code)) {
                // 服务器与客户端的偏移量不一致
                NeoLog.debug("FileUploadDispatcher", "Response Error: ErrorCode " + error_code);
                // Code 100003 means the server expects a different offset. It is raised as
                // DisorderException so that dispatchRangeMode re-syncs instead of resending the
                // same range.
                throw new DisorderException();
            } else {
                if (TextUtils.isEmpty(error_code)) {
                    // If the body carries no message, the generic code 25011 is used instead.
                    error_code = "25011";
                }
                NeoLog.debug("FileUploadDispatcher", "Response Error: ErrorCode " + error_code);
                throw new RequestException("processResponse:" + response, error_code);
            }
        } catch (SocketTimeoutException e) {
            long endtime = System.currentTimeMillis();
            NeoLog.debug("FileUploadDispatcher", "Response Error: SocketTimeoutException "
                    + e.getMessage() + "," + ((endtime - starttime) / 1000) + "s");
            // The error stream is drained before the exception is thrown. A read timeout becomes
            // ReadTimeOutException, which dispatchRangeMode handles with a progress query, and
            // other I/O errors become 25002.
            processErrorStream(conn);
            throw new ReadTimeOutException("Response Error: SocketTimeoutException "
                    + e.getMessage());
        } catch (IOException e) {
            long endtime = System.currentTimeMillis();
            NeoLog.debug("FileUploadDispatcher", "Response Error: IOException " + e.getMessage()
                    + "," + ((endtime - starttime) / 1000) + "s");
            processErrorStream(conn);
            throw new RequestException("processResponse " + e.getMessage(), "25002");
        }
    }

    // 读完并关闭连接的错误流
    private void processErrorStream(HttpURLConnection conn) {
        InputStream in = conn.getErrorStream();
        byte[] buffer = new byte[512];
        try {
            // The contents are discarded. The stream is read to its end only so that it can be
            // closed; getErrorStream may return null, and then nothing is read.
            while (in != null && in.read(buffer) > 0) {
                // do nothing, just read the error stream
                NeoLog.debug("FileUploadDispatcher", "ProcessErrorStream Info: ignore error stream");
            }
        } catch (IOException e) {
            NeoLog.debug("FileUploadDispatcher", "ProcessErrorStream Error: can not read error stream: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    NeoLog.debug("FileUploadDispatcher", "ProcessErrorStream Error: can not close error stream: " + e.getMessage());
                }
            }
        }
    }

    private String readResponseBody(HttpURLConnection conn) throws IOException {
        String body = "";
        int defaultSize = 4096;
        InputStream in = conn.getInputStream();
        if (in == null) {
            body = "";
        } else {
            // Initial capacity comes from Content-Length. An unknown length, reported as a
            // negative value, falls back to 4096 chars; the buffer grows as needed either way.
            if (conn.getContentLength() > Integer.MAX_VALUE) {
                LogUtil2.logFeedError("FileUploadDispatcher HTTP response too large to be buffered in memory");
                throw new IllegalArgumentException("HTTP response too large to be buffered in memory");
            }
            int size = conn.getContentLength();
            if (size < 0) {
                size = defaultSize;
            }

            // The body is always decoded as UTF-8, whatever charset the response declares.
            Reader reader = new InputStreamReader(in, "UTF-8");

            CharArrayBuffer buffer = new CharArrayBuffer(size);
            try {
                char[] tmp = new char[4096];
                int l;
                while ((l = reader.read(tmp)) != -1) {
                    buffer.append(tmp, 0, l);
                }
            } finally {
                reader.close();
            }
            body = buffer.toString();
        }

        return body;
    }

    private HttpURLConnection createConnection(FileUploadRequest request) throws RequestException {
        HttpURLConnection conn = null;
        try {
            // open a URL connection
            URL url = new URL(request.getFilePath());
            // Open a HTTP connection to the URL
            conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
            // The whole-file path uses 20 s for both connect and read timeouts, because one
            // response covers the entire upload.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", multipartType + ";boundary=" + boundary);
            // Build.VERSION.SDK is the deprecated string form of the API level. The Connection
            // header is added only above HONEYCOMB_MR2 and only when a non-empty value was set
            // through setConnectionHeader.
            if (Build.VERSION.SDK != null
                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2
                    && !TextUtils.isEmpty(connectionHeader)) {
                conn.setRequestProperty("Connection", connectionHeader);
            }

            // 将请求的自定义Header加入连接
            Map<String, String> headers = request.getHeaders();
            // Custom headers are set last, so they replace the defaults set above. Unlike in
            // createBlockConnection, connect() is not called here; the connection opens when the
            // output stream is requested.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
        } catch (IOException e) {
            throw new RequestException("createHttpConnection " + e.getMessage(), "25002");
        }

        return conn;
    }

    /**
     * Sleep for the given milliseconds.
     * 
     * @param milliSeconds
     */
    private void sleepBeforeRetry(long milliSeconds) {
        try {
            // The InterruptedException is logged and swallowed, which clears the interrupt status.
            // From then on only stopRequested lets isStopRequested see a stop.
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            NeoLog.debug("FileUploadDispatcher", "sleepBeforeRetry is Interrupted : "
                    + e.getMessage());
        }
    }

    private String getPieceBoundary() {
        // Produces "--" + boundary followed by two CRLFs, so the piece bytes start right after an
        // empty header block.
        return twoDashes + boundary + lineBreak + lineBreak;
    }

    private String getFileNameHeader(FileUploadRequest request) {
        // Builds the text part named file_name, declared as UTF-8 8-bit text, whose value is the
        // remote name followed by CRLF.
        String header = twoDashes + boundary + lineBreak
                + "Content-Disposition: form-data; name=\"" + "file_name" + "\"" + lineBreak;
        header += "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
                + request.getRemoteName() + "\r\n";

        return header;
    }

    private String getFileDataHeader() {
        // Opens the binary part named file_data with filename blob. The file bytes follow directly
        // after the blank line.
        return twoDashes + boundary + lineBreak + "Content-Disposition: form-data; name=\""
                + "file_data" + "\"; filename=\"" + "blob" + "\"" + lineBreak
                + "Content-Type: application/octet-stream; charset=UTF-8" + lineBreak + lineBreak;
    }

    private void reportError(FileUploadRequest request, String errMsg, String errCode) {
        // Only sends a log when a JSON string was built.
        String jsonStr = buildErrorMessage(request, errMsg, errCode);
        if (null != jsonStr) {
            FeedUploadHelper.sendFailedPhotoLog(jsonStr);
        }

    }

    private String buildErrorMessage(FileUploadRequest request, String errMsg, String errCode) {
        // Each key is accumulated once on a fresh object, so every field ends up with a single
        // value. A null request gives an empty object.
        JSONObject json = new JSONObject();
        if (null != request) {
            try {
                Photo photo = request.getPhoto();
                json.accumulate("userId", AccountPrefs.getAppUid(XApplication.getContext()));
                json.accumulate("fileUUID", photo.getPhotoId());
                json.accumulate("type", Integer.toString(photo.getType()));
                json.accumulate("path", photo.getUrl());
                json.accumulate("state", photo.getState().name());
                json.accumulate("sentSize", photo.getSendedSize());
                json.accumulate("totalSize", photo.getTotalSize());
                // Includes the leading bytes of the local file, as read by FileUtil, with the
                // photo's size and state details in the failure log.
                json.accumulate("fileHeader", FileUtil.readFileHeader(photo.getUrl()));
                if (photo.getCompress()) {
                    json.accumulate("compressPath", photo.getCompressLocalPath());
                }
                if (null != errCode) {
                    json.accumulate("errorCode", errCode);
                }

                if (null != errMsg) {
                    json.accumulate("errorMsg", errMsg);
                }
            } catch (JSONException e) {
                // A JSONException is logged, and the fields added before it are kept, so the log
                // may be partial.
                LogUtil2.logErrorTag("FileUploadDispatcher", "Build error message failed: " + e.getMessage());
            }
        }
        return JSONObjectInstrumentation.toString(json);
    }
}
