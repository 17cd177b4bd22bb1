/*
 * Runs the story viewer on a list of orgs passed in its intent and checks what it shows. org
 * writes an org's stories under public/stories/<domain>/<id>/stories, each aged in minutes. It
 * returns the StoryModel the viewer receives, with a temporary PNG as its picture. view starts the
 * activity at position 0, and loaded waits for both pictures, then reports how long the first
 * progress bar has left. The tests follow the 5 s timer across orgs to the close, and cover taps,
 * a hold, the link button, a missing image and a story arriving after the viewer is gone.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoryViewActivityTest {
    /**
     * A new domain per test instance keeps each test's stories apart from earlier ones.
     */
    private final String d = newDomain();
    private StoryViewActivity a;

    private StoryModel org(String id, String name, boolean verified, Object... s) throws Exception {
        // Stories come in groups of four: heading, picture url, link, minutes ago. Document names
        // s0, s4, s8 follow each group's first index, so the extra arguments must be a multiple of
        // four.
        for (int i = 0; i < s.length; i += 4)
            write("public/stories/" + d + "/" + id + "/stories/s" + i, "heading", s[i], "ppurl", s[i + 1],
                    "link", s[i + 2], "time", minutesAgo((Integer) s[i + 3]));
        // Count is always 1L here, and the org picture is a file named from id plus domain, so
        // each org gets its own file.
        return new StoryModel(id, d, name, image(id + d + ".png").toString(), 1L, verified);
    }

    private static ActivityController<StoryViewActivity> viewer(StoryModel... orgs) {
        return Robolectric.buildActivity(StoryViewActivity.class, new Intent().putExtra("position", 0)
                .putParcelableArrayListExtra("stories", new ArrayList<>(Arrays.asList(orgs))));
    }

    private void view(StoryModel... orgs) {
        a = viewer(orgs).setup().get();
        idle();
    }

    private int loaded() throws Exception {
        idle();
        ImageView image = a.findViewById(R.id.story_view_image), pic = a.findViewById(R.id.org_pic);
        // The story image only counts as loaded once the CircularProgressDrawable shown meanwhile
        // has been replaced.
        until(() -> pic.getDrawable() != null && image.getDrawable() != null
                && !(image.getDrawable() instanceof CircularProgressDrawable));
        // The bar runs to 1000 over 5 s, so each unit left is 5 ms: at progress 400 it gives 5 *
        // 600 = 3000 ms remaining.
        return 5 * (1000 - ((ProgressBar) ((ViewGroup) a.findViewById(R.id.stories)).getChildAt(0)).getProgress());
    }

    private String name() {
        return shown(R.id.org_name);
    }

    private String shown(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Header, newest story, link button; 5 s bar from the image load, next org, close. */
    @Test
    public void showsEachOrgsNewestStory() throws Exception {
        String img = image("story.png").toString();
        // Alpha has stories 10 and 1 minutes old; the viewer must show the 1-minute one, new, with
        // its link.
        view(org("a", "Alpha", true, "old", img, "", 10, "new", img, "https://example.test/a", 1),
                org("b", "Beta", false, "bee", img, "", 1));
        TextView name = a.findViewById(R.id.org_name);
        View link = a.findViewById(R.id.story_view_button);
        assertEquals("Alpha", name());
        // Index 2 is the end drawable, present for verified Alpha and absent for unverified Beta.
        assertNotNull(name.getCompoundDrawables()[2]);
        assertEquals("new", shown(R.id.story_view_heading));
        assertEquals(View.VISIBLE, link.getVisibility());
        // 100 ms before the bar ends Alpha still shows, and 200 ms later Beta does.
        idleFor(loaded() - 100);
        assertEquals("Alpha", name());
        idleFor(200);
        assertEquals("Beta", name());
        assertNull(name.getCompoundDrawables()[2]);
        loaded();
        assertEquals("bee", shown(R.id.story_view_heading));
        assertEquals(View.INVISIBLE, link.getVisibility());
        // Beta is the last org, so when its bar ends the viewer finishes.
        idleFor(5100);
        assertTrue(a.isFinishing());
    }

    /** Taps, hold, link opened or toasted, no bar without the image. */
    @Test
    public void tapsHoldAndLink() throws Exception {
        view(org("a", "Alpha", false, "new", image("story.png").toString(), "https://example.test/a", 1),
                org("b", "Beta", false, "bee", "file:///missing.png", "", 1));
        View skip = a.findViewById(R.id.skip), reverse = a.findViewById(R.id.reverse), link = a.findViewById(R.id.story_view_button);
        loaded();
        // Reverse on the first org stays on it.
        reverse.performClick();
        assertEquals("Alpha", name());
        // The touch is held through 6000 ms of looper time and 600 ms of real time, longer than a
        // bar, yet Alpha still shows after release.
        skip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(6000);
        Thread.sleep(600);
        skip.dispatchTouchEvent(MotionEvent.obtain(0, 6000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertEquals("Alpha", name());
        link.performClick();
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/a")).filterEquals(shadowOf(a).getNextStartedActivity()));
        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // viewer answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link.performClick();
        assertEquals("No application can handle this request", ShadowToast.getTextOfLatestToast());

        skip.performClick();
        assertEquals("Beta", name());
        // Beta's picture file does not exist, so loading it toasts Couldn't load. With no bar
        // running, the viewer is still open after 6 s.
        until(() -> "Couldn't load".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(6000);
        assertFalse(a.isFinishing());
        reverse.performClick();
        assertEquals("Alpha", name());
    }

    /** A story that arrives after the viewer was closed is dropped. */
    @Test
    public void closedBeforeTheStoryArrives() throws Exception {
        // Created and destroyed at once, then idled so the pending story read completes after
        // destroy. The test passes if nothing throws.
        viewer(org("a", "Alpha", false, "new", image("story.png").toString(), "", 1)).create().destroy();
        idle();
    }
}
