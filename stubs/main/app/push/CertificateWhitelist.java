// Stand-in for the list of Google's signing certificates: PLACEHOLDERS, not the real certificates (those can't be had).
package app.push;

public final class CertificateWhitelist {
    // Each placeholder is 25 ASCII bytes; entries[0] is the one checked for unflagged store packages.
    public static final CertificateData[] entries = {
        new SignatureCertificate(CertificateData.getAsciiBytes("placeholder certificate 1")),
        new SignatureCertificate(CertificateData.getAsciiBytes("placeholder certificate 2")),
    };
}
