/*
 * Gives all test classes one HTTPS back end on local port 443, loaded with the keystore named by
 * the stub.keystore system property.
 */
package stubserver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that starts the stand-in back end once per JVM, before Robolectric puts
 * Conscrypt first, and shares this package with the tests' sandbox so they see the same server.
 */
public class BackendRunner extends RobolectricTestRunner {
    public static final SdkBackend BACKEND;

    static {
        try {
            BACKEND = SdkBackend.start(443, System.getProperty("stub.keystore"), "changeit");
        } catch (Exception e) {
            // If the keystore cannot be loaded or the port bound, this class fails to load and no
            // test using the runner can run.
            throw new ExceptionInInitializerError(e);
        }
    }

    public BackendRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaving stubserver to the parent class loader means the sandbox sees this same class, so
        // BACKEND is the server started above.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver").build();
    }
}
