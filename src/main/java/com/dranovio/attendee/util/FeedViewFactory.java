/*
 * Builds one vertical row for the social feed from stored post fields, and picks its content by
 * the type string, which must match a SocialNetwork name. Facebook, YouTube and Twitter rows get a
 * FeedItemView plus an inflated action bar whose buttons like, comment, reply or sign in. RSS rows
 * get only the item view, and an unmatched type returns the empty container. Like results are
 * written back through the content resolver as a "liked" flag keyed by uid. Taps open
 * FacebookActivity, VideoPlayerActivity or OpenWebViewActivity with the post id or URL as an
 * extra.
 */
package com.dranovio.attendee.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.FacebookActivity;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.VideoPlayerActivity;
import com.dranovio.attendee.model.SocialNetwork;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.widgets.FeedItemView;
import com.dranovio.csattendee.e685a.R;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedViewFactory {

	/**
	 * The listeners capture these arguments as finals, so the returned view holds the activity,
	 * uid, liked and the rest for as long as it lives. The captured liked flag never changes
	 * inside this view, so a successful toggle affects only the stored row, and a second tap sends
	 * the same request as the first. A null type throws NullPointerException at the first
	 * comparison.
	 */
	public static View createFeedView(final FragmentActivity context, final String uid, final String name, String title, final String rssTitle, final String description, String type, final Date date, final boolean liked, String userImageUrl, String postImageUrl, final String link, String retweetedTitle) {
		LinearLayout parentLinearLayout = new LinearLayout(context);
		parentLinearLayout.setOrientation(LinearLayout.VERTICAL);
		FeedItemView feedItemView = new FeedItemView(context);
		feedItemView.setFeedUserImage(userImageUrl);
		feedItemView.setFeedPostImage(postImageUrl);
		if (type.equals(SocialNetwork.FACEBOOK.name())) {
			feedItemView.setFeedTitle(title);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				// The description is decoded twice. The first pass turns escaped entities into
				// markup text, and the second renders that markup. For example,
				// "&lt;b&gt;hi&lt;/b&gt;" ends up as bold "hi".
				feedItemView.setFeedDescription(Html.fromHtml(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
			} else
				feedItemView.setFeedDescription(Html.fromHtml(Html.fromHtml(description).toString()));
			// The subtitle is relative time at day resolution, so a post from two days ago reads
			// like "2 days ago" and not as an hour count.
			feedItemView.setFeedSubTitle(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString());
			final View actionsView = LayoutInflater.from(context).inflate(R.layout.facebook_actions_layout, null);
			TextView likeTextView = (TextView) actionsView.findViewById(R.id.like_button);
			int drawableId;
			TextView commentTextView = (TextView) actionsView.findViewById(R.id.comment_button);
			TextView shareTextView = (TextView) actionsView.findViewById(R.id.share_button);
			final TextView viewTextView = (TextView) actionsView.findViewById(R.id.view_button);
			// With a Facebook token the like and comment buttons stay active and the view button
			// is hidden. Without one, like and comment are hidden and the view button starts a
			// login instead.
			if (AccessToken.getCurrentAccessToken() != null) {
				viewTextView.setVisibility(View.GONE);
				likeTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						FeedQueries.FacebookResultCallback resultCallback = new FeedQueries.FacebookResultCallback() {
							@Override
							public final void onResult(GraphResponse response) {
								// A null response is ignored. A Graph error shows its message. A
								// reply without a "success" field is treated as a lost connection.
								// Only "success": true changes the database.
								if (response != null) {

									FacebookRequestError error = response.getError();
									if (error != null)
										Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
									else {
										JSONObject data = response.getJSONObject();
										if (data != null && data.has("success")) {
											try {
												if (data.getBoolean("success")) {
													// Update database
													ContentResolver contentResolver = context.getContentResolver();
													ContentValues cv = new ContentValues();
													// The new state is the inverse of the captured flag:
													// a POST on an unliked post stores true, and a
													// DELETE on a liked post stores false.
													cv.put("liked", !liked);
													contentResolver.update(AttendeeContract.FeedItemContract.CONTENT_URI, cv, "uid=?", new String[]{uid});
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else
											Toast.makeText(context, R.string.no_connection_message, Toast.LENGTH_SHORT).show();
									}
								}
							}
						};
						// Like the post, or remove the like if it is already liked
						new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + uid + "/likes", null, liked ? HttpMethod.DELETE : HttpMethod.POST, new FacebookGraphCallback(resultCallback)).executeAsync();
					}
				});
			} else {
				likeTextView.setVisibility(View.GONE);
				commentTextView.setVisibility(View.GONE);
				viewTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {
						List<String> permissionNeeds = Collections.singletonList("email,publish_actions,public_profile,user_friends");
						LoginManager manager = LoginManager.getInstance();
						// The login uses the activity, so the activity receives the login outcome.
						// This row is not updated by it.
						manager.logInWithReadPermissions(context, permissionNeeds);
					}
				});
			}


			shareTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The raw description is shared, not the twice-decoded text shown in the row,
					// so any markup it holds goes out as it is.
					String shareBody = description;
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share facebook post");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
					context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_using)));
				}
			});
			// Only a liked post changes the icon. An unliked post keeps whatever icon the layout
			// defines.
			if (liked) {
				drawableId = R.drawable.ic_action_like_disabled;
				Drawable like = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
				likeTextView.setCompoundDrawablesWithIntrinsicBounds(like, null, null, null);
			}
			// Comment on post listener
			if (!(context instanceof FacebookActivity)) {
				// Outside FacebookActivity, a signed-in user opens the post's page by tapping
				// either the item or the comment button. Inside that activity the comment button
				// is hidden, and without a token it was already hidden above. Both listeners check
				// connectivity first and show a toast instead of starting the activity when
				// offline.
				if (AccessToken.getCurrentAccessToken() != null) {
					feedItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							if (AttendeeApp.isNetworkAvailable()) {
								Intent feedIntent = new Intent(context, FacebookActivity.class);
								feedIntent.putExtra("FACEBOOK_POST_ID", uid);
								context.startActivity(feedIntent);
							} else {
								Toast.makeText(context, R.string.no_connectivity_title, Toast.LENGTH_SHORT).show();
							}
						}
					});
					commentTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							if (AttendeeApp.isNetworkAvailable()) {
								Intent feedIntent = new Intent(context, FacebookActivity.class);
								feedIntent.putExtra("FACEBOOK_POST_ID", uid);
								context.startActivity(feedIntent);
							} else {
								Toast.makeText(context, R.string.no_connectivity_title, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			} else
				commentTextView.setVisibility(View.GONE);
			feedItemView.setFeedType(SocialNetwork.FACEBOOK);
			parentLinearLayout.addView(feedItemView);
			// The action bar is added after the item, so it sits directly below it in the vertical
			// container.
			parentLinearLayout.addView(actionsView);
		} else if (type.equals(SocialNetwork.YOUTUBE.name())) {

			feedItemView.setFeedTitle(name);
			// This is the same day-resolution relative time as the Facebook row. The CharSequence
			// is passed as it is, without toString().
			feedItemView.setFeedSubTitle(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
			feedItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					//Open video player activity
					Intent intent = new Intent(context, VideoPlayerActivity.class);

					intent.putExtra("YOUTUBE_VIDEO_KEY", uid);

					context.startActivity(intent);
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				feedItemView.setFeedDescription(Html.fromHtml(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
			else
				feedItemView.setFeedDescription(Html.fromHtml(Html.fromHtml(description).toString()));

			View actionsView = LayoutInflater.from(context).inflate(R.layout.youtube_actions_layout, null);

			TextView likeButton = (TextView) actionsView.findViewById(R.id.like_button);
			// A null authToken means the user has not signed in to Google, so the like button
			// starts sign-in instead of rating.
			GoogleAuthManager googleAuthManager = GoogleAuthManager.getInstance();
			//Check if user is authenticated
			if (googleAuthManager.authToken == null) {
				// Add like button listener and request google authentication on click
				likeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The requested flag stops repeated taps from building a second client and
						// picker while the first sign-in is in progress. It is set before the
						// account picker is launched.
						if (!GoogleAuthManager.isSignInRequested()) {
							GoogleAuthManager authManager = GoogleAuthManager.getInstance();
							AppCompatActivity activity = (AppCompatActivity) context;
							GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
								@Override
								public final void onConnectionFailed(ConnectionResult connectionResult) {
									Log.d("GoogleAuthentication", String.valueOf(connectionResult));
								}
							};
							// Request e-mail and YouTube access
							GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
							optionsBuilder.requestEmail();
							authManager.signInOptions = optionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/youtube"),
									new Scope("https://www.googleapis.com/auth/youtubepartner"),
									new Scope("https://www.googleapis.com/auth/youtube.force-ssl")).build();
							// Build a client that is managed by the activity
							GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(activity);
							// enableAutoManage ties the client's connect and disconnect to the
							// activity's lifecycle under client id 0. The listener only logs
							// connection failures.
							clientBuilder.enableAutoManage(activity, 0, connectionFailedListener);
							authManager.apiClient = clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, authManager.signInOptions).build();
							GoogleAuthManager.markSignInRequested();
							GoogleAuthManager.getInstance();
							GoogleAuthManager.launchAccountPicker((AppCompatActivity) context);
						}
					}
				});
			} else {
				if (GoogleAuthManager.getInstance().getUsername() != null && GoogleAuthManager.getInstance().authToken == null) {
					likeButton.setText("Logging in..");
					likeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
						}
					});
				} else {
					// In the signed-in state the text label is cleared so that only the icon
					// shows. A liked video gets the YouTube like icon.
					likeButton.setText("");
					if (liked) {
						Drawable like = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_action_like_youtube, null);
						likeButton.setCompoundDrawablesWithIntrinsicBounds(like, null, null, null);
					}
					likeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public final void onClick(View v) {
							// An unliked video is rated "like" and a liked one is rated "none",
							// which removes the rating. On success the opposite liked value is
							// stored for this uid. On failure a new token is requested and a toast
							// reports it.
							if (!liked) {
								new YouTubeSync.RatingThread(context, new YouTubeSync.RatingRequest(uid, "like", context.getString(R.string.google_api_key), context.getString(R.string.default_web_client_id), new YouTubeSync.ResultCallback() {
									@Override
									public final void onResult(Boolean result) {
										if (result) {
											ContentValues cv = new ContentValues();
											cv.put("liked", true);
											context.getContentResolver().update(AttendeeContract.FeedItemContract.CONTENT_URI, cv, "uid=?", new String[]{uid});
										} else {
											GoogleAuthManager.getInstance().requestToken((Activity) context);
											Toast.makeText(context, R.string.failed_to_like_video_message, Toast.LENGTH_SHORT).show();
										}
									}
								}));
							} else {
								new YouTubeSync.RatingThread(context, new YouTubeSync.RatingRequest(uid, "none", context.getString(R.string.google_api_key), context.getString(R.string.default_web_client_id), new YouTubeSync.ResultCallback() {
									@Override
									public final void onResult(Boolean result) {
										if (result) {
											ContentValues cv = new ContentValues();
											cv.put("liked", false);
											context.getContentResolver().update(AttendeeContract.FeedItemContract.CONTENT_URI, cv, "uid=?", new String[]{uid});
										} else {
											GoogleAuthManager.getInstance().requestToken((Activity) context);
											Toast.makeText(context, R.string.failed_to_like_video_message, Toast.LENGTH_SHORT).show();
										}
									}
								}));
							}
						}
					});
				}
			}
			feedItemView.setFeedType(SocialNetwork.YOUTUBE);
			parentLinearLayout.addView(feedItemView);
			parentLinearLayout.addView(actionsView);
		}
		if (type.equals(SocialNetwork.TWITTER.name()))
		{
			// Unlike the other types, the tweet text is set as plain text without HTML decoding.
			feedItemView.setFeedTitle(title);
			feedItemView.setFeedDescription(description);

			feedItemView.setReTweetedTitle(retweetedTitle);

			feedItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					//Open the tweet in a web view
					Intent intent = new Intent(context, OpenWebViewActivity.class);
					intent.putExtra("URL", "https://twitter.com/" + name+"/status/" + uid);
					intent.putExtra("TITLE", "Tweet");
					context.startActivity(intent);
				}
			});
			// Html.fromHtml turns the numeric entity into a separator character, giving "@name",
			// the separator, then the relative day, all as plain text.
			feedItemView.setFeedSubTitle(Html.fromHtml("@" + name + " &#149; " + DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)).toString());

			final View actionsView = LayoutInflater.from(context).inflate(R.layout.twitter_actions_layout, null);
			TextView replyButton = (TextView) actionsView.findViewById(R.id.reply_button);
			//Checking for user session
			if (((io.fabric.sdk.android.Fabric) null).isInitialized() && Twitter.getSessionManager().getActiveSession() != null)
			{
				// A null name keeps the label from the layout.
				if (name != null)
					replyButton.setText("Reply to @" + name);
				
				replyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Click to show comments box
						final EditText commentEditText = (EditText) actionsView.findViewById(R.id.comment_edittext);
						// The button has two states. When the reply box is hidden, a tap opens it.
						// When it is visible, a tap sends the reply or rejects empty text.
						if (commentEditText.getVisibility() == View.GONE) {
							commentEditText.setVisibility(View.VISIBLE);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// The 2-pixel top margin is applied to the actions container while the
							// reply box is shown. It is not reset when the box hides again.
							params.setMargins(0, 2, 0, 0);
							actionsView.findViewById(R.id.actions_parent_linearlayout).setLayoutParams(params);
							commentEditText.setText("@" + name + " ");
							// The box is prefilled with "@name " and the cursor is put after it,
							// so typing continues the mention.
							commentEditText.setSelection(commentEditText.getText().length());
							commentEditText.requestFocus();
							InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
						} else {
							// On comment view tap
							if (!TextUtils.isEmpty(commentEditText.getText())) {
								commentEditText.setVisibility(View.GONE);
								// Post comment on twitter server
								FragmentActivity replyContext = context;
								String replyText = commentEditText.getText().toString();
								// uid must be the numeric tweet id, because Long.parseLong throws
								// NumberFormatException otherwise. It becomes the status being
								// replied to.
								long statusId = Long.parseLong(uid);
								TwitterSession session = Twitter.getSessionManager().getActiveSession();
								TwitterCore.getInstance().getApiClient(session).getStatusesService().update(replyText, statusId, false, null, null, null, true, false, null, new TweetReplyCallback(replyContext));
							} else {
								Toast.makeText(context, "Please enter reply text", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			} else {
				// To login
				replyButton.setText("Login to reply");
				replyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// Login needs both an existing auth client and a network connection.
						// Otherwise only the connectivity toast is shown.
						if (AttendeeApp.getTwitterAuthClient() != null && AttendeeApp.isNetworkAvailable()) {
							AttendeeApp.getTwitterAuthClient().authorize(context, new Callback<TwitterSession>() {
								@Override
								public final void success(Result<TwitterSession> result) {
									Log.d("Twitter---------", "Login Success");
									// After authorization the account is verified to read the
									// user's profile. Its HTTPS image URL is stored only when
									// non-empty.
									Twitter.getApiClient(result.data).getAccountService().verifyCredentials(true, false, new Callback<User>() {
										@Override
										public final void success(Result<User> result) {
											User user = result.data;
											if (!TextUtils.isEmpty(user.profileImageUrlHttps))
												AttendeeApp.setTwitterProfileImageUrl(user.profileImageUrlHttps);
											Toast.makeText(context, "Logged into Twitter!", Toast.LENGTH_SHORT).show();
										}

										@Override
										public final void failure(TwitterException exception) {
											Toast.makeText(context, "Login Failed!", Toast.LENGTH_SHORT).show();
										}
									});
								}

								@Override
								public final void failure(TwitterException exception) {
									Toast.makeText(context, "Login Failed!", Toast.LENGTH_SHORT).show();
									Log.e("Twitter", "Login Failure");
								}
							});
						} else
							Toast.makeText(context, "Internet Connection Unavailable. Please try again later.", Toast.LENGTH_SHORT).show();
					}
				});

			}

			feedItemView.setFeedType(SocialNetwork.TWITTER);
			parentLinearLayout.addView(feedItemView);
			parentLinearLayout.addView(actionsView);
		} else if (type.equals(SocialNetwork.RSSFEED.name())) {
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
			if (link != null) {
				String shortLink = link.replace("http://", "");
				feedItemView.setFeedSubTitle(Html.fromHtml(shortLink.substring(0, Math.min(15, shortLink.length())) + "... &#149; " + formatter.format(date)).toString());
			}
			feedItemView.setFeedTitle(rssTitle);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				feedItemView.setFeedDescription(Html.fromHtml(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY));
			else
				feedItemView.setFeedDescription(Html.fromHtml(Html.fromHtml(description).toString()));
			feedItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Intent intent = new Intent(context, OpenWebViewActivity.class);
					intent.putExtra("URL", link);
					intent.putExtra("TITLE", rssTitle);
					context.startActivity(intent);
				}
			});
			feedItemView.setFeedType(SocialNetwork.RSSFEED);
			parentLinearLayout.addView(feedItemView);
		}
		// The container holds two children for social rows, one for RSS rows and none for an
		// unmatched type.
		return parentLinearLayout;
	}
}
