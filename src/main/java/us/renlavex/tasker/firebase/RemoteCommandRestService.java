/*
 * Wraps a Retrofit interface on a custom OkHttp client bound to one base URL. It offers a blocking
 * GET that fetches a DeviceCodeCombo by uuid and an asynchronous POST of any object, which Gson
 * serializes to the request body. The constructor builds the service once, and both methods use
 * it.
 */
package us.renlavex.tasker.firebase;

import com.example.broadlinksdkdemo.DeviceCodeCombo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class RemoteCommandRestService {

    private CodeComboService service;

    public RemoteCommandRestService(String baseUrl) {

        // Build OkHttp client
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Both timeouts are 300 seconds, so a blocking getDeviceCodeCombo call can hold its thread
        // for minutes.
        clientBuilder.readTimeout(300, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(300, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(CodeComboService.class);

    }

    /**
     * Runs on the calling thread. It returns null when the call throws, and also when Retrofit
     * gives no body, as it does for non-2xx responses.
     */
    public DeviceCodeCombo getDeviceCodeCombo(String uuid) {
        DeviceCodeCombo codeCombo = null;
        try {
            Response<DeviceCodeCombo> response = service.getDeviceComboCode(uuid).execute();
            codeCombo = response.body();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return codeCombo;
    }

    /**
     * Enqueues the call and returns at once; the outcome reaches restCallback through a
     * RetrofitCallback. The returned Call lets the caller cancel it.
     */
    public Call<Void> postRemoteCommand(Object bodyObject, RestCallback<Void> restCallback) {
        Call<Void> call = service.postRemoteCommand(bodyObject);
        call.enqueue(new RetrofitCallback<>(restCallback));
        return call;
    }

    private interface CodeComboService {
        /**
         * Retrofit resolves "{uuid}" against the base URL and "./" to the base URL itself, so the
         * base URL needs a trailing "/".
         */
        @GET("{uuid}")
        Call<DeviceCodeCombo> getDeviceComboCode(@Path("uuid") String uuid);

        @POST("./")
        Call<Void> postRemoteCommand(@Body Object bodyObject);
    }
}
