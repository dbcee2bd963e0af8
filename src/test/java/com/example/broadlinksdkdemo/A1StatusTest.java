/*
 * Builds an A1Status from a 16-byte reply with chosen values and checks each display string made
 * with the Robolectric application context, including the Fahrenheit form.
 */
package com.example.broadlinksdkdemo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class A1StatusTest {

    @Test
    public void sensorReplyIsShownAsTheUserReadsIt() {
        byte[] reply = new byte[16];
        reply[4] = 21; reply[5] = 7;       // 21.7 C
        reply[6] = 45; reply[7] = 3;       // 45.3 %
        reply[8] = 2;                      // light
        reply[10] = 1;                     // air quality
        // 200 does not fit a signed byte and is stored as -56; the expected "Noise: 200" shows it
        // is read back unsigned.
        reply[12] = (byte) 200;            // noise, unsigned
        A1Status status = new A1Status(reply);
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("Temperature: 21.7 °C", status.temperatureDisplay(context, false));
        // 21.7 × 9 / 5 + 32 = 71.06, shown with one decimal as 71.1.
        assertEquals("Temperature: 71.1 °F", status.temperatureDisplay(context, true));
        assertEquals("Humidity: 45.3 %", status.humidityDisplay(context));
        assertEquals("Light: 2", status.lightDisplay(context));
        assertEquals("Air quality: 1", status.airQualityDisplay(context));
        assertEquals("Noise: 200", status.noiseDisplay(context));
    }
}
