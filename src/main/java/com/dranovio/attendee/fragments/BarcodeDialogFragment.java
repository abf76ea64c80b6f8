/*
 * Shows an attendee's express-registration pass in a dialog with no title and a transparent
 * window. The dialog holds the attendee name, a fixed instruction message, the token as text in
 * the app's primary colour, and the same token drawn as a CODE_128 barcode sized from the screen.
 * A null token or an encoding failure leaves the image empty.
 */
package com.dranovio.attendee.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.csattendee.e685a.R;
import com.google.zxing.MultiFormatWriter;

import java.util.Hashtable;

public final class BarcodeDialogFragment extends android.support.v4.app.DialogFragment {
  /**
   * Takes no arguments, because every value shown is read from AttendeeApp when the view is
   * created.
   */
  public static BarcodeDialogFragment newInstance() {

    return new BarcodeDialogFragment();
  }

  /**
   * Returns null when the token is null. Otherwise it encodes the token and copies the BitMatrix
   * into an ARGB_8888 bitmap, one black or white pixel per matrix cell.
   */
  private static Bitmap createBarcodeBitmap() throws com.google.zxing.WriterException {
    Bitmap bitmap = null;
    Hashtable<com.google.zxing.EncodeHintType, Object> hints = null;
    String data = AttendeeApp.getToken();

    if (data != null) {
      String encoding = null;
      // The UTF-8 character-set hint is added only when some character is above 0xFF. Otherwise
      // hints stays null and the writer uses its default.
      for (int i = 0; i < data.length(); i++) {
        if (data.charAt(i) > 0xFF) {
          encoding = "UTF-8";
          break;
        }
      }
      if (encoding != null) {
        hints = new Hashtable<com.google.zxing.EncodeHintType, Object>();
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, encoding);
      }
      MultiFormatWriter writer = new MultiFormatWriter();
      WindowManager wm =
          (WindowManager) AttendeeApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();

      // Size the barcode from the shorter side of the screen
      int width = display.getWidth();
      int height = display.getHeight();
      // Example: a 1080x1920 display gives width 1080, so the requested barcode is 1080*7/8 = 945
      // by 1080*2/8 = 270 pixels, with integer division truncating.
      width = width < height ? width : height;
      int scaledWidth = width * 7 / 8;
      int scaledHeight = width * 2 / 8;
      com.google.zxing.common.BitMatrix result =
          writer.encode(data, com.google.zxing.BarcodeFormat.CODE_128, scaledWidth, scaledHeight, hints);

      int WHITE = Color.WHITE;
      int BLACK = Color.BLACK;
      // The pixel array uses the matrix's own size, not the requested one.
      int w = result.getWidth();
      int h = result.getHeight();
      int[] pixels = new int[w * h];
      for (int y = 0; y < h; y++) {
        // Row-major layout puts cell (x, y) at y*w + x, which matches the stride w passed to
        // setPixels.
        int offset = y * w;
        for (int x = 0; x < w; x++) {
          pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
        }
      }
      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    return bitmap;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A transparent window background lets only the inflated layout's own drawing show.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    View rootView =
        inflater.inflate(R.layout.expressbarcode_dialog, container, false);
    TextView tv = (TextView) rootView.findViewById(R.id.textview_attendee_name);
    tv.setText(AttendeeApp.getAttendeeName());

    tv = (TextView) rootView.findViewById(R.id.textview_expreg_msg);
    tv.setText(Html.fromHtml("Your badge will be waiting at the<b> Express Registration </b> counter. Please bring photo ID<br /><br/>Scan this barcode to print your badge."));

    tv = (TextView) rootView.findViewById(R.id.textview_expreg_regid);
    tv.setText(AttendeeApp.getToken());
    tv.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));

    Bitmap b = null;
    // An encoding failure is only logged, so b stays null and the image view is left empty.
    try {
      b = createBarcodeBitmap();
    } catch (com.google.zxing.WriterException e) {
      e.printStackTrace();
    }
    ImageView iv =
        (ImageView) rootView.findViewById(R.id.imgview_expreg_barcode);

    ImageView closeButton = (ImageView) rootView.findViewById(R.id.imgview_close);
    iv.setImageBitmap(b);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setCancelable(true);
        dismiss();
      }
    });
    return rootView;
  }
}
