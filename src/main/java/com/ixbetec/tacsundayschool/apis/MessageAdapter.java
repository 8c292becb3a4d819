/*
 * Binds a list of Message objects to RecyclerView rows, choosing one of two card layouts by
 * whether the sender id equals the current user's id. getItemViewType returns the type code,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the same three text
 * views in either layout, so both layouts must define those ids. The list is kept by reference, so
 * the caller's later changes show after the adapter is notified.
 */
package com.ixbetec.tacsundayschool.apis;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tacsundayschool.R;
import com.ixbetec.tacsundayschool.data.IntentKeys;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private List<Message> messages;
    private String currentUserId;
    public MessageAdapter(List<Message> messages, String currentUserId) {
        this.messages = messages;
        this.currentUserId = currentUserId;
    }
   @Override
   public int getItemCount(){return messages.size();}
    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        // Each message needs a non-null sender id, since equals is called on it; own messages are
        // labelled "Me" instead of the sender's name.
        holder.senderNameView.setText(message.getSenderId().equals(currentUserId) ? "Me" : message.getSenderName());
        holder.messageView.setText(message.getText());
        holder.messageTimeView.setText(IntentKeys.DateFormatter.formatTime(message.getDate(), true));
    }



    // 1 = own message, 2 = message from someone else
    @Override
    public int getItemViewType(int position){
        // Same comparison as the label in onBindViewHolder, so a row's layout and its "Me" label
        // agree.
        if (messages.get(position).getSenderId().equals(currentUserId)){
            return 1;
        }
        else{
            return 2;
        }
    }


    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
        // Any type other than 1 gets the layout for others' messages.
        if (viewType==1) {
            // Inflate the layout
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_view, parent, false);
            return new MessageViewHolder(v);
        }else {
            // Inflate the layout
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_card_view_others, parent, false);
            return new MessageViewHolder(v);
        }
    }








    class MessageViewHolder extends RecyclerView.ViewHolder  {
        TextView senderNameView,messageView,messageTimeView;
        private MessageViewHolder(View view) {
            super(view);
            View chatMessageView = itemView.findViewById(R.id.chatMessageView);
          senderNameView=(TextView)itemView.findViewById(R.id.MessengerNameView);
          messageTimeView=(TextView) itemView.findViewById(R.id.MessageTimeView);
          messageView=(TextView)itemView.findViewById(R.id.MessageView);
            CircleImageView messengerImage=(CircleImageView)itemView.findViewById(R.id.messengerImageView);
        }


    }
}
