/*
 * Getter-only view of a secure session: cipher suite, server certificate, and that certificate's
 * issuer and subject names.
 */
package app.net.connection;

import app.certificate.CertificateInfo;

public interface SecurityInfo {

	String getCipherSuite();

	CertificateInfo getServerCertificate();

	String getIssuerName();

	String getSubjectName();
	

}
