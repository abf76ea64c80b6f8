/*
 * Continuation that passes the map result of the preceding task, together with the card's category
 * view it was built for, to EventInfoActivity.fillCategory, and then returns null.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.ui.CategoryClass;

import java.util.Map;

final class CategoryFillCallback implements bolts.Continuation {
    final CategoryClass category;
    final SpeakerCardBinder binder;

    CategoryFillCallback(SpeakerCardBinder speakerCardBinder, CategoryClass categoryClass) {
        this.binder = speakerCardBinder;
        this.category = categoryClass;
    }

    @Override
    public final Object then(bolts.Task task) {
        EventInfoActivity.fillCategory((Map) task.getResult(), this.category);
        return null;
    }
}
