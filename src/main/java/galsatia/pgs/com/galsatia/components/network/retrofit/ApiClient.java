/*
 * Builds one shared HTTP setup: a single OkHttpClient and Gson back two Retrofit interfaces that
 * differ only in base URL, one for the app's own API and one for weather data. getInstance creates
 * it on first use and passes the application context in. Gson reads longs sent as strings and
 * carries byte arrays as Base64 text, while a second Gson without those adapters is also exposed.
 * downloadFile reuses the same client to stream a URL into a file.
 */
package galsatia.pgs.com.galsatia.components.network.retrofit;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.appex.audley.BuildConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.Okio;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import galsatia.pgs.com.galsatia.itinerary.DeviceInfo;
import galsatia.pgs.com.galsatia.components.base.app.BaseApp;
import galsatia.pgs.com.galsatia.utils.Log2.Logger;

public class ApiClient {

    private final GalsatiaApiRequest apiRequest;
    private final WeatherRequest weatherRequest;
    private final OkHttpClient httpClient;
    private final Gson gson;
    private final Gson nullSerializingGson;

    private ApiClient(final Context context) {
        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder();

        // An empty SERVER falls back to the fixed host. Otherwise SERVER is used as a prefix, so
        // it must end with a slash for Retrofit to accept the base URL.
        builder.baseUrl(BuildConfig.SERVER.isEmpty() ? "https://android.api.itinerary.example/api/" : BuildConfig.SERVER + "api/");

        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls changes the shared builder, so gson below also writes nulls. This
        // instance is created before the adapters are registered, so it has neither the Long nor
        // the byte[] handling.
        nullSerializingGson = gsonBuilder.serializeNulls().create();

        // Registering on Long.class covers boxed Long fields only; primitive long fields keep
        // Gson's default reading.
        gson = gsonBuilder
                .registerTypeAdapter(Long.class, new LongStringTypeAdapter())
                .registerTypeHierarchyAdapter(byte[].class, new Base64ByteArrayAdapter())
                .create();
        // Both RxJava 1 and RxJava 2 adapters are installed, so interface methods may return
        // either library's types.
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create(gson));

        OkHttpClient.Builder clientBuilder = createClientBuilder();
        clientBuilder.connectTimeout(1L, TimeUnit.MINUTES);
        clientBuilder.readTimeout(1L, TimeUnit.MINUTES);

        if (!clientBuilder.interceptors().isEmpty()) {
            clientBuilder.interceptors().clear();
        }

        // Application interceptors run in the order they are added, so this logger sees each
        // request before the User-Agent header below is set.
        clientBuilder.addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("OkHttp", message);
            }
        }));

        // The app hook can add its own settings. If the application context is not a BaseApp, the
        // cast fails, the error is logged and the client is built without those settings.
        try {
            final BaseApp application = (BaseApp) context.getApplicationContext();
            application.configureOkHttp(clientBuilder);
        } catch (final ClassCastException exception) {
            Logger.INSTANCE.logException(exception, true);
        }

        // Sets the device-derived User-Agent on every request, including downloadFile, and
        // replaces any value already there.
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();

                Request request = original.newBuilder()
                        .header("User-Agent", DeviceInfo.INSTANCE.getUserAgent(context))
                        .build();

                return chain.proceed(request);
            }
        });

        httpClient = clientBuilder.build();

        builder.client(httpClient);

        // The API interface must be created before the base URL is replaced. The weather Retrofit
        // built next shares the client, converter and call adapters.
        apiRequest = builder.build().create(GalsatiaApiRequest.class);

        builder.baseUrl(BuildConfig.SERVER.isEmpty() ? "https://api.openweathermap.org/data/2.5/" : BuildConfig.SERVER + "data/2.5/");
        weatherRequest = builder.build().create(WeatherRequest.class);
    }

    /**
     * Created lazily on the first call; later calls ignore their context. Keeping only the
     * application context avoids holding on to an Activity.
     */
    public static ApiClient getInstance(final Context context){
        if(InstanceHolder.instance == null)
            InstanceHolder.instance = new ApiClient(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    private static class InstanceHolder{
        static ApiClient instance;
    }

    private static OkHttpClient.Builder createClientBuilder() {
        return new OkHttpClient.Builder();
    }

    public GalsatiaApiRequest getApiRequest() {
        return apiRequest;
    }

    public WeatherRequest getWeatherRequest() {
        return weatherRequest;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public Gson getGson() {
        return gson;
    }

    public Gson getNullSerializingGson() {
        return nullSerializingGson;
    }

    /**
     * Blocks the calling thread, so on Android it must run off the main thread. A non-2xx status
     * throws before the file is opened. Otherwise the body is streamed into the file, which is
     * created or overwritten.
     */
    public void downloadFile(final String url, final File file) throws IOException {
        final Request request = new Request.Builder()
                .url(url)
                .build();

        final Response response = httpClient.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response code " + response.code());
            }

            final BufferedSink sink = Okio.buffer(Okio.sink(file));

            // The response body is read to its end; the sink and the body are closed in every case.
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
            }
        } finally {
            response.body().close();
        }
    }

    private static final class Base64ByteArrayAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return decodeBase64(json, typeOfT, context);
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return encodeBase64(src, typeOfSrc, context);
        }

        /**
         * NO_WRAP means line breaks are neither expected nor produced. Malformed text makes
         * Base64.decode throw IllegalArgumentException.
         */
        public byte[] decodeBase64(JsonElement type, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final String value = type.getAsString();
            return Base64.decode(value, Base64.NO_WRAP);
        }

        public JsonElement encodeBase64(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            final String value = Base64.encodeToString(src, Base64.NO_WRAP);
            return new JsonPrimitive(value);
        }
    }

    // Reads longs sent as strings; values that do not parse become null
    private static final class LongStringTypeAdapter extends TypeAdapter {

        @Override
        public Object read(JsonReader in) throws IOException {
            return readLong(in);
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            writeLong(out, (Long) value);
        }

        /**
         * nextString also accepts a bare JSON number, so both "42" and 42 give 42L. Input such as
         * "4.2" or "abc" fails to parse and yields null instead of an error.
         */
        public Long readLong(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            String stringValue = in.nextString();
            try {
                return Long.valueOf(stringValue);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Writes a JSON number rather than a string, so 42L is sent as 42.
         */
        public void writeLong(JsonWriter out, Long value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }
    }
}
