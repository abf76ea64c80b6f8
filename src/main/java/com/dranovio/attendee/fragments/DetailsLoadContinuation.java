/*
 * Fills one booth card's hint and description from a query of additional-info rows, once that
 * query task has finished. A single row gives a hint of its field name with "game_" removed and a
 * description built from its HTML value. Several rows give the hint "Details" and one HTML block
 * listing every field.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.text.Html;

final class DetailsLoadContinuation implements bolts.Continuation<Cursor, Object> {

    final GamificationFragment.BoothAdapter adapter;
    final GamificationFragment.BoothViewHolder holder;

    DetailsLoadContinuation(GamificationFragment.BoothAdapter adapter, GamificationFragment.BoothViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        if (task.isCompleted()) {
            Cursor c = task.getResult();
            // A null or empty result leaves the card as it was bound.
            if (c != null && c.getCount() > 0) {
                if (c.getCount() == 1 && c.moveToFirst()) {
                    holder.card.setHint(c.getString(c.getColumnIndex("fieldName")).replace("game_", ""));

                    holder.card.setDescription((Html.fromHtml(c.getString(c.getColumnIndex("fieldValue")))));
                } else {
                    holder.card.setHint("Details");
                    StringBuilder details = new StringBuilder();
                    for (int i = 0; i < c.getCount(); i++) {
                        if (c.moveToPosition(i)) {
                            // Each row becomes a bold name over its value, e.g. fieldName
                            // "game_prize" with value "Mug" gives "<b>prize:</b><br/>Mug<br/>".
                            String detail = "<b>" + c.getString(c.getColumnIndex("fieldName")).replace("game_", "")
                                    + ":</b><br/>" + c.getString(c.getColumnIndex("fieldValue")) + "<br/>";
                            details.append(detail);
                        }
                    }

                    // drop the trailing "<br/>"
                    holder.card.setDescription((Html.fromHtml(details.substring(0, details.length() - 5))));
                }
            }
            // The cursor is closed in every completed case, including when it held no rows.
            if (c != null)
                c.close();
        }
        return null;
    }
}
