package util.checks;

import io.jsonwebtoken.lang.Classes;
import io.jsonwebtoken.lang.UnknownClassException;

import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for registering BouncyCastle provider at runtime
 */
public final class BouncyCastleSupport {
    private static final AtomicBoolean registered;
    public static final boolean available;

    static {
        new BouncyCastleSupport();
        // Must be assigned before registerProvider runs below, because that method reads it.
        registered = new AtomicBoolean(false);

        // Records only whether the class can be loaded, not whether registration succeeded.
        available = Classes.isAvailable("org.bouncycastle.jce.provider.BouncyCastleProvider");
        registerProvider();
    }

    private BouncyCastleSupport() {
    }

    /**
     * Adds the BouncyCastle provider to the security providers.
     */
    public static void registerProvider() {
        if (registered.get()) {
            return;
        }
        // A missing class leaves registered false, so later calls try again.
        try {
            Class clazz = Classes.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
            // first check if a BouncyCastleProvider is installed, if so use it
            Provider[] providers = Security.getProviders();
            // An already installed instance counts as registered, so no second provider is added.
            for (Provider provider : providers) {
                if (clazz.isInstance(provider)) {
                    registered.set(true);
                    return;
                }
            }
            // not found, so install our own
            Security.addProvider((Provider) Classes.newInstance(clazz));
            registered.set(true);
        } catch (UnknownClassException e) {
        }
    }
}
