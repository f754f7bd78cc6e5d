package raldavik.de.cotrislauncher.deliverynote.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import raldavik.de.cotrislauncher.R;
import raldavik.de.cotrislauncher.util.StringFormatter;
import raldavik.de.cotrislauncher.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Converts one image file into a single-page A4 PDF named after the delivery id and saves it under
 * the public Documents folder. The result is null when the folder or file cannot be created.
 */
public class CreatePdfTask extends AsyncTask<String, Integer, File> {
    private static final String TAG = "CreatePdfTask";

    // Local home folder
    private static final String LOCAL_HOME_FOLDER = "/RALDAVIK";
    // Delivery notes PDF subfolder
    private static final String ABSOLUTE_PATH = "/Lieferscheine/PDF/";

    ProgressDialog progressDialog;
    Context mContext;
    File fileImage;
    int deliveryId;

    public CreatePdfTask(Context context, File fileImage, int deliveryId) {
        this.mContext = context;
        this.fileImage = fileImage;
        this.deliveryId = deliveryId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle(mContext.getString(R.string.delivery_note_pdf_converting));
        progressDialog.setMessage(mContext.getString(R.string.delivery_note_pdf_converting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // Max is 1 because exactly one image page is written and progress is published once.
        progressDialog.setMax(1);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected File doInBackground(String... strings) {
        // "Documents" folder on Android
        File docRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // "RALDAVIK" folder inside "Documents"
        String destPathString = StringFormatter.convertUTF8ToString(LOCAL_HOME_FOLDER + ABSOLUTE_PATH);
        File raldavikPath = new File(docRoot.getAbsolutePath() + destPathString);

        // Check existence
        if (!raldavikPath.exists()) {
            // Create the folder
            if (!raldavikPath.mkdirs()) {
                // A null result makes onPostExecute skip the saved-file toast.
                return null;
            }
        }

        // Create PDF file with name "delivery_note_<id>.pdf"
        final String pdfName = "delivery_note.pdf".replace(".pdf", "_" + deliveryId + ".pdf");
        // For example, deliveryId 42 gives "delivery_note_42.pdf".
        String pdfNameUTF8 = StringFormatter.convertUTF8ToString(pdfName);
        File pdfFile = new File(raldavikPath + "/" + pdfNameUTF8);

        //Step 1 Creating Document object
        Document document = new Document(PageSize.A4, 0, 0, 0, 0);

        // Step 2 Getting instance of PdfWriter class
        try {
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
        } catch (DocumentException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
        } catch (FileNotFoundException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            // Without an output stream nothing can be written, so the task ends with null and no
            // toast.
            return null;
        }
        // Step4 Opening document
        document.open();
        // Step5 Adding an Image to PDF document
        try {
            Image image = Image.getInstance(fileImage.getAbsolutePath());
            // Margins are zero, so this is the page width over the image width, as a percent. For
            // example, A4 is 595 pt wide, so a 1190 px wide image is scaled to 50.
            float scaler = ((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin() - 0) / image.getWidth()) * 100; // 0 means you have no indentation. If you have any, change it.
            image.scalePercent(scaler);
            image.setAlignment(Image.MIDDLE | Image.TEXTWRAP);
            // Centres the scaled image on the page both ways. The absolute position decides where
            // the image is drawn.
            image.setAbsolutePosition((document.getPageSize().getWidth() - image.getScaledWidth()) / 2, (document.getPageSize().getHeight() - image.getScaledHeight()) / 2);

            document.add(image);
            document.newPage();
            // No values are passed, so the bar does not advance. Only the dialog title changes.
            publishProgress();
        } catch (IOException | DocumentException e) {
            Util.writeLog(Util.LOG_TYPE.ERROR, TAG, e.getMessage());
            // The document has no page, so it is not closed; the partial file is removed and the
            // task ends with null and no toast.
            pdfFile.delete();
            return null;
        }
        // Step 6 Closing document
        document.close();

        // Only reached when the image page was written; the file is returned and reported as saved.
        return pdfFile;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        String text = "" + mContext.getString(R.string.delivery_note_to_pdf);
        progressDialog.setTitle(text);
    }

    @Override
    protected void onPostExecute(File pdfFile) {
        super.onPostExecute(pdfFile);
        progressDialog.dismiss();
        // No file was created
        if (pdfFile == null) {
            return;
        }
        String info = mContext.getString(R.string.delivery_note_pdf_saved);
        // The "%1" placeholder in the string resource is replaced with the full path.
        info = info.replace("%1", pdfFile.getAbsolutePath());
        Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
    }

}
