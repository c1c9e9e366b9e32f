/*
 * The start command's runner: it plays the phone's part (see Device) and starts the app under
 * Robolectric as a phone does: the gateway replacement, LdwApplication, the launcher activity, its
 * permissions granted, the splash's wait, then the screen it reaches. It saves a screenshot of that
 * screen to target/start-screen.png and prints the screen's visible texts. Started by
 * `mvn -B test -Dtest=AppRunner` (see README); it is not one of the tests.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void start() throws Exception {
        System.out.println("Gateway replacement at " + Device.gateway().baseUrl());
        Activity screen = Device.start();
        Device.await(() -> false, 3000);
        File shot = new File("target/start-screen.png");
        Device.screenshot(screen, shot);
        System.out.println("Reached " + screen.getClass().getName() + "; screenshot " + shot.getAbsolutePath());
        for (String text : Device.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
    }
}
