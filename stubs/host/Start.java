package host;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity under Robolectric with the stand-in amplifier in reach. Prints the
 * visible views and saves target/start.png.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the start inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Map<String, List<String>> stick = new LinkedHashMap<>();
            stick.put("Road Trip", List.of("Morning Drive", "Coast Line", "Open Highway", "Sunset Lane"));
            stick.put("Jazz", List.of("Blue Corner", "Late Set", "Night Walk", "Slow Rain", "Brass Hour"));
            stick.put("Live", List.of("Opening", "Encore", "Crowd Song", "Last Call"));
            Host host = new Host(new StandInAmplifier("00:11:22:33:44:55", 0, 4048, stick));
            host.run(500);
            System.out.println(host.viewTree());
            host.savePng(new File("target/start.png"));
            host.close();
        }
    }
}
