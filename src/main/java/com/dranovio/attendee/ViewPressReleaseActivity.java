/*
 * Lists one exhibitor's press releases and downloads or opens them. onCreate queries exhibitor
 * content rows of type 'prs' for the uid in the launch intent and hands the result to
 * PressReleaseLoadHandler, which fills pressReleaseList through PressReleaseAdapter. Taps go to
 * PressReleaseClickListener, which opens a cached PDF or creates progressDialog and starts
 * PdfDownloadTask. The task saves the file under the app-named folder on external storage, then
 * opens it, reporting progress and errors through that dialog and toasts.
 */
package com.dranovio.attendee;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Activity that displays all press releases from one exhibitor.
 *
 */
public class ViewPressReleaseActivity extends BaseToolbarActivity {
	/**
	 * These three fields are package-visible so the load handler, click listener and download task
	 * can share them.
	 */
	ListView pressReleaseList;
	Cursor cursor;	
	/**
	 * Created for each download by PressReleaseClickListener before PdfDownloadTask runs.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public final int getLayoutResId() {
		return R.layout.press_release_view;
	}
		
	@Override
	public final void refreshContent(String eventId){};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);						
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("View Press Release");
		pressReleaseList = ((ListView) findViewById(R.id.press_release_list_view));		
		
		// we just launched this activity using the exhibitor uid
		// in the intent extra
		final String uid = getIntent().getStringExtra("uid");
		final String name = getIntent().getStringExtra("name");

		AttendeeApp.getAppContext().getContentResolver();

		// load all the content
		final CursorQuery pressReleases = new CursorQuery(
				AttendeeContract.ExhibitorContentContract.CONTENT_URI,
				AttendeeContract.ExhibitorContentColumns.PROJECTION,
				"exhibitorUid=? AND type = 'prs'", new String[] { uid },
				"displaySeq,title");

		// The handler receives the query task whether it succeeds, fails or is cancelled.
		pressReleases.fetch().continueWith(new PressReleaseLoadHandler(this, uid, name));

	} // end onCreate		

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item returns true, including ids not handled below.
		switch (item.getItemId()) {
		case R.id.home_menu_item:
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP removes the activities above an existing HomeActivity in the task instead
			// of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish(); // since we just launched activity above, we don't need this one anymore
			break;
		case R.id.settings_menu_item:			
			intent = new Intent(this, SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);
			break;
		// The toolbar up arrow returns to the exhibitor's info screen, passing the same uid back
		// in the intent.
		case android.R.id.home:
			intent = new Intent(this, ExhibitorInfoActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			String uid = getIntent().getStringExtra("uid");						
			intent.putExtra("uid", uid);									
			startActivity(intent);
			
			finish();
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);        
        MenuItem settings = menu.findItem(R.id.settings_menu_item);
        settings.setVisible(true);

		MenuItem home =  menu.findItem(R.id.home_menu_item);
		home.setVisible(true);
		return true;	
	}
		
	@Override
	protected void onStart() {
		AnalyticsHelper.sendScreen(getTracker(), getString(R.string.press_release_info_screen));
		super.onStart();
	}	
	
	public final class PressReleaseAdapter extends CursorAdapter {

		public PressReleaseAdapter(Context context, Cursor c) {
			// With flags 0 the adapter neither requeries nor registers a content observer, so the
			// list shows the rows as they were when loaded.
			super(context, c, 0);			
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);			
			final View v = inflater.inflate(R.layout.press_release_list_item, parent, false);
			return v;
		}

		@Override
		public final void bindView(View v, Context context, Cursor cursor) {
			
	        final TextView titleTextView = ((TextView) v.findViewById(R.id.press_release_title));
	        // Only the title column is shown; the url is read at tap time from the activity
	        // cursor.
	        titleTextView.setText(cursor.getString(cursor.getColumnIndex("title")));					
		} // end bindview					

	} // end adapter ***************************************************************************************************************************************	

	/**
	 * Async task which downloads pdf files from server
	 */
	final class PdfDownloadTask extends BackgroundTask {
		private Context context;
		private PowerManager.WakeLock wakeLock;

		/**
		 * Remote url, saved when the download starts so onPostExecute can set the intent data and
		 * onCancelled can rebuild the file path.
		 */
		private String url;

		public PdfDownloadTask(Context context) {
			this.context = context;
		}

		/**
		 * Returns one of four results. A success gives the absolute saved path, and a non-200
		 * reply gives text starting with "Server returned HTTP". Any exception or failed file
		 * creation gives text starting with "Error:", and a cancel during the read loop gives
		 * null.
		 */
		private String downloadPdf(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			String path = "";
			try {
				url = sUrl[0];
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}

				// This is -1 when the server sends no length, which turns off percentage progress
				// below.
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();

				File pdfFile;

				// fp is the app folder; it is created only if the first createNewFile fails.
				File fp = new File(Environment.getExternalStorageDirectory(),
						File.separator + context.getString(R.string.app_name));
				String pdfFilePath = File.separator
						+ context.getString(R.string.app_name)
						+ File.separator
						+ sUrl[0].substring(
								sUrl[0].lastIndexOf('/') + 1,
								sUrl[0].length());

				pdfFile = new File(Environment.getExternalStorageDirectory(),
						pdfFilePath);
				Log.d("MapsListFragment", "::pdfFilePath:" + pdfFilePath);
				// An existing file is kept here; the FileOutputStream below truncates it before
				// writing.
				if (!pdfFile.exists()) {
					try {
						pdfFile.createNewFile();
					} catch (IOException ex) {
						// the app folder may not exist yet, create it and retry
						fp.mkdirs();
						try{
							pdfFile.createNewFile();
						}catch (Exception c){
							return "Error:"+c.toString();
						}
					}

				}
				// Write in SDcard.
				output = new FileOutputStream(pdfFile);
				// Set name
				path = pdfFile.getAbsolutePath();

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (cancelled.get()) {
						input.close();
						return null;
					}
					// total is a long so total * 100 cannot overflow; for example, 50000 of 200000
					// bytes gives 25.
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress(new Integer[] { (int) (total * 100 / fileLength) });
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				return "Error:" + e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return path;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Parse Task Vars
			String[] sUrl = (String[]) params;

			// params is the String array given to executeOnExecutor, so sUrl[0] is the remote url.
			return downloadPdf(sUrl);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();

			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			// Held for the whole download and released in onPostExecute.
			wakeLock.acquire();
			progressDialog.show();
		}

		@Override
		protected final void onPostExecute(Object output) {
			// Parse Vars
			String result = (String) output;

			// Force Lock Release
			wakeLock.release();
			// Dismissing fires PdfDownloadDismissListener, which calls cancel on this task.
			progressDialog.dismiss();

			Intent i = null;
			// There are three outcomes. A result ending in pdf opens OpenPDFActivity, with the
			// path extra unless the result is error text. An error prefix shows a toast and stops.
			// Anything else, such as a file saved as report.PDF from a .PDF link, opens as a file
			// URL in OpenWebViewActivity.
			if (result.endsWith("pdf")) {
				// Load Intent
				i = new Intent(ViewPressReleaseActivity.this,
						OpenPDFActivity.class);
				i.setDataAndType(Uri.parse(url), "application/pdf");

				// Error text that happens to end in pdf still opens the PDF activity, with only
				// the remote url and no local path.
				if (result.contains("Error:")) {
					Toast.makeText(context, "Download error: " + result,
							Toast.LENGTH_LONG).show();
				} else {
					i.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", result);

					Toast.makeText(context, "File downloaded",
							Toast.LENGTH_SHORT).show();
				}
			} else if (result.startsWith("Error:") || result.startsWith("Server returned HTTP")) {
				Toast.makeText(context, "Download error: " + result,
						Toast.LENGTH_LONG).show();
				return;
			} else {	
				i = new Intent(ViewPressReleaseActivity.this, OpenWebViewActivity.class);				
				i.putExtra("URL", "file:///"+result);				

				i.putExtra("TITLE", "");
				
				i.putExtra("address", "");
			}
			startActivity(i);
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			// Delete the pdf file
			String pdfFilePath = File.separator
					+ getString(R.string.app_name)
					+ File.separator
					+ url.substring(
							url.lastIndexOf('/') + 1, url.length());
			File file = new File(Environment.getExternalStorageDirectory(),
					pdfFilePath);
			if (file.exists()) {
				file.delete();
				Log.e("PDF file deleted","*****************");
			}
		}

		@Override
		protected final void onProgressUpdate(Object[] values) {
			// PublishProgress Parse Task Vars
			Integer[] progress = (Integer[]) values;

			// if we get here, length is known, now set indeterminate to false
			// parsing the vars
			super.onProgressUpdate(progress);
			// Progress arrives only when the content length is known, so the bar switches here
			// from indeterminate to a 0 to 100 percent scale.
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(progress[0]);
		}

	} // end asynctask*****************/
	
}
