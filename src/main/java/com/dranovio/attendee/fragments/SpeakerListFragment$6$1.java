/*
 * Continuation that turns one selected filter's filter-master row into filter bubbles and speaker
 * uids. It writes into the bubbles, uids and flag captures held by the SpeakerListFragment$6
 * instance that queued it. It reads name, uid and type from the row, closes the cursor, then
 * branches on type. The add, date and session types merge the filter entry's points into uids and
 * build bubbles from the entry. The mine, note and rank types only set a fragment flag and add one
 * bubble labelled by the row's name. Any other type adds nothing.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.FilterBubble;

import bolts.Continuation;
import bolts.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

final class SpeakerListFragment$6$1 implements Continuation {
    final /* synthetic */ SpeakerListFragment$6 this$1;

    final /* synthetic */ String filterUid;

    SpeakerListFragment$6$1(SpeakerListFragment$6 this$1, String filterUid) {
        this.this$1 = this$1;
        this.filterUid = filterUid;
    }

    @Override
    public final Object then(Task as) {
        // If the task is unfinished, or the row is missing or empty, nothing is added, but a
        // non-null cursor is still closed.
        if (!as.isCompleted()) {
            return null;
        }
        Cursor filterRow = (Cursor) as.getResult();
        if (filterRow == null || !filterRow.moveToFirst()) {
            if (filterRow != null) {
                filterRow.close();
            }
            return null;
        } else {
            int encodeType;
            int uid;
            int filtr;
            encodeType = filterRow.getColumnIndex("name");
            uid = filterRow.getColumnIndex("uid");
            filtr = filterRow.getColumnIndex("type");
            String encodedName = filterRow.getString(encodeType);
            String FilterUid = filterRow.getString(uid);
            String type = filterRow.getString(filtr);
            // The three values are copied out before closing, so no branch below touches the
            // cursor.
            filterRow.close();
            Log.e("Filter", "SPK*****" + type + "**filtr**" + encodedName + "*****");
            switch (type) {
                // For SPK_ADD, the entry's points become speaker uids and one bubble is added,
                // labelled with the entry's uid field. With no points, nothing is added and flag
                // is left as it was.
                case "SPK_ADD":
                    // The points are copied into a fresh list, so later addAll calls on the shared
                    // uids list do not change the entry's own points.
                    ArrayList<String> items1 = new ArrayList();
                    items1.addAll(this.this$1.fragment.selectedFilters.getEntry(this.filterUid).points);
                    if (items1 != null && items1.size() > 0) {
                        this.this$1.flag.set(true);
                        // The first contributing filter sets the list and later ones append to it.
                        // As a result, uids is the combined points of all list-type filters, and
                        // duplicates are kept.
                        if (this.this$1.uids.get() == null) {
                            this.this$1.uids.set(items1);
                        } else {
                            ((ArrayList) this.this$1.uids.get()).addAll(items1);
                        }
                        // Same pattern as uids: the bubble list is created once and then appended
                        // to. Setting it back stores the same list again.
                        if (this.this$1.bubbles.get() == null) {
                            ArrayList<FilterBubble> bubblesList = new ArrayList();
                            bubblesList.add(new FilterBubble(this.this$1.fragment.selectedFilters.getEntry(this.filterUid).uid, FilterUid, type));
                            this.this$1.bubbles.set(bubblesList);
                        } else if (this.this$1.bubbles.get() != null) {
                            ArrayList<FilterBubble> bs = (ArrayList) this.this$1.bubbles.get();
                            bs.add(new FilterBubble(this.this$1.fragment.selectedFilters.getEntry(this.filterUid).uid, FilterUid, type));
                            this.this$1.bubbles.set(bs);
                        }
                    }

                    break;
                // For SPK_DATE, each string in the entry's uids is split on dashes. Its first part
                // is parsed as epoch milliseconds and formatted as a day label in the time zone
                // from TimeUtils. For example, a first part of 0 in UTC gives "Thu, Jan 01,".
                case "SPK_DATE":
                    ArrayList<String> items2 = new ArrayList();

                    items2.addAll(this.this$1.fragment.selectedFilters.getEntry(this.filterUid).points);
                    ArrayList<String> followersList2 = this.this$1.fragment.selectedFilters.getEntry(this.filterUid).uids;
                    for (int i = 0; i < followersList2.size(); ++i) {
                        String[] da = followersList2.get(i).split("-");
                        SimpleDateFormat datetimeFormat = new SimpleDateFormat("E, MMM dd,", Locale.US);
                        datetimeFormat.setTimeZone(TimeUtils.getTimeZone());
                        String fromTime = datetimeFormat.format(Long.parseLong(da[0]));
                        if (!TextUtils.isEmpty(fromTime)) {
                            if (this.this$1.bubbles.get() == null) {
                                ArrayList<FilterBubble> bubblesList = new ArrayList();
                                // The bubble key joins the filter uid with the whole dash string,
                                // so each date value gets its own key.
                                bubblesList.add(new FilterBubble(fromTime, FilterUid + "-" + followersList2.get(i), type));
                                this.this$1.bubbles.set(bubblesList);
                            } else if (this.this$1.bubbles.get() != null) {
                                ArrayList<FilterBubble> bs2 = (ArrayList) this.this$1.bubbles.get();
                                bs2.add(new FilterBubble(fromTime, FilterUid + "-" + followersList2.get(i), type));
                                this.this$1.bubbles.set(bs2);
                            }
                        }
                    }
                    // The date entry's points are merged into uids just as in SPK_ADD.
                    if (items2 != null && items2.size() > 0) {
                        if (this.this$1.uids.get() == null) {
                            this.this$1.uids.set(items2);
                        } else {
                            ((ArrayList) this.this$1.uids.get()).addAll(items2);
                        }
                    }
                    // Unlike SPK_ADD, flag is set here even when the date entry has no points.
                    this.this$1.flag.set(true);


                    break;
                // SPK_MINE, SPK_NOTE and SPK_RANK only switch on mineOnly, noteOnly or rateOnly.
                // They add no uids and leave flag unchanged.
                case "SPK_MINE":
                    this.this$1.fragment.mineOnly = true;
                    ArrayList<FilterBubble> followersList1111;
                    if (this.this$1.bubbles.get() == null) {
                        followersList1111 = new ArrayList();
                        followersList1111.add(new FilterBubble(encodedName, FilterUid, type));
                        this.this$1.bubbles.set(followersList1111);
                    } else if (this.this$1.bubbles.get() != null) {
                        ArrayList<FilterBubble> bs22 = (ArrayList) this.this$1.bubbles.get();
                        bs22.add(new FilterBubble(encodedName, FilterUid, type));
                        this.this$1.bubbles.set(bs22);
                    }

                    break;
                case "SPK_NOTE":
                    this.this$1.fragment.noteOnly = true;
                    if (this.this$1.bubbles.get() == null) {
                        followersList1111 = new ArrayList();
                        followersList1111.add(new FilterBubble(encodedName, FilterUid, type));
                        this.this$1.bubbles.set(followersList1111);
                    } else if (this.this$1.bubbles.get() != null) {
                        ArrayList<FilterBubble> bs22 = (ArrayList) this.this$1.bubbles.get();
                        bs22.add(new FilterBubble(encodedName, FilterUid, type));
                        this.this$1.bubbles.set(bs22);
                    }
                    break;
                case "SPK_RANK":
                    this.this$1.fragment.rateOnly = true;
                    if (this.this$1.bubbles.get() == null) {
                        followersList1111 = new ArrayList();
                        followersList1111.add(new FilterBubble(encodedName, FilterUid, type));
                        this.this$1.bubbles.set(followersList1111);
                    } else if (this.this$1.bubbles.get() != null) {
                        ArrayList<FilterBubble> bs22 = (ArrayList) this.this$1.bubbles.get();
                        bs22.add(new FilterBubble(encodedName, FilterUid, type));
                        this.this$1.bubbles.set(bs22);
                    }
                    break;
                // For SPK_SES, points become uids as in SPK_ADD. Each value in the entry's uids is
                // looked up as a session, and its name labels a bubble keyed filterUid-sessionUid.
                // An entry with no points adds neither uids nor bubbles, and flag is never set in
                // this branch.
                case "SPK_SES":
                    ArrayList<String> items23=new ArrayList();
                    items23.addAll(this.this$1.fragment.selectedFilters.getEntry(this.filterUid).points);
                    ArrayList<String> followers22=this.this$1.fragment.selectedFilters.getEntry(this.filterUid).uids;
                    if(items23!=null && items23.size()>0){
                        if(this.this$1.uids.get()==null){
                            this.this$1.uids.set(items23);
                        } else {
                            ((ArrayList) this.this$1.uids.get()).addAll(items23);
                        }

                        for(int i=0;i<followers22.size();i++){

                            // This runs one session query per uid, and each cursor is closed right
                            // after it is read.
                            Cursor c2=this.this$1.fragment.contentResolver.query(AttendeeContract.SessionContract.CONTENT_URI,AttendeeContract.SessionContract.PROJECTION,"uid=?",new String[]{followers22.get(i)},null);

                            Log.e("Filter", "SPK*****" + type + "**filtr**" + followers22.get(i) + "*****" + items23.size());
                            if(c2!=null){
                                // A session uid with no matching row produces no bubble.
                                if(c2.moveToFirst()) {
                                    Log.e("Filter", "SPK*****" + type + "**filtr**" + c2.getString(c2.getColumnIndex("name")) + "*****" + items23.size());
                                    if (this.this$1.bubbles.get() == null) {
                                        followersList1111 = new ArrayList();
                                        followersList1111.add(new FilterBubble(c2.getString(c2.getColumnIndex("name")), FilterUid + "-" + followers22.get(i), type));
                                        this.this$1.bubbles.set(followersList1111);
                                    } else if (this.this$1.bubbles.get() != null) {
                                        ArrayList<FilterBubble> bs22 = (ArrayList) this.this$1.bubbles.get();
                                        bs22.add(new FilterBubble(c2.getString(c2.getColumnIndex("name")), FilterUid + "-" + followers22.get(i), type));
                                        this.this$1.bubbles.set(bs22);
                                    }
                                }
                                c2.close();
                            }
                        }
                    }
                    break;
            }

            return null;
        }

    }
}
