/*
 * Records the lifecycle callbacks a Platform subclass gets while Robolectric drives the activity,
 * and checks how resume, pause and destroy map onto startApp, pauseApp and destroyApp.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    public static class Midlet extends Platform {
        final StringBuilder calls = new StringBuilder();

        @Override
        protected void startApp() {
            calls.append("start ");
        }

        @Override
        protected void pauseApp() {
            calls.append("pause ");
        }

        @Override
        protected void destroyApp(boolean unconditional) {
            calls.append("destroy ").append(unconditional);
        }
    }

    @Test
    public void theActivityLifecycleDrivesTheMidletCallbacks() {
        ActivityController<Midlet> controller = Robolectric.buildActivity(Midlet.class).setup();
        Midlet midlet = controller.get();
        // setup already resumed once, giving the first start; then pause, resume and pause again.
        controller.pause().resume().pause();
        // The activity is finished before stop and destroy, and destroyApp then reports
        // unconditional as true.
        midlet.finish();
        controller.stop().destroy();
        assertEquals("start pause start pause destroy true", midlet.calls.toString());
        // The flag is static and stays true after this test, so other tests reset it.
        assertTrue(Platform.suspended);
    }
}
