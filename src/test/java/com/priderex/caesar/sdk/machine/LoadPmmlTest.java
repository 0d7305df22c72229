package com.priderex.caesar.sdk.machine;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The feature rules of LoadPmml, seen through the score of the shipped model: each expected score
 * is the model's logistic regression (coefficients read from the model's XML) on features
 * computed here by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadPmmlTest {
    static final String MODEL = "mob_behavior.pmml.ser";

    /** probability_1 of the shipped model (logistic on the targetCategory 1 table), absent features 0. */
    static double modelScore(Map<String, Double> features) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("mob_behavior.pmml");
        NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("RegressionTable");
        double z = 0;
        for (int t = 0; t < tables.getLength(); t++) {
            Element table = (Element) tables.item(t);
            if (!"1".equals(table.getAttribute("targetCategory"))) {
                continue;
            }
            z = Double.parseDouble(table.getAttribute("intercept"));
            NodeList predictors = table.getElementsByTagName("NumericPredictor");
            for (int i = 0; i < predictors.getLength(); i++) {
                Element p = (Element) predictors.item(i);
                Double x = features.get(p.getAttribute("name"));
                z += Double.parseDouble(p.getAttribute("coefficient")) * (x == null ? 0 : x);
            }
        }
        return 1 / (1 + Math.exp(-z));
    }

    /** The features of a returned collection, computed independently of LoadPmml. */
    static Map<String, Double> features(JSONObject r) throws Exception {
        Map<String, Double> f = new HashMap<String, Double>();
        JSONArray input = new JSONArray(r.getString("inputInfo"));
        double[] it = new double[input.length()];
        double[] len = new double[input.length()];
        for (int i = 0; i < it.length; i++) {
            it[i] = input.getJSONObject(i).getLong("it");
            len[i] = input.getJSONObject(i).getInt("len");
        }
        if (it.length > 0) {
            f.put("time_std", std(it));
            f.put("time_mean", mean(it));
            f.put("time_cnt", (double) it.length);
            f.put("length_std", std(len));
            f.put("length_mean", mean(len));
        }
        JSONArray touch = new JSONArray(r.getString("touchInfo"));
        double[] x = new double[touch.length()];
        double[] y = new double[touch.length()];
        double[] gaps = new double[touch.length() - 1];
        java.util.Set<Integer> acts = new java.util.HashSet<Integer>();
        for (int i = 0; i < x.length; i++) {
            JSONObject p = touch.getJSONObject(i);
            x[i] = p.getDouble("x");
            y[i] = p.getDouble("y");
            acts.add(p.getInt("act"));
            if (i > 0) {
                gaps[i - 1] = p.getLong("nt") - touch.getJSONObject(i - 1).getLong("nt");
            }
        }
        f.put("locus_cnt", (double) x.length);
        f.put("locus_std", Math.min(std(x), std(y)));
        f.put("locus_time", std(gaps));
        f.put("locus_act", (double) acts.size());
        String[][] sensors = {{"acceleInfo", "accele_"}, {"gravityInfo", "gravity_"}, {"gyro", "gyro_"},
                {"magn", "magn_"}, {"orie", "orie_"}};
        for (String[] s : sensors) {
            JSONArray samples = new JSONArray(r.getString(s[0]));
            for (int axis = 0; axis < 3 && samples.length() > 0; axis++) {
                double[] v = new double[samples.length()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = samples.getJSONArray(i).getDouble(axis);
                }
                f.put(s[1] + "xyz".charAt(axis), std(v));
            }
        }
        return f;
    }

    private static double mean(double[] v) {
        double s = 0;
        for (double d : v) {
            s += d;
        }
        return s / v.length;
    }

    private static double std(double[] v) {
        double m = mean(v);
        double s = 0;
        for (double d : v) {
            s += (d - m) * (d - m);
        }
        return Math.sqrt(s / v.length);
    }

    private static Map<String, Double> map(Object... pairs) {
        Map<String, Double> m = new HashMap<String, Double>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], ((Number) pairs[i + 1]).doubleValue());
        }
        return m;
    }

    private static double score(Result r) {
        Application app = RuntimeEnvironment.getApplication();
        return ((Number) LoadPmml.getInstance().loadPmml(app, r, MODEL)).doubleValue();
    }

    private static Result result(String input, String touch, String accele) {
        Result r = new Result();
        r.inputInfo = input;
        r.touchInfo = touch;
        r.acceleInfo = accele;
        return r;
    }

    @Test
    public void typingTimeAndLengthMeanAndStd() throws Exception {
        // it 100 and 300: mean 200, std 100; len 1 and 3: mean 2, std 1.
        assertEquals(modelScore(map("time_std", 100, "time_mean", 200, "time_cnt", 2, "length_std", 1, "length_mean", 2)),
                score(result("[{\"it\":100,\"len\":1},{\"it\":300,\"len\":3}]", null, null)), 1e-12);
        // An entry without "it" counts as 0: it 0 and 300, len 2 and 2.
        assertEquals(modelScore(map("time_std", 150, "time_mean", 150, "time_cnt", 2, "length_std", 0, "length_mean", 2)),
                score(result("[{\"len\":2},{\"it\":300,\"len\":2}]", null, null)), 1e-12);
    }

    @Test
    public void touchLocusCountStdTimeAndActs() throws Exception {
        // nt gaps 50 and 100: std 25; x 0,10,20 (std 8.165) vs y 5,5,8 (std 1.414): the smaller;
        // acts 0,2,0: two kinds.
        String touch = "[{\"x\":0,\"y\":5,\"nt\":100,\"act\":0},{\"x\":10,\"y\":5,\"nt\":150,\"act\":2},"
                + "{\"x\":20,\"y\":8,\"nt\":250,\"act\":0}]";
        assertEquals(modelScore(map("locus_cnt", 3, "locus_std", Math.sqrt(2), "locus_time", 25, "locus_act", 2)),
                score(result(null, touch, null)), 1e-12);
        // A point without "act" makes every touch feature 0.
        assertEquals(modelScore(map()),
                score(result(null, "[{\"x\":1,\"y\":2,\"nt\":100,\"act\":0},{\"x\":3,\"y\":4,\"nt\":150}]", null)), 1e-12);
        // A single point has no gaps: locus_time 0.
        assertEquals(modelScore(map("locus_cnt", 1, "locus_std", 0, "locus_time", 0, "locus_act", 1)),
                score(result(null, "[{\"x\":1,\"y\":2,\"nt\":100,\"act\":0}]", null)), 1e-12);
    }

    @Test
    public void sensorAxisStd() throws Exception {
        // x 1,3 (std 1), y 2,2 (0), z 0,4 (2); a short entry leaves its missing axes at 0.
        assertEquals(modelScore(map("accele_x", 1, "accele_y", 0, "accele_z", 2)),
                score(result(null, null, "[[1,2,0],[3,2,4]]")), 1e-12);
        Result r = new Result();
        r.gyro = "[[2,1,1],[4]]";
        r.magn = "[[10,0,0],[30,0,0]]";
        r.orie = "[[0,0,0],[0,0,6]]";
        r.gravityInfo = "[[0,3,0],[0,1,0]]";
        assertEquals(modelScore(map("gyro_x", 1, "gyro_y", 0.5, "gyro_z", 0.5, "magn_x", 10, "orie_z", 3, "gravity_y", 1)),
                score(r), 1e-12);
    }

    @Test
    public void invalidOrEmptyInputGivesZeroFeatures() throws Exception {
        Result r = result("not json", "", "[]");
        r.gyro = "{oops";
        assertEquals(modelScore(map()), score(r), 1e-12);
        assertEquals(modelScore(map()), score(new Result()), 1e-12);
    }

    @Test
    public void missingModelGivesZero() {
        Result r = result("[{\"it\":100,\"len\":1}]", null, null);
        assertEquals(0.0d, new LoadPmml().loadPmml(RuntimeEnvironment.getApplication(), r, "no-such-model.ser"));
    }
}
