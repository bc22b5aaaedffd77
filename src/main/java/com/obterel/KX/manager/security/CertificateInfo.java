/*
 * What the web client shows of the HTTPS certificate: subject and issuer names, the subject's
 * name attributes one by one, serial number, validity and SHA-256 fingerprint.
 */
package com.obterel.KX.manager.security;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.util.encoders.Hex;

public class CertificateInfo {
	public String subject;
	public String issuer;
	public Map<String, String> subjectFields = new LinkedHashMap<String, String>();
	public String serialNumber;
	public Date validFrom;
	public Date validTo;
	public String sha256;

	public CertificateInfo() {
	}

	public CertificateInfo(X509Certificate cert) throws Exception {
		subject = cert.getSubjectX500Principal().getName();
		issuer = cert.getIssuerX500Principal().getName();
		for (Rdn rdn : new LdapName(subject).getRdns()) {
			// Only the attribute types of a DN that the client knows are listed.
			try {
				subjectFields.put(DnAttribute.valueOf(rdn.getType().toUpperCase()).name(), rdn.getValue().toString());
			} catch (IllegalArgumentException e) {
				continue;
			}
		}
		serialNumber = cert.getSerialNumber().toString(16);
		validFrom = cert.getNotBefore();
		validTo = cert.getNotAfter();
		sha256 = new String(Hex.encode(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
	}
}
