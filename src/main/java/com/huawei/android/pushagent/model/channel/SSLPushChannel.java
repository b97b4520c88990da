/*
 * Keeps one TLS connection to a push server, opened and read on a background SocketReadThread
 * while other threads send and close. connect() starts that thread, which first runs connectSync.
 * That builds a TLS context from a bundled trust store and layers it over a plain socket from
 * createSocket, either direct or through an HTTP CONNECT proxy. The thread then runs process,
 * which reads one-byte command ids and decodes messages through IDMapMessage. Progress goes out as
 * broadcast intents: CONNECTING, CONNECTED, MSG_RECEIVED, MSG_SENT and CHANNEL_CLOSED. The socket
 * and its two streams are shared: connectSync sets them on the reader thread, send writes to the
 * output stream, and close nulls all three and interrupts the reader.
 */
package com.huawei.android.pushagent.model.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.PowerManager;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.datatype.PushException;
import com.huawei.android.pushagent.datatype.pushmessage.PushDataReqMessage;
import com.huawei.android.pushagent.datatype.pushmessage.basic.IDMapMessage;
import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.model.connectmgr.SocketInfo;
import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.PushConst;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLPushChannel implements IPushChannel {
    private static final String TAG = "PushLogS2306";
    private static final String TRUST_FILE = "rootca_0727.bks";
    /**
     * Static, so one wake lock slot is shared by every instance; each new connection attempt
     * replaces it with a fresh lock held for at most one second.
     */
    private static PowerManager.WakeLock mWakeLockForThread = null;
    /**
     * Input and output streams of mSSLSocket; both are non-null only between a successful
     * connectSync and the next close(), which is what hasConnection tests.
     */
    private InputStream dis;
    private OutputStream dos;
    private Context mContext;
    private SSLSocket mSSLSocket;
    private SocketInfo mSocketInfo;
    /**
     * The reader thread for the current connection; connect() starts a new one only when this is
     * null or no longer alive.
     */
    private SocketReadThread socketThread = null;

    /**
     * Owns the whole life of one connection: connect, read until failure or end of stream,
     * broadcast CHANNEL_CLOSED, then close the channel.
     */
    class SocketReadThread extends Thread {
        private InetSocketAddress sAddr;

        public SocketReadThread(InetSocketAddress addr) {
            // The thread name carries its start time, e.g. SocketRead_14:05:09, which tells apart
            // the threads of successive connection attempts in logs.
            super("SocketRead_" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
            this.sAddr = addr;
        }

        /**
         * process() never returns normally because it always ends by throwing. So the "normal to
         * quit" branch runs only when connectSync returns false; every other end goes through the
         * catch and puts a PushException in the CHANNEL_CLOSED intent.
         */
        public void run() {
            long connectStartTime = System.currentTimeMillis();
            try {
                if (SSLPushChannel.this.connectSync(this.sAddr)) {
                    // Restarting the clock here makes connect_time measure how long the session
                    // lasted; if connectSync throws instead, it measures the failed attempt from
                    // thread start.
                    connectStartTime = System.currentTimeMillis();
                    process();
                }
                Log.d("PushLogS2306", "normal to quit.");
                long totalConnectTime = System.currentTimeMillis() - connectStartTime;
                Intent goToCloseIntent = new Intent("com.huawei.android.push.intent.CHANNEL_CLOSED").putExtra("connect_time", totalConnectTime);
                PushService.broadcast(goToCloseIntent);
            } catch (Exception ex) {
                Log.e("PushLogS2306", "connect cause :" + ex.toString(), ex);
                PushException pushExceptino = new PushException(ex);
                setSocketInfoWhenExp(ex);
                long totalConnectTime = System.currentTimeMillis() - connectStartTime;
                Intent exitIntent = new Intent("com.huawei.android.push.intent.CHANNEL_CLOSED").putExtra("push_exception", pushExceptino).putExtra("connect_time", totalConnectTime);
                PushService.broadcast(exitIntent);
            } finally {
                Log.i("PushLogS2306", "total connect Time:" + (System.currentTimeMillis() - connectStartTime) + " process quit, so close socket");
                // Runs on every exit path; close() nulls the streams and socket, so hasConnection
                // turns false and a later connect() can start a fresh thread once this one ends.
                SSLPushChannel.this.close();
            }
            Log.d("PushLogS2306", "connect thread exit!");
        }

        /**
         * Records disconnect details in mSocketInfo only when the
         * cloudpush_isSupportCollectSocketInfo config flag is on.
         */
        private void setSocketInfoWhenExp(Exception ex) {
            if (((Boolean) SystemConfigMgr.getValue(SSLPushChannel.this.mContext, "cloudpush_isSupportCollectSocketInfo")).booleanValue()) {
                String connectionDuration = "";
                long socketDisconnectTime = System.currentTimeMillis();
                if (!TextUtils.isEmpty(SSLPushChannel.this.mSocketInfo.getmSocketConnectTime())) {
                    // Duration in whole seconds: a disconnect 90,500 ms after the recorded connect
                    // time gives "90". It stays empty when no connect time is recorded.
                    connectionDuration = String.valueOf((socketDisconnectTime - CommFun.getLongTime(SSLPushChannel.this.mSocketInfo.getmSocketConnectTime())) / 1000);
                    Log.e("PushLogS2306", "connectionDuration=" + connectionDuration);
                }
                SSLPushChannel.this.mSocketInfo.setmConnectionDuration(connectionDuration);
                SSLPushChannel.this.mSocketInfo.setmSocketDisconnectTime(socketDisconnectTime);
                String socketSubStr = "";
                String expStr = ex.toString();
                if (!TextUtils.isEmpty(expStr)) {
                    // Keeps the text after the last colon, so "java.net.SocketException:
                    // Connection reset" gives " Connection reset" with its leading space; with no
                    // colon, lastIndexOf gives -1 and the whole string is kept.
                    int lastColon = expStr.lastIndexOf(":");
                    socketSubStr = expStr.substring(lastColon + 1);
                }
                String socketDisconnExp;
                String socketExpType;
                // If an earlier disconnect text is still recorded, both the new full text and the
                // new short type get that earlier text appended after a space, so repeated
                // failures accumulate in one record.
                if (!TextUtils.isEmpty(SSLPushChannel.this.mSocketInfo.getmSocketDisconnExp())) {
                    socketDisconnExp = new StringBuilder(String.valueOf(expStr)).append(" ").append(SSLPushChannel.this.mSocketInfo.getmSocketDisconnExp()).toString();
                    socketExpType = new StringBuilder(String.valueOf(socketSubStr)).append(" ").append(SSLPushChannel.this.mSocketInfo.getmSocketDisconnExp()).toString();
                    Log.e("PushLogS2306", "exception is not null.socketDisconnExp=" + socketDisconnExp);
                } else {
                    socketDisconnExp = expStr;
                    socketExpType = socketSubStr;
                }
                SSLPushChannel.this.mSocketInfo.setmSocketDisconnExp(socketDisconnExp);
                SSLPushChannel.this.mSocketInfo.setmSocketExpType(socketExpType);
                SSLPushChannel.this.mSocketInfo.setmCurrentNetworkStatus(CommFun.getAvailableNetwork(SSLPushChannel.this.mContext));
            }
        }

        /**
         * Reads messages until end of stream or interruption and always exits by throwing a
         * PushException with Err_Read, either wrapping the failure or carrying " read normal
         * Exit".
         */
        private void process() throws PushException {
            try {
                // command id already read by the previous data message, -1 if none
                int cmdId = -1;
                // The interrupt flag is checked only between messages; a blocked socket read does
                // not react to interrupt(), so it ends only when data arrives, the stream ends or
                // the read fails.
                while (!isInterrupted()) {
                    int read;
                    if (-1 != cmdId) {
                        read = cmdId;
                        cmdId = -1;
                    } else {
                        read = SSLPushChannel.this.dis.read();
                    }
                    // -1 means the stream has ended; leaving the loop reaches the final throw, so
                    // even end of stream is reported as an Err_Read exception.
                    if (-1 == read) {
                        Log.d("PushLogS2306", "read -1 data, socket may be close");
                        break;
                    }
                    byte[] obj = new byte[1];
                    obj[0] = (byte) read;
                    String cmd = CommFun.byte2HexString(obj);
                    Log.d("PushLogS2306", "received a msg cmdId:" + cmd);
                    try {
                        PushMessage msg;
                        // The id is compared as a signed byte, so a read value of 208 (0xD0) only
                        // matches after the cast turns it into -48.
                        if (PushDataReqMessage.getID() == ((byte) read)) {
                            Log.d("PushLogS2306", "is PushDataReqMessage set read TimeOut 100");
                            // While this message is decoded, reads wait at most 100 ms instead of
                            // indefinitely; the timeout goes back to 0 right after, and the
                            // finally does the same if decoding throws.
                            SSLPushChannel.this.mSSLSocket.setSoTimeout(100);
                            msg = IDMapMessage.getEntityByCmdId((byte) read, SSLPushChannel.this.dis);
                            if (msg != null) {
                                PushDataReqMessage psDataMsg = (PushDataReqMessage) msg;
                                // A next command id other than -1 is kept in cmdId, and the next
                                // loop pass uses it instead of reading a byte from the stream.
                                if (psDataMsg.getmNextCMDID() != -1) {
                                    Log.d("PushLogS2306", "is get next cmdId, so set it");
                                    cmdId = psDataMsg.getmNextCMDID();
                                }
                            }
                            SSLPushChannel.this.mSSLSocket.setSoTimeout(0);
                        } else {
                            msg = IDMapMessage.getEntityByCmdId((byte) read, SSLPushChannel.this.dis);
                        }
                        // A null result means the id gave no message; it is logged and the loop
                        // reads the next byte as a new command id.
                        if (msg != null) {
                            Intent msgIntent = new Intent("com.huawei.android.push.intent.MSG_RECEIVED");
                            msgIntent.putExtra("push_msg", msg);
                            PushService.broadcast(msgIntent);
                        } else {
                            Log.e("PushLogS2306", "received invalid msg, cmdId" + cmd);
                        }
                    } catch (InstantiationException e) {
                        // An InstantiationException is only logged, and the loop goes on with the
                        // next byte from the stream.
                        Log.e("PushLogS2306", "call getEntityByCmdId(cmd:" + read + " cause InstantiationException");
                    } catch (Exception ex) {
                        // A message read only in part leaves the stream out of step, so the
                        // connection is given up rather than its rest read as command ids.
                        Log.e("PushLogS2306", "call getEntityByCmdId(cmd:" + read + " Exception");
                        // The outer catch wraps this rethrown exception as an Err_Read
                        // PushException.
                        throw ex;
                    } finally {
                        // The null check is needed because close() on another thread may already
                        // have cleared mSSLSocket.
                        if (SSLPushChannel.this.mSSLSocket != null) {
                            SSLPushChannel.this.mSSLSocket.setSoTimeout(0);
                        }
                    }
                }
            } catch (Exception e2) {
                throw new PushException(e2, PushException.ErrorType.Err_Read);
            }
            // Reached after end of stream or an interrupt, so even a clean end reaches run() as an
            // exception.
            throw new PushException(" read normal Exit", PushException.ErrorType.Err_Read);
        }
    }

    public SSLPushChannel(Context context) {
        init(context);
    }

    /**
     * Does nothing for a null address and throws when CommFun.getAvailableNetwork reports -1. It
     * also does nothing when already connected or while a live reader thread is still connecting.
     * Otherwise it starts a new SocketReadThread, so a new reader starts only after the previous
     * one has ended.
     */
    public synchronized void connect(SocketAddress addr) throws PushException {
        Log.d("PushLogS2306", "enter SSLPushChannel:connect(" + addr + ")");
        if (addr == null) {
            Log.i("PushLogS2306", "when connect addr is null, cannot connect");
        } else if (CommFun.getAvailableNetwork(this.mContext) == -1) {
            Log.e("PushLogS2306", "no network, so cannot connect");
            throw new PushException("network is invalidate");
        } else if (hasConnection()) {
            Log.d("PushLogS2306", "aready connect, need not connect more");
        } else if (this.socketThread == null || !this.socketThread.isAlive()) {
            Log.d("PushLogS2306", "begin to create new socket, so close socket");
            // A partial wake lock held for up to 1000 ms keeps the CPU awake until the new thread
            // reaches its socket connect, where createSocket releases it. It is not reference
            // counted, so one release() frees it.
            mWakeLockForThread = ((PowerManager) this.mContext.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mWakeLockForThread");
            mWakeLockForThread.setReferenceCounted(false);
            mWakeLockForThread.acquire(1000);
            // Clears streams and socket left by a finished thread before the new one starts; the
            // old thread is already dead here, so abortThread has nothing to interrupt.
            close();
            this.socketThread = new SocketReadThread((InetSocketAddress) addr);
            this.socketThread.start();
        } else {
            Log.d("PushLogS2306", "It is in connecting...");
        }
    }

    /**
     * Unsynchronized read of the shared fields; true only after connectSync has set both streams
     * on a connected socket and before close() clears them.
     */
    public boolean hasConnection() {
        if (this.mSSLSocket == null || !this.mSSLSocket.isConnected() || this.dis == null || this.dos == null) {
            return false;
        }
        return true;
    }

    /**
     * Writes the whole encoded message in one write on the caller's thread. MSG_SENT is broadcast
     * only after write() returns, so an IOException propagates with no broadcast; a null stream or
     * null message is only logged.
     */
    public synchronized void send(PushMessage msg) throws IOException {
        Log.d("PushLogS2306", "enter SSLPushChannel:send(msg:" + msg + ")");
        if (!(this.dos == null || msg == null)) {
            byte[] data = msg.encode();
            Log.i("PushLogS2306", "send the data:" + CommFun.byte2HexString(data));
            if (data != null) {
                this.dos.write(data);
                Intent sentIntent = new Intent("com.huawei.android.push.intent.MSG_SENT").putExtra("push_msg", msg);
                PushService.broadcast(sentIntent);
            } else {
                Log.e("PushLogS2306", "call encode failed, pushMsg:" + msg);
            }
        } else {
            Log.e("PushLogS2306", "when send msg:" + msg + " dos is null, or msg is null");
        }
    }

    /**
     * Each resource is closed in its own try with its field nulled in finally, so a failing close
     * still clears every field and the later steps still run. Repeated calls find null fields and
     * only reach abortThread.
     */
    public synchronized void close() {
        Log.d("PushLogS2306", "enter SSLPushChannel:close()");
        try {
            if (this.dis != null) {
                this.dis.close();
            }
        } catch (IOException ex) {
            Log.e("PushLogS2306", "close dis error: " + ex.toString(), ex);
        } finally {
            this.dis = null;
        }
        try {
            if (this.dos != null) {
                this.dos.close();
            }
        } catch (IOException ex) {
            Log.e("PushLogS2306", "close dos error: " + ex.toString(), ex);
        } finally {
            this.dos = null;
        }
        try {
            if ((this.mSSLSocket != null) && (!this.mSSLSocket.isClosed())) {
                this.mSSLSocket.close();
            }
        } catch (IOException ex) {
            Log.e("PushLogS2306", "close socket error: " + ex.toString(), ex);
        } finally {
            this.mSSLSocket = null;
        }
        // When close() runs from the reader thread's own finally, this interrupts the current
        // thread, which is already exiting.
        abortThread();
    }

    /**
     * Synchronized on the channel while acting on the static lock; it only releases a lock that is
     * still held, not one whose 1000 ms timeout already ran out.
     */
    private synchronized void releaseWakeLockForThread() {
        if (mWakeLockForThread != null && mWakeLockForThread.isHeld()) {
            mWakeLockForThread.release();
        }
    }

    /**
     * Returns a connected plain TCP socket to host:port, either direct or tunnelled through the
     * system HTTP proxy; on IOException the socket is closed before the exception propagates.
     */
    private Socket createSocket(String host, int port) throws UnknownHostException, IOException {
        Socket socket = new Socket();
        if (((Boolean) SystemConfigMgr.getValue(this.mContext, "cloudpush_isSupportCollectSocketInfo")).booleanValue()) {
            int socketHashCode = socket.hashCode();
            // The socket id is the current date formatted as yyyyMMdd followed by the socket's
            // hash code.
            String socketId = new StringBuilder(String.valueOf(CommFun.getTimeString(System.currentTimeMillis(), "yyyyMMdd"))).append(socketHashCode).toString();
            Log.d("PushLogS2306", new StringBuilder("socketId=").append(socketId).toString());
            this.mSocketInfo.setmSocketId(socketId);
            this.mSocketInfo.setmCreateSocketTime(System.currentTimeMillis());
        }
        try {
        String proxyIp = Proxy.getHost(this.mContext);
        int proxyPort = Proxy.getPort(this.mContext);
        // Connects directly when no proxy host is set, when the proxy port is -1, or when
        // CommFun.getAvailableNetwork returns 1; otherwise it goes through the proxy.
        if ((proxyIp == null || proxyIp.length() <= 0 || proxyPort == -1) || 1 == CommFun.getAvailableNetwork(this.mContext)) {
            Log.i("PushLogS2306", "create socket without proxy");
            // The wake lock taken in connect() is released just before the blocking connect, which
            // may wait up to 30 s.
            releaseWakeLockForThread();
            socket.connect(new InetSocketAddress(host, port), 30000);
        } else {
            Log.i("PushLogS2306", new StringBuilder("use Proxy ").append(proxyIp).append(":").append(proxyPort).append(" to connect to push server.").toString());
            Log.i("PushLogS2306", new StringBuilder("proxyIp=").append(proxyIp).append("--proxyPort=").append(proxyPort).toString());
            releaseWakeLockForThread();
            socket.connect(new InetSocketAddress(proxyIp, proxyPort), 30000);
            String hostport = "CONNECT " + host + ":" + port;
            Log.i("PushLogS2306", new StringBuilder("host=").append(host).append("--port=").append(port).toString());
            OutputStream out = socket.getOutputStream();
            // The tunnel request is a "CONNECT host:port HTTP/1.1" line, a Host line built from
            // the same hostport string, and a blank line, encoded as UTF-8.
            byte[] linkData = new StringBuilder(String.valueOf(hostport)).append(" HTTP/1.1\r\nHost: ").append(hostport).append("\r\n\r\n").toString().getBytes("UTF-8");
            out.write(linkData);
            InputStream responseIn = socket.getInputStream();
            StringBuilder got = new StringBuilder(100);
            // read the proxy response up to the "\r\n\r\n" that ends its headers
            int nlchars = 0;
            // nlchars counts progress through CR LF CR LF: CR at 0 or 2 and LF at 1 or 3 raise it,
            // any other character resets it to 0. So "HTTP/1.1 200 OK\r\n\r\n" stops right after
            // its last LF, and end of stream first gives IOException "Invalid response".
            do {
                int read = responseIn.read();
                if (read == -1) {
                    throw new IOException("Invalid response");
                }
                char c = (char) read;
                got.append(c);
                if ((nlchars == 0 || nlchars == 2) && c == '\r') {
                    nlchars++;
                } else if ((nlchars == 1 || nlchars == 3) && c == '\n') {
                    nlchars++;
                } else {
                    nlchars = 0;
                }
            } while (nlchars != 4);
            String gotstr = got.toString();
            // Only the first line of the proxy reply is taken from the buffer, for the log.
            String data = new BufferedReader(new StringReader(gotstr)).readLine();
            Log.i("PushLogS2306", new StringBuilder("read data:").append(data).toString());
        }
        // Sets a 20 s read timeout on the plain socket; connectSync sets the TLS socket's timeout
        // to 0 once the streams are obtained.
        socket.setSoTimeout(20000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Returns false when addr holds no resolved InetAddress. On success the streams are set and
     * CONNECTED is broadcast. Any failure, including the explicit one for a null SSL socket, is
     * rethrown wrapped as an Err_Connect PushException.
     */
    private boolean connectSync(InetSocketAddress addr) throws PushException {
        boolean isConnected = true;
        long connectStartTime;
        try {
            connectStartTime = System.currentTimeMillis();
            Intent conntingIntent = new Intent("com.huawei.android.push.intent.CONNECTING");
            conntingIntent.putExtra("connect_times", connectStartTime);
            PushService.broadcast(conntingIntent);
            // Trust comes only from the BKS keystore bundled as asset TRUST_FILE, so the server's
            // chain must lead to a certificate in it; no client key managers are given.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("X509");
            KeyStore trustKeyStore = KeyStore.getInstance("BKS");
            InputStream is = this.mContext.getAssets().open(TRUST_FILE);
            try {
                is.reset();
                trustKeyStore.load(is, "123456".toCharArray());
            } finally {
                is.close();
            }
            trustManager.init(trustKeyStore);
            sslContext.init(null, trustManager.getTrustManagers(), null);
            // The clock restarts here so the logged connetTime covers socket creation and TLS
            // layering, not keystore loading.
            connectStartTime = System.currentTimeMillis();
            Log.d("PushLogS2306", "start to create socket.");
            if (addr == null || addr.getAddress() == null) {
                Log.e("PushLogS2306", new StringBuilder("the addr is ").append(addr).append(" the address is :").append(addr.getAddress()).toString());
                isConnected = false;
            } else {
                String ip = addr.getAddress().getHostAddress();
                int port = addr.getPort();
                Socket socket = createSocket(ip, port);
                // TLS is layered over the already connected plain socket, which may be a proxy
                // tunnel; the final true makes closing the SSL socket also close the plain one.
                this.mSSLSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, ip, port, true);
                if (this.mSSLSocket == null) {
                    Log.e("PushLogS2306", "create SSLSocket failed");
                    throw new PushException("create SSLSocket failed", PushException.ErrorType.Err_Connect);
                }
                CommFun.ctrlSockets(1, CommFun.getSocketFd(this.mSSLSocket));
                // Only the cipher suites listed in PushConst.Certificate.CLIENT_CIPHER_SUITES are
                // enabled.
                this.mSSLSocket.setEnabledCipherSuites(PushConst.Certificate.CLIENT_CIPHER_SUITES);
                Log.d("PushLogS2306", "server ip:" + addr.getAddress().getHostAddress() + ",server port:" + addr.getPort() + ",socket ip:" + this.mSSLSocket.getLocalAddress().getHostAddress() + ",socket port:" + this.mSSLSocket.getLocalPort() + ",pkgName:" + this.mContext.getPackageName());
                this.dis = this.mSSLSocket.getInputStream();
                this.dos = this.mSSLSocket.getOutputStream();
                // 0 means reads wait without limit, replacing the 20 s timeout set in
                // createSocket.
                this.mSSLSocket.setSoTimeout(0);
                Log.d("PushLogS2306", "connetTime=" + (System.currentTimeMillis() - connectStartTime));
                // setSocketInfoWhenExp later subtracts this recorded connect time from the
                // disconnect time to get the connection duration.
                if (((Boolean) SystemConfigMgr.getValue(this.mContext, "cloudpush_isSupportCollectSocketInfo")).booleanValue()) {
                    connectStartTime = System.currentTimeMillis();
                    this.mSocketInfo.setmSocketConnectTime(connectStartTime);
                }
                // Broadcast only after dis and dos are set, so hasConnection() is already true
                // before CONNECTED goes out.
                Intent connectIntent = new Intent("com.huawei.android.push.intent.CONNECTED");
                connectIntent.putExtra("server_ip", addr.getAddress().getHostAddress());
                connectIntent.putExtra("server_port", addr.getPort());
                connectIntent.putExtra("client_ip", this.mSSLSocket.getLocalAddress().getHostAddress());
                connectIntent.putExtra("client_port", this.mSSLSocket.getLocalPort());
                PushService.broadcast(connectIntent);
            }
            return isConnected;
        } catch (Exception e) {
            Log.e("PushLogS2306", "call connectSync cause " + e.toString(), e);
            throw new PushException((Throwable) e, PushException.ErrorType.Err_Connect);
        }
    }

    /**
     * Null when no socket exists, e.g. before the first connect or after close().
     */
    public InetAddress getLocalAddress() {
        InetAddress inetAddress = null;
        if (this.mSSLSocket != null) {
            inetAddress = this.mSSLSocket.getLocalAddress();
        }
        return inetAddress;
    }

    /**
     * Null when there is no socket, as in getLocalAddress.
     */
    public SocketAddress getPeerAddress() {
        SocketAddress socketAddress = null;
        if (this.mSSLSocket != null) {
            socketAddress = this.mSSLSocket.getRemoteSocketAddress();
        }
        return socketAddress;
    }

    /**
     * mSocketInfo comes from SocketInfo.getInstance() and collects the socket id, times and
     * disconnect details when collection is enabled in config.
     */
    private void init(Context context) {
        this.mContext = context;
        this.socketThread = null;
        this.mSSLSocket = null;
        this.dis = null;
        this.dos = null;
        this.mSocketInfo = SocketInfo.getInstance();
    }

    /**
     * Interrupts only a live reader thread; close() reaches this both from outside callers and
     * from the reader itself.
     */
    private void abortThread() {
        if (this.socketThread != null && this.socketThread.isAlive()) {
            this.socketThread.interrupt();
        }
    }
}
