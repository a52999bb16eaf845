/*
 * Checks the Kotlin top-level dispatcher and createHandler against Robolectric's paused main
 * looper, which runs posted work only when idled.
 */
package frameloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameDispatchersTest {

    @Test
    public void blocksFromAnotherThreadRunInOrderOnTheMainLooper() throws InterruptedException {
        List<String> ran = new ArrayList<>();
        Thread other = new Thread(() -> {
            // Each block records whether it ran on the main looper, so the result shows both the
            // thread and the order.
            FrameDispatchersKt.dispatcher.dispatch(() -> ran.add("first " + (Looper.myLooper() == Looper.getMainLooper())));
            FrameDispatchersKt.dispatcher.dispatch(() -> ran.add("second " + (Looper.myLooper() == Looper.getMainLooper())));
        });
        other.start();
        other.join();
        // The other thread has finished, yet nothing ran: dispatch only posts to the main looper
        // and never runs a block on the caller's thread.
        assertTrue(ran.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        // Both blocks ran on the main looper in the order they were posted.
        assertEquals(Arrays.asList("first true", "second true"), ran);
    }

    @Test
    public void createHandlerIsAsynchronousOnlyWhenAsked() {
        Handler plain = FrameDispatchersKt.createHandler(Looper.getMainLooper(), false);
        Handler async = FrameDispatchersKt.createHandler(Looper.getMainLooper(), true);
        Message plainMessage = Message.obtain(plain);
        Message asyncMessage = Message.obtain(async);
        // A handler created as asynchronous marks each message asynchronous when it is enqueued.
        // That is why the flag is checked after sendMessage.
        plain.sendMessage(plainMessage);
        async.sendMessage(asyncMessage);

        assertSame(Looper.getMainLooper(), plain.getLooper());
        assertFalse(plainMessage.isAsynchronous());
        assertTrue(asyncMessage.isAsynchronous());
    }
}
