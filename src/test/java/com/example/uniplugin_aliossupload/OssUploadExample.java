/*
 * Drives a real OssUpload module the way the page would. It reads a JSON array of calls from the
 * file named by the calls system property and calls each one by reflection on a single module.
 * Every answer is printed. Each call waits for its first non-warning answer, up to its wait time,
 * and at the end every latch is awaited again so that slow answers are still printed.
 */
package com.example.uniplugin_aliossupload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part and no more: the real OssUpload with the stand-in SDK instance, each
 * {"method","args","wait"} of the calls file (-Dcalls) called as the page would, every answer printed.
 * Run: mvn -q test -Dtest=OssUploadExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class OssUploadExample {
    static OssUpload newModule(){
        OssUpload module = new OssUpload();
        // Robolectric supplies the application context for the SDK instance.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }

    static void call(OssUpload module, String method, JSONObject args, UniJSCallback callback) throws Exception {
        for(Method jsMethod : OssUpload.class.getMethods()){
            // Matches by name alone among the public methods that carry UniJSMethod and takes the
            // first match; invoke passes exactly (args, callback), so the method must take those
            // two parameters.
            if(jsMethod.getName().equals(method) && jsMethod.isAnnotationPresent(UniJSMethod.class)){
                jsMethod.invoke(module,args,callback);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void run() throws Exception {
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),StandardCharsets.UTF_8));
        OssUpload module = newModule();
        CountDownLatch[] answered = new CountDownLatch[calls.size()];
        for(int i = 0;i<calls.size();i++){
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            CountDownLatch latch = answered[i] = new CountDownLatch(1);
            call(module,method,call.getJSONObject("args"),message -> {
                System.out.println(method+" "+JSON.toJSONString(message));
                String type = ((JSONObject) message).getString("type");
                // Warning answers do not release the latch, so the driver keeps waiting for a
                // final answer.
                if(!"warning".equals(type)) latch.countDown();
            });
            // await returns false on timeout without failing, so a call that never answers only
            // delays the next call by its wait.
            latch.await(wait(call),TimeUnit.MILLISECONDS);
        }
        for(int i = 0;i<calls.size();i++){
            answered[i].await(wait(calls.getJSONObject(i)),TimeUnit.MILLISECONDS);
        }
    }

    private static long wait(JSONObject call){
        // Defaults to 5000 ms; e.g. {"wait":0} moves on to the next call at once.
        return call.containsKey("wait") ? call.getLongValue("wait") : 5000;
    }
}
