// Stand-in for a crypto library's engine factory: an engine for an algorithm, from a provider or the default lookup.
package crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public interface ConfigurableFactory {
    Object getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException;

    Object create();
}
