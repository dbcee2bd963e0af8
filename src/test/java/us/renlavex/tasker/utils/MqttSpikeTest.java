package us.renlavex.tasker.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MqttSpikeTest {
    @Test
    public void connects() throws Exception {
        MosquittoBroker broker = new MosquittoBroker(null, null);
        try {
            Application app = RuntimeEnvironment.getApplication();
            MqttService service = Robolectric.setupService(MqttService.class);
            IBinder binder = service.onBind(new Intent(app, MqttService.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), binder);
            MqttAndroidClient client = new MqttAndroidClient(app, "tcp://127.0.0.1:" + broker.port, "rmplugin_x");
            MqttConnectOptions o = new MqttConnectOptions();
            o.setCleanSession(true);
            o.setKeepAliveInterval(0);
            final AtomicReference<String> res = new AtomicReference<>();
            final AtomicReference<String> msg = new AtomicReference<>();
            client.connect(o).setActionCallback(new IMqttActionListener() {
                public void onSuccess(IMqttToken t) { res.set("ok"); }
                public void onFailure(IMqttToken t, Throwable e) { e.printStackTrace(); res.set("fail " + e); }
            });
            long end = System.currentTimeMillis() + 10000;
            while (res.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("ok", res.get());
            res.set(null);
            client.subscribe("rmplugin/send/#", 0, null, new IMqttActionListener() {
                public void onSuccess(IMqttToken t) { res.set("sub"); }
                public void onFailure(IMqttToken t, Throwable e) { res.set("subfail"); }
            });
            client.setCallback(new MqttCallback() {
                public void connectionLost(Throwable c) {}
                public void messageArrived(String topic, MqttMessage m) { msg.set(topic + " " + new String(m.getPayload())); }
                public void deliveryComplete(IMqttDeliveryToken t) {}
            });
            end = System.currentTimeMillis() + 10000;
            while (res.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("sub", res.get());
            MqttClient pub = new MqttClient("tcp://127.0.0.1:" + broker.port, "pub", null);
            pub.connect();
            pub.publish("rmplugin/send/aa/bb", "hi".getBytes(), 0, false);
            end = System.currentTimeMillis() + 10000;
            while (msg.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("rmplugin/send/aa/bb hi", msg.get());
            pub.disconnect();
        } finally {
            System.out.println(broker.log());
            broker.stop();
        }
    }
}
