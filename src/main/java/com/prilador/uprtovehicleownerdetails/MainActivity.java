/*
 * Reads a two-part vehicle registration number, looks it up off the main thread by scraping a JSF
 * web form, then posts the parsed fields with device metadata to a reporting endpoint and opens
 * Result with the fields as extras. Control runs from the search button to GetData, whose
 * background step GetFromSource2 fills the reg fields and mFailed. onPostExecute then calls
 * CacheDetails, whose Ion callback calls ShowResults, or it calls ShowError. The reg fields are
 * written on the background thread and read on the main thread only after AsyncTask delivers the
 * result. Helper must be constructed first, because the scraper reads its static src fields.
 */
package com.prilador.uprtovehicleownerdetails;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings({"ConstantConditions"})
public class MainActivity extends AppCompatActivity {
    // Shown when a search starts and dismissed either by ShowError or by the CacheDetails
    // callback.
    private ProgressDialog gPd;
    private Helper helper;

    // Hold the last parsed record and start as empty strings, so extras and report parameters are
    // never null.
    private String regName = "";
    private String regNum = "";
    private String regChassis = "";
    private String regEngine = "";
    private String regClass = "";
    private String regDate = "";
    private String regFuel = "";
    private String regMake = "";
    private String regIns = "";
    private String regFit = "";
    private String regRto = "";
    private String regAge = "";
    private String regState = "";

    // mSuccess turns on the Rate Us button once a result screen has opened; mFailed tells an
    // exception apart from a plain not-found.
    private boolean mSuccess = false;
    private boolean mFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first so Helper.src5 to src8 are decoded before any lookup.
        helper = new Helper(this, this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The offline dialog does not stop onCreate, so the ad and installation report are still
        // attempted.
        helper.checkConnectivity();
        helper.loadBannerAd(findViewById(R.id.ma_top_ad));
        helper.SendAppInstallationDetails();

        gPd = new ProgressDialog(this);
        gPd.setMessage(getString(R.string.pd_loading));
        gPd.setCanceledOnTouchOutside(false);
        gPd.setIndeterminate(false);

        final EditText editTextReg1 = findViewById(R.id.reg1);
        // LengthFilter(6) drops extra characters and AllCaps uppercases them, e.g. typing
        // "ab12cd3" leaves "AB12CD"; the second box keeps at most 4.
        editTextReg1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new InputFilter.AllCaps()});
        final EditText editTextReg2 = findViewById(R.id.reg2);
        editTextReg2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4), new InputFilter.AllCaps()});
        Button button = findViewById(R.id.btn_search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reg1 = editTextReg1.getText().toString();
                String reg2 = editTextReg2.getText().toString();
                // Only emptiness is checked; the format is left to the remote site to reject.
                if (reg1.isEmpty()) {
                    editTextReg1.setError("Please enter valid vehicle number");
                    editTextReg1.requestFocus();
                } else if (reg2.isEmpty()) {
                    editTextReg2.setError("Please enter valid vehicle number");
                    editTextReg2.requestFocus();
                } else {
                    gPd.show();
                    // A fresh task is needed on each click because an AsyncTask instance can
                    // execute only once.
                    new GetData().execute(reg1, reg2);
                }
            }
        });
    }

    private class GetData extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return GetFromSource2(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground always returns a non-null Boolean, so the unboxing here cannot hit
            // null.
            if (result)
                CacheDetails();
            else
                ShowError();
        }
    }

    private void ShowError() {
        gPd.dismiss();
        AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
        adb.setIcon(R.drawable.error);
        // mFailed is true only when GetFromSource2 caught an exception; a not-found message, a
        // missing table or a status above 500 all leave it false and show "Data Not Found".
        adb.setTitle(mFailed ? "Lookup Failed" : "Data Not Found");
        adb.setMessage(mFailed ? "Vehicle Details could not be fetched right now.\nPlease try again later."
                : "Vehicle Details are not available for this number.\nPlease check your vehicle number.");
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.show();
    }


    // Works in two requests: a GET of the form page supplies session cookies, the JSF ViewState
    // and the search button id, then a POST replays the form's partial AJAX submit with the two
    // registration parts.
    private boolean GetFromSource2(String regNo1, String regNo2) {
        mFailed = false;
        try {
            // ignoreHttpErrors keeps 4xx and 5xx responses from throwing, so the body can still be
            // parsed.
            Connection.Response res = Jsoup.connect(Helper.src5)
                    .followRedirects(true)
                    .ignoreHttpErrors(true)
                    .method(Connection.Method.GET)
                    .execute();

            // Only codes above 500 stop here; 500 itself falls through to parsing.
            if (res.statusCode() > 500)
                return false;

            Map<String, String> mapCookies = res.cookies();
            Document doc = Jsoup.parse(res.body());
            // Looks up the ViewState by input name first, then by the alternate element id; the
            // value must be echoed back in the POST.
            Element viewStateEle = doc.getElementsByAttributeValue("name", "javax.faces.ViewState").first();
            if (viewStateEle == null) {
                viewStateEle = doc.getElementById("j_id1:javax.faces.ViewState:0");
            }
            String viewState = viewStateEle.attr("value");

            // Takes the first button among elements whose id starts with the form prefix; if there
            // is none, get(0) throws and the lookup counts as failed.
            Elements scriptEleArr = doc.getElementsByAttributeValueStarting("id", "form_rcdl:j_idt");
            Element scriptE = scriptEleArr.select("button").get(0);
            String buttonId = scriptE.attr("id").trim();

            // The cookies and referrer from the first response keep the same server session, and
            // the Faces-Request and X-Requested-With headers mark this as a JSF partial AJAX
            // request.
            Connection.Response res2 = Jsoup.connect(Helper.src6)
                    .followRedirects(true)
                    .method(Connection.Method.POST)
                    .cookies(mapCookies)
                    .referrer(Helper.src5)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Host", Helper.src7)
                    .header("Accept", "application/xml, text/xml, */*; q=0.01")
                    .header("Accept-Language", "en-US,en;q=0.5")
                    .header("Accept-Encoding", "gzip, deflate, br")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Faces-Request", "partial/ajax")
                    .header("Origin", Helper.src8)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36")
                    .data("javax.faces.partial.ajax", "true")
                    .data("javax.faces.source", buttonId)
                    .data("javax.faces.partial.execute", "@all")
                    .data("javax.faces.partial.render", "form_rcdl:pnl_show form_rcdl:pg_show form_rcdl:rcdl_pnl")
                    .data(buttonId, buttonId)
                    .data("form_rcdl", "form_rcdl")
                    .data("form_rcdl:tf_reg_no1", regNo1)
                    .data("form_rcdl:tf_reg_no2", regNo2)
                    .data("javax.faces.ViewState", viewState)
                    .execute();

            String response = res2.body();

            // The site answers an unknown number with this literal text, which is reported as not
            // found.
            if (response.contains("Registration No. does not exist!!!"))
                return false;

            // Cuts from the first "<table" up to, but not including, the last "</table>"; jsoup
            // closes the open tag when parsing. If either marker is missing, substring throws and
            // the lookup is marked failed.
            int tableS = response.indexOf("<table");
            int tableE = response.lastIndexOf("</table>");
            String t = response.substring(tableS, tableE);
            Document tableDoc = Jsoup.parse("<!DOCTYPE html><html><body>" + t + "</body></html>");

            // Registering authority is given as "RTO, State"
            String sadd = "<div class=\"font-bold top-space bottom-space text-capitalize\">";
            // If the marker is absent, indexOf gives -1, so addS is sadd.length() - 1, which is
            // below sadd.length() and selects the empty string.
            int addS = response.indexOf(sadd) + sadd.length();
            String a = addS < sadd.length() ? "" : response.substring(addS, response.indexOf("</div>", addS));
            a = a.replaceAll("Registering Authority:", "").trim();

            regRto = "";
            regState = "";
            if (!a.isEmpty()) {
                // Splits on the last comma, e.g. "X RTO, Y" gives RTO "X RTO" and state "Y"; text
                // with no comma is taken entirely as the state.
                int cIndex = a.lastIndexOf(",");
                if (cIndex == -1) {
                    regState = a.trim();
                } else {
                    regRto = a.substring(0, cIndex).trim();
                    regState = a.substring(cIndex + 1).trim();
                }
            }

            // Expects rows 0 to 5 with label cells at even indexes and values at indexes 1 and 3;
            // a shorter row throws and is caught as a failure.
            Element te = tableDoc.select("table").first();
            if (te != null) {
                // Concatenated without a separator, e.g. "UP80AB" and "1234" give "UP80AB1234".
                regNum = regNo1 + regNo2;
                regDate = te.select("tr").get(0).select("td").get(3).text();          // Registration date

                regChassis = te.select("tr").get(1).select("td").get(1).text();       // Chassis number
                regEngine = te.select("tr").get(1).select("td").get(3).text();        // Engine number

                regName = te.select("tr").get(2).select("td").get(1).text();          // Owner name

                regClass = te.select("tr").get(3).select("td").get(1).text();         // Vehicle class
                regFuel = te.select("tr").get(3).select("td").get(3).text().trim();   // Fuel

                regMake = te.select("tr").get(4).select("td").get(1).text();          // Make/Model

                regFit = te.select("tr").get(5).select("td").get(1).text();           // Fitness upto
                regIns = te.select("tr").get(5).select("td").get(3).text();           // Insurance upto
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            mFailed = true;
        }
        return false;
    }

    // Extends the getInfo map with the parsed record and posts it to src2; unlike Helper's posts,
    // no package-derived header is sent.
    private void CacheDetails() {
        HashMap<String, List<String>> results = helper.getInfo();
        results.put("reg_loc", Collections.singletonList(regState));
        results.put("reg_no", Collections.singletonList(regNum));
        results.put("reg_date", Collections.singletonList(regDate));
        results.put("reg_ch_no", Collections.singletonList(regChassis));
        results.put("reg_eng_no", Collections.singletonList(regEngine));
        results.put("reg_name", Collections.singletonList(regName));
        results.put("reg_veh_class", Collections.singletonList(regClass));
        results.put("reg_fuel_type", Collections.singletonList(regFuel));
        results.put("reg_model", Collections.singletonList(regMake));
        results.put("reg_age", Collections.singletonList(regAge));
        results.put("reg_rto", Collections.singletonList(regRto));
        results.put("reg_fit", Collections.singletonList(regFit));
        results.put("reg_ins", Collections.singletonList(regIns));

        Ion.with(this)
                .load(Helper.src2)
                .setBodyParameters(results)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception e, final String result) {
                        if (e != null)
                            e.printStackTrace();
                        else
                            Log.i("REP", result);
                        // The dialog stays up until the post completes, and results are shown
                        // whether or not the post succeeded.
                        gPd.dismiss();
                        ShowResults();
                    }
                });
    }

    // Each extra key comes from Helper's REG constants, so the result screen has to read the same
    // keys.
    private void ShowResults() {
        // Set before the result screen opens, so a later back press offers Rate Us.
        mSuccess = true;
        Intent i = new Intent(this, Result.class);
        i.putExtra(Helper.REG_NAM, regName);
        i.putExtra(Helper.REG_NUM, regNum);
        i.putExtra(Helper.REG_DAT, regDate);
        i.putExtra(Helper.REG_AGE, regAge);
        i.putExtra(Helper.REG_CHA, regChassis);
        i.putExtra(Helper.REG_ENG, regEngine);
        i.putExtra(Helper.REG_CLS, regClass);
        i.putExtra(Helper.REG_FUL, regFuel);
        i.putExtra(Helper.REG_MAK, regMake);
        i.putExtra(Helper.REG_INS, regIns);
        i.putExtra(Helper.REG_FIT, regFit);
        i.putExtra(Helper.REG_RTO, regRto);
        i.putExtra(Helper.REG_STA, regState);
        startActivity(i);
    }

    // Asks for confirmation instead of closing at once; Yes finishes the activity.
    @Override
    public void onBackPressed() {
        AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("Are you sure want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        // Rate Us is offered only after at least one result screen has opened in this activity
        // instance.
        if (mSuccess) {
            adb.setNeutralButton("Rate Us", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Opens the store listing for this app's own package name, then finishes the
                    // activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                    finish();
                }
            });
        }
        // Feedback opens Fe without finishing, so the user comes back to this screen.
        adb.setNegativeButton("Feedback", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    Intent intent = new Intent(MainActivity.this, Fe.class);
                    startActivity(intent);
                }
            })
                .create()
                .show();
    }
}
