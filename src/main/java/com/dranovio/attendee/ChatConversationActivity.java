package com.dranovio.attendee;

import android.os.Bundle;
import android.view.MenuItem;

import com.dranovio.attendee.fragments.ChatConversationFragment;
import com.dranovio.csattendee.e685a.R;

/**
 * Hosts a ChatConversationFragment, which reads the ReceiverUID, ConUID and token extras from this
 * activity's intent and shows the other person's name and typing status in this toolbar.
 */
public class ChatConversationActivity extends BaseToolbarActivity {

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_chat_conversation;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.chat_conversation_container, new ChatConversationFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
