package com.dranovio.attendee.ui;

import android.os.Bundle;
import android.util.Log;

import com.dranovio.attendee.fragments.FragmentBase;
import com.dranovio.attendee.fragments.ExhibitorVisitFragment;
import com.dranovio.attendee.fragments.MessageFragment;
import com.dranovio.attendee.fragments.MessageFragment2;
import com.dranovio.attendee.fragments.SessionAdditionFragment;
import com.dranovio.attendee.fragments.SessionNoteFragment;
import com.dranovio.attendee.fragments.SessionRatingFragment;
import com.dranovio.attendee.fragments.ProductAdditionFragment;
import com.dranovio.attendee.fragments.SpeakerAdditionFragment;
import com.dranovio.attendee.fragments.SpeakerNoteFragment;
import com.dranovio.attendee.fragments.SpeakerRatingFragment;

/**
 * One shared instance for the process. Each getInstance call rebinds its manager and listener, so
 * the most recent caller wins.
 */
public final class PopupManager {

	private static PopupManager instance = null;
	public static int currentDialogId = -1;
	private android.support.v4.app.FragmentManager fragmentManager;
	public android.support.v4.app.Fragment listener;
	private boolean dismissed = false;
	FragmentBase currentFragment = null;

	public interface ResultListener {
		public void onResult(boolean result, int x);
	}

	/**
	 * General fixed pop-up types
	 */
	public static final class DialogType {

		public static final int TYPE_1 = 1;
		public static final int TYPE_2 =2;
		public static final int TYPE_3 = 3;
		public static final int TYPE_4 = 4;
		public static final int TYPE_5 = 5;
		public static final int TYPE_6 = 6;
		public static final int TYPE_7 = 7;
		public static final int TYPE_8 = 8;
		public static final int TYPE_9 = 9;
		public static final int TYPE_10 = 10;
		public static final int TYPE_11 = 11;

		public static final int ADD_SPEAKER = TYPE_1;
		public static final int SPEAKER_NOTES = TYPE_2;
		public static final int RATE_SPEAKER = TYPE_3;
		public static final int EXHIBITOR_DETAIL = TYPE_4;
		public static final int ADD_SESSION = TYPE_5;
		public static final int MESSAGE = TYPE_7;
		public static final int SESSION_NOTES = TYPE_8;
		public static final int RATE_SESSION = TYPE_9;
		public static final int MY_PRODUCT = TYPE_11;

		private final static int[] VALUES = { TYPE_1, TYPE_2, TYPE_3, TYPE_4,
				TYPE_5, TYPE_6, TYPE_7,TYPE_8,TYPE_9,TYPE_10,TYPE_11,};

		protected DialogType() {

		}
	}

	/**
	 * Return its instance
	 * 
	 * @param fragmentManager
	 *            , in order to use FragmentManager to show, there need to pass
	 *            the context
	 * @return the shared instance
	 */
	public static PopupManager getInstance(
			final android.support.v4.app.FragmentManager fragmentManager) {
		if (instance == null) {
			instance = new PopupManager();
		}
		instance.fragmentManager = fragmentManager;
		// Clears any listener left by the two-argument overload. Only the TYPE_5 dialog receives
		// it.
		instance.listener = null;
		return instance;
	}

	/**
	 * Return its instance
	 * 
	 * @param fragmentManager
	 *            , in order to use FragmentManager to show, there need to pass
	 *            the context
	 * @param listener
	 *            , passed on to the session addition dialog
	 * @return the shared instance
	 */
	public static PopupManager getInstance(
			final android.support.v4.app.FragmentManager fragmentManager,
			final android.support.v4.app.Fragment listener) {
		if (instance == null) {
			instance = new PopupManager();
		}
		instance.fragmentManager = fragmentManager;
		instance.listener = listener;

		return instance;
	}
	

	/** Dismiss dialog if it is showing */
	public final void dismiss() {
		// Only a dialog that is still showing gets dismissed.
		if (currentFragment != null && currentFragment.isShowing()) {
			currentFragment.dismissDialog(false);
		}
	}

	public final void show(final int type, final Bundle args,
			ResultListener resultListener,int positionId) {

		// A negative positionId leaves the item key out of args. args must be non-null whenever
		// positionId >= 0.
		if (positionId >=0)
		args.putInt("RECYCLER_VIEW_ITEM_ID", positionId);
		Log.e("GCMIntentService", "type-------------------connection  show dialog");
		
			if (type == DialogType.TYPE_1) {
				currentFragment = SpeakerAdditionFragment.newInstance(args);
			} else if (type==DialogType.TYPE_2) {
				currentFragment = SpeakerNoteFragment.newInstance(args);
			}  else if (type==DialogType.TYPE_3) {
				currentFragment = SpeakerRatingFragment.newInstance(args);
			}  else if (type==DialogType.TYPE_4) {
				currentFragment = ExhibitorVisitFragment.newInstance(args);
			}  else if (type==DialogType.TYPE_5) {
				currentFragment = SessionAdditionFragment.newInstance(args,listener);
			}  else if (type==DialogType.TYPE_7) {
				currentFragment = MessageFragment2.newInstance(args);
			}  else if (type==DialogType.TYPE_8) {
				
				currentFragment = SessionNoteFragment.newInstance(args);
			
			}  else if (type==DialogType.TYPE_9) {
				currentFragment = SessionRatingFragment.newInstance(args);
			}  
			else if (type==DialogType.TYPE_11) {
				currentFragment = ProductAdditionFragment.newInstance(args);
			}
			else if (type==DialogType.TYPE_10) {
				currentFragment =MessageFragment.newInstance(args);
			}

		if (currentFragment != null) {
			// The listener is attached before show so the dialog already has it when it reports a
			// result.
			currentFragment.resultListener = resultListener;
			Log.e("GCMIntentService", "type-------------------connection  show dialog");
			// Every dialog type shares this tag.
			currentFragment.show(fragmentManager, "DIALOG_FRAGMENT");
		}
		
	}

	/**
	 * The next getInstance builds a fresh instance. This does not close a showing dialog, so call
	 * dismiss() first for that.
	 */
	public final void destroy() {
		if (currentFragment != null) {
			currentFragment = null;
			Log.d("PopupManager", "Destroyed leak Fragment");
		}
		fragmentManager = null;
		instance = null;
	}
}
