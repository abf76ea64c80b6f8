/*
 * Shows the links held by SocialMediaManager as a grid of icons and opens the tapped link's URL in
 * OpenWebViewActivity. Views are looked up in onCreateView, and the link list and the "Settings"
 * preferences are read in onViewCreated. onActivityCreated then uses both to build the adapter, so
 * it depends on that order. When ServerConfig lists more than one comma-separated show code, a
 * spinner is added above the grid, and each selection rebuilds the adapter with only the links of
 * the chosen code. An empty result hides the grid and shows the info text instead.
 */
package com.dranovio.attendee.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SocialMediaLink;
import com.dranovio.attendee.SocialMediaManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SocialMediaFragment extends Fragment {

    GridView gridView;
    /**
     * The manager's own list, assigned in onViewCreated; filtering builds separate lists and
     * leaves this one unchanged.
     */
    List<SocialMediaLink> items;
    TextView infoText;
    /**
     * Replaced by a new filtered adapter on each spinner selection.
     */
    SocialMediaAdapter adapter;
    SharedPreferences preferences;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_media, container, false);
        this.gridView = (GridView) rootView.findViewById(R.id.socialShareList);
        this.infoText = (TextView) rootView.findViewById(R.id.social_item_info);
        return rootView;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        items = SocialMediaManager.getInstance().links;
        // The "showCodeDesc_<code>" labels read in onActivityCreated come from this "Settings"
        // file.
        preferences = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        gridView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onStart() {

        // Requires arguments on the fragment; the DISPLAY_NAME value is sent as the screen name on
        // every start.
        AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));
        super.onStart();
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Adapter over every link; it is what the grid shows when no spinner is added.
        adapter = new SocialMediaAdapter(items, getActivity());
        if (ServerConfig.getInstance().showCodes != null) {
            // "A,B" splits into two codes and gets a spinner. A single code such as "A" gives
            // length 1 and falls through to the unfiltered grid in the else branch.
            final String[] codes = ServerConfig.getInstance().showCodes.split(",");
            final List<String> showCodes = new ArrayList<>();
            List<String> namesList = new ArrayList<>();
            if (codes.length > 1) {
                showCodes.addAll(Arrays.asList(codes));
                for (String showCode : showCodes) {
                    // A code with no stored label gets an empty string, so each label stays at the
                    // same index as its code and spinner positions map straight back to codes.
                    String showCodeDesc = preferences.getString("showCodeDesc_" + showCode, "");
                    namesList.add(showCodeDesc);
                }
                // Inflated against the root for its layout params but added by hand at index 0 so
                // it sits above the grid; this needs the root view to be a ViewGroup.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.colocation_view, (ViewGroup) getView(), false);
                ((ViewGroup) getView()).addView(view, 0);
                Spinner spinner = (Spinner) view.findViewById(R.id.colocationspinner);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, namesList.toArray(new String[namesList.size()]));
                spinnerArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                spinner.setSelection(showCodes.size());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        List<SocialMediaLink> filteredLinks = new ArrayList<>();
                        for (SocialMediaLink socialLink : items) {
                            // position indexes codes because the labels were added in the same
                            // order. With codes "A","B", choosing the second label keeps links
                            // whose showCode is "B". Links with a null showCode are never shown in
                            // this mode.
                            if (socialLink.showCode != null && socialLink.showCode.equals(codes[position])) {
                                filteredLinks.add(socialLink);
                            }
                        }
                        adapter = new SocialMediaAdapter(filteredLinks, getActivity());
                        // A fresh adapter is set instead of changing the old one, since each
                        // adapter keeps its own reference to the list it was built with.
                        gridView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // When no link matches the chosen code, the grid is hidden and the info
                        // text shown; the else branch undoes this for the next code that has
                        // links.
                        if (filteredLinks.size() == 0) {
                            infoText.setVisibility(View.VISIBLE);
                            gridView.setVisibility(View.GONE);
                        } else {
                            infoText.setVisibility(View.GONE);
                            gridView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        /* Do nothing */
                    }
                });
                // In this branch the grid receives an adapter only from the listener above.
                spinner.setAdapter(spinnerArrayAdapter);
            } else {
                gridView.setAdapter(adapter);
                // Only an empty, non-null list swaps in the info text; a null list leaves an empty
                // grid visible, since getCount returns 0.
                if (items != null && items.size() == 0) {
                    infoText.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                }
            }
        } else {
            gridView.setAdapter(adapter);
            if (items != null && items.size() == 0) {
                infoText.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attached in onViewCreated. The link comes from the parent's current adapter, so a tap on a
     * filtered grid opens the filtered link at that position.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            SocialMediaLink linkData = (SocialMediaLink) parent.getItemAtPosition(position);

            Intent webUrlIntent = new Intent(getActivity(), OpenWebViewActivity.class);
            // OpenWebViewActivity receives the link's url and name plus two flags set to true,
            // under these keys.
            webUrlIntent.putExtra("ADS_ENABLED", true);
            webUrlIntent.putExtra("URL", linkData.url);
            webUrlIntent.putExtra("TITLE", linkData.name);
            webUrlIntent.putExtra("LoadProgress", true);
            startActivity(webUrlIntent);

        }
    };

    /**
     * Binds a list of links to icon cells; getCount treats a null list as empty, but getItem and
     * getView index the list directly.
     */
    public final class SocialMediaAdapter extends BaseAdapter {

        LayoutInflater inflater;
        Context context;
        List<SocialMediaLink> items;

        public SocialMediaAdapter(List<SocialMediaLink> dataList, Context activity) {
            this.items = dataList;
            this.context = activity;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;

            SocialMediaLink data = items.get(position);

            // New cells get a ViewHolder stored as the view tag; recycled cells reuse it and skip
            // findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.eachsocialitem, parent, false);

                holder = new ViewHolder();

                holder.icon = (ImageView) view.findViewById(R.id.socialIcon);
                view.setTag(holder);

            } else {

                holder = (ViewHolder) view.getTag();
            }

            // The link's bitmap is set first, then ImageLoader is given the icon URL for the same
            // ImageView.
            holder.icon.setImageBitmap(data.icon);

            ImageLoader.loadImage(data.iconUrl, holder.icon);

            return view;
        }

        final class ViewHolder {

            ImageView icon;
        }
    }

}
