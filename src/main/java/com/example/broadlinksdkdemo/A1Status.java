/*
 * Holds one sensor reading of temperature, humidity, light, air quality and noise, built either
 * from a JSON object or from a raw byte array, and formats each value as text through string
 * resources. The JSON constructor accepts two key names per field and the byte constructor reads
 * fixed offsets. The public no-argument constructor and the ignore-unknown annotation let Jackson
 * deserialize it.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;

import us.renlavex.tasker.R;

@JsonIgnoreProperties(ignoreUnknown = true)
public class A1Status {
    public float temperature;
    public float humidity;
    public int light;
    public int air;
    public int noisy;

    public A1Status() {

    }

    A1Status(JsonObject json) {
        if (json.has("temperature"))
            temperature = json.get("temperature").getAsFloat();

        if (json.has("humidity"))
            humidity = json.get("humidity").getAsFloat();

        if (json.has("light"))
            light = json.get("light").getAsInt();

        // Checked after "light", so when both keys are present "illumination" wins; "airquality"
        // and "noise" likewise override "air" and "noisy".
        if (json.has("illumination"))
            light = json.get("illumination").getAsInt();

        if (json.has("air"))
            air = json.get("air").getAsInt();

        if (json.has("airquality"))
            air = json.get("airquality").getAsInt();

        if (json.has("noisy"))
            noisy = json.get("noisy").getAsInt();

        if (json.has("noise"))
            noisy = json.get("noise").getAsInt();
    }

    /**
     * Needs at least 13 bytes, because the highest index read is 0xc, or indexing throws.
     */
    A1Status(byte[] data) {
        // One byte holds the whole part and the next holds the tenths digit, so bytes 23 and 5
        // give (23*10+5)/10 = 23.5. Masking with 0xff reads bytes unsigned, so 0xC8 counts as 200,
        // not -56.
        temperature = ((data[0x4] & 0xff) * 10 + (data[0x5] & 0xff)) / 10.0f;
        humidity = ((data[0x6] & 0xff) * 10 + (data[0x7] & 0xff)) / 10.0f;
        light = data[0x8] & 0xff;
        air = data[0xa] & 0xff;
        noisy = data[0xc] & 0xff;
    }

    public String temperatureDisplay(Context context, boolean fahrenheitUnit) {
        String result = null;
        if (!fahrenheitUnit) {
            // Celsius uses the float's own text, such as "23.5".
            result = String.format(context.getString(R.string.a1_temperature_c), String.valueOf(temperature));
        } else {
            // For example, 23.5 °C becomes 23.5*1.8+32 = 74.3, and "#.0" keeps exactly one
            // decimal.
            float fahrenheit = temperature * 1.8f + 32.0f;
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            result = String.format(context.getString(R.string.a1_temperature_f), decimalFormat.format(fahrenheit));
        }
        return result;
    }

    public String humidityDisplay(Context context) {
        return String.format(context.getString(R.string.a1_humidity), String.valueOf(humidity));
    }

    public String lightDisplay(Context context) {
        return String.format(context.getString(R.string.a1_light), String.valueOf(light));
    }

    public String noiseDisplay(Context context) {
        return String.format(context.getString(R.string.a1_noise), String.valueOf(noisy));
    }

    public String airQualityDisplay(Context context) {
        return String.format(context.getString(R.string.a1_air_quality), String.valueOf(air));
    }
}
