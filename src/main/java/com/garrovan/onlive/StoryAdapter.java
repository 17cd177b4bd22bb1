/*
 * Binds a list of StoryModel into story_single_item cells with a shortened lowercase name, a
 * verified icon after the name for verified entries and a centre-cropped photo loaded by Glide. A
 * tap on a cell reports its adapter position through OnStoryClickListen.
 */
package com.garrovan.onlive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class StoryAdapter extends  RecyclerView.Adapter<StoryAdapter.ViewHolder> {
    List<StoryModel> storyModelList;
    OnStoryClickListen onStoryClickListen;

    public StoryAdapter(List<StoryModel> storyModelList, OnStoryClickListen onStoryClickListen) {
        this.storyModelList = storyModelList;
        this.onStoryClickListen = onStoryClickListen;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_single_item, parent, false);
        return new ViewHolder(v, onStoryClickListen);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Names longer than 7 characters keep their first 6 and gain "..": "Organisation" becomes
        // "organisation" and then "organi..". A 7-character name is shown whole.
        String name = storyModelList.get(position).getName().toLowerCase();
        if(name.length()>7)
            name = name.substring(0, 6) + "..";
        holder.name.setText(name);

        // Both branches set the drawable because recycled holders would otherwise keep the
        // previous cell's icon. The icon sits at the end (right) of the name.
        if(storyModelList.get(position).isVerified())
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_verified_25, 0);
        else
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        Glide.with(holder.prp)
                .load(storyModelList.get(position).getPpurl())
                .centerCrop()
                .into(holder.prp);
    }

    @Override
    public int getItemCount() {
        return storyModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView name;
        ImageView prp;
        OnStoryClickListen onStoryClickListen;
        public ViewHolder(@NonNull View itemView, OnStoryClickListen onStoryClickListen) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            prp = itemView.findViewById(R.id.prp);
            this.onStoryClickListen = onStoryClickListen;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects later changes to the list. It is
            // RecyclerView.NO_POSITION (-1) while the cell is being removed.
            onStoryClickListen.onStoryClick(getAdapterPosition());
        }
    }

    public interface OnStoryClickListen{
        void onStoryClick(int position);
    }
}
