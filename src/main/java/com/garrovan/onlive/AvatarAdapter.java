/*
 * Shows a list of image URLs as clickable avatars in a RecyclerView. Each bound row loads its URL
 * with Glide behind a spinning placeholder, and a tap on the image reports the row's position to
 * the listener given at construction, which the caller maps back to its own list.
 */
package com.garrovan.onlive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ViewHolder> {

    List<String> avatarUrlList;
    OnAvatarClickListen onAvatarClickListen;
    Context context;
    public AvatarAdapter(List<String> avatarUrlList , OnAvatarClickListen onAvatarClickListen , Context context) {
        this.avatarUrlList = avatarUrlList;
        this.onAvatarClickListen = onAvatarClickListen;
        this.context = context;
    }

    @Override
    public AvatarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.avatar_single_item, parent,false);
        return new ViewHolder(view , onAvatarClickListen);
    }

    @Override
    public void onBindViewHolder(AvatarAdapter.ViewHolder holder, int position) {

        // A fresh spinner per bind serves as the placeholder; Glide swaps it for the loaded image
        // with a cross-fade.
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        Glide.with(holder.singleAvatar).load(avatarUrlList.get(position))
                .placeholder(circularProgressDrawable).transition(DrawableTransitionOptions.withCrossFade()).into(holder.singleAvatar);

    }

    @Override
    public int getItemCount() {
        return avatarUrlList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView singleAvatar;
        OnAvatarClickListen onClickListen;
        public ViewHolder(View itemView,OnAvatarClickListen onClickListen) {
            super(itemView);
            singleAvatar = itemView.findViewById(R.id.single_avatar);
            this.onClickListen = onClickListen;
            // Only the image, not the whole row, receives clicks.
            singleAvatar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time so it follows later inserts or moves; it can be
            // NO_POSITION (-1) while the row is being removed.
            onClickListen.onAvatarClick(getAdapterPosition());
        }
    }

    public interface OnAvatarClickListen{
        void onAvatarClick(int position);
    }
}
