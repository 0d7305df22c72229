/*
 * Plain holder pairing a JSON string with a numeric score.
 */
package com.priderex.caesar.sdk;

public class SensorResult {

    public String json;
    public double score;


}
