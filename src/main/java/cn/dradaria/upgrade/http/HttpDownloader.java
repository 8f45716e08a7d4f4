/*
 * Downloads a file over HTTP on an AsyncTask worker thread and reports start, progress, success
 * and numbered errors through a DownloadCallback. If a ".temp" file is already present, the
 * download resumes from it with a Range header; when finished, the temp file is renamed.
 * HttpDownloader holds at most one DownloadTask, and starting a new download cancels the previous
 * one. Inside the task, doInBackground records the network type, then downloadWithRetry calls
 * downloadApk and repeats it after IO failures while connectivity allows. A JSON body carrying
 * code 2005 makes downloadApk return 3, which triggers retrySignKeyUseless to fetch fresh version
 * info and download once more.
 */
package cn.dradaria.upgrade.http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.InfoCollect;
import cn.dradaria.upgrade.util.Logger;

import com.welvilio.agent.android.instrumentation.HttpInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloader {

	/**
	 * The task most recently started. It is replaced on each startDownload and is the target of
	 * cancel and pause, so each instance drives one task at a time.
	 */
	private DownloadTask downloadTask;
	/**
	 * Used only by retrySignKeyUseless, which calls it synchronously on the worker thread.
	 */
	HttpRequestManager apkInfoClient = new HttpRequestManager();
	private Context context;
	
	public HttpDownloader(Context context) {
		this.context = context;
	}
	
	/**
	 * Call this method to cancel the current download request.
	 */
	public void cancelDownload() {
		// cancelDownload and pauseDownload both end in cancel(true), which may interrupt the
		// worker. The loops in downloadApk stop at their next isCancelled check, and onCancelled
		// then marks the request PAUSE and calls onFinish.
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
	}
	

	/**
	 * 开始下载请求的地址，该方法可以重复调用，每次调用时会取消上一次正在下载的任务， 即使两次的URL是一样的，如果想让两次下载可以同时执行，那么你可以选择新建一个
	 * HttpDownloader实例，再调用startDownload方法即可。
	 * @param request 下载请求体
	 * @param listener 下载请求监听
	 * @param packageName 包名
	 * @param signKey 签名key
	 */
	public void startDownload(DownloadRequest request, DownloadCallback listener, String packageName, String signKey){
		// The old task is cancelled before the field is overwritten, so it stops writing at its
		// next chunk and is no longer reachable through this instance.
		if (downloadTask != null) {
			downloadTask.cancelTask();
		}
		downloadTask = new DownloadTask(request, listener, packageName, signKey);
		// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of on the
		// serial default executor. The single Object argument is ignored by doInBackground.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object());
	}
	
	/**
	 * Call this method to pause the current download request.
	 */
	public void pauseDownload() {
		// Pausing leaves the partial ".temp" file on disk. A later startDownload with the same
		// directory and alias sends a Range request starting at that file's length.
		if (downloadTask != null) {
			downloadTask.cancelTask();
		}
	}
	
	@Instrumented
	private class DownloadTask extends AsyncTask<Object, Object, Object>{

		private DownloadRequest request;
		private DownloadCallback listener;
		/**
		 * packageName and signKey are only used when the server rejects the sign key and version
		 * info must be fetched again.
		 */
		private String packageName;
		private String signKey;
		
		/**
		 * 0 means mobile, 1 means Wi-Fi or Ethernet, and -1 means neither. The value is captured
		 * once per task and compared with current connectivity in downloadWithRetry to decide
		 * whether a retry is allowed.
		 */
		private int networkType = -1;
	    /**
	     * Recomputed on every retry iteration. When only mobile is up and networkType is -1, no
	     * branch assigns it, so it keeps its previous value, which starts as true.
	     */
	    private boolean canRetry = true;
	    /**
	     * A field, not a local, so it counts reconnects over the whole task, including the second
	     * download started by retrySignKeyUseless.
	     */
	    private int reconnectCount = 0;

	    public DownloadTask( DownloadRequest request,
	            DownloadCallback listener, String packageName, String signKey) {
	        this.request = request;
	        this.listener = listener;
	        this.packageName = packageName;
	        this.signKey = signKey;
	    }

	    public void cancelTask() {
	        cancel(true);
	    }

	    @Override
	    protected Object doInBackground(Object... params) {
	        String url = request.getUrl();
	        // Mobile is tested first, so a device reporting both mobile and Wi-Fi is recorded as
	        // 0.
	        if(CommonUtils.getInstance().isMobileConnected(context)) {
	             networkType = 0;
	        } else if (CommonUtils.getInstance().isWifiOrEthernetConnected(context)) {
	             networkType = 1;
	        } else {
	             networkType = -1;
	        }

	        int downloadRes = downloadWithRetry(url);
	        Logger.warn("HttpDownLoader", "downloader res:" + downloadRes);
	        // Only code 3, meaning the server answered with JSON code 2005, triggers the sign key
	        // refresh. Every other code ends the task here.
	        if(!isCancelled() && downloadRes == 3) {
	        	//SignKey失效，重新请求SignKey并再下载一次
	        	retrySignKeyUseless();
	        }
	        return null;
	    }

		/**
		 * 开始下载
		 */
		private int downloadApk(String url, boolean isDownErrorAfter) {

	        // Result codes are as follows. 0 means the body was streamed, or a JSON body had a
	        // code other than 2005. 1 means storage was insufficient, 2 that the body was not
	        // JSON, 3 that the code was 2005, and 4 no network or a malformed URL. 5 is any other
	        // HTTP status, 6 an IO failure, 7 cancellation, and 8 FileNotFoundException. Every
	        // caller in this class passes false for isDownErrorAfter.
	        int retCode = 0;
    		Logger.debug("HttpDownLoader", "wifiConnected:" + CommonUtils.getInstance().isWifiOrEthernetConnected(context));
    		Logger.debug("HttpDownLoader", "mobileConnected:" + CommonUtils.getInstance().isMobileConnected(context));
            // Connectivity is checked again on every call because it can drop between retries.
            // Code 4 is not retried by downloadWithRetry.
            if (!CommonUtils.getInstance().isMobileConnected(context) && !CommonUtils.getInstance().isWifiOrEthernetConnected(context)) {
                request.state = DownloadRequest.State.ERROR;
                Logger.warn("HttpDownLoader", "no available network, download cancel.");
                if (listener != null) {
                    listener.onError(1000);
                }
                return 4;
            }

            HttpURLConnection conn = null;
            try {
                // The path is the directory string concatenated directly with the alias, so the
                // directory path needs a trailing separator for the file to land inside it.
                File file = new File(request.getDirectoryPath() + request.getMirrorUrlAlias() + ".temp");
                long downloadedLength = 0;
                float downloadPercent = 0;
                // Starts at 0, so onProgress fires only when the integer percent changes to a new
                // value, never for an initial 0%.
                int lastPercent = 0;      //用于记录上一次的百分比
                boolean isBreakDown = false;
                
                // An existing temp file holds data from an earlier attempt, and its length becomes
                // the resume offset.
                if (file.exists()) {
                    downloadedLength = file.length();
                    isBreakDown = true;
                } else {
                    Logger.info("HttpDownLoader", "path:" + request.getDirectoryPath() + request.getMirrorUrlAlias() + ".temp");
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                }
                URL mUrl = new URL(url);
                conn = (HttpURLConnection) HttpInstrumentation.openConnection(mUrl.openConnection());
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                // A 15 s connect timeout and a 5 s read timeout. A stalled read throws an
                // IOException, which becomes code 6 and therefore a retry.
                conn.setConnectTimeout(15 * 1000);
                conn.setReadTimeout(5 * 1000);
                if (isBreakDown) {
                    // Asks for everything from the offset onward. For example, a 300000-byte temp
                    // file sends "bytes=300000-". HTTP header names are case-insensitive.
                    conn.setRequestProperty("RANGE", "bytes=" + downloadedLength + "-");
                }
                long tempFileLen;

                RandomAccessFile raf;
                InputStream is;
                if(isBreakDown) {
                	//判断如果是断点续传
                	 if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && "application/ausp".equals(conn.getHeaderField("Content-Type"))) {
                         // Resuming requires a 206 response with the expected content type. The
                         // reported length then covers only the remaining bytes, and it is -1 when
                         // the server sends none.
                         tempFileLen = conn.getContentLength();
                         long downloadedBytes = request.getDownloadedBytes();
                         if(downloadedBytes <= 0) {
                        	 downloadedBytes = 0;
                         }
                         // The storage check is given the request's downloaded byte count, clamped
                         // to at least 0, not the response length.
                         boolean storageEnough = CommonUtils.getInstance().isStorageEnough(downloadedBytes);
                         if (!storageEnough) {
                        	 Logger.warn("HttpDownLoader", "break continue down space not enough");
                        	 conn.disconnect();
                             request.state = DownloadRequest.State.ERROR;
                             if(listener != null && !isCancelled()) {
                                 listener.onError(1007);
                             }
                             return 1;
                         }
                         // Converts the remaining length into the full size so percentages count
                         // the bytes already on disk. For example, 300000 on disk plus 700000
                         // remaining gives 1000000, so progress starts near 30.
                         tempFileLen = tempFileLen + downloadedLength;
                         //开始下载，通知listener
                         if (listener != null && request.state != DownloadRequest.State.RUNNING && !isDownErrorAfter) {
                             listener.onStart();
                         }
                         if (listener != null && request.state != DownloadRequest.State.RUNNING && isDownErrorAfter) {
                             listener.onCancel();
                         }
                         request.state = DownloadRequest.State.RUNNING;
                         raf = new RandomAccessFile(file, "rw");
                         // Writing begins at the end of the existing data, appending the requested
                         // range.
                         raf.seek(downloadedLength);
                         is = conn.getInputStream();
                         // A 4 KB buffer; the fresh-download path below uses 40 KB.
                         byte[] b = new byte[1024 * 4];
                         int len;
                         while ((len = is.read(b)) != -1) {
                             // The chunk just read is dropped on cancellation, and everything
                             // written so far stays in the temp file for a later resume.
                             if(isCancelled()) {
                                 break;
                             }
                             raf.write(b, 0, len);
                             downloadedLength += len;
                             if (listener != null) {
                                 // For example, 512000 of 1000000 bytes gives 0.512, which
                                 // truncates to 51.
                                 downloadPercent = downloadedLength/(float)tempFileLen;
                                 //转化为百分比
                                 int percent = (int)(downloadPercent * 100);
                                 if(lastPercent != percent) {
                                     listener.onProgress(percent);
                                     lastPercent = percent;
                                 }
                             }
                         }
                         raf.close();
                         is.close();
                         // On cancellation the file keeps its ".temp" name, so the next attempt
                         // resumes from it.
                         if (!isCancelled()) {
                             request.state = DownloadRequest.State.COMPLETE;
                             String absolutePath;
                             // Resumable requests are saved as "<alias>.patch" and others as the
                             // bare alias. The listener is given that target path.
                             if(request.isResumable()) {
                                 absolutePath = request.getDirectoryPath() + request.getMirrorUrlAlias() + ".patch";
                                 file.renameTo(new File(absolutePath));
                             } else {
                                 absolutePath = request.getDirectoryPath() + request.getMirrorUrlAlias();
                                 file.renameTo(new File(absolutePath));
                             }
                             if(listener != null) {
                                 listener.onSuccess(absolutePath);
                             }
                         } 
                         
                     
                     } else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {//从信息中和body中判断是否需要再次请求,默认为下载被劫持
                         // A 200 response on a resume request without the expected content type is
                         // read as text and parsed as JSON. Only code 2005 changes the result, to
                         // 3. Any other code leaves retCode at 0 with no listener call.
                         InputStream jsonInStream = conn.getInputStream();
                         BufferedInputStream bis = new BufferedInputStream(jsonInStream);
                         StringBuilder result = new StringBuilder();
                         BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                         String line;
                         while ((line = br.readLine()) != null) {
                             // Cancellation stops reading, but the partial text still reaches the
                             // JSON parser.
                             if(isCancelled()) {
                                 break;
                             }
                             result.append(line).append("\n");
                         }
                         String jsonResult = result.toString();
                         jsonInStream.close();
                         try {
                             JSONObject jsonObject = new JSONObject(jsonResult);
                             int errorCode = jsonObject.getInt("code");
                             if(errorCode == 2005) {
                                 Logger.warn("HttpDownLoader", "patch down sign key usless");
                                 retCode = 3;
                             }
                         } catch (JSONException e) {
                             // A body that is not JSON yields code 2 and error 1000, and it is not
                             // retried.
                             e.printStackTrace();
                             request.state = DownloadRequest.State.ERROR;
                             Logger.warn("HttpDownLoader", "download JSONException ERROR_DNS_HIJACK_DOUBT");
                             retCode = 2;
                             if(listener != null && !isCancelled()) {
                                 listener.onError(1000);
                             }
                         }
                     } else {
                         // Any other status, such as 416 when the temp file already holds
                         // everything, yields code 5 and error 1004.
                         Logger.warn("HttpDownLoader", "HTTP_RESPONSE_CODE_ERROR:" + conn.getResponseCode());
                         request.state = DownloadRequest.State.ERROR;
                         retCode = 5;
                         if(listener != null && !isCancelled()) {
                             listener.onError(1004);
                         }
                     }
                } else {
                	//如果不是断点测续传
                    //从信息中和body中判断是否需要再次请求,默认为下载被劫持
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && "application/ausp".equals(conn.getHeaderField("Content-Type"))) {
                        // A fresh download requires 200 with the expected content type.
                        // downloadedLength is still 0 here, so the addition below leaves the full
                        // body length unchanged.
                        tempFileLen = conn.getContentLength();
                        long downloadedBytes = request.getDownloadedBytes();
                        if(downloadedBytes < 0) {
                        	downloadedBytes = 0;
                        }
                        boolean storageEnough = CommonUtils.getInstance().isStorageEnough(downloadedBytes);
                        if (!storageEnough) {
                        	Logger.warn("HttpDownLoader", "down complete apk space not enough");
                        	conn.disconnect();
                            request.state = DownloadRequest.State.ERROR;
                            if(listener != null) {
                                listener.onError(1007);
                            }
                            return 1;
                        }

                        tempFileLen = tempFileLen + downloadedLength;
                        //开始下载，通知listener
                        if (listener != null && request.state != DownloadRequest.State.RUNNING && !isDownErrorAfter) {
                            listener.onStart();
                        }
                        if (listener != null && request.state != DownloadRequest.State.RUNNING && isDownErrorAfter) {
                            listener.onCancel();
                        }
                        request.state = DownloadRequest.State.RUNNING;
                        // No seek is needed because the temp file did not exist, so writing starts
                        // at offset 0.
                        raf = new RandomAccessFile(file, "rw");

                        is = conn.getInputStream();
                        // A 40 KB buffer.
                        byte[] b = new byte[1024 * 4 * 10];
                        int len;
                        while ((len = is.read(b)) != -1) {
                            if(isCancelled()) {
                                break;
                            }
                            raf.write(b, 0, len);
                            downloadedLength += len;
                            if (listener != null && !isCancelled()) {
                                downloadPercent = downloadedLength/(float)tempFileLen;
                                //转化为百分比
                                int percent = (int)(downloadPercent * 100);
                                if(lastPercent != percent) {
                                    listener.onProgress(percent);
                                    lastPercent = percent;
                                }
                            }
                        }
                        raf.close();
                        is.close();
                        if (!isCancelled()) {
                            request.state = DownloadRequest.State.COMPLETE;
                            String absolutePath;
                            if(request.isResumable()) {
                                absolutePath = request.getDirectoryPath() + request.getMirrorUrlAlias() + ".patch";
                                file.renameTo(new File(absolutePath));
                            } else {
                                absolutePath = request.getDirectoryPath() + request.getMirrorUrlAlias();
                                file.renameTo(new File(absolutePath));
                            }
                            if(listener != null) {
                                listener.onSuccess(absolutePath);
                            }
                        } 
                    } else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Same JSON handling as the resume path, except that this read loop does
                        // not check cancellation.
                        InputStream jsonInStream = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(jsonInStream);
                        StringBuilder result = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                        String line;
                        while ((line = br.readLine()) != null) {
                            result.append(line).append("\n");
                        }
                        String jsonResult = result.toString();
                        jsonInStream.close();
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResult);
                            int errorCode = jsonObject.getInt("code");
                            if(errorCode == 2005) {
                                Logger.warn("HttpDownLoader", "sign key usless");
                                retCode = 3;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            request.state = DownloadRequest.State.ERROR;
                            Logger.warn("HttpDownLoader", "ERROR_DNSHIJACK_DOUBT");
                            retCode = 2;
                            if(listener != null && !isCancelled()) {
                                listener.onError(1000);
                            }
                        }
                    } else {
                        Logger.warn("HttpDownLoader", "Complete Down HTTP_RESPONSE_CODE_ERROR:" + conn.getResponseCode());
                        request.state = DownloadRequest.State.ERROR;
                        retCode = 5;
                        if(listener != null && !isCancelled()) {
                            listener.onError(1004);
                        }
                    }
                }
            } catch (MalformedURLException e) {
            	// Code 4 is not retried, because downloadWithRetry loops only on 6.
            	Logger.info("HttpDownLoader", "MalformedURLException");
                e.printStackTrace();
                request.state = DownloadRequest.State.ERROR;
                retCode = 4;
                if (listener != null && !isCancelled()) {
                    listener.onError(1000);
                }
            } catch (FileNotFoundException e) {
            	// Caught ahead of IOException because it is a subclass. It can come from
            	// RandomAccessFile failing to open the temp file, and it yields code 8 with no
            	// retry.
            	Logger.info("HttpDownLoader", "FileNotFoundException");
                request.state = DownloadRequest.State.ERROR;
                retCode = 8;
                if (listener != null && !isCancelled()) {
            	    listener.onError(1008);
                }
            } catch (IOException e) {
                // Timeouts and dropped connections land here. State and listener are left
                // untouched so a retry continues silently; code 7 is used instead if the task was
                // cancelled.
                e.printStackTrace();
                Logger.warn("HttpDownLoader", "download apk io exception");
                retCode = isCancelled() ? 7 : 6;
            } finally {
                // Runs on every path. The storage-failure branches have already disconnected, so
                // this call repeats for them.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Cancellation overrides any earlier code, so callers always see 7 once the task is
            // cancelled.
            if(isCancelled()) {
                retCode = 7;
            }
            Logger.debug("HttpDownLoader", "doapkDownLoad return:" + retCode);
	        return retCode;

	    }

	    // 签名key失效时，重新请求签名key并重新下载
	    private void retrySignKeyUseless() {
	    	// Runs on the worker thread and blocks on fetchVersionSync. It reports 2005 for a null
	    	// result, a non-zero code, a changed alias or a second rejection, and 2004 when no new
	    	// version is offered.
	    	Logger.debug("HttpDownLoader", " TryDown SignKey Useless---");
	        PostApkInfo apkInfo = InfoCollect.getPostApkInfo(context);
	        HttpRequestManager.VersionResult versionInfo = apkInfoClient.fetchVersionSync(apkInfo, packageName,
	               signKey);
	        // Checked after the blocking fetch, because the task may have been cancelled while it
	        // waited.
	        if(isCancelled()) {
	        	return;
	        }
	        if (versionInfo == null) {
	        	Logger.warn("HttpDownLoader", " SignKey Useless PostApkInfo NULL");
	            request.state = DownloadRequest.State.ERROR;
	            if(listener != null && !isCancelled()) {
	                listener.onError(2005);
	            }
	            return;
	        }
	        if (!versionInfo.data.getHasNewVersion()) {
	            request.state = DownloadRequest.State.ERROR;
	            if(listener != null && !isCancelled()) {
	                listener.onError(2004);
	            }
	            return;
	        }

	        if (versionInfo.code == 0) {
	            VersionData versionData = versionInfo.data;
	            // This local shadows the field; this.request is the task's own request that was
	            // being downloaded.
	            DownloadRequest request = new DownloadRequest();
	            request.setUrl(versionData.getDownloadUrl());
	            // A non-empty extra-info value becomes the referer and marks the request
	            // resumable.
	            if(versionData.getExtraInfo() != null && !TextUtils.isEmpty(versionData.getExtraInfo())) {
	                request.setReferer(versionData.getExtraInfo());
	                request.setResumable(true);
	            } else {
	                request.setResumable(false);
	            }
	            request.setMirrorUrl(versionData.getPatchUrl());
	            request.setFileName(versionData.getVersionCode());
	            request.setChecksum(versionData.getPatchMd5());
	            request.setVersion(this.request.getVersion());
	            // The refreshed patch must map to the same alias as the file on disk. Only then
	            // are URL, referer and resumable flag copied into the task's request, so the
	            // existing temp file resumes under the new URL.
	            if(request.getMirrorUrlAlias().equalsIgnoreCase(this.request.getMirrorUrlAlias())) {
	                this.request.setResumable(request.isResumable());
	                this.request.setReferer(request.getReferer());
	                this.request.setUrl(request.getUrl());
	            }else {
	                this.request.state = DownloadRequest.State.ERROR;
	                if(listener != null && !isCancelled()) {
	                    listener.onError(2005);
	                }
	                return;
	            }

	            if(isCancelled()) {
	            	return;
	            }

	            // The second attempt also goes through the retry loop. A second code 3 is reported
	            // as 2005 instead of starting another refresh, so the refresh happens at most once
	            // per task.
	            int patchDownRetCode = downloadWithRetry(this.request.getUrl());
	            if(patchDownRetCode == 3) {
	                this.request.state = DownloadRequest.State.ERROR;
	                if(listener != null && !isCancelled()) {
	                    listener.onError(2005);
	                }
	            }
	        }else {
	            Logger.warn("HttpDownLoader", "info errorCode!=0");
	            request.state = DownloadRequest.State.ERROR;
	            if(listener != null && !isCancelled()) {
	                listener.onError(2005);
	            }
	        }
	    }

	 // 判断异常是否可进行重试下载
	    private int downloadWithRetry(String url){
	
			// Returns 7 when cancelled and 4 when the network is gone or retries are spent;
			// otherwise it returns downloadApk's result. Only code 6 is retried.
			if (isCancelled()) {
				return 7;
			}
	
			int downloadRetCode = downloadApk(url, false);
	
			while (downloadRetCode == 6) {
				if (isCancelled()) {
					return 7;
				}
				try {
					Logger.warn("HttpDownLoader", "wait network change!!!");
					// Waits 3.5 s for the network to settle. cancel(true) interrupts the sleep,
					// and the catch then returns 7.
					Thread.sleep(3500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					if(isCancelled()) {
						return 7;
					}
				}
	
				boolean isMobile = CommonUtils.getInstance().isMobileConnected(context);
				boolean isWifi = CommonUtils.getInstance().isWifiOrEthernetConnected(context);
				Logger.warn("HttpDownLoader", "handle IoException:" + "isWifi:" + isWifi + ":" + "isMobile" + isMobile);
	
				// No network means no retry, and Wi-Fi always allows one. With mobile only, a
				// retry is allowed if the task started on mobile and refused if it started on
				// Wi-Fi or Ethernet.
				if(!isWifi && !isMobile) {
					canRetry = false;
				} else if(isWifi) {
					canRetry = true;
				} else {
					if(networkType == 0 && isMobile) {
						canRetry = true;
					} else if(networkType == 1 && isMobile) {
						canRetry = false;
					}
				}
	
				if (!canRetry) {
					request.state = DownloadRequest.State.ERROR;
					if(listener != null && !isCancelled()) {
						listener.onError(1000);
					}
					return 4;
				}
	
				// 如果可以重连，那么最多重连两次
				if (reconnectCount < 2) {
					reconnectCount++;
					Logger.warn("HttpDownLoader", "ReconnectTime---" + reconnectCount);
					if(!isCancelled()) {
						// Retries use request.getUrl() rather than the url argument. The two
						// match, because retrySignKeyUseless updates the request's URL before
						// calling this.
						downloadRetCode = downloadApk(request.getUrl(), false);
					} else {
						return 7;
					}
				} else {
					request.state = DownloadRequest.State.ERROR;
					if(listener != null && !isCancelled()) {
						listener.onError(1000);
					}
					return 4;
				}
	
			}
			return downloadRetCode;
		}
	
		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	        // Runs on the UI thread once a cancelled doInBackground returns. It sets PAUSE
	        // whatever state the download reached, and onFinish is called only on this
	        // cancellation path.
	        request.state = DownloadRequest.State.PAUSE;
	        if (listener != null) {
	            listener.onFinish();
	        }
	    }
	}

}
