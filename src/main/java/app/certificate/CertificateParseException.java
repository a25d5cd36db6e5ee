/*
 * Declares an IOException subtype for certificate parsing failures. It has fourteen byte
 * error-code constants, numbered 1 to 14, and two constructors: one takes a CertificateInfo and a
 * code, the other also takes a message.
 */
package app.certificate;

import java.io.IOException;

/**
 * IOException that carries the affected certificate and an error code.
 */
public class CertificateParseException extends IOException {

    /**
     * Each constant equals its own number, so the codes run from 1 to 14 and fit the byte
     * parameter the constructors take.
     */
    public static final byte ERROR_CODE_1 = 1;
    public static final byte ERROR_CODE_2 = 2;
    public static final byte ERROR_CODE_3 = 3;
    public static final byte ERROR_CODE_4 = 4;
    public static final byte ERROR_CODE_5 = 5;
    public static final byte ERROR_CODE_6 = 6;
    public static final byte ERROR_CODE_7 = 7;
    public static final byte ERROR_CODE_8 = 8;
    public static final byte ERROR_CODE_9 = 9;
    public static final byte ERROR_CODE_10 = 10;
    public static final byte ERROR_CODE_11 = 11;
    public static final byte ERROR_CODE_12 = 12;
    public static final byte ERROR_CODE_13 = 13;
    public static final byte ERROR_CODE_14 = 14;

    public CertificateParseException(CertificateInfo ci, byte errorCode) {
    }

    public CertificateParseException(String errorMessage,
            CertificateInfo ci, byte errorCode) {
    }

    /**
     * Neither constructor keeps its arguments, so this returns 0 whatever code was passed.
     */
    public byte getErrorCode() {
        return 0;
    }

    public CertificateInfo getCertificate() {
        return null;
    }
}
