/*
 * Exposes Alibaba Cloud OSS operations to uni-app JavaScript: getting temporary STS credentials,
 * building one shared OSSClient, queuing and cancelling uploads and downloads, and deleting,
 * probing, listing and signing URLs for objects. Credentials come either from a POST to the
 * configured stsUrl (initOss) or straight from the caller (initOssByToken). Both paths end in
 * initOssClient, which builds the client if none exists, reports on the stored init callback and
 * then drains the waiting queue. Transfers asked for before the client exists wait in
 * waitUploadList, while running ones are tracked by name in one weak map per direction so
 * cancelTask can find them. Replies are {mes, type, code} objects, built by callbackFn or inline
 * in startUploadList.
 */
package com.example.uniplugin_aliossupload;

import android.net.Uri;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteMultipleObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteMultipleObjectResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import ossUtil.RequestUtils;

public class OssUpload extends UniModule {
    private final String TAG = "阿里云上传";
    /**
     * Callback of the latest initOss or accepted initOssByToken call; STS and client-init results
     * are reported here, so a newer init call also receives the replies of an older one still in
     * flight.
     */
    private UniJSCallback  initCallback;
    /**
     * Shared by every operation; null means credentials are missing, expired or being replaced,
     * which makes startUploadList queue transfers and makes the object operations return without
     * any reply.
     */
    private OSSClient ossClient;
    /**
     * Must carry AccessKeyId, AccessKeySecret and SecurityToken for initOssClient, and Expiration
     * for the freshness check; after initOssByToken it is the same object as serviceInfo.
     */
    private JSONObject OSSKeyInfo; //sts返回的附加信息
    /**
     * Caller configuration: endPoint for the client, stsUrl for getOssKeyInfo and an optional
     * force flag.
     */
    private JSONObject serviceInfo;
    /**
     * Transfers requested while ossClient was null; only touched inside synchronized
     * startUploadList and emptied after each drain.
     */
    private JSONArray waitUploadList;
    /**
     * Keyed by task name, so only one upload per name is registered at a time; created on the
     * first startUpload and handed to each task through setWeakUploadMap.
     */
    private WeakHashMap<String,WeakReference<UploadObject>> weakUploadMap; //上传弱对象map
    /**
     * Same rules for downloads in a separate map, so an upload and a download may share a name.
     */
    private WeakHashMap<String,WeakReference<UploadObject>> weakDownloadMap; //下载弱对象map

    /**
     * Chooses between reusing, rebuilding and refetching: cached credentials that are near expiry
     * or lack a parseable Expiration drop the client, force always refetches from stsUrl, an
     * existing client is reused, and otherwise a new STS request is sent. Example: a first call
     * with nothing cached and no force goes straight to getOssKeyInfo.
     */
    @UniJSMethod(uiThread = false)
    public void initOss(JSONObject myServiceInfo, UniJSCallback myInitCallback){
        serviceInfo = myServiceInfo;
        initCallback = myInitCallback;

        if(OSSKeyInfo!=null && oSSKeyInfoIsExpiration(OSSKeyInfo)){
            ossClient = null;
        }
        // getBoolean yields null when force is absent, so the null check avoids unboxing a missing
        // value.
        if(serviceInfo!=null && serviceInfo.getBoolean("force")!=null && serviceInfo.getBoolean("force")){
            forceInitOssClient();
        }else if(ossClient!=null){
            initOssClient();
        }else{
            getOssKeyInfo();
        }
    }

    /**
     * Takes the STS keys from the caller instead of fetching them; endPoint, AccessKeyId,
     * AccessKeySecret and SecurityToken must all be present, or the call returns without any
     * callback.
     */
    @UniJSMethod(uiThread = false)
    public void initOssByToken(JSONObject myServiceInfo, UniJSCallback myInitCallback){
        if(myServiceInfo!=null && myServiceInfo.containsKey("endPoint") && myServiceInfo.containsKey("AccessKeyId") && myServiceInfo.containsKey("AccessKeySecret") && myServiceInfo.containsKey("SecurityToken")){
            // Like initOss, this call's own force and callback count. While cached credentials
            // are still valid and force is not set nothing is replaced, and initOssClient reports
            // success for the client already made.
            initCallback = myInitCallback;
            // && binds tighter than ||, so force only matters while the cached keys are still
            // fresh. Example: cached keys with ten minutes left and no force keep the old client
            // and keys.
            if(OSSKeyInfo==null || oSSKeyInfoIsExpiration(OSSKeyInfo) || myServiceInfo.getBoolean("force")!=null && myServiceInfo.getBoolean("force")){
                serviceInfo = myServiceInfo;
                // The whole service object becomes the credential record, so its own Expiration
                // field decides freshness on later calls; without one it counts as expired next
                // time.
                OSSKeyInfo = myServiceInfo;
                ossClient = null;
            }
        }else{
            return;
        }
        initOssClient();
    }

    /**
     * Input without a name is dropped silently. Whether the task starts now, waits for the client
     * or is ignored as a duplicate is decided in startUploadList.
     */
    @UniJSMethod(uiThread = false)
    public void startUpload(JSONObject uploadInfo, UniJSCallback listener){
        if(uploadInfo!=null && uploadInfo.containsKey("name")){
            if(weakUploadMap==null) weakUploadMap = new WeakHashMap();
            UploadObject uploadObject = new UploadObject(uploadInfo.getString("name"),uploadInfo,listener);
            uploadObject.setWeakUploadMap(weakUploadMap);
            startUploadList(uploadObject,false);
        }
    }

    /**
     * Mirror of startUpload; the constructor's true flag marks a download, which selects the
     * download map and the download directory.
     */
    @UniJSMethod(uiThread = false)
    public void startDownload(JSONObject downloadInfo, UniJSCallback listener){
        if(downloadInfo!=null && downloadInfo.containsKey("name")){
            if(weakDownloadMap==null) weakDownloadMap = new WeakHashMap();
            UploadObject uploadObject = new UploadObject(downloadInfo.getString("name"),downloadInfo,listener,true);
            uploadObject.setWeakUploadMap(weakDownloadMap);
            startUploadList(uploadObject,false);
        }
    }

    /**
     * Builds a throwaway task carrying only name, direction and reply callback; isDownload
     * defaults to false, so cancelling a download needs that flag. The result arrives on listener
     * with codes 0020 to 0022.
     */
    @UniJSMethod(uiThread = false)
    public void cancelTask(JSONObject uploadInfo, UniJSCallback listener){
        if(uploadInfo!=null && uploadInfo.containsKey("name"))
        {
            boolean isDownload = uploadInfo.containsKey("isDownload") && uploadInfo.getBooleanValue("isDownload");
            startUploadList(new UploadObject(uploadInfo.getString("name"),null,listener,isDownload),true);
        }
    }

    /**
     * Returns without a callback unless name, bucket and a client are present. Client-side failure
     * gives 0030, service failure 0031, neither 0032, and success 0033 with no result data.
     */
    @UniJSMethod(uiThread = false)
    public void deleteFile(JSONObject uploadInfo, UniJSCallback listener){
        if(uploadInfo!=null && uploadInfo.containsKey("name") && uploadInfo.containsKey("bucket") && ossClient!=null){
            DeleteObjectRequest deleteObject = new DeleteObjectRequest(uploadInfo.getString("bucket"),uploadInfo.getString("name"));
            ossClient.asyncDeleteObject(deleteObject, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                @Override
                public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                    callbackFn("删除文件成功","0033","success",null,listener);
                }

                @Override
                public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    if(clientException!=null){
                        callbackFn("本地异常","0030","error",clientException,listener);
                    }else if(serviceException!=null){
                        callbackFn("服务端异常","0031","error",serviceException,listener);
                    }else{
                        callbackFn("其他未知异常","0032","error",null,listener);
                    }
                }
            });
        }
    }

    /**
     * Reuses deleteFile's codes, but success carries the SDK result object as resultInfo; isQuiet
     * defaults to false.
     */
    @UniJSMethod(uiThread = false)
    public void deleteFileMultiple(JSONObject uploadInfo, UniJSCallback listener){
        if(uploadInfo!=null && uploadInfo.containsKey("nameList") && uploadInfo.containsKey("bucket") && ossClient!=null){
            // Every listed key is deleted from the one bucket in a single request.
            List<String> nameList = uploadInfo.getObject("nameList",ArrayList.class);
            boolean isQuiet = uploadInfo.containsKey("isQuiet") && uploadInfo.getBooleanValue("isQuiet");
            DeleteMultipleObjectRequest deleteObjectsReq = new DeleteMultipleObjectRequest(uploadInfo.getString("bucket"),nameList,isQuiet);
            ossClient.asyncDeleteMultipleObject(deleteObjectsReq, new OSSCompletedCallback<DeleteMultipleObjectRequest, DeleteMultipleObjectResult>() {
                @Override
                public void onSuccess(DeleteMultipleObjectRequest request, DeleteMultipleObjectResult result) {
                    callbackFn("删除文件成功","0033","success",result,listener);
                }

                @Override
                public void onFailure(DeleteMultipleObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    if(clientException!=null){
                        callbackFn("本地异常","0030","error",clientException,listener);
                    }else if(serviceException!=null){
                        callbackFn("服务端异常","0031","error",serviceException,listener);
                    }else{
                        callbackFn("其他未知异常","0032","error",null,listener);
                    }
                }
            });
        }
    }

    /**
     * Unlike the list and delete calls this waits for the answer on the calling thread; the
     * boolean comes back as resultInfo with 0053.
     */
    @UniJSMethod(uiThread = false)
    public void doesObjectExist(JSONObject uploadInfo, UniJSCallback listener){
        if(uploadInfo!=null && uploadInfo.containsKey("name") && uploadInfo.containsKey("bucket") && ossClient!=null){
            try {
                boolean isExist = ossClient.doesObjectExist(uploadInfo.getString("bucket"),uploadInfo.getString("name"));
                callbackFn("查询文件成功","0053","success",isExist,listener);
            } catch (ClientException e){
                callbackFn("本地异常","0050","error",e,listener);
            } catch (ServiceException e){
                callbackFn("服务异常","0051","error",e,listener);
            } catch (Exception e){
                callbackFn("其他未知异常","0052","error",e,listener);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void generateObjectURL(JSONObject uploadInfo, UniJSCallback listener){
        if(uploadInfo!=null && uploadInfo.containsKey("name") && uploadInfo.containsKey("bucket")  && ossClient!=null){
            String bucket = uploadInfo.getString("bucket");
            String name = uploadInfo.getString("name");
            // A positive expiredTime is passed as the expiry of a signed URL; zero, negative or
            // absent gives the unsigned public URL instead. Example: 3600 takes the
            // presignConstrainedObjectURL branch.
            long expiredTime = uploadInfo.containsKey("expiredTime") ? uploadInfo.getLongValue("expiredTime") : 0;
            try {
                String url;
                if(expiredTime>0){
                    url = ossClient.presignConstrainedObjectURL(bucket, name,expiredTime);
                }else{
                    url = ossClient.presignPublicObjectURL(bucket, name);
                }
                callbackFn("生成链接成功","0061","success",url,listener);
            } catch (ClientException e) {
                callbackFn("生成链接异常","0060","error",e,listener);
            }
        }
    }

    /**
     * Returns one page: maxKeys defaults to 100 and an absent marker reads as null, starting from
     * the first key. To page, send the returned marker back until isCompleted is true.
     */
    @UniJSMethod(uiThread = false)
    public void getObjectList(JSONObject uploadInfo, UniJSCallback listener){
        if(uploadInfo!=null && uploadInfo.containsKey("bucket")  && ossClient!=null){
            int maxKeys = uploadInfo.containsKey("maxKeys") ? uploadInfo.getIntValue("maxKeys") : 100;
            String marker = uploadInfo.getString("marker");
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest(uploadInfo.getString("bucket"));
            listObjectsRequest.setMaxKeys(maxKeys);
            listObjectsRequest.setMarker(marker);
            if(uploadInfo.containsKey("prefix")) listObjectsRequest.setPrefix(uploadInfo.getString("prefix"));
            ossClient.asyncListObjects(listObjectsRequest, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
                @Override
                public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                    JSONObject resultObject = new JSONObject();
                    // isCompleted is the inverse of truncation; marker is the key to resume after.
                    resultObject.put("isCompleted",!result.isTruncated());
                    resultObject.put("marker",result.getNextMarker());
                    resultObject.put("result",result.getObjectSummaries());
                    callbackFn("获取列表成功","0043","success",resultObject,listener);
                }

                @Override
                public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                    if(clientException!=null){
                        callbackFn("本地异常","0040","error",clientException,listener);
                    }else if(serviceException!=null){
                        callbackFn("服务端异常","0041","error",serviceException,listener);
                    }else{
                        callbackFn("其他未知异常","0042","error",null,listener);
                    }
                }
            });
        }
    }


    //考虑并发启动上传/下载请求时可能存在的少量上传/下载操作未对应OSSClient对象问题
    public synchronized void startUploadList(UploadObject newUploadData, boolean isDelete){ //添加上传任务,并在ossClient初始化后上传 ,isDelete为true则是删除任务状态
        // Three modes share one monitor: isDelete cancels, a non-null task is added, and null
        // drains the queue once the client exists. initOssClient is synchronized on the same
        // module, so its nested call here re-enters the lock.
        if(waitUploadList==null){
            waitUploadList = new JSONArray();
        }
        if(isDelete){ //删除
            // Queued tasks are checked first, matched on both name and direction.
            for(int i = 0;i<waitUploadList.size();i++){
                UploadObject waitObject = waitUploadList.getObject(i,UploadObject.class); //依次获取数据，并检测与新数据的name是否相同
                if(waitObject.getKey().equals(newUploadData.getKey()) && waitObject.isDownload() == newUploadData.isDownload()){
                    // Returning right after the removal keeps the loop index valid.
                    waitUploadList.remove(i); //移除未初始化成功的请求数据
                    JSONObject cancelMessage = new JSONObject();  //返回消息
                    cancelMessage.put("mes","取消任务成功");
                    cancelMessage.put("type","success");
                    cancelMessage.put("code","0022");
                    newUploadData.callback(cancelMessage); //返回消息
                    return;
                }
            }
            // No queued match, so a running task is looked up; a map that is empty or never
            // created means nothing runs in that direction (0020).
            WeakHashMap<String,WeakReference<UploadObject>> weakMap = getWeakMap(newUploadData.isDownload());
            String tag = newUploadData.isDownload() ? "下载" : "上传";
            JSONObject message = new JSONObject();
            if(weakMap==null || weakMap.isEmpty()){
                message.put("mes","当前没有正在"+tag+"中的任务");
                message.put("type","error");
                message.put("code","0020");
                newUploadData.callback(message); //返回消息
                return;
            }else if(weakMap.containsKey(newUploadData.getKey()) && weakMap.get(newUploadData.getKey())!=null){  //存在弱UploadObject弱对象并不为空值
                UploadObject uploadObject = weakMap.get(newUploadData.getKey()).get();
                // The running task is cancelled and released, then answered with the same 0022 as
                // a queued cancel.
                uploadObject.cancelTask();
                uploadObject.destroyFn();
                message.put("mes","取消任务成功");
                message.put("type","success");
                message.put("code","0022");
                newUploadData.callback(message); //返回消息
                return;
            }else{
                // The direction has running tasks, but none with this name.
                message.put("mes","没有对应name值的"+tag+"任务");
                message.put("type","error");
                message.put("code","0021");
                newUploadData.callback(message); //返回消息
                return;
            }
        }else if(newUploadData!=null){ //添加任务状态
            // Outcomes: no client queues the task, an unregistered name registers and starts it,
            // and an already registered name does nothing and sends no reply. The map exists here
            // because startUpload and startDownload create it before calling.
            WeakHashMap<String,WeakReference<UploadObject>> weakMap = getWeakMap(newUploadData.isDownload());
            if(ossClient==null){  //ossClient未初始化，加入等待队列
                // A repeat request with the same name and direction while waiting is dropped
                // without a reply.
                for(int i = 0;i<waitUploadList.size();i++){
                    UploadObject waitObject = waitUploadList.getObject(i,UploadObject.class); //依次获取数据，并检测与新数据的name是否相同
                    if(waitObject.getKey().equals(newUploadData.getKey()) && waitObject.isDownload() == newUploadData.isDownload()){
                        return;
                    }
                }
                // Each queued task is warned once with 0007; it starts later when initOssClient
                // drains the queue.
                waitUploadList.add(newUploadData);
                JSONObject message = new JSONObject();
                message.put("mes","ossclient为空或者key信息已经过期");
                message.put("type","warning");
                message.put("code","0007");
                newUploadData.callback(message); //返回消息

            }else if(!weakMap.containsKey(newUploadData.getKey())){ //不存在相同的任务 开始任务
                // Entered before the start, so a task that ends at once still takes its entry out.
                weakMap.put(newUploadData.getKey(),new WeakReference(newUploadData));
                // Downloads get the app's _doc/uniapp_save directory and uploads
                // _doc/uniapp_ali_breakPoint, each rewritten into a local file path first.
                if(newUploadData.isDownload()){
                    Uri downloadPath = mUniSDKInstance.rewriteUri(Uri.parse("_doc/uniapp_save/"), "file");
                    newUploadData.startDownload(ossClient,downloadPath.getPath());
                }else{
                    Uri saveUri = mUniSDKInstance.rewriteUri(Uri.parse("_doc/uniapp_ali_breakPoint/"), "file");//保存地址
                    newUploadData.startUpload(ossClient,saveUri.getPath());
                }
            }

        }else{ //启动等待队列中的任务
            // Reached from initOssClient after the client is set, so every queued task is started
            // with the new client.
            if(waitUploadList.isEmpty()) return;
            for(int i = 0;i<waitUploadList.size();i++){
                UploadObject waitObject = waitUploadList.getObject(i,UploadObject.class);
                WeakHashMap<String,WeakReference<UploadObject>> weakMap = getWeakMap(waitObject.isDownload());
                // A name already running in the same direction is skipped, and the clear below
                // discards it without a reply.
                if(!weakMap.containsKey(waitObject.getKey())){ //如果存在相同的任务 跳过
                    weakMap.put(waitObject.getKey(),new WeakReference(waitObject));
                    if(waitObject.isDownload()){
                        Uri downloadPath = mUniSDKInstance.rewriteUri(Uri.parse("_doc/uniapp_save/"), "file");
                        waitObject.startDownload(ossClient,downloadPath.getPath());
                    }else{
                        Uri saveUri = mUniSDKInstance.rewriteUri(Uri.parse("_doc/uniapp_ali_breakPoint/"), "file");//保存地址
                        waitObject.startUpload(ossClient,saveUri.getPath());
                    }
                }
            }
            // The monitor is held, so no task can be queued between the loop and the clear.
            waitUploadList.clear(); //最后遍历完成清空list
        }
    }

    /**
     * May return null when no task of that direction was ever started, which the cancel branch
     * checks.
     */
    public WeakHashMap<String,WeakReference<UploadObject>> getWeakMap(boolean isDownload){  //获取对应的弱对象map
        if(isDownload){
            return weakDownloadMap;
        }else{
            return weakUploadMap;
        }
    }

    /**
     * Needs serviceInfo with stsUrl; posts with no parameters and answers on initCallback: 0001
     * when the request fails, 0004 for an unsuccessful HTTP status with the raw body text, 0003
     * for a bad JSON StatusCode, otherwise it stores the body and continues to initOssClient.
     */
    public void getOssKeyInfo(){
        final String stsUrl = serviceInfo.getString("stsUrl");
        RequestUtils.getInstance(mUniSDKInstance.getContext()).sendPostRequest(stsUrl, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callbackFn("sts请求异常,请求未成功发出","0001","error",e,initCallback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check because both branches need the text and an OkHttp
                // body can be consumed only once.
                String jsonData = response.body().string();
                if(response.isSuccessful()){
                    Gson gson = new Gson();
                    JSONObject dataInfo = null;
                    try {
                        dataInfo = gson.fromJson(jsonData, JSONObject.class);
                    }catch (JsonParseException e){ //返回体不是JSON对象,按状态码非200回调
                    }
                    // StatusCode in the JSON body is checked separately from the HTTP status; an
                    // empty body gives null and also answers 0003. The body must also carry
                    // AccessKeyId, AccessKeySecret and SecurityToken, plus Expiration, or the next
                    // init treats it as expired.
                    if(dataInfo!=null && dataInfo.getIntValue("StatusCode")==200){
                        OSSKeyInfo = dataInfo;
                        initOssClient();
                    }else{
                        callbackFn("sts请求成功返回,但状态码非200","0003","error",dataInfo,initCallback);
                    }
                }else{
                    callbackFn("sts请求成功返回,但状态非成功","0004","error",jsonData,initCallback);
                }
            }
        });
    }



    /**
     * Returns false only when Expiration parses in the UTC pattern with a literal Z and more than
     * 180000 ms remain; missing, unparseable or nearer expiry all count as expired. Example:
     * expiry two minutes away gives 120000, not above 180000, so true. The parameter shadows the
     * field, so any record can be checked.
     */
    public boolean oSSKeyInfoIsExpiration(JSONObject OSSKeyInfo){  //判断token是否过期
        if(OSSKeyInfo!=null && OSSKeyInfo.containsKey("Expiration")){
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");//获取零时目前标准格式的实例
                sdf.setTimeZone(TimeZone.getTimeZone("UTC")); //设置时区为 UTC
                long curTime = System.currentTimeMillis();//获取当前时间戳
                long ExpiredTime = sdf.parse(OSSKeyInfo.getString("Expiration")).getTime();
                long timeDif = ExpiredTime - curTime;  //时间差  返回值是时间戳毫秒数
                if(timeDif > 3 * 60 * 1000){ // AK至少还有3分钟的过期时间
                    return false;
                }
            }catch (ParseException e){
            }
        }
        return true;
    }

    /**
     * Clearing the client first makes transfers that arrive during the refetch wait in the queue;
     * nothing happens when serviceInfo is null.
     */
    public void forceInitOssClient(){ //初始化ossClient
        if(serviceInfo!=null) {
            ossClient = null;
            getOssKeyInfo();
        }
    }

    /**
     * Builds the client only when none exists, from endPoint in serviceInfo and the three keys in
     * OSSKeyInfo; with a client present it just reports 0006 again. Any exception, such as a null
     * OSSKeyInfo, is reported as 0005 and the queue is not drained. Nothing is reported when
     * serviceInfo is null.
     */
    public synchronized void initOssClient(){ //初始化ossClient
        if(serviceInfo!=null){
            try{
                if(ossClient==null){
                    String endpoint = serviceInfo.getString("endPoint");
                    String accessKeyId =  OSSKeyInfo.getString("AccessKeyId");
                    String accessKeySecret = OSSKeyInfo.getString("AccessKeySecret");
                    String securityToken = OSSKeyInfo.getString("SecurityToken");
                    OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
                    ossClient = new OSSClient(mUniSDKInstance.getContext(), endpoint, credentialProvider);
                }
                callbackFn("初始化OSSClient成功","0006","success",null,initCallback);
                // Success is reported before the drain, on whichever thread finished the init.
                startUploadList(null,false);  //启动等待队列中的任务
            }catch (Exception e){
                callbackFn("初始化OSSClient过程中产生异常","0005","error",e,initCallback);
            }
        }
    }

    /**
     * Example: a success with a result object gives {resultInfo, mes, type:"success", code}; an
     * error with an exception puts it under errInfo. Null info adds neither key, and a null
     * callback sends nothing.
     */
    public static void callbackFn(String mes, String code, String type, Object info, UniJSCallback jsCallback){ //回调
        JSONObject messageData = new JSONObject();
        if(info!=null){
            messageData.put("success".equals(type) ? "resultInfo" : "errInfo",info);  //成功用resultInfo，失败用errInfo
        }
        messageData.put("mes",mes);
        messageData.put("type",type);
        messageData.put("code",code);
        if(jsCallback!=null)jsCallback.invoke(messageData);
    }

}
