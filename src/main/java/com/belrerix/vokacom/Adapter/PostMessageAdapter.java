/*
 * Binds PostMessage items to RecyclerView rows. onCreateViewHolder inflates post_message_row, and
 * MessageViewHolder looks up its three TextViews once per row. onBindViewHolder then copies the
 * title, body and timestamp of the item at each position into those views. The list is held by
 * reference, so the RecyclerView shows changes only after it is notified of them.
 */
package com.belrerix.vokacom.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrerix.vokacom.R;
import com.belrerix.vokacom.model.PostMessage;

import java.util.List;

/**
 * One row per message: title, body and time, read from the list handed to the constructor.
 */
public class PostMessageAdapter extends RecyclerView.Adapter<PostMessageAdapter.MessageViewHolder> {
    /**
     * Not copied: the caller owns this list and must notify the adapter after changing it.
     */
    private final List<PostMessage> messageList;

    public PostMessageAdapter(List<PostMessage> messageList) {
        this.messageList = messageList;
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView title, body, timestamp;

        MessageViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.post_title);
            body = view.findViewById(R.id.post_body);
            timestamp = view.findViewById(R.id.post_timestamp);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while the parent
        // still resolves the row's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_message_row, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // position runs from 0 to getItemCount() - 1, so get stays in range as long as the list
        // matches what the RecyclerView was last told.
        PostMessage message = messageList.get(position);
        holder.title.setText(message.getTitle());
        holder.body.setText(message.getBody());
        holder.timestamp.setText(message.getTimestamp());
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }
}
