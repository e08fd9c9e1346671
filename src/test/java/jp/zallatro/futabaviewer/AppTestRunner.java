package jp.zallatro.futabaviewer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. The app's HttpClient code is httpclient 4.5 (the pom lists it
 * before android-all), so org.apache.http is taken whole from the classpath, not partly from
 * android-all's older copy, whose SSL socket factory httpclient 4.5 cannot use for https. The
 * stand-in servers are plain JVM code outside the sandboxes, so that every test class, whatever
 * its sandbox, talks to the one server on this machine's ports.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes in these packages are loaded outside Robolectric's instrumenting loader. Every
        // sandbox therefore shares the one copy on the JVM classpath.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
