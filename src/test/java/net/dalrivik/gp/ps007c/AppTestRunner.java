/*
 * Robolectric runner for the app's tests and launcher; its sandbox class loader leaves two package
 * prefixes to the ordinary class loader.
 */
package net.dalrivik.gp.ps007c;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Sandbox runner: Apache HttpClient comes from the normal class loader, not the Robolectric sandbox. */
public class AppTestRunner extends RobolectricTestRunner {
  public AppTestRunner(Class<?> c) throws InitializationError { super(c); }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
        .doNotAcquirePackage("org.apache.http.")
        .doNotAcquirePackage("contentserver.")
        .build();
  }
}
