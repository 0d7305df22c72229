/*
 * Collects motion-sensor samples while a user fills an input field and turns them into a score
 * through a PMML model, with all state held in one shared instance. startCollection clears the
 * buffers and registers one listener for every type in mSensorArr. It also starts a background
 * check that sets the hook and autoPkg flags. The listener appends throttled per-event value
 * arrays for five sensor types into JSON arrays. stopCollection unregisters the listener and packs
 * those arrays, together with the edit-field timing kept in Constants.timeMap, into one JSON
 * string, then derives per-sensor counts, means, variances and value-repetition features from it
 * for the model. The model output, scaled to 0..100 and lowered when a risk flag is set, is
 * returned with that JSON in a SensorResult, and the buffers are cleared again.
 */
package com.priderex.caesar.sdk.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.priderex.caesar.sdk.SensorResult;
import com.priderex.caesar.sdk.impl.EditInfo;
import com.priderex.caesar.sdk.monitor.monitor.CheckUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.dmg.pmml.FieldName;
import org.dmg.pmml.PMML;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.ModelEvaluator;
import org.jpmml.evaluator.ModelEvaluatorFactory;
import org.jpmml.evaluator.OutputField;
import org.jpmml.evaluator.TargetField;
import org.jpmml.model.SerializationUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sensor2 {

    /**
     * Log tag used by the parameterless getEditTextInfo and by the success and error callbacks in
     * uploadData.
     */
    private static final String SENSOR_TAG = "sensor_tag";

    /**
     * Model-type tags. They choose which EditInfo entry getEditTextInfo reads, they are written
     * into the packed JSON under "model", and they pick the coefficient set in the two-argument
     * inputModel.
     */
    private static final String MODEL_TYPE_PWD = "mob_pwd";
    private static final String MODEL_TYPE_VERIFY = "mob_vc";

    /**
     * Application context, stored once by init and used to read the model asset, to run the
     * CheckUtil checks and to fetch the StringUtil parameters.
     */
    private Context context;

    /**
     * Lazily created single instance. Every buffer, timestamp and flag below belongs to it, so all
     * callers share one collection session.
     */
    private static Sensor2 instance;

    /**
     * Public flags that other code can set. In the code shown, only the sensor listener reads
     * them.
     */
    public static boolean isPwdInput = false;
    public static boolean isVerifyInput = false;

    /**
     * Property names for up to three axes. packingObj uses them by position, so value i is stored
     * under keys[i].
     */
    private String[] keys = new String[]{
            "f_x",
            "f_y",
            "f_z",
    };

    /**
     * Latest raw values for each sensor type, overwritten on every event of that type that passes
     * the time checks. They refer to the event's own float array rather than a copy.
     */
    private float[] mAccelerometerValue;
    private float[] mMagneticValue;
    private float[] mOrientationValue;
    private float[] mGyroscopeValue;
    private float[] mLightValue;
    private float[] mPressureValue;
    private float[] mProximityValue;
    private float[] mGravityValue;
    /**
     * Sample buffers where each element is one event's values as a JSON array, such as
     * [0.1,9.8,0.3]. The listener fills only the accelerometer, magnetic, orientation, gyroscope
     * and gravity *Pwd arrays, and submitData reads those same arrays for both model types.
     */
    private JSONArray mAccelerometerDataPwd;
    private JSONArray mMagneticDataPwd;
    private JSONArray mOrientationDataPwd;
    private JSONArray mGyroscopeDataPwd;
    private JSONArray mLightData;
    private JSONArray mPressureData;
    private JSONArray mProximityData;
    private JSONArray mGravityDataPwd;
    private JSONArray mAccelerometerDataVc;
    private JSONArray mMagneticDataVc;
    private JSONArray mOrientationDataVc;
    private JSONArray mGyroscopeDataVc;
    private JSONArray mGravityDataVc;

    /**
     * Map from sensor key to the string form of its buffer, written by saveSensor and replaced
     * with an empty object by initData.
     */
    private JSONObject mSensorData;

    /**
     * System sensor service fetched once in init. While it is null, startCollection and
     * stopCollection skip registering and unregistering but still run the rest of their steps.
     */
    private SensorManager sensorManager;

    // 需要收集的传感器类型
    private int[] mSensorArr = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ORIENTATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT,
            Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_RELATIVE_HUMIDITY,
            Sensor.TYPE_AMBIENT_TEMPERATURE};

    /**
     * Start of the current collection in epoch milliseconds. 0 means no collection is running, and
     * the listener drops every event while it is 0. It also anchors the 10-minute cutoff.
     */
    private long startTime = 0;

    /**
     * Results of the two CheckUtil checks. They are written by the thread started in checkRisk and
     * read by stopCollection to lower high scores.
     */
    private boolean hook = false;
    private boolean autoPkg = false;

    /**
     * Creates and initialises the instance on the first call only. Later calls return the same
     * object and ignore their context argument.
     */
    public static Sensor2 getInstance(Context context) {
        if (instance == null) {
            instance = new Sensor2();
            instance.init(context);
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * does not hold on to a shorter-lived caller context.
     */
    private void init(Context context) {
        this.context = context.getApplicationContext();
        if (sensorManager == null) {
            sensorManager = (SensorManager) this.context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        }
    }

    // 开始信息收集
    public void startCollection() {
        // Fresh buffers must exist before startTime becomes non-zero. Otherwise the listener would
        // append to the previous session's arrays, or, on first use, to fields that are still
        // null.
        initData();
        // A non-zero startTime enables the listener and starts the 10-minute window.
        startTime = System.currentTimeMillis();
        currentTime = System.currentTimeMillis();
        if (sensorManager != null) {
            // Registers the one shared listener for each type at SENSOR_DELAY_NORMAL. Only five of
            // these types are buffered; events of the other registered types reach the listener's
            // default branch and are discarded.
            for (int sensor : mSensorArr) {
                sensorManager.registerListener(mySensorListener, sensorManager.getDefaultSensor(sensor),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // Runs the checks on a separate thread so startCollection returns without waiting for
        // them.
        checkRisk();
    }

    /**
     * Assigns hook and autoPkg from a new thread. stopCollection reads whatever values are present
     * when it runs, so if it runs before this thread finishes, it can see the previous session's
     * values, or false on the first session.
     */
    private void checkRisk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                hook = CheckUtil.isHook(context);
                autoPkg = CheckUtil.getAutoPkg(context);
            }
        }).start();
    }

    // 停止信息收集，并计算评分
    public SensorResult stopCollection(Handler mHandler) {
        // Unregistering comes first so no new samples arrive while the buffers are being packed.
        if (sensorManager != null) {
            sensorManager.unregisterListener(mySensorListener);
        }
        // Resetting startTime also makes any event already being delivered return early instead of
        // writing into the buffers.
        startTime = 0;
        // Packs the timing fields and buffered samples into one JSON string. The same string is
        // parsed by inputModel and returned unchanged as res.json.
        String jsonPwd = submitData(mHandler, MODEL_TYPE_PWD);
        // Calls the one-argument overload, which scores through the PMML model.
        Object scoreFromModelPwd = inputModel(jsonPwd);

        SensorResult res = new SensorResult();
        // Rounds the model output to three decimals, then scales it to a percentage. For example,
        // 0.87654 is formatted as "0.877" and becomes 87.7.
        res.score = Double.parseDouble(String.format(Locale.US, "%.3f",scoreFromModelPwd)) * 100;

        // The penalties apply only at 90 or above. With hook set, 95.0 drops to 84.0; with both
        // flags set it drops to 72.0. Any score below 90 is left unchanged.
        if (res.score >= 90) {
            if (hook) {
                res.score -= 11;
            }
            if (autoPkg) {
                res.score -= 12;
            }
        }

        res.json = jsonPwd;

        // Clears the buffers and zeroes the timeMap timing, so a following session starts from
        // nothing even if startCollection is not called first.
        initData();

        return res;
    }

    /**
     * Turns the packed JSON into the named features the PMML model expects. For each of accele,
     * magn, gyro, orie and gravity it parses the stored sample array and records the total value
     * count, the mean of the x axis, the variance of each axis, and how dominant the three most
     * frequent values are. A sensor with no samples gets zero for all of its features.
     */
    private Object inputModel(String rawJson) {
        JSONObject data = null;

        try {
            data = new JSONObject(rawJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unparseable JSON returns 0 immediately, before the model is loaded or run.
        if (data == null) {
            return 0;
        }

        // Feature map keyed by model input name. predict looks up each declared input field here
        // by its name, so a key spelled differently from the model's field is never read.
        Map<String, Double> pdata = new HashMap<>();

        try {

            // optString returns "" for a missing key. getXArr2 then fails to parse it and returns
            // null, which leads to the all-zero branch below.
            Param accelerArr = getXArr2(data.optString("accele"));
            if (accelerArr == null) {
                pdata.put("accele", 0.0);
                pdata.put("accele_var1", 0.0);
                pdata.put("accele_var2", 0.0);
                pdata.put("accele_var3", 0.0);
                pdata.put("accele_max_counts", 0.0);
                pdata.put("accele_percent", 0.0);
                pdata.put("accele_mean1", 0.0);
            } else {
                // getXArr2 gives all three axis arrays a length equal to the sample count, so this
                // value is three times the number of samples. For example, 20 samples give 60.0.
                pdata.put("accele", 0.0 + accelerArr.xValues.length + accelerArr.yValues.length + accelerArr.zValues.length);
                if (accelerArr.xValues.length > 0) {
                    double xVariance = variance(accelerArr.xValues);
                    double mean1 = mean(accelerArr.xValues);
                    pdata.put("accele_mean1", mean1);
                    pdata.put("accele_var1", xVariance);
                } else {
                    pdata.put("accele_var1", 0.0);
                    pdata.put("accele_mean1", 0.0);
                }
                if (accelerArr.yValues.length > 0) {
                    pdata.put("accele_var2", variance(accelerArr.yValues));
                } else {
                    pdata.put("accele_var2", 0.0);
                }
                if (accelerArr.zValues.length > 0) {
                    pdata.put("accele_var3", variance(accelerArr.zValues));
                } else {
                    pdata.put("accele_var3", 0.0);
                }
                // Same total as the "accele" feature; it is the denominator for the share computed
                // below.
                int allCounts = accelerArr.xValues.length + accelerArr.yValues.length + accelerArr.zValues.length;
                if (allCounts > 0) {
                    // Counts how often each distinct value occurs across all three axes together.
                    // Double keys compare by value, so 0.5 on x and 0.5 on z share one entry.
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (double vv : accelerArr.xValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : accelerArr.yValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : accelerArr.zValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    List<Integer> tmpList = new ArrayList<>();
                    for (Double dd : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(dd));
                    }
                    // Sorted ascending, so the largest counts are at the end of the list.
                    Collections.sort(tmpList);
                    // Sum of the three largest counts, or of all counts when fewer than three
                    // distinct values exist. Example: counts {0:3, 1:3, 3:2, 2:1} sort to
                    // [1,2,3,3]; the top three add up to 8, and with 9 values in all, the share is
                    // 8/9, about 0.889.
                    int max_counts = 0;
                    if(tmpList.size() <= 1) {
                        // The list cannot be empty here, because allCounts > 0 means at least one
                        // value was put in the map.
                        max_counts = tmpList.get(0);
                    } else if(tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index = tmpList.size();
                        max_counts = tmpList.get(index-1) + tmpList.get(index-2) + tmpList.get(index-3);
                    }
                    pdata.put("accele_max_counts", 0.0 + max_counts);
                    // Share of all values taken by the three most frequent ones, in the range
                    // 0..1. A signal that never changes on any axis gives 1.0.
                    pdata.put("accele_percent", max_counts*1.0/allCounts);
                } else {
                    pdata.put("accele_max_counts", 0.0);
                    pdata.put("accele_percent", 0.0);
                }

            }

            // Magnetic-field features, computed the same way as for accele but under the magn_
            // prefix.
            Param magnArr = getXArr2(data.optString("magn"));
            if (magnArr == null) {
                pdata.put("magn", 0.0);
                pdata.put("magn_var1", 0.0);
                pdata.put("magn_var2", 0.0);
                pdata.put("magn_var3", 0.0);
                pdata.put("magn_max_counts", 0.0);
                pdata.put("magn_percent", 0.0);
                pdata.put("magn_mean1", 0.0);
            } else {
                pdata.put("magn", 0.0 + magnArr.xValues.length + magnArr.yValues.length + magnArr.zValues.length);
                if (magnArr.xValues.length > 0) {
                    double xVariance = variance(magnArr.xValues);
                    double mean1 = mean(magnArr.xValues);
                    pdata.put("magn_mean1", mean1);
                    pdata.put("magn_var1", xVariance);
                } else {
                    pdata.put("magn_var1", 0.0);
                    pdata.put("magn_mean1", 0.0);
                }
                if (magnArr.yValues.length > 0) {
                    pdata.put("magn_var2", variance(magnArr.yValues));
                } else {
                    pdata.put("magn_var2", 0.0);
                }
                if (magnArr.zValues.length > 0) {
                    pdata.put("magn_var3", variance(magnArr.zValues));
                } else {
                    pdata.put("magn_var3", 0.0);
                }
                int allCounts = magnArr.xValues.length + magnArr.yValues.length + magnArr.zValues.length;
                if (allCounts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (double vv : magnArr.xValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : magnArr.yValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : magnArr.zValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    List<Integer> tmpList = new ArrayList<>();
                    for (Double dd : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(dd));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if(tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if(tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index = tmpList.size();
                        max_counts = tmpList.get(index-1) + tmpList.get(index-2) + tmpList.get(index-3);
                    }
                    pdata.put("magn_max_counts", 0.0 + max_counts);
                    pdata.put("magn_percent", max_counts*1.0/allCounts);
                } else {
                    pdata.put("magn_max_counts", 0.0);
                    pdata.put("magn_percent", 0.0);
                }

            }

            // Gyroscope features, computed with the same steps, under the gyro_ prefix.
            Param gyroArr = getXArr2(data.optString("gyro"));
            if (gyroArr == null) {
                pdata.put("gyro", 0.0);
                pdata.put("gyro_var1", 0.0);
                pdata.put("gyro_var2", 0.0);
                pdata.put("gyro_var3", 0.0);
                pdata.put("gyro_max_counts", 0.0);
                pdata.put("gyro_percent", 0.0);
                pdata.put("gyro_mean1", 0.0);
            } else {
                pdata.put("gyro", 0.0 + gyroArr.xValues.length + gyroArr.yValues.length + gyroArr.zValues.length);
                if (gyroArr.xValues.length > 0) {
                    pdata.put("gyro_var1", variance(gyroArr.xValues));
                    pdata.put("gyro_mean1", mean(gyroArr.xValues));
                } else {
                    pdata.put("gyro_var1", 0.0);
                    pdata.put("gyro_mean1", 0.0);
                }
                if (gyroArr.yValues.length > 0) {
                    pdata.put("gyro_var2", variance(gyroArr.yValues));
                } else {
                    pdata.put("gyro_var2", 0.0);
                }
                if (gyroArr.zValues.length > 0) {
                    pdata.put("gyro_var3", variance(gyroArr.zValues));
                } else {
                    pdata.put("gyro_var3", 0.0);
                }

                int allCounts = gyroArr.xValues.length + gyroArr.yValues.length + gyroArr.zValues.length;
                if (allCounts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (double vv : gyroArr.xValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : gyroArr.yValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : gyroArr.zValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    List<Integer> tmpList = new ArrayList<>();
                    for (Double dd : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(dd));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if(tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if(tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index = tmpList.size();
                        max_counts = tmpList.get(index-1) + tmpList.get(index-2) + tmpList.get(index-3);
                    }
                    pdata.put("gyro_max_counts", 0.0 + max_counts);
                    pdata.put("gyro_percent", max_counts*1.0/allCounts);
                } else {
                    pdata.put("gyro_max_counts", 0.0);
                    pdata.put("gyro_percent", 0.0);
                }
            }

            // Orientation features, computed with the same steps, under the orie_ prefix.
            Param orieArr = getXArr2(data.optString("orie"));
            if (orieArr == null) {
                pdata.put("orie", 0.0);
                pdata.put("orie_var1", 0.0);
                pdata.put("orie_var2", 0.0);
                pdata.put("orie_var3", 0.0);
                pdata.put("orie_max_counts", 0.0);
                pdata.put("orie_percent", 0.0);
                pdata.put("orie_mean1", 0.0);
            } else {
                pdata.put("orie", 0.0 + orieArr.xValues.length + orieArr.yValues.length + orieArr.zValues.length);
                if (orieArr.xValues.length > 0) {
                    pdata.put("orie_var1", variance(orieArr.xValues));
                    pdata.put("orie_mean1", mean(orieArr.xValues));
                } else {
                    pdata.put("orie_var1", 0.0);
                    pdata.put("orie_mean1", 0.0);
                }
                if (orieArr.yValues.length > 0) {
                    pdata.put("orie_var2", variance(orieArr.yValues));
                } else {
                    pdata.put("orie_var2", 0.0);
                }
                if (orieArr.zValues.length > 0) {
                    pdata.put("orie_var3", variance(orieArr.zValues));
                } else {
                    pdata.put("orie_var3", 0.0);
                }
                int allCounts = orieArr.xValues.length + orieArr.yValues.length + orieArr.zValues.length;
                if (allCounts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (double vv : orieArr.xValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : orieArr.yValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : orieArr.zValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    List<Integer> tmpList = new ArrayList<>();
                    for (Double dd : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(dd));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if(tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if(tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index = tmpList.size();
                        max_counts = tmpList.get(index-1) + tmpList.get(index-2) + tmpList.get(index-3);
                    }
                    pdata.put("orie_max_counts", 0.0 + max_counts);
                    pdata.put("orie_percent", max_counts*1.0/allCounts);
                } else {
                    pdata.put("orie_max_counts", 0.0);
                    pdata.put("orie_percent", 0.0);
                }
            }

            // Gravity features. Here the share key is spelled gravity_precent in both branches, so
            // it reaches the model only if the model's input field has that exact name.
            Param graArr = getXArr2(data.optString("gravity"));
            if (graArr == null) {
                pdata.put("gravity", 0.0);
                pdata.put("gravity_var1", 0.0);
                pdata.put("gravity_var2", 0.0);
                pdata.put("gravity_var3", 0.0);
                pdata.put("gravity_max_counts", 0.0);
                pdata.put("gravity_precent", 0.0);
                pdata.put("gravity_mean1", 0.0);
            } else {
                pdata.put("gravity", 0.0 + graArr.xValues.length + graArr.yValues.length + graArr.zValues.length);
                if (graArr.xValues.length > 0) {
                    pdata.put("gravity_var1", variance(graArr.xValues));
                    pdata.put("gravity_mean1", mean(graArr.xValues));
                } else {
                    pdata.put("gravity_var1", 0.0);
                    pdata.put("gravity_mean1", 0.0);
                }
                if (graArr.yValues.length > 0) {
                    pdata.put("gravity_var2", variance(graArr.yValues));
                } else {
                    pdata.put("gravity_var2", 0.0);
                }
                if (graArr.zValues.length > 0) {
                    pdata.put("gravity_var3", variance(graArr.zValues));
                } else {
                    pdata.put("gravity_var3", 0.0);
                }
                int allCounts = graArr.xValues.length + graArr.yValues.length + graArr.zValues.length;
                if (allCounts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (double vv : graArr.xValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : graArr.yValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    for (double vv : graArr.zValues) {
                        tmpMap.put(vv, tmpMap.get(vv) == null ? 1 : tmpMap.get(vv).intValue() + 1);
                    }
                    List<Integer> tmpList = new ArrayList<>();
                    for (Double dd : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(dd));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if(tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if(tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index = tmpList.size();
                        max_counts = tmpList.get(index-1) + tmpList.get(index-2) + tmpList.get(index-3);
                    }
                    pdata.put("gravity_max_counts", 0.0 + max_counts);
                    pdata.put("gravity_precent", max_counts*1.0/allCounts);
                } else {
                    pdata.put("gravity_max_counts", 0.0);
                    pdata.put("gravity_precent", 0.0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getScoreFromModel(pdata);

    }

    /**
     * PMML evaluator built from the bundled asset on the first scoring and reused for every later
     * call.
     */
    private Evaluator evaluator;

    /**
     * Returns the model's output object, or 0.0 if loading or evaluation throws. The asset stream
     * is closed whether or not building the evaluator succeeds.
     */
    private Object getScoreFromModel(Map<String, Double> pdata) {
        Object score = 0.0;
        try {

            if (evaluator == null) {
                InputStream is = context.getAssets().open("mob_mode_android.pmml.ser");
                try {
                    // If building fails, evaluator stays null, so the next call tries to load the
                    // asset again.
                    evaluator = createEvaluator(is);
                } finally {
                    is.close();
                }
            }

            score = predict(evaluator, pdata);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return score;
    }

    /**
     * Deserialises a serialized PMML object from the stream, wraps it in a model evaluator and
     * runs verify on it. Any failure is thrown to the caller, where getScoreFromModel catches it.
     */
    public Evaluator createEvaluator(InputStream is) throws Exception {
        PMML pmml = SerializationUtil.deserializePMML(is);

        ModelEvaluatorFactory modelEvaluatorFactory = ModelEvaluatorFactory.newInstance();
        ModelEvaluator<?> modelEvaluator = modelEvaluatorFactory.newModelEvaluator(pmml);

        modelEvaluator.verify();

        return modelEvaluator;
    }



    /**
     * Builds one argument per declared input field from pdata, evaluates the model, and returns
     * the value of the second declared output field without casting it. A field name that is
     * missing from pdata passes null to prepare.
     */
    private Object predict(Evaluator evaluator, Map<String, Double> pdata) {
        List<? extends InputField> inputFields = evaluator.getInputFields();

        // Mining schema-based mapping from active field names to raw values
        Map<FieldName, FieldValue> arguments = new LinkedHashMap<>();
        for (InputField inputField : inputFields) {
            FieldName inputFieldName = inputField.getName();

            // The lookup uses the field's string name, so pdata keys must match the model's input
            // names exactly, including case and spelling.
            Object rawValue = pdata.get(inputFieldName.getValue());

            // Transforming an arbitrary user-supplied value to a known-good Java value
            FieldValue inputFieldValue = inputField.prepare(rawValue);

            arguments.put(inputFieldName, inputFieldValue);
        }

        Map<FieldName, ?> results = evaluator.evaluate(arguments);

        TargetField targetField = evaluator.getTargetFields().get(0);
        FieldName targetFieldName = targetField.getName();

        // Index 1 selects the second output field. A model with fewer than two output fields makes
        // get throw, which getScoreFromModel turns into 0.0.
        OutputField outputField = evaluator.getOutputFields().get(1);
        FieldName outputFieldName = outputField.getName();
        Object outputFieldValue = results.get(outputFieldName);
        // Do not cast to a concrete output type (eg. to Number, Integer or Double),
        // as this will fail with ClassCastException if the actual return value is of different type (eg. Double, Integer or String, respectively).
        // The return type is only known at runtime (not at compile time), and so the decision
        // what to do with the return value must be made programmatically.

        return outputFieldValue;
    }

    /**
     * Scale factors for the two-argument inputModel. inputXX multiplies the speed and focus
     * denominators; XX divides the variance denominators.
     */
    double inputXX = 6;
    double XX = 30;

    /**
     * Replaces both factors for all later calls on the shared instance. A larger XX gives smaller
     * variance denominators, so variance features reach the 1.0 cap sooner.
     */
    public void setXs(double iXX, double xx) {
        inputXX = iXX;
        XX = xx;
    }

    /**
     * Scorer with fixed coefficients. It averages the axis variances of each sensor, turns timing
     * values and variances into ratios capped at 1.0, and maps their weighted sum through a
     * logistic curve to 0..100. It returns 0 for unparseable JSON, for a JSONException, or for a
     * modelType that matches neither tag.
     */
    private double inputModel(String rawJson, String modelType) {
        JSONObject data = null;

        try {
            data = new JSONObject(rawJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (data == null) {
            return 0;
        }

        Map<String, Double> pdata = new HashMap<>();

        try {

            // acceleScore becomes the mean of the axis variances that had samples. For example,
            // axis variances 0.2, 0.4 and 0.6 give 0.4.
            Param accelerArr = getXArr2(data.optString("accele"));
            double acceleScore = 0;
            if (accelerArr != null) {
                int index = 0;
                if (accelerArr.xValues.length > 0) {
                    index++;
                    acceleScore += variance(accelerArr.xValues);
                }
                if (accelerArr.yValues.length > 0) {
                    index++;
                    acceleScore += variance(accelerArr.yValues);
                }
                if (accelerArr.zValues.length > 0) {
                    index++;
                    acceleScore += variance(accelerArr.zValues);
                }
                // Guards the division in case no axis had samples.
                if (index > 0) {
                    acceleScore = acceleScore / index;
                }
            }


            Param magnArr = getXArr2(data.optString("magn"));
            double magnScore = 0;
            if (magnArr != null) {
                int index = 0;
                if (magnArr.xValues.length > 0) {
                    index++;
                    magnScore += variance(magnArr.xValues);
                }
                if (magnArr.yValues.length > 0) {
                    index++;
                    magnScore += variance(magnArr.yValues);
                }
                if (magnArr.zValues.length > 0) {
                    index++;
                    magnScore += variance(magnArr.zValues);
                }
                if (index > 0) {
                    magnScore = magnScore / index;
                }
            }

            Param gyroArr = getXArr2(data.optString("gyro"));
            double gyroScore = 0;
            if (gyroArr != null) {
                int index = 0;
                if (gyroArr.xValues.length > 0) {
                    index++;
                    gyroScore += variance(gyroArr.xValues);
                }
                if (gyroArr.yValues.length > 0) {
                    index++;
                    gyroScore += variance(gyroArr.yValues);
                }
                if (gyroArr.zValues.length > 0) {
                    index++;
                    gyroScore += variance(gyroArr.zValues);
                }
                if (index > 0) {
                    gyroScore = magnScore / index;
                }
            }

            Param orieArr = getXArr2(data.optString("orie"));
            double orieScore = 0;
            if (gyroArr != null) {
                int index = 0;
                if (orieArr.xValues.length > 0) {
                    index++;
                    orieScore += variance(orieArr.xValues);
                }
                if (orieArr.yValues.length > 0) {
                    index++;
                    orieScore += variance(orieArr.yValues);
                }
                if (orieArr.zValues.length > 0) {
                    index++;
                    orieScore += variance(orieArr.zValues);
                }
                if (index > 0) {
                    orieScore = magnScore / index;
                }
            }

            Param gravityArr = getXArr2(data.optString("gravity"));
            double gravityScore = 0;
            if (gyroArr != null) {
                int index = 0;
                if (gravityArr.xValues.length > 0) {
                    index++;
                    gravityScore += variance(gravityArr.xValues);
                }
                if (gravityArr.yValues.length > 0) {
                    index++;
                    gravityScore += variance(gravityArr.yValues);
                }
                if (gravityArr.zValues.length > 0) {
                    index++;
                    gravityScore += variance(gravityArr.zValues);
                }
                if (index > 0) {
                    gravityScore = gravityScore / index;
                }
            }


            // Password model: seven ratios x1..x7, each clamped to at most 1.0, feed a fixed
            // intercept and weights.
            if (MODEL_TYPE_PWD.equals(modelType)) {

                // x1 is pwdspeed divided by 1471.170283 × inputXX, capped at 1.0. With inputXX at
                // 6 the denominator is 8827.02, so a speed of 4413.51 gives 0.5 and a speed of
                // 9000 gives 1.0. getDouble also reads the numeric strings written by
                // getEditTextInfo.
                if (data.getDouble("pwdspeed") / (1471.170283 * inputXX) < 1) {
                    pdata.put("x1", data.getDouble("pwdspeed") / (1471.170283 * inputXX));
                } else {
                    pdata.put("x1", 1.0);
                }
                if (data.getDouble("pwdfocus") / (7194.496016 * inputXX) < 1) {
                    pdata.put("x2", data.getDouble("pwdfocus") / (7194.496016 * inputXX));
                } else {
                    pdata.put("x2", 1.0);
                }
                // x3 compares acceleScore with 1.421587 / XX. With XX at 30 that is about 0.04739,
                // so an acceleScore of 0.0237 gives about 0.5 and anything above 0.04739 gives
                // 1.0.
                if (acceleScore / (1.421587 / XX) < 1) {
                    pdata.put("x3", acceleScore / (1.421587 / XX));
                } else {
                    pdata.put("x3", 1.0);
                }
                if (magnScore / (12.653291 / XX) < 1) {
                    pdata.put("x4", magnScore / (12.653291 / XX));
                } else {
                    pdata.put("x4", 1.0);
                }
                if (gyroScore / (0.874174 / XX) < 1) {
                    pdata.put("x5", gyroScore / (0.874174 / XX));
                } else {
                    pdata.put("x5", 1.0);
                }
                pdata.put("x5", 0.0);
                if (orieScore / (29.254334 / XX) < 1) {
                    pdata.put("x6", orieScore / (29.254334 / XX));
                } else {
                    pdata.put("x6", 1.0);
                }
                if (gravityScore / (0.513249 / XX) < 1) {
                    pdata.put("x7", gravityScore / (0.513249 / XX));
                } else {
                    pdata.put("x7", 1.0);
                }


                // Intercept plus weighted features. With every feature at 0, y stays at -4.0855.
                double y = -4.085464644904353;
                y += pdata.get("x1") * 1.8987755601530196;
                y += pdata.get("x2") * 2.9563280594871553;
                y += pdata.get("x3") * 2.2571366909208805;
                y += pdata.get("x4") * 1.9093518787674322;
                y += pdata.get("x5") * 3.281575068947841;
                y += pdata.get("x6") * 2.691095399873856;
                y += pdata.get("x7") * 2.4801190037565273;

                // Logistic curve using 2.71828 as the base. For y = -4.0855 this gives 1/(1 +
                // 59.5), about 0.0165, returned as 1.65; y = 0 gives 50.
                y = 1D / (1 + Math.pow(2.71828, -y));
                return 100D * y;

            }

            // Verification-code model: the same ratio shapes built from vcspeed and vcfocus, with
            // a different focus denominator and its own coefficients.
            if (MODEL_TYPE_VERIFY.equals(modelType)) {

                if (data.getDouble("vcspeed") / (1471.170283 * inputXX) < 1) {
                    pdata.put("x1", data.getDouble("vcspeed") / (1471.170283 * inputXX));
                } else {
                    pdata.put("x1", 1.0);
                }
                if (data.getDouble("vcfocus") / (9402.100597 * inputXX) < 1) {
                    pdata.put("x2", data.getDouble("vcfocus") / (9402.100597 * inputXX));
                } else {
                    pdata.put("x2", 1.0);
                }
                if (acceleScore / (1.421587 / XX) < 1) {
                    pdata.put("x3", acceleScore / (1.421587 / XX));
                } else {
                    pdata.put("x3", 1.0);
                }
                if (magnScore / (12.653291 / XX) < 1) {
                    pdata.put("x4", magnScore / (12.653291 / XX));
                } else {
                    pdata.put("x4", 1.0);
                }
                if (gyroScore / (0.874174 / XX) < 1) {
                    pdata.put("x5", gyroScore / (0.874174 / XX));
                } else {
                    pdata.put("x5", 1.0);
                }
                pdata.put("x5", 0.0);
                if (orieScore / (29.254334 / XX) < 1) {
                    pdata.put("x6", orieScore / (29.254334 / XX));
                } else {
                    pdata.put("x6", 1.0);
                }
                if (gravityScore / (0.513249 / XX) < 1) {
                    pdata.put("x7", gravityScore / (0.513249 / XX));
                } else {
                    pdata.put("x7", 1.0);
                }

                // With every feature at 0, this intercept gives 1/(1 + e^3.9286), about 0.0193, so
                // the method returns about 1.93.
                double y = -3.928589627997409;
                y += pdata.get("x1") * 2.1334518295804665;
                y += pdata.get("x2") * 1.9615310864589799;
                y += pdata.get("x3") * 2.6519863840998927;
                y += pdata.get("x4") * 2.451366388338823;
                y += pdata.get("x5") * 2.9745319868471793;
                y += pdata.get("x6") * 3.431506290499593;
                y += pdata.get("x7") * 2.799320085362432;

                y = 1D / (1 + Math.pow(2.71828, -y));
                return 100D * y;

            }

        } catch (JSONException e) {
            // A missing speed or focus key makes getDouble throw, and the method then falls
            // through to return 0.
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Stores the array's string form, not the array itself, under sensorKey. A null or empty array
     * leaves the key absent from mSensorData.
     */
    private void saveSensor(String sensorKey, JSONArray array) {
        if (array != null && array.length() > 0) {
            try {
                mSensorData.put(sensorKey, array.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one object such as {"f_x":0.1,"f_y":9.8,"f_z":0.3} to sensorArray. Value arrays that
     * are empty or have more than three entries are skipped, since keys holds only three names.
     */
    private void packingObj(JSONArray sensorArray, float[] sensorValue) {
        if (sensorValue != null && sensorValue.length > 0 && sensorValue.length <= 3) {
            try {
                JSONObject data = new JSONObject();
                for (int i = 0; i < sensorValue.length; i++) {
                    data.put(keys[i], sensorValue[i]);
                }
                sensorArray.put(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 时间间隔需要控制
    private long currentTime = 0L;
    /**
     * Minimum gap in milliseconds between two stored samples of one sensor type. A sample is kept
     * only when more than 100 ms have passed since the last one kept.
     */
    private int duration = 100;

    /**
     * Time of the last stored sample for each type. These are never reset, and because they start
     * at 0, the first event of each type is always stored.
     */
    private long accNow = 0L;
    private long magNow = 0L;
    private long oriNow = 0L;
    private long gyrNow = 0L;
    private long graNow = 0L;

    /**
     * One listener shared by every registered sensor. Events are ignored while startTime is 0, or
     * once 10 minutes have passed since startCollection. Otherwise the event's values are copied
     * into a JSON array and, for the five buffered types, appended subject to that type's 100 ms
     * gap.
     */
    private SensorEventListener mySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (startTime != 0) {
                if (!isPwdInput && !isVerifyInput) {
                }
                // 1000 × 60 × 10 = 600000 ms. Later events are dropped, but the listener stays
                // registered until stopCollection.
                if (System.currentTimeMillis() - startTime > 1000 * 60 * 10) {
                    return;
                }
                if (System.currentTimeMillis() - currentTime < 150) {
                }
                currentTime = System.currentTimeMillis();
                // Locks on the listener object itself, so appends and timestamp updates for
                // different types happen one at a time even if events arrive concurrently.
                synchronized (this) {
                    int sensorType = event.sensor.getType();
                    JSONArray array = null;
                    // JSONArray accepts a primitive array from API 19 onward. Older releases copy
                    // the floats one by one as doubles. Both paths give one JSON array per event,
                    // such as [0.1,9.8,0.3].
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            array = new JSONArray(event.values);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        array = new JSONArray();
                        for (double value : event.values) {
                            try {
                                array.put(value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Null only when the array constructor threw; the event is then dropped.
                    if (array == null) {
                        return;
                    }
                    // Only these five types are buffered. Light, pressure, proximity and the other
                    // registered types fall to default and are discarded.
                    switch (sensorType) {
                        case Sensor.TYPE_ACCELEROMETER:
                            mAccelerometerValue = event.values;
                            // Example: with accNow at 1000 and duration at 100, an event at 1080
                            // only updates mAccelerometerValue; an event at 1101 is appended and
                            // moves accNow to 1101.
                            if (System.currentTimeMillis() - accNow > duration) {
                                mAccelerometerDataPwd.put(array);
                                accNow = System.currentTimeMillis();
                            }
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            mMagneticValue = event.values;
                            if (System.currentTimeMillis() - magNow > duration) {
                                mMagneticDataPwd.put(array);
                                magNow = System.currentTimeMillis();
                            }
                            break;
                        case Sensor.TYPE_ORIENTATION:
                            mOrientationValue = event.values;
                            if (System.currentTimeMillis() - oriNow > duration) {
                                mOrientationDataPwd.put(array);
                                oriNow = System.currentTimeMillis();
                            }
                            break;
                        case Sensor.TYPE_GYROSCOPE:
                            mGyroscopeValue = event.values;
                            if (System.currentTimeMillis() - gyrNow > duration) {
                                mGyroscopeDataPwd.put(array);
                                gyrNow = System.currentTimeMillis();
                            }
                            break;
                        case Sensor.TYPE_GRAVITY:
                            mGravityValue = event.values;
                            if (System.currentTimeMillis() - graNow > duration) {
                                mGravityDataPwd.put(array);
                                graNow = System.currentTimeMillis();
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
        }

        // Accuracy changes are not recorded.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Replaces every sample buffer with an empty array. Unlike initData, it leaves mSensorData and
     * the edit-field timing as they are.
     */
    public void clearSensor() {
        mAccelerometerDataPwd = new JSONArray();
        mAccelerometerDataVc = new JSONArray();
        mMagneticDataPwd = new JSONArray();
        mMagneticDataVc = new JSONArray();
        mOrientationDataPwd = new JSONArray();
        mOrientationDataVc = new JSONArray();
        mGyroscopeDataPwd = new JSONArray();
        mGyroscopeDataVc = new JSONArray();
        mLightData = new JSONArray();
        mPressureData = new JSONArray();
        mProximityData = new JSONArray();
        mGravityDataPwd = new JSONArray();
        mGravityDataVc = new JSONArray();
    }

    /**
     * 初始化收集数据
     */
    private void initData() {
        // Swaps in new empty arrays and a new mSensorData, dropping everything buffered in the
        // previous session.
        mAccelerometerDataPwd = new JSONArray();
        mAccelerometerDataVc = new JSONArray();
        mMagneticDataPwd = new JSONArray();
        mMagneticDataVc = new JSONArray();
        mOrientationDataPwd = new JSONArray();
        mOrientationDataVc = new JSONArray();
        mGyroscopeDataPwd = new JSONArray();
        mGyroscopeDataVc = new JSONArray();
        mLightData = new JSONArray();
        mPressureData = new JSONArray();
        mProximityData = new JSONArray();
        mGravityDataPwd = new JSONArray();
        mGravityDataVc = new JSONArray();
        mSensorData = new JSONObject();

        // Zeroes length, accumulated time, focus state and start time of every tracked edit field,
        // so speed and focus time cover only the coming session. Null entries are skipped.
        Set<String> keys = Constants.timeMap.keySet();
        for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            EditInfo ei = Constants.timeMap.get(key);
            if (ei != null) {
                ei.len = 0;
                ei.allTime = 0;
                ei.hasFocus = false;
                ei.startTime = 0;
            }
        }
    }

    /**
     * Builds a dash-separated string such as 1.0----2.0---- from the values. The string stays
     * local to the method.
     */
    private void log(float[] values) {
        StringBuffer sp = new StringBuffer();
        for (float value : values) {
            sp.append(value).append("----");
        }
    }

    /**
     * Builds and returns a JSON string holding the timing fields from getEditTextInfo, the model
     * tag, and each sample buffer's string form under accele, magn, gyro, orie and gravity.
     */
    private String submitData(Handler mHandler, String modelType) {
        // 密码页面输入
        Map<String, String> params = new HashMap<>();
        // Called first so the timing keys are present. It also closes any focus interval still
        // open, which changes the shared EditInfo entry.
        getEditTextInfo(params, modelType);
        params.put("model", modelType);

        if (MODEL_TYPE_PWD.equals(modelType)) {
            // The values are JSON text rather than nested arrays, so inputModel parses them again
            // through getXArr2.
            params.put("accele", mAccelerometerDataPwd.toString());
            params.put("magn", mMagneticDataPwd.toString());
            params.put("gyro", mGyroscopeDataPwd.toString());
            params.put("orie", mOrientationDataPwd.toString());
            params.put("gravity", mGravityDataPwd.toString());
        }

        // 验证码页面
        if (MODEL_TYPE_VERIFY.equals(modelType)) {
            // The verify tag reads the same *Pwd buffers as the password tag, since those are the
            // only ones the listener fills.
            params.put("accele", mAccelerometerDataPwd.toString());
            params.put("magn", mMagneticDataPwd.toString());
            params.put("gyro", mGyroscopeDataPwd.toString());
            params.put("orie", mOrientationDataPwd.toString());
            params.put("gravity", mGravityDataPwd.toString());
        }
        // Every value is a string, so numbers such as pwdspeed appear quoted in the result.
        JSONObject jsonObject = new JSONObject(params);
        return jsonObject.toString();
    }

    /**
     * Logs content in chunks of 3 × 1024 = 3072 characters; a null or empty tag or content logs
     * nothing. Each pass logs the first 3072 characters and removes that text from content with
     * String.replace, which drops every occurrence of it. Whatever remains is logged last.
     */
    private void logInSegments(String tag, String content) {
        // 打印日志有长度限制，故分段
        if (tag == null || tag.length() == 0
                || content == null || content.length() == 0)
            return;

        int segmentSize = 3 * 1024;
        while (content.length() > segmentSize) {
            String logContent = content.substring(0, segmentSize);
            content = content.replace(logContent, "");
            Log.i(tag, logContent);
        }
        Log.i(tag, content);
    }

    /**
     * Writes speed and focus-time strings for the edit field matching modelType: pwd_info for the
     * password tag and verify_code_info for the verify tag. If that entry is absent, both values
     * are "0".
     */
    private void getEditTextInfo(Map<String, String> params, String modelType) {
        if (MODEL_TYPE_PWD.equals(modelType)) {

            // Defaults, overwritten below whichever branch runs.
            params.put("pwdspeed", String.valueOf(0));
            params.put("pwdfocus", String.valueOf(0));

            EditInfo ei = Constants.timeMap.get("pwd_info");
            if (ei == null) {
                params.put("pwdspeed", "0");
                params.put("pwdfocus", "0");
            } else {
                // If the field is still focused, adds the open interval to allTime and clears
                // hasFocus, so a later call does not count it again. Example: startTime 10000, now
                // 12500 and allTime 1500 give 4000.
                if (ei.hasFocus) {
                    ei.allTime = System.currentTimeMillis() - ei.startTime + ei.allTime;
                    ei.hasFocus = false;
                }
                // Average milliseconds per character, using long division truncated to int. For
                // example, 4000 ms over 6 characters gives 666. A len of 0 leaves speed at 0
                // instead of dividing by zero.
                int speed = 0;
                if (ei.len > 0) {
                    speed = (int) (ei.allTime / ei.len);
                }
                params.put("pwdspeed", String.valueOf(speed));
                params.put("pwdfocus", String.valueOf(ei.allTime));
            }
        }
        if (MODEL_TYPE_VERIFY.equals(modelType)) {
            params.put("vcspeed", String.valueOf(0));
            params.put("vcfocus", String.valueOf(0));
            EditInfo ei = Constants.timeMap.get("verify_code_info");
            if (ei == null) {
                params.put("vcspeed", "0");
                params.put("vcfocus", "0");
            } else {
                // Closes the open focus interval for the verify field in the same way as for the
                // password field.
                if (ei.hasFocus) {
                    ei.allTime = System.currentTimeMillis() - ei.startTime + ei.allTime;
                    ei.hasFocus = false;
                }
                int speed = 0;
                if (ei.len > 0) {
                    speed = (int) (ei.allTime / ei.len);
                }
                params.put("vcspeed", String.valueOf(speed));
                params.put("vcfocus", String.valueOf(ei.allTime));
            }
        }
    }

    /**
     * Puts "0" under all four timing keys for both model types.
     */
    private void initEditValue(Map<String, String> map) {
        map.put("pwdspeed", String.valueOf(0));
        map.put("pwdfocus", String.valueOf(0));
        map.put("vcspeed", String.valueOf(0));
        map.put("vcfocus", String.valueOf(0));
    }


    // 编辑框时间信息
    private JSONArray getEditTextInfo() {
        // Builds one object per timeMap entry with edit_key, speed and focusTime. For example, key
        // pwd_info becomes edit_key pwd.
        JSONArray jsonArr = new JSONArray();
        for (String key : Constants.timeMap.keySet()) {
            EditInfo ei = Constants.timeMap.get(key);
            JSONObject obj = new JSONObject();
            try {
                obj.put("edit_key", key.replace("_info", ""));
                // Closes an interval that is still open, with the same effect on the shared
                // EditInfo as in the two-argument overload.
                if (ei.hasFocus) {
                    ei.allTime = System.currentTimeMillis() - ei.startTime + ei.allTime;
                    ei.hasFocus = false;
                }
                if (ei.len > 0) {
                    obj.put("speed", (int) (ei.allTime / ei.len));
                } else {
                    obj.put("speed", 0);
                }
                obj.put("focusTime", ei.allTime);
                jsonArr.put(obj);
            } catch (Exception e) {
                // A null entry throws inside the try block; after its stack trace is printed, that
                // entry is skipped and the loop goes on.
                e.printStackTrace();
            }

        }
        Log.i(SENSOR_TAG, jsonArr.toString());
        return jsonArr;
    }

    /**
     * 上传收集到的数据。
     */
    private void uploadData(final Map<String, String> params, final Handler mHandler) {

        // Sends params as a POST form to the stored url, using the queue returned by
        // HmMobileClientStub for this context.
        RequestQueue mRequestQueue = HmMobileClientStub.getInstance(context).getRequestQueue(context);

        // The url comes from StringUtil.getParam with "" as the default. An empty value only logs
        // an error, and no request is queued.
        final String url = (String) StringUtil.getParam(context, "url", "");

        if (TextUtils.isEmpty(url)) {
            PriderexLogger.e("The host is null");
        } else {
            // The cdseq and vrrr values are passed as the first two constructor arguments of
            // FormRequestWithJSONResult.
            String seq = (String) StringUtil.getParam(context, "cdseq", "");
            String vrr = (String) StringUtil.getParam(context, "vrrr", "");
            FormRequestWithJSONResult request = new FormRequestWithJSONResult(seq, vrr, Request.Method.POST, url, params, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (mHandler != null) {
                            }
                            try {
                                // A successful response is only logged.
                                Log.e(SENSOR_TAG, "response : " + response.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures go to handleException with the model tag from params, so the
                    // Handler message names the model concerned.
                    handleException(error, mHandler, params.get("model"));
                    if (error != null && error.getMessage() != null) {
                        Log.e(SENSOR_TAG, error.getMessage());
                    }
                }
            }, true);
            request.setNeedAuth(true);
            mRequestQueue.add(request);
        }
    }

    /**
     * 根据请求出错类型发送错误信息
     */
    private void handleException(Throwable t, Handler mHandler, String modelType) {
        // Concatenates the cause and the message; a null for either shows as "null".
        PriderexLogger.d("handleException." + t.getCause() + t.getMessage());
        // 110 is the fallback code for any throwable type not matched below.
        int error = 110;
        String msg = t.getMessage();
        // NoConnectionError is tested before NetworkError because Volley makes it a subclass of
        // NetworkError. With the order reversed, it would be reported as 107.
        if (t instanceof NoConnectionError) {
            error = 105;
        } else if (t instanceof NetworkError
                || t instanceof UnknownHostException
                || t instanceof HttpHostConnectException) {
            error = 107;
        } else if (t instanceof ServerError) {
            error = 106;
        } else if (t instanceof TimeoutError
                || t instanceof ConnectTimeoutException
                || t instanceof SocketTimeoutException) {
            error = 109;
        } else if (t instanceof ParseError
                || t instanceof JSONException) {
            // Parse failures, from Volley or from org.json, map to 108.
            error = 108;
        } else if (t instanceof AuthFailureError) {
            error = 111;
        }

        // Without a Handler, the code is computed but never delivered.
        if (mHandler != null) {
            // The message carries what = Constants.SENSOR_WHAT and a Bundle with status, Score
            // fixed at 0, msg and model_type.
            Message message = Message.obtain();
            message.what = Constants.SENSOR_WHAT;
            Bundle bundle = new Bundle();
            bundle.putInt("status", error);
            bundle.putInt("Score", 0);
            bundle.putString("msg", t.getMessage());
            bundle.putString("model_type", modelType);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Returns the first value of each sample; for example, [[1,2],[],[5]] gives [1.0, 0.0, 5.0].
     * Returns null when content is not a JSON array or is empty. A sample that is not an array
     * leaves 0.0 at its index.
     */
    private double[] getXArr(String content) {
        double[] values = null;
        JSONArray array = null;
        try {
            array = new JSONArray(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (array == null || array.length() <= 0) {
            return values;
        }
        values = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONArray ja;
            try {
                ja = array.getJSONArray(i);
                if (ja == null || ja.length() <= 0) {
                    values[i] = 0.0;
                } else {
                    values[i] = ja.getDouble(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Splits a JSON array of samples into x, y and z arrays of equal length, leaving any component
     * a sample lacks at 0.0. For example, [[1,2,3],[4]] gives x [1,4], y [2,0] and z [3,0].
     * Returns null for unparseable or empty content.
     */
    private Param getXArr2(String content) {
        Param param = null;

        JSONArray array = null;
        try {
            array = new JSONArray(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (array != null && array.length() > 0) {
            param = new Param();
            param.xValues = new double[array.length()];
            param.yValues = new double[array.length()];
            param.zValues = new double[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONArray ja;
                try {
                    ja = array.getJSONArray(i);
                    if (ja != null && ja.length() > 0) {
                        if (ja.length() >= 1) {
                            param.xValues[i] = ja.getDouble(0);
                        }
                        if (ja.length() >= 2) {
                            param.yValues[i] = ja.getDouble(1);
                        }
                        if (ja.length() >= 3) {
                            param.zValues[i] = ja.getDouble(2);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return param;
    }

    /**
     * Holder for the three equal-length axis arrays produced by getXArr2.
     */
    private class Param {
        public double[] xValues;
        public double[] yValues;
        public double[] zValues;
    }

    // 方差
    private double variance(double[] x) {
        // Population variance, dividing by m rather than m - 1. For example, [1,2,3] has mean 2
        // and gives (1+0+1)/3 ≈ 0.667. An empty array gives NaN from 0/0.
        int m = x.length;
        double sum = 0;
        double avg = mean(x);
        for (int i = 0; i < m; i++) {// 求方差
            sum += Math.pow((x[i] - avg), 2);
        }
        return sum / m;
    }

    // 均值
    private double mean(double[] x) {
        // Arithmetic mean; an empty array gives 0/0, which is NaN for doubles.
        return sum(x) / x.length;
    }

    // 求和
    private double sum(double[] x) {
        // Plain running total, starting at 0 for an empty array.
        int len = x.length;
        double sum = 0;
        for (int i = 0; i < len; i++)
            sum += x[i];
        return sum;
    }
}
