/*
 * Builds a platform trust manager from a BKS keystore in the app's assets and delegates all three
 * X509TrustManager calls to it. Only chains ending at the keystore's certificates pass. A failed
 * server check is rethrown with the agent's own message, and the original error is kept as its
 * cause.
 */
package com.huawei.android.pushagent.utils.tools;

import android.content.Context;

import com.huawei.android.pushagent.utils.PushConst;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts only servers whose certificate chains to the push CA in the asset TRUST_FILE.
 */
public class PushX509TrustManager implements X509TrustManager {
    private X509TrustManager mTrustManager;

    public PushX509TrustManager(Context context) throws Exception {
        // Loaded as SSLPushChannel loads the same asset.
        KeyStore trustStore = KeyStore.getInstance("BKS");
        // The asset stream is closed in finally whether or not loading the keystore succeeds.
        InputStream in = context.getAssets().open(PushConst.Certificate.TRUST_FILE);
        try {
            trustStore.load(in, "123456".toCharArray());
        } finally {
            in.close();
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(PushConst.Certificate.CLIENT_TRUST_MANAGER);
        // The factory is initialised from this keystore alone, so the system's default CAs play no
        // part; the loop keeps the last X509TrustManager the factory returns.
        factory.init(trustStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                this.mTrustManager = (X509TrustManager) manager;
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.mTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            this.mTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Wrapping gives callers one fixed message by which to recognise certificate failures,
            // while the cause keeps the original detail.
            throw new CertificateException(PushConst.Certificate.CERTIFICATE_EXP_STR, e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.mTrustManager.getAcceptedIssuers();
    }
}
