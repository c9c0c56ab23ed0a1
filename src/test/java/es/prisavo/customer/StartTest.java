/*
 * Checks that a normal launch registers the Prisavo plugin on the Capacitor bridge.
 */
package es.prisavo.customer;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void launchBuildsTheBridgeWithThePlugin() {
    assertNotNull(activity.getBridge().getPlugin("Prisavo"));
  }
}
