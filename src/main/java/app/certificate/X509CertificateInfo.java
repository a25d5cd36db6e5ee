/*
 * Adapts a java.security X509Certificate to CertificateInfo. Each getter reads one field of the
 * wrapped certificate when called, and nothing is cached. Validity dates come back as epoch
 * milliseconds, and issuer and subject as the X500Principal's default RFC 2253 string.
 */
package app.certificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * The fields of an X.509 certificate, such as the one an HTTPS server presents.
 */
public class X509CertificateInfo implements CertificateInfo {

    private final X509Certificate certificate;

    public X509CertificateInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String getType() {
        return certificate.getType();
    }

    @Override
    public long getNotBefore() {
        return certificate.getNotBefore().getTime();
    }

    @Override
    public long getNotAfter() {
        return certificate.getNotAfter().getTime();
    }

    @Override
    public String getIssuer() {
        return certificate.getIssuerX500Principal().getName();
    }

    @Override
    public String getSubject() {
        return certificate.getSubjectX500Principal().getName();
    }

    @Override
    public String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOid() {
        return certificate.getSigAlgOID();
    }

    /**
     * The signature in hexadecimal.
     */
    @Override
    public String getSignature() {
        // Signum 1 reads the signature bytes as an unsigned number, so no minus sign appears and
        // leading zero bytes vanish from the hex: bytes 00 0A give "a".
        return new BigInteger(1, certificate.getSignature()).toString(16);
    }
}
