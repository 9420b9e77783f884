package com.melnozo.mymobilesecurity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import host.DeviceRunner;
import stubserver.StubServer;

/**
 * Gives every test a sandbox of its own, so the app starts fresh: its singletons and the SDK's
 * static state never carry over from another test. Starts the stub server; the process start is
 * the device's (DeviceRunner), and tests call Device.install() for the install-time permissions.
 */
public class FreshAppRunner extends DeviceRunner {

    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServer.ensureStarted();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "$" + method.getName())
                .build();
    }
}
