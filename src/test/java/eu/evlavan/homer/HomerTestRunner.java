/*
 * Extends Robolectric's runner only to change, per test method, which packages its sandbox class
 * loader takes over.
 */
package eu.evlavan.homer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that lets org.apache.http.* come from httpclient/httpcore on the class path
 * instead of android-all's legacy copies, and keeps the stand-in servers (package standin) out of
 * the sandbox, so they run on the real clock. Every Robolectric test class uses it, since sandboxes
 * are shared by configurations that ignore this setting.
 */
public class HomerTestRunner extends RobolectricTestRunner {
    public HomerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the configuration Robolectric would build for the method, so its defaults
        // stay and only the two package prefixes are added as not acquired.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("standin.")
                .build();
    }
}
