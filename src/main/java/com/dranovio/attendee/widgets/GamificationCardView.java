/*
 * Builds a card with a label, a collapsible description, a logo with caption text, a map image and
 * a visited mark. init reads the label, description and hint from XML attributes, inflates
 * gamification_view_layout and wires two taps. The map image forwards its tap to the listener, and
 * the expand control toggles the description. The expanded flag links the toggle and setHint,
 * which both draw "+" or "-" before the hint. Most setters store a value and also push it to its
 * view.
 */
package com.dranovio.attendee.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

public class GamificationCardView extends LinearLayout {
    private TextView labelText;
    private TextView descText;
    public ImageView logoImage;
    private ImageView mapImage;
    private ImageView visitedImage;
    private LinearLayout descLayout;
    private FrameLayout logoLayout;
    private TextView expandIcon;
    public String logoUrl;
    private String label;
    private String description;
    private String name;
    public TextView logoText;
    private String hint;
    /**
     * True while the description block is open; it picks the sign drawn before the hint.
     */
    private boolean expanded;
    private GamificationCardViewListener listener;
    private boolean visited;

    private boolean logoVisible;
    /**
     * Every constructor ends in init, so all paths inflate the same layout and wire the same
     * listeners.
     */
    public GamificationCardView(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
        init(context,attributeSet);
    }

    @SuppressLint("NewApi")
    public GamificationCardView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context, attributeSet);
    }

    public GamificationCardView(Context context) {
        super(context);
        init(context,null);
    }

    private void init(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.GamificationCardView, 0, 0);
        try
        {
            // Values are read by position in the GamificationCardView styleable array, so
            // reordering its attributes changes which value lands in which field.
            label = attributes.getString(0);
            description = attributes.getString(1);
            hint = attributes.getString(2);
        }
        finally
        {
            // Recycling in finally releases the TypedArray even if a read throws; it must not be
            // used after this.
            attributes.recycle();
        }

        LayoutInflater.from(context).inflate(R.layout.gamification_view_layout, this);
        labelText = (TextView) findViewById(R.id.labelTextView);
        descText = (TextView) findViewById(R.id.descTextView);
        logoImage = (ImageView) findViewById(R.id.logoImageView);
        logoText = (TextView) findViewById(R.id.logoTextView);
        mapImage = (ImageView) findViewById(R.id.mapImageView);
        visitedImage = (ImageView) findViewById(R.id.visitedImageView);
        descLayout = (LinearLayout)findViewById(R.id.descLinearLayout);
        expandIcon = (TextView)findViewById(R.id.expandIcon);
        logoLayout = (FrameLayout)findViewById(R.id.logoLayout);

        // Only the hint is applied to a view here. The XML label and description are stored for
        // the getters but are not written to their views.
        if(!TextUtils.isEmpty(hint))
            setHint(hint);
        mapImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMapClick();
            }
        });
        // Each tap flips expanded, shows or hides the description block and redraws the sign. For
        // a collapsed card with hint "Clue", a tap shows the block and sets "- Clue".
        expandIcon.setOnClickListener(new OnClickListener() {
            public void onClick(View view)
            {
                expanded = !expanded;
                if (expanded) {
                    descLayout.setVisibility(View.VISIBLE);
                    expandIcon.setText("- " + hint);
                } else {
                    descLayout.setVisibility(View.GONE);
                    expandIcon.setText("+ " + hint);
                }
            }
        });
    }

    public String getDescription() {
        return description;
    }

    public GamificationCardViewListener getGamificationCardViewListener() {
        return listener;
    }

    public String getHint() {
        return hint;
    }

    public String getLabel() {
        return label;
    }

    /**
     * This is the pixel height from the last layout pass, so it is 0 before the card is laid out.
     */
    public float getLogoHeight() {
        return logoImage.getHeight();
    }

    public String getLogoURL () {
        return logoUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same listener as getGamificationCardViewListener.
     */
    public GamificationCardViewListener getOnExpandListener() {
        return listener;
    }

    /**
     * The field keeps a plain-text copy; the styling spans survive only in the view.
     */
    public void setDescription(Spanned description) {
        this.description = description.toString();
        descText.setText(description);
    }

    public void setDescription(String description) {
        this.description = description;
        descText.setText(description);
    }

    /**
     * Only the flag changes. The block and sign update on the next setHint or tap, and a tap
     * inverts the new value.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setGamificationCardViewListener(GamificationCardViewListener listener) {
        this.listener = listener;
    }

    /**
     * This also reveals the expand control. During init, that happens only when the XML supplies a
     * non-empty hint.
     */
    public void setHint(String hint) {
        this.hint = hint;
        expandIcon.setText("" + (expanded ? "-" : "+") + " " + hint);
        expandIcon.setVisibility(View.VISIBLE);
    }

    public void setLabel(String label) {
        this.label = label;
        labelText.setText(label);
    }

    public void setLogoVisible(boolean logoVisible) {
        this.logoVisible = logoVisible;
    }

    /**
     * Setting a name also makes the logo caption visible.
     */
    public void setName(String name) {
        this.name = name;
        logoText.setText(name);
        logoText.setVisibility(View.VISIBLE);
    }

    /**
     * Each call swaps the mark image to match the flag.
     */
    public void setVisited(boolean visited) {
        this.visited = visited;
        if(visited)
            visitedImage.setImageResource(R.drawable.mark_visited);
        else
            visitedImage.setImageResource(R.drawable.not_visited);
    }


    /**
     * onMapClick runs on each tap of the map image.
     */
    public interface GamificationCardViewListener {
        void onMapClick();
    }
}
