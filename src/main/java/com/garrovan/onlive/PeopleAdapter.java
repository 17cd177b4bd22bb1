/*
 * Binds a list of PeopleModel into user_single_item rows with the person's name, a dot shown when
 * the msg flag is set and a photo loaded by Glide. A tap on a row reports its adapter position
 * through OnPersonClickListen to the owner.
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

public class PeopleAdapter extends  RecyclerView.Adapter<PeopleAdapter.ViewHolder>{
    /**
     * Held by reference: the owner changes this list and notifies the adapter.
     */
    List<PeopleModel> peopleModelList;
    OnPersonClickListen onPersonClickListen;

    public PeopleAdapter(List<PeopleModel> peopleModelList, OnPersonClickListen onPersonClickListen) {
        this.peopleModelList = peopleModelList;
        this.onPersonClickListen = onPersonClickListen;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_single_item, parent, false);
        return new ViewHolder(v, onPersonClickListen);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.name.setText(peopleModelList.get(position).getName());

        // Both branches set visibility because recycled holders keep the previous row's state.
        // INVISIBLE keeps the dot's space, so names stay aligned.
        if(peopleModelList.get(position).isMsg()){
            holder.dot.setVisibility(View.VISIBLE);
        }else{holder.dot.setVisibility(View.INVISIBLE);}

        Glide.with(holder.prp)
                .load(peopleModelList.get(position).getPhotoUrl())
                .into(holder.prp);
    }

    @Override
    public int getItemCount() {
        return peopleModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        ImageView dot, prp;
        OnPersonClickListen onClickListen;
        public ViewHolder(@NonNull View itemView, OnPersonClickListen onPersonClickListen) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            dot = itemView.findViewById(R.id.dot);
            prp = itemView.findViewById(R.id.prp);
            this.onClickListen = onPersonClickListen;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows later inserts and removals. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            onClickListen.onPersonClick(getAdapterPosition());
        }
    }

    public interface OnPersonClickListen{
        void onPersonClick(int position);
    }
}
