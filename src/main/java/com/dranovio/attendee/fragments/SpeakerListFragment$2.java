package com.dranovio.attendee.fragments;

import android.database.Cursor;

import a.h;
import a.j;

final class SpeakerListFragment$2 implements h {
    final /* synthetic */ SpeakerListFragment this$0;
    final /* synthetic */ Cursor val$cursor;

    SpeakerListFragment$2(SpeakerListFragment this$0, Cursor cursor) {
        this.this$0 = this$0;
        this.val$cursor = cursor;
    }

    @Override
    public final Object a(j as) {

        if (!as.b()) return null;
        if ((Boolean) as.e()) {
            this.this$0.restartLoader(-1);
            if (this.val$cursor != null) {
                this.val$cursor.close();
                return null;
            }
        }
        return null;
    }
}
