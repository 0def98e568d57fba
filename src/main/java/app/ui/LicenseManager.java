/*
 * Checks RSA-signed license files, one per tour, and fetches them from a license server. The
 * constructor loads the public key once. hasValidLicense verifies a file's signature, then
 * compares its JSON against getPhoneId and the requested tour, and caches each success.
 * restorePurchases downloads files on a worker thread into the same folder that hasValidLicense
 * reads.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.http.HttpUtil;
import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.settings.CacheClearable;

public class LicenseManager implements CacheClearable {

    private AppLogger log = new AppLogger(LicenseManager.class.getName());

    private Context context;
    /**
     * Stays null if the key file cannot be read or parsed, and hasValidLicense then returns false
     * for every tour.
     */
    private PublicKey publicKey = null;
    /**
     * Holds only tours that passed verification, so failed tours are checked again on every call;
     * clear leaves this cache untouched.
     */
    private Map<String, Boolean> verifiedTours = new HashMap<String, Boolean>();

    public LicenseManager(Context context) {
        this.context = context;
        try {
            // The key file holds an X.509-encoded RSA public key, read into a buffer sized to the
            // file length.
            File publicKeyFile = new File(AppSettings.resolveFile("license.gh"));
            FileInputStream fil = new FileInputStream(publicKeyFile);
            byte[] encodedPK = new byte[(int) publicKeyFile.length()];
            fil.read(encodedPK);
            fil.close();
            X509EncodedKeySpec pkSpec = new X509EncodedKeySpec(encodedPK);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(pkSpec);
        } catch (Exception ex) {
            log.error("Cannot readpublic key!", ex);
        }
    }

    @Override
    public void clear() {
    }

    /**
     * A cached tour returns true without reading the file. Otherwise the file must exist, the key
     * must be loaded, the signature must match, and the JSON phone_id and tour_id must equal this
     * device's id and the argument. Any exception returns false.
     */
    public boolean hasValidLicense(String tour) {

        if (this.verifiedTours.containsKey(tour)) {
            return true;
        }

        File licenseFile = new File(AppSettings.resolveFile("license_" + tour + ".gh"));
        if (!licenseFile.exists()) {
            return false;
        }

        if (this.publicKey == null) {
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(licenseFile);
            long fileLength = licenseFile.length();
            // The file is a fixed 256-byte signature followed by the signed JSON bytes. Example: a
            // 300-byte file leaves 44 bytes of data. A file shorter than 256 bytes gives a
            // negative array size, which the catch turns into false.
            byte[] signature = new byte[256];
            fis.read(signature);
            byte[] data = new byte[(int) (fileLength - 256)];
            fis.read(data);
            fis.close();

            Signature signature2 = Signature.getInstance("SHA1withRSA");
            signature2.initVerify(this.publicKey);
            signature2.update(data);
            if (!signature2.verify(signature)) {
                log.info("Wrong signature!");
                return false;
            }

            String jsonContent = new String(data, "UTF-8");

            JSONObject json = new JSONObject(jsonContent);
            String phoneId = json.getString("phone_id");
            String tourId = json.getString("tour_id");

            if (!this.getPhoneId().equals(phoneId)) {
                log.info("Invalid phone id!");
                return false;
            }
            if (!tour.equals(tourId)) {
                log.info("Invalid tour id!");
                return false;
            }

            this.verifiedTours.put(tour, true);
            return true;

        } catch (Exception ex) {
            log.error("Error in license file check!", ex);
            return false;
        }
    }

    /**
     * Must run on the UI thread: the Handler binds to the calling thread's looper and the dialog
     * is shown there. The worker posts the dismissal back through it on both success and failure.
     */
    public void restorePurchases(final Activity activity) {
        //must call from UI
        final LocalizedStrings lstr = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
        final HttpUtil http = GuideAtHandApplication.getInstance().getRegistrableSingleton(HttpUtil.class);
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(lstr.getString("ProcessingRestorePurchases"));
        dialog.show();
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("device_type", "android");
                    data.put("phone_id", LicenseManager.this.getPhoneId());

                    String url = "https://license-server.example/" + "restore_purchases.php";

                    // The server's answer is split on commas into tour ids, and each id is
                    // downloaded to license_<id>.gh. An empty answer still yields one empty id,
                    // which goes through the same check.
                    String licenses = http.postFormData(url, data);
                    for (String tourId : licenses.split(",")) {
                        String storeUrl = "https://license-server.example/get.php?phone_id=" + LicenseManager.this.getPhoneId() + "&walk_id=" + tourId;
                        File licenseFile = new File(AppSettings.resolveFile("license_" + tourId + ".gh"));
                        // Ids whose resolved path leaves the key file's folder, for example ids
                        // with path separators, are skipped before any download.
                        if (!isInLicenseFolder(licenseFile)) {
                            Log.w("downloadLicenses", "Skipping license with invalid tour id: " + tourId);
                            continue;
                        }
                        http.download(storeUrl, licenseFile, null);
                        Log.i("downloadLicenses", tourId + " license downloaded ...");
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Compares canonical parent folders, so ".." segments and links are resolved before the
     * comparison; two null parents count as equal.
     */
    private static boolean isInLicenseFolder(File file) throws IOException {
        File base = new File(AppSettings.resolveFile("license.gh")).getCanonicalFile().getParentFile();
        File parent = file.getCanonicalFile().getParentFile();
        return base == null ? parent == null : base.equals(parent);
    }

    /**
     * Tries three sources in order and returns the first hashed value: the telephony device id,
     * then the Wi-Fi MAC address, then the Android ID. Each step catches its own exceptions, so a
     * missing service or permission moves on to the next. If all fail, the same constant is
     * returned on every such device.
     */
    public String getPhoneId() {
        String phoneId = null;

        try {
            TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneId = HashUtils.hash(tm.getDeviceId().getBytes());
            if (phoneId != null) {
                return phoneId;
            }
        } catch (Exception ex) {
        }

        try {
            WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            String mac = wifiInfo.getMacAddress();
            if (mac != null) {
                return HashUtils.hash(mac.getBytes());
            }
        } catch (Exception ex) {
        }

        try {
            phoneId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (phoneId != null) {
                return HashUtils.hash(phoneId.getBytes());
            }
        } catch (Exception ex) {
        }

        return "def";
    }
}
