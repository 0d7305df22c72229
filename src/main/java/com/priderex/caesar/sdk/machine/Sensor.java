/*
 * Collects motion-sensor samples and text-entry timing, scores them with a PMML model, and posts
 * the raw data and the score to a configured server. getInstance builds one shared object.
 * startCollection clears every buffer and registers the sensor listener, which stores throttled
 * readings for five sensor types, while registerEditText records the gap and length change of each
 * edit to one field. stopCollection unregisters the listener, snapshots the buffers, gets a result
 * from LoadPmml, queues a plain upload and an encrypted, MD5-signed report, then clears the
 * buffers and returns the combined JSON. The buffers exist only after startCollection or
 * clearSensor has run, so one of them must come before stopCollection.
 */
package com.priderex.caesar.sdk.machine;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.priderex.caesar.sdk.common.HmMobileClientStub;
import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.monitor.common.CurrentAppInfo;
import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.priderex.caesar.sdk.volley.toolbox.FormRequestWithJSONResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * 机器识别
 */
public class Sensor {
    /**
     * Single shared instance, created lazily by getInstance. Later calls return it unchanged,
     * whatever context they pass.
     */
    private static Sensor instance;
    /**
     * Application context stored by init. getScoreFromModel uses it to open the bundled model
     * asset and request uses it for configuration, so it must be set before either runs.
     */
    private Context context;
    private final String SENSOR_TAG = "sensor_tag";
    /**
     * x,y,z对应的key
     */
    private String[] keys = {"f_x", "f_y", "f_z"};
    /**
     * 传感器管理类的对象
     */
    private SensorManager sensorManager;
    /**
     * 所有关注的传感器的数组
     */
    private int[] mSensorArr = {android.hardware.Sensor.TYPE_ACCELEROMETER, android.hardware.Sensor.TYPE_MAGNETIC_FIELD,
            android.hardware.Sensor.TYPE_ORIENTATION, android.hardware.Sensor.TYPE_GYROSCOPE,
            android.hardware.Sensor.TYPE_LIGHT, android.hardware.Sensor.TYPE_PRESSURE,
            android.hardware.Sensor.TYPE_PROXIMITY, android.hardware.Sensor.TYPE_GRAVITY,
            android.hardware.Sensor.TYPE_LINEAR_ACCELERATION, android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY,
            android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE};
    /**
     * 开始收集的时间,为0表示没有收集
     */
    private long startTime = 0;

    /**
     * Per-sensor sample buffers, each a JSONArray holding one JSON array of values per stored
     * event. initData and clearSensor replace all thirteen with empty arrays, so they are null
     * until one of those runs. The listener appends only to the accelerometer, magnetic,
     * orientation, gyroscope and gravity Pwd buffers.
     */
    private JSONArray mAccelerometerDataPwd;
    private JSONArray mAccelerometerDataVc;
    private JSONArray mMagneticDataPwd;
    private JSONArray mMagneticDataVc;
    private JSONArray mOrientationDataPwd;
    private JSONArray mOrientationDataVc;
    private JSONArray mGyroscopeDataPwd;
    private JSONArray mGyroscopeDataVc;
    private JSONArray mLightData;
    private JSONArray mPressureData;
    private JSONArray mProximityData;
    private JSONArray mGravityDataPwd;
    private JSONArray mGravityDataVc;

    /**
     * Holds stringified light, pressure and proximity buffers written by saveSensor. initData
     * recreates it, and clearSensor leaves it as it is.
     */
    private JSONObject mSensorData;
    /**
     * 加速度的数组，其存储&获取只能是 x y z
     */
    private float[] mAccelerometerValue;
    /**
     * Latest raw value array per sensor type. The listener assigns the event's own array without
     * copying it. recordSensorData reads the light, pressure and proximity entries.
     */
    private float[] mMagneticValue;
    private float[] mOrientationValue;
    private float[] mGyroscopeValue;
    private float[] mLightValue;
    private float[] mPressureValue;
    private float[] mProximityValue;
    private float[] mGravityValue;
    private boolean hook = false;
    private boolean autoPkg = false;
    public static boolean isPwdInput = false;
    public static boolean isVerifyInput = false;
    /**
     * Model type strings. inputModel(String, String), submitData and getEditTextInfo compare them
     * with equals to pick the feature keys and coefficients. Any other value takes the fallback
     * branch, which yields 0.0 or adds no fields.
     */
    private static final String MODEL_TYPE_PWD = "mob_pwd";
    private static final String MODEL_TYPE_VERIFY = "mob_vc";

    /**
     * The null check runs without synchronization. The first caller's context is the only one
     * passed to init; later contexts are ignored.
     */
    public static Sensor getInstance(Context mContext) {
        if (null == instance) {
            instance = new Sensor();
            instance.init(mContext);
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the caller's context, so the long-lived singleton
     * does not hold a shorter-lived one. The SensorManager is fetched once. getSystemService can
     * return null, and startCollection and stopCollection both check for that before use.
     */
    private void init(Context mContext) {
        context = mContext.getApplicationContext();
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        }
    }

    /**
     * Resets buffers and edit counters before setting startTime, so the first events land in empty
     * arrays. A nonzero startTime is what lets onSensorChanged store data. Calling this again
     * mid-session discards the samples gathered so far and restarts the ten-minute window.
     */
    public void startCollection() {
        initData();
        startTime = System.currentTimeMillis();
        currentTime = System.currentTimeMillis();
        if (null != sensorManager) {
            for (int type : mSensorArr) {
                // getDefaultSensor returns the device's default sensor for each listed type.
                // Registration uses SENSOR_DELAY_NORMAL, and the listener then drops samples
                // closer together than duration.
                android.hardware.Sensor sensor = sensorManager.getDefaultSensor(type);
                sensorManager.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * 停止收集，并返回处理结果json
     *
     * @param context       Context
     * @param touchArr      触摸数据
     * @param modelFileName 模型名称
     * @return 处理结果
     */
    public String stopCollection(Context context, String touchArr, String modelFileName) {
        // The listener is removed first, and then startTime is set to 0. Any event already queued
        // hits the early return in onSensorChanged instead of writing into the buffers being read
        // below.
        if (null != sensorManager) {
            sensorManager.unregisterListener(mySensorListener);
        }
        startTime = 0;

        // Snapshots the buffers as JSON text before initData replaces them. Each text looks like
        // [[0.1,9.8,0.2],[0.2,9.7,0.1]]. jArr holds the edit intervals gathered by
        // registerEditText, and touchArr is passed through unchanged.
        Result result = new Result();
        result.acceleInfo = mAccelerometerDataPwd.toString();
        result.gravityInfo = mGravityDataPwd.toString();
        result.gyro = mGyroscopeDataPwd.toString();
        result.magn = mMagneticDataPwd.toString();
        result.orie = mOrientationDataPwd.toString();
        result.inputInfo = jArr.toString();
        result.touchInfo = touchArr;

        //从pmml文件中加载数据
        Object object = LoadPmml.getInstance().loadPmml(context,result,modelFileName);

        // Response returned to the caller. It holds the result text plus every raw field of the
        // snapshot. A JSONException part-way only prints a trace, and the object is returned with
        // whatever keys were already added.
        JSONObject resultObj = new JSONObject();
        try {
            resultObj.put("res", object.toString());
            resultObj.put("acceleInfo", result.acceleInfo);
            resultObj.put("gravityInfo", result.gravityInfo);
            resultObj.put("gyro", result.gyro);
            resultObj.put("magn", result.magn);
            resultObj.put("orie", result.orie);
            resultObj.put("inputInfo", result.inputInfo);
            resultObj.put("touchInfo", result.touchInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Queued before the identifier check below. uploadData does its own host and identifier
        // checks and returns without queueing if they fail.
        uploadData(result, context, object.toString());

        // Buffers and edit counters are reset only after their text has been copied into result
        // and resultObj. The returned JSON still carries this session's data, while the next
        // session starts empty.
        initData();
        String uuid = StringUtil.getUuid(context, PriderexDidController.versionType);
        String did = StringUtil.getDeviceId(context, PriderexDidController.versionType);
        // With neither a device id nor a uuid, the threat report is skipped, but the caller still
        // gets the full result JSON.
        if (TextUtils.isEmpty(did) && TextUtils.isEmpty(uuid)) {
            PriderexLogger.e("did and uuid is null");
            return resultObj.toString();
        }
        Log.e("EVENT", object.toString());
        // The report body carries only the result text under manMachine. request adds the
        // signature, app information and identifiers.
        JSONObject attackMonitor = new JSONObject();
        try {
            attackMonitor.put("manMachine", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(attackMonitor, context, uuid);
        return resultObj.toString();
    }

    /**
     * Builds a signed, encrypted report and adds it to the shared Volley queue, so this returns
     * before any response arrives. The signature is the MD5 of
     * "timestamp=<ms>&userId=<appId>&userKey=<appKey>". With timestamp 1000, appId "a" and appKey
     * "k", it hashes "timestamp=1000&userId=a&userKey=k". The same timestamp is sent alongside the
     * signature so the receiver can rebuild the signed text. Any exception, including from
     * encryption or queue setup, is caught and only printed.
     */
    private static void request(JSONObject attackMonitor, final Context mContext, final String uuid) {
        try {
            JSONObject currentAppInfo = new CurrentAppInfo().getCurrentAppInfo(mContext);
            long timestamp = System.currentTimeMillis();
            // The app id, app key and session id are read from values stored under these keys by
            // StringUtil.getParam and cast to String.
            String appId = (String) StringUtil.getParam(mContext, "cdseq", "");
            String appKey = (String) StringUtil.getParam(mContext, "vrrr", "");
            String sessionId = (String) StringUtil.getParam(mContext, "sessionid", "");
            JSONObject json = new JSONObject();
            //生成签名
            String signature = "timestamp=" + timestamp + "&userId=" + appId + "&userKey=" + appKey;
            signature = MD5Util.GetMD5Code(signature);
            json.put("signature", signature);
            json.put("timestamp", String.valueOf(timestamp));
            json.put("userId", appId);
            json.put("type", "Android");
            json.put("attackMonitor", attackMonitor);
            json.put("currentAppInfo", currentAppInfo);
            json.put("event_type", "attack");
            json.put("uuid", uuid);
            //加密
            Map<String, String> param = new HashMap<>();
            Map<String, String> headerParam = new HashMap<>();
            // The whole JSON body, including the signature, is encrypted by StringUtil.encrypted
            // and sent as the single form field "data". sessionId goes beside it in plain form.
            String data = StringUtil.encrypted(json.toString());
            param.put("data", data);
            param.put("sessionId", sessionId);
            headerParam.put("app-type", "android");
            headerParam.put("secretId", (String) StringUtil.getParam(mContext, "secret_id", ""));

            String monitorHost = (String) StringUtil.getParam(mContext, "url", "");
            // The endpoint path is appended to the stored host value.
            String reqUrl = monitorHost + "/rest/device/threatPerception";

            // The app id and key are passed to the request class along with the form fields and
            // headers. Both listeners only log through PriderexLogger, so the caller never learns
            // the outcome.
            FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId, appKey, Request.Method.POST, reqUrl, param, headerParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            PriderexLogger.e(response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    PriderexLogger.e(error.getMessage());
                }
            },
                    true);
            req.setNeedAuth(true);
            // HmMobileClientStub supplies the shared queue, so this request is dispatched on
            // Volley's threads alongside the SDK's other requests.
            RequestQueue mRequestQueue = HmMobileClientStub.getInstance(mContext).getRequestQueue(mContext);
            mRequestQueue.add(req);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wall-clock time of the last event that passed the collection-window check. startCollection
     * also sets it.
     */
    private long currentTime = 0;
    /**
     * 采集的时间 单位为millisecond
     */
    private int duration = 20;
    //加速度传感器采集数据的时间
    private long accNow = 0;
    //磁场传感器采集数据的时间
    private long magNow = 0;
    //方向传感器采集数据的时间
    private long oriNow = 0;
    //陀螺仪传感器采集数据的时间
    private long gyrNow = 0;
    //重力传感器采集数据的时间
    private long graNow = 0;

    /**
     * 监听传感器
     */
    private SensorEventListener mySensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Ignores events when collection is stopped (startTime 0) or more than 600000 ms (ten
            // minutes) after startCollection. The listener stays registered past that window but
            // stores nothing.
            if (startTime == 0 || System.currentTimeMillis() - startTime > 600000) {
                return;
            }
            currentTime = System.currentTimeMillis();
            // Locks on the listener object itself, so two callbacks cannot append to the buffers
            // or update the timestamps at the same time.
            synchronized (this) {
                JSONArray array = null;
                int sensorType = event.sensor.getType();
                //value数值
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        array = new JSONArray(event.values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    array = new JSONArray();
                    for (float f : event.values) {
                        double jsonDouble = f;
                        try {
                            array.put(jsonDouble);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // array stays null only when the JSONArray constructor threw; such an event is
                // skipped entirely.
                if (null != array) {
                    // Only five sensor types are handled. Light, pressure, proximity, linear
                    // acceleration, humidity and temperature events fall through without effect.
                    switch (sensorType) {
                        case android.hardware.Sensor.TYPE_ACCELEROMETER://加速度传感器
                            // The latest value is kept for every event, while the buffer only gets
                            // events at least duration apart. The same pattern repeats for the
                            // magnetic, orientation, gyroscope and gravity cases.
                            mAccelerometerValue = event.values;
                            //两次采集时间差大于duration，则采集该次数据；等待duration毫秒才会去获取下次值
                            if ((System.currentTimeMillis() - accNow) > duration) {
                                //采到的加速度存储
                                mAccelerometerDataPwd.put(array);
                                accNow = System.currentTimeMillis();
                            }
                            break;
                        case android.hardware.Sensor.TYPE_MAGNETIC_FIELD://磁场传感器
                            mMagneticValue = event.values;
                            if ((System.currentTimeMillis() - magNow) > duration) {
                                mMagneticDataPwd.put(array);
                                magNow = System.currentTimeMillis();
                            }
                            break;
                        case android.hardware.Sensor.TYPE_ORIENTATION://方向传感器
                            mOrientationValue = event.values;
                            if ((System.currentTimeMillis() - oriNow) > duration) {
                                mOrientationDataPwd.put(array);
                                oriNow = System.currentTimeMillis();
                            }
                            break;
                        case android.hardware.Sensor.TYPE_GYROSCOPE://陀螺仪传感器
                            mGyroscopeValue = event.values;
                            if ((System.currentTimeMillis() - gyrNow) > duration) {
                                mGyroscopeDataPwd.put(array);
                                gyrNow = System.currentTimeMillis();
                            }
                            break;
                        case android.hardware.Sensor.TYPE_GRAVITY://重力传感器
                            mGravityValue = event.values;
                            if ((System.currentTimeMillis() - graNow) > duration) {
                                mGravityDataPwd.put(array);
                                graNow = System.currentTimeMillis();
                            }
                            break;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

        }
    };

    /**
     * Per-field typing state, keyed as KEY_PWD or KEY_VERIFY_CODE plus EDIT_SUFFIX, e.g.
     * "pwd_info". initData zeroes each entry's len, allTime, hasFocus and startTime but keeps the
     * entries. getEditTextInfo reads them.
     */
    private Map<String, EditInfo> timeMap = new HashMap<>();

    private String EDIT_SUFFIX = "_info";
    String KEY_PWD = "pwd";
    String KEY_VERIFY_CODE = "verify_code";

    /**
     * Typing trackers for the field passed to registerEditText. A lastChangeTime of 0 means the
     * field is not focused, so the next text change re-arms timing instead of recording an
     * interval.
     */
    private long lastChangeTime = 0;
    private int lastChangeLen = 0;

    /**
     * Edit log of {"it": milliseconds since focus or previous change, "len": change in text
     * length} objects. registerEditText resets it, and stopCollection sends it as inputInfo.
     */
    private JSONArray jArr = new JSONArray();


    /**
     * Parses a JSON object whose keys accele, magn, gyro, orie and gravity each hold a stringified
     * array of [x,y,z] arrays, as submitData writes them. It builds seven features per sensor and
     * scores them through getScoreFromModel. Unparseable input returns the boxed integer 0 rather
     * than a Double.
     */
    private Object inputModel(String model) {
        JSONObject resultObject = null;

        try {
            resultObject = new JSONObject(model);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (resultObject == null) {
            return 0;
        }

        // Feature map keyed by the model's input field names. Any exception below is caught after
        // the try block, and the partly filled map is still scored.
        Map<String, Double> map = new HashMap<>();
        try {
            //accelerometer加速度
            Param acceleParam = getXArr2(resultObject.optString("accele"));
            if (acceleParam == null) {
                map.put("accele", 0.0);
                map.put("accele_var1", 0.0);
                map.put("accele_var2", 0.0);
                map.put("accele_var3", 0.0);
                map.put("accele_max_counts", 0.0);
                map.put("accele_percent", 0.0);
                map.put("accele_mean1", 0.0);
            } else {
                // getXArr2 sizes all three axis arrays to the sample count, so this count is three
                // times the number of samples: four samples give 12.
                map.put("accele", (double) (acceleParam.xValues.length + acceleParam.yValues.length + acceleParam.zValues.length));
                //方差
                if (acceleParam.xValues.length > 0) {
                    // Population variance and mean of the x axis, e.g. x = [1,2,3] gives mean 2
                    // and variance 0.667. Only the x axis contributes a mean feature, while all
                    // three axes get variances.
                    double xVariance = variance(acceleParam.xValues);
                    //平均值
                    double xMean = mean(acceleParam.xValues);
                    map.put("accele_mean1", xMean);
                    map.put("accele_var1", xVariance);
                } else {
                    map.put("accele_var1", 0.0);
                    map.put("accele_mean1", 0.0);
                }
                if (acceleParam.yValues.length > 0) {
                    double yVariance = variance(acceleParam.yValues);
                    map.put("accele_var2", yVariance);
                } else {
                    map.put("accele_var2", 0.0);
                }
                if (acceleParam.zValues.length > 0) {
                    double zVariance = variance(acceleParam.zValues);
                    map.put("accele_var3", zVariance);
                } else {
                    map.put("accele_var3", 0.0);
                }
                //出现次数最多的三个值的次数及占比
                int all_counts = acceleParam.xValues.length + acceleParam.yValues.length + acceleParam.zValues.length;
                if (all_counts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (Double vv : acceleParam.xValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : acceleParam.yValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : acceleParam.zValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    List<Integer> tmpList = new ArrayList<Integer>();
                    for (Double vv : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(vv));
                    }
                    // Counts are sorted ascending, so the last three are the largest. With fewer
                    // than three distinct values, every count is summed, which equals all_counts.
                    // Example: x=[1,1,2], y=[1,3,4], z=[2,2,5] gives counts 3,3,1,1,1; the top
                    // three sum to 7, and 7/9 ≈ 0.778 is stored as accele_percent.
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if (tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if (tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index0 = tmpList.size() - 1;
                        int index1 = tmpList.size() - 2;
                        int index2 = tmpList.size() - 3;
                        max_counts = tmpList.get(index0) + tmpList.get(index1) + tmpList.get(index2);
                    }
                    map.put("accele_max_counts", (double) max_counts);
                    map.put("accele_percent", (double) max_counts / all_counts);
                } else {
                    map.put("accele_max_counts", 0.0);
                    map.put("accele_percent", 0.0);
                }
            }
            //magn磁场
            Param magnParam = getXArr2(resultObject.optString("magn"));
            if (magnParam == null) {
                map.put("magn", 0.0);
                map.put("magn_var1", 0.0);
                map.put("magn_var2", 0.0);
                map.put("magn_var3", 0.0);
                map.put("magn_max_counts", 0.0);
                map.put("magn_percent", 0.0);
                map.put("magn_mean1", 0.0);
            } else {
                map.put("magn", (double) (magnParam.xValues.length + magnParam.yValues.length + magnParam.zValues.length));
                //方差
                if (magnParam.xValues.length > 0) {
                    double xVariance = variance(magnParam.xValues);
                    double xMean = mean(magnParam.xValues);
                    map.put("magn_mean1", xMean);
                    map.put("magn_var1", xVariance);
                } else {
                    map.put("magn_var1", 0.0);
                    map.put("magn_mean1", 0.0);
                }
                if (magnParam.yValues.length > 0) {
                    double yVariance = variance(magnParam.yValues);
                    map.put("magn_var2", yVariance);
                } else {
                    map.put("magn_var2", 0.0);
                }
                if (magnParam.zValues.length > 0) {
                    double zVariance = variance(magnParam.zValues);
                    map.put("magn_var3", zVariance);
                } else {
                    map.put("magn_var3", 0.0);
                }
                //出现次数最多的三个值的次数及占比
                int all_counts = magnParam.xValues.length + magnParam.yValues.length + magnParam.zValues.length;
                if (all_counts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (Double vv : magnParam.xValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : magnParam.yValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : magnParam.zValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    List<Integer> tmpList = new ArrayList<Integer>();
                    for (Double vv : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(vv));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if (tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if (tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index0 = tmpList.size() - 1;
                        int index1 = tmpList.size() - 2;
                        int index2 = tmpList.size() - 3;
                        max_counts = tmpList.get(index0) + tmpList.get(index1) + tmpList.get(index2);
                    }
                    map.put("magn_max_counts", (double) max_counts);
                    map.put("magn_percent", (double) max_counts / all_counts);
                } else {
                    map.put("magn_max_counts", 0.0);
                    map.put("magn_percent", 0.0);
                }
            }
            //gyro 陀螺仪
            Param gry = getXArr2(resultObject.optString("gyro"));
            if (gry == null) {
                map.put("gyro", 0.0);
                map.put("gyro_var1", 0.0);
                map.put("gyro_var2", 0.0);
                map.put("gyro_var3", 0.0);
                map.put("gyro_max_counts", 0.0);
                map.put("gyro_percent", 0.0);
                map.put("gyro_mean1", 0.0);
            } else {
                map.put("gyro", (double) (gry.xValues.length + gry.yValues.length + gry.zValues.length));
                //方差
                if (gry.xValues.length > 0) {
                    map.put("gyro_var1", variance(gry.xValues));
                    map.put("gyro_mean1", mean(gry.xValues));
                } else {
                    map.put("gyro_var1", 0.0);
                    map.put("gyro_mean1", 0.0);
                }
                if (gry.yValues.length > 0) {
                    map.put("gyro_var2", variance(gry.yValues));
                } else {
                    map.put("gyro_var2", 0.0);
                }
                if (gry.zValues.length > 0) {
                    map.put("gyro_var3", variance(gry.zValues));
                } else {
                    map.put("gyro_var3", 0.0);
                }
                //出现次数最多的三个值的次数及占比
                int all_counts = gry.xValues.length + gry.yValues.length + gry.zValues.length;
                if (all_counts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (Double vv : gry.xValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : gry.yValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : gry.zValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    List<Integer> tmpList = new ArrayList<Integer>();
                    for (Double vv : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(vv));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if (tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if (tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index0 = tmpList.size() - 1;
                        int index1 = tmpList.size() - 2;
                        int index2 = tmpList.size() - 3;
                        max_counts = tmpList.get(index0) + tmpList.get(index1) + tmpList.get(index2);
                    }
                    map.put("gyro_max_counts", (double) max_counts);
                    map.put("gyro_percent", (double) max_counts / all_counts);
                } else {
                    map.put("gyro_max_counts", 0.0);
                    map.put("gyro_percent", 0.0);
                }
            }
            //orientation 方向
            Param orie_obj = getXArr2(resultObject.optString("orie"));
            if (orie_obj == null) {
                map.put("orie", 0.0);
                map.put("orie_var1", 0.0);
                map.put("orie_var2", 0.0);
                map.put("orie_var3", 0.0);
                map.put("orie_max_counts", 0.0);
                map.put("orie_percent", 0.0);
                map.put("orie_mean1", 0.0);
            } else {
                map.put("orie", (double) (orie_obj.xValues.length + orie_obj.yValues.length + orie_obj.zValues.length));
                //方差
                if (orie_obj.xValues.length > 0) {
                    map.put("orie_var1", variance(orie_obj.xValues));
                    map.put("orie_mean1", mean(orie_obj.xValues));
                } else {
                    map.put("orie_var1", 0.0);
                    map.put("orie_mean1", 0.0);
                }
                if (orie_obj.yValues.length > 0) {
                    map.put("orie_var2", variance(orie_obj.yValues));
                } else {
                    map.put("orie_var2", 0.0);
                }
                if (orie_obj.zValues.length > 0) {
                    map.put("orie_var3", variance(orie_obj.zValues));
                } else {
                    map.put("orie_var3", 0.0);
                }
                //出现次数最多的三个值的次数及占比
                int all_counts = orie_obj.xValues.length + orie_obj.yValues.length + orie_obj.zValues.length;
                if (all_counts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (Double vv : orie_obj.xValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : orie_obj.yValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : orie_obj.zValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    List<Integer> tmpList = new ArrayList<Integer>();
                    for (Double vv : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(vv));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if (tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if (tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index0 = tmpList.size() - 1;
                        int index1 = tmpList.size() - 2;
                        int index2 = tmpList.size() - 3;
                        max_counts = tmpList.get(index0) + tmpList.get(index1) + tmpList.get(index2);
                    }
                    map.put("orie_max_counts", (double) max_counts);
                    map.put("orie_percent", (double) max_counts / all_counts);
                } else {
                    map.put("orie_max_counts", 0.0);
                    map.put("orie_percent", 0.0);
                }
            }
            //gravity 重力
            Param grav_obj = getXArr2(resultObject.optString("gravity"));
            if (grav_obj == null) {
                map.put("gravity", 0.0);
                map.put("gravity_var1", 0.0);
                map.put("gravity_var2", 0.0);
                map.put("gravity_var3", 0.0);
                map.put("gravity_max_counts", 0.0);
                map.put("gravity_precent", 0.0);
                map.put("gravity_mean1", 0.0);
            } else {
                map.put("gravity", (double) (grav_obj.xValues.length + grav_obj.yValues.length + grav_obj.zValues.length));
                //方差
                if (grav_obj.xValues.length > 0) {
                    map.put("gravity_var1", variance(grav_obj.xValues));
                    map.put("gravity_mean1", mean(grav_obj.xValues));
                } else {
                    map.put("gravity_var1", 0.0);
                    map.put("gravity_mean1", 0.0);
                }
                if (grav_obj.yValues.length > 0) {
                    map.put("gravity_var2", variance(grav_obj.yValues));
                } else {
                    map.put("gravity_var2", 0.0);
                }
                if (grav_obj.zValues.length > 0) {
                    map.put("gravity_var3", variance(grav_obj.zValues));
                } else {
                    map.put("gravity_var3", 0.0);
                }
                //出现次数最多的三个值的次数及占比
                int all_counts = grav_obj.xValues.length + grav_obj.yValues.length + grav_obj.zValues.length;
                if (all_counts > 0) {
                    Map<Double, Integer> tmpMap = new HashMap<>();
                    for (Double vv : grav_obj.xValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : grav_obj.yValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    for (Double vv : grav_obj.zValues) {
                        Integer counts = tmpMap.get(vv) == null ? 0 : tmpMap.get(vv);
                        counts++;
                        tmpMap.put(vv, counts);
                    }
                    List<Integer> tmpList = new ArrayList<Integer>();
                    for (Double vv : tmpMap.keySet()) {
                        tmpList.add(tmpMap.get(vv));
                    }
                    Collections.sort(tmpList);
                    int max_counts = 0;
                    if (tmpList.size() <= 1) {
                        max_counts = tmpList.get(0);
                    } else if (tmpList.size() <= 2) {
                        max_counts = tmpList.get(0) + tmpList.get(1);
                    } else {
                        int index0 = tmpList.size() - 1;
                        int index1 = tmpList.size() - 2;
                        int index2 = tmpList.size() - 3;
                        max_counts = tmpList.get(index0) + tmpList.get(index1) + tmpList.get(index2);
                    }
                    map.put("gravity_max_counts", (double) max_counts);
                    map.put("gravity_precent", (double) max_counts / all_counts);
                } else {
                    map.put("gravity_max_counts", 0.0);
                    map.put("gravity_precent", 0.0);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return getScoreFromModel(map);
    }

    /**
     * Loads the bundled serialized model asset from the stored context on every call. The stream
     * is closed in the finally block even when building the evaluator fails. Any exception leaves
     * the default 0.0 as the result.
     */
    private Object getScoreFromModel(Map<String, Double> map) {
        Object score = 0.0;
        try {
            String modelFileName = "mob_mode_android.pmml.ser";
            InputStream filterInputStream = context.getAssets().open(modelFileName);
            Evaluator evaluator;
            try {
                evaluator = createEvaluator(filterInputStream);
            } finally {
                filterInputStream.close();
            }
            score = predict(evaluator, map);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return score;
    }

    /**
     * SerializationUtil.deserializePMML reads a Java-serialized PMML object from the stream, and
     * the factory wraps it in a model evaluator. verify() runs before the evaluator is returned,
     * so a failing check throws to getScoreFromModel, which yields 0.0.
     */
    public Evaluator createEvaluator(InputStream is) throws Exception {
        PMML pmml = SerializationUtil.deserializePMML(is);
        ModelEvaluatorFactory modelEvaluatorFactory = ModelEvaluatorFactory.newInstance();
        ModelEvaluator<?> modelEvaluator = modelEvaluatorFactory.newModelEvaluator(pmml);
        modelEvaluator.verify();

        return modelEvaluator;
    }

    /**
     * Fills one argument per input field the model declares, taking the raw value from data under
     * the field's name and converting it with prepare. The LinkedHashMap keeps the model's field
     * order. The result is the value of the model's second output field, so the model must declare
     * at least two output fields.
     */
    private Object predict(Evaluator evaluator, Map<String, Double> data){
        List<? extends InputField> inputFields = evaluator.getInputFields();
        Map<FieldName, FieldValue> arguments = new LinkedHashMap<>();
        for (InputField inputField : inputFields){
            FieldName inputFieldName = inputField.getName();
            Object rawValue = data.get(inputFieldName.getValue());
            FieldValue inputFieldValue = inputField.prepare(rawValue);
            arguments.put(inputFieldName, inputFieldValue);
        }
        Map<FieldName, ?> results = evaluator.evaluate(arguments);
        List<? extends TargetField> targetFields = evaluator.getTargetFields();
        TargetField targetField = targetFields.get(0);
        FieldName targetFieldName = targetField.getName();
        OutputField outputField = evaluator.getOutputFields().get(1);
        FieldName outputFieldName = outputField.getName();
        return results.get(outputFieldName);
    }

    /**
     * 第一个参数的默认值
     */
    double inputXX = 6.0;
    /**
     * 方差的默认值
     */
    double XX = 30.0;

    /**
     * 根据传入的x,y两个值，调整算法中的默认值。<br>
     * 其中x的默认值为6.0，y的默认值为30.0
     * 如果不想修改算法的默认值，请自行传入该默认值（或者不调用该函数）
     *
     * @param x 第一个参数的默认值
     * @param y 方差的默认值
     */
    public void setXs(double x, double y) {
        // Takes effect on the next scoring call, since both values are read each time
        // inputModel(String, String) runs. There is no range check, so 0 makes the speed and focus
        // divisors zero.
        inputXX = x;
        XX = y;
    }

    /**
     * Scores the same JSON as the other inputModel with a fixed logistic formula instead of the
     * model asset. Each sensor is reduced to the mean of its per-axis variances, and the speed and
     * focus fields are read for the chosen model type. Every ratio is capped at 1.0, combined with
     * fixed weights, passed through the logistic function and scaled to a value between 0 and 100.
     * Unparseable input, a missing speed or focus key, or an unknown filename all give 0.0.
     */
    private double inputModel(String model, String filename) {
        JSONObject resultObject = null;

        try {
            resultObject = new JSONObject(model);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (resultObject == null) {
            return 0.0;
        }
        Map<String, Double> map = new HashMap<>();

        try {
            //accelerometer加速度传感器
            double acceleScore = 0.0;
            Param acceleParam = getXArr2(resultObject.optString("accele"));
            if (acceleParam != null) {
                int count = 0;
                if (acceleParam.xValues.length > 0) {
                    count++;
                    double value = variance(acceleParam.xValues);
                    acceleScore += value;
                }
                if (acceleParam.yValues.length > 0) {
                    count++;
                    double value = variance(acceleParam.yValues);
                    acceleScore += value;
                }
                if (acceleParam.zValues.length > 0) {
                    count++;
                    double value = variance(acceleParam.zValues);
                    acceleScore += value;
                }
                if (count > 0) {
                    acceleScore = acceleScore / (double) count;
                }
            }
            //磁场传感器
            double magnScore = 0.0;
            Param magnParam = getXArr2(resultObject.optString("magn"));
            if (magnParam != null) {
                int count = 0;
                if (magnParam.xValues.length > 0) {
                    count++;
                    double value = variance(magnParam.xValues);
                    magnScore += value;
                }
                if (magnParam.yValues.length > 0) {
                    count++;
                    double value = variance(magnParam.yValues);
                    magnScore += value;
                }
                if (magnParam.zValues.length > 0) {
                    count++;
                    double value = variance(magnParam.zValues);
                    magnScore += value;
                }
                if (count > 0) {
                    magnScore = magnScore / (double) count;
                }
            }
            //陀螺仪传感器
            double gyroScore = 0.0;
            Param gyroParam = getXArr2(resultObject.optString("gyro"));
            if (gyroParam != null) {
                int count = 0;
                if (gyroParam.xValues.length > 0) {
                    count++;
                    double value = variance(gyroParam.xValues);
                    gyroScore += value;
                }
                if (gyroParam.yValues.length > 0) {
                    count++;
                    double value = variance(gyroParam.yValues);
                    gyroScore += value;
                }
                if (gyroParam.zValues.length > 0) {
                    count++;
                    double value = variance(gyroParam.zValues);
                    gyroScore += value;
                }
                if (count > 0) {
                    gyroScore = gyroScore / (double) count;
                }
            }
            //方向传感器
            double orie_obj_score = 0.0;
            Param orie_obj = getXArr2(resultObject.optString("orie"));
            if (orie_obj != null) {
                int count = 0;
                if (orie_obj.xValues.length > 0) {
                    count++;
                    double value = variance(orie_obj.xValues);
                    orie_obj_score += value;
                }
                if (orie_obj.yValues.length > 0) {
                    count++;
                    double value = variance(orie_obj.yValues);
                    orie_obj_score += value;
                }
                if (orie_obj.zValues.length > 0) {
                    count++;
                    double value = variance(orie_obj.zValues);
                    orie_obj_score += value;
                }
                if (count > 0) {
                    orie_obj_score = orie_obj_score / (double) count;
                }
            }
            //重力传感器
            double grav_obj_score = 0.0;
            Param grav_obj = getXArr2(resultObject.optString("gravity"));
            if (grav_obj != null) {
                int count = 0;
                if (grav_obj.xValues.length > 0) {
                    count++;
                    double value = variance(grav_obj.xValues);
                    grav_obj_score += value;
                }
                if (grav_obj.yValues.length > 0) {
                    count++;
                    double value = variance(grav_obj.yValues);
                    grav_obj_score += value;
                }
                if (grav_obj.zValues.length > 0) {
                    count++;
                    double value = variance(grav_obj.zValues);
                    grav_obj_score += value;
                }
                if (count > 0) {
                    grav_obj_score = grav_obj_score / (double) count;
                }
            }
            // The five sensor scores above are computed whatever the model type; only the feature
            // ratios and coefficients below differ.
            if (MODEL_TYPE_PWD.equals(filename)) {
                //pwdspeed
                double x1 = 1.0;
                // The ratio is typing speed over 1471.170283 × inputXX. With inputXX 6, a pwdspeed
                // of 441.35 gives 441.35 / 8827.02 ≈ 0.05. Ratios of 1.0 or more leave x1 at 1.0.
                // getDouble also parses numeric strings, which is how the text values written by
                // getEditTextInfo are read.
                if ((resultObject.getDouble("pwdspeed") / (1471.170283 * inputXX)) < 1.0) {
                    x1 = (resultObject.getDouble("pwdspeed") / (1471.170283 * inputXX));
                }
                map.put("x1", x1);
                //pwdfocus
                double x2 = 1.0;
                if ((resultObject.getDouble("pwdfocus") / (7194.496016 * inputXX)) < 1.0) {
                    x2 = (resultObject.getDouble("pwdfocus") / (7194.496016 * inputXX));
                }
                map.put("x2", x2);
                double x3 = 1.0;
                // A variance score becomes score × XX / 1.421587. With XX 30, an acceleScore of
                // 0.0237 gives 0.0237 / 0.0473862 ≈ 0.50, and anything at or above 0.0473862 caps
                // at 1.0.
                if ((acceleScore / (1.421587 / XX)) < 1.0) {
                    x3 = ((acceleScore / (1.421587 / XX)));
                }
                map.put("x3", x3);
                double x4 = 1.0;
                if ((magnScore / (12.653291 / XX)) < 1.0) {
                    x4 = ((magnScore / (12.653291 / XX)));
                }
                map.put("x4", x4);
                //陀螺仪
                double x5 = 1.0;
                if ((gyroScore / (0.874174 / XX)) < 1.0) {
                    x5 = ((gyroScore / (0.874174 / XX)));
                }
                map.put("x5", x5);
                map.put("x5", 0.0);
                //方向
                double x6 = 1.0;
                if ((orie_obj_score / (29.254334 / XX)) < 1.0) {
                    x6 = ((orie_obj_score / (29.254334 / XX)));
                }
                map.put("x6", x6);
                //重力
                double x7 = 1.0;
                if ((grav_obj_score / (0.513249 / XX)) < 1.0) {
                    x7 = ((grav_obj_score / (0.513249 / XX)));
                }
                map.put("x7", x7);
                // The linear part of the model: a fixed intercept plus one weight per capped
                // feature.
                double score = -4.085464644904353 +
                1.8987755601530196 * map.get("x1") +
                2.9563280594871553 * map.get("x2") +
                2.2571366909208805 * map.get("x3") +
                1.9093518787674322 * map.get("x4") +
                3.281575068947841 * map.get("x5") +
                2.691095399873856 * map.get("x6") +
                2.4801190037565273 * map.get("x7");
                // The logistic function, with 2.71828 standing for e. With every x at 0, score is
                // -4.085, and 1/(1+59.5) ≈ 0.0165 scales to about 1.65.
                score = 1 / (1 + Math.pow(2.71828, -score));

                // The logistic output lies between 0 and 1, so this returns a value between 0 and
                // 100.
                return 100 * score;

            } else if (MODEL_TYPE_VERIFY.equals(filename)) {
                // The verify-code branch runs the same pipeline on vcspeed and vcfocus. It uses
                // its own focus divisor, intercept and weights, while keeping the same variance
                // divisors.
                double x1 = 1.0;
                if ((resultObject.getDouble("vcspeed") / (1471.170283 * inputXX)) < 1.0) {
                    x1 = (resultObject.getDouble("vcspeed") / (1471.170283 * inputXX));
                }
                map.put("x1", x1);
                //vcfocus
                double x2 = 1.0;
                if ((resultObject.getDouble("vcfocus") / (9402.100597 * inputXX)) < 1.0) {
                    x2 = (resultObject.getDouble("vcfocus") / (9402.100597 * inputXX));
                }
                map.put("x2", x2);
                double x3 = 1.0;
                if ((acceleScore / (1.421587 / XX)) < 1.0) {
                    x3 = ((acceleScore / (1.421587 / XX)));
                }
                map.put("x3", x3);
                double x4 = 1.0;
                if ((magnScore / (12.653291 / XX)) < 1.0) {
                    x4 = ((magnScore / (12.653291 / XX)));
                }
                map.put("x4", x4);
                //陀螺仪
                double x5 = 1.0;
                if ((gyroScore / (0.874174 / XX)) < 1.0) {
                    x5 = ((gyroScore / (0.874174 / XX)));
                }
                map.put("x5", x5);
                map.put("x5", 0.0);
                //方向
                double x6 = 1.0;
                if ((orie_obj_score / (29.254334 / XX)) < 1.0) {
                    x6 = ((orie_obj_score / (29.254334 / XX)));
                }
                map.put("x6", x6);
                //重力
                double x7 = 1.0;
                if ((grav_obj_score / (0.513249 / XX)) < 1.0) {
                    x7 = ((grav_obj_score / (0.513249 / XX)));
                }
                map.put("x7", x7);
                double score = -3.928589627997409 +
                        map.get("x1") * 2.1334518295804665 +
                        map.get("x2") * 1.9615310864589799 +
                        map.get("x3") * 2.6519863840998927 +
                        map.get("x4") * 2.451366388338823 +
                        map.get("x5") * 2.9745319868471793 +
                        map.get("x6") * 3.431506290499593 +
                        map.get("x7") * 2.799320085362432;
                // The same logistic step as in the password branch, using 2.71828 for e.
                score = 1 / (1 + Math.pow(2.71828, -score));

                return 100 * score;
            } else {
                return 0.0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Writes the buffer as JSON text under key only when it holds at least one entry, so
     * mSensorData gets no key for a null or empty buffer. mSensorData must already exist, and only
     * initData creates it.
     */
    private void saveSensor(String key, JSONArray array) {
        if (array != null) {
            if (array.length() > 0) {
                try {
                    mSensorData.put(key, array.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the light, pressure and proximity buffers into mSensorData as text under "light",
     * "pressure" and "proxi".
     */
    private void uploadSensorData() {
        try {
            saveSensor("light", mLightData);
            saveSensor("pressure", mPressureData);
            saveSensor("proxi", mProximityData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one snapshot of the latest light, pressure and proximity values to their buffers. It
     * adds nothing for a sensor whose latest value is still null.
     */
    private void recordSensorData() {
        try {
            packingObj(mLightData, mLightValue);
            packingObj(mPressureData, mPressureValue);
            packingObj(mProximityData, mProximityValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps one to three values onto f_x, f_y and f_z in order: a light reading [120.0] becomes
     * {"f_x":120.0}. Arrays longer than three are skipped so keys[i] stays in range. A NaN or
     * infinite value makes JSONObject.put throw, and the whole object is then dropped.
     */
    private void packingObj(JSONArray array, float[] value) {
        if (value != null && value.length > 0 && value.length <= 3) {
            try {
                JSONObject obj = new JSONObject();
                for (int i = 0; i < value.length; i++) {
                    obj.put(keys[i], value[i]);
                }
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces all thirteen sample buffers with empty arrays, unlike initData. It leaves
     * mSensorData and the typing counters in timeMap untouched.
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
     * Full reset used at the start and end of a session. It replaces every sample buffer,
     * recreates mSensorData and zeroes each typing entry in place, so the fields stay registered
     * in timeMap. The local keys set hides the keys field for the rest of the method.
     */
    private void initData() {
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
        Set<String> keys = timeMap.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
            Object key = iter.next();
            EditInfo info = timeMap.get(key);
            if (info != null) {
                info.len = 0;
                info.allTime = 0;
                info.hasFocus = false;
                info.startTime = 0;
            }
        }
    }

    private void log(float[] values) {
        StringBuffer sp = new StringBuffer();
        for (float v : values) {
            sp.append(v)
                    .append("----");
        }
    }

    /**
     * Collects typing figures and the sensor buffers into a flat string map, then wraps it in a
     * JSONObject. Every value, including each sensor array, ends up as a JSON string, which
     * inputModel later re-parses through getXArr2. getEditTextInfo runs first so that an open
     * focus interval is closed before its total is read.
     */
    private String submitData(Handler mHandler, String modelType) {
        Map<String, String> params = new HashMap<>();

        getEditTextInfo(params, modelType);

        params.put("model", modelType);
        if (MODEL_TYPE_PWD.equals(modelType)) {
            params.put("accele", mAccelerometerDataPwd.toString());
            params.put("magn", mMagneticDataPwd.toString());
            params.put("gyro", mGyroscopeDataPwd.toString());
            params.put("orie", mOrientationDataPwd.toString());
            params.put("gravity", mGravityDataPwd.toString());
        }

        if (MODEL_TYPE_VERIFY.equals(modelType)) {
            params.put("accele", mAccelerometerDataPwd.toString());
            params.put("magn", mMagneticDataPwd.toString());
            params.put("gyro", mGyroscopeDataPwd.toString());
            params.put("orie", mOrientationDataPwd.toString());
            params.put("gravity", mGravityDataPwd.toString());
        }

        return new JSONObject(params).toString();

    }

    /**
     * Logs a long message in chunks of 3072 characters, keeping each Log.i call within logcat's
     * per-entry size limit. For example, 7000 characters print as 3072, 3072 and 856. Null or
     * empty tag or message logs nothing.
     */
    private void logLongMessage(String tag, String msg) {
        if (tag == null || tag.length() == 0
                || msg == null || msg.length() == 0) {
            return;
        }

        int segmentSize = 3 * 1024;

        while (msg.length() > segmentSize) {// 循环分段打印日志
            String logContent = msg.substring(0, segmentSize);
            msg = msg.substring(segmentSize);
            Log.i(tag, logContent);
        }
        Log.i(tag, msg);
    }


    /**
     * 监听编辑框
     *
     * @param et
     */
    public void registerEditText(final EditText et) {
        // Resets the edit log and trackers, so this object follows one field at a time and a new
        // registration drops the previous field's history. setOnFocusChangeListener replaces any
        // focus listener the view already had.
        jArr = new JSONArray();
        lastChangeTime = 0;
        lastChangeLen = 0;
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus starts the clock for the first interval. Losing focus sets 0, so
                // the next change after refocusing is measured from the new focus time, not from
                // the last edit.
                if (hasFocus) {
                    lastChangeTime = System.currentTimeMillis();
                } else {
                    lastChangeTime = 0;
                }
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Records the time since focus or the previous change, and the change in length.
                // Focus at 1000 ms and a first character at 1350 ms give {"it":350,"len":1}.
                // Pasting four characters gives len 4, and deleting one gives len -1.
                if (lastChangeTime > 0) {
                    long t = System.currentTimeMillis() - lastChangeTime;
                    int len = s.toString().length() - lastChangeLen;
                    // Debug output of each recorded interval and length change under the tag
                    // EDITTEXT.
                    Log.e("EDITTEXT", "时间间隔： " + t + " 长度： " + len);
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("it", t);
                        jObj.put("len", len);
                        jArr.put(jObj);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Updated even when nothing was recorded, so the next interval and length change
                // are measured from this edit.
                lastChangeLen = s.toString().length();
                lastChangeTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * Writes zero defaults first, then the real figures for the chosen model type. An interval
     * still open at the time of the call is added to allTime, and hasFocus is cleared so a later
     * call does not add it again. speed is the integer allTime / len: 2500 ms over 6 characters
     * gives 416, and len 0 keeps it at 0.
     */
    private void getEditTextInfo(Map<String, String> params, String model) {

        if (MODEL_TYPE_PWD.equals(model)) {
            params.put("pwdspeed", String.valueOf(0));
            params.put("pwdfocus", String.valueOf(0));
            EditInfo editInfo = timeMap.get(KEY_PWD + EDIT_SUFFIX);
            if (editInfo.hasFocus) {
                editInfo.allTime = System.currentTimeMillis() - editInfo.startTime + editInfo.allTime;
                editInfo.hasFocus = false;
            }
            int speed = 0;
            if (editInfo.len > 0) {
                speed = (int) (editInfo.allTime / (long) editInfo.len);
            }

            params.put("pwdspeed", String.valueOf(speed));
            params.put("pwdfocus", String.valueOf(editInfo.allTime));
        }

        if (MODEL_TYPE_VERIFY.equals(model)) {
            params.put("vcspeed", String.valueOf(0));
            params.put("vcfocus", String.valueOf(0));
            EditInfo editInfo = timeMap.get(KEY_VERIFY_CODE + EDIT_SUFFIX);
            if (editInfo.hasFocus) {
                editInfo.allTime = System.currentTimeMillis() - editInfo.startTime + editInfo.allTime;
                editInfo.hasFocus = false;
            }
            int speed = 0;
            if (editInfo.len > 0) {
                speed = (int) (editInfo.allTime / (long) editInfo.len);
            }

            params.put("vcspeed", String.valueOf(speed));
            params.put("vcfocus", String.valueOf(editInfo.allTime));

        }
    }

    /**
     * Sets all four typing fields to "0".
     */
    private void initEditValue(Map<String, String> params) {
        params.put("pwdspeed", String.valueOf(0));
        params.put("pwdfocus", String.valueOf(0));

        params.put("vcspeed", String.valueOf(0));
        params.put("vcfocus", String.valueOf(0));
    }

    /**
     * Returns the first value of each inner array. Inner arrays that are empty give 0, and entries
     * that are not arrays leave the default 0 after the caught exception. Text that is not a JSON
     * array, or an empty array, gives null.
     */
    private double[] getXArr(String msg) {
        double[] value = null;
        JSONArray array = null;
        try {
            array = new JSONArray(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return value;
        }

        if (array == null || array.length() <= 0) {
            return value;
        }

        value = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONArray aj = array.getJSONArray(i);
                if (aj == null || aj.length() <= 0) {
                    value[i] = 0;
                    continue;
                }
                value[i] = aj.getDouble(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Splits a JSON array of [x,y,z] arrays into three axis arrays, each as long as the sample
     * count. Missing components keep Java's default 0.0: "[[1,2,3],[4]]" gives x=[1,4], y=[2,0],
     * z=[3,0]. Text that is not a JSON array, or an empty array, gives null.
     */
    private Param getXArr2(String msg) {
        JSONArray array = null;
        try {
            array = new JSONArray(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (array == null || array.length() <= 0) {
            return null;
        }
        Param param = new Param();
        param.xValues = new double[array.length()];
        param.yValues = new double[array.length()];
        param.zValues = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONArray aj = array.getJSONArray(i);
                if (aj == null || aj.length() <= 0) {
                    continue;
                }
                if (aj.length() >= 1) {
                    param.xValues[i] = aj.getDouble(0);
                }
                if (aj.length() >= 2) {
                    param.yValues[i] = aj.getDouble(1);
                }
                if (aj.length() >= 3) {
                    param.zValues[i] = aj.getDouble(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return param;
    }

    /**
     * Population variance, dividing by n rather than n-1: [1,2,3] has mean 2, squared deviations
     * 1, 0 and 1, and a variance of 2/3. An empty array gives NaN, which is why callers check the
     * length first.
     */
    private double variance(double[] values) {
        double squaredSum = 0.0D;
        double avg = mean(values);
        for (int i = 0; i < values.length; i++) {
            squaredSum += Math.pow(values[i] - avg, 2.0D);
        }

        return squaredSum / values.length;
    }

    /**
     * An empty array gives NaN (0.0 / 0).
     */
    private double mean(double[] values) {
        return sum(values) / values.length;
    }

    private double sum(double[] values) {
        double sum = 0.0D;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }

        return sum;
    }

    /**
     * Posts the raw snapshot and the result text as plain form fields to the host plus
     * "/rest/device/bioprobe". The session id, timestamp and secret id go in headers. It returns
     * without queueing when the stored host is empty or when both device id and uuid are empty.
     * The error listener does nothing, so failures go unnoticed here.
     */
    private void uploadData(Result result, Context context, String man_machine) {
        RequestQueue mRequestQueue = HmMobileClientStub.getInstance(context).getRequestQueue(context);
        Map<String, String> params = new HashMap<>();
        String host = ((String) StringUtil.getParam(context, "url", ""));
        if (TextUtils.isEmpty(host)) {
            PriderexLogger.e("The host is null");
            return;
        }
        String did = StringUtil.getDeviceId(context, PriderexDidController.versionType);
        String uuid = StringUtil.getUuid(context, PriderexDidController.versionType);

        // Debug logging of the device id and uuid under the markers aa and ss.
        PriderexLogger.d("aa:" + did);
        PriderexLogger.d("ss:" + uuid);

        if (TextUtils.isEmpty(did) && TextUtils.isEmpty(uuid)) {
            PriderexLogger.e("did and uuid is null");
            return;
        }
        params.put("did", did);
        params.put("uuid", uuid);
        params.put("man_machine", man_machine);

        params.put("acceleInfo", result.acceleInfo);
        params.put("gravityInfo", result.gravityInfo);
        params.put("gyro", result.gyro);
        params.put("magn", result.magn);
        params.put("orie", result.orie);
        params.put("inputInfo", result.inputInfo);
        params.put("touchInfo", result.touchInfo);
        String sessionId = ((String) StringUtil.getParam(context, "sessionid", ""));
        String url = host + "/rest/device/bioprobe";
        Map<String, String> hearMap = new HashMap<>();
        long time = System.currentTimeMillis();
        hearMap.put("app-type", "android");
        hearMap.put("sessionId", sessionId);
        hearMap.put("timestamp", "" + time);
        hearMap.put("secretId", (String) StringUtil.getParam(context, "secret_id", ""));
        String appId = (String) StringUtil.getParam(context, "cdseq", "");
        String appKey = (String) StringUtil.getParam(context, "vrrr", "");
        PriderexLogger.d("url:" + url);
        PriderexLogger.d("appId:" + appId);
        FormRequestWithJSONResult req = new FormRequestWithJSONResult(appId,
                appKey,
                Request.Method.POST,
                url,
                params,
                hearMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        PriderexLogger.d("upload dynamic Data success, type: 11,response:" + response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                },
                true);
        req.setNeedAuth(true);
        mRequestQueue.add(req);
    }

    /**
     * Axis arrays produced by getXArr2. All three have the same length, one slot per sample.
     */
    private class Param {
        public double[] xValues;
        public double[] yValues;
        public double[] zValues;
    }

}
