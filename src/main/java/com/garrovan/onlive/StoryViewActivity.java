/*
 * Full-screen viewer that steps through the StoryModel list from the launching Intent, starting at
 * the given position. For each entry, getData shows the name, the verified badge and the picture
 * at once. It then asks Firestore for that organisation's newest story, which setData shows as a
 * heading, an image and a link button. The progress bar starts only once that image has loaded.
 * The bar finishing, or a tap on the skip or reverse area, moves position forward or back, and the
 * activity finishes after the last entry. position is the shared cursor that all of these read and
 * change.
 */
package com.garrovan.onlive;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.List;

import jp.shts.android.storiesprogressview.StoriesProgressView;

public class StoryViewActivity extends AppCompatActivity implements StoriesProgressView.StoriesListener {

    private static final String TAG = "Taggg";
    /**
     * PROGRESS_COUNT + 1 gives a bar with one segment, and startStories(PROGRESS_COUNT) starts at
     * segment 0, so each entry gets a single 5-second segment.
     */
    private static final int PROGRESS_COUNT = 0;

    TextView org_name;
    ImageView org_pic;

    private StoriesProgressView storiesProgressView;
    private long presstime=0;
    /**
     * A press longer than 500 ms counts as a hold that pauses the story, not as a tap.
     */
    private long limit = 500L;
    int position;
    List<StoryModel> stories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strory_view);
        getSupportActionBar().hide();
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null){
            position = bundle.getInt("position");
            stories = bundle.getParcelableArrayList("stories");
        }

        org_name = findViewById(R.id.org_name);
        org_pic = findViewById(R.id.org_pic);
        storiesProgressView = findViewById(R.id.stories);

        // reverse and skip share one touch listener. Holding either pauses the bar, and a quick
        // tap moves back or forward by one entry.
        View reverse = findViewById(R.id.reverse);
        reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrev();
            }
        });
        reverse.setOnTouchListener(onTouchListener);

        View skip = findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        skip.setOnTouchListener(onTouchListener);

        getData(position);

    }

    private void getData(int position){
        // position must be inside the list's bounds; onPrev and onComplete keep it there.
        String org_domain = stories.get(position).getDomain();
        String org_id = stories.get(position).getId();

        org_name.setText(stories.get(position).getName());
        if (stories.get(position).isVerified()){
            org_name.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_baseline_verified_25,0);
        } else {
            org_name.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        Glide.with(StoryViewActivity.this)
                .load(stories.get(position).getPpurl())
                .centerCrop()
                .into(org_pic);

        // Reads public/stories/{domain}/{id}/stories. Sorting by time, newest first, with limit 1
        // fetches only the latest story.
        FirebaseFirestore.getInstance().collection("public")
                .document("stories").collection(org_domain)
                .document(org_id).collection("stories")
                .orderBy("time", Query.Direction.DESCENDING)
                .limit(1).get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                   // A result for a closed viewer, or for an organisation already left, is dropped.
                   if (isDestroyed() || position != this.position) return;
                   // If no story documents come back, nothing is set or started, so the story
                   // views keep what the previous entry showed.
                   if (queryDocumentSnapshots.size() > 0){
                       DocumentSnapshot snapshot = queryDocumentSnapshots.getDocuments().get(0);
                       String heading = snapshot.getString("heading");
                       String url = snapshot.getString("ppurl");
                       String link = snapshot.getString("link");
                       setData(heading, url, link);
                   }
                });
    }

    private void setData(String headingString, String urlString, String linkString){
        TextView heading = findViewById(R.id.story_view_heading);
        ImageView image = findViewById(R.id.story_view_image);
        Button link = findViewById(R.id.story_view_button);

        heading.setText(headingString);
        // The spinning drawable is the placeholder until the image arrives.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        Glide.with(image)
                .load(urlString)
                .placeholder(circularProgressDrawable)
                .transition(DrawableTransitionOptions.withCrossFade())
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        Toast.makeText(StoryViewActivity.this, "Couldn't load", Toast.LENGTH_SHORT).show();
                        // Returning false lets Glide go on with its usual failure handling. The
                        // bar is not started, so this entry stays on screen until a tap.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        // Starting the bar here rather than in getData keeps the 5-second timer
                        // from running while the image is still downloading.
                        startStoriesBar();
                        return false;
                    }
                })
                .into(image);

        if (linkString.isEmpty()){
            // INVISIBLE keeps the button's space, so the layout does not shift between entries.
            link.setVisibility(View.INVISIBLE);
        } else {
            link.setVisibility(View.VISIBLE);
        }
        // The listener captures this entry's link and is replaced on every setData.
        link.setOnClickListener(v -> loadRelevantApp(linkString));
    }

    private void startStoriesBar(){
        try {
            // Any exception while setting up the bar is only logged, which leaves the entry
            // showing without a running timer.
            storiesProgressView.setStoriesCount(PROGRESS_COUNT + 1);
            storiesProgressView.setStoryDuration(5000L);
            storiesProgressView.setStoriesListener(StoryViewActivity.this);
            storiesProgressView.startStories(PROGRESS_COUNT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadRelevantApp(String url){
        try {
            // ACTION_VIEW lets the system choose an app for the url's scheme, for example a
            // browser for https.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No application can handle this request", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    @Override
    public void onNext() {
        // A skip tap behaves as if the current segment had finished.
        onComplete();
    }

    @Override
    public void onPrev() {
        // At the first entry a reverse tap does nothing, and the bar keeps running.
        if ((position - 1) < 0) return;
        position--;

        // The bar is set up again here, and setData's image load starts it.
        storiesProgressView.setStoriesCount(PROGRESS_COUNT+1);
        storiesProgressView.setStoryDuration(5000L);
        storiesProgressView.setStoriesListener(this);

        getData(position);
    }

    @Override
    public void onComplete() {
        // With 3 stories, finishing index 2 closes the viewer, while finishing index 0 or 1 moves
        // on to the next entry.
        if (position >= stories.size()-1){
            finish();
        } else {
            position++;

            storiesProgressView.setStoriesCount(PROGRESS_COUNT+1);
            storiesProgressView.setStoryDuration(5000L);
            storiesProgressView.setStoriesListener(StoryViewActivity.this);
            getData(position);
        }

    }

    // Pauses the story while pressed; a press longer than the limit consumes the release so no click fires
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    presstime = System.currentTimeMillis();
                    storiesProgressView.pause();
                    // Returning false lets the view go on handling the gesture, so it can still
                    // deliver a click.
                    return false;
                case MotionEvent.ACTION_UP:
                    long now = System.currentTimeMillis();
                    storiesProgressView.resume();
                    // A press at 1000 ms released at 1700 ms gives 700 > 500, so this returns true
                    // and no click fires. A 200 ms tap returns false, so the click moves to
                    // another entry.
                    return limit < now - presstime;
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        // The bar is released before the activity is torn down.
        storiesProgressView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The bar is paused when the activity loses the foreground.
        storiesProgressView.pause();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // onRestart runs after onStop, so the bar resumes when the user comes back from another
        // screen.
        storiesProgressView.resume();
        super.onRestart();
    }
}
