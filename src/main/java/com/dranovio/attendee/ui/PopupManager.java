/*
 * Shows one dialog fragment at a time through a single shared instance. Each getInstance call
 * stores the FragmentManager for the next show and either sets or clears the listener passed to
 * the session addition dialog. show maps a DialogType constant to a fragment, attaches the
 * ResultListener and displays it. currentFragment keeps the last shown fragment for dismiss, and
 * destroy drops it together with the shared instance.
 */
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

public final class PopupManager {

	private static PopupManager instance = null;
	public static int currentDialogId = -1;
	private android.support.v4.app.FragmentManager fragmentManager;
	/**
	 * Set only by the two-argument getInstance, and handed to the fragment when an ADD_SESSION
	 * dialog is created.
	 */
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

		/**
		 * These values are passed as the type argument of show, which compares against them one by
		 * one.
		 */
		public static final int ADD_SPEAKER = 1;
		public static final int SPEAKER_NOTES =2;
		public static final int RATE_SPEAKER = 3;
		public static final int EXHIBITOR_DETAIL = 4;
		public static final int ADD_SESSION = 5;
		public static final int TYPE_6 = 6;
		public static final int MESSAGE = 7;
		public static final int SESSION_NOTES = 8;
		public static final int RATE_SESSION = 9;
		public static final int SHARED_BOOTH = 10;
		public static final int MY_PRODUCT = 11;

		private final static int[] VALUES = { ADD_SPEAKER, SPEAKER_NOTES, RATE_SPEAKER, EXHIBITOR_DETAIL,
				ADD_SESSION, TYPE_6, MESSAGE,SESSION_NOTES,RATE_SESSION,SHARED_BOOTH,MY_PRODUCT,};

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
		// Every call replaces the manager, so show uses the one from the most recent getInstance
		// call.
		instance.fragmentManager = fragmentManager;
		// Clears any listener left by the two-argument overload. Only the ADD_SESSION dialog receives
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
		// Only a fragment that reports it is showing gets dismissed, so calling this with nothing
		// open does nothing.
		if (currentFragment != null && currentFragment.isShowing()) {
			currentFragment.dismissDialog(false);
		}
	}

	/**
	 * Shows the fragment under the tag DIALOG_FRAGMENT. A negative positionId skips the extra
	 * argument; otherwise args must be non-null, because the id is written into it before the
	 * fragment is built.
	 */
	public final void show(final int type, final Bundle args,
			ResultListener resultListener,int positionId) {

		if (positionId >=0)
		args.putInt("RECYCLER_VIEW_ITEM_ID", positionId);
		Log.e("GCMIntentService", "type-------------------connection  show dialog");
		
			// MESSAGE opens MessageFragment2, while SHARED_BOOTH opens MessageFragment;
			// ADD_SESSION is the only type that also receives the stored listener.
			if (type == DialogType.ADD_SPEAKER) {
				currentFragment = SpeakerAdditionFragment.newInstance(args);
			} else if (type==DialogType.SPEAKER_NOTES) {
				currentFragment = SpeakerNoteFragment.newInstance(args);
			}  else if (type==DialogType.RATE_SPEAKER) {
				currentFragment = SpeakerRatingFragment.newInstance(args);
			}  else if (type==DialogType.EXHIBITOR_DETAIL) {
				currentFragment = ExhibitorVisitFragment.newInstance(args);
			}  else if (type==DialogType.ADD_SESSION) {
				currentFragment = SessionAdditionFragment.newInstance(args,listener);
			}  else if (type==DialogType.MESSAGE) {
				currentFragment = MessageFragment2.newInstance(args);
			}  else if (type==DialogType.SESSION_NOTES) {
				
				currentFragment = SessionNoteFragment.newInstance(args);
			
			}  else if (type==DialogType.RATE_SESSION) {
				currentFragment = SessionRatingFragment.newInstance(args);
			}  
			else if (type==DialogType.MY_PRODUCT) {
				currentFragment = ProductAdditionFragment.newInstance(args);
			}
			else if (type==DialogType.SHARED_BOOTH) {
				currentFragment =MessageFragment.newInstance(args);
			}

		if (currentFragment != null) {
			// The result listener is attached before show, so it is in place when the fragment is
			// displayed.
			currentFragment.resultListener = resultListener;
			Log.e("GCMIntentService", "type-------------------connection  show dialog");
			currentFragment.show(fragmentManager, "DIALOG_FRAGMENT");
		}
		
	}

	/**
	 * The fragment is only unreferenced here, not dismissed. Because the shared instance is
	 * cleared, the next getInstance call builds a new manager.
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
