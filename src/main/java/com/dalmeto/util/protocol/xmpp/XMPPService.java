/*
 * Manages a single XMPP connection through Smack and reports its lifecycle to observers. Callers
 * first run initXMPPServiceConfig and may register packet listener entities and extension
 * providers. They then trigger a connect through isStart, getConnection or startServiceForCall.
 * Each connect attempt runs on its own max-priority thread, which builds the connection, logs in
 * and attaches listeners while holding mLock. A single shared XMPPState records the current state,
 * and every change is pushed to XMPPStateObServer instances through a private Observable.
 */
package com.dalmeto.util.protocol.xmpp;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.xmpp.extension.XMPPExtensionProvider;
import com.dalmeto.util.protocol.xmpp.listener.PacketListenerEntity;

import java.util.Observable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;

public final class XMPPService {

    private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(XMPPService.class);

    // 注册时的监听器
    private PacketListener mListener;
    // 登录后按包类型注册到连接上的监听器
    private PacketListenerEntity[] mPacketListenerEntitys;

    /**
     * java.util.Observable only delivers a notification after setChanged, so this override marks
     * the change first; without it, every notifyObservers call here would be dropped.
     */
    private Observable mObserverable = new Observable() {
        public void notifyObservers(Object arg) {
            super.setChanged();
            super.notifyObservers(arg);
        }
    };

    private static XMPPService mService = null;

    private ConnectionConfiguration mConfig;

    private Class<? extends SASLMechanism> mSaslmechanismClass;

    private String mSASLMechanismKey, mUserName, mPassword, mResource;

    /**
     * Current connection. It is null until a connect thread succeeds and is reset to null on
     * failure or by dissConnection, which is how isStart decides to reconnect.
     */
    private XMPPConnection mConn;

    /**
     * Single state object reused for every notification, so observers get the same instance each
     * time and should read mFailureCode inside update rather than keep the object. Its code also
     * acts as the guard that stops a second connect thread from starting while one is CONNECTING.
     */
    private XMPPState mFailure = new XMPPState();

    /**
     * Serializes both connect thread types so only one builds a connection at a time; a thread
     * that waited then finds mConn connected and skips the connect.
     */
    private Object mLock = new Object();

    private XMPPService() {
    };

    // 注册时的监听器
    public void registerPacketListener(PacketListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the whole array. It is read only inside a connect thread after login, so entities
     * set later apply from the next connection on.
     */
    public void registerPacketListener(PacketListenerEntity... listener) {
        mPacketListenerEntitys = listener;
    }

    /**
     * Registers each provider in Smack's process-wide ProviderManager under its element name and
     * namespace, so it applies to every connection.
     */
    public void addExtensionProviders(XMPPExtensionProvider... xmppEntityExtension) {
        ProviderManager pm = ProviderManager.getInstance();
        for (XMPPExtensionProvider provider : xmppEntityExtension) {
            pm.addExtensionProvider(provider.getElementname(), provider.getNamespace(), provider);
        }
    }

    /**
     * Creates the instance lazily on first call.
     */
    public static XMPPService getInstance() {
        if (mService == null) {
            mService = new XMPPService();
        }
        return mService;
    }

    /**
     * Returns true only when a live connection exists. Otherwise it starts an asynchronous connect
     * and returns false at once, so the caller must retry or wait for a CONNECTED notification. A
     * call made while a connect is already CONNECTING starts nothing new.
     */
    public boolean isStart() {
        boolean isStart = true;
        if (mConn == null || !mConn.isConnected()) {
            startService();
            isStart = false;
        }
        return isStart;
    }

    private void startService() {
        // With a missing config, observers get CONFIG_ERROR, then DISCONNECTING and DISCONNECTED
        // from dissConnection, in that order.
        if (!checkConfig()) {
            mFailure.mFailureCode = XMPPState.XMPP_CONFIG_ERROR;
            mObserverable.notifyObservers(mFailure);
            dissConnection();
            return;
        }

        // CONNECTING is published before the thread starts, so observers hear of the attempt
        // before the thread's later CONNECTED or DISCONNECTED.
        if (mFailure.mFailureCode != XMPPState.XMPP_CONNECTING) {
            mFailure.mFailureCode = XMPPState.XMPP_CONNECTING;
            StartServiceThread t = new StartServiceThread();
            t.setPriority(Thread.MAX_PRIORITY);
            mObserverable.notifyObservers(mFailure);
            t.start();
        }
    }

    /**
     * Like startService, but a connect thread whose connection is already live reports CONNECTED
     * again instead of doing nothing.
     */
    public void startServiceForCall() {
        logger.d("startServiceForCall");
        if (!checkConfig()) {
            mFailure.mFailureCode = XMPPState.XMPP_CONFIG_ERROR;
            mObserverable.notifyObservers(mFailure);
            dissConnection();
            return;
        }

        if (mFailure.mFailureCode != XMPPState.XMPP_CONNECTING) {
            mFailure.mFailureCode = XMPPState.XMPP_CONNECTING;
            StartServiceThreadForCall t = new StartServiceThreadForCall();
            t.setPriority(Thread.MAX_PRIORITY);
            mObserverable.notifyObservers(mFailure);
            t.start();
        }
    }

    /**
     * Connect thread used by isStart. The SASL mechanism is registered and enabled before connect
     * so that login can use it, and packet listeners are added only after login succeeds.
     */
    private class StartServiceThread extends Thread {

        @Override
        public void run() {
            synchronized (mLock) {
                try {
                    if (mConn == null || !mConn.isConnected()) {
                        mConn = new XMPPConnection(mConfig);
                        // Binds a PrivacyListManager to the new connection before it connects; the
                        // returned instance is not kept.
                        PrivacyListManager.getInstanceFor(mConn);
                        SASLAuthentication.registerSASLMechanism(mSASLMechanismKey, mSaslmechanismClass);
                        SASLAuthentication.supportSASLMechanism(mSASLMechanismKey);
                        logger.d("StartServiceThread = " + mUserName + "=line 258==");
                        mConn.connect();
                        mConn.login(mUserName, mPassword, mResource);

                        for (PacketListenerEntity e : mPacketListenerEntitys) {
                            mConn.addPacketListener(e.mPacketListener, new PacketTypeFilter(e.mPaketClass));
                        }
                        logger.d("StartServiceThread mConn.login!");
                        mFailure.mFailureCode = XMPPState.XMPP_CONNECTED;
                        mObserverable.notifyObservers(mFailure);
                    }
                } catch (Exception e) {
                    logger.e("StartServiceThread Exception", e);
                    if (mConn != null && mConn.isConnected()) {
                        mConn.disconnect();
                    }
                    mConn = null;
                    mFailure.mFailureCode = XMPPState.XMPP_DISCONNECTED;
                    mObserverable.notifyObservers(mFailure);
                }
            }
        }
    };

    /**
     * A config counts as usable only when it is set and its host is non-null and non-empty; port
     * and credentials are not checked.
     */
    private boolean checkConfig() {
        ConnectionConfiguration config = this.mConfig;
        if (config == null || config.getHost() == null || "".equals(config.getHost())) {
            return false;
        }
        return true;
    }

    /**
     * Must run before any connect. It stores the credentials and SASL settings read by the connect
     * threads. It also changes the caller's config object in place, enabling reconnection, TLS
     * when offered, SASL, compression, the debugger and roster loading at login.
     */
    public void initXMPPServiceConfig(ConnectionConfiguration config, String userName, String password, String resource,
                                      String mechanismKey, Class<? extends SASLMechanism> saslmechanism) {
        this.mConfig = config;
        this.mSASLMechanismKey = mechanismKey;
        this.mSaslmechanismClass = saslmechanism;
        this.mUserName = userName;
        this.mPassword = password;
        this.mResource = resource;

        config.setReconnectionAllowed(true);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setSASLAuthenticationEnabled(true);
        config.setSendPresence(true);
        config.setCompressionEnabled(true);
        config.setDebuggerEnabled(true);
        config.setRosterLoadedAtLogin(true);
    }

    /**
     * Returns null while not connected and, as a side effect, starts a background connect; a later
     * call returns the connection once observers have seen CONNECTED.
     */
    public XMPPConnection getConnection() {
        if (isStart()) {
            return mConn;
        }
        return null;
    }

    /**
     * Runs on the caller's thread: it reports DISCONNECTING, closes a live connection, clears
     * mConn and reports DISCONNECTED.
     */
    public void dissConnection() {
        mFailure.mFailureCode = XMPPState.XMPP_DISCONNECTING;
        mObserverable.notifyObservers(mFailure);
        if (mConn != null && mConn.isConnected()) {
            mConn.disconnect();
            logger.d("dissConnection mConn.logout!");
        }
        mConn = null;
        mFailure.mFailureCode = XMPPState.XMPP_DISCONNECTED;
        mObserverable.notifyObservers(mFailure);
    }

    /**
     * Pure check with no side effects, unlike isStart, which also starts a connect.
     */
    public boolean isConnectedIM() {
        if (mConn != null && mConn.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean mIsIMConnected = false;

    private class StartServiceThreadForCall extends Thread {
        @Override
        public void run() {
            synchronized (mLock) {
                try {
                    if (mConn == null || !mConn.isConnected()) {
                        mConn = new XMPPConnection(mConfig);
                        PrivacyListManager.getInstanceFor(mConn);
                        SASLAuthentication.registerSASLMechanism(mSASLMechanismKey, mSaslmechanismClass);
                        SASLAuthentication.supportSASLMechanism(mSASLMechanismKey);
                        logger.d("StartServiceThreadForCall = " + mUserName + "=line 523 ==");
                        mConn.connect();
                        mConn.login(mUserName, mPassword, mResource);

                        for (PacketListenerEntity e : mPacketListenerEntitys) {
                            mConn.addPacketListener(e.mPacketListener, new PacketTypeFilter(e.mPaketClass));
                        }

                        logger.d("mConn.login!");
                        mFailure.mFailureCode = XMPPState.XMPP_CONNECTED;
                        mObserverable.notifyObservers(mFailure);
                    } else {
                        mFailure.mFailureCode = XMPPState.XMPP_CONNECTED;
                        mObserverable.notifyObservers(mFailure);
                    }
                } catch (Exception e) {
                    logger.e("StartServiceThreadForCall==",e);
                    if (mConn != null && mConn.isConnected()) {
                        mConn.disconnect();
                    }
                    mConn = null;
                    mFailure.mFailureCode = XMPPState.XMPP_DISCONNECTED;
                    mObserverable.notifyObservers(mFailure);
                }
            }
        }
    }

    /**
     * Notifications arrive on whichever thread changed the state, either a connect thread or the
     * caller of isStart, startServiceForCall or dissConnection.
     */
    public void addXMPPObserver(XMPPStateObServer observer) {
        this.mObserverable.addObserver(observer);
    }

    public void deleteXMPPObserver(XMPPStateObServer observer) {
        this.mObserverable.deleteObserver(observer);
    }
}
