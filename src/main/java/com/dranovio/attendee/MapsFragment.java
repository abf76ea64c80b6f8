/*
 * Shows one floor-plan image and the list of its booths, with the map on screen held in mapName
 * and redrawn by showMap. onActivityCreated, the map picker and BlockDataSource's change callback
 * all lead back to showMap. The fragment is BlockDataSource's listener only between onResume and
 * onPause. booths is kept in the same order as the list's titles, so a clicked position picks its
 * shape.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The floor plan: the map image of MAP_NAME and its booths. With MAPS_COUNT above 1 the other
 * maps can be picked. A booth to locate (MAPS_LOCATE_ORG_ID, with EXHIBITOR_NAME) is named and
 * marked in the list. A booth opens its exhibitor (fromMap), and Route opens RouteActivity for
 * the located booth on this map.
 */
public class MapsFragment extends Fragment implements BlockDataSource.BlockDataListener {
    /**
     * Null when no MAP_NAME is given and BlockDataSource knows no map ids. showMap then does
     * nothing.
     */
    private String mapName;
    private String locateOrgId;
    private ImageView mapImageView;
    private ListView boothList;
    /**
     * Rebuilt by each showMap in step with the adapter's titles, so a list position indexes
     * straight into it.
     */
    private final List<BlockDataSource.BoothShape> booths = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        mapImageView = (ImageView) view.findViewById(R.id.maps_image_view);
        boothList = (ListView) view.findViewById(R.id.maps_booth_list);
        // Missing arguments act as an empty bundle, so each key below reads as null or its
        // default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mapName = args.getString("MAP_NAME");
        locateOrgId = args.getString("MAPS_LOCATE_ORG_ID");
        final List<String> mapIds = BlockDataSource.getInstance().getMapIdsByBoothCount();
        if (TextUtils.isEmpty(mapName) && !mapIds.isEmpty()) {
            mapName = mapIds.get(0);
        }
        TextView locateView = (TextView) view.findViewById(R.id.maps_locate_text);
        String exhibitorName = args.getString("EXHIBITOR_NAME");
        // The locate line depends only on a non-empty EXHIBITOR_NAME, not on MAPS_LOCATE_ORG_ID.
        if (!TextUtils.isEmpty(exhibitorName)) {
            locateView.setText(getString(R.string.maps_locating, exhibitorName));
            locateView.setVisibility(View.VISIBLE);
        }
        Spinner mapSpinner = (Spinner) view.findViewById(R.id.maps_spinner);
        // The picker needs both MAPS_COUNT above 1 and more than one known map id. Otherwise it is
        // left as inflated.
        if (args.getInt("MAPS_COUNT", 0) > 1 && mapIds.size() > 1) {
            mapSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mapIds));
            // indexOf gives -1 when mapName is not in the list, and Math.max turns that into the
            // first entry.
            mapSpinner.setSelection(Math.max(0, mapIds.indexOf(mapName)));
            mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    mapName = mapIds.get(position);
                    showMap();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mapSpinner.setVisibility(View.VISIBLE);
        }
        boothList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ExhibitorInfoActivity.class);
                intent.putExtra("uid", booths.get(position).orgId);
                intent.putExtra("fromMap", true);
                intent.putExtra("MAP_NAME", mapName);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.maps_route_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RouteActivity.class);
                intent.putExtra("MAP_NAME", mapName);
                if (locateOrgId != null) {
                    intent.putExtra("MAPS_LOCATE_ORG_ID", locateOrgId);
                }
                startActivityForResult(intent, 100);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This needs the host activity. The title changes only for a non-empty DISPLAY_NAME and a
        // BaseToolbarActivity host.
        String displayName = getArguments() != null ? getArguments().getString("DISPLAY_NAME") : null;
        if (!TextUtils.isEmpty(displayName) && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).setToolbarTitle(displayName);
        }
        showMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        BlockDataSource.getInstance().listener = this;
    }

    @Override
    public void onPause() {
        // Cleared only if it still points here, so a listener set by a screen that resumed in
        // between is kept.
        if (BlockDataSource.getInstance().listener == this) {
            BlockDataSource.getInstance().listener = null;
        }
        super.onPause();
    }

    /**
     * The cached map bitmap when there is one, otherwise the map image from the server; then the
     * map's booths by title, the located one first.
     */
    final void showMap() {
        if (mapName == null) {
            return;
        }
        BlockDataSource.getInstance().currentMapId = mapName;
        Bitmap bitmap = BlockDataSource.getBitmapCache().get(mapName);
        if (bitmap != null) {
            mapImageView.setImageBitmap(bitmap);
        } else {
            ImageLoader.loadImage(ImageLoader.getImageUrl("maps", mapName), mapImageView);
        }
        booths.clear();
        List<String> titles = new ArrayList<>();
        List<BlockDataSource.BoothShape> shapes = BlockDataSource.getInstance().boothsByMapId.get(mapName);
        if (shapes != null) {
            for (BlockDataSource.BoothShape shape : shapes) {
                // The located shape goes in at index 0 of both lists and every other one goes at
                // the end, which keeps them aligned. For shapes A, B, C with B located, the order
                // becomes B, A, C, and only B's title gets the arrow. Every shape's highlighted
                // flag is rewritten, so a booth marked on an earlier pass is cleared.
                boolean located = locateOrgId != null && locateOrgId.equals(shape.orgId);
                shape.highlighted = located;
                booths.add(located ? 0 : booths.size(), shape);
                titles.add(located ? 0 : titles.size(), located ? "\u25B6 " + shape.title : shape.title);
            }
        }
        boothList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onDataChanged() {
        // A detached fragment has no activity, so the change is dropped. Otherwise showMap runs on
        // the UI thread, since it touches views.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMap();
                }
            });
        }
    }
}
