/*
 * Wraps one shared OkHttpClient for GET, form POST, multipart upload and file download, and adds
 * static file, directory and network-state helpers. Asynchronous methods enqueue a call and hand
 * results to INetCallBack through a Handler on the main looper. Synchronous methods block the
 * caller and either return the body or throw. GET, string POST and async upload calls are stored
 * in mOKCall, so cancelRequest reaches the latest of them. Uploads wrap each file in a body that
 * reports byte progress, and downloads stream into a file prepared by createFile and createDir.
 */
package com.fennolor.net;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * OKHttpClient请求工具
 */
public final class OKNetUtil {
    /**
     * Content type for every POST body here; the postBody strings are sent as given, so they need
     * to arrive already in key=value&key=value form.
     */
    public final static MediaType FORM_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Media type given to every file part in upLoadFile and synUpLoadFile, whatever the file
     * actually holds.
     */
    public final static MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");

    /**
     * Shared client; uploads derive a copy with a longer write timeout through newBuilder, which
     * in OkHttp shares this client's connection pool and dispatcher.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Bound to the main looper; onSuccessCall and onFailCall post through it, so onSuccess and
     * onFail run on the UI thread although OkHttp calls back on its own threads.
     */
    private Handler mOKHandler;
    /**
     * Each new call stored here replaces the previous one, so cancelRequest reaches only the most
     * recent; synPostStr, synUpLoadFile and downLoadFile never store their calls here.
     */
    private Call mOKCall;
    private static OKNetUtil mOKNet;
    /**
     * Target file of the latest downLoadFile; its callback works on a local copy.
     */
    private File mFile;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static OKNetUtil getInstance() {
        if (mOKNet == null) {
            mOKNet = new OKNetUtil();
        }
        return mOKNet;
    }

    /**
     * Private, so instances come only from getInstance; connect timeout 15 s, write and read 20 s
     * each.
     */
    private OKNetUtil() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        mOKHandler = new Handler(Looper.getMainLooper());
    }

    private Request.Builder addHeaders(){
        return new Request.Builder()
                .addHeader("accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .addHeader("login_user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
    }
    //取消请求
    public void cancelRequest(){
        // Null until some request has stored a call; in OkHttp, cancelling a call that already
        // finished has no effect.
        if(mOKCall != null){
            mOKCall.cancel();
        }
    }

    //异步get请求
    public void getRequest(String url,Map<String,String> param,final INetCallBack callBack){
        StringBuilder sb = new StringBuilder();
        try {  
            int i=0;  
            for (String key: param.keySet()) {
                if (i>0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s", key,URLEncoder.encode(param.get(key), "utf-8")));
                i++;
            }  
            final String requestUrl=String.format("%s?%s", url,sb.toString());
            System.out.println("requestUrl:"+requestUrl);
            getRequest(requestUrl,callBack);
        } catch (Exception e) {  
            System.out.println("err:"+e.getMessage());
        }
    }

    //异步方式get请求
    public void getRequest(String url,final INetCallBack callBack){
        final Request request = new Request.Builder()
                .url(url)
                .get()//默认就是GET请求，可以不写
                .build();
        mOKCall=mOkHttpClient.newCall(request);
        mOKCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailCall(e.getMessage(),callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On a non-2xx status the failure message is posted before the throw, so callBack
                // still hears of it and onSuccess is not called.
                if (!response.isSuccessful()) {
                    onFailCall("Unexpected code "+response,callBack);
                    throw new IOException("Unexpected code "+response);
                }
                String es = response.body().string();
                // The body is URL-decoded before delivery, so "a%20b+c" arrives as "a b c"; a
                // malformed escape throws IllegalArgumentException here, and then no callback is
                // posted.
                String reCode = URLDecoder.decode(es, "utf-8");
                System.out.println("recode->"+reCode);
                onSuccessCall(reCode,callBack);
            }
        });
    }

    //同步get请求
    public String getRequest(String url){
        // Stays null only if the call throws IOException; any response, error statuses included,
        // returns its raw, undecoded body.
        String reCode=null;
        final Request request = new Request.Builder()
                .url(url)
                .get()//默认就是GET请求，可以不写
                .build();
        mOKCall=mOkHttpClient.newCall(request);
        try {
            Response response = mOKCall.execute();
            reCode=response.body().string();
            System.out.println(reCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reCode;
    }

    //同步get请求
    public String getRequest(String url,Map<String,Object> param){
        String reCode=null;
        String params="";
        for (String key:param.keySet()){
            params+="&"+key+"="+param.get(key);
        }
        String reUrl=url+params;
        final Request request = new Request.Builder()
                .url(reUrl)
                .get()//默认就是GET请求，可以不写
                .build();
        mOKCall=mOkHttpClient.newCall(request);
        try {
            Response response = mOKCall.execute();
            reCode=response.body().string();
            System.out.println(reCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reCode;
    }

    //post提交带表单回调
    public void postUploadStr1(String url, String postBody, final INetCallBack callBack){
        // The body is posted unchanged; the outcome reaches callBack on the main thread,
        // URL-decoded as in the async getRequest.
        final Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(FORM_CONTENT_TYPE, postBody))
                .build();
        mOKCall=mOkHttpClient.newCall(request);
        mOKCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("err:"+e.getMessage());
                onFailCall(e.getMessage(),callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    onFailCall("Unexpected code "+response,callBack);
                    throw new IOException("Unexpected code "+response);
                }
                String es = response.body().string();
                String reCode = URLDecoder.decode(es,"utf-8");
                System.out.println("reCode:"+reCode);
                onSuccessCall(reCode,callBack);
            }
        });
    }

    //post提交string数据
    public void postUploadStr2(String url,final String postBody,final INetCallBack callBack){
        // Writes postBody as UTF-8 each time OkHttp calls writeTo; contentLength is not
        // overridden, so the length is reported as unknown (-1).
        final RequestBody body=new RequestBody() {
            @Override
            public MediaType contentType() {
                return FORM_CONTENT_TYPE;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8(postBody);
            }
        };
        final Request request = new Request.Builder().url(url).post(body).build();
        mOKCall=mOkHttpClient.newCall(request);
        mOKCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailCall(e.getMessage(),callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    onFailCall("Unexpected code "+response,callBack);
                    throw new IOException("Unexpected code "+response);
                }
                String es = response.body().string();
                String reCode = URLDecoder.decode(es,"utf-8");
                System.out.println(reCode);
                onSuccessCall(reCode,callBack);
            }
        });
    }

    //同步方式提交数据
    public String synPostStr(String url, String postBody) throws IOException{
        // Blocks the calling thread, so Android requires it to run off the main thread; the body
        // is returned undecoded, and a non-2xx status throws with the response in the message.
        Request request = new Request.Builder().url(url).post(RequestBody.create(FORM_CONTENT_TYPE, postBody)).build();
        Response response= mOkHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        }
        throw new IOException("Unexpected code-> " + response);
    }

    //同步方式提交数据
    public String synPostStr(String url, Map<String,Object> ptMap) throws IOException{
        // Builds a body with a leading "&" and no encoding: {a=1, b=2} gives "&a=1&b=2", in map
        // iteration order.
        String postBody="";
        for (Iterator<String> it = ptMap.keySet().iterator(); it.hasNext();){
            String key= it.next();
            postBody+="&"+key+"="+ptMap.get(key);
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(FORM_CONTENT_TYPE, postBody)).build();
        Response response= mOkHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        }
        throw new IOException("Unexpected code-> " + response);
    }

    //文件上传
    public <T> void upLoadFile(String url, Map<String,T> ptMap, final IProgressCallBack callBack){
        // Turns every map entry into multipart form parts, posts them on a client with a longer
        // write timeout, and reports the outcome through callBack, which also receives per-file
        // upload progress.
        MultipartBody.Builder builder=new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (String key:ptMap.keySet()){
            T ptVal=ptMap.get(key);
            // A File[] is recognised by its simple class name, and each of its files becomes its
            // own part under the same key. A null map value throws NullPointerException here, from
            // getClass.
            if(ptVal instanceof File || "File[]".equals(ptVal.getClass().getSimpleName())){
                if("File[]".equals(ptVal.getClass().getSimpleName())){
                    File[] files=(File[]) ptVal;
                    for (int i=0; i < files.length; i++) {
                        builder.addFormDataPart(key,files[i].getName(),createProgressRequestBody(MEDIA_TYPE_MARKDOWN,files[i],callBack));
                    }
                }else if("File".equals(ptVal.getClass().getSimpleName())){
                    File file=(File) ptVal;
                    builder.addFormDataPart(key,file.getName(),createProgressRequestBody(MEDIA_TYPE_MARKDOWN,file,callBack));
                }
            }else{
                // Any other value is sent as its string form; an empty string adds no part, so
                // that key is omitted.
                String val="";
                if(ptVal instanceof String){
                    val=(String)ptVal;
                }else{
                    val=ptVal+"";
                }
                if(val!=null && !"".equals(val)){
                    builder.addFormDataPart(key, val);
                }
            }
        }
        // If no entry produced a part, OkHttp's MultipartBody.Builder.build() throws
        // IllegalStateException here and nothing is sent.
        MultipartBody requestBody=builder.build();
        Request request = new Request.Builder()
                .url(url)//地址
                .post(requestBody)//添加请求体
                .build();
        // Only the write timeout changes, raised to 50 s for large bodies; the other settings come
        // from the shared client.
        OkHttpClient cloneClient=mOkHttpClient.newBuilder().writeTimeout(50,TimeUnit.SECONDS).build();
        mOKCall=cloneClient.newCall(request);
        mOKCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailCall(e.getMessage(),callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    onFailCall("Unexpected code "+response,callBack);
                    throw new IOException("Unexpected code "+response);
                }
                String reBody=response.body().string();
                System.out.println("reCode:"+reBody+" ,decode:"+URLDecoder.decode(reBody,"utf-8"));
                // Decoded the same way as in getRequest before it reaches onSuccess.
                String reCode=URLDecoder.decode(reBody,"utf-8");
                onSuccessCall(reCode,callBack);
            }
        });
    }

    /**
     * Streams one file into the request and reports progress as (file.length(), bytes so far). For
     * a 5000-byte file, reads of 2048 bytes give (5000,2048), (5000,4096), (5000,5000). onProgress
     * runs directly on OkHttp's writing thread, not through the handler. Each file has its own
     * body, so counts restart at zero for every file, and again on each retry.
     */
    public RequestBody createProgressRequestBody(final MediaType contentType, final File file, final IProgressCallBack callBack) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink)  throws IOException{
                // Any failure while reading the file is only printed here. The request then
                // carries fewer bytes than contentLength() declared, and no exception reaches the
                // caller. The file is closed after each write, retries included.
                try (Source source = Okio.source(file)) {
                    Buffer buf=new Buffer();
                    long total = contentLength();
                    long written = 0L;
                    // read moves up to 2048 bytes into buf and returns the count, or -1 at end of
                    // file; sink.write(buf, read) drains exactly those bytes, so buf is empty
                    // before the next read.
                    for (long read; (read = source.read(buf, 2048)) != -1; ) {
                        sink.write(buf, read);
                        written += read;
                        progressCallBack(total, written, callBack);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    //同步方式上传文件
    public <T> String synUpLoadFile(String url, Map<String,T> ptMap, final IProgressCallBack callBack) throws IOException{
        // Builds the parts exactly as upLoadFile does, but blocks. callBack only receives
        // onProgress, on the calling thread; onSuccess and onFail are never called. The raw body
        // is returned without URL decoding, and a non-2xx status throws.
        MultipartBody.Builder builder=new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (String key:ptMap.keySet()){
            T ptVal=ptMap.get(key);
            if(ptVal instanceof File || "File[]".equals(ptVal.getClass().getSimpleName())){
                if("File[]".equals(ptVal.getClass().getSimpleName())){
                    File[] files=(File[]) ptVal;
                    for (int i=0; i < files.length; i++) {
                        builder.addFormDataPart(key,files[i].getName(),createProgressRequestBody(MEDIA_TYPE_MARKDOWN,files[i],callBack));
                    }
                }else if("File".equals(ptVal.getClass().getSimpleName())){
                    File file=(File) ptVal;
                    builder.addFormDataPart(key,file.getName(),createProgressRequestBody(MEDIA_TYPE_MARKDOWN,file,callBack));
                }
            }else{
                String val="";
                if(ptVal instanceof String){
                    val=(String)ptVal;
                }else{
                    val=ptVal+"";
                }
                if(val!=null && !"".equals(val)){
                    builder.addFormDataPart(key, val);
                }
            }
        }
        MultipartBody requestBody=builder.build();
        Request request = new Request.Builder()
                .url(url)//地址
                .post(requestBody)//添加请求体
                .build();
        OkHttpClient cloneClient=mOkHttpClient.newBuilder().writeTimeout(50,TimeUnit.SECONDS).build();
        // Not stored in mOKCall, so cancelRequest cannot stop this upload.
        Response response=cloneClient.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        } else {
            throw new IOException("Unexpected code " + response);
        }
    }

    //文件下载，文件名取自url最后一段
    public void downLoadFile(String url, String filePath, final IProgressCallBack callBack){
        // A null or empty url returns without calling callBack.
        if(url==null || "".equals(url)){
            return;
        }
        String[] arrTemp=url.trim().split("/");
        String newFileName=arrTemp[arrTemp.length-1];
        downLoadFile(url, newFileName, filePath, callBack);
    }

    //文件下载
    public void downLoadFile(String url, String fileName, String filePath, final IProgressCallBack callBack){
        mFile=new File(filePath,fileName);
        // An existing file is deleted first, so after a failed download neither old nor new
        // content stays under that name.
        if(mFile.exists()){
            mFile.delete();
        }
        mFile=createFile(mFile.getPath());
        // createFile returns null only for an empty path or an IOException; this onFail runs
        // directly on the caller's thread, not posted.
        if (mFile == null) {
            callBack.onFail("file dir is no exist");
            return;
        }
        final File file = mFile;
        Request request = new Request.Builder()
                .url(url)//地址
                .build();
        // This callback writes its own file, so a second download started before this one
        // finishes does not repoint it.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(file.exists()){
                    file.delete();
                }
                onFailCall(e.getMessage(),callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status is a failed download: its page is not written to the file.
                if (!response.isSuccessful()) {
                    response.close();
                    // onFailure deletes the prepared file and then posts the failure.
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }
                InputStream is = null;
                byte[] buf = new byte[1024];
                int len;
                FileOutputStream fos = null;
                // -1 when the server sends no length, so onProgress can receive a total of -1.
                long total = response.body().contentLength();
                long current = 0;
                try {
                    is = response.body().byteStream();
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        current += len;
                        fos.write(buf, 0, len);
                        // Progress is reported after every read of up to 1024 bytes, on OkHttp's
                        // thread rather than through the handler.
                        progressCallBack(total, current, callBack);
                    }
                    fos.flush();
                    // Success is posted after the flush but before the streams are closed in
                    // finally.
                    onSuccessCall("success",callBack);
                } catch (IOException e) {
                    onFailCall(e.getMessage(),callBack);
                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        // Called directly on OkHttp's thread, and can follow a success that was
                        // already posted.
                        callBack.onFail(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Only progress reporting accepts a null callback; onSuccessCall and onFailCall need a
     * non-null one, since the posted Runnable calls it on the main thread.
     */
    private void progressCallBack(long total,long current,IProgressCallBack callBack){
        if(callBack!=null){
            callBack.onProgress(total,current);
        }
    }

    private void onSuccessCall(final String message,final INetCallBack callback){
        mOKHandler.post(new Runnable() {
            public void run() {
                callback.onSuccess(message);
            }
        });
    }

    private void onFailCall(final String message,final INetCallBack callback){
        mOKHandler.post(new Runnable() {
            public void run() {
                callback.onFail(message);
            }
        });
    }

    /**
     * onSuccess receives the URL-decoded body for async GET, POST and upload, and the text
     * "success" for downloads.
     */
    public interface INetCallBack {
        void onSuccess(String message);
        void onFail(String message);
    }

    /**
     * Byte counts: for uploads, total is the current file's length; for downloads, it is the
     * server's content length, or -1.
     */
    public interface IProgressCallBack extends INetCallBack{
        void onProgress(long total,long current);
    }

    //创建文件
    public static File createFile(String filePath){
        // Returns an existing file unchanged; otherwise creates missing parent directories and
        // then an empty file. The File object is returned even when nothing was created (createDir
        // returned null or createNewFile returned false); null comes only from an empty path or an
        // IOException.
        if (TextUtils.isEmpty(filePath)){
            return null;
        }
        File file=new File(filePath);
        if (file.exists()){
            return file;
        }
        try {
            File f=file.getParentFile();
            if (!f.exists()){
                File filePathIsExist=createDir(f.getPath());
                if (filePathIsExist!=null){
                    file.createNewFile();
                }
            }else {
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //创建文件夹
    public static File createDir(String dirPath) {
        if (dirPath==null||dirPath.equals("")){
            //路径为空,不能返回文件夹目录
            return null;
        }
        // Creates missing ancestors recursively before this directory: with only "/a" present,
        // createDir("/a/b/c") first makes "/a/b", then "/a/b/c". The parent's result is ignored,
        // and a failing mkdir returns null.
        File file=new File(dirPath);
        if (file.exists()){
            return file;
        }
        File f=file.getParentFile();
        if (!f.exists()){
            createDir(f.getPath());
        }
        if (file.mkdir()){
            return file;
        }else{
            return null;
        }
    }

    /**
     * 删除指定文件或目录及其下所有文件
     */
    public static void deleteAllFile(File file){
        // Depth first: children are removed before their directory, because File.delete does not
        // remove a non-empty directory.
        if( file.isFile() || file.list().length == 0 ){
            file.delete();
        }else {
            File[] files = file.listFiles();
            for (File f: files) {
                deleteAllFile(f);
            }
            file.delete();
        }
    }

    /**
     * 删除指定目录下文件名前8位日期不晚于dateTime的文件，删除后为空的目录一并删除
     */
    public static void deleteFileByTime(File file, String dateTime){
        // The argument itself, if it is a file or an empty directory, is deleted whatever its
        // name.
        if( file.isFile() || file.list().length == 0 ){
            file.delete();
        }else {
            File[] files = file.listFiles();
            for (File f: files) {
                String fileName = f.getName();
                // Names shorter than 8 characters are kept. A non-numeric 8-character prefix makes
                // Integer.valueOf throw NumberFormatException, which ends the walk.
                if (fileName == null || fileName.length() < 8){
                    continue;
                }
                String dfTime = fileName.substring(0, 8);
                // With dateTime "10000050", "10000049a.log" gives 1 and "10000050a.log" gives 0,
                // so both are deleted, while "10000051a.log" gives -1 and is kept. A directory
                // that passes the test is walked with the same dateTime.
                int overday = Integer.valueOf(dateTime) - Integer.valueOf(dfTime);
                if (overday >= 0){
                    deleteFileByTime(f, dateTime);
                }
            }
            // The directory is removed only when nothing is left in it after the pass.
            if(file.list().length == 0 ){
                file.delete();
            }
        }
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context mc) {
        ConnectivityManager manager = (ConnectivityManager) mc
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( manager != null ) {
            // True as soon as any network of any type is CONNECTED; false when the manager or the
            // list is null.
            NetworkInfo[] info = manager.getAllNetworkInfo();//判断手机网络是否连接
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断gps是否打开
     */
    public static boolean isGpsEnabled(Context mc) {
        LocationManager locationManager = ((LocationManager) mc
                .getSystemService(Context.LOCATION_SERVICE));
        // Only the GPS provider counts; network or passive location alone is not GPS.
        List<String> accessibleProviders = locationManager.getProviders(true);//获取可用provider
        return accessibleProviders != null && accessibleProviders.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * wifi是否开启
     */
    public static boolean isWifiEnabled(Context mc) {
        ConnectivityManager mgrConn = (ConnectivityManager) mc
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only while the active network is a connected Wi-Fi network.
        return mgrConn.getActiveNetworkInfo() != null
                && mgrConn.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED
                && mgrConn.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 判断当前网络是否是3G网络
     * @return boolean 是否是3G网络
     */
    public static boolean is3GNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // True for any active network of TYPE_MOBILE; the subtype is not checked, and no active
        // network gives false.
        if (networkInfo!=null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return  true;
        }else {
            return false;
        }
    }

}
