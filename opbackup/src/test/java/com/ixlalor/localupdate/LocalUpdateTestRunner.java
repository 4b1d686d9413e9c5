/*
 * A Robolectric runner that takes its build-system properties from the localupdate app's own
 * classpath file, so tests under it run with that app's manifest and resources instead of the
 * update app's.
 */
package com.ixlalor.localupdate;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs a test as the localupdate app: its manifest and resource apk, named in
 * com/ixlalor/localupdate/test_config.properties the way com/android/tools/test_config.properties
 * names the update app's.
 */
public class LocalUpdateTestRunner extends RobolectricTestRunner {

    public LocalUpdateTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = LocalUpdateTestRunner.class.getResourceAsStream(
                "/com/ixlalor/localupdate/test_config.properties")) {
            // A read failure is rethrown unchecked, so the runner fails at start instead of going
            // on with empty properties.
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
