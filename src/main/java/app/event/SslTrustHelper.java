/*
 * Makes the process trust a mail server's certificate: fetches the server's chain over an SSL
 * handshake, adds it to the manager's key store file as trusted entries and installs a default
 * SSL context that trusts the key store's certificates besides the JVM's own.
 */
package app.event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslTrustHelper {
	private static final int TIMEOUT_MILLIS = 1500;

	public static synchronized void trustHost(String host, int port, String keyStorePath, String keyStorePassword) throws Exception {
		final X509Certificate[][] chain = new X509Certificate[1][];
		X509TrustManager recorder = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
				chain[0] = certs;
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext probe = SSLContext.getInstance("TLS");
		probe.init(null, new TrustManager[] { recorder }, null);
		try (SSLSocket socket = (SSLSocket) probe.getSocketFactory().createSocket()) {
			socket.connect(new java.net.InetSocketAddress(host, port), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			socket.startHandshake();
		} catch (Exception e) {
			if (chain[0] == null)
				throw e;
		}
		if (chain[0] == null)
			return;

		char[] password = keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		File file = keyStorePath == null ? null : new File(keyStorePath);
		if (file != null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, password);
			}
		} else {
			ks.load(null, password);
		}
		for (int i = 0; i < chain[0].length; i++)
			ks.setCertificateEntry("alert-" + host + "-" + port + "-" + i, chain[0][i]);
		if (file != null) {
			try (OutputStream out = new FileOutputStream(file)) {
				ks.store(out, password);
			}
		}

		TrustManagerFactory own = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		own.init(ks);
		TrustManagerFactory jvm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		jvm.init((KeyStore) null);
		final X509TrustManager ownTm = (X509TrustManager) own.getTrustManagers()[0];
		final X509TrustManager jvmTm = (X509TrustManager) jvm.getTrustManagers()[0];
		X509TrustManager both = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				jvmTm.checkClientTrusted(certs, authType);
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				try {
					jvmTm.checkServerTrusted(certs, authType);
				} catch (CertificateException e) {
					ownTm.checkServerTrusted(certs, authType);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				X509Certificate[] a = jvmTm.getAcceptedIssuers();
				X509Certificate[] b = ownTm.getAcceptedIssuers();
				X509Certificate[] all = java.util.Arrays.copyOf(a, a.length + b.length);
				System.arraycopy(b, 0, all, a.length, b.length);
				return all;
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { both }, null);
		SSLContext.setDefault(ctx);
	}
}
