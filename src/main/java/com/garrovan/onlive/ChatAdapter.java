/*
 * Binds the messages of one conversation to rows, colouring each by who sent it. It reads the same
 * list that ChatActivity clears and refills from Firestore, so it only redraws when told to.
 */
package com.garrovan.onlive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {


    List<ChatModel> chatModelList;
    String myuid, hernick;

    public ChatAdapter(List<ChatModel> chatModelList, String myuid, String hernick) {
        this.chatModelList = chatModelList;
        this.myuid = myuid;
        this.hernick = hernick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_single_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        String senderUid = chatModelList.get(position).getSenderUid();

        // Three cases: my own uid shows as me on green, the fixed sender id Revolt gets the alert
        // background, and any other uid is labelled with her nickname on the ring background.
        if (senderUid.equals(myuid)) {
            holder.senderName.setText("me");
            holder.chatBg.setBackgroundResource(R.drawable.green);
        } else if(senderUid.equals("Revolt")) {
            holder.senderName.setText("Revolt");
            holder.chatBg.setBackgroundResource(R.drawable.alert);
        }else {
            holder.senderName.setText(hernick);
            holder.chatBg.setBackgroundResource(R.drawable.ring);
        }


        // Only the preformatted time is shown; the date kept in ChatModel is not used here.
        holder.message.setText(chatModelList.get(position).getMessage());
        holder.time.setText(chatModelList.get(position).getTime());

    }

    @Override
    public int getItemCount() {
        return chatModelList.size();
    }

    /**
     * Looks up the four views once per inflated row, so rebinding only sets text and background.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView senderName;
        TextView message;
        TextView time;
        LinearLayout chatBg;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            senderName = itemView.findViewById(R.id.senderName);
            message = itemView.findViewById(R.id.message);
            time = itemView.findViewById(R.id.time);
            chatBg = itemView.findViewById(R.id.chat_bg);
        }
    }
}
