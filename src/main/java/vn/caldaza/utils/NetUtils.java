/*
 * Sends HTTP requests for the SDK and reports on the device's network. getAPI uses
 * HttpURLConnection with four identifying headers. postData, getData and postJsonData each build a
 * fresh DefaultHttpClient and attach a larger header set taken from DeviceUtils and Utils. Before
 * executing, they add the stored session cookie through PersistentConfig, and afterwards they save
 * any returned one. getNetwork, isNetworkConnected and getMACAddress rest on getNetworkInfo, and
 * the request methods also call getNetwork to fill the caldaza-network header. Failures are caught
 * inside each method and come back as null, empty or partly filled results rather than exceptions.
 */
package vn.caldaza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import vn.caldaza.service.ResService;

public class NetUtils {

    private static final String TAG = NetUtils.class.getSimpleName();
    /**
     * Shared by the three DefaultHttpClient methods, each of which replaces it with a new instance
     * bound to the caller's context before using it.
     */
    private static PersistentConfig persistentConfig;

    /**
     * Fetches urlString with a plain GET and returns the body decoded as UTF-8, or null if the URL
     * is malformed or any I/O step throws. No status code is checked here; HttpURLConnection
     * throws from getInputStream for error statuses, and that also ends in null.
     */
    public static String getAPI(Context c, String urlString) {
        Logger.d(TAG, "getAPI: " + urlString);
        URL url;
        String jsonStr = null;
        try {
            url = new URL(urlString);
            // Only four identifying headers go out on this path, fewer than the DefaultHttpClient
            // methods send, and no cookie is attached.
            URLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("caldaza-os", DeviceUtils.getOSInfo());
            conn.setRequestProperty("caldaza-sdk-version", DeviceUtils.getSDKVersion());
            conn.setRequestProperty("caldaza-appkey", Utils.getAppKey(c));
            conn.setRequestProperty("caldaza-device", DeviceUtils.getDevice());
            InputStream stream = conn.getInputStream();
            int r;
            byte[] buff = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte body
            // takes reads of 1024, 1024 and 452.
            while ((r = stream.read(buff)) > 0)
                out.write(buff, 0, r);
            jsonStr = out.toString("utf-8");

            Logger.d(TAG, "jsonStr: " + jsonStr);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * POSTs postParameters as a UTF-8 form body and returns a ResService holding the status code
     * and body. If execute or body reading throws, the exception is printed and the ResService is
     * returned without its code and body being set.
     */
    public static ResService postData(String urlClient, HashMap<String, String> postParameters,
                                      Context context) {
        Logger.d(TAG, "postData: " + urlClient);
        ResService resService = new ResService();
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlClient);

        httppost.setHeader("caldaza-os", DeviceUtils.getOSInfo());
        httppost.setHeader("caldaza-resolution", DeviceUtils.getResolution(context));
        httppost.setHeader("caldaza-sdk-version", DeviceUtils.getSDKVersion());
        httppost.setHeader("caldaza-appkey", Utils.getAppKey(context));
        httppost.setHeader("caldaza-app-version", Utils.getGameVersion(context));
        httppost.setHeader("caldaza-network", NetUtils.getNetwork(context));
        httppost.setHeader("caldaza-device", DeviceUtils.getDevice());
        httppost.setHeader("caldaza-token", Utils.getMaccessToken(context));

        httppost.setHeader("distributor-id", Utils.getDistributorID(context));
        httppost.setHeader("caldaza-role-id", Utils.getRoleId(context));
        httppost.setHeader("caldaza-area-id", Utils.getAreaId(context));

        httppost.setHeader("caldaza-role-name", Utils.getRoleName(context));
        httppost.setHeader("caldaza-area-name", Utils.getAreaName(context));
        httppost.setHeader("caldaza-distributor", Utils.getDistributorKey(context));

        httppost.setHeader("User-Agent", Constants.USERAGENT_DEFAULT);
        // caldaza-scale is sent by postData and postJsonData but not by getData.
        httppost.setHeader("caldaza-scale", "2");

        // The stored cookie must be in the client's cookie store before execute so that it travels
        // with this request.
        persistentConfig = new PersistentConfig(context);
        persistentConfig.setCookieToURL(urlClient, httpclient);

        try {
            String responseBody = null;
            HttpResponse response = null;
            // A null or empty map sends the POST with no entity at all. Pair order follows the
            // HashMap's iteration order, which is not insertion order.
            if (postParameters != null && !postParameters.isEmpty()) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        postParameters.size());
                Iterator<String> itKeys = postParameters.keySet().iterator();

                while (itKeys.hasNext()) {
                    String k = itKeys.next();
                    String v = postParameters.get(k);
                    nameValuePairs.add(new BasicNameValuePair(k, v));
                }
                UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                httppost.setEntity(urlEntity);
            }
            response = httpclient.execute(httppost);

            int responseCode = response.getStatusLine().getStatusCode();
            Logger.i(TAG, "responseCode----:" + responseCode);

            // Saving runs for every status, not only success, so a Set-Cookie on an error response
            // still replaces the stored value.
            persistentConfig.saveCookieFromURL(response);
            HttpEntity entity = response.getEntity();
            // A response without an entity leaves the body null while the code is still recorded.
            if (entity != null)
                responseBody = EntityUtils.toString(entity);

            resService.setResponseCode(responseCode);
            resService.setResponseBody(responseBody);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resService;
    }

    /**
     * Same header and cookie handling as postData minus caldaza-scale, but exceptions are
     * swallowed without any logging.
     */
    public static ResService getData(String urlClient, Context context) {
        Logger.d(TAG, "getData: " + urlClient);
        ResService resService = new ResService();
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlClient);

        httpGet.setHeader("caldaza-os", DeviceUtils.getOSInfo());
        httpGet.setHeader("caldaza-resolution", DeviceUtils.getResolution(context));
        httpGet.setHeader("caldaza-sdk-version", DeviceUtils.getSDKVersion());
        httpGet.setHeader("caldaza-appkey", Utils.getAppKey(context));
        httpGet.setHeader("caldaza-app-version", Utils.getGameVersion(context));
        httpGet.setHeader("caldaza-network", NetUtils.getNetwork(context));
        httpGet.setHeader("caldaza-device", DeviceUtils.getDevice());
        httpGet.setHeader("caldaza-token", Utils.getMaccessToken(context));

        httpGet.setHeader("distributor-id", Utils.getDistributorID(context));
        httpGet.setHeader("caldaza-role-id", Utils.getRoleId(context));
        httpGet.setHeader("caldaza-area-id", Utils.getAreaId(context));

        httpGet.setHeader("caldaza-role-name", Utils.getRoleName(context));
        httpGet.setHeader("caldaza-area-name", Utils.getAreaName(context));
        httpGet.setHeader("caldaza-distributor", Utils.getDistributorKey(context));

        httpGet.setHeader("User-Agent", Constants.USERAGENT_DEFAULT);

        persistentConfig = new PersistentConfig(context);
        persistentConfig.setCookieToURL(urlClient, httpclient);

        try {
            String responseBody = null;
            HttpResponse response = null;
            response = httpclient.execute(httpGet);
            int responseCode = response.getStatusLine().getStatusCode();
            Logger.i(TAG, "responseCode----:" + responseCode);

            persistentConfig.saveCookieFromURL(response);

            // Only a 200 response has its body read; for any other status, such as 404, the
            // ResService gets the code with a null body.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                        responseBody = EntityUtils.toString(entity);
                    break;
            }

            resService.setResponseCode(responseCode);
            resService.setResponseBody(responseBody);

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return resService;
    }

    /**
     * Sends jsonStr as the request body and returns the raw response body, or null when there is
     * no entity or the request throws; the status code is logged but not returned.
     */
    public static String postJsonData(String urlClient, String jsonStr, Context context) {
        Logger.d(TAG, "postJsonData: " + urlClient);
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(urlClient);

        httppost.setHeader("caldaza-os", DeviceUtils.getOSInfo());
        httppost.setHeader("caldaza-resolution", DeviceUtils.getResolution(context));
        httppost.setHeader("caldaza-sdk-version", DeviceUtils.getSDKVersion());
        httppost.setHeader("caldaza-appkey", Utils.getAppKey(context));
        httppost.setHeader("caldaza-app-version", Utils.getGameVersion(context));
        httppost.setHeader("caldaza-network", NetUtils.getNetwork(context));
        httppost.setHeader("caldaza-device", DeviceUtils.getDevice());
        httppost.setHeader("caldaza-token", Utils.getMaccessToken(context));

        httppost.setHeader("distributor-id", Utils.getDistributorID(context));
        httppost.setHeader("caldaza-role-id", Utils.getRoleId(context));
        httppost.setHeader("caldaza-area-id", Utils.getAreaId(context));

        httppost.setHeader("caldaza-role-name", Utils.getRoleName(context));
        httppost.setHeader("caldaza-area-name", Utils.getAreaName(context));
        httppost.setHeader("caldaza-distributor", Utils.getDistributorKey(context));
        httppost.setHeader("User-Agent", Constants.USERAGENT_DEFAULT);
        httppost.setHeader("caldaza-scale", "2");

        persistentConfig = new PersistentConfig(context);
        persistentConfig.setCookieToURL(urlClient, httpclient);

        String responseBody = null;
        try {

            // The JSON goes out as UTF-8, so non-Latin characters in jsonStr are kept.
            StringEntity se = new StringEntity(jsonStr, "UTF-8");
            httppost.setEntity(se);
            // Only this method sets Accept and Content-type headers explicitly.
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            HttpResponse response = null;
            response = httpclient.execute(httppost);

            int responseCode = response.getStatusLine().getStatusCode();
            Logger.i(TAG, "responseCode----:" + responseCode);

            persistentConfig.saveCookieFromURL(response);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                responseBody = EntityUtils.toString(entity);
                Logger.i(TAG, "responseBody----:" + responseBody);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseBody;
    }

    /**
     * True exactly when getNetwork yields a non-empty type name, that is when some network is
     * connected or connecting; a failure inside getNetworkInfo also gives false.
     */
    public static boolean isNetworkConnected(Context c) {
        String network = getNetwork(c);
        if (TextUtils.isEmpty(network))
            return false;
        else
            return true;
    }

    /**
     * Returns NetworkInfo.getTypeName of the first active network, such as "WIFI" or "MOBILE", or
     * an empty string when none is found; this string is also what the request methods send as
     * caldaza-network.
     */
    public static String getNetwork(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null ? info.getTypeName() : "";
    }

    /**
     * Walks getAllNetworkInfo in the order the system returns it and picks the first entry that is
     * connected or connecting, so with Wi-Fi and mobile both active the result depends on that
     * order. Any exception, such as a missing permission, is swallowed and gives null.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networks = manager.getAllNetworkInfo();

            for (NetworkInfo network : networks)
                if (network.isConnectedOrConnecting())
                    return network;
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * Returns the Wi-Fi MAC from WifiManager, the extra info string for Ethernet, an empty string
     * for mobile or other types, and null if anything throws. With no active network, info is
     * null, so the first getType call throws and the method returns null.
     */
    public static String getMACAddress(Context c) {
        String macAddress = null;
        NetworkInfo info = null;
        try {
            macAddress = "";
            info = getNetworkInfo(c);
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                Logger.d("net", "TYPE_WIFI");
                WifiManager wimanager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                macAddress = wimanager.getConnectionInfo().getMacAddress();
            } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                Logger.d("net", "TYPE_ETHERNET");
                macAddress = info.getExtraInfo();
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                Logger.d("net", "TYPE_MOBILE");
            } else
                Logger.d("net", "UNKNOW");
        } catch (Exception e) {
            macAddress = null;
        }
        return macAddress;
    }
}
