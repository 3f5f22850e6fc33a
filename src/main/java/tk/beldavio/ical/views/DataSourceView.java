/*
 * Displays a description of an import or export source: an icon with a type headline, then
 * indented lines for its location and credentials, or for the file name, recipient and subject of
 * an e-mail source. The static builders build this text so that other TextViews can use it too;
 * the view itself just sets it on its info field. A click on the edit button is passed on as a
 * click on the whole view.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tools.ExtraLineHeightSpan;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class DataSourceView extends LinearLayout implements View.OnClickListener {
    private TextView infoView;
    private View editButton;
    private OnClickListener clickListener;

    public DataSourceView(Context context) {
        super(context);
        initView();
    }

    public DataSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DataSourceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public static SpannableStringBuilder buildSourceText(TextView infoView, CredentialInputAdapter source) {
        return buildSourceTextIndented(infoView, source, 0);
    }

    /**
     * The text is sized from the target TextView's line height. Example: a line height of 40 px
     * gives a 36 px icon and passes 6 to the extra spacing span on the second character.
     */
    public static SpannableStringBuilder buildSourceTextIndented(TextView infoView, CredentialInputAdapter source, int indent) {
        int drawableRes = source.getType().getDrawableRes();
        Drawable crookImageDrawable = ContextCompat.getDrawable(infoView.getContext(), drawableRes);
        int imageSize = (int) (infoView.getLineHeight() * 0.9);
        crookImageDrawable.setBounds(0, 0, imageSize, imageSize);

        // The two leading spaces are placeholders: the first is replaced by the icon span and the
        // second carries the spacing span.
        SpannableString headLine = new SpannableString("  " + infoView.getResources().getString(source.getType().getTextRes()));

        SpannableStringBuilder ssb = new SpannableStringBuilder()
                .append(headLine);
        ssb.setSpan(new ExtraLineHeightSpan(infoView.getLineHeight() / 6), 1, 2, 0);
        ssb.setSpan(new ImageSpan(crookImageDrawable, ImageSpan.ALIGN_BASELINE), 0, 1, 0);

        // Remote sources show a URL and local ones a path, taken from the resource's string form.
        if (source.getType() != CredentialInputAdapter.TYPE.EMAIL) {
            ssb.append("\n\t");
            if (source.getType().isRemote())
                ssb.append(HtmlConverter.fromHtml(infoView.getResources().getString(R.string.view_datasource_url, source.getResource().toString())));
            else
                ssb.append(HtmlConverter.fromHtml(infoView.getResources().getString(R.string.view_datasource_path, source.getResource().toString())));


            String username = source.getUsername();
            if (!TextUtils.isEmpty(username)) {
                ssb.append("\n\t").append(HtmlConverter.fromHtml(infoView.getResources().getString(R.string.activity_import_dialog_username, username)));

                // The password line only appears when a username is set, and it shows a fixed mask
                // rather than the stored value.
                String password = "***";
                ssb.append("\n\t").append(HtmlConverter.fromHtml(infoView.getResources().getString(R.string.activity_import_dialog_password, password)));
            }
        } else {
            ssb.append("\n\t");
            ssb.append(HtmlConverter.fromHtml(infoView.getResources().getString(R.string.view_datasource_filename, source.getResource().getFileName())));


            // For e-mail sources the user and pass fields are shown as recipient and subject; each
            // line is left out when its value is empty.
            String recipient = source.getUser();
            String subject = source.getPass();

            if (!TextUtils.isEmpty(recipient)) {
                ssb.append("\n\t");
                ssb.append(HtmlConverter.fromHtml(infoView.getResources().getString(R.string.view_datasource_email_recipient, recipient)));
            }

            if (!TextUtils.isEmpty(subject)) {
                ssb.append("\n\t");
                ssb.append(HtmlConverter.fromHtml(infoView.getResources().getString(R.string.view_datasource_email_subject, subject)));
            }

        }

        // A zero-length span at the very end carries the indent; an indent of 0 adds nothing.
        if (indent > 0) {
            int pos = ssb.length();
            // add indentation behind the last line
            ssb.setSpan(new ExtraLineHeightSpan(indent), pos, pos, 0);
        }
        return ssb;
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_datasource, this);

        infoView = (TextView) findViewById(R.id.view_datasource_info);
        editButton = findViewById(R.id.view_datasource_edit);
        editButton.setOnClickListener(this);
    }

    public void setCredentialInputAdapter(CredentialInputAdapter source) {
        infoView.setText(buildSourceText(infoView, source));
    }

    /**
     * Only stores the listener and does not pass it to the superclass, so taps elsewhere on the
     * view do nothing; only the edit button reports a click, with this view as the source.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }
}
