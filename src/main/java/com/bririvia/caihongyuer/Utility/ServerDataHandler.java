/*
 * Wraps OkHttp calls to a JSON API server in RxJava types. GET, POST and upload helpers return
 * Single<JSONObject>, or ApiResultStatus through map, file downloads return Completable, and the
 * two endless-loader methods push their outcome into an EndlessNetworkLoader instead of returning
 * anything. The constructor picks the production or test host from AppController.PRODUCT_MODE and
 * stores it in static fields that the host-relative builders read, so an instance must be
 * constructed before those methods build URLs. Each request is enqueued on one of three clients
 * with different timeouts, and its callback finishes the emitter with the parsed body. Several
 * methods tag their call with a random UUID so that disposing the subscription cancels the
 * matching call through cancelCall.
 */
package com.bririvia.caihongyuer.Utility;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataHandler {
    public static int CONNECTION_TIMEOUT = 5000;
    /**
     * Used by the GET helpers, the form post and the JSON posts that don't name a client: 5 s to
     * connect, 20 s per read, and up to 20 idle connections kept alive for 20 seconds.
     */
    public OkHttpClient normalHttpClient = new OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(20, 20, TimeUnit.SECONDS))
            .build();

    /**
     * Used for file uploads and downloads, which can run longer: 30 s to connect, 2 min per read,
     * idle connections kept for 20 minutes. cancelCall must be given this client for calls made on
     * it, because each client has its own dispatcher and only that dispatcher lists those calls.
     */
    private OkHttpClient fileUploadHttpClient = new OkHttpClient.Builder()
            .readTimeout(2, TimeUnit.MINUTES)
            .connectTimeout(30, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(20, 20, TimeUnit.MINUTES))
            .build();

    /**
     * Short timeouts: 1 s connect, 2 s read, 5 s idle keep-alive. This class never uses it
     * directly; a caller can pass it to the postJsonObject or postJsonObjectCustom overloads that
     * take a client.
     */
    public OkHttpClient fastHttpClient = new OkHttpClient.Builder()
            .readTimeout(2, TimeUnit.SECONDS)
            .connectTimeout(1, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool(20, 5, TimeUnit.SECONDS))
            .build();

    /**
     * Static and set by the constructor, so every instance shares it and it holds the host chosen
     * by the most recently constructed instance; it stays null until one has been constructed.
     */
    public static String API_IP;
    public static String API_IP_PRODUCT = "chatapi.app.example";
    public static String API_IP_TEST = "testchatapi.app.example";
    private String schema = "https";
    public int API_PORT = 8080;

    /**
     * Numeric result codes 0 to 12; this class defines them but does not read them itself.
     */
    public static final int OPERATION_SUCCESS = 0;
    public static final int OTHER_AUTHENTICATION_FAILURES = 1;
    public static final int USER_AUTHENTICATION_FAILED = 2;
    public static final int DATABASE_READ_ERROR = 3;
    public static final int DATABASE_WRITE_ERROR = 4;
    public static final int FILE_ERROR = 5;
    public static final int OTHER_ERROR = 6;
    public static final int DATABASE_NOT_FOUND_ERROR = 7;
    public static final int MISSING_HTTP_PARAMETERS_ERROR = 8;
    public static final int INVALID_PARAMETER_TYPE_ERROR = 9;
    public static final int INVALID_PARAMETER = 10;
    public static final int OPERATION_ACTION_TIMEOUT = 11;
    public static final int UNKNOWN_ERROR = 12;

    /**
     * Set by the constructor to scheme, host and a trailing colon with no port, so a user appends
     * the port and path, for example "8080/path".
     */
    public static String SERVER_URL;
    AppController appController;

    /**
     * Reads the static AppController.PRODUCT_MODE once; if that flag changes later, the host stays
     * as it was until another instance is built.
     */
    public ServerDataHandler(AppController appController){
        API_IP = AppController.PRODUCT_MODE? API_IP_PRODUCT: API_IP_TEST;
        this.appController = appController;
        SERVER_URL = schema + "://" + API_IP + ":";
    }

    public String createCustomServerUrl(String customPath, JSONObject parameters) throws Exception{
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme(schema).host(API_IP).port(API_PORT);
        urlBuilder.addPathSegments(customPath);

        if(parameters != null){
            Iterator<?> parameterIterator = parameters.keys();
            while(parameterIterator.hasNext()){
                String key = (String) parameterIterator.next();
                // Values are turned into text with toString, so a nested JSON object or array goes
                // in as its JSON text and JSONObject.NULL becomes the string "null".
                urlBuilder.addQueryParameter(key, parameters.get(key).toString());
            }
        }

        return urlBuilder.build().toString();
    }

    /**
     * Cancels each call on the given client whose request tag equals tag. The dispatcher's waiting
     * queue and its running set are both checked, because a disposed request may still be waiting
     * for a free slot or may already be in flight. Calls without a tag are skipped. The tags used
     * here are fresh UUID strings, so normally only the call of the disposed subscription matches.
     */
    private void cancelCall(String tag, OkHttpClient client) {
        for (Call call : client.dispatcher().queuedCalls()) {
            Object callTag = call.request().tag();
            if (callTag == null) {
                continue;
            }
            if (callTag.equals(tag)) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            Object callTag = call.request().tag();
            if (callTag == null) {
                continue;
            }
            if (callTag.equals(tag)) {
                call.cancel();
            }
        }
    }

    public Single<JSONObject> performHTTPGETRequestCustom(String fullUrl, JSONObject headers, JSONObject parameters) {
        // A fresh UUID tags this request so that doOnDispose can find and cancel exactly this
        // call.
        String uuid = UUID.randomUUID().toString();
        final String identifier = uuid;
        // subscribeOn(io) runs this request-building lambda off the calling thread, and
        // observeOn(mainThread) delivers the result or error on the Android main thread. Disposing
        // the subscription cancels the tagged call on normalHttpClient.
        return Single.<JSONObject>create(emitter -> {
            try {
                // The query is appended by hand. Keys go in as given and values are URL-encoded as
                // UTF-8 form text, so a space becomes '+'. For parameters {"q":"a b","n":2} the
                // URL gains ?q=a+b&n=2, with the pairs in the JSONObject's key order. An empty
                // object adds no '?'.
                StringBuilder allParameters = new StringBuilder(fullUrl);
                if(parameters != null){
                    Iterator<String> parameterKeys = parameters.keys();
                    if(parameterKeys.hasNext())allParameters.append("?");
                    boolean firstParam = true;
                    while(parameterKeys.hasNext()){
                        if(!firstParam)allParameters.append("&");
                        String key = parameterKeys.next();
                        allParameters.append(key).append("=").append(URLEncoder.encode(parameters.get(key).toString(), "UTF-8"));
                        firstParam = false;
                    }
                    System.out.println(allParameters.toString() + " " + parameters);
                }else{
                    System.out.println(allParameters.toString());
                }

                Request.Builder requestBuilder = new Request.Builder().tag(identifier).url(allParameters.toString());
                // addHeader keeps any earlier header of the same name instead of replacing it;
                // each header value is taken with toString.
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }

                // enqueue returns at once and OkHttp runs the call on its own threads, so the
                // emitter is finished from the callback, not from this lambda.
                normalHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A call cancelled by disposal also lands here; the isDisposed check
                        // avoids signalling an observer that is already gone.
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            // The body is parsed as JSON whatever the HTTP status, so an error
                            // status with a JSON body still arrives as success, while any non-JSON
                            // body ends in onError with a JSONException.
                            JSONObject json = new JSONObject(body.string());
                            System.out.println(allParameters.toString() + " -> " + json);
                            emitter.onSuccess(json);
                            body.close();
                        } catch (JSONException e) {
                            System.out.println("Error for url " + fullUrl);
                            emitter.onError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                emitter.onError(e);
            }

        }).doOnDispose(()-> cancelCall(identifier, normalHttpClient)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as the three-argument form, with no headers.
     */
    public Single<ApiResultStatus> performHTTPGETRequestCustomStatus(String fullUrl, JSONObject parameters){
        return performHTTPGETRequestCustomStatus(fullUrl, null, parameters);
    }

    public Single<ApiResultStatus> performHTTPGETRequestCustomStatus(String fullUrl, JSONObject headers, JSONObject parameters) {
        // Outside production, app API calls go to the test host over plain http
        if(!AppController.PRODUCT_MODE && fullUrl.contains("appapi.app.example")){
            fullUrl = fullUrl.replace("appapi.app.example", "test-appapi.app.example").replace("https", "http");
        }
        // map builds an ApiResultStatus from the parsed JSON; an exception thrown by that
        // constructor becomes an error of the returned Single.
        return performHTTPGETRequestCustom(fullUrl, headers, parameters).map(ApiResultStatus::new);
    }

    /**
     * Host-relative GET: the URL is built from API_IP, the port and apiName, and HttpUrl encodes
     * the query values. parameters must be non-null, because keys() on null throws inside the try
     * and the Single then fails. Threading, tagging and cancel-on-dispose match
     * performHTTPGETRequestCustom.
     */
    private Single<JSONObject> performHTTPGETRequest(String apiName, JSONObject headers, JSONObject parameters) {
        String uuid = UUID.randomUUID().toString();
        final String identifier = uuid;
        return Single.<JSONObject>create(emitter -> {
            try {
                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme(schema).host(API_IP).port(API_PORT);
                urlBuilder.addPathSegments(apiName);

                Iterator<?> parameterIterator = parameters.keys();
                while(parameterIterator.hasNext()){
                    String key = (String) parameterIterator.next();
                    urlBuilder.addQueryParameter(key, parameters.get(key).toString());
                }
                Request.Builder requestBuilder = new Request.Builder().tag(identifier).url(urlBuilder.build());
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }

                normalHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            // Read failures are caught here as well, so both a body that cannot be
                            // read and non-JSON text reach onError.
                            emitter.onSuccess(new JSONObject(body.string()));
                            body.close();
                        } catch (JSONException | IOException e) {
                            emitter.onError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                emitter.onError(e);
            }

        }).doOnDispose(()-> cancelCall(identifier, normalHttpClient)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Package-private; wraps the JSON from performHTTPGETRequest in an ApiResultStatus.
     */
    Single<ApiResultStatus> performHTTPGETRequestWithStatus(String apiName, JSONObject headers, JSONObject parameters){
        return performHTTPGETRequest(apiName, headers, parameters).map(ApiResultStatus::new);
    }

    /**
     * Downloads url into f on the file client, with no progress reporting. The whole body is read
     * into memory with bytes() before anything is written, so memory use grows with the size of
     * the file. Disposing cancels the tagged call.
     */
    public Completable performHttpFileDownload(File f, String url){
        String tag = UUID.randomUUID().toString();
        return Completable.create(emitter -> {
            fileUploadHttpClient.newCall(new Request.Builder().url(url).tag(tag).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!emitter.isDisposed()){
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        ResponseBody body = response.body();
                        // A status outside 2xx fails with an IOException that carries the code,
                        // for example "HTTP 404".
                        if (!response.isSuccessful()) {
                            body.close();
                            emitter.onError(new IOException("HTTP " + response.code()));
                            return;
                        }
                        // Only a successful response body is written to f.
                        byte[] bytes = body.bytes();
                        // FileOutputStream truncates an existing f, so the file ends up holding
                        // just this response.
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            fos.write(bytes);
                            emitter.onComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                        body.close();
                        // The app's file manager is told about f after the emitter has been
                        // signalled and the body closed.
                        appController.appFileManager.onFileDownloaded(f);
                    } catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(e);
                    }
                }
            });
        }).doOnDispose(()-> cancelCall(tag, fileUploadHttpClient)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * POSTs the raw bytes of image as the request body to the host-relative apiName, with its
     * query taken from parameters, which must be non-null. This method sets no tag, no scheduler
     * and no disposal hook: the lambda runs on the subscribing thread, and the result is signalled
     * on an OkHttp callback thread.
     */
    public Single<JSONObject> performSingleFileUploadWithParams(String apiName, byte[] image, JSONObject headers, JSONObject parameters) {
        return Single.create(emitter -> {
            try {

                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme(schema).host(API_IP).port(API_PORT);
                urlBuilder.addPathSegments(apiName);

                Iterator<?> parameterIterator = parameters.keys();
                while(parameterIterator.hasNext()){
                    String key = (String) parameterIterator.next();
                    urlBuilder.addQueryParameter(key, parameters.get(key).toString());
                }

                // RequestBody.create with a byte array sends that array's exact length as the
                // content length, typed image/jpg.
                RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), image);

                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).post(requestBody);
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }

                fileUploadHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            emitter.onSuccess(new JSONObject(body.string()));
                            body.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Completable performSingleApiFileDownloadWithProgress(String partialUrl, File f, Consumer<NetworkProgressInfo> progressConsumer) {
        String fullUrl = schema + "://" + API_IP + ":" + API_PORT + "/" + partialUrl;
        return performSingleCustomUrlFileDownloadWithProgress(fullUrl, f, progressConsumer);
    }

    /**
     * Streams the response into f while reporting progress. Completion comes from
     * the end of onResponse, after the file is flushed. A response that is not successful is an
     * error and writes nothing to f.
     */
    public Completable performSingleCustomUrlFileDownloadWithProgress(String fullUrl, File f, Consumer<NetworkProgressInfo> progressConsumer) {
        // A random tag lets disposal cancel this download on fileUploadHttpClient.
        String uuid = UUID.randomUUID().toString();
        final String identifier = uuid;
        return Completable.create(emitter -> {
            try {
                fileUploadHttpClient.newCall(new Request.Builder().tag(identifier).url(fullUrl).build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (!response.isSuccessful()) {
                                response.close();
                                emitter.onError(new IOException("HTTP " + response.code()));
                                return;
                            }
                            // Completion is signalled below once the body has been read and flushed to f
                            BufferedSource source = ProgressHelper.withProgress(response.body(), new ProgressUIListener() {

                                @Override
                                public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                                    // progressConsumer may be null. An exception from the consumer
                                    // is printed and does not stop the download.
                                    if(progressConsumer != null) {
                                        try {
                                            NetworkProgressInfo networkProgressInfo = new NetworkProgressInfo(numBytes, totalBytes, percent, speed);
                                            progressConsumer.accept(networkProgressInfo);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onUIProgressFinish() {
                                    // Completion is signalled in onResponse once the file has been flushed.
                                }
                            }).source();

                            // f is deleted and recreated first, so the write starts from an empty
                            // file even when an earlier download left bytes there.
                            if(f.exists()) {
                                f.delete();
                            }
                            f.createNewFile();
                            BufferedSink sink = Okio.buffer(Okio.sink(f));

                            // readAll pulls the whole body through the progress-reporting source
                            // into the file, so the progress updates happen during this call.
                            // flush pushes the buffered tail to disk before completion is
                            // signalled.
                            source.readAll(sink);
                            sink.flush();
                            source.close();
                            emitter.onComplete();
                            appController.appFileManager.onFileDownloaded(f);
                        } catch (Exception e){
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                emitter.onError(e);
            }

        }).doOnDispose(()-> cancelCall(identifier, fileUploadHttpClient)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends the same request as performSingleFileUploadWithParams, but the body is wrapped so that
     * sending it reports upload progress. Each update builds a NetworkProgressInfo from the
     * listener's numBytes, totalBytes, percent and speed and hands it to progressConsumer. As with
     * the plain upload, no scheduler, tag or disposal hook is set.
     */
    public Single<JSONObject> performSingleFileUploadWithParamsAndProgress(String apiName, byte[] image, JSONObject headers, JSONObject parameters, Consumer<NetworkProgressInfo> progressConsumer){
        return Single.create(emitter -> {
            try {

                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme(schema).host(API_IP).port(API_PORT);
                urlBuilder.addPathSegments(apiName);

                Iterator<?> parameterIterator = parameters.keys();
                while(parameterIterator.hasNext()){
                    String key = (String) parameterIterator.next();
                    urlBuilder.addQueryParameter(key, parameters.get(key).toString());
                }

                RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), image);

                // Exceptions from building the progress info or from the consumer are caught and
                // printed, so the upload carries on.
                RequestBody progressRequest = ProgressHelper.withProgress(requestBody, new ProgressUIListener() {
                    @Override
                    public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                        try {
                            NetworkProgressInfo networkProgressInfo = new NetworkProgressInfo(numBytes, totalBytes, percent, speed);
                            try {
                                progressConsumer.accept(networkProgressInfo);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).post(progressRequest);
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }

                fileUploadHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            emitter.onSuccess(new JSONObject(body.string()));
                            body.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Wraps the upload's JSON reply in an ApiResultStatus.
     */
    public Single<ApiResultStatus> performSingleFileUploadWithParamsAndProgressWithStatus(String apiName, byte[] image, JSONObject headers, JSONObject parameters, Consumer<NetworkProgressInfo> progressConsumer){
        return performSingleFileUploadWithParamsAndProgress(apiName, image, headers, parameters, progressConsumer).map(ApiResultStatus::new);
    }

    /**
     * Uses normalHttpClient; see the five-argument form.
     */
    public Single<JSONObject> postJsonObject(String apiName, JSONObject headers, JSONObject parameters, JSONObject data){
        return postJsonObject(apiName, headers, parameters, data, normalHttpClient);
    }

    /**
     * Same request on normalHttpClient, with the reply wrapped in ApiResultStatus.
     */
    public Single<ApiResultStatus> postJsonObjectWithStatus(String apiName, JSONObject headers, JSONObject parameters, JSONObject data){
        return postJsonObject(apiName, headers, parameters, data, normalHttpClient).map(ApiResultStatus::new);
    }


    /**
     * Host-relative JSON POST on a client the caller picks, such as fastHttpClient for quick
     * calls. The body is data's JSON text, typed application/json. parameters and data must be
     * non-null, while headers may be null. There is no disposal hook, so disposing leaves the call
     * running and the Single ignores its later result.
     */
    public Single<JSONObject> postJsonObject(String apiName, JSONObject headers, JSONObject parameters, JSONObject data, OkHttpClient httpClient){
        return Single.<JSONObject>create(emitter -> {
            try {
                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme(schema).host(API_IP).port(API_PORT);
                urlBuilder.addPathSegments(apiName);

                Iterator<?> parameterIterator = parameters.keys();
                while(parameterIterator.hasNext()){
                    String key = (String) parameterIterator.next();
                    urlBuilder.addQueryParameter(key, parameters.get(key).toString());
                }

                System.out.println(urlBuilder.build().toString() + "   " + data.toString());
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), data.toString());

                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).post(requestBody);
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }

                httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            // Parsed as JSON whatever the HTTP status; a non-JSON body or a read
                            // failure ends in onError.
                            emitter.onSuccess(new JSONObject(body.string()));
                            body.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * fullUrl is used as given; headers and parameters may be null. Query values are
     * URL-encoded, with the same rules as performHTTPGETRequestCustom. Disposing does not cancel the
     * call.
     */
    public Single<JSONObject> postJsonObjectCustom(String fullUrl, JSONObject headers, JSONObject parameters, JSONObject data, OkHttpClient httpClient){
        return Single.<JSONObject>create(emitter -> {
            try {
                StringBuilder allParameters = new StringBuilder(fullUrl);
                if(parameters != null){
                    Iterator<String> parameterKeys = parameters.keys();
                    if(parameterKeys.hasNext())allParameters.append("?");
                    boolean firstParam = true;
                    while(parameterKeys.hasNext()){
                        if(!firstParam)allParameters.append("&");
                        String key = parameterKeys.next();
                        allParameters.append(key).append("=").append(URLEncoder.encode(parameters.get(key).toString(), "UTF-8"));
                        firstParam = false;
                    }
                }

                System.out.println(allParameters.toString() + "   " + data.toString());
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), data.toString());

                // Request.Builder.url(String) parses the assembled text, so a malformed fullUrl
                // throws here and the outer catch routes it to onError.
                Request.Builder requestBuilder = new Request.Builder().url(allParameters.toString()).post(requestBody);
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }

                httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            JSONObject json = new JSONObject(body.string());
                            System.out.println(allParameters.toString() + " -> " + json);
                            emitter.onSuccess(json);
                            body.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * No headers or query: data is posted to fullUrl on normalHttpClient.
     */
    public Single<JSONObject> postJsonObjectCustom(String fullUrl, JSONObject data){
        return postJsonObjectCustom(fullUrl, null, null, data, normalHttpClient);
    }

    public Single<ApiResultStatus> postJsonObjectCustomStatus(String fullUrl, JSONObject data){
        // Outside production, app API calls go to the test host over plain http
        if(!AppController.PRODUCT_MODE && fullUrl.contains("appapi.app.example")){
            fullUrl = fullUrl.replace("appapi.app.example", "test-appapi.app.example").replace("https", "http");
        }
        // The possibly rewritten URL is the one posted, and the reply is wrapped in
        // ApiResultStatus.
        return postJsonObjectCustom(fullUrl, null, null, data, normalHttpClient).map(ApiResultStatus::new);
    }

    /**
     * The first argument is passed through as the full URL, with parameters as its query and no
     * headers.
     */
    public Single<JSONObject> postJsonObjectCustom(String apiName, JSONObject parameters, JSONObject data){
        return postJsonObjectCustom(apiName, null, parameters, data, normalHttpClient);
    }

    /**
     * Full-URL JSON POST with headers and query, the reply wrapped in ApiResultStatus.
     */
    public Single<ApiResultStatus> postJsonObjectCustomStatus(String apiName, JSONObject headers, JSONObject parameters, JSONObject data){
        return postJsonObjectCustom(apiName, headers, parameters, data, normalHttpClient).map(ApiResultStatus::new);
    }

    /**
     * parameters and form must both be non-null. FormBody encodes the form fields, and the query
     * values are URL-encoded.
     */
    public Single<JSONObject> postFormCustom(String fullUrl, JSONObject headers, JSONObject parameters, JSONObject form){
        return Single.<JSONObject>create(emitter -> {
            try {
                // parameters has no null check here: keys() on null throws inside the try and the
                // Single fails with that exception.
                StringBuilder urlBuilder = new StringBuilder(fullUrl);
                Iterator<String> parameterIterator = parameters.keys();
                if(parameterIterator.hasNext())urlBuilder.append("?");
                boolean firstParam = true;
                while(parameterIterator.hasNext()){
                    if(!firstParam)urlBuilder.append("&");
                    String key = parameterIterator.next();
                    urlBuilder.append(key).append("=").append(URLEncoder.encode(parameters.get(key).toString(), "UTF-8"));
                    firstParam = false;
                }

                System.out.println(urlBuilder.toString() + "   " + form.toString());
                // Each form field's value is its toString text, and FormBody sends the fields as
                // application/x-www-form-urlencoded.
                FormBody.Builder formBuilder = new FormBody.Builder();
                Iterator<String> formIterator = form.keys();
                while(formIterator.hasNext()){
                    String key = formIterator.next();
                    formBuilder.add(key, form.get(key).toString());
                }

                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.toString()).post(formBuilder.build());
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }

                normalHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            emitter.onSuccess(new JSONObject(body.string()));
                            body.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Form post with the reply wrapped in ApiResultStatus.
     */
    public Single<ApiResultStatus> postFormCustomStatus(String fullUrl, JSONObject headers, JSONObject parameters, JSONObject form){
        return postFormCustom(fullUrl, headers, parameters, form).map(ApiResultStatus::new);
    }

    /**
     * Sends a host-relative JSON POST and hands the outcome to loader instead of returning a
     * Single. operationType is passed back unchanged with the data or the error. times counts the
     * retries left: each failure with times above 0 calls this method again with times - 1, so
     * times = 2 allows up to three attempts before onRefreshError, and null or 0 means no retry.
     */
    public void getEndlessDataFromServerUsingHttpPost(String apiName, Integer latestIndex, int operationType, JSONObject headers, JSONObject parameters, JSONObject data , EndlessNetworkLoader loader, Integer times) {
        // With a null loader there is nobody to report to, so no request is sent.
        if(loader == null) return;
        try {
            // latestIndex is written as "index" into both the caller's data and parameters, which
            // are changed in place; a retry writes the same value again.
            if(latestIndex != null){
                data.put("index", latestIndex);
                parameters.put("index", latestIndex);
            }
            // Only a weak reference is captured, so a pending request does not keep the loader
            // alive; once it has been collected, no outcome is delivered.
            WeakReference<EndlessNetworkLoader> endlessNetworkLoader = new WeakReference<>(loader);
            // This lambda has no try/catch: Single.create passes an exception thrown while
            // building the request to onError, where it is retried like a network failure.
            Single.<JSONObject>create(emitter -> {
                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme(schema).host(API_IP).port(API_PORT);
                urlBuilder.addPathSegments(apiName);

                Iterator<?> parameterIterator = parameters.keys();
                while(parameterIterator.hasNext()){
                    String key = (String) parameterIterator.next();
                    urlBuilder.addQueryParameter(key, parameters.get(key).toString());
                }

                System.out.println(urlBuilder.build().toString() + " : " +  data);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), data.toString());

                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).post(requestBody);
                if(headers != null){
                    Iterator<String> headerKeys = headers.keys();
                    while(headerKeys.hasNext()){
                        String key = headerKeys.next();
                        requestBuilder.addHeader(key, headers.get(key).toString());
                    }
                }
                normalHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()){
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            ResponseBody body = response.body();
                            emitter.onSuccess(new JSONObject(body.string()));
                            body.close();
                        } catch (JSONException e) {
                            emitter.onError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<JSONObject>() {
                Disposable disposable;

                @Override
                public void onSubscribe(Disposable d) {
                    disposable = d;
                }

                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // If the loader has been collected, get() returns null, and the exception
                        // that follows is caught and printed, so the result is dropped.
                        endlessNetworkLoader.get().onRefreshData(new ApiResultStatus(result), operationType);
                        try {
                            // This Single has no disposal hook, so disposing here only releases
                            // the subscription.
                            disposable.dispose();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    try {
                        e.printStackTrace();
                        if(endlessNetworkLoader.get() == null) return;
                        // The retry passes a strong reference taken now, and the new call wraps it
                        // in a fresh WeakReference.
                        if(times != null && times > 0){
                            getEndlessDataFromServerUsingHttpPost(apiName, latestIndex, operationType, headers, parameters, data, endlessNetworkLoader.get(), times - 1);
                        }else{
                            endlessNetworkLoader.get().onRefreshError(e, operationType);
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                    try {
                        disposable.dispose();
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            // Errors raised before the request is subscribed, such as a null data or parameters
            // when latestIndex is set, go straight to onRefreshError with no retry.
            e.printStackTrace();
            loader.onRefreshError(e, operationType);
        }
    }

    /**
     * GET counterpart of getEndlessDataFromServerUsingHttpPost: latestIndex goes into parameters
     * only, performHTTPGETRequest makes the request, and the retry count, weak loader reference
     * and operationType work the same way.
     */
    public void getEndlessDataFromServer(String apiName, Integer latestIndex, int operationType, JSONObject headers, JSONObject parameters, EndlessNetworkLoader loader, Integer times) {

        if(loader == null) return;
        try {
            if(latestIndex != null){
                parameters.put("index", latestIndex);
            }
            WeakReference<EndlessNetworkLoader> endlessNetworkLoader = new WeakReference<>(loader);
            // performHTTPGETRequest already delivers on the main thread, so the extra observeOn
            // keeps the callbacks there. Disposing this subscription goes through
            // performHTTPGETRequest's doOnDispose, which runs cancelCall for its tag.
            performHTTPGETRequest(apiName, headers, parameters).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<JSONObject>() {
                Disposable disposable;

                @Override
                public void onSubscribe(Disposable d) {
                    disposable = d;
                }

                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        endlessNetworkLoader.get().onRefreshData(new ApiResultStatus(result), operationType);
                        try {
                            disposable.dispose();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    try {
                        e.printStackTrace();
                        if(endlessNetworkLoader.get() == null) return;
                        if(times != null && times > 0){
                            // A retry re-enters this method, which puts the same index into
                            // parameters again.
                            getEndlessDataFromServer(apiName, latestIndex, operationType, headers, parameters, endlessNetworkLoader.get(), times - 1);
                        }else{
                            endlessNetworkLoader.get().onRefreshError(e, operationType);
                        }
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                    try {
                        disposable.dispose();
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            // Failures before subscribing, such as a null parameters when latestIndex is set, are
            // reported at once without retrying.
            e.printStackTrace();
            loader.onRefreshError(e, operationType);
        }
    }
}
