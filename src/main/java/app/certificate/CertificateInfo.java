package app.certificate;

/**
 * Read-only view of the fields of a certificate.
 */
public interface CertificateInfo {

    String getType();

    /**
     * getNotBefore and getNotAfter give the validity window as long values.
     */
    long getNotBefore();

    long getNotAfter();

    String getIssuer();

    String getSubject();

    String getSigAlgName();

    String getSigAlgOid();

    String getSignature();
}
