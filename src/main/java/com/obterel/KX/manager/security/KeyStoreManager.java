/*
 * The keystore that holds the HTTPS (and device TLS) key and certificate. The keystore file is
 * kept in the working directory (system property kx.keystore overrides the path, kx.keystore.password
 * the password). When no keystore exists on first use, an RSA key with a self-signed certificate is
 * made. A new self-signed certificate can be made for a given subject name, and a PEM key with its
 * certificate chain imported; either replaces the key and takes effect when the web server
 * restarts.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class KeyStoreManager {
	private static final Logger LOG = Log.getLogger(KeyStoreManager.class);
	private static final String ALIAS = "jetty";
	private static final String DEFAULT_SUBJECT = "CN=KX Manager,O=KX Manager";
	private static final long VALIDITY_MS = 10L * 365 * 24 * 3600 * 1000;
	private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");
	private static final KeyStoreManager INSTANCE = new KeyStoreManager();

	private KeyStore keyStore;

	public static KeyStoreManager getInstance() {
		return INSTANCE;
	}

	/** Path of the keystore file; the keystore is made first if it does not exist yet. */
	public static String getKeyStorePath() {
		INSTANCE.ensureKeyStore();
		return keyStoreFile().getPath();
	}

	public static String getKeyStorePassword() {
		return System.getProperty("kx.keystore.password", "kxmanager");
	}

	private static File keyStoreFile() {
		return new File(System.getProperty("kx.keystore", "keystore.jks"));
	}

	private static char[] password() {
		return getKeyStorePassword().toCharArray();
	}

	private synchronized KeyStore ensureKeyStore() {
		if (keyStore == null) {
			try {
				if (keyStoreFile().exists())
					keyStore = readKeyStore();
				else
					createSelfSigned(DEFAULT_SUBJECT);
			} catch (Exception e) {
				LOG.warn("Cannot open or create the keystore {}: {}", keyStoreFile(), e.toString());
			}
		}
		return keyStore;
	}

	private static KeyStore readKeyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStoreFile())) {
			ks.load(in, password());
		}
		return ks;
	}

	/** Stores the key under the alias in a new keystore file that replaces the old one. */
	private synchronized void store(PrivateKey key, Certificate[] chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry(ALIAS, key, password(), chain);
		File file = keyStoreFile();
		File tmp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			ks.store(out, password());
		}
		if (file.exists() && !file.delete())
			throw new IllegalStateException("cannot replace " + file);
		if (!tmp.renameTo(file))
			throw new IllegalStateException("cannot write " + file);
		keyStore = ks;
	}

	/** Makes a 2048-bit RSA key with a self-signed SHA256withRSA certificate for the subject. */
	private X509Certificate createSelfSigned(String subject) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048, new SecureRandom());
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name(subject);
		AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
				DERNull.INSTANCE);
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
		tbsGen.setSerialNumber(new ASN1Integer(new BigInteger(64, new SecureRandom())));
		tbsGen.setSignature(sigAlg);
		tbsGen.setIssuer(name);
		tbsGen.setSubject(name);
		tbsGen.setStartDate(new Time(new Date(now - 24L * 3600 * 1000)));
		tbsGen.setEndDate(new Time(new Date(now + VALIDITY_MS)));
		tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
		TBSCertificate tbs = tbsGen.generateTBSCertificate();
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(tbs.getEncoded());
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sigAlg);
		v.add(new DERBitString(signer.sign()));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
		store(pair.getPrivate(), new Certificate[] { cert });
		LOG.info("Made a self-signed certificate for {}", subject);
		return cert;
	}

	private X509Certificate currentCertificate() throws Exception {
		KeyStore ks = ensureKeyStore();
		return ks == null ? null : (X509Certificate) ks.getCertificate(ALIAS);
	}

	public CertificateInfo getCertificate() {
		try {
			X509Certificate cert = currentCertificate();
			return cert == null ? null : new CertificateInfo(cert);
		} catch (Exception e) {
			LOG.warn("Cannot read the certificate: {}", e.toString());
			return null;
		}
	}

	/** The certificate in DER form, for download. */
	public byte[] getCertificateData() {
		try {
			X509Certificate cert = currentCertificate();
			return cert == null ? null : cert.getEncoded();
		} catch (Exception e) {
			LOG.warn("Cannot read the certificate: {}", e.toString());
			return null;
		}
	}

	/** Replaces the key with a new one and a self-signed certificate for the subject name. */
	public CertificateInfo createCertificate(String sessionId, String subject) {
		try {
			return new CertificateInfo(createSelfSigned(subject == null || subject.isEmpty() ? DEFAULT_SUBJECT : subject));
		} catch (Exception e) {
			LOG.warn("Cannot make a certificate for {}: {}", subject, e.toString());
			return null;
		}
	}

	/** Reads the keystore file again, as changed outside, and returns its certificate. */
	public synchronized CertificateInfo loadCertificate(String sessionId) {
		keyStore = null;
		return getCertificate();
	}

	/**
	 * Imports a PEM file holding a PKCS#8 private key ("PRIVATE KEY", RSA or EC) and its
	 * certificate chain, server certificate first.
	 */
	public CertificateInfo importCertificate(String sessionId, InputStream stream) throws ManagerException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = stream.read(b)) > 0;)
				buf.write(b, 0, n);
			String text = new String(buf.toByteArray(), StandardCharsets.US_ASCII);
			PrivateKey key = null;
			ByteArrayOutputStream certs = new ByteArrayOutputStream();
			Matcher m = PEM.matcher(text);
			while (m.find()) {
				byte[] der = Base64.getMimeDecoder().decode(m.group(2));
				if (m.group(1).equals("PRIVATE KEY"))
					key = readKey(der);
				else if (m.group(1).equals("CERTIFICATE"))
					certs.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
							+ "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
			}
			Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(certs.toByteArray()));
			if (key == null || chain.isEmpty() || !matches(key, chain.iterator().next()))
				throw new ManagerException(ResultCode.INVALID_FILE);
			store(key, chain.toArray(new Certificate[0]));
			return new CertificateInfo(currentCertificate());
		} catch (ManagerException e) {
			throw e;
		} catch (Exception e) {
			throw new ManagerException(ResultCode.INVALID_FILE, e.toString());
		}
	}

	private static PrivateKey readKey(byte[] der) throws Exception {
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (Exception e) {
			return KeyFactory.getInstance("EC").generatePrivate(spec);
		}
	}

	/** Whether the private key belongs to the public key of the certificate. */
	private static boolean matches(PrivateKey key, Certificate cert) throws Exception {
		String alg = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
		byte[] data = new byte[32];
		new SecureRandom().nextBytes(data);
		Signature signer = Signature.getInstance(alg);
		signer.initSign(key);
		signer.update(data);
		byte[] sig = signer.sign();
		Signature verifier = Signature.getInstance(alg);
		try {
			verifier.initVerify(cert.getPublicKey());
			verifier.update(data);
			return verifier.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}
}
