package cn.dradaria.neopush.protocol.handshake;

import javax.net.ssl.SSLEngineResult;

/**
 * SSL握手信息交换状态
 */
public interface HandshakeListener {
  /**
   * 通知SSL握手信息交换的当前状态
   *
   * @param status HandshakeStatus
   */
  void onHandshakeStatus(SSLEngineResult.HandshakeStatus status);
}
