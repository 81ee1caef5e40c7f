package com.dralenia.peig;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.dralenia.peig.lib2.PeigAPILibApplication;
import com.dralenia.stubs.DraleniaServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The library as an app joins it: an app class extending PeigAPILibApplication, with the server stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibTest.App.class)
public abstract class LibTest {

    public static class App extends PeigAPILibApplication {
    }

    protected DraleniaServer server;
    protected App app;
    protected final BlockingQueue<Parcelable> results = new LinkedBlockingQueue<>();
    private volatile boolean handledOffItsLooper;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The flag is sticky: |= keeps a single off-thread call visible even when later calls
            // run on the right thread, and result() fails on it.
            handledOffItsLooper |= !getLooper().isCurrentThread();
            results.add(msg.getData().getParcelable("result"));
        }
    };

    @Before
    public void startServer() throws Exception {
        server = DraleniaServer.startPlain("stubs/server/people.csv");
        // The cast holds because @Config names App as the application.
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the handler has a result (bounded). */
    @SuppressWarnings("unchecked")
    protected <T extends Parcelable> T result() throws InterruptedException {
        // 400 rounds of at most 50 ms each bound the wait to about 20 seconds; idle runs the
        // posted work so that results delivered through the main looper reach the queue.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Parcelable result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                if (handledOffItsLooper) throw new AssertionError("the handler was called off its looper's thread");
                return (T) result;
            }
        }
        throw new AssertionError("no result");
    }
}
