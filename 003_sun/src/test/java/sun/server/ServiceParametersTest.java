package sun.server;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import sunw.server.util.ExProperties;

/**
 * The parameters of a service, loaded from the sample root's service configuration.
 */
public class ServiceParametersTest {

    /**
     * A service configured without service.max.threads may run the default maximum of handlers.
     */
    @Test
    public void maximumThreadsNotConfiguredIsTheDefault() throws Exception {
	ExProperties props = SampleRoot.serviceConfiguration(new File("server_root")).getProperties();
	// With the key removed from the loaded properties, getMaxThreads must fall back to the
	// default.
	props.remove("service.max.threads");
	assertEquals(ServiceParameters.DEFAULT_MAX_THREADS, new ServiceParameters(null, props).getMaxThreads());
    }
}
