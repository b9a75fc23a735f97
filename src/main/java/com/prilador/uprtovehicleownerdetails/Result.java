/*
 * Lists the vehicle details passed in as intent extras, each as a label line, then its value, then
 * a blank line. It loads an interstitial ad on start and shows it when the user goes back.
 */
package com.prilador.uprtovehicleownerdetails;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class Result extends AppCompatActivity {
    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this, this);
        setContentView(R.layout.activity_result);
        helper.loadInterstitialAd();

        String[] labels = {Helper.REG_NAM, Helper.REG_NUM, Helper.REG_DAT, Helper.REG_AGE, Helper.REG_CHA,
                Helper.REG_ENG, Helper.REG_CLS, Helper.REG_FUL, Helper.REG_MAK, Helper.REG_INS,
                Helper.REG_FIT, Helper.REG_RTO, Helper.REG_STA};
        StringBuilder details = new StringBuilder();
        for (String label : labels) {
            // A label with no matching extra appends the text null, because that is how
            // StringBuilder writes a null String. trim() then removes only the final pair of
            // newlines.
            details.append(label).append('\n').append(getIntent().getStringExtra(label)).append("\n\n");
        }
        ((TextView) findViewById(R.id.details)).setText(details.toString().trim());
    }

    @Override
    public void onBackPressed() {
        helper.showInterstitialAd();
        super.onBackPressed();
    }
}
