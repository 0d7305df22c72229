/*
 * Gathers string helpers for Android code: random strings, URL and JSON formatting, gzip with
 * Base64, byte XOR, and storage in the private SharedPreferences file named by FILE_NAME. setParam
 * and saveData AES-encrypt strings before storing them, and getParam and getData decrypt them.
 * Device id and uuid entries sit under keys built from the host of the stored server URL, and
 * their values also pass through NativeStoreStrategy via encrypted and decrypted. MAC and
 * filtered-field values are checked before they are written.
 */
package com.priderex.caesar.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.priderex.caesar.sdk.common.NativeStoreStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil  {
    /**
     * generateMixString draws uniformly from these 62 characters.
     */
    public static final String ALLCHAR = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String LETTERCHAR = "abcdefghijkllmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String IS_NEED_DYNAMIC_DATA = "is_need_dynamic_data";


    /**
     * Removes at most one trailing slash, so "h/" becomes "h" but "h//" becomes "h/"; a null
     * argument throws.
     */
    public static String getFormatHostURL(String hostURL){
        if(hostURL.endsWith("/")){
            hostURL = hostURL.substring(0, hostURL.length()-1);
        }
        return hostURL;
    }

    /**
     * Each character is drawn independently; a zero or negative length returns an empty string
     * because the loop never runs.
     */
    public static String generateMixString(int length) {
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(ALLCHAR.charAt(random.nextInt(ALLCHAR.length())));
        }

        return sb.toString();

    }

    /**
     * The value's runtime class picks the editor call, and strings go through aesEncrypt, so an
     * empty string is stored as is. Any type other than String, Integer, Boolean, Float or Long
     * writes nothing, though commit still runs. Exceptions are printed and swallowed.
     */
    public static void setParam(Context context, String key, Object object){
        if (object == null) return;

        try {
            String type = object.getClass().getSimpleName();
            SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            if ( "String".equals(type) ) {
                String pre = (String) object;
                pre = aesEncrypt(AES_KEY, pre);
                editor.putString(key, pre);
            } else if ( "Integer".equals(type) ) {
                editor.putInt(key, (Integer) object);
            } else if ( "Boolean".equals(type) ) {
                editor.putBoolean(key, (Boolean) object);
            } else if ( "Float".equals(type) ) {
                editor.putFloat(key, (Float) object);
            } else if ( "Long".equals(type) ) {
                editor.putLong(key, (Long) object);
            }

            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * defaultObject decides which getter runs, so a null default throws and a default of an
     * unhandled type returns null.
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Object result = null;

        if ( "String".equals(type) ) {
            String defaultValue = (String) defaultObject;
            // When the key is absent, the default goes through aesDecrypt too; an empty default
            // comes back unchanged. Whenever decryption yields null, the raw stored or default
            // string is returned instead, which covers values saved without encryption.
            result = aesDecrypt(AES_KEY, sp.getString(key, defaultValue));
            if (result == null) {
                result = sp.getString(key, defaultValue);
            }
        } else if ( "Integer".equals(type) ) {
            result = sp.getInt(key, (Integer) defaultObject);
        } else if ( "Boolean".equals(type) ) {
            result = sp.getBoolean(key, (Boolean) defaultObject);
        } else if ( "Float".equals(type) ) {
            result = sp.getFloat(key, (Float) defaultObject);
        } else if ( "Long".equals(type) ) {
            result = sp.getLong(key, (Long) defaultObject);
        }

        return result;
    }

    private static final String FILE_NAME = "websession";

    public static final String KEY_DEVICEID = "qijdue";
    public static final String KEY_UUID = "cdswer";

    public static final String KEY_APPID = "cdseq";
    public static final String KEY_APPKEY = "vrrr";
    public static final String KEY_URL = "url";
    public static final String KEY_SESSIONID = "sessionid";

    public static final String KEY_DYNAMIC = "dynamic";

    public static final String KEY_MAC = "hardaddress";

    public static final String KEY_BATCH_COUNT = "batch_count";

    public static final String KEY_FILTERED_FIELDS = "filtered_fields";
    public static final String KEY_APP_INTERVAL = "app_interval";
    public static final String KEY_UPLOAD_POLICY = "upload_policy";

    private static final String AES_KEY = "PLACEHOLDER_KEY0";

    /**
     * Always encrypts, whatever the value; saveData and getData are the pair used for the MAC and
     * filtered-field entries.
     */
    private static void saveData(Context context, String key, String value) {

        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();

        String pre = aesEncrypt(AES_KEY, value);
        editor.putString(key, pre);

        editor.commit();
    }

    private static String getData(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String data = sp.getString(key, "");

        // A missing key reads as "", which aesDecrypt returns unchanged; a failed decryption gives
        // null.
        return aesDecrypt(AES_KEY, data);
    }

    /* 对指定数据进行AES加密*/
    public static String aesEncrypt(String pwd, String data){
        // AES in ECB mode with PKCS5 padding, keyed by pwd's UTF-8 bytes, so Cipher.init fails
        // unless pwd encodes to 16, 24 or 32 bytes. data is encoded with the platform default
        // charset and the output is Base64 with line wrapping. Empty or null data comes back
        // unchanged and any failure returns null.
        if( !TextUtils.isEmpty(data) ){
            try{
                byte[] key = pwd.getBytes("utf-8");
                SecretKeySpec sKeySpec = new SecretKeySpec(key, AES);
                Cipher cipher = Cipher.getInstance(ECB_PKCS5_PADDING);
                cipher.init(cipher.ENCRYPT_MODE, sKeySpec);
                byte[] result = cipher.doFinal(data.getBytes());
                data = new String(Base64.encode(result, Base64.DEFAULT));
            }catch( Exception e ){
                e.printStackTrace();
                data = null;
            }
        }

        return data;
    }

    private static final String AES = "AES";
    /* 对指定数据进行AES解密*/
    private static final String ECB_PKCS5_PADDING = "AES/ECB/PKCS5Padding";
    /**
     * Reverses aesEncrypt. Empty or null input comes back unchanged and a cipher failure returns
     * null, which getParam relies on. Text that is not Base64 throws from the decode, which sits
     * outside the try.
     */
    public static String aesDecrypt(String pwd, String data){
        if( !TextUtils.isEmpty(data) ){
            byte[] enc = Base64.decode(data, Base64.DEFAULT);
            try{
                byte[] key = pwd.getBytes("utf-8");
                SecretKeySpec sKeySpec = new SecretKeySpec(key, AES);
                Cipher cipher = Cipher.getInstance(ECB_PKCS5_PADDING);
                cipher.init(cipher.DECRYPT_MODE, sKeySpec);
                byte[] result = cipher.doFinal(enc);
                data = new String(result);
            }catch( Exception e ){
                e.printStackTrace();
                data = null;
            }
        }

        return data;
    }

    private static String parseHost(String url) {
        if (TextUtils.isEmpty(url))
            return "";
        Uri mUri = Uri.parse(url);
        if (mUri != null) {
            return mUri.getHost() + mUri.getPort();
        }
        return "";
    }

    /**
     * The key joins the host's hashCode, asyncOrSync and KEY_UUID, so each host and mode has its
     * own slot: a host hashing to 12345 with mode 1 reads "123451cdswer". The value is decoded
     * with decrypted as well, so it comes back only if it was produced by encrypted before
     * saveUuid. With no server URL or no entry, the result is "".
     */
    public static String getUuid(Context context, int asyncOrSync) {
        String serverUrl = (String) getParam(context,KEY_URL, "");
        String host = parseHost(serverUrl);
        if(TextUtils.isEmpty(host))
            return "";
        String encodeData = (String) getParam(context, String.valueOf(host.hashCode())+asyncOrSync+KEY_UUID, "");
        if(TextUtils.isEmpty(encodeData))
            return "";
        else
            return decrypted(encodeData);
    }

    /**
     * Stores uuId as given under the key getUuid reads, and does nothing until a server URL has
     * been stored.
     */
    public static void saveUuid(Context context, int asyncOrSync, String uuId) {
        String serverUrl = (String) getParam(context,KEY_URL, "");
        String host = parseHost(serverUrl);
        if(TextUtils.isEmpty(host))
            return;
        setParam(context, String.valueOf(host.hashCode())+asyncOrSync+KEY_UUID, uuId);
    }

    /**
     * Works like getUuid, with KEY_DEVICEID in the key.
     */
    public static String getDeviceId(Context context,int asyncOrSync) {
        String serverUrl = (String) getParam(context,KEY_URL, "");
        String host = parseHost(serverUrl);
        if(TextUtils.isEmpty(host))
            return "";
        String encodeData = (String) getParam(context, String.valueOf(host.hashCode())+asyncOrSync+KEY_DEVICEID, "");
        if(TextUtils.isEmpty(encodeData))
            return "";
        else
            return decrypted(encodeData);
    }

    /**
     * Mirrors saveUuid; the value is stored without passing through encrypted.
     */
    public static void saveDeviceId(Context context, int asyncOrSync, String deviceId) {
        String serverUrl = (String) getParam(context,KEY_URL, "");
        String host = parseHost(serverUrl);
        if(TextUtils.isEmpty(host))
            return;
        setParam(context, String.valueOf(host.hashCode())+asyncOrSync+KEY_DEVICEID, deviceId);
    }

    /**
     * Null, empty or valid JSON-object text is saved; anything else is dropped silently.
     */
    public static void saveFilteredFields(Context context, String fields) {
        if(!isFieldsValid(fields)) {
            return;
        }

        saveData(context, KEY_FILTERED_FIELDS, fields);
    }

    /**
     * Expects a JSON object whose value under key is a JSON array, so {"a":["x","y"]} with key "a"
     * gives [x, y]. A JSONException keeps whatever was added before it, so a missing key or
     * malformed text gives an empty list.
     */
    public static List getFilteredFields(Context context, String key){
        String fields = getData(context, KEY_FILTERED_FIELDS);
        ArrayList<String> list = new ArrayList<>();
        if(!TextUtils.isEmpty(fields)){
            try {
                JSONObject jsonObj = new JSONObject(fields);
                String resultFields = jsonObj.getString(key);
                JSONArray filterArray = new JSONArray(resultFields);
                for(int i=0;i<filterArray.length();i++){
                    list.add(filterArray.getString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    private static boolean isFieldsValid(String fields){
        boolean result = true;
        if(TextUtils.isEmpty(fields)){
            return result;
        }
        try {
            new JSONObject(fields);
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A value that fails decryption comes back null and, like anything isMacAddressValid rejects,
     * becomes "".
     */
    public static String getMacAddress(Context context) {
        String macAddress = getData(context, KEY_MAC);
        if(!isMacAddressValid(macAddress)){
            macAddress = "";
        }
        return macAddress;
    }

    public static void saveMacAddress(Context context, String macAddress) {
        if(isMacAddressValid(macAddress)){
            saveData(context, KEY_MAC, macAddress);
        }
    }
    /**
     * Rejects empty input, the two fixed addresses and anything starting with the listed prefix;
     * every other string passes, even one not shaped like a MAC address.
     */
    public static boolean isMacAddressValid(String macAddress){
        if(TextUtils.isEmpty(macAddress)|| "00:00:00:00:00:00".equals(macAddress)
                || "02:00:00:00:00:00".equals(macAddress) || macAddress.startsWith("58:02:03:04:05")){
            return false;
        }
        return true;
    }

    public static final int ASYNCVERSION = 1;
    public static final int SYNCVERSION = 2;
    /**
     * Encodes toEncStr with the platform default charset, runs the native cipher and returns
     * unwrapped Base64; the ignored encoding exception would leave "".
     */
    public static String encrypted(String toEncStr) {
        byte[] origin = toEncStr.getBytes();
        byte[] encs = NativeStoreStrategy.encrypted(
                origin, origin.length);
        String result = "";
        try {
            result = new String(Base64.encode(encs, Base64.NO_WRAP),"UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }
    /**
     * A null or empty native result, or any exception including bad Base64, gives "".
     */
    public static String decrypted(String encedStr) {
        String result = "";
        try {
            byte[] encedByte = Base64.decode(encedStr.getBytes(),Base64.NO_WRAP);
            byte[] decedByte = NativeStoreStrategy.dencrypted(
                    encedByte, encedByte.length);
            if(decedByte != null && decedByte.length > 0){
                result = new String(decedByte);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * A null or empty map gives "" rather than "{}", and a JSONException keeps the entries put
     * before it.
     */
    public static String convertParam2Json(Map<String, String> params){
        String json = "";
        if(params != null && params.size() != 0){
            JSONObject obj = new JSONObject();
            try {
                for (String key : params.keySet()) {
                    obj.put(key, params.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json = obj.toString();
        }
        return json;
    }

    /**
     * Null elements are skipped, so [1, null, 3] with ',' builds "1,3," and returns "1,3"; an
     * empty or all-null array gives "".
     */
    public static String idJoin(Long[] array, char Separator) {
        StringBuilder result = new StringBuilder();
        for (Long num : array) {
            if(num == null){
                continue;
            }
            result.append(String.valueOf(num)).append(Separator);
        }
        // strip the trailing separator, if any element was appended
        return result.length() > 0 ? result.substring(0, result.length() - 1) : result.toString();
    }

    /**
     * The gzip stream is closed before toByteArray so its trailer is in the bytes; empty or null
     * input and any IOException return null.
     */
    public static String compressForGzip(String unGzipStr) {
        String compressed = null;
        if(!TextUtils.isEmpty(unGzipStr)){
            try {
                ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(
                        baos);
                gzip.write(unGzipStr.getBytes());
                gzip.close();
                byte[] encode = baos.toByteArray();
                baos.flush();
                baos.close();
                compressed = new String(Base64.encode(encode, Base64.NO_WRAP),"UTF-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return compressed;
    }

    /**
     * Joins with no separator, and a null element appends "null".
     */
    public static String arrayToString(String[] array){
        StringBuilder sb = new StringBuilder();
        for(String value:array){
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Works like the String overload without Base64, returning null on IOException.
     */
    public static byte[] compressForGzip(byte[] unGzipBytes) {
        try {
            ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(
                    baos);
            gzip.write(unGzipBytes);
            gzip.close();
            byte[] encode = baos.toByteArray();
            baos.flush();
            baos.close();
            return encode;
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses the String compressForGzip. Reads in 1024-byte chunks until the stream is exhausted
     * and decodes with the platform default charset. Empty input or an IOException gives null,
     * while text that is not Base64 throws from the decode outside the try.
     */
    public static String decompressForGzip(String gzipStr) {
        String decompressed = null;
        if (!TextUtils.isEmpty(gzipStr)){
            byte[] compressed = Base64.decode(gzipStr, Base64.NO_WRAP);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(compressed);
                java.util.zip.GZIPInputStream ginzip = new java.util.zip.GZIPInputStream(
                        in);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = ginzip.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, len);
                }
                ginzip.close();
                in.close();
                out.close();
                decompressed = out.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return decompressed;
    }

    /**
     * Each byte is XORed with key[i % key.length] and with i & 136, so index 8 is also flipped by
     * 8 and index 3 by 0. Because XOR undoes itself, a second call with the same key restores
     * data. Null or empty data or key returns data itself.
     */
    public static byte[] xorEncrypt(byte[] data, byte[] key){
        byte[] result;
        if(data == null || data.length == 0 || key == null || key.length == 0){
            result = data;
        } else {
            result = new byte[data.length];
            for(int i=0;i<data.length;i++){
                result[i] = (byte) (data[i] ^ (key[i%key.length]) ^ (i & 136));
            }
        }
        return result;
    }
}
