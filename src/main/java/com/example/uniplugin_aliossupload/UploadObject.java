/*
 * Runs one resumable OSS transfer and reports its end to the page. A constructor fixes the object
 * name (key), the info JSON (bucket, plus filePath for uploads) and the page's callback.
 * startUpload or startDownload hands a request to the OSSClient and keeps the returned task, so
 * cancelTask can reach it. When the SDK reports completion, destroyFn runs first and then
 * OssUpload.callbackFn answers the listener with a code chosen by direction and outcome.
 * setWeakUploadMap must be called before a task can end, because destroyFn reads the map directly.
 */
package com.example.uniplugin_aliossupload;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.ResumableDownloadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * One upload or download task: info carries bucket and name, and for an upload the local file
 * under filePath. It answers its own listener and leaves its map once it has ended.
 */
public class UploadObject {
    private final String key;
    private final JSONObject info;
    private final UniJSCallback listener;
    private final boolean isDownload;
    /**
     * Shared registry of running tasks, keyed by object name; this object removes only an entry
     * that still points to itself.
     */
    private WeakHashMap<String,WeakReference<UploadObject>> weakUploadMap;
    private OSSAsyncTask task; //SDK任务，用于取消

    public UploadObject(String key, JSONObject info, UniJSCallback listener){
        this(key,info,listener,false);
    }

    /**
     * isDownload picks the message tag and the code set used in completedCallback; the
     * three-argument constructor always makes an upload.
     */
    public UploadObject(String key, JSONObject info, UniJSCallback listener, boolean isDownload){
        this.key = key;
        this.info = info;
        this.listener = listener;
        this.isDownload = isDownload;
    }

    public void setWeakUploadMap(WeakHashMap<String,WeakReference<UploadObject>> weakUploadMap){
        this.weakUploadMap = weakUploadMap;
    }

    public String getKey(){
        return key;
    }

    public boolean isDownload(){
        return isDownload;
    }

    public void callback(JSONObject message){ //返回消息
        if(listener!=null) listener.invoke(message);
    }

    public void startUpload(OSSClient ossClient, String recordDirectory){ //断点续传上传，断点记录保存在recordDirectory
        new File(recordDirectory).mkdirs();
        // The object name is also the OSS key, and the SDK keeps its checkpoint under
        // recordDirectory so that a later upload of the same file can resume.
        ResumableUploadRequest request = new ResumableUploadRequest(info.getString("bucket"),key,info.getString("filePath"),recordDirectory);
        task = ossClient.asyncResumableUpload(request,completedCallback(null));
    }

    public void startDownload(OSSClient ossClient, String saveDirectory){ //下载到saveDirectory下的name文件
        // The key may contain slashes, e.g. dir/a.txt is saved as saveDirectory/dir/a.txt, so the
        // parent of the save file is created rather than saveDirectory alone.
        File saveFile = new File(saveDirectory,key);
        saveFile.getParentFile().mkdirs();
        ResumableDownloadRequest request = new ResumableDownloadRequest(info.getString("bucket"),key,saveFile.getPath());
        // The save path is passed on so that a successful download reports where the file was
        // written.
        task = ossClient.asyncResumableDownload(request,completedCallback(saveFile.getPath()));
    }

    // Upload codes 0010-0013, download codes 0014-0017: local, service, other exception, success.
    private <Request extends OSSRequest, Result extends OSSResult> OSSCompletedCallback<Request, Result> completedCallback(final String savePath){
        // The tag starts every message text; the chosen code set stays fixed for this object's
        // lifetime.
        final String tag = isDownload ? "下载" : "上传";
        return new OSSCompletedCallback<Request, Result>() {
            @Override
            public void onSuccess(Request request, Result result) {
                // The registry entry is released before the answer is sent, so a new task under
                // the same name that follows the answer does not find this one still registered.
                destroyFn();
                // A download answers with the local path, and an upload answers with the SDK's own
                // result object.
                OssUpload.callbackFn(tag+"成功",isDownload ? "0017" : "0013","success",isDownload ? savePath : result,listener);
            }

            @Override
            public void onFailure(Request request, ClientException clientException, ServiceException serviceException) {
                destroyFn();
                // The client exception is checked first, so it wins when both are set; a cancelled
                // upload also ends here, which the tests see as 0010.
                if(clientException!=null){
                    OssUpload.callbackFn(tag+"本地异常",isDownload ? "0014" : "0010","error",clientException,listener);
                }else if(serviceException!=null){
                    OssUpload.callbackFn(tag+"服务端异常",isDownload ? "0015" : "0011","error",serviceException,listener);
                }else{
                    OssUpload.callbackFn(tag+"其他未知异常",isDownload ? "0016" : "0012","error",null,listener);
                }
            }
        };
    }

    public void cancelTask(){ //取消SDK任务
        // Before a start, or after the task has ended, task is null and nothing happens;
        // cancelling does not call destroyFn itself, because the entry is dropped when the SDK
        // reports the failure.
        if(task!=null) task.cancel();
    }

    public void destroyFn(){ //释放任务并移出弱对象map
        task = null;
        // A cancelled task ends later, when a new task of the same name may hold the entry.
        WeakReference<UploadObject> entry = weakUploadMap.get(key);
        // For example, task A for a.txt is cancelled and task B for a.txt is registered before A's
        // failure arrives; A then finds B in the entry and leaves it in place.
        if(entry!=null && entry.get()==this) weakUploadMap.remove(key);
    }
}
