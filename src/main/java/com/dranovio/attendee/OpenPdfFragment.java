/*
 * Shows a PDF inside a fragment, either from a cached copy on storage or after downloading it.
 * newInstance packs the URI, title and optional cache path into arguments that onCreate reads;
 * onCreateView opens the cache when it has pages and otherwise shows a progress dialog and starts
 * DownloadThread, whose handler builds the page view on the UI thread once the file is readable.
 * createPdfView and loadPdf share the pdf, pagesProvider and rootLayout fields. onDestroyView
 * dismisses the dialog, interrupts the download and closes the PDF, and onPause deletes the
 * downloaded file.
 */
package com.dranovio.attendee;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dranovio.attendee.pdfview.DownloadHelper;
import com.dranovio.attendee.pdfview.PDF;
import com.dranovio.attendee.pdfview.PDFPagesProvider;
import com.dranovio.attendee.pdfview.PagesView;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

/**
 * A simple {@link Fragment} subclass. Use the {@link OpenPdfFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public final class OpenPdfFragment extends Fragment {

    private ImageButton zoomUpButton;
    private ImageButton zoomDownButton;
    private LinearLayout zoomLayout;
    /**
     * Document currently open; createPdfView and onDestroyView close it before replacing it or
     * leaving.
     */
    private PDF pdf = null;
    PagesView pagesView = null;
    private Animation zoomAnimation;
    private PDFPagesProvider pagesProvider = null;
    /**
     * Set by loadPdf to the path part of the last URI it opened.
     */
    private String pdfPath = "/";
    /**
     * Set only when the cache cannot be used; whether it is still alive decides what a tap on the
     * pages view does.
     */
    DownloadThread downloadThread;
    ProgressDialog progressDialog;
    /**
     * Created in onCreateView and returned as the fragment's view before any content exists;
     * createPdfView adds the pages view and zoom row to it later.
     */
    RelativeLayout rootLayout;
    /**
     * Opens the document at uri after closing any open one, wires a new PDFPagesProvider into a
     * fresh PagesView, and lays the zoom row over it at the bottom center of rootLayout. Each call
     * adds new children to rootLayout, which must already exist.
     */
    private View createPdfView(Uri uri) {


        Log.e("Maps", "path---------:" + uri.toString());
        // create the pages view that displays the PDF
        pagesView = new PagesView(getActivity());

        if (pdf != null) {
            pdf.close();
        }
        pdf = loadPdf(uri);

        pagesProvider = new PDFPagesProvider(pdf);

        pagesView.setPagesProvider(pagesProvider);

        rootLayout.addView(pagesView);

        // rel_btn places the zoom row inside rootLayout; rel_btn1 sizes the row and each button
        // within it.
        RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams rel_btn1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomLayout = new LinearLayout(getActivity());
        zoomLayout.setOrientation(LinearLayout.HORIZONTAL);
        zoomLayout.setLayoutParams(rel_btn1);
        zoomDownButton = new ImageButton(getActivity());
        zoomDownButton.setImageDrawable(getResources().getDrawable(
                R.drawable.btn_zoom_down_normal));
        zoomDownButton.setBackgroundColor(Color.TRANSPARENT);
        zoomLayout.addView(zoomDownButton, rel_btn1);

        zoomUpButton = new ImageButton(getActivity());
        zoomUpButton.setImageDrawable(getResources().getDrawable(
                R.drawable.btn_zoom_up_normal));
        zoomUpButton.setBackgroundColor(Color.TRANSPARENT);
        zoomLayout.addView(zoomUpButton, rel_btn1);
        zoomAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom);
        rel_btn.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rel_btn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomDownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pagesView.zoomDown();
            }
        });
        zoomUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pagesView.zoomUp();
            }
        });


        rootLayout.addView(zoomLayout, rel_btn);

        pagesView.setFocusable(true);
        pagesView.setFocusableInTouchMode(true);

        // A tap reopens the progress dialog while the download thread is still running.
        pagesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show loading while the download is still running
                if (downloadThread != null && downloadThread.isAlive()) {
                    progressDialog.show();
                } else {
                    Animation anim = zoomAnimation;
                }

            }
        });
        return rootLayout;
    }

    /**
     * Without a cache path onCreateView always downloads.
     */
    public static OpenPdfFragment newInstance(Uri filePath, String toolbarTitle) {
        OpenPdfFragment fragment = new OpenPdfFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.dranovio.attendee.EXTRA_WEB_URI", filePath);
        args.putString("com.dranovio.attendee.EXTRA_CONTENT_TITLE", toolbarTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * cachePath is parsed as a URI in onCreateView; a plain path with no scheme is opened as a
     * file by loadPdf.
     */
    public static OpenPdfFragment newInstance(Uri filePath, String toolbarTitle, String cachePath) {
        OpenPdfFragment fragment = new OpenPdfFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.dranovio.attendee.EXTRA_WEB_URI", filePath);
        args.putString("com.dranovio.attendee.EXTRA_CONTENT_TITLE", toolbarTitle);
        args.putString("com.dranovio.attendee.EXTRA_PATH_IN_SD", cachePath);
        fragment.setArguments(args);
        return fragment;
    }

    public OpenPdfFragment() {
        // Required empty public constructor
    }

    /**
     * Picks how to open the document from the URI scheme: file opens pdfPath as a File, content
     * opens a read-only descriptor through the app's ContentResolver, and any other scheme, such
     * as http, throws RuntimeException.
     */
    private PDF loadPdf(Uri uri) {
        pdfPath = uri.getPath();
        Log.e("Maps", "path---------:" + pdfPath);


        // If anything here throws, as when the URI has no scheme and getScheme returns null, the
        // path is opened as a plain file; Uri.parse("/sdcard/a.pdf") takes that route.
        try {
            Log.d("CSATTENDEE DEBUG", uri.getScheme());
            uri.getScheme().equals("file");
        } catch (Exception e) {
            // no usable scheme, open the path as a plain file
            return new PDF(new File(pdfPath));
        }
        if (uri.getScheme().equals("file")) {
            return new PDF(new File(pdfPath));
        } else if (uri.getScheme().equals("content")) {
            ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();

            FileDescriptor fd;
            try {
                fd = resolver.openFileDescriptor(uri, "r").getFileDescriptor();
            } catch (FileNotFoundException e) {

                // A missing content URI surfaces as an unchecked exception; on the download path
                // handleMessage catches it and shows the error toast.
                throw new RuntimeException(e);
            }
            return new PDF(fd);
        } else {
            throw new RuntimeException("don't know how to get filename from " + uri);
        }

    }

    /**
     * The cache is used only when it yields at least one page; otherwise, or without a cache path,
     * the download starts and rootLayout is returned empty, to be filled later by DownloadThread's
     * handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //load the cached pdf document if it has pages
        rootLayout = new RelativeLayout(getActivity());
        if (!TextUtils.isEmpty(cachePath)) {
            Log.d("OpenPDFFragment", "loading cache : " + cachePath);
            // This PDF is closed and opened again by createPdfView, which closes pdf before
            // loading.
            pdf = loadPdf(Uri.parse(cachePath));
            pagesProvider = new PDFPagesProvider(pdf);
            if (pagesProvider.getPageCountExtra() > 0) {
                return createPdfView(Uri.parse(cachePath));
            }
        }

        //download the pdf
        //show progressDialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.pdf_downloading_text));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // Back cancels the dialog, which finishes the host activity; touches outside the dialog
        // are ignored.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });

        Log.e("Maps", "path---------:" + pdfUrl);
        downloadThread = new DownloadThread(pdfUrl);
        downloadThread.start();
        return rootLayout;

    }

    String pdfUrl;
    String cachePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure reading the arguments, such as missing arguments or URI, is only logged and
        // leaves pdfUrl null; cachePath is read only when its key exists.
        try {
            pdfUrl = ((Uri) getArguments().getParcelable("com.dranovio.attendee.EXTRA_WEB_URI")).toString();
            if (getArguments().containsKey("com.dranovio.attendee.EXTRA_PATH_IN_SD")) {
                cachePath = getArguments().getString("com.dranovio.attendee.EXTRA_PATH_IN_SD");
            }
        } catch (Exception e) {
            Log.e("OpenPDFFragment", "Parameter missing!!");

        }
    }

    @Override
    public void onDestroyView() {
        // Tears down in order: dialog, download thread, document. interrupt also marks the thread
        // cancelled so a late message does not build a view into the destroyed layout.
        super.onDestroyView();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        if (pdf != null) {
            pdf.close();
        }
    }

    /**
     * Downloads url on its own thread and hands the result back: an empty downloaded path shows an
     * error toast, a readable file sends a message to handler, and an unreadable one ends with no
     * further action.
     */
    private final class DownloadThread extends Thread {

        private String url;
        private String downloadedPath;
        DownloadHelper helper;
        /**
         * Set by interrupt and read by handleMessage on the UI thread.
         */
        boolean cancelled = false;

        public DownloadThread(String url) {
            this.url = url;
        }

        /**
         * Created with the thread object in onCreateView, so it runs on the UI thread. An exception
         * while building the view shows the download error toast.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Skips building once the fragment's download thread was interrupted or cancelled,
                // which happens in onDestroyView.
                if (!downloadThread.isInterrupted() && !cancelled) {
                    try {
                        createPdfView(Uri.parse(downloadedPath));
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        Toast toast = Toast.makeText(AttendeeApp.getAppContext(), AttendeeApp.getAppContext().getString(R.string.pdf_download_error_text), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                    }
                }
            }
        };

        @Override
        public void interrupt() {
            super.interrupt();
            cancelled = true;
        }

        @Override
        public void run() {
            helper = new DownloadHelper(url);
            // startDownload runs on this background thread; an empty result is treated as a failed
            // download.
            downloadedPath = helper.startDownload();

            // The error toast is posted only while the fragment is attached; when detached nothing
            // is shown.
            if (downloadedPath.equals("") && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(AttendeeApp.getAppContext(), getString(R.string.pdf_download_error_text), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                        progressDialog.dismiss();
                    }
                });
            } else {
                // Stored in the fragment's pdfFile so onPause can delete the downloaded copy.
                pdfFile = new File(downloadedPath);
                if (pdfFile.canRead()) {
                    progressDialog.dismiss();
                    handler.sendEmptyMessage(0);
                }
            }

        }
    }

    /**
     * Set only by the download thread, so a cached file opened from cachePath is never deleted by
     * onPause.
     */
    File pdfFile;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a BaseToolbarActivity whenever a non-empty title is passed.
        String toolbarTitle = getArguments().getString("com.dranovio.attendee.EXTRA_CONTENT_TITLE");
        Log.e("PDF", "************" + toolbarTitle);
        if (!TextUtils.isEmpty(toolbarTitle)) {
            ((BaseToolbarActivity) getActivity()).setToolbarTitle(toolbarTitle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        // Deletes the downloaded file when the fragment pauses and clears the reference so the
        // delete runs once.
        if (pdfFile != null) {
            pdfFile.delete();
            pdfFile = null;

        }
        super.onPause();
    }
}
