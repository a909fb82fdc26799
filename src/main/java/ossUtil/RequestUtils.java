/*
 * Holds one process-wide OkHttpClient, created on first use, and sends form-encoded POSTs
 * asynchronously. The Context argument is not used, and the response or failure reaches the caller
 * only through the OkHttp Callback, on OkHttp's own thread.
 */
package ossUtil;

import android.content.Context;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RequestUtils {
    private static RequestUtils instance;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronized so that two first callers cannot each create an instance.
     */
    public static synchronized RequestUtils getInstance(Context context){
        if(instance==null) instance = new RequestUtils();
        return instance;
    }

    public void sendPostRequest(String url, Map<String,String> params, Callback callback){ //POST表单参数，结果交给callback
        FormBody.Builder body = new FormBody.Builder();
        if(params!=null){
            for(Map.Entry<String,String> param : params.entrySet()) body.add(param.getKey(),param.getValue());
        }
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(callback);
    }
}
