package com.zenvitia.procol.common.net;

import java.security.Security;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Lets client and server talk TLS with the anonymous cipher suites, so neither needs a certificate.
 */
public class SSLCommon {

    /**
     * Takes "anon" off the security property jdk.tls.disabledAlgorithms. The JDK reads that
     * property once, when the first SSL context is made, so this must run before that.
     */
    public static void allowAnonymousCipherSuites() {
        String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (disabled != null) {
            // This drops only a whole "anon" entry and the comma before it. For example, "SSLv3,
            // anon, NULL" becomes "SSLv3, NULL". Names that merely contain anon, such as
            // "DH_anon", are kept.
            Security.setProperty("jdk.tls.disabledAlgorithms",
                    disabled.replaceAll("(^|,)\\s*anon\\s*(?=,|$)", ""));
        }
    }

    public static void enableAnonymousCipherSuites(SSLSocket socket) {
        // Both ends must enable the same anonymous suites, or the handshake finds no suite in
        // common.
        socket.setEnabledCipherSuites(anonymous(socket.getSupportedCipherSuites()));
    }

    public static void enableAnonymousCipherSuites(SSLServerSocket socket) {
        socket.setEnabledCipherSuites(anonymous(socket.getSupportedCipherSuites()));
    }

    /**
     * Only suites whose name holds "_anon_" are kept, such as TLS_DH_anon_WITH_AES_128_CBC_SHA. If
     * none are supported, the result is an empty array.
     */
    private static String[] anonymous(String[] suites) {
        Vector anonymous = new Vector();
        for (int i = 0; i < suites.length; i++) {
            if (suites[i].indexOf("_anon_") >= 0) {
                anonymous.add(suites[i]);
            }
        }
        return (String[]) anonymous.toArray(new String[anonymous.size()]);
    }
}
