package jp.gartador.zipangu;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
/** RobolectricTestRunner that lets httpclient 4.5 own org.apache.http.* (android-all 15 carries stripped copies). Use on every test class. */
public class AppTestRunner extends RobolectricTestRunner {
  public AppTestRunner(Class<?> testClass) throws InitializationError { super(testClass); }
  @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Excluded packages load outside Robolectric's instrumentation. org.apache.http. comes from
    // the httpclient jar rather than android-all, and standin. is likewise not instrumented.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("standin.").build();
  }
}
