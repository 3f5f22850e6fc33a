/*
 * Builds the unlock screen in code: a vertical layout with 16 dp padding holding the donate
 * message, rendered from HTML, and a button that opens the payment address held in the string
 * resources.
 */
package tk.beldavio.ical;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tk.beldavio.android.deprecatedutils.util.IntentUtils;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Unlock screen of the GENERIC builds: the unlock is bought, so it explains that and links to the
 * purchase page. No code is made or accepted here.
 */
public class LicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.dialog_donate_title);

        // 16 dp converted to pixels, so at a density of 2.0 this gives 32 px, truncated to an int.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText(HtmlConverter.fromHtml(getString(R.string.dialog_donate_message)));
        layout.addView(message);

        Button buy = new Button(this);
        buy.setText(R.string.dialog_donate_premium);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from resources when the button is clicked, not when the
                // screen is built.
                IntentUtils.openUri(LicenseActivity.this, getString(R.string.license_payment_url));
            }
        });
        layout.addView(buy);

        setContentView(layout);
    }
}
