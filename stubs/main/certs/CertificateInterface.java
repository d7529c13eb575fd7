// Stand-in for Play services' certificate data interface.
package certs;

public interface CertificateInterface {
}
