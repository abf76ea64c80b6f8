/*
 * Shows one product, identified by the uid passed in the launching intent, as an image slide show
 * above its description, model number, manufacturer and category links. Four cursor loaders run in
 * a fixed chain: -4 reads banner filters into npsFilterManager on a background task, then -1 loads
 * the product, -1 starts -2 for images, and showImages starts -3 for categories. Each step begins
 * only after the step before it has finished, so npsFilterManager is filled before the product
 * rows read it. Overscrolling at the top enlarges the slide show so its images can be panned and
 * swiped, and scrolling down shrinks it back.
 */
package com.dranovio.attendee;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.ConnectionStore.ConnectionEntry;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract.CategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.provider.AttendeeContract.ImageColumns;
import com.dranovio.attendee.provider.AttendeeContract.ImageContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.CategoryClass;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.ParallaxScrollView;
import com.dranovio.attendee.ui.ParallaxScrollView.OverScrollListener;
import com.dranovio.attendee.ui.ParallaxScrollView.ScrollViewListener;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.ui.PopupManager.ResultListener;
import com.dranovio.attendee.ui.SlideShowScrollView;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.LogUtil;
import com.dranovio.csattendee.e685a.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This class fetches the Product details from the provider and display the
 * information and images in this Activity
 */

@SuppressLint({ "ResourceAsColor", "ClickableViewAccessibility", "InflateParams" })
public class ProductDetailActivity extends BaseToolbarActivity
		implements
			LoaderCallbacks<Cursor>,
			View.OnClickListener,
			ScrollViewListener,
			OverScrollListener,
			ResultListener {

	static final String TAG = LogUtil.prefixTag("ProductDetailActivity");

	// Height of the slide show before it is enlarged, which the collapse animation returns to; 0
	// means it has not been measured yet, and it is then read lazily from the view.
	private int scrollHeight;
	private final String imagePosKey = "ImagePos";
	private RelativeLayout parallaxView;
	private ImageButton rightArrow, leftArrow;
	private Cursor imageCursor;
	private Cursor productCursor;
	private Cursor categoryCursor;
	private FontAwesomeTextView myProductButton, myProductStickyButton;
	private String productUid;
	private LinearLayout container;
	private TextView titleView, stickyTitleView;
	private LinearLayout stickyLayout, headerLayout, dynamicLayout;
	// Allows the enlarge and collapse behaviour; it is cleared in landscape and when the
	// placeholder image is shown.
	private boolean headerEnabled = true;
	// Banner filter entries filled by the loader -4 background task and read when product rows are
	// built, so it must be populated before loader -1 delivers.
	ConnectionStore npsFilterManager;
	SlideShowScrollView slideShowScrollView;
	private DisplayMetrics displayMetrics;
	private ParallaxScrollView parallaxScrollView;
	ContentResolver contentResolver;

	// True while the slide show is enlarged; image panning and fling gestures only act in this
	// state.
	boolean expanding = false;
	private GestureDetector gestureDetector;
	// Restores the saved slide index after a configuration change; it is posted once, after the
	// slides exist, and then cleared.
	private Runnable pendingImageRestore;
	// The categories section currently in the container, kept so a reload can remove it before
	// adding a new one and not show it twice.
	private View categoryView;

    final View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            slideShowScrollView.showNextSlide();
        }
    };

    final View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            slideShowScrollView.showPreviousSlide();
        }
    };

	// Turns a horizontal fling on an enlarged image into a slide change; it returns false so the
	// image touch handler still gets every event.
	final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public final boolean onDown(final MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
                                     final float velocityX, final float velocityY) {
            // A leftward drag of more than 300 px at more than 1000 px/s shows the next slide. For
            // example, a start x of 800, an end x of 450 and a speed of -1500 give a distance of
            // 350 and advance one slide. The mirror case goes back one slide.
            if ((e1.getX() - e2.getX()) > 300
                    && Math.abs(velocityX) > 1000) {
                slideShowScrollView.showNextSlide();
            }
            else if ((e2.getX() - e1.getX()) > 300
                    && Math.abs(velocityX) > 1000) {
                slideShowScrollView.showPreviousSlide();
            }
            return false;
        }

        @Override
        public final void onLongPress(final MotionEvent e) {

        }

        @Override
        public final boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                                      final float distanceX, final float distanceY) {
            return false;
        }

        @Override
        public final void onShowPress(final MotionEvent e) {

        }

        @Override
        public final boolean onSingleTapUp(final MotionEvent e) {
            return false;
        }
    };

	// Positive button of the guest dialog: sends the analytics event and opens the login screen,
	// clearing the activity stack above it.
	private DialogInterface.OnClickListener loginDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public final void onClick(final DialogInterface dialog, final int which) {
			AnalyticsEvents.sendLoginProductsEvent();
			final Intent loginIntent = new Intent(ProductDetailActivity.this, LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loginIntent);

		}

	};

	// Builds an animator that writes each interpolated integer into the target's layout height, so
	// the view is resized frame by frame. The caller sets the duration and interpolator and starts
	// it.
	@SuppressLint("NewApi")
	private ValueAnimator createHeightAnimator(final int start,
			final int end, final View target) {

		final ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public final void onAnimationUpdate(final ValueAnimator animation) {
				final int value = (Integer) animation.getAnimatedValue();

				final ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
				layoutParams.height = value;
				target.setLayoutParams(layoutParams);
			}
		});

		return animator;
	}

    /**
     * Method controls the Slider with ImageCursor received
     * @param data
     */
	private void showImages(final Cursor data) {

        // Stays false unless real product images were added; when false, the whole parallax image
        // area is hidden below.
        boolean products = false;
		imageCursor = data;
		// Clears slides from any earlier delivery, because the loader can deliver again after a
		// restart.
		slideShowScrollView.slideContainer.removeAllViews();

		if (imageCursor.moveToFirst()) {
			// One detector is shared by all slides; its fling callbacks drive slide changes while
			// the view is enlarged.
			gestureDetector = new GestureDetector(this.gestureListener);
			if (null != imageCursor && imageCursor.getCount() > 0) { /* Product with images */
				for (int idx = 0; idx < imageCursor.getCount(); idx++) {
					if (imageCursor.moveToPosition(idx)) {
						final ImageView imageView = new ImageView(getApplicationContext());
						// Each slide is exactly one screen wide, so paging by slide lines up with
						// screen widths.
						final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( displayMetrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT);
						imageView.setLayoutParams(params);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setBackgroundColor(getResources().getColor(R.color.gray));

						final String imageUrl = imageCursor.getString(imageCursor.getColumnIndex("url"));
						final String imageTitle = imageCursor.getString(imageCursor.getColumnIndex("uid"));

						ImageLoader.loadImage(imageUrl, imageView);

						imageView.setOnTouchListener(new View.OnTouchListener() {
							// These starting values are replaced on the first ACTION_DOWN; they
							// only matter if a move arrives before any down event.
							int lastX = 400 - displayMetrics.widthPixels, lastY = 300 - displayMetrics.heightPixels/2;

                            @Override
							public final boolean onTouch(final View v, final MotionEvent event) {
								// The touch handler always returns true and so consumes every
								// event, but panning and fling detection only happen while
								// expanding is set.
								if (v instanceof ImageView && expanding) {

									gestureDetector.onTouchEvent(event);

									switch (event.getAction()) {
											case MotionEvent.ACTION_DOWN:
											lastX = (int) event.getX();
											lastY = (int) event.getY();
											break;

										case MotionEvent.ACTION_MOVE:
											final float x = event.getX();
											final float y = event.getY();

											// Pans the image content by the finger's movement
											// since the last event; for example, moving from x 300
											// to x 260 scrolls the content 40 px to the right of
											// the view.
											v.scrollBy((int) (lastX - x), (int) (lastY - y));
											lastX = (int) x;
											lastY = (int) y;
											// Stops both scroll containers from taking over the
											// gesture, so the drag pans the image and not the page
											// or the slide strip.
											parallaxScrollView.requestDisallowInterceptTouchEvent(true);
											slideShowScrollView.requestDisallowInterceptTouchEvent(true);
											break;

										// Applies the final delta but does not update lastX and
										// lastY; the next ACTION_DOWN resets them.
										case MotionEvent.ACTION_UP:
											final float x2 = event.getX();
											final float y2 = event.getY();

											v.scrollBy((int) (lastX - x2), (int) (lastY - y2));
											parallaxScrollView.requestDisallowInterceptTouchEvent(true);
											slideShowScrollView.requestDisallowInterceptTouchEvent(true);
											break;

										default:
											break;
									}
								}

								return true;
							}
						});

						slideShowScrollView.addSlide(imageView);
					}
				}
				products = true;
			}
			else {	/* Product with no images (put a default image) */
				// The placeholder fills the slide area, and the enlarge behaviour is turned off
				// for it.
				final ImageView imageView = new ImageView(this);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				imageView.setLayoutParams(params);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_large));

				slideShowScrollView.addSlide(imageView);
				headerEnabled = false;
			}

			// With more than one image, the arrows are wired to page the slides; with one image,
			// or in the no-image branch, both arrows are hidden.
			if ((null != imageCursor) && ((null == imageCursor) || (imageCursor.getCount() > 1))) {
				if (imageCursor.getCount() > 1) {
					leftArrow.setOnClickListener(previousListener);
					rightArrow.setOnClickListener(nextListener);
				}
			}
			else {
                rightArrow.setVisibility(View.GONE);
                leftArrow.setVisibility(View.GONE);
			}
			slideShowScrollView.startSlideShow();
			// Records the height before any enlargement so a later collapse has a target; it may
			// still be 0 if layout has not happened yet.
			scrollHeight = slideShowScrollView.getHeight();
			// Posted rather than run at once, so the restore happens after the new slides have
			// been laid out and have valid left positions.
			if (null != pendingImageRestore) {
				slideShowScrollView.post(pendingImageRestore);
				pendingImageRestore = null;
			}
		}
        // Runs when the image cursor is empty too, since moveToFirst fails and products stays
        // false.
        if (!products) {
            parallaxView.setVisibility(View.GONE);
        }
		// categories are loaded after the images
		loadCursor(-3);
	}

    /**
     * Method controls the Categories link when categoryCursor is received
     * @param data
     */
	private void showCategories(final Cursor data) {
		// The cursor is kept because CategoryClickListener moves it to its stored row when an item
		// is tapped.
		categoryCursor = data;
		if (null != categoryView) {
			container.removeView(categoryView);
			categoryView = null;
		}

		// An empty cursor adds no section, and since the old section was already removed, a
		// product with no categories shows none.
		if (categoryCursor.moveToFirst()) {
			final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			if (null != categoryCursor && categoryCursor.getCount() > 0) {
				final ViewGroup categoryLayout = (ViewGroup) inflater.inflate( R.layout.product_detail_product_categories, null, false);
				final TextView productTitleView = (TextView) categoryLayout.findViewById(R.id.product_header);
				productTitleView.setText(getString(R.string.product_detail_product_categories));
				final LinearLayout categoryListLayout = (LinearLayout) categoryLayout.findViewById(R.id.product_additional_layout);
				for (int i = 0; i < categoryCursor.getCount(); i++) {
					if (categoryCursor.moveToPosition(i)) {
						final View categoryItemLayout = inflater.inflate(R.layout.product_detail_category_list_item, null, false);

						final TextView infoView = (TextView) categoryItemLayout.findViewById(R.id.product_category);
						infoView.setText(categoryCursor.getString(categoryCursor.getColumnIndex("name")));
						infoView.setTextColor(getResources().getColor(R.color.primary_color));
						// The listener stores the cursor row index, not the values, so it reads
						// the name and uid at click time.
						categoryItemLayout.setOnClickListener(new CategoryClickListener(i));

						categoryListLayout.addView(categoryItemLayout);
					}
				}

				container.addView(categoryLayout);
				categoryView = categoryLayout;
			}
		}
	}

    /**
     * Updates the my product (+/x) buttons depending on whether the product is in my products
     */
	private void updateMyProductButtons() {
		// Requires productCursor to be on a valid row; a mine value of 1 shows the remove symbol
		// in the accent colour on both buttons, and any other value shows the add symbol.
		if (productCursor.getInt(productCursor.getColumnIndex("mine")) == 1) {
			myProductButton.setSymbol(getResources().getString( R.string.fa_remove));
			myProductButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
			myProductStickyButton.setSymbol(getResources().getString(R.string.fa_remove));
			myProductStickyButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
		}
		else {
			myProductButton.setSymbol(getResources().getString( R.string.fa_add));
			myProductButton.setTextColor(getResources().getColor( R.color.icon_color));
			myProductStickyButton.setSymbol(getResources().getString(R.string.fa_add));
			myProductStickyButton.setTextColor(getResources().getColor(R.color.icon_color));
		}
	}

    /**
     * Creates the cursor loader for the given loader id
     * @param id
     * @param args
     * @return the loader, or null for an unknown id
     */

	@Override
	public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Loader ids are negative constants; an id not in the chain returns null.
		CursorLoader loader = null;
		if (id == -1) {
			// product details
			loader = new CursorLoader(this, ProductContract.CONTENT_URI, ProductColumns.PROJECTION, "uid=?", new String[]{productUid}, null);
		}

		else if (id == -2) {
			// product images
			loader = new CursorLoader(this, ImageContract.CONTENT_URI, ImageColumns.PROJECTION, "productUid=?", new String[]{productUid}, null);
		}
		else if (id == -3) {
			// product categories
			loader = new CursorLoader(this, CategoryContract.buildProductUidPathUri(productUid), CategoryColumns.PROJECTION, "b.product_uid=?", new String[]{productUid}, null);
		}

		else if (id == -4) {
			// NPS banner filters
            final String banner = "a.isBanner=1 AND a.type LIKE '%NPS_%'";
            String exclude;

            if (AttendeeApp.isLoggedIn()) {
                exclude = "a.type NOT IN (";
            }
            else {
                // Guests do not get the four listed NPS types as banner filters.
                exclude = "a.type NOT IN ('NPS_MINE','NPS_PCT','NPS_EXH','NPS_ADD'";
            }
            exclude += ")";

            // The selection is built as AND-joined fragments; the query also restricts rows to the
            // current event id and orders them by sequence.
            String select = "";
            if (banner.length() > 0) {
                select = " AND (" + banner + ")";
            }
            if (exclude.length() > 0) {
                select += " AND (" + exclude + ")";
            }
            loader = new CursorLoader(this,
                    FilterMasterContract.buildGroupUidUri(), FilterMasterColumns.PROJECTION,
                    select + " AND eventId=?", new String[]{ServerConfig.getInstance().eventId}, "sequence");
        }
		return loader;
	}

	@Override
	public final void onLoaderReset(final Loader<Cursor> loader) {

	}

    /**
     * Initialising Cursor initLoader and restartLoader
     *
     * @param loaderID
     */
	public final void loadCursor(final int loaderID) {
		// bail early if the activity is already in finishing state.
		if (isFinishing()) {
			return;
		}

		// An existing loader that is not reset is restarted so it queries again; calling
		// initLoader on it would only hand back the data already loaded.
		final Loader<Cursor> loader = getSupportLoaderManager().getLoader(loaderID);
		if (loader != null && !loader.isReset()) {
			getSupportLoaderManager().restartLoader(loaderID, null, this);
		} else {
			getSupportLoaderManager().initLoader(loaderID, null, this);
		}
	}

	@Override
	public final void onOverScrolled(final int scrollPos, final boolean top) {

		// Only an overscroll past the top by more than 15 px enlarges the view; for example, -20
		// at the top triggers it, while -10 or an overscroll at the bottom does nothing.
		if (-15 > scrollPos && top) {
			if (headerEnabled) {
				if (0 == scrollHeight) {
					scrollHeight = slideShowScrollView.getHeight();
				}

				// pause the slide show while the images are expanded
				final SlideShowScrollView slideShow = slideShowScrollView;
				// The autoSlide flag is set here to mark the slide show as paused for the
				// enlargement; the collapse animation checks it to resume the slides.
				if (slideShow.slideContainer.getChildCount() > 0 && !slideShow.autoSlide) {
					slideShow.stopSlideShow();
					slideShow.autoSlide = true;
				}
				final View view = slideShowScrollView;
				final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED);
				final DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				// The target height is 80% of the screen; for a 1920 px tall display it is 1536
				// px.
				final int height = (displayMetrics.heightPixels * 80) / 100;

				// Grows the view only if it is shorter than the target; for example, a 600 px view
				// gets h = 936 and animates from 600 to 1536 over 800 ms.
				if (view.getHeight() < height) {
					final int h = (height - view.getHeight());
					view.measure(widthMeasureSpec, view.getHeight() + h);

					final ValueAnimator animator = createHeightAnimator( view.getHeight(), (view.getHeight() + h), view);
					animator.setInterpolator(new DecelerateInterpolator( 1.0f));
					animator.setDuration(800);
					animator.start();
				}
				// Set even when no growth was needed, so panning and flinging work on an already
				// tall view.
				expanding = true;
			}
		}
	}

    /**
     * Loading Listener for the CursorLoader onCreateLoader
     * @param loader
     * @param data
     */

    @Override
	public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        final Cursor cursor = data;
		switch (loader.getId()) {
		case -1:
			// Kept as a field because updateMyProductButtons and the exhibitor click listener read
			// from this cursor later.
			productCursor = cursor;
			if (productCursor.moveToFirst()) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				final String title = productCursor.getString(productCursor.getColumnIndex("name"));
				titleView.setText(title);
				final String modelNumberText = productCursor.getString( productCursor.getColumnIndex("modelNumber"));
				final String exhibitorUid = productCursor.getString(productCursor.getColumnIndex("exhibitorUid"));
				final String descText = productCursor.getString(productCursor.getColumnIndex("desc"));
				// Clears rows from a previous delivery before adding the three rows again.
				dynamicLayout.removeAllViews();

				// Three fixed rows: description with its header hidden, model number only if it is
				// not empty, and manufacturer filled in by an async exhibitor lookup.
				for (int i = 0; i < 3; i++) {
					final ViewGroup layout = (ViewGroup) inflater.inflate( R.layout.product_detail_info, null, false);
					final TextView headerView = (TextView) layout.findViewById(R.id.product_header);
					final TextView infoView = (TextView) layout.findViewById(R.id.product_info);
					final CategoryClass colouredLine = (CategoryClass) layout.findViewById(R.id.productCategoryLayout);
					if (i == 0) {
						headerView.setVisibility(View.GONE);
						if(!TextUtils.isEmpty(descText)) {
							infoView.setText(ImageLoader.formatValue(descText));
							dynamicLayout.addView(layout);
						}
					}
					else if (i == 1 && !TextUtils.isEmpty(modelNumberText)) {
						headerView.setText(getString(R.string.product_detail_model_number));
						infoView.setText(modelNumberText);
						dynamicLayout.addView(layout);
					}
					else if (i == 2) {
						headerView.setText(getString(R.string.product_detail_manufacturer));
						// Looks up the exhibitor by the product's exhibitorUid; the row is added
						// at once and its text is set when the query completes.
						final CursorQuery cursorQuery = new CursorQuery(ExhibitorContract.CONTENT_URI, ExhibitorContract.PROJECTION, "uid=?", new String[] { exhibitorUid }, null);
						cursorQuery.fetch().continueWith(new bolts.Continuation() {

							@Override
							public final Object then(final bolts.Task task) {

								// On cancel or fault the manufacturer text is left unset and no
								// click listener is attached.
								if (task.isCancelled()) {
									Log.e(TAG, "---Task is cancelled");
								} else if (task.isFaulted()) {
									final Exception error = task.getError();
									Log.e(TAG, "---Task is faulted " + error);
								} else {

									// write cursor data to UI
									final Cursor cursor = (Cursor) task.getResult();

									if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
										String name = cursor.getString(cursor.getColumnIndex("name"));
										// Drops one leading asterisk from the exhibitor name, so
										// "*Name" is shown as "Name".
										name = name.startsWith("*") ? name.substring(1, name.length()) : name;
										infoView.setText(name);
									}
									else {
										infoView.setText(R.string.no_exhibitor_text);

									}

									// The continuation owns the result cursor and closes it after
									// reading the name.
									if (null != cursor) {
										cursor.close();
									}

									infoView.setOnClickListener(new ExhibitorClickListener());

								}
								return null;
							}
						});
						dynamicLayout.addView(layout);
					}
					// Runs once for each of the three rows, so every row's coloured line gets the
					// same banner entries.
					updateMyProductButtons();
					// Maps each banner label to its link data for this product: NPS_MINE if the
					// product is marked mine, plus each NPS_ADD entry whose pending connections
					// contain this product uid.
					final Map<String, Link> productInNPS = new HashMap<String, Link>();

					if (productCursor.getInt(productCursor.getColumnIndex("mine")) == 1) {
						if (npsFilterManager.containsEntryWithName("NPS_MINE")) {
							final ConnectionEntry mine = npsFilterManager.findEntryByName("NPS_MINE");
							productInNPS.put(mine.label, mine.info);
						}
					}

					if (npsFilterManager.containsEntryWithName("NPS_ADD")) {
						final List<ConnectionEntry> entriesAdd = npsFilterManager.findEntriesByName("NPS_ADD");
						for(ConnectionEntry entry : entriesAdd) {
							if(entry.pendingConnections.contains(productUid)) {
								productInNPS.put(entry.label, entry.info);
							}
						}
					}

					// pad to four entries; empty ones get the default colour
					if (productInNPS.size() < 4) {
						// Padding uses keys "0" and upward; for example, one real entry gets keys
						// "0", "1" and "2" added, giving four slots.
						int count = productInNPS.size();
						for (int k = 0; k < (4 - count); k++) {
							productInNPS.put(String.valueOf(k), null);
						}
					}
					// The slot each label fills follows HashMap iteration order, not the order
					// entries were put, and entries beyond the fourth are never shown. A null
					// value sends the fixed colour string and a null image URL.
					int index = 1;
					for (String entry : productInNPS.keySet()) {
						switch (index) {
							case 1:
								colouredLine.setOne( entry, productInNPS.get(entry) == null ? "#0B365E" : productInNPS.get(entry).url, productInNPS.get(entry) == null ? null : productInNPS.get(entry).imageUrl);
								break;
							case 2:
								colouredLine.setTwo( entry, productInNPS.get(entry) == null ? "#0B365E" : productInNPS.get(entry).url, productInNPS.get(entry) == null ? null : productInNPS.get(entry).imageUrl);
								break;
							case 3:
								colouredLine.setThree( entry, productInNPS.get(entry) == null ? "#0B365E" : productInNPS.get(entry).url, productInNPS.get(entry) == null ? null : productInNPS.get(entry).imageUrl);
								break;
							case 4:
								colouredLine.setFour( entry, productInNPS.get(entry) == null ? "#0B365E" : productInNPS.get(entry).url, productInNPS.get(entry) == null ? null : productInNPS.get(entry).imageUrl);
								break;
						}
						index++;
					}
				}
				// Load images only after the product details
				loadCursor(-2);
			}
			break;

		case -2:
			showImages(cursor);
			break;

		case -3:
			showCategories(cursor);
			break;

		case -4:
			// Reading filter fonts runs off the UI thread, because each filter row issues its own
			// content resolver query.
			bolts.Task.callInBackground(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					// Every row is visited by position; rows whose font lookup returns no row are
					// skipped.
					if (cursor != null && cursor.moveToFirst()) {
						for (int i = 0; i < cursor.getCount(); i++) {
							if (cursor.moveToPosition(i)) {
								final String type = cursor.getString(cursor.getColumnIndex("type"));
								final int isDrillDown = cursor.getInt(cursor.getColumnIndex("isDrillDown"));
								final int isBanner = cursor.getInt(cursor.getColumnIndex("isBanner"));
								final String uid = cursor.getString(cursor.getColumnIndex("uid"));
								final String name = cursor.getString(cursor.getColumnIndex("name"));
								final String fontUid = cursor.getString(cursor.getColumnIndex("fontUid"));
								final Cursor c = contentResolver.query(FilterFontContract.CONTENT_URI, FilterFontColumns.PROJECTION, "uid=? ", new String[] { fontUid }, null);

								if (c != null && c.moveToFirst()) {
									Link link = Link.create(fontUid,
											uid, c.getString(c.getColumnIndex("fontAwesomeCode")),
											c.getString(c.getColumnIndex("colorCode")));
									// Only banner rows that do not drill down are stored; NPS_ADD
									// rows also get the uid column of every product matched by
									// that filter, used later to test whether this product is in
									// it.
									if (isDrillDown == 0 && isBanner == 1) {
										npsFilterManager.putEntry(uid, type, name);
										npsFilterManager.updateEntry(uid, name, link);
										if (type.equals("NPS_ADD")) {
											final Cursor filterCursor = contentResolver.query(
													ProductContract.buildFilterCriteriaUri(uid), ProductContract.PROJECTION,
													"filterCriteria_id=?", new String[] { uid }, null);
											Log.e("ProductFilter", "Banner type" + type + "***" + name);
											npsFilterManager.addEntryWithPoints(uid, type, name, getColumnValues("uid", filterCursor));
										}
									}
								}
								if (c != null) {
									c.close();
								}
							}
						}
					}

					return true;
				}
			}).continueWith(new bolts.Continuation() {

				@Override
				public final Object then(final bolts.Task task) {
					// Runs on the UI thread after the background task; the filter cursor is closed
					// here, after the task has finished with it.
					if (task.isCompleted()) {
						if (null != cursor) {
							cursor.close();
						}
						// The product load is started only now, so the coloured lines see the
						// filled banner entries.
						loadCursor(-1);
					}
					return null;
				}
			}, bolts.Task.UI_THREAD_EXECUTOR);
			break;
		}
	}

	@Override
	public final void refreshContent(final String from) {

	}

	@Override
	public final void onResult(final boolean status, final int poupType) {
		// Redraws the add/remove symbols when the my-product popup reports back.
		updateMyProductButtons();

	}

	@SuppressLint("NewApi")
	@Override
	public final void onScrollChanged(final int y) {

		// Collapse starts once the page has scrolled past a fifth of the slide show height; for a
		// 1536 px view that is any y above 307.
		if (y > (slideShowScrollView.getHeight() / 5) && headerEnabled) {
			if (0 == scrollHeight) {
				scrollHeight = slideShowScrollView.getHeight();
				}
			final int h = slideShowScrollView.getHeight();
			final View view = slideShowScrollView;
			// Animates back to the stored height only if the view is at least that tall and still
			// enlarged. The end listener resets each slide's pan and scale, clears autoSlide and
			// schedules the next automatic slide.
			if (((scrollHeight - 1) < h) && expanding) {
				final ValueAnimator animator = createHeightAnimator( view.getHeight(), scrollHeight, view);
				animator.setDuration(500);
				animator.setInterpolator(new DecelerateInterpolator());

				animator.addListener(new Animator.AnimatorListener() {

					@Override
					public final void onAnimationCancel(final Animator animation) {

					}

					@Override
					public final void onAnimationEnd(final Animator animation) {
						final SlideShowScrollView view = slideShowScrollView;
						if (view.slideContainer.getChildCount() > 0 && view.autoSlide) {
							for (int i = 0; i < view.slideContainer.getChildCount(); i++) {
								final ImageView slide = (ImageView) view.slideContainer.getChildAt(i);
								slide.scrollTo(0, 0);
								slide.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							view.autoSlide = false;
							view.scheduleSlide(SlideShowScrollView.slideIntervalMs);
						}
					}

					@Override
					public final void onAnimationRepeat(final Animator animation) {

					}

					@Override
					public final void onAnimationStart(final Animator animation) {
						// Clearing expanding at the start stops image panning during the shrink
						// animation.
						expanding = false;
					}
				});
				animator.start();
			}
			// Cleared here as well, so later scroll events do not start another collapse.
			expanding = false;
		}

		}

	@Override
	public final int getLayoutResId() {
		return R.layout.product_detail;
	}

	@Override
	public final void onClick(final View v) {
		switch (v.getId()) {
		case R.id.myproduct_btn:
		case R.id.myproduct_sticky_btn:
			// Logged-in users get the my-product popup for this uid; guests get a dialog whose
			// positive button goes to login.
			if (AttendeeApp.isLoggedIn()) {
				final Bundle bundle = new Bundle();
				bundle.putString("PRODUCT_UID", productUid);
				PopupManager.getInstance(getSupportFragmentManager()).show( PopupManager.DialogType.MY_PRODUCT, bundle, this, 0);
			} else {
				new AlertDialogHelper(this, 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0, R.string.login, R.string.cancel_button_text, loginDialogListener, null);

			}
			break;
		}
	}

	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The application context's resolver is used because the loader -4 background task queries
		// through it.
		contentResolver = AttendeeApp.getAppContext().getContentResolver();
		slideShowScrollView = (SlideShowScrollView) findViewById(R.id.Product_img_scrollView);
		dynamicLayout = (LinearLayout) findViewById(R.id.dynamic_layout);
		parallaxScrollView = (ParallaxScrollView) findViewById(R.id.product_detail_scrollview);
		titleView = (TextView) findViewById(R.id.product_title);
		stickyTitleView = (TextView) findViewById(R.id.sticky_product_title);
		stickyLayout = (LinearLayout) findViewById(R.id.sticky_layout);
		headerLayout = (LinearLayout) findViewById(R.id.header_layout);
		myProductButton = (FontAwesomeTextView) findViewById(R.id.myproduct_btn);
		myProductStickyButton = (FontAwesomeTextView) findViewById(R.id.myproduct_sticky_btn);
		myProductButton.setOnClickListener(this);
		myProductStickyButton.setOnClickListener(this);
		parallaxScrollView.setScrollViewListener(this);
		myProductStickyButton.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
		// Every loader selection binds this uid, so it must be read before the first loadCursor
		// call.
		productUid = getIntent().getStringExtra( AppConstants.EXTRA_PRODUCT_UID);
		container = (LinearLayout) findViewById(R.id.product_detail_container);
		parallaxScrollView.setOnOverScrolledListener(this);

		parallaxView = (RelativeLayout) findViewById(R.id.parallaxView);
		rightArrow = (ImageButton) findViewById(R.id.img_right_arrow);
		leftArrow = (ImageButton) findViewById(R.id.img_left_arrow);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		npsFilterManager = new ConnectionStore();

		// Only a restored instance schedules a slide restore; a fresh launch starts at the first
		// slide.
		if (savedInstanceState != null) {
			final int imagePos = savedInstanceState.getInt(imagePosKey, 0);
			// The restore runs once the images have been added as slides. The range check skips it
			// when the slide at the saved index does not exist.
			pendingImageRestore = new Runnable() {

				@Override
				public final void run() {
					if (slideShowScrollView != null) {
						final SlideShowScrollView view = slideShowScrollView;
						final int newIndex = imagePos;
						{
							if (newIndex < view.slideContainer.getChildCount() && newIndex >= 0) {
								final View slide = view.slideContainer.getChildAt(newIndex);
								view.smoothScrollTo(slide.getLeft(), 0);
								android.support.v4.view.ViewCompat.postInvalidateOnAnimation(view);
								view.currentIndex = newIndex;
							}
						}

					}
				}
			};
		}

		//refresh NPS_like filter data before loading the product data
		loadCursor(-4);

		AnalyticsHelper.sendScreenWithDimension(getTracker(), getString( R.string.products_info_screen), productUid);

		// Landscape orientation disables the enlarge and collapse behaviour.
		if (2 == getResources().getConfiguration().orientation) {
			headerEnabled = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases whichever cursors were delivered; a field stays null if its loader never
		// finished.
		if (null != productCursor) {
			productCursor.close();
		}

		if (null != imageCursor) {
			imageCursor.close();
		}

		if (null != categoryCursor) {
			categoryCursor.close();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current slide index, which onCreate turns into pendingImageRestore.
		if (slideShowScrollView != null) {
			outState.putInt(imagePosKey,
					slideShowScrollView.getCurrentPosition());
		}
	}

	/**
	 * This class controls the ClickListener for the category section
	 */

	public final class CategoryClickListener implements View.OnClickListener {

		/**
		 * Row index in categoryCursor for the tapped category.
		 */
		private int position;

		CategoryClickListener(final int id) {
			this.position = id;
		}

		@Override
		public final void onClick(final View v) {

			// Moves the shared category cursor to this row and opens the product list for that
			// category, passing its name as the title and its uid.
			if (categoryCursor.moveToPosition(position)) {
				final Intent productListIntent = new Intent(getApplicationContext(), ProductListActivity.class);
				productListIntent.putExtra("product_title", categoryCursor.getString( categoryCursor.getColumnIndex("name")));
				final Bundle bundle = new Bundle();
				bundle.putString(AppConstants.EXTRA_CATEGORY_UID, categoryCursor.getString(categoryCursor.getColumnIndex("uid")));
				productListIntent.putExtras(bundle);
				startActivity(productListIntent);
			}
		}

	}

	/**
	 * This class controls the ClickListener for the Exhibitor Name
	 */

	public final class ExhibitorClickListener implements View.OnClickListener {

		@Override
		public final void onClick(final View v) {
			final Intent intent = new Intent(getApplicationContext(), ExhibitorInfoActivity.class);

			// Reads exhibitorUid from the product cursor's current row at click time and opens
			// that exhibitor's detail screen.
			intent.putExtra("uid", productCursor.getString(productCursor.getColumnIndex("exhibitorUid")));
			startActivityForResult(intent, 1);
		}

	}

}
