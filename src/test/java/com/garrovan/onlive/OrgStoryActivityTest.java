/*
 * Tests OrgStoryActivity and OrgProfileActivity for a signed-in user whose organization document
 * is public/stories/<domain>/<uid>. signInOrg seeds that document, and launch builds an activity
 * and idles. tap clicks a view and returns the newest toast. pick answers the image picker and
 * returns the file URI where the upload is expected to land. The tests then check what was written
 * under the org document and what each screen shows.
 */
package com.garrovan.onlive;

import static com.garrovan.onlive.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OrgStoryActivityTest {
    /**
     * org holds the document path, not an id; uid also names the upload folders.
     */
    private String org, uid;

    private void signInOrg(Object... fields) {
        String domain = newDomain();
        uid = signIn("me@" + domain);
        org = "public/stories/" + domain + "/" + uid;
        write(org, fields);
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    private static String tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        // Returns the newest toast overall, which may come from an earlier tap if this one showed
        // none.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String pick(Activity a, int id, String folder) throws Exception {
        a.findViewById(id).performClick();
        Uri image = image(System.nanoTime() + ".png");
        // The picked image is delivered to the activity-for-result that the click started, so the
        // click must come first.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        // The expected stored file keeps the picked file's name under onlive-storage/<folder> in
        // the temp directory.
        return Uri.fromFile(new File(System.getProperty("java.io.tmpdir"), "onlive-storage/" + folder + "/" + image.getLastPathSegment())).toString();
    }

    private void assertOrg(String name, String url) {
        DocumentSnapshot d = read(org);
        // Joining name, url and count into one string makes a failing check show all three. Count
        // 3 is what profileNamesTheOrg seeds, and saving the profile must keep it.
        assertEquals(name + " " + url + " 3", d.getString("name") + " " + d.getString("ppurl") + " " + d.getLong("count"));
    }

    /** Add form checks, upload, one batch, one story only, back reports it. */
    @Test
    public void addsOneStory() throws Exception {
        // A count of 0 lets the first story be added.
        signInOrg("name", "Acme", "count", 0L);
        OrgStoryActivity a = launch(OrgStoryActivity.class, null);
        assertEquals("Onlive Acme", a.getSupportActionBar().getTitle());
        tap(a, R.id.add_story);
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_story_layout).getVisibility());
        // Submitting without an image toasts and leaves the button enabled so the form can be
        // fixed.
        assertEquals("Image is required", tap(a, R.id.submit_story));
        assertTrue(a.findViewById(R.id.submit_story).isEnabled());
        String url = pick(a, R.id.story_image, "Organization Stories/" + uid);
        ((EditText) a.findViewById(R.id.heading)).setText("Sale");
        EditText link = a.findViewById(R.id.link_url);
        link.setText("example.test/sale");
        assertEquals("Not valid url", tap(a, R.id.submit_story));
        assertTrue(a.findViewById(R.id.submit_story).isEnabled());
        link.setText("https://example.test/sale");
        tap(a, R.id.submit_story);
        // The story stores heading, link, uploaded url and time. The org's count rises from 0 to 1
        // and lastsession is set. A second add is then refused, because only one story is allowed
        // at a time.
        DocumentSnapshot s = await(doc(org).collection("stories").get()).getDocuments().get(0);
        assertEquals("Sale https://example.test/sale " + url, s.getString("heading") + " " + s.getString("link") + " " + s.getString("ppurl"));
        assertNotNull(s.getTimestamp("time"));
        assertEquals(1L, (long) read(org).getLong("count"));
        assertNotNull(read(org).getTimestamp("lastsession"));
        assertEquals("You can only have 1 story at a time.", tap(a, R.id.add_story));
        // Back reports RESULT_OK with newStory true, which is the flag HomePage reloads its
        // stories on.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("newStory", false));
    }

    /** Submits and expects the failure in the dialog for 2 s, then a form that can submit again. */
    private static void submitFails(OrgStoryActivity a) {
        // The failure dialog must close after 2000 ms and the submit button must be enabled again,
        // so the same form can retry.
        tap(a, R.id.submit_story);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something Went Wrong", ((TextView) dialog.findViewById(R.id.dialogBody)).getText().toString());
        idleFor(2000);
        assertFalse(dialog.isShowing());
        assertTrue(a.findViewById(R.id.submit_story).isEnabled());
    }

    /** A failed upload, or a save whose org document is gone, can be retried. */
    @Test
    public void failedSubmitCanBeRetried() throws Exception {
        signInOrg("name", "Acme", "count", 0L);
        OrgStoryActivity a = launch(OrgStoryActivity.class, null);
        tap(a, R.id.add_story);
        String stored = pick(a, R.id.story_image, "");
        // Deleting the source file under onlive-test-images makes the upload fail; the stored URI
        // keeps the same file name.
        new File(System.getProperty("java.io.tmpdir"), "onlive-test-images/" + Uri.parse(stored).getLastPathSegment()).delete();
        submitFails(a);
        pick(a, R.id.story_image, "");
        // With the org document deleted, the save fails after the upload, and no story may be left
        // behind.
        await(FirebaseFirestore.getInstance().batch().delete(doc(org)).commit());
        submitFails(a);
        assertEquals(0, await(doc(org).collection("stories").get()).size());
    }

    /** Own stories listed, link taps, delete. */
    @Test
    public void listsOpensAndDeletes() throws Exception {
        // The count of 2 matches the two seeded stories. s2 has an empty link.
        signInOrg("name", "Acme", "count", 2L);
        String img = image("row.png").toString();
        write(org + "/stories/s1", "heading", "One", "ppurl", img, "link", "https://example.test/one", "time", minutesAgo(5));
        write(org + "/stories/s2", "heading", "Two", "ppurl", img, "link", "", "time", minutesAgo(1));
        OrgStoryActivity a = launch(OrgStoryActivity.class, null);
        RecyclerView list = a.findViewById(R.id.storiesAddRV);
        assertEquals(2, list.getChildCount());
        // Row 1 has the empty link, so tapping it starts nothing. Row 0 is s1 and opens its link
        // with ACTION_VIEW.
        list.getChildAt(1).findViewById(R.id.link).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        list.getChildAt(0).findViewById(R.id.link).performClick();
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/one")).filterEquals(shadowOf(a).getNextStartedActivity()));
        // Deleting s1 removes its document and lowers the count from 2 to 1.
        list.getChildAt(0).findViewById(R.id.delete_story).performClick();
        idle();
        assertFalse(read(org + "/stories/s1").exists());
        assertEquals(1L, (long) read(org).getLong("count"));
    }

    /** No name opens the org profile: checks, upload, save, name back, prefill. */
    @Test
    public void profileNamesTheOrg() throws Exception {
        // With no name, OrgStoryActivity opens the profile for result, and the test launches that
        // request itself. The name needs at least 3 characters, then an image. Saving is expected
        // to store both and keep the count of 3. Passing the profile's result back updates the
        // title.
        signInOrg("count", 3L);
        OrgStoryActivity a = launch(OrgStoryActivity.class, null);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        OrgProfileActivity p = launch(OrgProfileActivity.class, request);
        EditText name = p.findViewById(R.id.org_name);
        name.setText("Ac");
        assertEquals("min 3 chars in name", tap(p, R.id.submit));
        name.setText("Acme");
        assertEquals("upload image", tap(p, R.id.submit));
        String url = pick(p, R.id.org_image, "Organization Images/" + uid);
        tap(p, R.id.submit);
        assertOrg("Acme", url);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals("Onlive Acme", a.getSupportActionBar().getTitle());

        // A fresh profile screen prefills the saved name and image; the image loads
        // asynchronously, so the test polls for it. Saving a new name keeps the earlier url.
        OrgProfileActivity q = launch(OrgProfileActivity.class, null);
        until(() -> ((ImageView) q.findViewById(R.id.org_image)).getDrawable() != null);
        name = q.findViewById(R.id.org_name);
        assertEquals("Acme", name.getText().toString());
        name.setText("Acme Two");
        tap(q, R.id.submit);
        assertOrg("Acme Two", url);
    }
}
