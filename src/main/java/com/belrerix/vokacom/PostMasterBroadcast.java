/*
 * Lists stored broadcast messages in a vertical RecyclerView. onCreate wires the adapter and
 * layout manager, then populateMessages reads rows from SQLiteHandler, turns each into a
 * PostMessage and tells the adapter the data changed. Messages are loaded once per creation and
 * are not refreshed while the screen stays open.
 */
package com.belrerix.vokacom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.belrerix.vokacom.Adapter.PostMessageAdapter;
import com.belrerix.vokacom.db.SQLiteHandler;
import com.belrerix.vokacom.model.PostMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostMasterBroadcast extends AppCompatActivity {
    private List<PostMessage> messageList;
    RecyclerView recyclerView;
    PostMessageAdapter mAdapter;
    SQLiteHandler DBUtil;
    ArrayList<HashMap<String, String>> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_master_broadcast);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        messageList = new ArrayList<>();
        DBUtil = new SQLiteHandler(this);
        recyclerView = findViewById(R.id.recycler_view);
        mAdapter = new PostMessageAdapter(messageList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        // Not reversed, so rows appear top to bottom in the order getMessages returns them.
        mLayoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Runs after setAdapter, so the notifyDataSetChanged call inside reaches an adapter that
        // is already attached.
        populateMessages();
    }

    private void populateMessages(){
        messages = DBUtil.getMessages();
        for (HashMap<String, String> message: messages) {
            // Each row must hold "title", "body" and "timestamp"; a missing key gives null and
            // trim then throws a NullPointerException.
            String title = message.get("title").trim();
            String body = message.get("body").trim();
            String timestamp = message.get("timestamp").trim();
            // The timestamp stays a trimmed string; no parsing or sorting happens here.
            messageList.add(new PostMessage(title,body,timestamp));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)    {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


}
