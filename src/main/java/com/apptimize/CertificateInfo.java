/*
 * Captures a certificate's subject, issuer and serial number as strings when it is constructed,
 * and gives them back as one line from toString.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * The details of a signing certificate that are worth recording.
 */
final class CertificateInfo {
    private final String subject;
    private final String issuer;
    private final String serial;

    CertificateInfo(X509Certificate certificate) {
        // getName returns the distinguished name in RFC 2253 form.
        this.subject = certificate.getSubjectX500Principal().getName();
        this.issuer = certificate.getIssuerX500Principal().getName();
        // The serial is hexadecimal in lower case, so serial 255 reads "ff".
        this.serial = certificate.getSerialNumber().toString(16);
    }

    @Override
    public String toString() {
        return "subject=" + subject + "; issuer=" + issuer + "; serial=" + serial;
    }
}
