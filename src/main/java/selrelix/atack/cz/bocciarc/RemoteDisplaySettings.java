/*
 * Fetches a remote display's settings over HTTP, lets the user edit them, and posts them back.
 * onCreate reads the address, port and name from the launching intent, links the Wi-Fi mode
 * spinner to the SSID field, and starts ConfigDownloader against /config-get. The downloader
 * parses the reply on a background thread and passes it to setValues, which fills the form and
 * stores it in currentSettings. updateConfig checks the form and sends a JSONObject to /config-set
 * through ConfigUploader, which shows the outcome in a toast and closes the activity.
 */
package selrelix.atack.cz.bocciarc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * We have to start it with some parameters (address, port, name)
 *
 */
public class RemoteDisplaySettings extends AppCompatActivity {
    private String address;
    private int port;
    /**
     * Set by setValues, even when the download failed and the value is null; onCreate starts a
     * download only while this is null.
     */
    private JSONObject currentSettings;

    /**
     * Returns null on success, or a localized error message; the parsed settings are kept in
     * values for onPostExecute.
     */
    private class ConfigDownloader extends AsyncTask<Void, Void, String> {
        private URL jsonUrl;
        private String result;
        private JSONObject values;
        ProgressDialog progressDialog;

        public ConfigDownloader(URL url){
            jsonUrl = url;
        }

        /**
         * On a non-200 reply, or on any exception (a JSON parse error included), result holds the
         * download error text and values stays null.
         */
        protected String doInBackground(Void... voids) {
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) jsonUrl.openConnection();
                httpURLConnection.setConnectTimeout(5000);

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // readLine strips line ends, so each line gets "\n" back before the text is
                    // joined and parsed.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr + "\n");

                    streamReader.close();
                    values = new JSONObject(responseStrBuilder.toString());
                } else {
                    result = getResources().getString(R.string.remote_display_settings_err_dl);
                }

            } catch (Exception e){
                result = getResources().getString(R.string.remote_display_settings_err_dl);
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            //the return will be published to the onPostExecute method
            return result;
        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground; the dialog stays up until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(RemoteDisplaySettings.this, getResources().getString(R.string.remote_display_settings_dl_title), getResources().getString(R.string.remote_display_settings_dl_message));
        }

        @Override
        protected void onPostExecute(String result){
            progressDialog.dismiss();
            if (result != null)
                Toast.makeText(RemoteDisplaySettings.this, result, Toast.LENGTH_LONG).show();
            // Called on failure as well; values is then null, so setValues throws inside its try
            // and the activity finishes.
            setValues(values);
        }
    }

    /**
     * Sends one JSONObject as the POST body and returns the localized success or error text for
     * the toast.
     */
    private class ConfigUploader extends AsyncTask<JSONObject, Void, String> {
        private URL jsonUrl;
        private String result;
        ProgressDialog progressDialog;

        public ConfigUploader(URL url){
            jsonUrl = url;
        }

        @Override
        protected String doInBackground(JSONObject... values) {
            HttpURLConnection httpURLConnection = null;
            OutputStreamWriter osw = null;
            try {
                httpURLConnection = (HttpURLConnection) jsonUrl.openConnection();
                httpURLConnection.setConnectTimeout(5000);
                // Output enables the request body; input is needed to read the reply.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.connect();
                osw = new OutputStreamWriter(httpURLConnection.getOutputStream());
                osw.write(values[0].toString());
                osw.flush();

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String inputStr;
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    // The reply body is read to its end and thrown away; only the status code
                    // matters.
                    while ((inputStr = streamReader.readLine()) != null)
                    {}

                    streamReader.close();
                }
                osw.flush();
                // A second getResponseCode call reuses the code already received: 200 picks the ok
                // text, any other code the error text.
                result = getResources().getString((httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) ?
                        R.string.remote_display_settings_result_ok : R.string.remote_display_settings_result_err);
            } catch (Exception e){
                result = getResources().getString(R.string.remote_display_settings_result_err);
                e.printStackTrace();
            } finally {
                // The writer is closed even after a failure; an IOException from close is
                // swallowed so the finally block cannot throw.
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException eio) {
                        // we are finally closing, raise no exception
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            //the return will be published to the onPostExecute method
            return result;
        }

        @Override
        protected void onPreExecute(){
            progressDialog = ProgressDialog.show(RemoteDisplaySettings.this,getResources().getString(R.string.remote_display_settings_process_title),getResources().getString(R.string.remote_display_settings_process_message));
        }

        @Override
        protected void onPostExecute(String result){
            progressDialog.dismiss();
            if (result != null)
                Toast.makeText(RemoteDisplaySettings.this, result, Toast.LENGTH_LONG).show();
            // The activity closes after every upload, whether it worked or not.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_display_settings);

        Intent intent = getIntent();
        address = intent.getStringExtra("address");
        // A missing port extra gives 0, which then goes into both URLs.
        port = intent.getIntExtra("port", 0);
        setTitle(getResources().getString(R.string.remote_display_settings_title, intent.getStringExtra("name")));

        Spinner wifiModeSpinner = findViewById(R.id.wifiModeSpinner);
        wifiModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is AP mode, matching setValues; clearing the SSID keeps it out of the
                // upload, since updateConfig sends BOSS_WLAN_SSID only when the field is
                // non-empty.
                if (i == 0) {
                    findViewById(R.id.wifiSSIDLabel).setVisibility(View.GONE);
                    findViewById(R.id.wifiSSID).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.wifiSSID)).setText("");
                }
                else {
                    findViewById(R.id.wifiSSIDLabel).setVisibility(View.VISIBLE);
                    findViewById(R.id.wifiSSID).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (currentSettings == null) {
            try {
                ConfigDownloader cd = new ConfigDownloader(new URL("http://" + address + ":" + port + "/config-get"));
                cd.execute();
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            }
        }
    }

    /**
     * Checks the fields in order and stops at the first failure: the password needs at least 8
     * characters, the court digits only, then at most 9 digits and a value of 0 to 999. For
     * example "1000" passes the digit check but 1000 > 999 gives the err_court_nr_big error. The
     * length test comes first, so "12345678901" fails before parseInt could overflow int; nine
     * digits, up to 999999999, always fit.
     */
    public void updateConfig(View unusedView) {
        try {
            EditText heslo = findViewById(R.id.wifiHeslo);
            EditText court = findViewById(R.id.cisloKurtu);

            if (heslo.getText().toString().length() < 8) {
                heslo.setError(getResources().getString(R.string.err_short_password));
            }
            else if (!court.getText().toString().matches("[0-9]+")) {
                court.setError(getResources().getString(R.string.err_court_nr_wrong));
            }
            else if ((court.getText().toString().length() > 9) || (Integer.parseInt(court.getText().toString()) < 0) || (Integer.parseInt(court.getText().toString()) > 999)) {
                court.setError(getResources().getString(R.string.err_court_nr_big));
            }
            else {
                ConfigUploader cp = new ConfigUploader(new URL("http://" + address + ":" + port + "/config-set"));
                JSONObject values = new JSONObject();
                // The court number is sent as a string, not as a JSON number.
                values.put("BOSS_WLAN_PSK", ((EditText) findViewById(R.id.wifiHeslo)).getText().toString());
                values.put("BOSS_COURT", ((EditText) findViewById(R.id.cisloKurtu)).getText().toString());
                if (!((EditText) findViewById(R.id.wifiSSID)).getText().toString().equals("")) {
                    values.put("BOSS_WLAN_SSID", ((EditText) findViewById(R.id.wifiSSID)).getText().toString());
                }
                cp.execute(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setValues(JSONObject values) {

        currentSettings = values;

        // BOSS_WLAN_PSK and BOSS_COURT are required: getString throws when either is missing, and
        // the catch then closes the activity.
        try {
            ((EditText) findViewById(R.id.wifiHeslo)).setText(values.getString("BOSS_WLAN_PSK"));
            ((EditText) findViewById(R.id.cisloKurtu)).setText(values.getString("BOSS_COURT"));

            // The mode is optional; a value other than AP or CLIENT leaves the spinner and SSID
            // untouched.
            if (values.has("BOSS_WLAN_MODE")) {
                Spinner wifiModeSpinner = findViewById(R.id.wifiModeSpinner);
                switch (values.getString("BOSS_WLAN_MODE")) {
                    case "AP":
                        // Changing the selection also calls the spinner listener, which hides or
                        // shows the SSID field to match.
                        wifiModeSpinner.setSelection(0);
                        ((EditText) findViewById(R.id.wifiSSID)).setText("");
                        break;
                    case "CLIENT":
                        // CLIENT mode needs BOSS_WLAN_SSID; without it getString throws and the
                        // activity closes.
                        wifiModeSpinner.setSelection(1);
                        ((EditText) findViewById(R.id.wifiSSID)).setText(values.getString("BOSS_WLAN_SSID"));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, including a null values object after a failed download, ends the
            // activity.
            finish();
        }
    }
}
