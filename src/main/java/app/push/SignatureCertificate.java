package app.push;

import java.util.Arrays;

// A package signature as certificate data: its first 25 bytes key the hash, the whole signature
// is what equals compares.
public final class SignatureCertificate extends CertificateData {

    private final byte[] signatureBytes;

    public SignatureCertificate(final byte[] signatureBytes) {
        // CertificateData takes exactly 25 bytes; a shorter signature is padded with zeros.
        super(Arrays.copyOf(signatureBytes, 25));
        this.signatureBytes = signatureBytes;
    }

    @Override
    public byte[] getCertificateBytes() {
        return signatureBytes;
    }
}
