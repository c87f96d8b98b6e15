package com.ralnovio.seabattleworld;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The Robolectric runner for every app test. android-all carries a few old org.apache.http classes
 * that would mix with httpclient 4.5 inside the sandbox; the whole package is left to the ordinary
 * class path instead. The game server stand-in runs outside the sandbox too, as its main would.
 * The extra class entry gives this configuration a sandbox of its own (Robolectric compares
 * classesToNotAcquire, not packagesToNotAcquire, when it reuses sandboxes).
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("gameserver.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
