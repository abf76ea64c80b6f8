/*
 * Builds and shows a dialog with the attendee's name, registration token and a CODE_128 barcode of
 * that token. The bitmap is encoded from AttendeeApp.getToken() and sized to the display. The view
 * is built in onCreateView: the token is shown as text, and the barcode is drawn only if encoding
 * succeeds. onCreate removes the title before the dialog is created, and the close button is the
 * explicit way out.
 */
package com.dranovio.attendee;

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

import com.dranovio.csattendee.e685a.R;

import java.util.Hashtable;

public final class BarcodeDialogFragment extends android.support.v4.app.DialogFragment {
    static BarcodeDialogFragment newInstance() {
        return new BarcodeDialogFragment();
    }

    /**
     * Returns null when there is no token, so the ImageView stays empty. Otherwise the token is
     * encoded as CODE_128, with a CHARACTER_SET hint only when needed. Each BitMatrix cell is
     * copied into an ARGB_8888 bitmap: black where the cell is set and white where it is not.
     */
    private static Bitmap generateBarcodeBitmap() throws com.google.zxing.WriterException {
        Bitmap bitmap = null;
        Hashtable hints = null;
        String registrationId = AttendeeApp.getToken();
        if (registrationId != null) {
            // UTF-8 is only needed when a character lies outside Latin-1
            String encoding = null;
            for (int i = 0; i < registrationId.length(); i++) {
                if (registrationId.charAt(i) > '\u00ff') {
                    encoding = "UTF-8";
                    break;
                }
            }
            if (encoding != null) {
                hints = new Hashtable();
                hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, encoding);
            }
            com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
            Display defaultDisplay = ((WindowManager) AttendeeApp.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = defaultDisplay.getWidth();
            int size = defaultDisplay.getHeight();
            // Size comes from the shorter display side, so the barcode fits in either orientation.
            if (width < size) {
                size = width;
            }
            // The requested barcode is 7/8 of that side wide and 2/8 high; for a 1080x1920 display
            // that is 945x270.
            int barcodeWidth = (size * 7) / 8;
            int barcodeHeight = (size * 2) / 8;
            com.google.zxing.common.BitMatrix matrix = writer.encode(registrationId, com.google.zxing.BarcodeFormat.CODE_128, barcodeWidth, barcodeHeight, hints);
            // The bitmap takes the matrix's own dimensions rather than the requested ones, so the
            // pixel array always matches what was encoded.
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();
            int[] pixels = new int[(matrixWidth * matrixHeight)];
            for (int y = 0; y < matrixHeight; y++) {
                // Pixels are stored row by row, so cell (x, y) lands at index y * matrixWidth + x,
                // which is the layout setPixels expects with stride matrixWidth.
                int offset = y * matrixWidth;
                for (int x = 0; x < matrixWidth; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        }
        return bitmap;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Bitmap bitmap;
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View inflate = layoutInflater.inflate(R.layout.expressbarcode_dialog, viewGroup, false);
        ((TextView) inflate.findViewById(R.id.textview_attendee_name)).setText(AttendeeApp.getAttendeeName());
        ((TextView) inflate.findViewById(R.id.textview_expreg_msg)).setText(Html.fromHtml("Your badge will be waiting at the<b> Express Registration </b> counter. Please bring photo ID<br /><br/>Scan this barcode to print your badge."));
        TextView textView = (TextView) inflate.findViewById(R.id.textview_expreg_regid);
        textView.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        textView.setText(AttendeeApp.getToken());
        // A WriterException is logged and leaves bitmap null. The dialog still opens, with the
        // token text but no barcode image.
        try {
            bitmap = generateBarcodeBitmap();
        } catch (com.google.zxing.WriterException e) {
            e.printStackTrace();
            bitmap = null;
        }
        ImageView imageView = (ImageView) inflate.findViewById(R.id.imgview_expreg_barcode);
        ImageView closeButton = (ImageView) inflate.findViewById(R.id.imgview_close);
        imageView.setImageBitmap(bitmap);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The dialog is made cancelable right before it is dismissed from its own close
                // button.
                BarcodeDialogFragment.this.setCancelable(true);
                BarcodeDialogFragment.this.dismiss();
            }
        });
        return inflate;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Theme 0 keeps the default dialog theme; only the title bar is removed. This has to
        // happen in onCreate so it is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, 0);
    }
}
