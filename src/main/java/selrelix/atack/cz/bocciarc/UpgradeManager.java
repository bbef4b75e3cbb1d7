/*
 * Downloads a display image from an HTTPS update service and checks it, keeps it in app-private
 * storage, and pushes it to a device over HTTP when that device reports an older version.
 * checkAndDownloadUpgrades runs PackageDownloader. It reads update.json, compares the listed
 * version with the one saved in the default SharedPreferences, downloads the file, checks its MD5
 * and records the version. checkRemoteDisplayVersion runs RemoteDisplayVersionChecker, which GETs
 * /version from the device. askUpgrade then compares that version with the saved one and, once the
 * user confirms, PackageUploader POSTs the file to /upgrade. The two paths share the file
 * "SelrelixDisplay.img" and the preference key "downloaded_image_version", so an upload is only
 * offered after a download has succeeded.
 */
package selrelix.atack.cz.bocciarc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UpgradeManager {
    /**
     * Default service root, used when the "api_url_base" preference is unset. "update.json" is
     * appended directly, so any override must end with a slash.
     */
    private static final String API_URL_BASE = "https://api.display-updates.example/";
    /**
     * Used with matches(), so the whole string must be three dot-separated digit runs. "1.2.10" is
     * accepted, while "1.2" and "v1.2.3" are rejected. A digit run too large for an int makes
     * parseInt throw.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)");
    /**
     * Used for dialogs, preferences, private files and resources by every inner task, so it must
     * be a context that can show dialogs.
     */
    private final Context context;

    public UpgradeManager(Context context) {
        this.context = context;
    }

    /**
     * Returns at once; the outcome is reported later as a toast from onPostExecute.
     */
    public void checkAndDownloadUpgrades() {
        new PackageDownloader().execute();
    }

    /**
     * Returns at once; a successful check may lead to the upgrade dialog and then an upload.
     */
    public void checkRemoteDisplayVersion(String host, int port) {
        new RemoteDisplayVersionChecker(host, port).execute();
    }

    /**
     * Offers an upgrade only when the saved downloaded version is strictly newer than the one the
     * device reported. With nothing saved, the saved version is 0.0.0, which is never newer, so no
     * dialog appears.
     */
    private void askUpgrade(final DeviceVersion runningVersion) {
        try {
            Version v = getSavedVersion();
            // Example: saved 1.3.0 against device 1.2.9 gives equal majors, then minor 3 > 2, so
            // the result is 1 and the dialog is shown.
            if (v.compareTo(runningVersion.getVersion()) > 0) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.update_title)
                        .setMessage(context.getResources().
                                getString(R.string.update_message, runningVersion.getVersion(), v))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Uploads to the same host and port that answered the version
                                // query.
                                uploadAppImage(runningVersion.getHost(), runningVersion.getPort());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a malformed URL is caught here; it is printed and no upload task starts.
     */
    private void uploadAppImage(String host, int port) {
        try {
            PackageUploader uploader = new PackageUploader(new URL("http://" + host + ":" + port + "/upgrade"));
            uploader.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the downloader's background thread. The cast means only https URLs work; any other
     * scheme fails with a ClassCastException, which the catch prints and rethrows so the caller
     * can clear the saved version.
     */
    private void downloadAppImageFile(String imageUrl) throws Exception {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(imageUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The file is opened only after a 200 reply, so a server error leaves the previous
                // image untouched. MODE_PRIVATE truncates the file, so a failure after this point
                // can leave a partial file.
                out = context.openFileOutput("SelrelixDisplay.img", Context.MODE_PRIVATE);
                in = urlConnection.getInputStream();
                int c;
                byte[] buf = new byte[1024];
                while ((c = in.read(buf)) > 0) {
                    out.write(buf, 0, c);
                }
            } else {
                throw new Exception("server error.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Streams the stored image through MD5 and returns the digest as lowercase hex. The stream is
     * closed even if reading fails.
     */
    private String md5OfImageFile() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = context.openFileInput("SelrelixDisplay.img");
        try {
            int c;
            byte[] buf = new byte[1024];
            while ((c = in.read(buf)) > 0) {
                digest.update(buf, 0, c);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two hex digits, high nibble first; the masks drop sign extension,
            // so byte -1 gives "ff". A 16-byte digest yields 32 characters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Checks the service for a newer image and downloads it. Every outcome is turned into a
     * message string that onPostExecute shows.
     */
    private class PackageDownloader extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        private String result;

        @Override
        protected String doInBackground(Void... params) {
            InputStream in = null;

            try {
                // A stored "api_url_base" preference replaces the default root.
                URL url = new URL(PreferenceManager.getDefaultSharedPreferences(context).getString("api_url_base", API_URL_BASE) + "update.json");
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(1000);
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int c;
                    byte[] buf = new byte[1024];
                    in = urlConnection.getInputStream();

                    while ((c = in.read(buf)) > 0) {
                        baos.write(buf, 0, c);
                    }
                    // The body is decoded with the platform default charset. A missing "version",
                    // "url" or "md5" key throws and ends in the generic error message.
                    JSONObject versionObj = new JSONObject(new String(baos.toByteArray()));
                    Version actualVersion = new Version(versionObj.getString("version"));
                    // Equal or older remote versions skip the download and report the currently
                    // saved version instead.
                    if (actualVersion.compareTo(getSavedVersion()) > 0) {
                        // The editor is created before the download so that both the success
                        // branch and the catch can change the preferences, and finally commits
                        // either result.
                        SharedPreferences.Editor versionSetter = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        try {
                            downloadAppImageFile(versionObj.getString("url"));
                            String expectedMd5 = versionObj.getString("md5");
                            // The comparison ignores case, so an uppercase digest in the JSON
                            // still matches the lowercase hex computed here. On a mismatch the
                            // file is deleted before throwing.
                            if (!expectedMd5.trim().equalsIgnoreCase(md5OfImageFile())) {
                                context.deleteFile("SelrelixDisplay.img");
                                throw new Exception("checksum mismatch.");
                            }
                            versionSetter.putString("downloaded_image_version", actualVersion.toString());
                            // The digest is kept alongside the version it belongs to.
                            versionSetter.putString("downloaded_image_md5", expectedMd5);
                            result = context.getResources().getString(R.string.update_dl_result_ok, actualVersion.toString());
                        } catch (Exception e) {
                            // Removing the key makes getSavedVersion fall back to 0.0.0, so
                            // askUpgrade offers nothing until a later download succeeds.
                            versionSetter.remove("downloaded_image_version");
                            // Wrapped and rethrown; the outer catch maps it to the generic error
                            // message, so details appear only in the stack trace.
                            throw new Exception("err: " + e.getMessage());
                        } finally {
                            // commit() writes synchronously, which is acceptable here because this
                            // code runs off the UI thread.
                            versionSetter.commit();
                        }
                    } else {
                        result = context.getResources().getString(R.string.update_dl_result_no_update, getSavedVersion());
                    }
                } else {
                    // A non-200 reply for update.json gets its own message, distinct from
                    // exceptions.
                    result = context.getResources().getString(R.string.update_dl_list_result_err2);
                }
            } catch (Exception e) {
                // Any exception, including JSON, parse, network and checksum failures, ends here.
                result = context.getResources().getString(R.string.update_dl_list_result_err1);
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; onPostExecute dismisses the dialog.
            progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.update_dl_title),
                    context.getResources().getString(R.string.update_dl_message));
        }

        @Override
        protected void onPostExecute(String msg) {
            progressDialog.dismiss();
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Three-part numeric version. Equality needs all three parts equal, and ordering compares
     * major, then minor, then build.
     */
    private class Version implements Comparable<Version> {
        private int major, minor, build;

        public Version(String versionStr) throws Exception {
            Matcher m = VERSION_PATTERN.matcher(versionStr);
            if (m.matches()) {
                major = Integer.parseInt(m.group(1));
                minor = Integer.parseInt(m.group(2));
                build = Integer.parseInt(m.group(3));
            } else {
                throw new Exception("Unknown version string " + versionStr);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Version version = (Version) o;

            return build == version.build && major == version.major && minor == version.minor;

        }

        @Override
        public int compareTo(Version version) {
            // Parts are compared as numbers, not text: 1.10.0 against 1.9.5 has equal majors and
            // minor 10 > 9, so it returns 1.
            if (this.equals(version)) return 0;
            if (this.major > version.major) return 1;
            if (this.major < version.major) return -1;
            if (this.minor > version.minor) return 1;
            if (this.minor < version.minor) return -1;
            if (this.build > version.build) return 1;
            // Reached only when major and minor are equal and build is not greater; equality was
            // already handled, so build must be smaller.
            return -1;
        }

        @Override
        public String toString() {
            // Produces the same x.y.z form the pattern accepts, so a version saved to preferences
            // parses back unchanged.
            return "" + major + "." + minor + "." + build;
        }
    }

    /**
     * Reads the last successfully downloaded version. A missing key or an unparsable value falls
     * back to 0.0.0, so in practice callers receive a version.
     */
    private Version getSavedVersion() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String versionString = preferences.getString("downloaded_image_version", null);
        try {
            return new Version(versionString);
        } catch (Exception ex) {
            return new Version("0.0.0");
        }
    }

    /**
     * Asks a device for its running version and hands it, with the address used, to askUpgrade.
     */
    private class RemoteDisplayVersionChecker extends AsyncTask<Void, Void, DeviceVersion> {
        ProgressDialog progressDialog;
        private String host;
        private int port;

        public RemoteDisplayVersionChecker(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        protected DeviceVersion doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            try {
                // The device is queried over plain HTTP with a 5-second connect timeout.
                URL url = new URL("http://" + host + ":" + port + "/version");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);

                String line;
                StringBuilder builder = new StringBuilder();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with newlines before being parsed as JSON.
                        builder.append(line + "\n");
                    }
                    reader.close();
                    JSONObject jObject = new JSONObject(builder.toString());
                    // Requires a "version" key in x.y.z form; anything else throws and yields
                    // null.
                    return new DeviceVersion(new Version(jObject.getString("version")), host, port);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Null covers both non-200 replies and exceptions; onPostExecute shows the failure
            // toast for either.
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context,
                    context.getResources().getString(R.string.update_check_title),
                    context.getResources().getString(R.string.update_check_message));
        }

        @Override
        protected void onPostExecute(DeviceVersion version) {
            progressDialog.dismiss();
            if (version != null) {
                askUpgrade(version);
            } else {
                Toast.makeText(context, R.string.update_check_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class DeviceVersion {
        private Version version;
        private String host;
        private int port;

        public DeviceVersion(Version version, String host, int port) {
            this.version = version;
            this.host = host;
            this.port = port;
        }

        public Version getVersion() {
            return version;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    /**
     * POSTs the stored image to a device and shows progress in whole MiB. It depends on the file
     * written by the downloader.
     */
    private class PackageUploader extends AsyncTask<Void, Integer, String> {
        private final URL uploadUrl;
        ProgressDialog progressDialog;
        private String result;

        public PackageUploader(URL uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                long processed = 0L;
                connection = (HttpURLConnection) uploadUrl.openConnection();
                connection.setConnectTimeout(5000);
                // Output must be enabled before getOutputStream can send a request body.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("POST");
                // Connects explicitly before the body is written through getOutputStream.
                connection.connect();
                out = connection.getOutputStream();
                in = context.openFileInput("SelrelixDisplay.img");
                int c;
                byte[] buf = new byte[1024];
                while ((c = in.read(buf)) > 0) {
                    out.write(buf, 0, c);
                    processed += c;
                    // Progress counts whole MiB and changes only when that count changes. For
                    // example, after 3,670,016 bytes (3.5 MiB) it shows 3.
                    if ((processed/(1024*1024)) != progressDialog.getProgress()) {
                        progressDialog.setProgress((int) (processed/(1024*1024)));
                    }
                }
                out.flush();
                // The value passed is ignored; the call only switches the dialog to an
                // indeterminate spinner while the device's reply is awaited.
                publishProgress(100);
                // getResponseCode blocks until the device replies after the whole body has been
                // sent.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // drain the response body
                    while (reader.readLine() != null) {
                    }
                    reader.close();
                }
                out.flush();
                // Success is reported only for a 200 reply; every other code gives the error
                // message.
                result = context.getResources().getString((connection.getResponseCode() == HttpURLConnection.HTTP_OK) ?
                        R.string.update_ul_result_ok : R.string.update_ul_result_err);
            } catch (Exception e) {
                // Also covers a missing image file, since openFileInput throws in that case.
                result = context.getResources().getString(R.string.update_ul_result_err);
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setMessage(context.getResources().getString(R.string.update_device_updating));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.update_ul_title);
            progressDialog.setMessage(context.getResources().getString(R.string.update_ul_message));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();
            // Runs on the UI thread; a missing file has length 0.
            long size = context.getFileStreamPath("SelrelixDisplay.img").length();
            // The maximum is the size in whole MiB, so a file under 1 MiB gives a maximum of 0.
            progressDialog.setMax((int) (size / (1024*1024)));
        }

        @Override
        protected void onPostExecute(String msg) {
            // Runs on the UI thread with the message built in doInBackground.
            progressDialog.dismiss();
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
}
