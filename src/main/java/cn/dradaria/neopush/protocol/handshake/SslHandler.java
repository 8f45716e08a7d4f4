package cn.dradaria.neopush.protocol.handshake;

import android.os.Build;

import cn.dradaria.neopush.commons.PushLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Wraps an SSLEngine over a SocketChannel with two paths chosen by Build.VERSION.SDK_INT. Above 19
 * it uses wrapAndWrite, readAndUnwrap and handshakeLoop; at 19 or below it uses writeAppData,
 * readAppData and doHandshake. The buffer-touching methods synchronize on this instance because
 * the handshake and data paths share netInBuffer and netOutBuffer.
 */
public class SslHandler {
	    
	    private SSLEngine engine;
	    private SocketChannel channel;
	    /**
	     * ssl将body加密包
	     */
	    private ByteBuffer netOutBuffer = null;
	    /**
	     * ssl接收的加密包
	     */
	    private ByteBuffer netInBuffer = null;
	    /**
	     * ssl 原始数据写出用buffer
	     */
	    private ByteBuffer appOutBuffer = null;
	    private int leftover = 0;
	    private boolean handshakeDone = false;
	    private HandshakeListener listener;
	    public SslHandler(SSLEngine engine, SocketChannel channel,HandshakeListener listener) throws SSLException {
	        this.engine = engine;
	        this.channel = channel;
	        this.listener = listener;
	        netOutBuffer = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
	        netInBuffer = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
	        appOutBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
	        engine.beginHandshake();
	    }

	    /**
	     * Runs the handshake first so application data is wrapped only afterwards. Returns the
	     * bytes dst held on entry, or -1 when a flush fails. On success dst is fully consumed.
	     */
	    public synchronized int write(ByteBuffer dst) throws IOException {
	    	handshake();
	    	int returned = 0;
	    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
	            int count = 0;
	            // Captured before the loop because the loop drains dst to zero remaining.
	            returned = dst.remaining();
	            while (dst.remaining() > 0) {
	                count = wrapAndWrite(dst);
	                if (count < 0) {
	                    return -1;
	                }
	            }
	            return returned;
			} else {
		            returned = dst.remaining();
		            writeAppData(channel,engine,dst);
		            return returned;
			}
	        
	    }

	    /**
	     * Every call sleeps 100 ms before taking the lock. Expects out at position 0 and returns
	     * its position, or -1 when the peer or engine has closed; a -2 from readAppData also ends
	     * up as -1.
	     */
	    public int read(ByteBuffer out) throws Exception {
	    	int returned = -1;
	    	try {
				Thread.currentThread().sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	       synchronized (this) {
	    	   if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
	    		 assert out.position() == 0;
				if (readAndUnwrap(out) < 0) {
					return returned;
				}
	    		 handshake();
	    	   }else {
	    		   assert out.position() == 0;
				if (readAppData(channel,engine,out) < 0) {
					return returned;
				}
	    		handshake();
	    	   }
			}
	       return out.position();
	    }

	    /**
	     * Each call clears netOutBuffer and wraps part of src. On BUFFER_OVERFLOW the encrypted
	     * bytes are sent and the wrap is retried. Returns the result of the last flush.
	     */
	    private synchronized int wrapAndWrite(ByteBuffer src) throws IOException {
	    	SSLEngineResult.Status status;
	    	  netOutBuffer.clear();
	    	  PushLog.infoTag("jdoe", "wrapAndWrite");
	    	  do {
	    	    SSLEngineResult res = engine.wrap(src, netOutBuffer);
	    	    status = res.getStatus();
	    	    if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
	    	      // Send what is already encrypted before wrapping the rest.
	    	      flush();
	    	    }
	    	  } while (status == SSLEngineResult.Status.BUFFER_OVERFLOW);

	    	  if (status == SSLEngineResult.Status.CLOSED) {
	    	    throw new IOException("SSLEngine Closed");
	    	  }
	    	  return flush();
	    }

	    private synchronized int flush() throws IOException {
	    	// Flip to drain what wrap produced. A zero-byte write keeps the loop going, so this
	    	// returns only once everything is written or a write reports a negative count.
	    	netOutBuffer.flip();
	    	int count = 0;
	    	int total = 0;
	    	while (netOutBuffer.hasRemaining()) {
		      count = channel.write(netOutBuffer);
				if (count < 0) {
					break;
				}
				total += count;
		    }
	    	PushLog.infoTag("jdoe", "flush");
	    	// Compact puts the buffer back in fill mode and keeps any unsent bytes ahead of the
	    	// next wrap.
	    	netOutBuffer.compact();
	    	// A failed write is reported as is, otherwise the number of bytes written.
	        return count < 0 ? count : total;
	    }

	    /**
	     * Decrypts into dst. netInBuffer keeps, ready to read, the ciphertext that earlier calls
	     * did not unwrap (leftover bytes); new bytes are appended behind them, so a record that
	     * arrives in pieces is unwrapped whole. After the handshake, a call that finds no complete
	     * record and reads nothing returns at once.
	     */
	    private synchronized int readAndUnwrap(ByteBuffer dst) throws IOException {
	      if (!channel.isOpen()) {
	        PushLog.errorTag("asmith", "channel is not open ");
	        return -1;
	      }
	      if (leftover == 0) {
	        netInBuffer.clear();
	        netInBuffer.flip();
	      }
	      boolean needRead = leftover == 0;
	      SSLEngineResult.Status status;
	      do {
	        int readCount = 0;
	        if (needRead) {
	          netInBuffer.compact();
	          readCount = channel.read(netInBuffer);
	          netInBuffer.flip();
	          if (readCount == -1) {
	            // The peer closed the connection.
	            PushLog.errorTag("asmith", "readAndUnwarp read netRecvBuffer -1 " + channel.isConnected());
	            return readCount;
	          }
	        }
	        status = engine.unwrap(netInBuffer, dst).getStatus();
	        if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
	          if (needRead && readCount == 0 && handshakeDone) {
	            break;
	          }
	          // Read from the remote peer again.
	          needRead = true;
	        } else if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
	          // dst buffer is full.
	          break;
	        } else if (status == SSLEngineResult.Status.CLOSED) {
	          dst.flip();
	          PushLog.errorTag("asmith", "status close ");
	          return -1;
	        }
	      } while (status != SSLEngineResult.Status.OK);
	      leftover = netInBuffer.remaining();
	      return dst.position();
	    }
	    
	    /**
		 * 处理SSL发送逻辑，将需要发送的内容进行加密
		 * 
		 * @param channel
		 *            主要用来write
		 * @param engine
		 *            主要进行包装操作
		 * @param buffer
		 *            需要发送的数据
		 * @throws IOException
		 * @throws SSLException
		 */
		protected synchronized void writeAppData(SocketChannel channel,
				SSLEngine engine, ByteBuffer buffer) throws IOException {
			// 拷贝buffer数据
			appOutBuffer.clear();
			// buffer must not hold more bytes than appOutBuffer's capacity, or put throws
			// BufferOverflowException.
			appOutBuffer.put(buffer);
			appOutBuffer.flip();

			// 要将数据写完，然后这里注意判断返回的值
			while (appOutBuffer.hasRemaining()) {
				netOutBuffer.clear();
				SSLEngineResult result = engine.wrap(appOutBuffer,
						netOutBuffer);
				switch (result.getStatus()) {
				case OK:
					netOutBuffer.flip();
					while (netOutBuffer.hasRemaining()) {
						channel.write(netOutBuffer);
					}

					PushLog.debug("Message sent to the server: ");
					break;
				// netOutBuffer is replaced by a larger one, and the loop retries the wrap because
				// appOutBuffer still has data.
				case BUFFER_OVERFLOW:
					// Grow the packet buffer and retry
					netOutBuffer = expandPacketBuffer(engine,
							netOutBuffer);
					break;
				case BUFFER_UNDERFLOW:
					throw new SSLException(
							"Buffer underflow occured after a wrap. I don't think we should ever get here.");
				// Sends the closing handshake, closes the channel and drops the rest of the data.
				case CLOSED:
					close(channel, engine);
					return;
				default:
					throw new IllegalStateException("Invalid SSL status: "
							+ result.getStatus());
				}
			}
		}

		/**
		 * 处理SSL数据读接收逻辑，将接收的加密数据进行解密
		 * 
		 * @param channel
		 *            read 主要用来read数据
		 * @param engine
		 *            解包
		 * @param buffer
		 *            存放接收的数据
		 * @throws IOException
		 * @throws SSLException
		 * @throws Exception
		 */
		protected synchronized int readAppData(SocketChannel channel, SSLEngine engine,
				ByteBuffer buffer) throws Exception {
			// Returns -2 when buffer is too small, -1 on end of stream or CLOSED, 0 when nothing
			// was available, and otherwise the decrypted byte count. Ciphertext not yet unwrapped
			// stays in netInBuffer for the next call, and buffer is cleared first.
			int returned = -1;
			// read the message from the server
			int read = channel.read(netInBuffer);
			// 可以读到数据的情况
			if (read > 0) {
				netInBuffer.flip();
				// peer's message
				buffer.clear();
				unwrapLoop:
				while (netInBuffer.hasRemaining()) {
					SSLEngineResult result = engine.unwrap(netInBuffer, buffer);
					switch (result.getStatus()) {
					case BUFFER_OVERFLOW:
						// buffer不够大，向外层提示
						netInBuffer.compact();
						return -2;
					// OK continues with the remaining ciphertext; BUFFER_UNDERFLOW keeps the
					// partial record for the next read.
					case OK:
						PushLog.infoTag("jdoe", "OK");
						break;
					case BUFFER_UNDERFLOW:
						// 当Status返回为BUFFER_UNDERFLOW时，数据还没取完，不能return，继续处理
						break unwrapLoop;
					case CLOSED:
						close(channel, engine);
						return returned;
					default:
						throw new IllegalStateException("Invalid SSL status: "
								+ result.getStatus());
					}
				}
			
				
			} else if (read < 0) {
				// 对端已关闭
				shutdown(channel, engine);
				return returned;
			} else if (read == 0) {
				return 0;
			}
			netInBuffer.compact();
			PushLog.infoTag("jdoe", "peerAppData position "+buffer.position());
			returned = buffer.position();
			return returned;
		}
		/**
		 * 关闭SSLEngine，让相应的in和out都到close状态
		 * 
		 * @param channel
		 * @param engine
		 * @throws IOException
		 */
		protected void close(SocketChannel channel, SSLEngine engine)
				throws IOException {
			// Closing outbound makes the engine report NEED_WRAP, so doHandshake sends the close
			// message before the channel is closed.
			engine.closeOutbound();
			doHandshake(channel, engine);
			channel.close();
		}

		/**
		 * 无条件close掉Inbound
		 * 
		 * @param channel
		 * @param engine
		 * @throws IOException
		 */
		protected void shutdown(SocketChannel channel, SSLEngine engine)
				throws IOException {
			// closeInbound throws when no close message came from the peer. That is expected after
			// end of stream and is only logged.
			try {
				engine.closeInbound();
			} catch (Exception e) {
				PushLog.error("This engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream.");
				// This exception is normal and can be ignored
			}
			
			close(channel, engine);
		}

		/**
		 * 最初建立连接时进行握手的逻辑
		 * 
		 * @param channel
		 * @param engine
		 * @return true if the handshake loop completes, false if the channel
		 *         or engine was already closed
		 * @throws IOException
		 *             if an error occurs during read/write to the socket channel
		 *             or any other error occurs
		 */
		protected synchronized boolean doHandshake(SocketChannel channel, SSLEngine engine)
				throws IOException {
			// handshakeDone stays false until the loop exits. The method returns false only when
			// the engine has already closed both ways.
			handshakeDone = false;
			SSLEngineResult.HandshakeStatus handshakeStatus;

			handshakeStatus = engine.getHandshakeStatus();

			// Local buffers used only for the handshake.
			int appBufferSize = engine.getSession().getApplicationBufferSize();
			ByteBuffer myAppData;
			ByteBuffer peerAppData;
			// Buffers are cleared only when a handshake is pending, and any ciphertext still
			// waiting in them is dropped.
			if (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED
					&& handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
				myAppData = ByteBuffer.allocate(appBufferSize);
				peerAppData = ByteBuffer.allocate(appBufferSize);
				netOutBuffer.clear();
				netInBuffer.clear();
			} else {
				myAppData = null;
				peerAppData = null;
			}

			// Process handshaking message
			while (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED
					&& handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
				switch (handshakeStatus) {
				case NEED_UNWRAP:
					// Receive handshaking data from peer
					if (channel.read(netInBuffer) < 0) {
						// The channel has reached end-of-stream
						if (engine.isInboundDone() && engine.isOutboundDone()) {
							return false;
						} else {
							try {
								engine.closeInbound();
							} catch (SSLException e) {
								PushLog.error("This engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream.");
							}
							engine.closeOutbound();
							handshakeStatus = engine.getHandshakeStatus();
						}
						break;
					}
					// Process incoming handshaking data
					netInBuffer.flip();
					SSLEngineResult res;
					try {
						res = engine.unwrap(netInBuffer, peerAppData);
						// Compact returns the buffer to fill mode and keeps unconsumed bytes for
						// the next read.
						netInBuffer.compact();
						handshakeStatus = res.getHandshakeStatus();
					} catch (SSLException sslException) {
						PushLog.error("A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection...");
						engine.closeOutbound();
						handshakeStatus = engine.getHandshakeStatus();
						break;
					}
					switch (res.getStatus()) {
					case OK:
						break;
					case BUFFER_UNDERFLOW:
						// A partial record needs more room; the bytes already received are copied
						// into the new buffer.
						netInBuffer = expandIfNeeded(engine, netInBuffer);
						break;
					case BUFFER_OVERFLOW:
						// Whenever the peer's application data is produced,
						// it will be appended to the current peerAppData
						// buffer, so we will need to double its size
						peerAppData = expandAppBuffer(engine, peerAppData);
						break;
					case CLOSED:
						if (engine.isOutboundDone()) {
							return false;
						} else {
							engine.closeOutbound();
							handshakeStatus = engine.getHandshakeStatus();
							break;
						}
					default:
						throw new IllegalStateException("Invalid SSL status: "
								+ res.getStatus());
					}
					break;
				case NEED_WRAP:
					// empty the local network packet buffer.
					netOutBuffer.clear();
					// Generate handshaking data
					try {
						res = engine.wrap(myAppData, netOutBuffer);
						handshakeStatus = res.getHandshakeStatus();
					} catch (SSLException sslException) {
						PushLog.error("A problem was encountered while processing the data that caused the SSLEngine to abort. Will try to properly close connection...");
						engine.closeOutbound();
						handshakeStatus = engine.getHandshakeStatus();
						break;
					}
					// Check status
					switch (res.getStatus()) {
					case OK:
						netOutBuffer.flip();
						// Send the handshaking data to peer
						while (netOutBuffer.hasRemaining()) {
							channel.write(netOutBuffer);
						}
						break;
					case BUFFER_OVERFLOW:
						// Grow the packet buffer and retry
						netOutBuffer = expandPacketBuffer(engine, netOutBuffer);
						break;
					case BUFFER_UNDERFLOW:
						throw new SSLException(
								"Buffer underflow occured after a wrap. I don't think we should ever get here.");
					// The engine has produced its close message; send it, then let the status read
					// below end the loop.
					case CLOSED:
						try {
							netOutBuffer.flip();
									while (netOutBuffer.hasRemaining()) {
										channel.write(netOutBuffer);
									}
									netInBuffer.clear();
							} catch (Exception e) {
								PushLog.error("Failed to send server's CLOSE message due to socket channel's failure.");
								handshakeStatus = engine.getHandshakeStatus();
							}
						break;
					default:
						throw new IllegalStateException("Invalid SSL status: "
								+ res.getStatus());
					}
					break;
				case NEED_TASK:
					// A new single-thread executor is made on every visit. Tasks run on another
					// thread, so the status read afterwards may still be NEED_TASK and the loop
					// comes back here.
					ExecutorService exec = Executors.newSingleThreadExecutor();
					Runnable task;
					while ((task = engine.getDelegatedTask()) != null) {
						exec.execute(task);
					}
					exec.shutdown();
					handshakeStatus = engine.getHandshakeStatus();
					break;
				case FINISHED:
					// Never reached: the loop stops on FINISHED.
					break;
				case NOT_HANDSHAKING:
					break;
				default:
					throw new IllegalStateException("Invalid SSL status: "
							+ handshakeStatus);
				}
				// Always re-read from the engine, overriding whatever the branch set, and the
				// listener sees every step.
				handshakeStatus = engine.getHandshakeStatus();
				listener.onHandshakeStatus(handshakeStatus);
			}
			handshakeDone = true;
			return true;
		}

		/**
		 * 扩张加密包缓冲区 Allocates a new buffer of at least the packet buffer
		 * size of the given engine, or twice the current capacity if that is
		 * already big enough.
		 * 
		 * @param engine
		 *            the local SSLEngine.
		 * @param buffer
		 *            ByteBuffer current netOutBuffer.
		 * @return ByteBuffer a new, larger buffer.
		 */
		protected ByteBuffer expandPacketBuffer(SSLEngine engine,
				ByteBuffer buffer) {
			return allocateLarger(buffer, engine.getSession()
					.getPacketBufferSize());
		}

		/**
		 * 扩张应用数据缓冲区 Allocates a new buffer of at least the application
		 * buffer size of the given engine, or twice the current capacity if that
		 * is already big enough.
		 * 
		 * @param engine
		 *            the local SSLEngine.
		 * @param buffer
		 *            ByteBuffer current myAppData and peerAppData.
		 * @return ByteBuffer a new, larger buffer.
		 */
		protected ByteBuffer expandAppBuffer(SSLEngine engine, ByteBuffer buffer) {
			return allocateLarger(buffer, engine.getSession()
					.getApplicationBufferSize());
		}

		/**
		 * 扩大现有的缓冲区 Will allocate a new buffer with the given size which is greater
		 * than the current capacity. If the given size is not greater than the
		 * current capacity then it will allocate a new bigger buffer with two times
		 * the current buffer size.
		 * 
		 * @param buffer
		 *            ByteBuffer buffer to be enlarged.
		 * @param size
		 *            int size of the new buffer to be created
		 * @return ByteBuffer a new buffer with the given size or twice the
		 *         current capacity.
		 */
		protected ByteBuffer allocateLarger(ByteBuffer buffer, int size) {
			// Worked example: with capacity 16709 and size 17000 this gives 17000, while size
			// 16709 gives 33418. Contents are not copied.
			if (size > buffer.capacity()) {
				return ByteBuffer.allocate(size);
			} else {
				return ByteBuffer.allocate(buffer.capacity() * 2);
			}
		}

		/**
		 * 判断接收缓冲区是否需要扩张，且扩张 If the given ByteBuffer's limit does not
		 * exceed the packet buffer size of the given engine, a larger buffer is
		 * allocated and the contents are copied into it.
		 * 
		 * @param engine
		 *            SSLEngine current local peer SSLEngine
		 * @param buffer
		 *            the buffer to be checked
		 * @return ByteBuffer the current buffer or a new one which is bigger.
		 */
		protected ByteBuffer expandIfNeeded(SSLEngine engine, ByteBuffer buffer) {
			// Grows only while the limit has not passed the packet size. Flip exposes the bytes
			// written so far, and the new buffer is returned in fill mode after them.
			if (engine.getSession().getPacketBufferSize() >= buffer.limit()) {
				ByteBuffer byteBuffer = expandPacketBuffer(engine, buffer);
				buffer.flip();
				byteBuffer.put(buffer);
				return byteBuffer;
			} else {
				return buffer;
			}
		}
		/**
		 * 握手接口
		 * @throws IOException
		 */
		protected synchronized void handshake() throws IOException {
		       // 19 or below uses the blocking-style doHandshake; above 19 uses handshakeLoop.
		       if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				doHandshake(channel, engine);
			}else {
				handshakeLoop(true);
			}
		}
		/**
		 * 握手方法 SDK_INT大于19时用 逻辑一直在循环里
		 * @param mustHaveIncomingData
		 * @throws IOException
		 */
		protected synchronized void handshakeLoop(boolean mustHaveIncomingData) throws IOException {
			 SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
			 handshakeDone = false;
		        ByteBuffer appBuffer =null;
		        if(hs != SSLEngineResult.HandshakeStatus.FINISHED && hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
		          // Allocated only when a handshake is pending, which is the only case where the
		          // loop body runs.
		          appBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		        }
		        while(hs != SSLEngineResult.HandshakeStatus.FINISHED && hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
		          switch(hs) {
		            case NEED_TASK:
		            	PushLog.infoTag("jdoe", "NEED_TASK");
		              final ExecutorService executor = Executors.newSingleThreadExecutor();
		              Runnable runnable;
		              while ((runnable = engine.getDelegatedTask()) != null) {
		                executor.execute(runnable);
		              }
		              executor.shutdown();
		              try {
		                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		              } catch (InterruptedException e) {
		                Thread.currentThread().interrupt();
		                throw new InterruptedIOException("Interrupted while running handshake tasks");
		              }
		              break;
		            case NEED_UNWRAP:
		            	PushLog.infoTag("jdoe", "NEED_UNWRAP");
		              appBuffer.clear();
		              if (readAndUnwrap(appBuffer) < 0) {
		                throw new IOException("SSLHandshake failed when need unwrap");
		              }
		              // Handshake unwraps are expected to yield no application data. This is
		              // checked only when assertions are enabled.
		              assert appBuffer.position() == 0;
		              break;
		            case NEED_WRAP:
		            	PushLog.infoTag("jdoe", "NEED_WRAP");
		              // clear().flip() leaves position and limit at 0, so wrap emits handshake
		              // data only.
		              appBuffer.clear().flip();
		              if (wrapAndWrite(appBuffer) < 0) {
		                throw new IOException("SSLHandshake failed when need wrap");
		              }
		              break;
		            default:
		              break;
		          }
		          hs = engine.getHandshakeStatus();
		          listener.onHandshakeStatus(hs);
		        }
		       handshakeDone = true;
		    }
}
