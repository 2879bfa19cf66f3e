package start;

import de.britera.finanzennet.android.Main;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ads.AdServer;
import standin.feed.FeedServer;
import standin.push.PushServer;

/**
 * The start: runs the app under Robolectric with the stand-ins on this machine. It launches Main,
 * lets its looper and timers run, starts the activities that the app asks for, and prints what
 * the screen shows whenever it changes, for start.seconds seconds (20 unless set).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        FeedServer feed = new FeedServer(8631, Paths.get("stubs/data/feed.txt"));
        AdServer ads = new AdServer(8632, null);
        PushServer push = new PushServer(8633);
        feed.start();
        ads.start();
        push.start();
        try {
            Host host = new Host();
            host.launch(Main.class);
            String shown = "";
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
            while (System.currentTimeMillis() < end && host.top() != null) {
                host.run(250);
                String screen = host.screen();
                // Only a screen that differs from the last one printed is printed, so an unchanged
                // screen prints once however long it stays.
                if (!screen.equals(shown)) {
                    System.out.print(screen);
                    shown = screen;
                }
            }
        } finally {
            push.stop();
            ads.stop();
            feed.stop();
        }
    }
}
