/*
 * Turns socket, DNS and WebView timing data captured by a native network hook into NetResultBean
 * records for reporting. Static entry points feed DNS and socket events into the shared
 * NetHookHolder hook. collectNetResults drains that hook's session list: DNS failures become
 * results directly, and TCP sessions are paired request-to-response by buildTcpResults, then given
 * DNS timing, absolute URLs and WebView flags by completeResults. JavaScript-side data from the
 * WebView collector is appended after the socket results. startCollecting must run first, because
 * it creates the DNS cache and the WebView URL set that the later methods read and update.
 */
package com.welvilio.dns;

import android.os.SystemClock;

import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewPerformanceTiming;
import com.welvilio.agent.android.comm.data.WebviewResourceBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.welvilio.agent.android.util.AgentInitException;
import com.welvilio.agent.android.util.StringUtils;
import com.welvilio.agent.android.webview.WebViewCollector;
import com.welvilio.common.ProtocolUtils;
import com.welvilio.core.Agent;
import com.welvilio.core.AgentConfig;
import com.welvilio.core.BaseCollector;
import com.welvilio.http.HttpRequest;
import com.welvilio.http.HttpResponse;
import com.welvilio.http2.Http2Record;
import com.welvilio.info.NetworkUtils;
import com.welvilio.lifecycle.AppState;
import com.welvilio.lookup.DnsSession;
import com.welvilio.net.format.DnsEventData;
import com.welvilio.net.format.NetJniUtil;
import com.welvilio.net.format.SocketEventData;
import com.welvilio.network.NetSession;
import com.welvilio.network.NetState;
import com.welvilio.network.NetUtils;
import com.welvilio.record.NetRecord;
import com.welvilio.report.ErrorReporter;
import com.welvilio.tcp.TcpSession;
import com.welvilio.url.UrlRecorder;
import com.welvilio.websocket.WebSocketFrame;
import com.welvilio.websocket.WebSocketRecord;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetCollector
  extends BaseCollector
{
  /**
   * Set by verifyHook once the native check passes and cleared by stopCollecting. stopCollecting
   * runs the native teardown calls only when this was true on entry.
   */
  private boolean captureEnabled = false;
  /**
   * Replaced with a new instance each time verifyHook runs the native check.
   */
  private NetJniUtil jniUtil = new NetJniUtil(AgentConfig.getInstance().getContext());
  private String logTag = "BRSDK-NC";
  /**
   * Holds the shared hook. stopCollecting sets it to null, and startCollecting takes it from the
   * holder again.
   */
  private NetHook netHook = NetHookHolder.INSTANCE;
  /**
   * Maps a host name to its address as a long from NetUtils.ipToLong, filled by getIpAndPort.
   * getCnameArray asks the native layer for CNAMEs only for hosts present here. Created in
   * startCollecting and cleared in stopCollecting.
   */
  private Map<String, Long> dnsCache;
  /**
   * Becomes true when a URL arrives while webviewResourceNames already holds 50 entries. From then
   * on, plain-text WebView entries from the JavaScript side are no longer reported by the fill
   * methods.
   */
  private boolean webviewResourceSetFull = false;
  /**
   * URLs that completeResults classified as WebView traffic from socket-level capture. The fill
   * methods skip non-secure JavaScript-side entries already listed here, so a request reported
   * from socket capture is not reported again.
   */
  private Set<String> webviewResourceNames;

  public NetCollector(Agent agent)
  {
    super(agent);
  }

  /**
   * Runs under the collector's lock, so two callers cannot both start the hook. The native check
   * runs only while the collector is not started; on failure the agent is told, the hook is not
   * started, and isCollectorStarted stays false. On success the hook is started and the DNS cache
   * and WebView URL set are created fresh, before collectNetResults or the fill methods use them.
   * The value returned is false on every path, so the outcome shows through isCollectorStarted.
   */
  public final boolean startCollecting()
  {
    boolean hooked = true;
    if (AgentConfig.debugEnabled)
      log.info("Net started...isCollectorStarted == " + this.isCollectorStarted);
    synchronized (this)
    {
      if (!this.isCollectorStarted)
      {
        // verifyHook returns true at once when capture is already enabled; otherwise it runs the
        // native check.
        if (!verifyHook(2))
        {
          logSoVersion();
          ErrorReporter.getInstance().report("BRAgent initialize net hook exception!");
          StringUtils.printError("SDK启动失败\nso初始化异常");
          this.agent.onInitFailed();
          hooked = false;
        }
        else
        {
          logSoVersion();
        }
        // stopCollecting drops the hook reference, so a restart after a stop takes it from the
        // holder here.
        if (this.netHook == null)
          this.netHook = NetHookHolder.INSTANCE;
        if ((hooked) && (this.netHook != null))
        {
          this.netHook.start();
          this.isCollectorStarted = true;
          this.dnsCache = new TreeMap<>();
          this.webviewResourceNames = new HashSet<>();
        }
      }
      return false;
    }
  }

  /**
   * Turns capture off before stopping the hook, then empties the MIME type table, the WebView URL
   * set and the DNS cache. The native teardown and the clearing of buffered DNS and socket
   * messages run only if capture was on when the call began. Any caught exception is logged, the
   * collector is still marked stopped, and true is returned.
   */
  public final boolean stopCollecting()
  {
    if (AgentConfig.debugEnabled)
      log.info("Net stopped...");
    try
    {
      // Read before the flag is cleared on the next line, because afterwards captureEnabled no
      // longer tells whether native capture was active.
      boolean wasCapturing = this.captureEnabled;
      this.captureEnabled = false;
      if (this.netHook != null)
      {
        this.netHook.stop();
        // The reference is dropped here; a later start takes the hook from the holder again before
        // starting it.
        this.netHook = null;
      }
      MimeTypes.clear();
      if (this.webviewResourceNames != null)
        this.webviewResourceNames.clear();
      if (this.dnsCache != null)
        this.dnsCache.clear();
      if ((this.jniUtil != null) && (wasCapturing))
      {
        this.captureEnabled = false;
        this.jniUtil.A73B6E14A665E8A0757D352AB7D5CD06();
        if (AgentConfig.debugEnabled)
          log.info("disable capture, clear net data");
        this.jniUtil.clearDnsMsg();
        this.jniUtil.clearSocketMsg();
      }
    }
    catch (Exception e)
    {
      log.exception(this.logTag, e);
    }
    this.isCollectorStarted = false;
    return true;
  }

  public final boolean isCaptureEnabled()
  {
    return this.captureEnabled;
  }

  /**
   * Runs the native check only while capture is off: it builds a new NetJniUtil from the app
   * context and calls its check with the device info and 2. A non-zero result marks initialisation
   * failed and throws; the catch below logs it, so the method returns false. A zero result sets
   * captureEnabled and returns true. When capture is already on, no check runs and true is
   * returned. Throwables from the native layer are caught too, giving false.
   */
  private boolean verifyHook(int mode)
  {
    boolean verified = false;
    try
    {
      if (!this.captureEnabled)
      {
        this.jniUtil = new NetJniUtil(AgentConfig.getInstance().getContext());
        if (this.jniUtil.DB559E062E10D35448AC161EE6542097(this.agent.getDeviceInfo(), 2) != 0)
        {
          this.agent.onInitFailed();
          this.captureEnabled = false;
          AgentConfig.logger.warn("BRAgent 832 check unkown exception");
          throw new AgentInitException("BRAgent 832 check unkown exception");
        }
        this.captureEnabled = true;
      }
      verified = this.captureEnabled;
    }
    catch (Throwable e)
    {
      log.exception(this.logTag, e);
    }
    return verified;
  }

  /**
   * Logs the native library version only in debug mode. Any Throwable from getSoVersion is logged
   * rather than allowed to abort start-up.
   */
  private void logSoVersion()
  {
    try
    {
      if (AgentConfig.debugEnabled)
        log.info("so version " + this.jniUtil.getSoVersion());
    }
    catch (Throwable e)
    {
      log.error("Maybe old so?");
      log.exception(this.logTag, e);
    }
  }

  /**
   * Static entry point for DNS events that goes straight to the shared hook without consulting
   * this instance's started state. Nothing is recorded when networking is disabled in config or
   * data is null. While the app is in the background the event is flagged as such. Once the
   * background duration from AppState exceeds 1,800,000, the event is dropped and false returned.
   */
  public static boolean recordDnsEvent(DnsEventData data)
  {
    boolean recorded = false;
    if ((AgentConfig.getInstance().isNetEnabled()) && (data != null))
    {
      if (AppState.isBackground())
      {
        data.setBackground(true);
        if (AppState.getBackgroundDurationMs() > 1800000L)
          return recorded;
      }
      recorded = NetHookHolder.INSTANCE.recordDns(data);
    }
    return recorded;
  }

  /**
   * Applies the same filtering as recordDnsEvent to socket events: disabled config or null data
   * gives false, background events are flagged, and events after a background stretch over
   * 1,800,000 are dropped.
   */
  public static boolean recordSocketEvent(SocketEventData data)
  {
    boolean recorded = false;
    if ((AgentConfig.getInstance().isNetEnabled()) && (data != null))
    {
      if (AppState.isBackground())
      {
        data.setBackground(true);
        if (AppState.getBackgroundDurationMs() > 1800000L)
          return recorded;
      }
      recorded = NetHookHolder.INSTANCE.recordSocket(data);
    }
    return recorded;
  }

  /**
   * Static pass-throughs to the shared hook; they do not check whether a collector is started.
   */
  public static void pauseHook()
  {
    NetHookHolder.INSTANCE.pause();
  }

  public static void resumeHook()
  {
    NetHookHolder.INSTANCE.resume();
  }

  /**
   * Drains the hook's session list in one pass and returns the results to report. Sessions are
   * sorted into DNS errors (reported at once), usable DNS lookups (kept in a map to match against
   * TCP connections) and TCP sessions. Connected TCP sessions yield request results. Closed ones
   * with an error code are deferred and reported as socket errors, unless a reported session to
   * the same target started within one second. WebView collector data is appended, and handled
   * sessions are removed from the shared list under its lock.
   */
  public final List<NetResultBean> collectNetResults()
  {
    UrlRecorder.getInstance().prepare();
    // Taken once, so every age check on TCP error sessions in this pass uses the same reference
    // time.
    long nowUs = AgentConfig.currentTimeUs();
    List<NetResultBean> results = new ArrayList<>();
    List<NetSession> sessions = NetHookHolder.INSTANCE.getSessions();
    if ((sessions != null) && (!sessions.isEmpty()))
    {
      List<NetSession> removed = new ArrayList<>();
      List<TcpSession> tcpErrors = new ArrayList<>();
      List<TcpSession> reported = new ArrayList<>();
      // Keys have the form domain~startTimeUs, so repeated lookups of one domain stay separate
      // entries. Iteration order comes from DnsComparator, and findDnsSession returns the first
      // match in that order.
      Map<String, DnsSession> dnsSessions = new TreeMap<>(new DnsComparator(this));
      // The recorder's current WebView URL list; this pass replaces it with newWebviewUrls at the
      // end.
      List<String> webviewUrls = UrlRecorder.getInstance().getWebviewUrls();
      ArrayList<String> newWebviewUrls = new ArrayList<>();
      List<TcpSession> tcpSessions = new ArrayList<>();
      // Uptime in microseconds, compared with each DNS session's creation uptime to age it out.
      long uptimeUs = 1000L * SystemClock.uptimeMillis();
      // Sessions that are invalid, and TCP sessions (type 2) already finished, go straight to
      // removal without producing results.
      for (NetSession session : sessions)
      {
        boolean expired;
        if (session != null)
        {
          if (!session.isValid())
            expired = true;
          else if ((session.getType() == 2) && (((TcpSession)session).isFinished()))
            expired = true;
          else
            expired = false;
        }
        else
        {
          expired = false;
        }
        if (expired)
        {
          removed.add(session);
          continue;
        }
        // Type 1 is a DNS session.
        if (session.getType() == 1)
        {
          DnsSession dnsSession = (DnsSession)session;
          // A positive error code produces a failed-lookup result right away. Its URL comes from
          // UrlRecorder by domain and start time, and both DNS and connect times are set to the
          // lookup duration. Socket fields are zeroed because no connection exists. The session is
          // invalidated, which puts it on the removal list just below.
          if (dnsSession.getErrorCode() > 0)
          {
            NetResultBean bean;
            if ((dnsSession != null) && (dnsSession.getDomain() != null))
            {
              bean = new NetResultBean();
              String requestUrl = bean.mRequestUrl = UrlRecorder.getInstance().getDnsUrl(dnsSession.getDomain(), dnsSession.getStartTimeUs());
              bean.mDnsTimeUs = (int)dnsSession.getDnsTimeUs();
              bean.mConnectTimeUs = (int)dnsSession.getDnsTimeUs();
              bean.mErrorId = ProtocolUtils.getErrorId(dnsSession.getErrorCode(), 659);
              List<String> cnames = dnsSession.getCnames();
              // Takes the last element of the CNAME chain, or null when the chain is null or
              // empty.
              bean.mLastCName = (cnames != null) && (!cnames.isEmpty()) ? cnames.get(cnames.size() - 1) : null;
              bean.mCNameArray = cnames;
              bean.mIsWebview = false;
              bean.mProtocolType = ProtocolUtils.getHttpProtocol(requestUrl);
              // Uses the network state captured with the lookup when present, otherwise the
              // agent's current state.
              if (dnsSession.getNetState() != null)
              {
                NetStateInfoBean netState = new NetStateInfoBean();
                netState.mAccessMode = NetworkUtils.getAccessMode(dnsSession.getNetState().getAccessType());
                netState.mNetType = dnsSession.getNetState().getNetType();
                netState.mSignal = dnsSession.getNetState().getSignal();
                bean.mNetStateInfo = netState;
              }
              else
              {
                bean.mNetStateInfo = this.agent.getNetworkState().getInfo();
              }
              if (bean.mStartTimeUs == 0L)
                bean.mStartTimeUs = dnsSession.getStartTimeUs();
              bean.mEndTimeUs = dnsSession.getEndTimeUs();
              bean.mSubErrorId = dnsSession.getErrorCode();
              bean.mDeviceLocalDns = NetUtils.ipToLong(AgentConfig.getLocalDns());
              bean.mMemberId = NetworkUtils.getMemberId();
              bean.mKeyValue = NetworkUtils.getKeyValue();
              bean.mIsBackground = dnsSession.isBackground();
              bean.mSocketId = 0;
              bean.mLocalIp = 0L;
              bean.mLocalPort = 0;
              bean.mTargetIp = 0L;
              bean.mTargetPort = 0;
              dnsSession.setValid(false);
              if (AgentConfig.debugEnabled)
                log.info("NetResult {dns error, netId='" + bean.mSocketId + "' activityName='" + bean.mStartTimeUs + "' endTime='" + bean.mEndTimeUs + "' dns='" + bean.mDnsTimeUs + "' errId='" + bean.mErrorId + "' devState='' }");
            }
            else
            {
              bean = null;
            }
            if (bean != null)
            {
              results.add(bean);
              if (!dnsSession.isValid())
              {
                if (AgentConfig.debugEnabled)
                  log.warn("dns error and remove dns session domain:" + dnsSession.getDomain());
                removed.add(session);
              }
            }
            continue;
          }
          String domain = dnsSession.getDomain();
          long startTimeUs = dnsSession.getStartTimeUs();
          // Keeps for TCP matching only lookups with a positive duration, a non-blank domain and
          // at least one resolved IP.
          if ((dnsSession.getDnsTimeUs() > 0L) && (domain != null) && (domain.trim().length() > 0) && (dnsSession.getIps() != null) && (dnsSession.getIps().length > 0))
            dnsSessions.put(domain + "~" + startTimeUs, dnsSession);
          // Ages out a DNS session once 180,000,000 µs (three minutes) have passed beyond its
          // creation plus its lookup time. For example, a session created at uptime 300 s with a
          // 0.1 s lookup is removed once uptime reaches 480.1 s. It still stays in dnsSessions for
          // matching in this pass.
          if (uptimeUs - dnsSession.getCreateUptimeUs() - dnsSession.getDnsTimeUs() >= 180000000L)
          {
            if (AgentConfig.debugEnabled)
              log.warn("dns session keep alive for three minutes,remove dns session domain:" + dnsSession.getDomain());
            removed.add(dnsSession);
          }
          continue;
        }
        // Type 2 is TCP. These sessions are handled after the loop, so every DNS lookup is already
        // in dnsSessions when matching starts.
        if (session.getType() == 2)
          tcpSessions.add((TcpSession)session);
      }
      // Sessions that never connected are left in the list untouched. A closed session with an
      // error is set aside for the error pass below. A closed one without an error is reported,
      // invalidated and removed. An open one is reported for whatever exchanges buildTcpResults
      // can pair now, and kept for later passes.
      for (TcpSession tcpSession : tcpSessions)
      {
        if (tcpSession.isConnected())
        {
          if (tcpSession.isClosed())
          {
            if (tcpSession.getErrorCode() > 0)
            {
              tcpErrors.add(tcpSession);
              continue;
            }
            // completeResults fills DNS time, the full URL and the WebView flag on each bean. The
            // session goes into reported, which the error pass checks through containsSameTarget.
            List<NetResultBean> tcpResults = buildTcpResults(tcpSession);
            if ((tcpResults != null) && (tcpResults.size() > 0))
            {
              tcpSession.setReported(true);
              completeResults(tcpResults, dnsSessions, tcpSession, webviewUrls, newWebviewUrls);
              results.addAll(tcpResults);
              reported.add(tcpSession);
            }
            tcpSession.setValid(false);
            removed.add(tcpSession);
            continue;
          }
          List<NetResultBean> tcpResults = buildTcpResults(tcpSession);
          if ((tcpResults != null) && (tcpResults.size() > 0))
          {
            tcpSession.setReported(true);
            completeResults(tcpResults, dnsSessions, tcpSession, webviewUrls, newWebviewUrls);
            results.addAll(tcpResults);
            reported.add(tcpSession);
          }
        }
      }
      // The WebView collector's resources are read and then cleared from it. Page infos and XHR
      // data are appended after them.
      if (this.agent != null)
      {
        WebViewCollector collector = this.agent.getWebViewCollector();
        if (collector != null)
        {
          collector.fixNavigationStarts();
          List<WebviewResourceBean> resources = collector.getResources();
          collector.clearResources();
          fillWebviewResourceResults(resources, results);
          fillWebViewInfoResults(collector.getPageInfos(), results);
          List<XhrDataBean> xhrs = collector.getXhrData();
          if (AgentConfig.debugEnabled)
            log.info(new StringBuilder("fillup xhrs:").append(xhrs == null ? null : Integer.valueOf(xhrs.size())).toString());
          fillXhrResults(xhrs, results);
        }
      }
      // Error sessions are reported once they are valid and started more than 1,000,000 µs before
      // nowUs; younger ones stay for a later pass. A session whose target IP and port match a
      // reported session started within one second is dropped without a result. Each reported
      // error invalidates later same-target errors within one second via skipDuplicateErrors.
      // Those then fail the isValid check here, give no result, and are removed as invalid on a
      // later pass.
      for (int index = 0; index < tcpErrors.size(); index++)
      {
        if (AgentConfig.debugEnabled)
          log.info("tcpErrRecord : " + tcpErrors.toString());
        TcpSession tcpSession = tcpErrors.get(index);
        if ((tcpSession.isValid()) && (nowUs - tcpSession.getStartTimeUs() > 1000000L))
        {
          if (!containsSameTarget(tcpSession, reported))
          {
            NetResultBean bean;
            if (tcpSession == null)
            {
              bean = null;
            }
            else
            {
              String domain = null;
              List<String> cnames = new ArrayList<>();
              DnsSession dnsSession = findDnsSession(dnsSessions, tcpSession);
              int dnsTimeUs;
              if (dnsSession != null)
              {
                dnsTimeUs = (int)dnsSession.getDnsTimeUs();
                domain = dnsSession.getDomain();
                cnames = dnsSession.getCnames();
              }
              else
              {
                dnsTimeUs = 0;
              }
              if (AgentConfig.debugEnabled)
                log.info("getDnsTimeUsFromMap cnameArray:" + cnames);
              bean = buildSocketResult(tcpSession);
              bean.mDnsTimeUs = dnsTimeUs;
              bean.mLastCName = (cnames != null) && (!cnames.isEmpty()) ? cnames.get(cnames.size() - 1) : null;
              bean.mCNameArray = cnames;
              // The socket URL is looked up in UrlRecorder by domain (null when no DNS match),
              // target IP text, port and start time.
              String targetIp = NetHook.ipToString(bean.mTargetIp);
              bean.mRequestUrl = UrlRecorder.getInstance().getSocketUrl(domain, targetIp, bean.mTargetPort, bean.mStartTimeUs);
              bean.mIsWebview = false;
            }
            skipDuplicateErrors(tcpErrors, tcpSession, index, nowUs);
            results.add(bean);
          }
          tcpSession.setValid(false);
          removed.add(tcpSession);
        }
      }
      // Replaces the recorder's WebView URL list with the URLs classified as WebView in this pass.
      UrlRecorder.getInstance().setWebviewUrls(newWebviewUrls);
      // The session list is shared with the hook, so removal synchronises on the list itself.
      synchronized (sessions)
      {
        if (AgentConfig.debugEnabled)
          log.warn("total remove tcp and dns sessions size:" + removed.size());
        sessions.removeAll(removed);
      }
      // Any result whose URL has a scheme other than http, https, h2, h2c, ws or wss (such as a
      // bare host:port) gets protocol type 7, the value getProtocolType uses for unknown schemes.
      for (NetResultBean bean : results)
      {
        String requestUrl = bean.mRequestUrl;
        if ((!StringUtils.isEmpty((CharSequence)requestUrl)) && (!requestUrl.startsWith("http://")) && (!requestUrl.startsWith("https://")) && (!requestUrl.startsWith("h2://")) && (!requestUrl.startsWith("h2c://")) && (!requestUrl.startsWith("ws://")) && (!requestUrl.startsWith("wss://")))
          bean.mProtocolType = 7;
      }
    }
    else
    {
      // With no sessions, a single placeholder result is returned carrying only the current
      // network state, member id and key value.
      NetResultBean bean = new NetResultBean();
      bean.mNetStateInfo = this.agent.getNetworkState().getInfo();
      bean.mMemberId = NetworkUtils.getMemberId();
      bean.mKeyValue = NetworkUtils.getKeyValue();
      results.add(bean);
    }
    return results;
  }

  /**
   * True only for non-empty URLs that start with one of http, https, ws, wss, h2c or h2.
   */
  private static boolean isHttpUrl(String url)
  {
    return (!StringUtils.isEmpty((CharSequence)url)) && ((url.startsWith("http://")) || (url.startsWith("https://")) || (url.startsWith("ws://")) || (url.startsWith("wss://")) || (url.startsWith("h2c://")) || (url.startsWith("h2://")));
  }

  /**
   * Relative XHR URLs are resolved against the page URL only when the status is 200, and dropped
   * if resolution yields nothing. Non-200 relative URLs and those without a page URL fail the
   * scheme check and are skipped. Secure schemes (https, wss, h2) are always reported. http, ws
   * and h2c URLs are reported only if not already in webviewResourceNames and that set has not
   * overflowed. A resolved URL is written back into the XHR bean.
   */
  private void fillXhrResults(List<XhrDataBean> xhrs, List<NetResultBean> results)
  {
    if ((xhrs != null) && (!xhrs.isEmpty()) && (results != null))
    {
      if (AgentConfig.debugEnabled)
      {
        log.info("fillup xhrs:webviewResourceNameSetInSo.size:" + this.webviewResourceNames.size());
        log.info("fillup xhrs:isWebviewResourceSetFull:" + this.webviewResourceSetFull);
      }
      for (XhrDataBean xhr : xhrs)
      {
        if (StringUtils.isEmpty((CharSequence)xhr.url))
          continue;
        if ((xhr.statusCode == 200) && (!isHttpUrl(xhr.url)))
        {
          String pageUrl = xhr.pageUrl;
          if (!StringUtils.isEmpty((CharSequence)pageUrl))
          {
            // relative request url, resolved against the page url
            String resolved = StringUtils.resolveUrl(pageUrl, xhr.url);
            if (StringUtils.isEmpty((CharSequence)resolved))
              continue;
            xhr.url = resolved;
          }
        }
        if (isHttpUrl(xhr.url))
        {
          if ((!xhr.url.startsWith("https://")) && (!xhr.url.startsWith("wss://")) && (!xhr.url.startsWith("h2://")))
          {
            if ((!this.webviewResourceNames.contains(xhr.url)) && (!this.webviewResourceSetFull))
            {
              NetResultBean bean = buildXhrResult(xhr);
              if (bean != null)
                results.add(bean);
            }
            continue;
          }
          NetResultBean bean = buildXhrResult(xhr);
          if (bean != null)
            results.add(bean);
        }
      }
    }
  }

  /**
   * Builds a WebView result from JavaScript XHR timing, whose values are milliseconds scaled by
   * 1000 to microseconds. Returns null when the URL is empty or getDomain finds no host. Target IP
   * and port come from getIpAndPort, which may block on a DNS lookup on a cache miss;
   * getCnameArray supplies the CNAME chain.
   */
  private NetResultBean buildXhrResult(XhrDataBean xhr)
  {
    NetResultBean bean;
    if ((xhr != null) && (!StringUtils.isEmpty((CharSequence)xhr.url)))
    {
      String url = xhr.url;
      String domain = getDomain(url);
      if (StringUtils.isEmpty((CharSequence)domain))
      {
        bean = null;
      }
      else
      {
        bean = new NetResultBean();
        bean.mRequestUrl = url;
        bean.mSocketId = 0;
        bean.mLocalIp = 0L;
        bean.mLocalPort = 0;
        long[] ipAndPort = getIpAndPort(url, domain);
        bean.mTargetIp = ipAndPort[0];
        bean.mTargetPort = (int)ipAndPort[1];
        List<String> cnames = getCnameArray(domain);
        if (cnames.size() - 1 >= 0)
          bean.mLastCName = cnames.get(cnames.size() - 1);
        bean.mCNameArray = cnames;
        long appStartUs = NetHookHolder.INSTANCE.getAppStartUs();
        // The absolute start in µs is (startTime + timingNavigationStart) × 1000, made relative to
        // the hook's app start. For example, startTime 120.5 ms and navigation start 5,000 ms with
        // app start 4,800,000 µs give 5,120,500 − 4,800,000 = 320,500 µs. A negative result falls
        // back to startTime alone in µs.
        long currentStartUs = toMicros(1000.0D * (xhr.startTime + xhr.timingNavigationStart), 1.0D);
        long startTimeUs = currentStartUs - appStartUs;
        if (startTimeUs < 0L)
        {
          if (AgentConfig.debugEnabled)
          {
            log.warn("xhr startTimeUs less than 0,currentStartTimeUs:" + currentStartUs + ",appStartHookTimeUsForJs:" + appStartUs);
            log.warn("xhr startTimeUs less than 0,xhrDataBean.startTime:" + xhr.startTime + ",xhrDataBean.timingNavigationStart:" + xhr.timingNavigationStart + ",url:" + xhr.url);
          }
          startTimeUs = toMicros(xhr.startTime * 1000.0D, 1.0D);
        }
        bean.mStartTimeUs = startTimeUs;
        // Each phase is a millisecond difference or duration scaled to µs and truncated to int.
        // SSL time is kept only for https URLs.
        bean.mDnsTimeUs = (int)toMicros(1000.0D * (xhr.dnsEnd - xhr.dnsStart), 1.0D);
        bean.mSslTimeUs = url.startsWith("https://") ? (int)toMicros(1000.0D * xhr.ssl, 1.0D) : 0;
        bean.mConnectTimeUs = (int)toMicros(1000.0D * (xhr.connectEnd - xhr.connectStart), 1.0D);
        bean.mRequestTimeUs = (int)toMicros(1000.0D * xhr.endTime, 1.0D);
        bean.mResponseTimeUs = (int)toMicros(1000.0D * xhr.firstByteEndTime, 1.0D);
        bean.mDownloadTimeUs = (int)toMicros(1000.0D * xhr.duration, 1.0D);
        // The end is computed like the start with endTime added. If negative, it falls back to
        // endTime + startTime without navigation start. If it still lands before the start, it
        // becomes the start plus mRequestTimeUs.
        long currentEndUs = toMicros(1000.0D * (xhr.endTime + xhr.startTime + xhr.timingNavigationStart), 1.0D);
        long endTimeUs = currentEndUs - appStartUs;
        if (endTimeUs < 0L)
        {
          if (AgentConfig.debugEnabled)
            log.warn("xhr endTimeUs less than 0,currentEndTimeUs:" + currentEndUs + ",appStartHookTimeUsForJs:" + appStartUs);
          endTimeUs = toMicros(1000.0D * (xhr.endTime + xhr.startTime), 1.0D);
        }
        if (endTimeUs < bean.mStartTimeUs)
        {
          if (AgentConfig.debugEnabled)
            log.warn("xhr endTimeUs less than startTime!!!");
          endTimeUs = bean.mStartTimeUs + bean.mRequestTimeUs;
        }
        bean.mEndTimeUs = endTimeUs;
        bean.mRequestHeader = "";
        bean.mRequestDataSize = xhr.requestLength;
        bean.mResponseHeader = xhr.responseHeader;
        bean.mResponseDataSize = xhr.responseLength;
        bean.mErrorId = xhr.statusCode;
        // Headers are blanked for status 200, so only non-200 XHR results carry the response
        // header.
        if (bean.mErrorId == 200)
        {
          bean.mRequestHeader = "";
          bean.mResponseHeader = "";
        }
        bean.mNetStateInfo = this.agent.getNetworkState().getInfo();
        bean.mSubErrorId = xhr.statusCode;
        bean.mProtocolType = getProtocolType(url);
        bean.mIsBackground = false;
        // The MIME type comes from the response header when MimeTypes finds one there, otherwise
        // from the URL.
        String mimeType = MimeTypes.fromHeader(xhr.responseHeader, null);
        bean.mMimeType = StringUtils.isEmpty((CharSequence)mimeType) ? MimeTypes.fromUrl(url) : mimeType;
        try
        {
          bean.mDeviceLocalDns = NetUtils.ipToLong(AgentConfig.getLocalDns());
        }
        catch (Exception e)
        {
          log.exception("get local dns exception:", e);
          bean.mDeviceLocalDns = NetUtils.ipToLong("0.0.0.0");
        }
        bean.mIsWebview = true;
        bean.mRequestHeaderGuid = "";
        bean.mResponseHeaderGuid = "";
        bean.mMemberId = NetworkUtils.getMemberId();
        bean.mKeyValue = NetworkUtils.getKeyValue();
      }
    }
    else
    {
      bean = null;
    }
    return bean;
  }

  /**
   * Page navigation timings are reported only for http and https URLs. https pages are always
   * reported; http pages only when not in webviewResourceNames and that set has not overflowed.
   */
  private void fillWebViewInfoResults(List<WebViewInfoBean> infos, List<NetResultBean> results)
  {
    if ((infos != null) && (results != null))
    {
      for (WebViewInfoBean info : infos)
      {
        if ((!StringUtils.isEmpty((CharSequence)info.url)) && ((info.url.startsWith("http://")) || (info.url.startsWith("https://"))))
        {
          if (info.url.startsWith("https://"))
          {
            NetResultBean bean = buildWebViewInfoResult(info);
            if (bean != null)
              results.add(bean);
            continue;
          }
          if ((!this.webviewResourceNames.contains(info.url)) && (!this.webviewResourceSetFull))
          {
            NetResultBean bean = buildWebViewInfoResult(info);
            if (bean != null)
              results.add(bean);
          }
        }
      }
    }
  }

  /**
   * Builds a result from a page's navigation timing. Returns null without a URL, without timing
   * data, or when getDomain finds no host. Timing marks are scaled by 1000, status is fixed at
   * 200, response size comes from info.pfl, and headers are empty.
   */
  private NetResultBean buildWebViewInfoResult(WebViewInfoBean info)
  {
    NetResultBean bean;
    if ((info != null) && (!StringUtils.isEmpty((CharSequence)info.url)) && (info.wpt != null))
    {
      String url = info.url;
      String domain = getDomain(url);
      if (StringUtils.isEmpty((CharSequence)domain))
      {
        bean = null;
      }
      else
      {
        WebviewPerformanceTiming timing = info.wpt;
        bean = new NetResultBean();
        double dnsEnd = timing.dle * 1000;
        double dnsStart = timing.dls * 1000;
        double connectEnd = timing.ce * 1000;
        double connectStart = timing.cs * 1000;
        double requestStart = timing.reqs * 1000;
        double sslStart = timing.scs * 1000;
        double responseStart = timing.rsps * 1000;
        double responseEnd = timing.rspe * 1000;
        bean.mRequestUrl = url;
        bean.mSocketId = 0;
        bean.mLocalIp = 0L;
        bean.mLocalPort = 0;
        long[] ipAndPort = getIpAndPort(url, domain);
        bean.mTargetIp = ipAndPort[0];
        bean.mTargetPort = (int)ipAndPort[1];
        List<String> cnames = getCnameArray(domain);
        if (cnames.size() - 1 >= 0)
          bean.mLastCName = cnames.get(cnames.size() - 1);
        bean.mCNameArray = cnames;
        long appStartUs = NetHookHolder.INSTANCE.getAppStartUs();
        // The start is (fs + ns) × 1000 relative to app start. With fs 30, ns 5,000 and app start
        // 4,900,000 µs, it is 5,030,000 − 4,900,000 = 130,000 µs. A negative value falls back to
        // fs × 1000.
        long currentStartUs = (timing.fs + timing.ns) * 1000L;
        long startTimeUs = currentStartUs - appStartUs;
        if (startTimeUs < 0L)
        {
          if (AgentConfig.debugEnabled)
            log.warn("webviewinfo startTimeUs less than 0,currentStartTimeUs:" + currentStartUs + ",appStartHookTimeUsForJs:" + appStartUs);
          startTimeUs = timing.fs * 1000;
        }
        bean.mStartTimeUs = startTimeUs;
        // Each phase is the absolute difference between two marks. DNS and SSL (https only) are
        // floored at 1000 µs when their span is under 1000 µs, so a 0.4 ms lookup is reported as
        // 1000.
        int dnsTimeUs = (int)toMicros(Math.abs(dnsEnd - dnsStart), 1.0D);
        int connectTimeUs = (int)toMicros(Math.abs(connectEnd - connectStart), 1.0D);
        int sslTimeUs = (int)toMicros(Math.abs(requestStart - sslStart), 1.0D);
        int requestTimeUs = (int)toMicros(Math.abs(responseStart - requestStart), 1.0D);
        int responseTimeUs = (int)toMicros(Math.abs(responseEnd - responseStart), 1.0D);
        int downloadTimeUs = (int)toMicros(Math.abs(requestStart - responseStart), 1.0D);
        bean.mDnsTimeUs = Math.abs(dnsEnd - dnsStart) < 1000.0D ? 1000 : dnsTimeUs;
        bean.mSslTimeUs = url.startsWith("https://") ? Math.abs(requestStart - sslStart) < 1000.0D ? 1000 : sslTimeUs : 0;
        bean.mConnectTimeUs = connectTimeUs;
        bean.mRequestTimeUs = requestTimeUs;
        bean.mResponseTimeUs = responseTimeUs;
        // Download time is 80% of the span from request start to response start, the same span
        // used for request time; a 50,000 µs span gives 40,000. The end is the start plus the
        // request time.
        bean.mDownloadTimeUs = (int)(downloadTimeUs * 0.8F);
        bean.mEndTimeUs = bean.mStartTimeUs + requestTimeUs;
        bean.mRequestHeader = "";
        bean.mRequestDataSize = 0;
        bean.mResponseHeader = "";
        bean.mResponseDataSize = info.pfl;
        bean.mErrorId = 200;
        bean.mNetStateInfo = this.agent.getNetworkState().getInfo();
        bean.mSubErrorId = 200;
        bean.mProtocolType = getProtocolType(url);
        bean.mIsBackground = false;
        bean.mMimeType = MimeTypes.fromUrl(url);
        bean.mDeviceLocalDns = NetUtils.ipToLong(AgentConfig.getLocalDns());
        bean.mIsWebview = true;
        bean.mRequestHeaderGuid = "";
        bean.mResponseHeaderGuid = "";
        bean.mMemberId = NetworkUtils.getMemberId();
        bean.mKeyValue = NetworkUtils.getKeyValue();
      }
    }
    else
    {
      bean = null;
    }
    return bean;
  }

  /**
   * Keeps only http(s) resource entries whose marks st, fs, dls, dle, cs and ce are not all equal,
   * and where at least one of dls, dle, cs, ce, reqs and rsps is non-zero. An entry with all those
   * marks at 0 is skipped. https resources are always reported; http ones only when not in
   * webviewResourceNames and the set has not overflowed.
   */
  private void fillWebviewResourceResults(List<WebviewResourceBean> resources, List<NetResultBean> results)
  {
    if ((resources != null) && (results != null))
    {
      for (WebviewResourceBean resource : resources)
      {
        String name = resource.name;
        if ((!StringUtils.isEmpty((CharSequence)name)) && ((name.startsWith("http://")) || (name.startsWith("https://"))) && ((resource.st != resource.fs) || (resource.fs != resource.dls) || (resource.dls != resource.dle) || (resource.dle != resource.cs) || (resource.cs != resource.ce)) && ((resource.dls != 0.0D) || (resource.dle != 0.0D) || (resource.cs != 0.0D) || (resource.ce != 0.0D) || (resource.reqs != 0.0D) || (resource.rsps != 0.0D)))
        {
          if (name.startsWith("https://"))
          {
            NetResultBean bean = buildWebviewResourceResult(resource, name);
            if (bean != null)
              results.add(bean);
            continue;
          }
          if ((!this.webviewResourceNames.contains(resource.name)) && (!this.webviewResourceSetFull))
          {
            NetResultBean bean = buildWebviewResourceResult(resource, name);
            if (bean != null)
              results.add(bean);
          }
        }
      }
    }
  }

  /**
   * Follows the same layout as buildWebViewInfoResult, but the start uses fs plus the entry's
   * navigationStart. Response size is ens × 8 truncated to int, so ens 1,500 gives 12,000. Returns
   * null when the URL is empty or has no host.
   */
  private NetResultBean buildWebviewResourceResult(WebviewResourceBean resource, String requestUrl)
  {
    NetResultBean bean;
    if ((resource != null) && (!StringUtils.isEmpty((CharSequence)requestUrl)))
    {
      String domain = getDomain(requestUrl);
      if (StringUtils.isEmpty((CharSequence)domain))
      {
        bean = null;
      }
      else
      {
        bean = new NetResultBean();
        double dnsEnd = 1000.0D * resource.dle;
        double dnsStart = 1000.0D * resource.dls;
        double connectEnd = 1000.0D * resource.ce;
        double connectStart = 1000.0D * resource.cs;
        double requestStart = 1000.0D * resource.reqs;
        double sslStart = 1000.0D * resource.scs;
        double responseStart = 1000.0D * resource.rsps;
        double responseEnd = 1000.0D * resource.rspe;
        double encodedSize = resource.ens * 8;
        bean.mRequestUrl = requestUrl;
        bean.mSocketId = 0;
        bean.mLocalIp = 0L;
        bean.mLocalPort = 0;
        long[] ipAndPort = getIpAndPort(requestUrl, domain);
        bean.mTargetIp = ipAndPort[0];
        bean.mTargetPort = (int)ipAndPort[1];
        List<String> cnames = getCnameArray(domain);
        if (cnames.size() - 1 >= 0)
          bean.mLastCName = cnames.get(cnames.size() - 1);
        bean.mCNameArray = cnames;
        long appStartUs = NetHookHolder.INSTANCE.getAppStartUs();
        // A negative start falls back to fs alone in µs.
        long currentStartUs = toMicros(1000.0D * (resource.fs + resource.navigationStart), 1.0D);
        long startTimeUs = currentStartUs - appStartUs;
        if (startTimeUs < 0L)
        {
          if (AgentConfig.debugEnabled)
            log.warn("webview resource startTimeUs less than 0,currentStartTime:" + currentStartUs + ",appStartHookTimeUsForJs:" + appStartUs);
          startTimeUs = toMicros(1000.0D * resource.fs, 1.0D);
        }
        bean.mStartTimeUs = startTimeUs;
        int dnsTimeUs = (int)toMicros(Math.abs(dnsEnd - dnsStart), 1.0D);
        int connectTimeUs = (int)toMicros(Math.abs(connectEnd - connectStart), 1.0D);
        int sslTimeUs = (int)toMicros(Math.abs(requestStart - sslStart), 1.0D);
        int requestTimeUs = (int)toMicros(Math.abs(responseStart - requestStart), 1.0D);
        int responseTimeUs = (int)toMicros(Math.abs(responseEnd - responseStart), 1.0D);
        int downloadTimeUs = (int)toMicros(Math.abs(requestStart - responseStart), 1.0D);
        int responseDataSize = (int)toMicros(Math.abs(encodedSize), 1.0D);
        bean.mDnsTimeUs = Math.abs(dnsEnd - dnsStart) < 1000.0D ? 1000 : dnsTimeUs;
        bean.mSslTimeUs = requestUrl.startsWith("https://") ? Math.abs(requestStart - sslStart) < 1000.0D ? 1000 : sslTimeUs : 0;
        bean.mConnectTimeUs = connectTimeUs;
        bean.mRequestTimeUs = requestTimeUs;
        bean.mResponseTimeUs = responseTimeUs;
        bean.mDownloadTimeUs = (int)(downloadTimeUs * 0.8F);
        bean.mEndTimeUs = bean.mStartTimeUs + requestTimeUs;
        bean.mRequestHeader = "";
        bean.mRequestDataSize = 0;
        bean.mResponseHeader = "";
        bean.mResponseDataSize = responseDataSize;
        bean.mErrorId = 200;
        bean.mNetStateInfo = this.agent.getNetworkState().getInfo();
        bean.mSubErrorId = 200;
        bean.mProtocolType = getProtocolType(requestUrl);
        bean.mIsBackground = false;
        bean.mMimeType = MimeTypes.fromUrl(requestUrl);
        bean.mDeviceLocalDns = NetUtils.ipToLong(AgentConfig.getLocalDns());
        bean.mIsWebview = true;
        bean.mRequestHeaderGuid = "";
        bean.mResponseHeaderGuid = "";
        bean.mMemberId = NetworkUtils.getMemberId();
        bean.mKeyValue = NetworkUtils.getKeyValue();
      }
    }
    else
    {
      bean = null;
    }
    return bean;
  }

  // host part between "//" and the third slash of an http(s) url
  private String getDomain(String url)
  {
    int end = 0;
    String domain;
    if ((!StringUtils.isEmpty((CharSequence)url)) && ((url.startsWith("http://")) || (url.startsWith("https://"))))
    {
      try
      {
        int firstSlash = url.indexOf("/");
        Matcher matcher = Pattern.compile("/").matcher(url);
        int count = 0;
        while ((matcher.find()) && (++count != 3)) {}
        if (count != 0)
          end = matcher.start();
        if ((end > 0) && (end >= firstSlash + 2) && (end < url.length()))
          return url.substring(firstSlash + 2, end);
      }
      catch (Exception e)
      {
        log.exception("get domain by requestUrl exception,requestUrl:" + url, e);
      }
      domain = "";
    }
    else
    {
      domain = "";
    }
    return domain;
  }

  /**
   * Returns {ip, port}; both stay 0 when the URL or domain is empty or resolution fails. A domain
   * with a colon is split into host and explicit port; otherwise the port is 80 for http and 443
   * for https. The IP comes from dnsCache or, on a miss, from InetAddress.getByName, which can
   * block on a network lookup; the result is then cached. For "a.com:8080", the result is a.com's
   * address and port 8080.
   */
  private long[] getIpAndPort(String url, String domain)
  {
    long[] ipAndPort = new long[2];
    if ((!StringUtils.isEmpty((CharSequence)url)) && (!StringUtils.isEmpty((CharSequence)domain)))
    {
      try
      {
        if (!domain.contains(":"))
        {
          if (url.startsWith("http://"))
          {
            Long cachedIp = this.dnsCache.get(domain);
            if (cachedIp != null)
            {
              ipAndPort[0] = cachedIp;
            }
            else
            {
              long ip = ipAndPort[0] = NetUtils.ipToLong(InetAddress.getByName(domain).getHostAddress());
              this.dnsCache.put(domain, ip);
            }
            ipAndPort[1] = 80L;
          }
          else if (url.startsWith("https://"))
          {
            Long cachedIp = this.dnsCache.get(domain);
            if (cachedIp != null)
            {
              ipAndPort[0] = cachedIp;
            }
            else
            {
              long ip = ipAndPort[0] = NetUtils.ipToLong(InetAddress.getByName(domain).getHostAddress());
              this.dnsCache.put(domain, ip);
            }
            ipAndPort[1] = 443L;
          }
        }
        else
        {
          String[] parts = domain.split(":");
          String host = parts[0];
          Long cachedIp = this.dnsCache.get(host);
          if (cachedIp != null)
          {
            ipAndPort[0] = cachedIp;
          }
          else
          {
            long ip = ipAndPort[0] = NetUtils.ipToLong(InetAddress.getByName(host).getHostAddress());
            this.dnsCache.put(host, ip);
          }
          // A non-numeric port makes parseLong throw. The catch logs it, keeping the IP already
          // stored and port 0.
          ipAndPort[1] = Long.parseLong(parts[1]);
        }
      }
      catch (UnknownHostException e)
      {
        log.exception("getIPAndPortByDomain error", e);
      }
      catch (Exception e)
      {
        log.exception("getIPAndPortByDomain error", e);
      }
    }
    return ipAndPort;
  }

  /**
   * Returns an empty list unless the host, port stripped, is already in dnsCache. Within this
   * class that happens after getIpAndPort resolved it, so callers call getIpAndPort first. The
   * native CNAME string is split on "#", and every element after the first is trimmed and kept:
   * "x#a.example#b.example" gives [a.example, b.example].
   */
  private List<String> getCnameArray(String domain)
  {
    boolean cached = false;
    List<String> cnames = new ArrayList<>();
    if (!StringUtils.isEmpty((CharSequence)domain))
    {
      if (domain.contains(":"))
        domain = domain.split(":")[0];
      if (StringUtils.isEmpty((CharSequence)domain))
      {
        if (AgentConfig.debugEnabled)
          log.warn("js merge netresult domain is empty");
      }
      else
      {
        cached = this.dnsCache.containsKey(domain);
      }
      if (cached)
      {
        try
        {
          String dnsCname = this.jniUtil.getDNSCNAME(domain);
          if (dnsCname != null)
          {
            String[] parts = dnsCname.split("#");
            for (int index = 1; index < parts.length; index++)
              cnames.add(parts[index].trim());
          }
        }
        catch (Throwable e)
        {
          log.exception("get CNAME Array by domain error,domain =" + domain, e);
        }
      }
    }
    return cnames;
  }

  /**
   * Maps scheme to type: http 1, https 2, h2c 3, h2 4, ws 5, wss 6. Empty URLs and any other
   * scheme give 7.
   */
  private static int getProtocolType(String url)
  {
    int type = 7;
    if (!StringUtils.isEmpty((CharSequence)url))
    {
      if (url.startsWith("http://"))
        type = 1;
      else if (url.startsWith("https://"))
        type = 2;
      else if (url.startsWith("h2://"))
        type = 4;
      else if (url.startsWith("h2c://"))
        type = 3;
      else if (url.startsWith("ws://"))
        type = 5;
      else if (url.startsWith("wss://"))
        type = 6;
    }
    return type;
  }

  /**
   * Builds an exact BigDecimal from the double and returns longValue, which drops the fractional
   * part toward zero: 1234.9 becomes 1234 and −1234.9 becomes −1234. The half-up setScale at 20
   * decimal places leaves the integral part unchanged.
   */
  private static long toMicros(double value, double scale)
  {
    return new BigDecimal(Double.valueOf(value).doubleValue()).setScale(20, 4).multiply(new BigDecimal(Double.valueOf(1.0D).doubleValue())).longValue();
  }

  // invalidates later error sessions to the same target within one second
  private static void skipDuplicateErrors(List<TcpSession> tcpErrors, TcpSession tcpSession, int index, long nowUs)
  {
    // Scans only entries after index. Entries started within 1,000,000 µs of nowUs are passed
    // over, as are those starting before tcpSession. The scan ends at the first entry more than
    // one second after tcpSession's start; entries within that second with the same IP and port
    // are invalidated. With sessions at 0, 0.4 s and 1.5 s to one target, all older than a second,
    // the 0.4 s one is invalidated and the scan stops at 1.5 s.
    for (int next = index + 1; next < tcpErrors.size(); next++)
    {
      TcpSession other = tcpErrors.get(next);
      if (nowUs - other.getStartTimeUs() > 1000000L)
      {
        long delta = other.getStartTimeUs() - tcpSession.getStartTimeUs();
        if (delta >= 0L)
        {
          if (delta > 1000000L)
            return;
          if ((tcpSession.getTargetIp() == other.getTargetIp()) && (tcpSession.getTargetPort() == other.getTargetPort()))
            other.setValid(false);
        }
      }
    }
  }

  /**
   * Walks reported sessions in order and stops at the first whose start differs by more than
   * 1,000,000 µs, so only a leading run of close starts is compared. Returns true when one in that
   * run has the same target IP and port; null input gives false.
   */
  private static boolean containsSameTarget(TcpSession tcpSession, List<TcpSession> reported)
  {
    if (tcpSession != null)
    {
      for (TcpSession other : reported)
      {
        if (Math.abs(other.getStartTimeUs() - tcpSession.getStartTimeUs()) > 1000000L)
          break;
        if ((other.getTargetIp() == tcpSession.getTargetIp()) && (other.getTargetPort() == tcpSession.getTargetPort()))
          return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Fills DNS time, CNAMEs, a full URL, the WebView flag, status and header trimming on each
   * result from one TCP session. The DNS match from findDnsSession also supplies the host when the
   * session has none. Results with a URL get an absolute URL and a WebView classification; results
   * without one get host:port. Results aimed at the configured server URL are then marked as not
   * WebView.
   */
  private void completeResults(List<NetResultBean> results, Map<String, DnsSession> dnsSessions, TcpSession tcpSession, List<String> webviewUrls, List<String> newWebviewUrls)
  {
    if ((results != null) && (tcpSession != null))
    {
      String host = tcpSession.getHost();
      List<String> cnames = new ArrayList<>();
      DnsSession dnsSession = findDnsSession(dnsSessions, tcpSession);
      int dnsTimeUs;
      if (dnsSession != null)
      {
        dnsTimeUs = (int)dnsSession.getDnsTimeUs();
        host = (host == null) || (host.trim().length() == 0) ? dnsSession.getDomain() : host;
        cnames = dnsSession.getCnames();
      }
      else
      {
        dnsTimeUs = 0;
      }
      int size = results.size();
      for (int index = 0; index < size; index++)
      {
        NetResultBean bean = results.get(index);
        bean.mDnsTimeUs = dnsTimeUs;
        bean.mLastCName = (cnames != null) && (!cnames.isEmpty()) ? cnames.get(cnames.size() - 1) : null;
        bean.mCNameArray = cnames;
        String requestUrl = bean.mRequestUrl == null ? null : bean.mRequestUrl.trim();
        if ((requestUrl != null) && (requestUrl.length() != 0))
        {
          buildUrl:
          {
            if ((!StringUtils.isEmpty((CharSequence)requestUrl)) && (!StringUtils.isEmpty((CharSequence)host)) && (bean != null) && (tcpSession != null))
            {
              String scheme;
              if (StringUtils.isEmpty((CharSequence)requestUrl))
              {
                scheme = null;
              }
              else
              {
                scheme = null;
                if (requestUrl.startsWith("http://"))
                  scheme = "http://";
                else if (requestUrl.startsWith("https://"))
                  scheme = "https://";
                else if (requestUrl.startsWith("h2://"))
                  scheme = "h2://";
                else if (requestUrl.startsWith("h2c://"))
                  scheme = "h2c://";
                else if (requestUrl.startsWith("ws://"))
                  scheme = "ws://";
                else if (requestUrl.startsWith("wss://"))
                  scheme = "wss://";
                else if (requestUrl.startsWith("/"))
                  scheme = "http://";
                if (scheme == null)
                  scheme = "unknown://";
              }
              String urlHost;
              if ((!StringUtils.isEmpty((CharSequence)requestUrl)) && (!StringUtils.isEmpty((CharSequence)scheme)))
              {
                if (requestUrl.startsWith(scheme))
                {
                  String rest = requestUrl.substring(scheme.length());
                  // When the URL has no "/" after the scheme, the whole remainder is the host.
                  int slash = rest.indexOf("/");
                  urlHost = slash >= 0 ? rest.substring(0, slash) : rest;
                }
                else
                {
                  urlHost = "";
                }
              }
              else
              {
                urlHost = "";
              }
              // The URL is rebuilt only when it contains neither scheme+host nor scheme+target IP,
              // so an absolute URL already naming this host is kept as is.
              if ((!requestUrl.contains(scheme + host)) && (!requestUrl.contains(scheme + NetHook.ipToString(bean.mTargetIp))))
              {
                String hostPort;
                if ((host != null) && (host.trim().length() != 0))
                {
                  // When the host carries a port that differs from the socket's target port, the
                  // target port wins: host "a.com:8080" on a socket to port 80 becomes "a.com:80".
                  // A non-numeric port leaves the host unchanged.
                  if (host.contains(":"))
                  {
                    String[] parts = host.split(":");
                    if (parts.length >= 2)
                    {
                      String port = parts[1];
                      if (!StringUtils.isEmpty((CharSequence)port))
                      {
                        try
                        {
                          if (Integer.parseInt(port) != bean.mTargetPort)
                            hostPort = parts[0] + ":" + bean.mTargetPort;
                          else
                            hostPort = host;
                        }
                        catch (NumberFormatException e)
                        {
                          log.error("parse targetPort exception\uff0chostname:" + host);
                          log.exception("parse targetPort exception:", e);
                          hostPort = host;
                        }
                      }
                      else
                      {
                        hostPort = host;
                      }
                    }
                    else
                    {
                      hostPort = host;
                    }
                  }
                  else
                  {
                    hostPort = host;
                  }
                }
                else
                {
                  // With no host, the target IP as text stands in.
                  hostPort = NetHook.ipToString(bean.mTargetIp);
                }
                boolean secure = (bean.mSslTimeUs > 0) || (bean.mTargetPort == 443);
                if ((!StringUtils.isEmpty((CharSequence)scheme)) && (secure))
                {
                  if ("http://".equals(scheme))
                    scheme = "https://";
                  else if ("h2c://".equals(scheme))
                    scheme = "h2://";
                  else if ("ws://".equals(scheme))
                    scheme = "wss://";
                  else if ("unknown://".equals(scheme))
                    scheme = "unknowns://";
                }
                String fullUrl;
                if (requestUrl.startsWith("/"))
                {
                  fullUrl = scheme + hostPort + requestUrl;
                }
                else
                {
                  if ((!StringUtils.isEmpty((CharSequence)urlHost)) && (!StringUtils.isEmpty((CharSequence)hostPort)) && (!hostPort.equals(urlHost)))
                    break buildUrl;
                  fullUrl = scheme + hostPort + "/" + requestUrl;
                }
                if ((tcpSession != null) && (fullUrl != null))
                {
                  if (tcpSession.isHttp2())
                  {
                    if (fullUrl.startsWith("unknown://"))
                      fullUrl = "http://" + fullUrl.substring(10);
                    else if (fullUrl.startsWith("unknowns://"))
                      fullUrl = "https://" + fullUrl.substring(11);
                    bean.mProtocolType = ProtocolUtils.getHttp2Protocol(fullUrl);
                  }
                  else if (tcpSession.isWebSocket())
                  {
                    if (fullUrl.startsWith("unknown://"))
                      fullUrl = "ws://" + fullUrl.substring(10);
                    else if (fullUrl.startsWith("unknowns://"))
                      fullUrl = "wss://" + fullUrl.substring(11);
                    bean.mProtocolType = ProtocolUtils.getWebSocketProtocol(fullUrl);
                  }
                  else if ((fullUrl.startsWith("http://")) || (fullUrl.startsWith("https://")))
                  {
                    bean.mProtocolType = ProtocolUtils.getHttpProtocol(fullUrl);
                  }
                }
                // A marker still present means a plain session with an unknown scheme. It is
                // stripped, leaving "a.com/foo", and protocol 7 is set.
                if ((fullUrl != null) && (fullUrl.trim().length() != 0))
                {
                  if (fullUrl.startsWith("unknown://"))
                  {
                    bean.mProtocolType = 7;
                    fullUrl = fullUrl.substring(10);
                  }
                  else if (fullUrl.startsWith("unknowns://"))
                  {
                    bean.mProtocolType = 7;
                    fullUrl = fullUrl.substring(11);
                  }
                }
                bean.mRequestUrl = fullUrl;
              }
            }
          }
          // A result is not WebView when its URL, URL-decoded or with whitespace removed, is in
          // the recorder's WebView URL list. Otherwise it is WebView, unless its request header
          // has a User-Agent containing none of Mozilla, AppleWebKit, Chrome or Safari. Results
          // with no request header or no User-Agent therefore count as WebView. WebView URLs go to
          // newWebviewUrls and to webviewResourceNames. Once that set holds 50, the next URL
          // clears it and sets the full flag instead.
          if ((webviewUrls != null) && (newWebviewUrls != null) && (bean != null) && (!StringUtils.isEmpty((CharSequence)bean.mRequestUrl)))
          {
            String url = bean.mRequestUrl;
            String decoded;
            try
            {
              // The one-argument URLDecoder.decode uses the platform default charset. Malformed
              // percent escapes throw IllegalArgumentException, and the raw URL is used instead.
              decoded = URLDecoder.decode(url);
            }
            catch (IllegalArgumentException e)
            {
              decoded = url;
            }
            boolean contains = webviewUrls.contains(decoded);
            if (!contains)
              contains = webviewUrls.contains(decoded.replaceAll("\\s*", ""));
            if (contains)
            {
              bean.mIsWebview = false;
            }
            else
            {
              bean.mIsWebview = true;
              String userAgent;
              if ((!StringUtils.isEmpty((CharSequence)bean.mRequestHeader)) && (!StringUtils.isEmpty((CharSequence)(userAgent = NetUtils.getHeaderValue("User-Agent", bean.mRequestHeader)))) && (!userAgent.contains("Mozilla")) && (!userAgent.contains("AppleWebKit")) && (!userAgent.contains("Chrome")) && (!userAgent.contains("Safari")))
              {
                bean.mIsWebview = false;
              }
              else
              {
                newWebviewUrls.add(url);
                if (!this.webviewResourceSetFull)
                {
                  if (this.webviewResourceNames.size() < 50)
                  {
                    this.webviewResourceNames.add(url);
                  }
                  else
                  {
                    this.webviewResourceSetFull = true;
                    this.webviewResourceNames.clear();
                  }
                }
              }
            }
          }
        }
        else
        {
          // A result without a URL gets host:port, adding the target port when the host has none,
          // or target IP:port when there is no host. For example, "a.com" on port 443 becomes
          // "a.com:443".
          String hostPort;
          if ((host != null) && (host.trim().length() != 0))
          {
            if (!host.contains(":"))
              hostPort = host + ":" + bean.mTargetPort;
            else
              hostPort = host;
          }
          else
          {
            hostPort = NetHook.ipToString((int)bean.mTargetIp) + ":" + bean.mTargetPort;
          }
          if ((bean != null) && (tcpSession != null) && (hostPort != null) && (hostPort.trim().length() != 0))
          {
            if (tcpSession.isHttp2())
            {
              bean.mProtocolType = ProtocolUtils.getHttp2Protocol(hostPort);
            }
            else if (tcpSession.isWebSocket())
            {
              if ((tcpSession.getSslTimeUs() <= 0) && (tcpSession.getTargetPort() != 443))
                hostPort = "ws://" + hostPort;
              else
                hostPort = "wss://" + hostPort;
              bean.mProtocolType = ProtocolUtils.getWebSocketProtocol(hostPort);
            }
            else if ((!hostPort.startsWith("http://")) && (!hostPort.startsWith("https://")))
            {
              bean.mProtocolType = 7;
            }
          }
          // For error 641 the URL is replaced by UrlRecorder's socket URL for this host:port,
          // target IP, port and start. That id comes from a pending request on a closed session in
          // buildTcpResults, or from applyErrorCode.
          if (bean.mErrorId == 641)
          {
            String targetIp = NetHook.ipToString(bean.mTargetIp);
            hostPort = UrlRecorder.getInstance().getSocketUrl(hostPort, targetIp, bean.mTargetPort, bean.mStartTimeUs);
          }
          bean.mRequestUrl = hostPort;
        }
        // For plain sessions, a missing status (error 0) is parsed from the response header's
        // status line, so "HTTP/1.1 404 Not Found" gives 404. Headers are kept only for ids of 400
        // or more. For HTTP/2 and WebSocket sessions, headers are dropped for 200, 101 and 301 to
        // 399.
        if ((bean != null) && (tcpSession != null))
        {
          if ((!tcpSession.isHttp2()) && (!tcpSession.isWebSocket()))
          {
            if (bean.mErrorId == 0)
            {
              int statusCode = parseStatusCode(bean.mResponseHeader);
              bean.mErrorId = ProtocolUtils.getErrorId(statusCode, statusCode);
              bean.mSubErrorId = statusCode;
            }
            // Error 652 on the session replaces the sub error with the session's own sub error
            // code.
            if (tcpSession.getErrorCode() == 652)
              bean.mSubErrorId = tcpSession.getSubErrorCode();
            if (bean.mErrorId < 400)
            {
              bean.mRequestHeader = "";
              bean.mResponseHeader = "";
            }
          }
          else if ((bean.mErrorId == 200) || (bean.mErrorId == 101) || ((bean.mErrorId > 300) && (bean.mErrorId < 400)))
          {
            bean.mRequestHeader = "";
            bean.mResponseHeader = "";
          }
        }
        // A result with id 101 gets protocol type 1, whatever its scheme.
        if (bean.mErrorId == 101)
          bean.mProtocolType = 1;
        if (bean != null)
        {
          String url = bean.mRequestUrl;
          if ((!StringUtils.isEmpty((CharSequence)url)) && ((url.startsWith("http://")) || (url.startsWith("https://"))))
          {
            String serverUrl = AgentConfig.getInstance().getServerUrl();
            String serverUrlPrefix = AgentConfig.getInstance().getServerUrlPrefix();
            String normalizedUrl = url.trim();
            if (!StringUtils.isEmpty((CharSequence)serverUrl))
            {
              serverUrl = serverUrl.trim();
              if (serverUrl.lastIndexOf(":") > 5)
              {
                try
                {
                  URL parsed = new URL(normalizedUrl);
                  String query = parsed.getQuery();
                  normalizedUrl = new StringBuilder().append(parsed.getProtocol()).append("://").append(parsed.getHost()).append(":").append(bean.mTargetPort).append(parsed.getPath()).append(query == null ? "" : "?" + query).toString();
                }
                catch (MalformedURLException e)
                {
                  e.printStackTrace();
                }
                if (normalizedUrl.equals(serverUrl))
                {
                  bean.mIsWebview = false;
                  bean.mRequestUrl = normalizedUrl;
                  continue;
                }
              }
            }
            if (!StringUtils.isEmpty((CharSequence)serverUrlPrefix))
            {
              serverUrlPrefix = serverUrlPrefix.trim();
              if (serverUrlPrefix.lastIndexOf(":") > 5)
              {
                try
                {
                  URL parsed = new URL(normalizedUrl);
                  String query = parsed.getQuery();
                  normalizedUrl = new StringBuilder().append(parsed.getProtocol()).append("://").append(parsed.getHost()).append(":").append(bean.mTargetPort).append(parsed.getPath()).append(query == null ? "" : "?" + query).toString();
                }
                catch (MalformedURLException e)
                {
                  e.printStackTrace();
                }
                if (normalizedUrl.startsWith(serverUrlPrefix))
                {
                  bean.mIsWebview = false;
                  bean.mRequestUrl = normalizedUrl;
                  continue;
                }
              }
            }
            // A final check compares the unrebuilt URL for equality with the server URL or a
            // prefix match.
            String currentUrl = bean.mRequestUrl;
            if ((currentUrl.equals(serverUrl)) || ((serverUrlPrefix != null) && (currentUrl.startsWith(serverUrlPrefix))))
              bean.mIsWebview = false;
          }
        }
      }
    }
  }

  /**
   * Reads the second space-separated token of the header as the status. Gives 0 for null, empty or
   * single-token headers, and −1 when that token is not a number.
   */
  private int parseStatusCode(String header)
  {
    int statusCode = 0;
    if ((header != null) && (header.length() > 0))
    {
      String[] parts = header.split(" ");
      if (parts.length > 1)
      {
        try
        {
          statusCode = Integer.valueOf(parts[1]);
          if (AgentConfig.debugEnabled)
            log.info("getStateCode:" + statusCode);
        }
        catch (NumberFormatException e)
        {
          statusCode = -1;
          e.printStackTrace();
          log.warn("get state code error,header:" + header);
          log.exception("get state code error,header:", e);
        }
      }
    }
    return statusCode;
  }

  /**
   * Looks for the DNS lookup behind a TCP session among lookups that started before it, in the
   * map's iteration order. With a session domain, the first entry whose key before "~" equals that
   * domain wins. Without one, the first entry whose resolved IPs include the target IP wins.
   * Returns null when nothing matches or the inputs are null or empty.
   */
  private static DnsSession findDnsSession(Map<String, DnsSession> dnsSessions, TcpSession tcpSession)
  {
    if ((dnsSessions != null) && (tcpSession != null) && (!dnsSessions.isEmpty()))
    {
      int targetIp = tcpSession.getTargetIp();
      String domain = tcpSession.getDomain();
      long startTimeUs = tcpSession.getStartTimeUs();
      for (Map.Entry<String, DnsSession> entry : dnsSessions.entrySet())
      {
        if (entry.getValue().getStartTimeUs() < startTimeUs)
        {
          String key = entry.getKey();
          if (key != null)
            key = key.split("~")[0];
          if ((domain == null) || (domain.length() <= 0))
          {
            int[] ips = entry.getValue().getIps();
            if ((ips != null) && (ips.length > 0))
            {
              for (int ip : ips)
              {
                if (ip == targetIp)
                  return entry.getValue();
              }
              continue;
            }
            return null;
          }
          if ((key != null) && (key.equals(domain)))
            return entry.getValue();
        }
      }
      return null;
    }
    return null;
  }

  /**
   * Turns a TCP session's queued request and response records into results. With no requests, a
   * lone last response is reported, its time offset by the session start. That is skipped when a
   * request is pending, the session is ignored, or the response is a WebSocket control frame.
   * Otherwise requests and responses are paired first-in first-out while requests are at least as
   * many as responses. For a closed session, leftover and pending requests are reported too.
   * Returns null only for a null session.
   */
  private List<NetResultBean> buildTcpResults(TcpSession tcpSession)
  {
    List<NetResultBean> results;
    if (tcpSession != null)
    {
      int requestCount = 0;
      Queue<NetRecord> requests = tcpSession.getRequests();
      if (requests != null)
        requestCount = requests.size();
      results = new ArrayList<>();
      if (requestCount == 0)
      {
        if ((tcpSession.getLastResponse() != null) && (tcpSession.getPendingRequest() == null) && (!tcpSession.isIgnored()) && (!isControlFrame(tcpSession.getLastResponse())))
        {
          NetResultBean bean = buildResultWithOffset(tcpSession, tcpSession.getLastResponse());
          if (bean != null)
          {
            tcpSession.setResponseReported(true);
            results.add(bean);
          }
        }
      }
      else
      {
        Queue<NetRecord> responses = tcpSession.getResponses();
        if (responses != null)
        {
          int size = responses.size();
          // Pairing polls one response and one request per step. A request that started before its
          // response becomes a result unless either is a control frame. If a response started no
          // later than its request, the last response is reported on its own and pairing stops.
          if ((requestCount >= size) && (!tcpSession.isIgnored()))
          {
            NetRecord response = responses.poll();
            int matched = 1;
            while ((response != null) && (size >= matched))
            {
              NetRecord request = requests.poll();
              if (request.getStartTimeUs() < response.getStartTimeUs())
              {
                if ((!isControlFrame(request)) && (!isControlFrame(response)))
                {
                  NetResultBean bean = buildRequestResult(tcpSession, request, response);
                  if (bean != null)
                    results.add(bean);
                }
                if (size >= ++matched)
                {
                  response = responses.poll();
                  continue;
                }
                response = null;
                continue;
              }
              if (AgentConfig.debugEnabled)
                log.info("\u8fc7\u6ee4\u5143\u7d20\u63a5\u6536\u65f6\u95f4\u5c0f\u4e8e\u5143\u7d20\u8bf7\u6c42\u65f6\u95f4\u7684\u6570\u636e....targetIp:" + tcpSession.getTargetIp() + ":" + tcpSession.getTargetPort());
              if (!isControlFrame(tcpSession.getLastResponse()))
              {
                NetResultBean bean = buildResultWithOffset(tcpSession, tcpSession.getLastResponse());
                if (bean != null)
                {
                  tcpSession.setResponseReported(true);
                  results.add(bean);
                }
              }
              break;
            }
          }
        }
        // Only the first leftover request is paired with the session's last response, and it is
        // skipped entirely if that response has status 0 or no header. Later leftovers, and the
        // first one when there is no last response, are reported with error 642. Copying to an
        // array leaves the queue itself unchanged.
        if ((tcpSession.isClosed()) && (!tcpSession.isIgnored()))
        {
          int size = requests.size();
          if (requests.size() > 0)
          {
            NetRecord[] remaining = requests.toArray(new NetRecord[size]);
            NetRecord response = tcpSession.getLastResponse();
            for (NetRecord request : remaining)
            {
              NetResultBean bean = buildRequestResult(tcpSession, request, response);
              if (bean != null)
              {
                if (response != null)
                {
                  if ((response.getStatusCode() == 0) || (response.getHeader() == null))
                  {
                    response = null;
                    continue;
                  }
                }
                else
                {
                  bean.mErrorId = 642;
                }
                results.add(bean);
                if (AgentConfig.debugEnabled)
                  log.info(bean.toString());
              }
              response = null;
            }
          }
        }
      }
      // A request still pending when the session closed is reported with error 641.
      if ((tcpSession.isClosed()) && (!tcpSession.isIgnored()))
      {
        NetRecord pending = tcpSession.getPendingRequest();
        if ((pending != null) && (!tcpSession.isIgnored()))
        {
          NetResultBean bean = buildRequestResult(tcpSession, pending, null);
          if (bean != null)
          {
            bean.mErrorId = 641;
            results.add(bean);
            if (AgentConfig.debugEnabled)
              log.info(bean.toString());
          }
        }
      }
    }
    else
    {
      results = null;
    }
    return results;
  }

  /**
   * True only for a WebSocketRecord (type 2) whose frame is a control frame; callers leave those
   * out of results.
   */
  private static boolean isControlFrame(NetRecord record)
  {
    boolean control = false;
    if ((record != null) && (record.getType() == 2))
    {
      WebSocketFrame frame = ((WebSocketRecord)record).getFrame();
      if ((frame != null) && (frame.isControl()))
        control = true;
    }
    return control;
  }

  /**
   * Converts a captured network state to the report form. Null falls back to the agent's current
   * state.
   */
  private NetStateInfoBean toNetStateInfo(NetState netState)
  {
    NetStateInfoBean info;
    if (netState != null)
    {
      info = new NetStateInfoBean();
      info.mNetType = netState.getNetType();
      info.mSignal = netState.getSignal();
      info.mAccessMode = NetworkUtils.getAccessMode(netState.getAccessType());
    }
    else
    {
      info = this.agent.getNetworkState().getInfo();
    }
    return info;
  }

  /**
   * Adds the record's start time to the session start to give the result's start.
   */
  private NetResultBean buildResultWithOffset(TcpSession tcpSession, NetRecord record)
  {
    NetResultBean bean;
    if ((tcpSession != null) && (record != null))
    {
      bean = buildSocketResult(tcpSession);
      bean.mStartTimeUs = tcpSession.getStartTimeUs() + record.getStartTimeUs();
    }
    else
    {
      bean = null;
    }
    return bean;
  }

  /**
   * Builds a socket-level result from session fields, with the error id from
   * ProtocolUtils.getErrorId(errorCode, 652) and the raw code as sub error. The first request
   * record that applyErrorCode accepts (HTTP/2 or WebSocket) overrides both ids. If requests are
   * empty or none is accepted, responses are scanned the same way. The protocol type is reset for
   * HTTP/2 and WebSocket sessions.
   */
  private NetResultBean buildSocketResult(TcpSession tcpSession)
  {
    NetResultBean bean;
    if (tcpSession == null)
    {
      bean = null;
    }
    else
    {
      bean = new NetResultBean();
      bean.mSocketId = tcpSession.getSocketId();
      bean.mStartTimeUs = tcpSession.getStartTimeUs();
      bean.mEndTimeUs = tcpSession.getEndTimeUs();
      bean.mConnectTimeUs = tcpSession.getConnectTimeUs();
      bean.mSslTimeUs = tcpSession.getSslTimeUs();
      bean.mNetStateInfo = toNetStateInfo(tcpSession.getNetState());
      bean.mTargetIp = tcpSession.getTargetIp();
      bean.mTargetPort = tcpSession.getTargetPort();
      bean.mLocalIp = tcpSession.getLocalIp();
      bean.mLocalPort = tcpSession.getLocalPort();
      bean.mSubErrorId = tcpSession.getErrorCode();
      bean.mProtocolType = ProtocolUtils.getHttpProtocol(null);
      bean.mErrorId = ProtocolUtils.getErrorId(tcpSession.getErrorCode(), 652);
      // the first request record with an error code wins, otherwise the first response record
      checkRecords:
      {
        if (tcpSession != null)
        {
          Queue<NetRecord> requests = tcpSession.getRequests();
          checkResponses:
          {
            if ((requests != null) && (!requests.isEmpty()))
            {
              Iterator<NetRecord> iterator = requests.iterator();
              do
              {
                if (!iterator.hasNext())
                  break checkResponses;
              }
              while (!applyErrorCode(iterator.next(), bean));
              break checkRecords;
            }
          }
          Queue<NetRecord> responses = tcpSession.getResponses();
          if ((responses != null) && (!responses.isEmpty()))
          {
            Iterator<NetRecord> iterator = responses.iterator();
            while ((iterator.hasNext()) && (!applyErrorCode(iterator.next(), bean))) {}
          }
        }
      }
      if (tcpSession.isHttp2())
        bean.mProtocolType = ProtocolUtils.getHttp2Protocol(null);
      else if (tcpSession.isWebSocket())
        bean.mProtocolType = ProtocolUtils.getWebSocketProtocol(null);
      bean.mMemberId = NetworkUtils.getMemberId();
      bean.mKeyValue = NetworkUtils.getKeyValue();
    }
    return bean;
  }

  /**
   * Builds a result for one request and an optional response. The start is session start plus
   * request start, and request time is the request's duration. Response time is response start
   * minus request end, and the end is session start plus response end. Session start 1,000,000,
   * request 100–300 and response 800–1,500 give start 1,000,100, response time 500 and end
   * 1,001,500. A response with data but zero duration gets download time 999; no response gives
   * error 642.
   */
  private NetResultBean buildRequestResult(TcpSession tcpSession, NetRecord request, NetRecord response)
  {
    NetResultBean bean;
    if ((tcpSession != null) && (request != null))
    {
      bean = new NetResultBean();
      long sessionStartUs = tcpSession.getStartTimeUs();
      bean.mSocketId = tcpSession.getSocketId();
      bean.mLocalIp = tcpSession.getLocalIp();
      bean.mLocalPort = tcpSession.getLocalPort();
      bean.mTargetIp = tcpSession.getTargetIp();
      bean.mTargetPort = tcpSession.getTargetPort();
      bean.mDnsTimeUs = 0;
      bean.mConnectTimeUs = tcpSession.getConnectTimeUs();
      bean.mSslTimeUs = tcpSession.getSslTimeUs();
      bean.mIsBackground = tcpSession.isBackground();
      bean.mStartTimeUs = sessionStartUs;
      bean.mStartTimeUs = request.getStartTimeUs() + sessionStartUs;
      bean.mRequestTimeUs = request.getDurationUs();
      bean.mRequestDataSize = request.getDataSize();
      bean.mRequestHeader = request.getHeader();
      if (request instanceof HttpRequest)
      {
        bean.mRequestHeaderGuid = NetUtils.getRequestHeaderGuid(bean.mRequestHeader);
        String url = ((HttpRequest)request).getUrl();
        // A CONNECT target such as "a.com:443" gets a leading "/", so completeResults treats it as
        // a path. URLs already starting with "/" or http(s) are kept.
        bean.mRequestUrl = ("connect".equalsIgnoreCase(((HttpRequest)request).getMethod())) && (!StringUtils.isEmpty((CharSequence)url)) && (!url.startsWith("/")) && (!url.startsWith("http://")) && (!url.startsWith("https://")) ? "/" + url : url;
      }
      bean.mProtocolType = ProtocolUtils.getHttpProtocol(bean.mRequestUrl);
      // For HTTP/2 sessions the request is read as an Http2Record, and its URL, when not blank,
      // replaces the HTTP one.
      if (tcpSession.isHttp2())
      {
        String url = ((Http2Record)request).getUrl();
        if ((url != null) && (url.trim().length() != 0))
          bean.mRequestUrl = url;
        bean.mProtocolType = ProtocolUtils.getHttp2Protocol(bean.mRequestUrl);
      }
      else if (tcpSession.isWebSocket())
      {
        bean.mProtocolType = ProtocolUtils.getWebSocketProtocol(bean.mRequestUrl);
      }
      bean.mNetStateInfo = toNetStateInfo(request.getNetState());
      if (response != null)
      {
        bean.mResponseTimeUs = (int)(response.getStartTimeUs() - request.getEndTimeUs());
        int downloadTimeUs = response.getDurationUs();
        bean.mDownloadTimeUs = (response.getDataSize() != 0) && (downloadTimeUs == 0) ? 999 : downloadTimeUs;
        bean.mEndTimeUs = response.getEndTimeUs() + sessionStartUs;
        bean.mResponseDataSize = response.getDataSize();
        // The response status is the starting error id; applyErrorCode then overrides it for
        // HTTP/2 and WebSocket records.
        bean.mErrorId = response.getStatusCode();
        applyErrorCode(response, bean);
        bean.mResponseHeader = response.getHeader();
        if (response instanceof HttpResponse)
        {
          bean.mMimeType = NetUtils.getMimeType(((HttpResponse)response).getHeader());
          bean.mResponseHeaderGuid = NetUtils.getResponseHeaderGuid(bean.mResponseHeader);
        }
      }
      else
      {
        bean.mErrorId = 642;
      }
      bean.mDeviceLocalDns = NetUtils.ipToLong(AgentConfig.getLocalDns());
      bean.mIsWebview = false;
      bean.mMemberId = NetworkUtils.getMemberId();
      bean.mKeyValue = NetworkUtils.getKeyValue();
    }
    else
    {
      bean = null;
    }
    return bean;
  }

  // maps HTTP/2 and WebSocket error codes of a record to the result's error id
  private static boolean applyErrorCode(NetRecord record, NetResultBean bean)
  {
    // Returns true for HTTP/2 records (type 3) and WebSocket records (type 2), after setting the
    // error id and storing the raw code as the sub error; other records leave the bean unchanged.
    // HTTP/2 code 0 gives id 0, and unlisted codes give 652. WebSocket close codes outside
    // 1000–4999, and in-range codes missing from the switch such as 1000 or 1004, give 200.
    boolean applied = false;
    int webSocketErrorId = 200;
    if (record != null)
    {
      byte type = record.getType();
      if ((type == 3) && (record instanceof Http2Record))
      {
        int errorId = 0;
        int errorCode = ((Http2Record)record).getErrorCode();
        switch (errorCode)
        {
          case 0:
            break;
          case 1:
            errorId = 641;
            break;
          case 2:
          case 3:
          case 8:
          case 9:
          case 11:
          case 12:
            errorId = 652;
            break;
          case 4:
            errorId = 615;
            break;
          case 5:
          case 10:
            errorId = 703;
            break;
          case 6:
            errorId = 642;
            break;
          case 7:
            errorId = 616;
            break;
          case 200:
            errorId = 200;
            break;
          default:
            errorId = 652;
            break;
        }
        bean.mErrorId = errorId;
        bean.mSubErrorId = errorCode;
        applied = true;
      }
      else if ((type == 2) && (record instanceof WebSocketRecord))
      {
        int closeCode = ((WebSocketRecord)record).getStatusCode();
        if ((closeCode >= 1000) && (closeCode < 5000))
        {
          switch (closeCode)
          {
            case 1001:
              webSocketErrorId = 642;
              break;
            case 1002:
              webSocketErrorId = 641;
              break;
            case 1003:
              webSocketErrorId = 643;
              break;
            case 1005:
              webSocketErrorId = 642;
              break;
            case 1006:
              webSocketErrorId = 641;
              break;
            case 1007:
            case 1008:
            case 1009:
              webSocketErrorId = 616;
              break;
            case 1010:
              webSocketErrorId = 642;
              break;
            case 1011:
              webSocketErrorId = 641;
              break;
            case 1012:
              webSocketErrorId = 616;
              break;
            case 1013:
              webSocketErrorId = 616;
              break;
            case 1015:
              webSocketErrorId = 653;
              break;
            default:
              break;
          }
        }
        bean.mErrorId = webSocketErrorId;
        bean.mSubErrorId = closeCode;
        applied = true;
      }
    }
    return applied;
  }
}
