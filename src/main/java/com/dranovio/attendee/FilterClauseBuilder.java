/*
 * The builder reads owner.filterType, includedUids, excludedUids, the hide flags and AttendeeApp's
 * login and matching state. It writes to two places: the StringBuilder held in ref and
 * owner.hiddenFiltersClause. The chained finishing steps reach the same FilterActivity through
 * outer.owner, so all of them mutate one shared string. For a filterType outside 1 to 6, both
 * outputs are left untouched.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.provider.AttendeeContract.UserProfileContract;

import java.util.concurrent.Callable;

/**
 * Builds filter query pieces for owner.filterType. It appends a LIKE pattern and uid conditions to
 * the StringBuilder in ref.get(), and collects quoted codes of filters to hide in
 * owner.hiddenFiltersClause. Types 1 and 5 finish that clause in chained steps, and type 6
 * finishes it here. For types 1 and 5 call() returns the task of those steps, so the caller can
 * wait for the finished clause; otherwise it returns null.
 */
final class FilterClauseBuilder
    implements Callable
{

	/**
	 * The caller must have put a StringBuilder into stringref, because call() casts ref.get() and
	 * appends to it in place.
	 */
	FilterClauseBuilder(FilterActivity filteractivity, bolts.Capture stringref)
    {
        owner = filteractivity;
        ref = stringref;
    }

    @Override
    public final Object call()
    {
        if (owner.filterType == 1)
        {
            ((StringBuilder) ref.get()).append(" LIKE '%EXH_%'");
            // The opening " NOT IN (" is appended to whatever hiddenFiltersClause already holds.
            // Each code that follows carries its own trailing comma, for example " NOT IN
            // ('EXH_MATCH','EXH_MAPS',", and the finishing step removes the last comma.
            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append(" NOT IN (").toString();
            // includedUids and excludedUids are inserted verbatim between the parentheses, so they
            // must already be SQL list text. For example, "'a','b'" gives " AND b.uid IN
            // ('a','b')". An empty string skips the condition.
            if (owner.includedUids.length() > 0)
            {
                ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid IN (")).append(owner.includedUids).append(")").toString());
            }
            if (owner.excludedUids.length() > 0)
            {
                ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid NOT IN (")).append(owner.excludedUids).append(") ").toString());
            }
            // When the user is logged out, neither code is added, so type 1 hides only what the
            // category step may add.
            if (AttendeeApp.isLoggedIn())
            {
                if (AttendeeApp.isExhibitorMatchingEnabled())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_MATCH',").toString();
                }
                owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_MAPS',").toString();
            }
            Log.e("FilterTask", "*************ContinueWith Task background ");
            // The category query and its handler are attached here. The 'EXH_PCT' decision and the
            // comma trim for this type happen in ExhCategoryClauseFinisher.
            return bolts.Task.forResult(((Object) (null))).continueWithTask(new ExhCategoryQuery(this)).continueWithTask(new ExhCategoryClauseFinisher(this));
        } else
        {
            // Type 2 only extends ref.get() and leaves hiddenFiltersClause unchanged.
            if (owner.filterType == 2)
            {
                Log.e("FilterTask", "SESSION_FILTERS*************");
                ((StringBuilder) ref.get()).append(" LIKE '%SES_%'");
                if (owner.includedUids.length() > 0)
                {
                    ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid IN (")).append(owner.includedUids).append(")").toString());
                }
                if (owner.excludedUids.length() > 0)
                {
                    ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid NOT IN (")).append(owner.excludedUids).append(") ").toString());
                }
                if (AttendeeApp.isLoggedIn())
                {
                }
                // Type 2 returns null, so the caller has no follow-up task to wait on.
                return null;
            }
            // For types 4 and 3, " NOT IN (" is appended only when logged in. No codes follow it,
            // and the method returns null without trimming.
            if (owner.filterType == 4)
            {
                ((StringBuilder) ref.get()).append(" LIKE '%NPS_%'");
                if (AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append(" NOT IN (").toString();
                }
                return null;
            }
            // Types 3, 1, 2 and 5 add the uid conditions. Type 4 does not.
            if (owner.filterType == 3)
            {
                ((StringBuilder) ref.get()).append(" LIKE '%SPK_%'");
                if (owner.includedUids.length() > 0)
                {
                    ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid IN (")).append(owner.includedUids).append(")").toString());
                }
                if (owner.excludedUids.length() > 0)
                {
                    ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid NOT IN (")).append(owner.excludedUids).append(") ").toString());
                }
                if (AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append(" NOT IN (").toString();
                }
                return null;
            }
            if (owner.filterType == 5)
            {
                ((StringBuilder) ref.get()).append(" LIKE '%EXH_%'");
                if (owner.includedUids.length() > 0)
                {
                    ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid IN (")).append(owner.includedUids).append(")").toString());
                }
                if (owner.excludedUids.length() > 0)
                {
                    ((StringBuilder) ref.get()).append((new StringBuilder(" AND b.uid NOT IN (")).append(owner.excludedUids).append(") ").toString());
                }
                // Unlike type 1, type 5 appends " NOT IN (" whether or not the user is logged in.
                owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append(" NOT IN (").toString();
                if (AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_MAPS',").toString();
                }
                // Each of the following codes is hidden either by its own flag or by being logged
                // out. A logged-out user therefore hides SCAN, NOTE, MINE, FEA, VISIT and MATCH,
                // but not MAPS. For example, if the user is logged in, only hideNoteFilter is set
                // and matching is enabled, the clause so far is " NOT IN ('EXH_MAPS','EXH_NOTE',".
                if (owner.hideScanFilter || !AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_SCAN',").toString();
                }
                if (owner.hideNoteFilter || !AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_NOTE',").toString();
                }
                if (owner.hideMineFilter || !AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_MINE',").toString();
                }
                if (owner.hideFeaturedFilter || !AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_FEA',").toString();
                }
                if (owner.hideVisitFilter || !AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_VISIT',").toString();
                }
                // 'EXH_MATCH' is also hidden whenever exhibitor matching is disabled, even for a
                // logged-in user.
                if (owner.hideMatchFilter || !AttendeeApp.isExhibitorMatchingEnabled() || !AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'EXH_MATCH',").toString();
                }
                // The exhibitor category query and its handler are attached here.
                // ExhibitorCategoryClauseFinisher decides 'EXH_PCT' and trims the comma.
                return bolts.Task.forResult(((Object) (null))).continueWithTask(new ExhibitorCategoryQuery(this)).continueWithTask(new ExhibitorCategoryClauseFinisher(this));
            } else
            if (owner.filterType == 6)
            {
                ((StringBuilder) ref.get()).append(" LIKE '%A2A_%'");
                // The profile is read synchronously on the thread running call(). If the cursor is
                // null, only 'A2A_MYCONN' is hidden, plus 'A2A_MYSES' when logged out.
                Cursor cursor = UserProfileContract.getCurrentUserProfile();
                owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append(" NOT IN (").toString();
                if (!AttendeeApp.isLoggedIn())
                {
                    owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_MYSES',").toString();
                }
                // 'A2A_MYCONN' is appended for every type 6 call, so the clause always ends in a
                // comma before the trim below.
                owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_MYCONN',").toString();
                if (cursor != null)
                {
                    // Only the first profile row is examined. Each listed column that is null or
                    // empty hides its matching filter code.
                    if (cursor.getCount() > 0 && cursor.moveToFirst())
                    {
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("city"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_CITY',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("state"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_STATE',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("country"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_COUN',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("title"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_TITLE',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("company"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_COMP',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("reg_evtcode"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_REGEC',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("reg2_evtcode"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_REG2EC',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("reg3_evtcode"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_REG3EC',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("reg4_evtcode"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_REG4EC',").toString();
                        }
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("regtype_evtcode"))))
                        {
                            owner.hiddenFiltersClause = (new StringBuilder()).append(owner.hiddenFiltersClause).append("'A2A_REGTC',").toString();
                        }
                    }
                    // The cursor is closed whether or not it had rows.
                    cursor.close();
                }
                // For example, a logged-in user whose profile has only city empty gets " NOT IN
                // ('A2A_MYCONN','A2A_CITY',", which becomes " NOT IN ('A2A_MYCONN','A2A_CITY'".
                if (owner.hiddenFiltersClause.endsWith(","))
                {
                    owner.hiddenFiltersClause = owner.hiddenFiltersClause.substring(0, owner.hiddenFiltersClause.length() - 1);
                }
            }
        }
        // Types 6 and any unrecognised filterType return null, so there is no task to wait on.
        return null;
    }

    /**
     * Shared with the chained steps, which reach it as outer.owner.
     */
    final FilterActivity owner;
    final bolts.Capture ref;

}
