/*
 * Turns one Result of recorded interaction data into a flat map of numeric features, then scores
 * it with a PMML model loaded from the app's assets. loadPmml fills the map in a fixed order: text
 * input statistics (time_* and length_*), touch statistics (locus_*), then per-axis standard
 * deviations for five sensor streams. Any source that is empty, missing or malformed gets zeros,
 * so each feature key gets a value. The evaluator is built on the first successful load and cached
 * in the singleton, so later calls reuse it and ignore their modelPath. Failures give a score of
 * 0.0.
 */
package com.priderex.caesar.sdk.machine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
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

public class LoadPmml {

    /**
     * The shared instance also holds the cached evaluator, so one model serves every caller.
     */
    private static LoadPmml instance;

    /**
     * Double-checked locking creates the instance lazily, once.
     */
    public static LoadPmml getInstance() {
        if (instance == null) {
            synchronized (LoadPmml.class) {
                if (instance == null) {
                    instance = new LoadPmml();
                }
            }
        }
        return instance;
    }

    public Object loadPmml(Context ctx, Result res, String modelPath) {
        Map<String, Double> map = new HashMap<String, Double>();
        handleTextInput(map, res);
        handleTouch(map, res);
        handleSensor(map, res);
        // Logs the full feature map at error level, with tag EVENT, before scoring.
        Log.e("EVENT",new JSONObject(map).toString());
        // Returns the value of the model's third output field, or a Double 0.0 if loading or
        // scoring fails.
        return getScoreFromModel(map, ctx, modelPath);
    }

    /**
     * 处理传感器信息
     * @param map key-value
     * @param res 数据
     */
    private void handleSensor(Map<String, Double> map, Result res) {
        // The five sensors are handled the same way. A non-empty string that parses to a non-empty
        // array gives the standard deviation for each axis. Any other case sets x, y and z to 0.0.
        if (!TextUtils.isEmpty(res.acceleInfo)) {
            try {
                JSONArray accArr = new JSONArray(res.acceleInfo);
                if (accArr != null && accArr.length() > 0) {
                    caculatorXYZ(map, accArr, "accele_");
                } else {
                    setDefaultSensorValue(map, "accele_", 0.0d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setDefaultSensorValue(map, "accele_", 0.0d);
            }
        } else {
            setDefaultSensorValue(map, "accele_", 0.0d);
        }
        if (!TextUtils.isEmpty(res.gravityInfo)) {
            try {
                JSONArray graArr = new JSONArray(res.gravityInfo);
                if (graArr != null && graArr.length() > 0) {
                    caculatorXYZ(map, graArr, "gravity_");
                } else {
                    setDefaultSensorValue(map, "gravity_", 0.0d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setDefaultSensorValue(map, "gravity_", 0.0d);
            }
        } else {
            setDefaultSensorValue(map, "gravity_", 0.0d);
        }

        if (!TextUtils.isEmpty(res.gyro)) {
            try {
                JSONArray gyroArr = new JSONArray(res.gyro);
                if (gyroArr != null && gyroArr.length() > 0) {
                    caculatorXYZ(map, gyroArr, "gyro_");
                } else {
                    setDefaultSensorValue(map, "gyro_", 0.0d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setDefaultSensorValue(map, "gyro_", 0.0d);
            }
        } else {
            setDefaultSensorValue(map, "gyro_", 0.0d);
        }

        if (!TextUtils.isEmpty(res.magn)) {
            try {
                JSONArray magnArr = new JSONArray(res.magn);
                if (magnArr != null && magnArr.length() > 0) {
                    caculatorXYZ(map, magnArr, "magn_");
                } else {
                    setDefaultSensorValue(map, "magn_", 0.0d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setDefaultSensorValue(map, "magn_", 0.0d);
            }
        } else {
            setDefaultSensorValue(map, "magn_", 0.0d);
        }

        if (!TextUtils.isEmpty(res.orie)) {
            try {
                JSONArray orieArr = new JSONArray(res.orie);
                if (orieArr != null && orieArr.length() > 0) {
                    caculatorXYZ(map, orieArr, "orie_");
                } else {
                    setDefaultSensorValue(map, "orie_", 0.0d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setDefaultSensorValue(map, "orie_", 0.0d);
            }
        } else {
            setDefaultSensorValue(map, "orie_", 0.0d);
        }
    }

    /**
     * 设置默认值
     * @param map
     * @param prefix
     * @param value
     */
    private void setDefaultSensorValue(Map<String, Double> map, String prefix, double value) {
        // A prefix of "gyro_" writes gyro_x, gyro_y and gyro_z.
        map.put(prefix + "x", value);
        map.put(prefix + "y", value);
        map.put(prefix + "z", value);
    }

    /**
     * 计算出sensor的标准差
     * @param map
     * @param sensorArr
     * @param prefix
     */

    private void caculatorXYZ(Map<String, Double> map, JSONArray sensorArr, String prefix) {
        // Each array has one slot per sample. A sample that lacks an axis, or is not an array,
        // leaves 0 in that slot, and the 0 still counts toward the deviation. For example,
        // [[1,2,3],[3]] gives x {1,3} std 1, y {2,0} std 1 and z {3,0} std 1.5.
        double[] x = new double[sensorArr.length()];
        double[] y = new double[sensorArr.length()];
        double[] z = new double[sensorArr.length()];
        for (int i = 0; i < sensorArr.length(); i++) {
            try {
                JSONArray arr = sensorArr.getJSONArray(i);
                if (arr != null) {
                    if (arr.length() >= 1) {
                        x[i] = arr.getDouble(0);
                    }
                    if (arr.length() >= 2) {
                        y[i] = arr.getDouble(1);
                    }
                    if (arr.length() >= 3) {
                        z[i] = arr.getDouble(2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        map.put(prefix + "x", std(x));
        map.put(prefix + "y", std(y));
        map.put(prefix + "z", std(z));
    }

    /**
     * 获取触摸屏事件信息
     * @param map
     * @param res
     */
    private void handleTouch(Map<String, Double> map, Result res) {
        // Each touch entry must be an object with nt, x, y and act. If any entry lacks one, a
        // JSONException sets all four locus values to zero, because they are stored only after the
        // loop.
        if (!TextUtils.isEmpty(res.touchInfo)) {
            try {
                JSONArray touArr = new JSONArray(res.touchInfo);
                if (touArr != null && touArr.length() > 0) {
                    Set<Integer> set = new HashSet<Integer>();
                    // Holds the n-1 gaps between consecutive nt values, so a single point gives a
                    // zero-length array.
                    double[] inv = new double[touArr.length() - 1];
                    double[] x = new double[touArr.length()];
                    double[] y = new double[touArr.length()];
                    long lastTime = 0L;
                    for (int i = 0; i < touArr.length(); i++) {
                        JSONObject obj = touArr.getJSONObject(i);
                        if (i > 0 && i < touArr.length()) {
                            // lastTime still holds the previous entry's nt here, because it is
                            // updated below. For nt values 100, 150 and 250, inv is {50, 100}, its
                            // mean is 75 and locus_time is 25.
                            inv[i - 1] = obj.getLong("nt") - lastTime;
                        }
                        x[i] = obj.getDouble("x");
                        y[i] = obj.getDouble("y");
                        lastTime = obj.getLong("nt");
                        // Counts distinct act values, so acts 0, 2, 2 and 1 give locus_act 3.
                        set.add(obj.getInt("act"));//动作类型
                    }
                    map.put("locus_cnt", (double) touArr.length());
                    // Takes the smaller of the two population deviations. For x {0,10} (std 5) and
                    // y {0,2} (std 1), locus_std is 1.
                    map.put("locus_std", Math.min(std(x), std(y)));
                    // A single point has no gaps: 0.0, as for no points.
                    map.put("locus_time", inv.length > 0 ? std(inv) : 0.0d);
                    map.put("locus_act", (double) set.size());
                } else {
                    map.put("locus_cnt", 0.0d);
                    map.put("locus_std", 0.0d);
                    map.put("locus_time", 0.0d);
                    map.put("locus_act", 0.0d);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                map.put("locus_cnt", 0.0d);
                map.put("locus_std", 0.0d);
                map.put("locus_time", 0.0d);
                map.put("locus_act", 0.0d);
            }
        } else {
            map.put("locus_cnt", 0.0d);
            map.put("locus_std", 0.0d);
            map.put("locus_time", 0.0d);
            map.put("locus_act", 0.0d);
        }
    }

    /**
     * 处理输入信息
     * @param map
     * @param res
     */
    private void handleTextInput(Map<String, Double> map, Result res) {
        try {
            // 无输入信息时按空数组处理
            JSONArray inputArr = new JSONArray(res.inputInfo == null ? "[]" : res.inputInfo);
            if (inputArr != null && inputArr.length() > 0) {
                double[] changeTime = new double[inputArr.length()];
                double[] changeLen = new double[inputArr.length()];
                for (int i = 0; i < inputArr.length(); i++) {
                    // An element that is not an object throws, and the catch replaces all five
                    // features with zeros.
                    JSONObject obj = inputArr.getJSONObject(i);
                    // optInt yields 0 for a missing or non-numeric "it" and truncates decimals.
                    // For it values 100 and 300, time_mean is 200 and time_std is 100.
                    changeTime[i] = obj.optInt("it");
                    changeLen[i] = obj.optInt("len");
                }
                map.put("time_std", std(changeTime));
                map.put("time_mean", mean(changeTime));
                map.put("time_cnt", (double) inputArr.length());
                map.put("length_std", std(changeLen));
                map.put("length_mean", mean(changeLen));
            } else {
                map.put("time_std", 0.0d);
                map.put("time_mean", 0.0d);
                map.put("time_cnt", 0.0d);
                map.put("length_std", 0.0d);
                map.put("length_mean", 0.0d);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            map.put("time_std", 0.0d);
            map.put("time_mean", 0.0d);
            map.put("time_cnt", 0.0d);
            map.put("length_std", 0.0d);
            map.put("length_mean", 0.0d);
        }
    }

    /**
     * 求标准差
     * @param data
     * @return
     */
    private double std(double[] data) {
        // Population standard deviation: the variance divides by n, not n-1.
        return Math.sqrt(variance(data));
    }

    /**
     * 方差
     * @param data
     * @return
     */
    private double variance(double[] data) {
        double variance = 0.0d;
        double mean = mean(data);
        for (int i = 0; i < data.length; i++) {
            variance = variance + Math.pow(data[i] - mean, 2.0);
        }
        // An empty array gives 0/0, which is NaN. Every caller passes a non-empty array or checks
        // the length first.
        return variance / data.length;
    }

    /**
     * 平均数
     * @param data
     * @return
     */
    private double mean(double[] data) {
        // Yields NaN for an empty array.
        return sum(data) / data.length;
    }

    /**
     * 求和
     * @param data
     * @return
     */
    private double sum(double[] data) {
        double sum = 0.0d;
        for (int i = 0; i < data.length; i++) {
            sum = sum + data[i];
        }
        return sum;
    }

    //evaluator
    private Evaluator evaluator;

    /**
     * 模型评分
     * @param map
     * @param path
     * @return
     */
    private Object getScoreFromModel(Map<String, Double> map, Context ctx, String path) {
        Object score = 0.0d;
        try {
            // The model is loaded only while no evaluator is cached. If createEvaluator throws,
            // the field stays null and the next call tries loading again.
            if (this.evaluator == null) {
                InputStream is = ctx.getAssets().open(path);
                try {
                    this.evaluator =createEvaluator(is);
                } finally {
                    // The asset stream is closed whether or not building the evaluator succeeds.
                    is.close();
                }
            }
            score = predict(this.evaluator, map);
        } catch (Exception e) {
            e.printStackTrace();
            score = 0.0d;
        }
        return score;
    }
    public Evaluator createEvaluator(InputStream is) throws Exception {
        // SerializationUtil reads a Java-serialized PMML object from the stream, not PMML XML.
        PMML pmml = SerializationUtil.deserializePMML(is);

        ModelEvaluatorFactory modelEvaluatorFactory = ModelEvaluatorFactory.newInstance();

        ModelEvaluator<?> modelEvaluator = modelEvaluatorFactory.newModelEvaluator(pmml);

        // Checking/optimization
        modelEvaluator.verify();

        return modelEvaluator;
    }
    private Object predict(Evaluator evaluator, Map<String, Double> data) {
        List<? extends InputField> inputFields = evaluator.getInputFields();
        Map<FieldName, FieldValue> arguments = new LinkedHashMap<FieldName, FieldValue>();
        for (InputField inputField : inputFields) {
            FieldName inputFieldName = inputField.getName();

            // Features are looked up by the model's input field names. A name with no entry in the
            // map gives null, which prepare receives as a missing value.
            Object rawValue = data.get(inputFieldName.getValue());

            // prepare converts the raw value to the field's declared type. If it throws,
            // getScoreFromModel returns 0.0.
            FieldValue inputFieldValue = inputField.prepare(rawValue);
            arguments.put(inputFieldName, inputFieldValue);
        }
        Map<FieldName, ?> results = evaluator.evaluate(arguments);

        TargetField targetField = evaluator.getTargetFields().get(0);
        FieldName targetFieldName = targetField.getName();
        List<? extends OutputField> outputFields = evaluator.getOutputFields();
        // Uses the model's third declared output field, at index 2. A model with fewer than three
        // outputs throws here, and the caller turns that into 0.0.
        OutputField outputField = outputFields.get(2);
        FieldName outputFieldName = outputField.getName();
        return results.get(outputFieldName);
    }
}
