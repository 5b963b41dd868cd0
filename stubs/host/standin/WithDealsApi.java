/*
 * JUnit rule for the tests: a fresh host process (AndroidHost.start) whose app is pointed at a
 * deals API stand-in of its own, stopped after the test.
 */
package standin;

import org.junit.rules.ExternalResource;

public class WithDealsApi extends ExternalResource {
    public DealsApiStandIn api;

    @Override
    protected void before() throws Exception {
        api = new DealsApiStandIn();
        AndroidHost.useDealsApi(api.baseUrl());
        AndroidHost.start();
    }

    @Override
    protected void after() {
        api.stop();
    }
}
