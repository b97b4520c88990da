/*
 * Runs the animation players on packages copied from stubs/packages into the resource root the
 * players read. Each player draws through BitmapHolder, a SurfaceHolder backed by one screen-sized
 * bitmap that records the centre pixel of every posted frame. The tests wait until an expected run
 * of colours shows up in that record, then stop the player. The touch tests read the intents that
 * the players start on a plain activity. setUp installs the three packages and builds that
 * activity fresh for each test.
 */
package com.dalmeto.mode.anim;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dalmeto.TestEnv;
import com.dalmeto.mode.info.Info;
import com.dalmeto.personal.ui.AdvertisementActivity;
import com.dalmeto.util.UIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import stubs.PackageRoutes;

/** The players on packages of stubs/packages installed as their downloads leave them. */
@RunWith(RobolectricTestRunner.class)
public class AnimPlayersTest {

    // Colours of the frames in stubs/packages and of the drawables.
    private static final int TEL_START = 0xFF00ACC1, TEL_MIDDLE = 0xFFD81B60, TEL_END = 0xFF5E35B1;
    private static final int RED = 0xFFE53935, GREEN = 0xFF43A047, BLUE = 0xFF1E88E5, CALL_BG = 0xFF203050;
    private static final int FIRST = 0xFF6D4C41, IDLE1 = 0xFFFB8C00, IDLE2 = 0xFFFDD835, WAVE1 = 0xFF8E24AA, WAVE2 = 0xFF3949AB;
    private static final int DEFAULT = 0xFF8FB8E8;

    /** A surface whose canvas draws into a bitmap of the screen's size; it notes the centre of every posted frame. */
    static final class BitmapHolder implements SurfaceHolder {
        /**
         * Sized to the default display, so full-screen drawing covers it and corner pixels such as
         * (0,0) show the background.
         */
        final Bitmap bitmap;
        /**
         * While false, lockCanvas returns null as if the surface were not ready. It is volatile
         * because the test thread flips it while the player locks the canvas.
         */
        volatile boolean ready = true;
        /**
         * Counts every lockCanvas call, including those that returned null, so the pacing test can
         * bound the retries.
         */
        final AtomicInteger locks = new AtomicInteger();
        /**
         * Synchronized because frames are added by the drawing side while the test thread reads
         * and clears the list.
         */
        final List<Integer> frames = Collections.synchronizedList(new ArrayList<Integer>());

        BitmapHolder(Activity activity) {
            bitmap = Bitmap.createBitmap(activity.getWindowManager().getDefaultDisplay().getWidth(),
                    activity.getWindowManager().getDefaultDisplay().getHeight(), Bitmap.Config.ARGB_8888);
        }

        @Override public Canvas lockCanvas() {
            locks.incrementAndGet();
            // Each lock wraps the same bitmap, so a new Canvas starts with the previous frame's
            // pixels unless the player paints over them.
            return ready ? new Canvas(bitmap) : null;
        }
        @Override public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }
        @Override public void unlockCanvasAndPost(Canvas canvas) {
            // Only the centre pixel is recorded per post, so a colour that never reaches the
            // centre never appears in frames.
            frames.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }

        /** True once the frames posted so far contain these colours in this order. */
        boolean played(Integer... colours) {
            List<Integer> seen;
            synchronized (frames) {
                // The copy is made under the list's own lock, because indexOfSubList iterates and
                // a synchronizedList needs manual locking while it is iterated.
                seen = new ArrayList<Integer>(frames);
            }
            // indexOfSubList matches only a consecutive run, so played(RED, GREEN) fails on the
            // record RED, BLUE, GREEN.
            return Collections.indexOfSubList(seen, Arrays.asList(colours)) >= 0;
        }
    }

    private Activity screen;
    private BitmapHolder holder;

    @Before
    public void setUp() throws Exception {
        TestEnv.device();
        install("M1", "M1");
        install("M2", "M2");
        install("M11", "M11", "M11_tel");
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        holder = new BitmapHolder(screen);
    }

    /** Copies package sources into the resource root the players read (UIHelper's), as their downloads unzip them. */
    private static void install(String code, String... sources) throws Exception {
        for (String source : sources) {
            Path from = new File(PackageRoutes.SOURCES, source).toPath();
            Path to = new File(UIHelper.RESOURCE_PATH + code).toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // The file's path relative to the source root is rebuilt under the code
                    // folder.
                    Path target = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Every list entry gets the same lastTime of 1500 and intervalTime of 100, so no entry is
     * timed differently from the others.
     */
    private static Info info(String path) {
        Info info = new Info();
        info.setPath(path);
        info.setLastTime(1500);
        info.setIntervalTime(100);
        return info;
    }

    @Test
    public void teleShowPlaysACartoonTeleShowThenABusinessShowThenAStillImage() {
        String root = UIHelper.RESOURCE_PATH;
        // The list mixes a cartoon package folder, a business package folder and a single image
        // file, played in that order.
        TeleShowAnim anim = new TeleShowAnim(holder, screen, new ArrayList<Info>(Arrays.asList(
                info(root + "M11"), info(root + "M1"), info(root + "M2/image/p1.lp"))));
        anim.doAnim();
        waitFor(() -> holder.played(TEL_START, TEL_MIDDLE, TEL_END));
        waitFor(() -> holder.played(RED, GREEN));
        waitFor(() -> holder.played(BLUE));
        // When the still image's turn comes, the corner pixel shows the call background.
        assertEquals(CALL_BG, holder.bitmap.getPixel(0, 0));
        // The still image keeps its turn, then the list plays again from the start.
        waitFor(() -> holder.frames.lastIndexOf(RED) > holder.frames.indexOf(BLUE));
        anim.stopAllAnim();
    }

    @Test
    public void businessShowPlaysItsFramesTellsTheScreenOnceAndTouchesOpenTheLinkOrTheDialer() {
        BusinessAnim anim = new BusinessAnim(holder, screen, "M1", true);
        List<Integer> told = Collections.synchronizedList(new ArrayList<Integer>());
        // The handler records each msg.what. After two RED, GREEN cycles the record must be
        // exactly [20], so the screen is told only once.
        anim.setHandler(new Handler(Looper.getMainLooper(), msg -> told.add(msg.what)));
        // The player reports itself as playing right after construction, before doBusinessAnim is
        // called.
        assertTrue(anim.isAnimPlay());
        anim.doBusinessAnim();
        waitFor(() -> holder.played(RED, GREEN, RED, GREEN));
        anim.stopAllAnim();
        assertEquals(Arrays.asList(20), told);

        int width = screen.getResources().getDisplayMetrics().widthPixels;
        // A touch in the left half opens M1's ad link, and one in the right half opens the dialer
        // with its number; y = 10 stays near the top in both cases.
        anim.doTouchAction(width / 4, 10);
        Intent ad = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdvertisementActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("http://127.0.0.1/M1/ad.html", ad.getStringExtra("ad_url"));
        anim.doTouchAction(width * 3 / 4, 10);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
    }

    @Test
    public void aFullScreenTriggerShowsTheTipAndAnyTouchOpensTheLink() {
        BusinessAnim anim = new BusinessAnim(holder, screen, "M2");
        anim.doBusinessAnim();
        // M2 posts one frame; settling afterwards and checking the size again shows that no
        // further frames follow.
        waitFor(() -> holder.frames.size() == 1);
        settle(400);
        anim.stopAllAnim();

        assertEquals(1, holder.frames.size());
        // The bitmap is left BLUE at its corner, while the single posted frame's centre was not
        // BLUE, so that frame had something other than the image at its centre.
        assertEquals(BLUE, holder.bitmap.getPixel(0, 0));
        assertNotEquals(BLUE, (int) holder.frames.get(0));
        // Any point, here (1, 1), opens the link, because M2's trigger covers the whole screen.
        anim.doTouchAction(1, 1);
        assertEquals("http://127.0.0.1/M2/ad.html", shadowOf(screen).getNextStartedActivity().getStringExtra("ad_url"));
    }

    @Test
    public void thePetIdlesAndATouchInItsAreaOrAButtonMakesItWave() {
        PersonalAnim anim = new PersonalAnim(holder, screen, "M11");
        anim.doTimeAnim();
        // The idle loop runs FIRST, IDLE1, IDLE2 and back to FIRST.
        waitFor(() -> holder.played(FIRST, IDLE1, IDLE2, FIRST));

        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // A touch near the bottom-left lies outside the pet's area, so after settling no wave
        // frame may appear.
        anim.doTouchAnim(10, height - 10);
        settle(300);
        assertFalse(holder.frames.contains(WAVE1));
        anim.doTouchAnim(10, 10);
        waitFor(() -> holder.played(FIRST, WAVE1, WAVE2, FIRST));

        // The record is cleared so the button's wave cannot be matched by the frames from the
        // earlier touch.
        holder.frames.clear();
        anim.doButtonAnim();
        waitFor(() -> holder.played(FIRST, WAVE1, WAVE2, FIRST));
        anim.stopAllAnim();
    }

    @Test
    public void theDefaultAnimationWaitsForTheSurfaceAtThePaceOfAFrame() {
        holder.ready = false;
        DefaultAnim anim = new DefaultAnim(holder, screen);
        anim.doDefaultAnim();
        settle(500);
        // With no canvas available, at most 10 lock attempts fit in the wait, so retries are paced
        // rather than spinning.
        assertTrue("tries " + holder.locks.get(), holder.locks.get() <= 10);

        holder.ready = true;
        // Once the surface is ready, the default colour reaches a posted frame.
        waitFor(() -> holder.frames.contains(DEFAULT));
        anim.stopAllAnim();
    }
}
