/*
 * Builds an about screen once onCreate sets the layout. It shows the app version and device
 * details, an HTML link text, a logo chosen by the subclass, a web link and a PDF link. The web
 * link hands its URL to an activity in a separate app package through an explicit component. The
 * PDF link asks any installed viewer to open a remote PDF.
 */
package ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import preferenceui.Ids;
import preferenceui.Layouts;
import preferenceui.Strings;

public abstract class AboutActivity extends ToolbarActivity {

    private void setupPdfLink() {
        final TextView pdfLink = findViewById(Ids.pdfLink);
        pdfLink.setVisibility(View.VISIBLE);
        pdfLink.setText(Html.fromHtml(getString(Strings.pdfLinkText), Html.FROM_HTML_MODE_LEGACY));
        pdfLink.setOnClickListener(this::onPdfLinkClicked);
    }

    private void openWebApp(String urlToOpen) {
        String url = (!urlToOpen.startsWith("http") && !urlToOpen.startsWith("https")) ? "http://" + urlToOpen : urlToOpen;

        Intent intent = new Intent();
        // Explicit target in another package; the URL travels in the "message" extra.
        intent.setComponent(new ComponentName("com.welviro.slnkappurl","com.welviro.slnkappurl.WebAppDisplay"));
        intent.putExtra("hideSoftKeys", true);
        intent.putExtra("message", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is added
        // above.
        getApplication().startActivity(intent);
    }

    private void openPdf() {
        String url = getString(Strings.pdfUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");

        // With no app able to show PDFs, the exception is swallowed and the tap does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Pdf Viewer not found;
        }
    }

    private void populateAboutInfo() {
        // Stays empty if the package lookup fails, so the label then shows no version.
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The label is joined before formatting, giving for example "Version : 1.2 " with a
        // trailing space.
        setInfoText(Ids.versionInfo, String.format(getString(Strings.versionLabel) + " : %s ", version));
        setInfoText(Ids.manufacturerInfo, String.format(getString(Strings.manufacturerLabel) + " : %s ", Build.MANUFACTURER));
        setInfoText(Ids.modelInfo, String.format(getString(Strings.modelLabel) + " : %s ", Build.MODEL));
        setInfoText(Ids.osVersionInfo, String.format(getString(Strings.osVersionLabel) + " : %s ", Build.VERSION.RELEASE));

        // Set link text
        final TextView urlTextView = findViewById(Ids.linkText);
        urlTextView.setText(Html.fromHtml(getResources().getString(Strings.linkHtml),
                Html.FROM_HTML_MODE_LEGACY));
        // Needed for the anchors in the HTML text to respond to taps.
        urlTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Select logo
        final ImageView companyLogo = findViewById(Ids.logo);
        companyLogo.setImageResource(getLogoResource());

        // Set web link
        final TextView webLink = findViewById(Ids.webLink);
        webLink.setText(Html.fromHtml(getResources().getString(Strings.webLinkText), Html.FROM_HTML_MODE_LEGACY));
        webLink.setOnClickListener(this::onWebLinkClicked);
    }

    /**
     * Drawable resource id shown in the logo view.
     */
    protected abstract int getLogoResource();

    private void setInfoText(int textViewId, String text) {
        final TextView textView = findViewById(textViewId);
        textView.setText(text);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ToolbarActivity's setContentView also sets up the toolbar, and the views looked up below
        // must be in this layout.
        setContentView(Layouts.about);

        populateAboutInfo();
        setupPdfLink();
    }

    private void onPdfLinkClicked(final View v) {
        openPdf();
    }

    private void onWebLinkClicked(final View v) {
        openWebApp(getResources().getString(Strings.webUrl));
    }

    @Override
    protected boolean showsHomeButton() {
        // Enables the up arrow, whose tap calls onBackPressed.
        return true;
    }
}
