/*
 * Shows a parent booth and its child exhibitors inside the action area that bindActions receives.
 * The parent's name comes from one exhibitor query on PARENT_BOOTH_ORG_ID and opens
 * ExhibitorInfoActivity when tapped. ChildExhibitorAdapter lists the CHILD_IDS and runs one
 * exhibitor query per row each time getView is called. An optional PRIMARY_ACTION_LABEL turns the
 * primary button into a dismiss button.
 */
package com.dranovio.attendee.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ExhibitorInfoActivity;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;

public final class MessageFragment extends FragmentBase {


    private String boothOrgId = null;
    private ArrayList<String> childIds = null;
    private String primaryActionLabel = null;

    /**
     * Returns null, after logging, unless the bundle holds both PARENT_BOOTH_ORG_ID and CHILD_IDS;
     * PRIMARY_ACTION_LABEL is optional.
     */
    public static MessageFragment newInstance(Bundle bundle) {
        MessageFragment fragment = null;
        if (bundle != null &&
                bundle.containsKey("PARENT_BOOTH_ORG_ID") &&
                bundle.containsKey("CHILD_IDS")) {
            fragment = new MessageFragment();
            fragment.setArguments(bundle);
        } else {
            Log.e("MessageFragment", "Arguments invalid");
        }
        return fragment;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Each field is filled only when its key is present, so a missing key keeps the null
        // default; the adapter's getCount and getItem read childIds directly.
        if (null != getArguments()) {
            if (getArguments().containsKey("PARENT_BOOTH_ORG_ID"))
                boothOrgId = getArguments().getString("PARENT_BOOTH_ORG_ID");
            if (getArguments().containsKey("CHILD_IDS"))
                childIds = getArguments().getStringArrayList("CHILD_IDS");
            if (getArguments().containsKey("PRIMARY_ACTION_LABEL"))
                primaryActionLabel = getArguments().getString(("PRIMARY_ACTION_LABEL"));
        }
    }

    @Override
    public final void bindActions(ViewGroup actionView, TextView primaryActionButton, TextView secondaryActionButton, TextView optionActionButton) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent and added to actionView only after the parent name and the
        // child list are set up.
        View contentView = inflater.inflate(R.layout.child_exhibitor_layout, null);
        TextView parentBoothName = (TextView) contentView.findViewById(R.id.parent_booth_name);
        ListView childExhibitors = (ListView) contentView.findViewById(R.id.child_exhibitor_list);
        // Looks up the parent exhibitor by uid; a null cursor or a cursor with no rows leaves the
        // name empty and not clickable, and any non-null cursor is closed either way.
        Cursor exhibitorCursor = AttendeeContract.queryOrNullReversed(new String[]{boothOrgId}, "uid=?",
                AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION);
        parentBoothName.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        if (exhibitorCursor != null) {
            if (exhibitorCursor.getCount() > 0) {
                exhibitorCursor.moveToFirst();
                String parentName = (exhibitorCursor.getString(exhibitorCursor.getColumnIndex("name")));
                // The uid read from the row, not boothOrgId, is the value sent to
                // ExhibitorInfoActivity.
                String parentId = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid"));
                parentBoothName.setText(parentName);
                parentBoothName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent exhibitor = new Intent(getActivity(), ExhibitorInfoActivity.class);
                        exhibitor.putExtra("uid", parentId);
                        startActivity(exhibitor);
                    }
                });
            }
            exhibitorCursor.close();
        }
        ChildExhibitorAdapter childAdapter = new ChildExhibitorAdapter();
        childExhibitors.setAdapter(childAdapter);
        actionView.addView(contentView);

        // The primary button is shown only when a label was passed; tapping it calls dismiss().
        if (primaryActionLabel != null) {
            primaryActionButton.setText(primaryActionLabel);
            primaryActionButton.setVisibility(View.VISIBLE);
            primaryActionButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageFragment.this.dismiss();
                        }
                    }
            );
        }

    }

    final class DropdownViewHolder {
        TextView textView;
    }

    /**
     * Items are the child uid strings and item ids are their positions; names are looked up per
     * row in getView.
     */
    final class ChildExhibitorAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return childIds.size();
        }

        @Override
        public final Object getItem(int position) {
            return childIds.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            DropdownViewHolder viewHolder = null;
            // A row is inflated and its TextView cached in a DropdownViewHolder tag only when no
            // view is recycled; a recycled view reuses its tag.
            if (convertView == null) {
                LayoutInflater viewInflater = LayoutInflater.from(getContext());
                convertView = viewInflater.inflate(R.layout.booth_dropdown_list_item, parent, false);
                viewHolder = new DropdownViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DropdownViewHolder) convertView.getTag();
            }
            // A recycled row is blanked and its old listener removed before the lookup, so a row
            // without a match keeps neither the previous exhibitor's name nor its click target.
            viewHolder.textView.setText("");
            convertView.setOnClickListener(null);
            Cursor data = AttendeeContract.queryOrNullReversed(new String[]{childIds.get(position)}, "uid=?",
                    AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION);
            // A null cursor shows Unknown Exhibitor : followed by the child id, while a cursor
            // with no rows leaves the row blank and not clickable.
            if (data != null) {
                data.moveToFirst();
                if (data.getCount() > 0) {
                    final String cBoothName = (data.getString(data.getColumnIndex("name")));
                    final String cBoothId = data.getString(data.getColumnIndex("uid"));
                    viewHolder.textView.setText(cBoothName);
                    // Only the name and uid strings are used by the click, so it still works after
                    // data is closed below.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (data != null) {
                                Intent exhibitor = new Intent(getActivity(), ExhibitorInfoActivity.class);
                                exhibitor.putExtra("uid", cBoothId);
                                startActivity(exhibitor);
                            }
                        }
                    });
                }
                data.close();
            } else {
                viewHolder.textView.setText("Unknown Exhibitor : " + childIds.get(position));
            }
            return convertView;
        }
    }

}
