/*
 * Logs a user in on a background thread by asking a server for portal descriptions and then
 * checking the user's credentials against each portal. getBaseUrl builds the request URL and
 * records the timestamp and package name in fields, and getAllPortals then uses those two fields
 * as the XOR key for the reply, so it must run after getBaseUrl. doInBackground keeps only the
 * portals that validateXcUser or validateM3uPortal accepts. onPostExecute turns each accepted
 * portal into a copy of the user model and reports success or one of two failure messages to the
 * handler. All literal text comes from the string table that the static initializer fills.
 */
package com.gardario;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import protection.runtime.strings.codec.internal.text.StringDecoder;

/**
 * The result list holds only validated portals; null means the portal list could not be fetched or
 * came back empty.
 */
public class InfaValidateLoginTask extends AsyncTask<Void, Void, ArrayList<InfaPortalDataObj>> {
    /**
     * Alphabet for bytesToHex; it is taken from table entry 0 and must hold at least 16
     * characters.
     */
    private static final char[] hexArray;
    /**
     * Table of 36 entries, indexed by number throughout the class and assigned once by the static
     * initializer.
     */
    private static String[] strings;

    private LoginTaskResponse responseHandler;
    /**
     * timestamp and packageName are set by getBaseUrl and read back by getAllPortals as the
     * reply's XOR key.
     */
    private String username, password, timestamp, packageName;
    private Context context;
    UserAccountModel userModel;

    /**
     * Key characters repeat cyclically: for a 5-character input and a 3-character key, index 4
     * uses key character 4 % 3 = 1. The key must be non-empty, or the modulo divides by zero and
     * throws.
     */
    public static String xor(String input, String key) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++)
            output.append((char) (input.charAt(i) ^ key.charAt((i % key.length()))));
        return output.toString();
    }

    /**
     * Must be called before execute; if it is skipped, username is null, URL encoding throws, and
     * doInBackground reports failure through a null result.
     */
    public void init(Context ctx, LoginTaskResponse handler, UserAccountModel userAccountModel) {
        responseHandler = handler;
        username = userAccountModel.username;
        password = userAccountModel.password;
        context = ctx;
        userModel = userAccountModel;
    }

    /**
     * Joins table entries 17 to 23 with the token, timestamp, package name and URL-encoded
     * credentials into a single GET URL.
     */
    private URL getBaseUrl() throws Exception {
        String urlBuilderTmp = Array.get(strings, 17).toString();
        urlBuilderTmp += Array.get(strings, 18).toString();
        // The same millisecond value feeds the token, the query string and the stored timestamp
        // field, so the server and getAllPortals share one key.
        long currTimeStmp = System.currentTimeMillis();
        timestamp = String.valueOf(currTimeStmp);
        //token
        urlBuilderTmp += Array.get(strings, 19).toString() + generateToken(currTimeStmp, context);
        //timestamp
        urlBuilderTmp += Array.get(strings, 20).toString() + String.valueOf(currTimeStmp);
        //package name
        urlBuilderTmp += Array.get(strings, 21).toString() + (packageName = context.getPackageName());
        //un
        urlBuilderTmp += Array.get(strings, 22).toString() + URLEncoder.encode(username, "UTF-8");
        //pw
        urlBuilderTmp += Array.get(strings, 23).toString() + URLEncoder.encode(password, "UTF-8");
        return new URL(urlBuilderTmp);
    }

    /**
     * Returns an empty list when the status flag (entry 6) is false, or when the array or a later
     * lookup fails, because the outer catch swallows the error; only network, Base64 and top-level
     * JSON errors propagate to the caller.
     */
    private ArrayList<InfaPortalDataObj> getAllPortals(URL baseUrl) throws Exception {
        ArrayList<InfaPortalDataObj> portalUrlArr = new ArrayList<>();
        HttpURLConnection conn = (HttpURLConnection) baseUrl.openConnection();
        conn.setInstanceFollowRedirects(true);
        // Both connect and read are capped at 10 seconds, and a timeout propagates as an exception
        // to doInBackground.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        StringBuilder resBuilder = new StringBuilder();
        try {
            conn.connect();
            // Entry 2 is used here as the charset name, and it is also the charset used for the
            // token and decryption.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), Array.get(strings, 2).toString()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Entry 5 is put back after each line, because readLine strips the line
                    // terminators.
                    resBuilder.append(line).append(Array.get(strings, 5).toString());
                }
            }
        } finally {
            conn.disconnect();
        }
        String result = resBuilder.toString(); // response data
        String portalDataTmp = new String(Base64.decode(result, Base64.DEFAULT), StandardCharsets.UTF_8);
        // The reply is Base64 text whose decoded bytes are XORed with timestamp followed by
        // packageName; this only yields valid JSON if getBaseUrl ran in this same task.
        result = xor(portalDataTmp, timestamp + packageName);
        JSONTokener jsonTokener = new JSONTokener(result);
        JSONObject resJsonObj = new JSONObject(jsonTokener);
        if (resJsonObj.getBoolean(Array.get(strings, 6).toString())) {
            try {
                JSONObject resDataObj;
                // The array is read even when a custom URL is set, so a reply without it yields an
                // empty list in both branches.
                JSONArray array = resJsonObj.getJSONArray(Array.get(strings, 7).toString());
                // Without a custom URL every server entry becomes a portal; with one, a single
                // portal of type entry 9 is built from that URL and the server entries are
                // ignored.
                if (userModel.customUrl == null) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            resDataObj = array.getJSONObject(i);
                            InfaPortalDataObj portalDataObj = new InfaPortalDataObj();

                            // Type entry 9 needs only the base URL; type entry 11 also needs the
                            // playlist URL, guide URL, content type, length-check flag and request
                            // method.
                            String portalType = resDataObj.getString(Array.get(strings, 8).toString());
                            if (portalType.equalsIgnoreCase(Array.get(strings, 9).toString())) {
                                portalDataObj.xcPortalUrl = new URL(resDataObj.getString(Array.get(strings, 10).toString()));
                                portalDataObj.accountType = Array.get(strings, 9).toString();
                            } else if (portalType.equalsIgnoreCase(Array.get(strings, 11).toString())) {
                                portalDataObj.accountType = Array.get(strings, 11).toString();
                                portalDataObj.xcPortalUrl = new URL(resDataObj.getString(Array.get(strings, 10).toString()));
                                portalDataObj.m3uUrl = new URL(resDataObj.getString(Array.get(strings, 12).toString()));
                                portalDataObj.m3uEpgUrl = new URL(resDataObj.getString(Array.get(strings, 13).toString()));
                                portalDataObj.validContentType = resDataObj.getString(Array.get(strings, 14).toString());
                                portalDataObj.validContentLenghtCheck = resDataObj.getBoolean(Array.get(strings, 15).toString());
                                portalDataObj.requestMethod = resDataObj.getString(Array.get(strings, 16).toString());
                            }
                            // An entry whose type matches neither branch is still added, with a
                            // null accountType, and doInBackground later skips it; an entry that
                            // throws midway is dropped by the per-element catch.
                            portalUrlArr.add(portalDataObj);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    InfaPortalDataObj portalDataObj = new InfaPortalDataObj();
                    portalDataObj.xcPortalUrl = new URL(userModel.customUrl);
                    portalDataObj.accountType = Array.get(strings, 9).toString();
                    portalUrlArr.add(portalDataObj);
                }
            } catch (Exception e) {
            }
        }
        return portalUrlArr;
    }

    /**
     * A portal passes only on HTTP 200 with a Content-Type starting with validContentType and,
     * when the length check is on, a positive length header. A missing header or a non-numeric
     * length throws, and the caller treats that as a rejection.
     */
    private boolean validateM3uPortal(InfaPortalDataObj portalDataObj) throws IOException {
        URL url = portalDataObj.m3uUrl;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The method comes from the portal description, so it can differ between portals.
        conn.setRequestMethod(portalDataObj.requestMethod);
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);

        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentLenght = conn.getHeaderField(Array.get(strings, 24).toString());
                String contType = conn.getHeaderField(Array.get(strings, 25).toString());

                // With validContentLenghtCheck false the length header is never parsed, so a
                // response without it can still pass.
                if (contType.startsWith(portalDataObj.validContentType)
                        && (!portalDataObj.validContentLenghtCheck || Integer.valueOf(contentLenght) > 0))
                    return true;
            }
        } finally {
            conn.disconnect();
        }
        return false;
    }

    /**
     * Catches every exception and returns false. True only when the account object has field 30
     * equal to entry 31 and field 6 equal, ignoring case, to entry 32.
     */
    private boolean validateXcUser(InfaPortalDataObj portalDataObj) {
        HttpURLConnection httpConn = null;
        try {
            // The base URL is turned into a string and joined with entries 26 and 27 around the
            // URL-encoded credentials, so the stored portal URL must not already carry a query
            // string that conflicts with them.
            URL requestUrl = new URL(portalDataObj.xcPortalUrl + Array.get(strings, 26).toString() + URLEncoder.encode(username, "UTF-8") + Array.get(strings, 27).toString() + URLEncoder.encode(password, "UTF-8"));
            httpConn = (HttpURLConnection) requestUrl.openConnection();
            httpConn.setRequestMethod(Array.get(strings, 28).toString());
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setConnectTimeout(5000);
            httpConn.setReadTimeout(10000);
            // Any status other than 200 leads to a false result after the error body has been
            // read.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder response;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpConn.getInputStream()))) {
                    String inputLine;
                    response = new StringBuilder();
                    while ((inputLine = br.readLine()) != null) {
                        response.append(inputLine);
                    }
                }

                JSONObject accInfo;
                JSONObject resObj = new JSONObject(response.toString());

                if (resObj.has(Array.get(strings, 29).toString())) {
                    accInfo = resObj.getJSONObject(Array.get(strings, 29).toString());
                    if (accInfo.getString(Array.get(strings, 30).toString()).equals(Array.get(strings, 31).toString()))
                        if (accInfo.getString(Array.get(strings, 6).toString()).equalsIgnoreCase(Array.get(strings, 32).toString())) {
                            // Written into the shared userModel, so when several portals pass, the
                            // account object of the last one checked is the one that remains.
                            userModel.userInfo = accInfo;
                            return true;
                        }
                }
            } else {
                StringBuilder response;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpConn.getErrorStream()))) {
                    String inputLine;
                    response = new StringBuilder();
                    while ((inputLine = br.readLine()) != null) {
                        response.append(inputLine);
                    }
                }

            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // httpConn stays null if URL building fails, hence the check.
            if (httpConn != null)
                httpConn.disconnect();
        }

        return false;
    }

    /**
     * Fetch failures return null while validation failures yield an empty list, which lets
     * onPostExecute choose between two failure messages. Portals are checked one after another, so
     * the total time grows with the number of portals.
     */
    @Override
    protected ArrayList<InfaPortalDataObj> doInBackground(Void... voids) {
        ArrayList<InfaPortalDataObj> validPortalUrlArr = new ArrayList<>(), portalDataArray;
        try {
            URL baseUrl = getBaseUrl();
            portalDataArray = getAllPortals(baseUrl);
            if (portalDataArray.isEmpty())
                return null;
        } catch (Exception e) {
            // Any error while building the URL or fetching portals is logged through the
            // application and mapped to the null result.
            InfaApplication.infaLogCrash(context);
            return null;
        }

        // Exceptions from either validator are swallowed here, so one failing portal never stops
        // the others from being checked.
        for (InfaPortalDataObj currentCheckPortal : portalDataArray) {
            if (Array.get(strings, 9).toString().equalsIgnoreCase(currentCheckPortal.accountType)) {
                try {
                    if (validateXcUser(currentCheckPortal))
                        validPortalUrlArr.add(currentCheckPortal);
                } catch (Exception e) {
                }

            } else if (Array.get(strings, 11).toString().equalsIgnoreCase(currentCheckPortal.accountType)) {
                try {
                    if (validateM3uPortal(currentCheckPortal))
                        validPortalUrlArr.add(currentCheckPortal);
                } catch (Exception e) {
                }

            }
        }

        return validPortalUrlArr;
    }

    /**
     * Runs on the UI thread and calls exactly one handler callback per task.
     */
    @Override
    protected void onPostExecute(ArrayList<InfaPortalDataObj> validAccountsArr) {
        if (validAccountsArr != null && validAccountsArr.size() > 0) {
            ArrayList<UserAccountModel> validUserModels = new ArrayList<>();
            UserAccountModel tmpUserModel;
            for (InfaPortalDataObj currentAccount : validAccountsArr) {
                try {
                    // Each valid portal gets its own copy of the model, so the entries passed to
                    // onLoginSuccess do not share the fields set below.
                    tmpUserModel = (UserAccountModel) userModel.clone();
                } catch (CloneNotSupportedException e) {

                    throw new RuntimeException(Array.get(strings, 33).toString());
                }
                if (currentAccount.accountType.equalsIgnoreCase(Array.get(strings, 9).toString())) {
                    tmpUserModel.accountType = Array.get(strings, 9).toString();
                    tmpUserModel.url = currentAccount.xcPortalUrl.toString();

                    // The custom URL is replaced by the portal's URL only when the user supplied
                    // one, keeping the two in the same form.
                    if (userModel.customUrl != null) {
                        tmpUserModel.customUrl = currentAccount.xcPortalUrl.toString();
                    }
                    validUserModels.add(tmpUserModel);
                } else if (currentAccount.accountType.equalsIgnoreCase(Array.get(strings, 11).toString())) {
                    tmpUserModel.accountType = Array.get(strings, 11).toString();
                    tmpUserModel.url = currentAccount.xcPortalUrl.toString();
                    tmpUserModel.m3uUrl = currentAccount.m3uUrl.toString();
                    tmpUserModel.m3uEpgUrl = currentAccount.m3uEpgUrl.toString();
                    validUserModels.add(tmpUserModel);
                }
            }
            responseHandler.onLoginSuccess(validUserModels);
        } else if (validAccountsArr == null) {
            // Null means the portal list could not be fetched or was empty, so this message
            // differs from the one for an empty validated list.
            responseHandler.onLoginFailed(Array.get(strings, 34).toString());
        } else {
            responseHandler.onLoginFailed(Array.get(strings, 35).toString());
        }
    }

    /**
     * The token is the hex digest (algorithm from entry 4) of the signing certificate's hex text
     * followed by the decimal timestamp, both encoded with charset entry 2.
     */
    private String generateToken(long timestamp, Context context)
            throws Exception {

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        byte[] sigBytes;
        // Exactly one signer uses that certificate; zero or several fall back to the bytes of
        // entry 3.
        if (packageInfo.signatures.length == 1) {
            sigBytes = packageInfo.signatures[0].toByteArray();
        } else {
            sigBytes = Array.get(strings, 3).toString().getBytes();
        }

        MessageDigest messageDigest = MessageDigest.getInstance(Array.get(strings, 4).toString());
        messageDigest.update(bytesToHex(sigBytes).getBytes(Array.get(strings, 2).toString()));
        messageDigest.update(String.valueOf(timestamp).getBytes(Array.get(strings, 2).toString()));
        byte[] hashval = messageDigest.digest();
        return bytesToHex(hashval);
    }

    /**
     * Each byte yields two characters, high nibble first; byte 0xA7 gives v = 167, then
     * hexArray[167 >>> 4] = hexArray[10] and hexArray[167 & 0x0F] = hexArray[7].
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns signed bytes such as -89 into 167 before shifting, so
            // indexes stay in 0 to 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Builds the key from the same certificate choice as generateToken; DESKeySpec reads only the
     * first 8 bytes and throws InvalidKeyException if fewer are present.
     */
    private SecretKey generateKey(Context context)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            PackageManager.NameNotFoundException, InvalidKeyException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        byte[] sigBytes;

        if (packageInfo.signatures.length == 1) {
            sigBytes = packageInfo.signatures[0].toByteArray();
        } else {
            sigBytes = Array.get(strings, 3).toString().getBytes();
        }
        DESKeySpec keySpec = new DESKeySpec(sigBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory
                .getInstance(Array.get(strings, 1).toString());
        SecretKey key = keyFactory.generateSecret(keySpec);
        return key;
    }

    /**
     * Uses the transformation named by entry 1, the same name that generateKey passes to the key
     * factory, and decodes the plaintext with charset entry 2.
     */
    public static String decryptMsg(byte[] cipherText, SecretKey secret)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(Array.get(strings, 1).toString());
        cipher.init(Cipher.DECRYPT_MODE, secret);
        byte[] plainTextPwdBytes = (cipher.doFinal(cipherText));
        return new String(plainTextPwdBytes, Array.get(strings, 2).toString());
    }

    static {
        // Decodes the string table used throughout this class
        String[] encodedStrings = {"",
                "", "",
                "", "",
                "", "",
                "", "",
                "", "",
                "", "",
                "",
                "",
                "",
                "",
                "",
                "",
                "", "",
                "", "",
                "", "",
                "",
                "",
                "", "",
                "", "",
                "", "",
                "",
                "",
                ""};
        // Each entry is decoded on its own, so the order of these calls does not matter; all 36
        // slots are filled before the table is published.
        String[] decodedStrings = new String[36];
        decodedStrings[12] = StringDecoder.decode(encodedStrings[12]);
        decodedStrings[0] = StringDecoder.decode(encodedStrings[0]);
        decodedStrings[20] = StringDecoder.decode(encodedStrings[20]);
        decodedStrings[32] = StringDecoder.decode(encodedStrings[32]);
        decodedStrings[4] = StringDecoder.decode(encodedStrings[4]);
        decodedStrings[1] = StringDecoder.decode(encodedStrings[1]);
        decodedStrings[33] = StringDecoder.decode(encodedStrings[33]);
        decodedStrings[28] = StringDecoder.decode(encodedStrings[28]);
        decodedStrings[24] = StringDecoder.decode(encodedStrings[24]);
        decodedStrings[30] = StringDecoder.decode(encodedStrings[30]);
        decodedStrings[14] = StringDecoder.decode(encodedStrings[14]);
        decodedStrings[6] = StringDecoder.decode(encodedStrings[6]);
        decodedStrings[16] = StringDecoder.decode(encodedStrings[16]);
        decodedStrings[2] = StringDecoder.decode(encodedStrings[2]);
        decodedStrings[27] = StringDecoder.decode(encodedStrings[27]);
        decodedStrings[15] = StringDecoder.decode(encodedStrings[15]);
        decodedStrings[31] = StringDecoder.decode(encodedStrings[31]);
        decodedStrings[25] = StringDecoder.decode(encodedStrings[25]);
        decodedStrings[3] = StringDecoder.decode(encodedStrings[3]);
        decodedStrings[11] = StringDecoder.decode(encodedStrings[11]);
        decodedStrings[8] = StringDecoder.decode(encodedStrings[8]);
        decodedStrings[7] = StringDecoder.decode(encodedStrings[7]);
        decodedStrings[19] = StringDecoder.decode(encodedStrings[19]);
        decodedStrings[26] = StringDecoder.decode(encodedStrings[26]);
        decodedStrings[34] = StringDecoder.decode(encodedStrings[34]);
        decodedStrings[5] = StringDecoder.decode(encodedStrings[5]);
        decodedStrings[35] = StringDecoder.decode(encodedStrings[35]);
        decodedStrings[17] = StringDecoder.decode(encodedStrings[17]);
        decodedStrings[18] = StringDecoder.decode(encodedStrings[18]);
        decodedStrings[10] = StringDecoder.decode(encodedStrings[10]);
        decodedStrings[29] = StringDecoder.decode(encodedStrings[29]);
        decodedStrings[13] = StringDecoder.decode(encodedStrings[13]);
        decodedStrings[23] = StringDecoder.decode(encodedStrings[23]);
        decodedStrings[21] = StringDecoder.decode(encodedStrings[21]);
        decodedStrings[22] = StringDecoder.decode(encodedStrings[22]);
        decodedStrings[9] = StringDecoder.decode(encodedStrings[9]);
        strings = decodedStrings;
        // Assigned after strings, since it reads entry 0 from the finished table.
        hexArray = strings[0].toCharArray();
    }
}
