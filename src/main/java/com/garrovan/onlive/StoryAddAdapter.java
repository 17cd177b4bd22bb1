/*
 * Shows a list of SingleStoryModel entries as rows inflated from add_story_single_item, each with
 * a heading, a link text and an image. Taps on a row's delete button or link text go to one
 * OnRemoveStoryClickListen given at construction. The listener gets only the row's adapter
 * position and must look up the entry in the list itself.
 */
package com.garrovan.onlive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class StoryAddAdapter extends RecyclerView.Adapter<StoryAddAdapter.ViewHolder> {

    /**
     * Kept as given, not copied, and read directly by getItemCount and onBindViewHolder, so it
     * must be non-null.
     */
    List<SingleStoryModel> storyModels;
    OnRemoveStoryClickListen removeStoryClickListen;

    public StoryAddAdapter(List<SingleStoryModel> models, OnRemoveStoryClickListen removeStoryClickListen){
        this.storyModels = models;
        this.removeStoryClickListen = removeStoryClickListen;
    }

    @Override
    public StoryAddAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_story_single_item, parent, false);
        // Every holder gets the same listener, so all rows report to one callback.
        return new ViewHolder(view, removeStoryClickListen);
    }

    @Override
    public void onBindViewHolder(StoryAddAdapter.ViewHolder holder, int position) {
        // All three views are set on each bind, because a recycled holder still shows the previous
        // row's data.
        holder.heading.setText(storyModels.get(position).getHeading());
        holder.link.setText(storyModels.get(position).getLinkurl());
        // Glide is bound to the image view itself, so loading a new row into a reused view
        // replaces the earlier request.
        Glide.with(holder.storyImage)
                .load(storyModels.get(position).getPpurl())
                .into(holder.storyImage);
    }

    @Override
    public int getItemCount() {
        return storyModels.size();
    }

    /**
     * Both callbacks get the adapter position, not the model.
     */
    public interface OnRemoveStoryClickListen{
        void onRemoveStoryClick(int pos);
        void onLinkStoryClick(int pos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        Button deleteStory;
        TextView heading, link;
        ImageView storyImage;
        OnRemoveStoryClickListen removeStoryClickListen;

        public ViewHolder(View itemView, OnRemoveStoryClickListen removeStoryClickListen) {
            super(itemView);
            deleteStory = itemView.findViewById(R.id.delete_story);
            heading = itemView.findViewById(R.id.heading);
            link = itemView.findViewById(R.id.link);
            storyImage = itemView.findViewById(R.id.story_image);

            this.removeStoryClickListen = removeStoryClickListen;
            deleteStory.setOnClickListener(this);
            link.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the delete button and the link text have this holder as their click listener.
            // The position passed on can be RecyclerView.NO_POSITION (-1) if the row is being
            // removed while the tap arrives.
            switch (v.getId()){
                case R.id.delete_story:
                    removeStoryClickListen.onRemoveStoryClick(getAdapterPosition());
                    break;
                case R.id.link:
                    removeStoryClickListen.onLinkStoryClick(getAdapterPosition());
                    break;
            }
        }
    }
}
