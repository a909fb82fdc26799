/*
 * Tests each plugin method of OssUpload under Robolectric, calling it through
 * OssUploadExample.call against one in-process OssServer that is started once for the class. JUnit
 * builds a fresh test instance, and so a fresh module, for each test, but the server and its
 * stored buckets are shared, so most tests use their own bucket names. Answers queues every
 * message that a call receives; next() takes the following message and returns its code. Most
 * tests first init the module with a token or an STS URL, because transfers and object calls need
 * a client.
 */
package com.example.uniplugin_aliossupload;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ossstub.OssServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each plugin method of OssUpload, called as the example calls it, against the OSS/STS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OssUploadTest {
    /**
     * Started in startServer and never stopped, so its buckets persist from test to test.
     */
    private static OssServer server;
    private static String host;
    private final OssUpload module = OssUploadExample.newModule();

    /** Every answer that one call gets. */
    static class Answers implements UniJSCallback {
        final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        /**
         * The message most recently returned by next(), kept so that fields other than code, such
         * as resultInfo, can be read.
         */
        JSONObject last;

        @Override
        public void invoke(Object data){
            // May run on whatever thread the module answers from; the blocking queue hands the
            // message over to the test thread.
            messages.add((JSONObject) data);
        }

        String next() throws InterruptedException {
            // poll gives null after 20 seconds, which the assertion turns into a failure instead
            // of a hang.
            JSONObject message = messages.poll(20,TimeUnit.SECONDS);
            assertNotNull("no answer",message);
            last = message;
            return message.getString("code");
        }
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and host is built from the port actually bound.
        server = OssServer.start(0);
        host = "http://127.0.0.1:"+server.socket.getLocalPort();
    }

    private static JSONObject args(Object... pairs){
        JSONObject args = new JSONObject();
        // Takes key, value pairs in order; an odd count throws ArrayIndexOutOfBoundsException and
        // a non-String key throws ClassCastException.
        for(int i = 0;i<pairs.length;i += 2) args.put((String) pairs[i],pairs[i+1]);
        return args;
    }

    private Answers call(String method, JSONObject args) throws Exception {
        Answers answers = new Answers();
        OssUploadExample.call(module,method,args,answers);
        return answers;
    }

    private static JSONObject token(String accessKeyId, long secondsAhead){
        return args("endPoint",host,"AccessKeyId",accessKeyId,"AccessKeySecret","secret","SecurityToken","token",
                "Expiration",OssServer.date("yyyy-MM-dd'T'HH:mm:ss'Z'",new Date(System.currentTimeMillis()+secondsAhead*1000)));
    }

    private String signedBy() throws Exception { //当前client签名所用的AccessKeyId
        Answers url = call("generateObjectURL",args("bucket","any-bucket","name","a.txt","expiredTime",60));
        assertEquals("0061",url.next());
        // The regex keeps only the OSSAccessKeyId query value of the signed URL; e.g.
        // ...?OSSAccessKeyId=first&Expires=... gives first.
        return url.last.getString("resultInfo").replaceAll(".*OSSAccessKeyId=([^&]*).*","$1");
    }

    private void initByToken() throws Exception {
        assertEquals("0006",call("initOssByToken",token("key",3600)).next());
    }

    private static File localFile(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash makes the content repeatable per name, so files made with
        // the same name hold the same bytes.
        new Random(name.hashCode()).nextBytes(bytes);
        File file = File.createTempFile("local-",".bin");
        file.deleteOnExit();
        Files.write(file.toPath(),bytes);
        return file;
    }

    private Answers upload(String bucket, String name, File file) throws Exception {
        return call("startUpload",args("bucket",bucket,"name",name,"filePath",file.getPath()));
    }

    private static byte[] fetch(String bucket, String name) throws IOException { //直接从替身服务读对象
        HttpURLConnection connection = (HttpURLConnection) new URL(host+"/"+bucket+"/"+name).openConnection();
        return connection.getResponseCode()==200 ? connection.getInputStream().readAllBytes() : null;
    }

    // initOss, initOssByToken, generateObjectURL

    @Test
    public void initOssFetchesStsCredentialsAndSignsUrls() throws Exception {
        assertEquals("0006",call("initOss",args("stsUrl",host+"/sts","endPoint",host)).next());
        Answers url = call("generateObjectURL",args("bucket","url-bucket","name","a.txt","expiredTime",600));
        assertEquals("0061",url.next());
        // The signed URL is path-style, host/bucket/key, and carries a Signature query parameter.
        assertTrue(url.last.getString("resultInfo").matches("http://127\\.0\\.0\\.1:\\d+/url-bucket/a\\.txt\\?.*Signature=.*"));
        assertTrue(signedBy().startsWith("STS."));
    }

    @Test
    public void initOssReusesAValidClientUntilForced() throws Exception {
        JSONObject serviceInfo = args("stsUrl",host+"/sts","endPoint",host);
        assertEquals("0006",call("initOss",serviceInfo).next());
        String first = signedBy();
        assertEquals("0006",call("initOss",serviceInfo).next());
        assertEquals(first,signedBy());
        serviceInfo.put("force",true);
        assertEquals("0006",call("initOss",serviceInfo).next());
        assertNotEquals(first,signedBy());
    }

    @Test
    public void initOssReportsStsFailures() throws Exception {
        // Binding a socket and then closing it leaves a port with no listener, so the STS request
        // cannot connect and the answer is 0001.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)){
            closedPort = socket.getLocalPort();
        }
        assertEquals("0001",call("initOss",args("stsUrl","http://127.0.0.1:"+closedPort+"/sts","endPoint",host)).next());
        HttpServer sts = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
        sts.createContext("/",exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /empty gives an empty 200, /text a non-JSON 200 and /broken a 500; any other path,
            // /sts included, gives a 200 whose JSON StatusCode is 403.
            byte[] body = (path.equals("/empty") ? "" : path.equals("/text") ? "ok" : "{\"StatusCode\":403}").getBytes();
            exchange.sendResponseHeaders(path.equals("/broken") ? 500 : 200,body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sts.start();
        String stsHost = "http://127.0.0.1:"+sts.getAddress().getPort();
        // A 200 response whose JSON StatusCode is 403 answers 0003, and the HTTP 500 below answers
        // 0004.
        assertEquals("0003",call("initOss",args("stsUrl",stsHost+"/sts","endPoint",host)).next());
        assertEquals("0004",call("initOss",args("stsUrl",stsHost+"/broken","endPoint",host)).next());
        assertEquals("0003",call("initOss",args("stsUrl",stsHost+"/empty","endPoint",host)).next()); //成功状态但返回体为空或非JSON
        assertEquals("0003",call("initOss",args("stsUrl",stsHost+"/text","endPoint",host)).next());
        sts.stop(0);
    }

    @Test
    public void initOssByTokenKeepsAValidTokenAndAnswersEachCall() throws Exception {
        assertEquals("0006",call("initOssByToken",token("first",3600)).next());
        // The second token still answers 0006, but it is not used while the first stays valid for
        // an hour.
        assertEquals("0006",call("initOssByToken",token("second",3600)).next());
        assertEquals("first",signedBy());
        JSONObject forced = token("forced",3600);
        forced.put("force",true);
        assertEquals("0006",call("initOssByToken",forced).next());
        assertEquals("forced",signedBy());
    }

    @Test
    public void initOssByTokenReplacesAnExpiringOrUndatedToken() throws Exception {
        // A token with two minutes left is replaced by the next one, and a token without
        // Expiration is replaced in turn by the token after it.
        assertEquals("0006",call("initOssByToken",token("expiring",120)).next());
        JSONObject undated = token("undated",3600);
        undated.remove("Expiration");
        assertEquals("0006",call("initOssByToken",undated).next());
        assertEquals("undated",signedBy());
        assertEquals("0006",call("initOssByToken",token("next",3600)).next());
        assertEquals("next",signedBy());
    }

    @Test
    public void generateObjectURLWithoutExpiredTimeIsPublic() throws Exception {
        initByToken();
        // Without expiredTime the answer is the plain object URL, with no query string.
        Answers url = call("generateObjectURL",args("bucket","url-bucket","name","a.txt"));
        assertEquals("0061",url.next());
        assertEquals(host+"/url-bucket/a.txt",url.last.getString("resultInfo"));
    }

    // startUpload, startDownload, cancelTask

    @Test
    public void startUploadStoresTheFile() throws Exception {
        initByToken();
        // 300 KiB of seeded random bytes; the bytes read back must match them exactly.
        File file = localFile("up",300*1024);
        assertEquals("0013",upload("up-bucket","dir/up.bin",file).next());
        assertArrayEquals(Files.readAllBytes(file.toPath()),fetch("up-bucket","dir/up.bin"));
        assertEquals("0013",upload("up-bucket","dir/up.bin",file).next()); //同名任务结束后可再次上传
    }

    @Test
    public void startDownloadSavesTheObject() throws Exception {
        initByToken();
        File file = localFile("down",300*1024);
        assertEquals("0013",upload("down-bucket","down.bin",file).next());
        Answers download = call("startDownload",args("bucket","down-bucket","name","down.bin"));
        assertEquals("0017",download.next());
        String saved = download.last.getString("resultInfo");
        // Downloads are saved under a uniapp_save directory, with the object name as the relative
        // path.
        assertTrue(saved.endsWith("/uniapp_save/down.bin"));
        assertArrayEquals(Files.readAllBytes(file.toPath()),Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void cancelTaskStopsARunningUpload() throws Exception {
        initByToken();
        Answers upload;
        synchronized (server){ //替身服务暂不应答，任务保持运行
            upload = upload("cancel-bucket","held.bin",localFile("held",300*1024));
            // While the upload is held, a name with no task answers 0021, the right name with the
            // wrong direction answers 0020, and the matching upload answers 0022.
            assertEquals("0021",call("cancelTask",args("name","other.bin")).next());
            assertEquals("0020",call("cancelTask",args("name","held.bin","isDownload",true)).next());
            assertEquals("0022",call("cancelTask",args("name","held.bin")).next());
        }
        assertEquals("0010",upload.next());
        assertNull(fetch("cancel-bucket","held.bin"));
    }

    @Test
    public void tasksAskedBeforeInitWaitForIt() throws Exception {
        Answers upload = upload("queue-bucket","queued.bin",localFile("queued",1024));
        // Before any init, startUpload answers 0007 and the upload is held until a client exists.
        assertEquals("0007",upload.next());
        Answers cancelled = upload("queue-bucket","cancelled.bin",localFile("cancelled",1024));
        assertEquals("0007",cancelled.next());
        assertEquals("0022",call("cancelTask",args("name","cancelled.bin")).next());
        initByToken();
        assertEquals("0013",upload.next());
        // The task cancelled while queued gets no further message after init and is never stored.
        assertTrue(cancelled.messages.isEmpty());
        assertNull(fetch("queue-bucket","cancelled.bin"));
        // Once all tasks are done or dropped, cancelTask answers 0020 for this name.
        assertEquals("0020",call("cancelTask",args("name","any")).next());
    }

    @Test
    public void transferFailuresReachTheirCodes() throws Exception {
        initByToken();
        // A missing local file fails inside the SDK and answers 0010.
        assertEquals("0010",upload("fail-bucket","missing.bin",new File("/nonexistent/missing.bin")).next());
        assertEquals("0013",upload("fail-bucket","there.bin",localFile("there",1024)).next());
        assertEquals("0015",call("startDownload",args("bucket","fail-bucket","name","missing.bin")).next());
    }

    // deleteFile, deleteFileMultiple, doesObjectExist, getObjectList

    @Test
    public void doesObjectExistAndDeleteFile() throws Exception {
        initByToken();
        assertEquals("0013",upload("del-bucket","one.bin",localFile("one",1024)).next());
        Answers exists = call("doesObjectExist",args("bucket","del-bucket","name","one.bin"));
        assertEquals("0053",exists.next());
        // resultInfo is a Boolean, so it is compared with true rather than with a string.
        assertEquals(true,exists.last.get("resultInfo"));
        assertEquals("0033",call("deleteFile",args("bucket","del-bucket","name","one.bin")).next());
        assertNull(fetch("del-bucket","one.bin"));
        exists = call("doesObjectExist",args("bucket","del-bucket","name","one.bin"));
        assertEquals("0053",exists.next());
        assertEquals(false,exists.last.get("resultInfo"));
        assertEquals("0033",call("deleteFile",args("bucket","del-bucket","name","one.bin")).next());
    }

    @Test
    public void deleteFileMultipleVerboseAndQuiet() throws Exception {
        initByToken();
        for(String name : new String[]{"a","b","c"}) assertEquals("0013",upload("multi-bucket",name,localFile(name,1024)).next());
        Answers verbose = call("deleteFileMultiple",args("bucket","multi-bucket","nameList",new String[]{"a","b"}));
        assertEquals("0033",verbose.next());
        // Verbose mode lists the deleted keys in request order; quiet mode below leaves
        // deletedObjects null.
        assertEquals("[\"a\",\"b\"]",verbose.last.getJSONObject("resultInfo").getJSONArray("deletedObjects").toJSONString());
        Answers quiet = call("deleteFileMultiple",args("bucket","multi-bucket","nameList",new String[]{"c"},"isQuiet",true));
        assertEquals("0033",quiet.next());
        assertNull(quiet.last.getJSONObject("resultInfo").get("deletedObjects"));
        assertNull(fetch("multi-bucket","a"));
        assertNull(fetch("multi-bucket","c"));
    }

    @Test
    public void getObjectListPagesThroughAPrefix() throws Exception {
        initByToken();
        // Keys p/1, p/2, p/3 and q/1 are stored. Prefix p/ with maxKeys 2 gives p/1 and p/2 with
        // isCompleted false, and the returned marker then gives only p/3 with isCompleted true.
        for(String name : new String[]{"p/1","p/2","p/3","q/1"}) assertEquals("0013",upload("list-bucket",name,localFile("list",1024)).next());
        Answers page = call("getObjectList",args("bucket","list-bucket","prefix","p/","maxKeys",2));
        assertEquals("0043",page.next());
        JSONObject first = page.last.getJSONObject("resultInfo");
        assertFalse(first.getBooleanValue("isCompleted"));
        assertEquals("p/2",first.getJSONArray("result").getJSONObject(1).getString("key"));
        page = call("getObjectList",args("bucket","list-bucket","prefix","p/","maxKeys",2,"marker",first.getString("marker")));
        assertEquals("0043",page.next());
        JSONObject second = page.last.getJSONObject("resultInfo");
        assertTrue(second.getBooleanValue("isCompleted"));
        assertEquals(1,second.getJSONArray("result").size());
        assertEquals("p/3",second.getJSONArray("result").getJSONObject(0).getString("key"));
    }

    @Test
    public void callsWithoutClientOrFullTokenGetNoAnswer() throws Exception {
        // With no client, none of these calls sends any message; the queues are checked right
        // away, without waiting.
        JSONObject object = args("bucket","any-bucket","name","a","nameList",new String[]{"a"});
        for(String method : new String[]{"deleteFile","deleteFileMultiple","doesObjectExist","getObjectList","generateObjectURL"}){
            assertTrue(method,call(method,object).messages.isEmpty());
        }
        JSONObject incomplete = token("key",3600);
        incomplete.remove("SecurityToken");
        // A token without SecurityToken gets no answer either.
        assertTrue(call("initOssByToken",incomplete).messages.isEmpty());
    }

    @Test
    public void serviceErrorsReachTheirCodes() throws Exception {
        initByToken();
        JSONObject object = args("bucket","never-bucket","name","a","nameList",new String[]{"a"});
        assertEquals("0031",call("deleteFile",object).next());
        assertEquals("0031",call("deleteFileMultiple",object).next());
        assertEquals("0041",call("getObjectList",object).next());
    }
}
