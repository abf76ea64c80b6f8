/*
 * Lists the titled links stored under one identifier and opens the one the user taps. Nested
 * ".json" entries reopen this screen, PDFs and images are downloaded to external storage and shown
 * from there, and other links open in a web view. onResume reloads the parallel titles and urls
 * lists, opens a lone entry directly and starts a Timer. Its BannerRotationTask posts
 * BannerRefreshRunnable to the banner view so sponsors rotate on the UI thread, and onPause
 * cancels that timer. The inner DownloadTask reads urls and selectedIndex when it finishes, and it
 * and getDownloadedFilePath build the same local path from the URL's last segment.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.adapter.AdditionalItemAdapter;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DashboardAdditionalItemActivity extends BaseActivity {

	private ListView listView = null;
	/**
	 * Parallel to urls: entry i of each describes the same list row, so every index is used on
	 * both lists.
	 */
	private List<String> titles = new ArrayList<String>();
	private List<String> urls = new ArrayList<String>();
	private String identifier;
	/**
	 * Set from the "addresslist" extra; when true every tap opens the bundled address page instead
	 * of the row's target.
	 */
	private boolean addressList;
	/**
	 * Mirrors the "downloadPdfEnabled" key in the "Settings" preferences, which defaults to true
	 * and is toggled from the options menu.
	 */
	private boolean downloadPdfEnabled;
	/**
	 * Becomes true in onResume when any URL ends in "pdf" and is never set back; it controls
	 * whether the download menu item is shown.
	 */
	private boolean hasPdf;
	private static String TAG = "DashboardAdditional";
	ImageView adImageView = null;

    /**
     * Refresh step posted by BannerRotationTask; created in onResume only when a sponsor exists
     * and cleared in onPause.
     */
    Runnable bannerRunnable = null;
	/**
	 * Non-null only while banners are rotating, so onResume never schedules a second timer on top
	 * of a running one.
	 */
	private Timer rotationTimer;

    /**
     * Row being opened; DownloadTask reads it after the download, so it must be set before the
     * task starts.
     */
    int selectedIndex = 0;
	SharedPreferences appSettings;
	ProgressDialog progressDialog;
	SharedPreferences preferences;
	

	/**
	 * Shows the current sponsor's image, or hides the banner when no sponsor is set, so an empty
	 * rotation leaves no blank space.
	 */
	final void updateBanner(){
		if (sponsor != null){
			adImageView.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(sponsor.imageUrl, adImageView);
		}else{
			adImageView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public final int getLayoutResId(){
		return R.layout.dashboard_additional_list_view;
	}
	
	/**
	 * Returns the local copy's path only when the file exists and is non-empty, otherwise "". For
	 * example a URL ending "/docs/guide.pdf" maps to <external storage>/<app_name>/guide.pdf. A
	 * zero-length leftover counts as not downloaded and is fetched again.
	 */
	public final String getDownloadedFilePath() {
		String filename = urls.get(selectedIndex).substring(urls.get(selectedIndex).lastIndexOf('/') + 1, urls.get(selectedIndex).length());
		File sdCard = Environment.getExternalStorageDirectory();
		String pdfFilePath = File.separatorChar+getString(R.string.app_name)+File.separatorChar+filename;
		File file = new File(sdCard, pdfFilePath);
		return ((file.exists() && file.length() > 0) ? file.getAbsolutePath() : "");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape fits the whole banner inside the view and portrait stretches it to fill; any
		// other orientation keeps the current scale type.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		listView = (ListView) findViewById(R.id.additional_item_list_view);		
		identifier = getIntent().getStringExtra("IDENTIFIER");
		// The flag is only ever set to true here, so a missing extra leaves the plain list
		// behaviour.
		if (getIntent().getBooleanExtra("addresslist", false)){
			addressList = true;
		}
		preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		downloadPdfEnabled = preferences.getBoolean("downloadPdfEnabled", true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, final int index, long id) {

				// Address lists send the row's URL as the "address" extra to a local page rather
				// than loading it as the page URL.
				if (addressList){
					final Intent intent = new Intent(DashboardAdditionalItemActivity.this, OpenWebViewActivity.class);
					intent.putExtra("URL", "file:///android_asset/address.html");
					intent.putExtra("TITLE", titles.get(index));
					intent.putExtra("address", urls.get(index));
					startActivity(intent);					
				}else{
					// A ".json" target is a nested list: this screen is reopened with the row
					// title as both heading and identifier, and the address-list flag set.
					if (urls.get(index).endsWith(".json")) {
						// Nested content
						final Intent intent = new Intent(getApplicationContext(),DashboardAdditionalItemActivity.class);
						intent.putExtra("HOME_TITLE", titles.get(index));
						intent.putExtra("IDENTIFIER", titles.get(index));
						intent.putExtra("addresslist", true);
						startActivity(intent);
					} else if (urls.get(index).endsWith("pdf") || urls.get(index).endsWith("jpg") || urls.get(index).endsWith("png")) {

						selectedIndex = index;
						// An existing local copy is opened even when downloading is switched off.
						if (downloadPdfEnabled || !TextUtils.isEmpty(getDownloadedFilePath())){
							
							String downloadedFilePath = getDownloadedFilePath(); 
							if (TextUtils.isEmpty(downloadedFilePath)) {
	
								// The dialog is built before the task runs, since the task's
								// callbacks show, update and dismiss this field.
								progressDialog = new ProgressDialog(DashboardAdditionalItemActivity.this);
								progressDialog.setMessage("Downloading PDF..");
								progressDialog.setIndeterminate(true);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setCancelable(true);
								final DownloadTask downloadTask = new DownloadTask(DashboardAdditionalItemActivity.this);
								downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{urls.get(index)});
								Log.d(TAG, "::Download URL::"+urls.get(index));
								
								// Back-press cancel and dismissal both stop the download; the task
								// checks its cancelled flag between chunks.
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
									@Override
									public final void onCancel(DialogInterface dialog) {
										downloadTask.cancel();
									}
								});
								
								progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public final void onDismiss(DialogInterface dialog) {
										downloadTask.cancel();
									}
								});
								
							}else if (urls.get(index).endsWith("pdf")){
								final Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
								intent.setDataAndType(Uri.parse(urls.get(index)), "application/pdf");
								intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", downloadedFilePath);
								startActivity(intent);							
							}else if (urls.get(index).endsWith("png") || urls.get(index).endsWith("jpg") ){							
								final Intent intent = new Intent(DashboardAdditionalItemActivity.this, OpenWebViewActivity.class);
								intent.putExtra("URL", "file:///"+downloadedFilePath);
								intent.putExtra("TITLE", titles.get(index));
								intent.putExtra("address", urls.get(index));
								startActivity(intent);					
							}
						}else{
							// Downloading is off and no local copy exists, so the remote URL is
							// handed over with the PDF MIME type for any of the three file kinds.
							final Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
							Log.d(TAG, "Opening:"+urls.get(index));
							intent.setDataAndType(Uri.parse(urls.get(index)), "application/pdf");
							startActivity(intent);								
						}
						
					} else {
						
						// Other links need a connection; without one only a short notice is shown.
						if (AttendeeApp.isNetworkAvailable()) {
							
							final Intent intent = new Intent(DashboardAdditionalItemActivity.this, OpenWebViewActivity.class);
							intent.putExtra("URL", urls.get(index));
							intent.putExtra("TITLE", titles.get(index));
							startActivity(intent);
							
						} else {
							Toast.makeText(getApplicationContext(),	getString(R.string.no_connectivity_title), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		adImageView = (ImageView) findViewById(R.id.ad_imageview);
		
		appSettings = AttendeeApp.getAppContext()
				.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		getSupportActionBar().setTitle(getIntent().getStringExtra("HOME_TITLE"));
		getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Only landscape is adjusted here; portrait keeps the layout's default scale type.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		
		AnalyticsHelper.sendScreen(getTracker(),
				(getIntent().getStringExtra("HOME_TITLE") + " Screen"));
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing when the activity is destroyed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent;

		switch (item.getItemId()) {
		case R.id.settings_menu_item:
			intent = new Intent(this, SettingsActivity.class);
			// NEW_TASK with CLEAR_TOP reuses an existing settings screen and drops the activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;

		case R.id.home_menu_item:
			intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Home also closes this screen, so going back does not return to the list.
			finish();

			break;

		case R.id.download_pdf_menu_item:
			SharedPreferences preferences = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// The new state is the reverse of the item's current check mark; commit writes it at
			// once, so later screens read the same choice.
			if (item.isChecked() == false){
				downloadPdfEnabled = true;
				item.setChecked(downloadPdfEnabled);
				editor.putBoolean("downloadPdfEnabled", downloadPdfEnabled);
			}else{
				downloadPdfEnabled = false;
				item.setChecked(downloadPdfEnabled);
				editor.putBoolean("downloadPdfEnabled", downloadPdfEnabled);
			}
			editor.commit();
			
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Clearing the runnable and cancelling the timer stops banner rotation while the screen is
		// hidden; onResume builds both again.
		bannerRunnable = null;
		
		if ( rotationTimer != null ){
			rotationTimer.cancel();
			rotationTimer = null;
		}
	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared menu whose items onPrepareOptionsMenu shows.
		getMenuInflater().inflate(R.menu.csattendee_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The download toggle is shown only when the list holds a PDF, and its check mark reflects
		// the stored preference.
		if (hasPdf){
			MenuItem pdfMenu = menu.findItem(R.id.download_pdf_menu_item);
			pdfMenu.setVisible(true);
			pdfMenu.setChecked(downloadPdfEnabled);
		}
		
		// Settings appear only for logged-in users; home is always offered.
		if (AttendeeApp.isLoggedIn()){
			menu.findItem(R.id.settings_menu_item).setVisible(true);
		}
		menu.findItem(R.id.home_menu_item).setVisible(true);

		return true;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lists are reloaded on every resume, so changes to the stored items show when the
		// user comes back.
		titles = AdditionalItemManager.getInstance().getNames(identifier);
		urls = AdditionalItemManager.getInstance().getTargets(identifier);
		
		for (String m : urls){
			if (m.endsWith("pdf")){
				hasPdf = true;
				break;
			}
		}
				
		// In case of only 1 item, open it directly
		if (titles.size() == 1) {
			// A lone non-PDF entry opens in the web view only when online; in both cases this
			// screen finishes so back skips it.
			if (!urls.get(0).endsWith("pdf")) {				
				if (AttendeeApp.isNetworkAvailable()) {				
					final Intent intent = new Intent(DashboardAdditionalItemActivity.this, OpenWebViewActivity.class);
					intent.putExtra("URL", urls.get(0));
					intent.putExtra("TITLE", titles.get(0));
					startActivity(intent);
					finish();					
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_connectivity_title), Toast.LENGTH_SHORT).show();
					finish();					
				}
			}else {
				// A lone PDF is opened by its remote URL without a download.
				final Intent intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
				intent.setDataAndType(Uri.parse(urls.get(0)), "application/pdf");
				startActivity(intent);
				finish();
				
			}
		}
		
		// Sponsoring
		sponsor = SponsorManager.getInstance().nextSponsor();
		if (sponsor != null) {
			
			bannerRunnable = new BannerRefreshRunnable(this);
			
			final BannerRotationTask rotationTask = new BannerRotationTask(this);
			// Rotation is needed only for two or more sponsors; with exactly one the banner is
			// drawn once and never changes.
			if (SponsorManager.getInstance().getSponsorCount() > 1){ //Check if we have to rotate multiple banners
				if (rotationTimer ==  null){
					rotationTimer = new Timer();
					// Delay 0 makes the first tick fire at once, then every
					// banner_rotation_duration milliseconds.
					rotationTimer.schedule(rotationTask, 0, getResources().getInteger(R.integer.banner_rotation_duration));
					updateBanner();					
				}
			}else{ //No rotation needed. Single banner
				updateBanner();					
			}

		}else{
			adImageView.setVisibility(View.GONE);			
		}

		// The adapter gets the freshly loaded lists, so rows match the current titles and urls.
		listView.setAdapter(new AdditionalItemAdapter(getApplicationContext(), titles, urls));
		listView.setSelector(getResources().getDrawable(R.drawable.actionbar_item_background));

		final TextView emptyLabel = (TextView) findViewById(R.id.no_infos_label);
		// An empty list shows the "no infos" label instead of rows.
		if (titles.size() == 0) {
			emptyLabel.setVisibility(View.VISIBLE);
		} else {
			emptyLabel.setVisibility(View.GONE);
		}
	}

	@Override
	public void userClickAdBanner(View v) {
		if (sponsor != null) {			
			// Type code 0 means the target is a web address; any other code treats it as an
			// exhibitor uid.
			if (sponsor.getTypeCode() == 0) {				
				if (sponsor.target != null && sponsor.target.length() > 0) {
					// All whitespace is stripped before parsing, so a target like "a b" becomes
					// "ab".
					String url = sponsor.target.replaceAll("\\s+", "");
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					
				} else {
					
					new AlertDialogHelper(
							DashboardAdditionalItemActivity.this, 
							0, null,
							R.string.error_sponsor_title, R.string.error_sponsor_msg, null,
							R.string.ok_button, 0, 0, null, null);
				}
			} else {
				final String targetUid = sponsor.target;			
				// The exhibitor screen opens only when a record with that uid exists; otherwise
				// the same sponsor error dialog is shown.
				if (AttendeeContract.existsRecord(targetUid, "uid", AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorContract.PROJECTION)){
					final Intent intent = new Intent(this, ExhibitorInfoActivity.class );
					intent.putExtra("uid", targetUid);
					startActivity(intent);					
				}else{
					new AlertDialogHelper(
							DashboardAdditionalItemActivity.this, 
							0, null,
							R.string.error_sponsor_title, R.string.error_sponsor_msg, null,
							R.string.ok_button, 0, 0, null, null);
					
				}
			}
		}
	}
	
	
	/**
	 * Downloads one URL to external storage under the app's name, holding a partial wake lock
	 * while it runs. downloadFile returns the local path on success, a message starting "Server
	 * returned HTTP" or "Error:" on failure, or null when cancelled; onPostExecute sorts these by
	 * prefix.
	 */
	private final class DownloadTask extends BackgroundTask {
	    private PowerManager.WakeLock wakeLock;
	    private Context context;
	       
	    public DownloadTask(Context context) {
	        this.context = context;
	    }

	    private String downloadFile(String... sUrl) {
	        InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        try {
	            // Only the first URL of the arguments is fetched.
	            URL url = new URL(sUrl[0]);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.connect();

	            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
	            }

	            // this will be useful to display download percentage
	            int fileLength = connection.getContentLength();

	            // download the file
	            input = connection.getInputStream();

	            File sdCard = Environment.getExternalStorageDirectory();
	            File dir = new File (sdCard, File.separatorChar+context.getString(R.string.app_name));

	            // Same path as getDownloadedFilePath, so a finished download is found there on the
	            // next tap.
	            String pdfFilePath = File.separatorChar
	            		+ context.getString(R.string.app_name)+File.separatorChar
	            		+sUrl[0].substring(sUrl[0].lastIndexOf('/') + 1, sUrl[0].length());
	            File file = new File(sdCard, pdfFilePath);
	            Log.d(TAG, "::pdfFilePath:"+pdfFilePath);	            
	            // If creating the file throws, for example because the app folder is missing, the
	            // folders are made and creation is tried once more.
	            if (!file.exists()) {
	            	try {
						file.createNewFile();
					} catch (IOException e) {
						dir.mkdirs();
						try {
							file.createNewFile();
						} catch (Exception e2) {
							return "Error:"+e2.toString();
						}
					}
	            }

	            output = new FileOutputStream(file);

	            // Copies in 4096-byte chunks and checks the cancelled flag before writing each
	            // one.
	            byte data[] = new byte[4096];
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	                // allow canceling with back button
	                if (cancelled.get()) {
	                	input.close();
	                	return null;
	                	
	                }
	                total += count;
	                // publishing the progress....
	                if (fileLength > 0) { // only if total length is known
	                    // Percent done, e.g. 2048 of 8192 bytes gives 2048*100/8192 = 25; total is
	                    // a long so the product cannot overflow int.
	                    publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
	                }
	                output.write(data, 0, count);
	            }

	            return file.getAbsolutePath();
	        } catch (Exception e) {
       	return "Error:"+e.toString(); } 
	        finally {
	            // Streams and connection are released on every exit path, including errors and
	            // cancellation.
	            try {
	                if (output != null) { output.close(); }
	                if (input != null) { input.close(); }
	            } catch (IOException ignored) { }

	            if (connection != null) { connection.disconnect(); }
	            
	        }
	    }

	    @Override
	    protected final Object doInBackground(Object[] params) {
	    	return downloadFile((String[]) params);
	    }

	    @Override
	    protected final void onPreExecute() {
	        super.onPreExecute();
	        // take CPU lock to prevent CPU from going off if the user
	        // presses the power button during download
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // Partial wake lock keeps the CPU running if the screen turns off; onPostExecute
	        // releases it.
	        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
	        wakeLock.acquire();
	        // Shows the dialog built in the click handler; it starts indeterminate until the first
	        // progress update.
	        progressDialog.show();
	    }
	    

	    @Override
	    protected final void onPostExecute(Object result) {
	    	String filepath = (String) result;
	    	Intent intent = null;
	        wakeLock.release();
	        progressDialog.dismiss();
	        // The row's URL, not the result, picks the viewer: PDFs always open the viewer, with
	        // the local path only on success. On failure the partial file is deleted and the
	        // viewer gets just the remote URI.
	        if (urls.get(selectedIndex).endsWith("pdf")){
		        intent = new Intent(getApplicationContext(), OpenPDFActivity.class);
		        intent.setDataAndType(Uri.parse(urls.get(selectedIndex)), "application/pdf");	
	        
			    if (filepath.contains("Error:") || filepath.startsWith("Server returned HTTP")) {
		            deleteDownloadedFile();
		            Toast.makeText(context, "Download error: "+filepath, Toast.LENGTH_LONG).show();
		        }else{
		        	intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", filepath);
		            Toast.makeText(context,	"File downloaded", Toast.LENGTH_SHORT).show();
		        }
        
	        }else if (filepath.startsWith("Server returned HTTP") || filepath.startsWith("Error:")){
	            deleteDownloadedFile();
	            Toast.makeText(context, "Download error: "+filepath, Toast.LENGTH_LONG).show();
	            return;
	        }else{
				// Any other entry whose URL does not end in "pdf" is treated as a downloaded image
				// and shown from its local file.
				intent = new Intent(DashboardAdditionalItemActivity.this, OpenWebViewActivity.class);
				intent.putExtra("URL", "file:///"+filepath);
				intent.putExtra("TITLE", "");
				intent.putExtra("address", "");		        	
	        }
	        
	        startActivity(intent);
	        
	    }

	    @Override
	    protected final void deleteDownloadedFile() {
	    	super.deleteDownloadedFile();
	           
			// Rebuilds the same local path from the selected URL as the download used.
			String filename = urls.get(selectedIndex).substring(urls.get(selectedIndex).lastIndexOf('/') + 1, urls.get(selectedIndex).length());
			File sdCard = Environment.getExternalStorageDirectory();
			String pdfFilePath = File.separatorChar+getString(R.string.app_name)+File.separatorChar+filename;
			File file = new File(sdCard, pdfFilePath);
			if (file.exists()){
				file.delete();
				Log.e("PDF file deleted", "*****************");
			}     
	    }
	    
	    @Override
	    protected final void onProgressUpdate(Object[] values) {
	        Integer[] progress = (Integer[]) values;
	        super.onProgressUpdate(progress);
	        
	        // The first update switches the dialog to a 0 to 100 bar set to the published
	        // percentage.
	        progressDialog.setIndeterminate(false);
	        progressDialog.setMax(100);
	        progressDialog.setProgress(progress[0]);	        
	    }

	}
	

}
