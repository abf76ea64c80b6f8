/*
 * Shows a payment page in a WebView and opens it with a POST whose body is sessions= followed by
 * the URL-encoded JSON of the cart_sessions map from the arguments. A progress overlay covers the
 * page until loading finishes. After that, page script drives the screen through an object exposed
 * as ConnectME, which can toggle the overlay, retitle the host activity, enable its Done button or
 * finish it. The host is cast to OpenWebViewActivity in several places.
 */
package com.dranovio.attendee.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;
import com.dranovio.csattendee.e685a.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionPaymentFragment extends Fragment implements ResultListener {
	WebView webView;
	private RelativeLayout progressLayout;

	/**
	 * Writes WEB_URL into the caller's bundle itself, so args must be non-null and that bundle is
	 * changed.
	 */
	public static SessionPaymentFragment newInstance(String url, Bundle args) {
		SessionPaymentFragment fragment = new SessionPaymentFragment();
		args.putString("WEB_URL", url);
		Log.e("SessionPaymentFragment", "**ins************" + url);
		fragment.setArguments(args);
		return fragment;
	}

	// Recursively converts collections and maps into their JSON counterparts.
	private static Object toJsonValue(Object value) throws JSONException {
		// Example: a List holding "a" and a Map {x=[1,2]} becomes ["a",{"x":[1,2]}]. Any other
		// value is returned unchanged for JSONObject to store, and map keys are converted with
		// toString.
		if (value instanceof Collection) {
			JSONArray children = new JSONArray();
			for (Object child : (Collection<?>) value) {
				children.put(toJsonValue(child));
			}
			value = children;
		} else if (value instanceof Map) {
			JSONObject children = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				children.put(entry.getKey().toString(),
						toJsonValue(entry.getValue()));
			}
			value = children;
		}
		return value;
	}

	/**
	 * Returns null if JSONObject rejects any value; formEncode then turns that into the body
	 * sessions=null.
	 */
	private static String toJson(HashMap<String, Object> params) {
		String json = null;
		try {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				object.put(entry.getKey(), toJsonValue(entry.getValue()));
			}
			json = object.toString();
		} catch (JSONException e) {
		}
		return json;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.session_payment, container,
				false);
		webView = (WebView) view.findViewById(R.id.webView_attendee_content);
		progressLayout = (RelativeLayout) view
				.findViewById(R.id.pay_progress_layout);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onComplete(ServiceRequest request) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The overlay is shown before loading starts and is hidden by onPageFinished or by the
		// bridge.
		setProgressVisible(true);
		String url = getArguments().getString("WEB_URL");
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(true);
		webView.getSettings().setSupportZoom(true);

		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		PaymentBridge paymentBridge = new PaymentBridge(getActivity());
		// Page script reaches PaymentBridge under the name ConnectME; only its
		// @JavascriptInterface methods are callable from the page.
		webView.addJavascriptInterface(paymentBridge, "ConnectME");

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.e("SessionPaymentFragment", "setWebChromeClient:"
						+ cm.message() + "_" + cm.messageLevel());
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					WebResourceRequest request) {
				// Returning false keeps each navigation inside this WebView.
				return false;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished fires for each loaded page, so the isShown check avoids posting a
				// hide once the overlay is gone.
				if (progressLayout.isShown())
					setProgressVisible(false);

				Log.e("SessionPaymentFragment", "onPageFinished" + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
										String failingUrl) {
				// A load error leaves the overlay as it is but enables the host's Done button so
				// the user can leave.
				Log.e("SessionPaymentFragment", "LoadError--" + description +"_"+errorCode);
				((OpenWebViewActivity) getActivity()).enableDoneButton();
			}
		});

		// The cart_sessions argument must be a serializable HashMap. Its JSON is percent-encoded,
		// so the body is ASCII and getBytes gives the same bytes under any default charset.
		String data = "sessions="
				+ formEncode(toJson((HashMap<String, Object>) getArguments()
						.getSerializable("cart_sessions")));
		Log.e("SessionPaymentFragment", "PostData:----" + data);
		byte[] post = data.getBytes();
		webView.postUrl(url, post);
	}

	/**
	 * The WebView invokes bridge methods on its own background thread, which is why
	 * setProgressVisible and changeTitle post their view changes with runOnUiThread.
	 */
	private final class PaymentBridge {

		Context context;

		PaymentBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showProgress() {
			setProgressVisible(true);
		}

		@JavascriptInterface
		public void dismiss() {
			setProgressVisible(false);
			((OpenWebViewActivity) getActivity()).finish();
		}

		@JavascriptInterface
		public void success(ArrayList<String> result) {
			Toast.makeText(context, "Transaction completed!", Toast.LENGTH_SHORT).show();
			setProgressVisible(false);
			getActivity().finish();
		}

		@JavascriptInterface
		public void enableDone() {
			setProgressVisible(false);
			((OpenWebViewActivity) getActivity()).enableDoneButton();
			Toast.makeText(context, "Transaction cancelled", Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void changeTitle(final String title) {
			if (getActivity() == null || getActivity().isFinishing())
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((OpenWebViewActivity) getActivity()).setToolbarTitle(title);
					((OpenWebViewActivity) getActivity()).supportInvalidateOptionsMenu();
				}
			});
		}
	}

	// Encodes a form value as UTF-8; null stays the literal "null".
	private static String formEncode(String value) {
		if (value == null)
			return "null";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Posts the change to the UI thread so bridge callbacks can call it, and does nothing when the
	 * activity is detached or finishing.
	 */
	private void setProgressVisible(final boolean isVisible) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);
				}
			});
		}


	}
}
