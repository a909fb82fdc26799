// Stand-in for Alibaba Cloud OSS and the app's STS server, neither of which can be had here. JDK only:
// run it as `java stubs/oss/ossstub/OssServer.java PORT`; tests start it in-process. It keeps objects
// in memory and answers, path-style (/bucket/key), the OSS REST requests that the SDK sends for the
// plugin's methods; a POST to /sts answers fresh STS credentials as JSON. Signatures are not checked.
// Plain sockets, one request a connection: the SDK reads headers such as ETag and Content-Type by
// their exact case, which the JDK's HttpServer would change.
package ossstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssServer {
    static class Stored {
        final byte[] data;
        final Date modified = new Date();
        final String etag;

        Stored(byte[] data) throws Exception {
            this.data = data;
            StringBuilder hex = new StringBuilder("\"");
            for(byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X",b));
            this.etag = hex.append('"').toString();
        }
    }

    static class Exchange {
        String method, path;
        final Map<String,String> query = new HashMap<>();
        final Map<String,String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        int status = 200;
        final Map<String,String> headers = new LinkedHashMap<>();
        byte[] content = new byte[0];
    }

    private final Map<String,TreeMap<String,Stored>> buckets = new HashMap<>();
    private final Map<String,TreeMap<Integer,Stored>> uploads = new HashMap<>(); //uploadId -> parts
    public final ServerSocket socket;

    private OssServer(ServerSocket socket){
        this.socket = socket;
    }

    public static OssServer start(int port) throws IOException {
        final OssServer server = new OssServer(new ServerSocket(port,50,InetAddress.getByName("127.0.0.1")));
        new Thread(() -> {
            while(!server.socket.isClosed()){
                try {
                    final Socket connection = server.socket.accept();
                    new Thread(() -> server.serve(connection)).start();
                } catch (IOException e){
                }
            }
        }).start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        OssServer server = start(Integer.parseInt(args[0]));
        System.out.println("OSS/STS stand-in on http://127.0.0.1:"+server.socket.getLocalPort());
    }

    private void serve(Socket connection){
        try (Socket open = connection){
            DataInputStream in = new DataInputStream(new BufferedInputStream(open.getInputStream()));
            Exchange exchange = new Exchange();
            String[] requestLine = readLine(in).split(" ");
            for(String line; !(line = readLine(in)).isEmpty(); ){
                exchange.requestHeaders.put(line.substring(0,line.indexOf(':')).trim(),line.substring(line.indexOf(':')+1).trim());
            }
            exchange.body = new byte[Integer.parseInt(exchange.requestHeaders.getOrDefault("Content-Length","0"))];
            in.readFully(exchange.body);
            URI uri = new URI(requestLine[1]);
            exchange.method = requestLine[0];
            exchange.path = uri.getRawPath();
            if(uri.getRawQuery()!=null){
                for(String pair : uri.getRawQuery().split("&")){
                    int eq = pair.indexOf('=');
                    exchange.query.put(decode(eq<0 ? pair : pair.substring(0,eq)),eq<0 ? "" : decode(pair.substring(eq+1)));
                }
            }
            synchronized (this){ //tests may hold this monitor to keep a request waiting
                try {
                    answer(exchange);
                } catch (Exception e){
                    send(exchange,500,error("InternalError",String.valueOf(e)));
                }
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(exchange.status).append(" OSS\r\n");
            exchange.headers.put("x-oss-request-id",UUID.randomUUID().toString());
            exchange.headers.put("Connection","close");
            exchange.headers.putIfAbsent("Content-Length",String.valueOf(exchange.content.length));
            for(Map.Entry<String,String> header : exchange.headers.entrySet()) head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            OutputStream out = open.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if(!exchange.method.equals("HEAD")) out.write(exchange.content);
            out.flush();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void answer(Exchange exchange) throws Exception {
        String method = exchange.method, path = exchange.path;
        Map<String,String> query = exchange.query;
        byte[] body = exchange.body;
        if(path.equals("/sts") && method.equals("POST")){
            String json = "{\"StatusCode\":200,\"AccessKeyId\":\"STS."+UUID.randomUUID()+"\",\"AccessKeySecret\":\""+UUID.randomUUID()
                    +"\",\"SecurityToken\":\""+UUID.randomUUID()+"\",\"Expiration\":\""+date("yyyy-MM-dd'T'HH:mm:ss'Z'",new Date(System.currentTimeMillis()+3600000))+"\"}";
            send(exchange,200,json);
            return;
        }
        int slash = path.indexOf('/',1);
        String bucketName = decode(slash<0 ? path.substring(1) : path.substring(1,slash));
        String key = slash<0 ? "" : decode(path.substring(slash+1));
        TreeMap<String,Stored> bucket = buckets.get(bucketName);
        if(bucket==null && method.equals("POST") && query.containsKey("uploads")){ //第一次上传时建桶
            bucket = new TreeMap<>();
            buckets.put(bucketName,bucket);
        }
        if(bucket==null){
            send(exchange,404,error("NoSuchBucket","The bucket does not exist."));
            return;
        }
        if(key.isEmpty()){
            if(method.equals("GET")){
                listObjects(exchange,bucket,bucketName,query);
            }else if(method.equals("POST") && query.containsKey("delete")){
                String text = new String(body,StandardCharsets.UTF_8);
                StringBuilder xml = new StringBuilder("<DeleteResult>");
                for(String name : all(text,"Key")){
                    bucket.remove(name);
                    if(!text.contains("<Quiet>true</Quiet>")) xml.append("<Deleted><Key>").append(escape(name)).append("</Key></Deleted>");
                }
                send(exchange,200,xml.append("</DeleteResult>").toString());
            }
            return;
        }
        String uploadId = query.get("uploadId");
        if(uploadId!=null){
            TreeMap<Integer,Stored> parts = uploads.get(uploadId);
            if(parts==null){
                send(exchange,404,error("NoSuchUpload","The upload does not exist."));
            }else if(method.equals("PUT")){
                Stored part = new Stored(body);
                parts.put(Integer.valueOf(query.get("partNumber")),part);
                exchange.headers.put("ETag",part.etag);
                send(exchange,200,"");
            }else if(method.equals("GET")){
                // The part list is never paged: IsTruncated is always false and max-parts and
                // part-number-marker are ignored, while OSS returns at most max-parts parts per
                // page.
                StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>").append(escape(bucketName)).append("</Bucket><Key>").append(escape(key))
                        .append("</Key><UploadId>").append(uploadId).append("</UploadId><MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
                for(Map.Entry<Integer,Stored> part : parts.entrySet()){
                    xml.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>").append(part.getValue().etag).append("</ETag><Size>").append(part.getValue().data.length).append("</Size></Part>");
                }
                send(exchange,200,xml.append("</ListPartsResult>").toString());
            }else if(method.equals("POST")){
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                // Parts are joined in the order their PartNumber tags appear and the ETags in the
                // request are not compared, while OSS answers InvalidPart when a listed ETag does
                // not match the stored part.
                for(String number : all(new String(body,StandardCharsets.UTF_8),"PartNumber")){
                    Stored part = parts.get(Integer.valueOf(number));
                    if(part==null){
                        send(exchange,400,error("InvalidPart","A part is missing."));
                        return;
                    }
                    whole.write(part.data);
                }
                Stored object = new Stored(whole.toByteArray());
                bucket.put(key,object);
                uploads.remove(uploadId);
                send(exchange,200,"<CompleteMultipartUploadResult><Location>http://"+exchange.requestHeaders.get("Host")+path
                        +"</Location><Bucket>"+escape(bucketName)+"</Bucket><Key>"+escape(key)+"</Key><ETag>"+object.etag+"</ETag></CompleteMultipartUploadResult>");
            }else{
                uploads.remove(uploadId);
                send(exchange,204,"");
            }
            return;
        }
        // A PUT without uploadId stores nothing here: a new key gets 404 NoSuchKey and an existing
        // key gets an empty 200, while OSS PutObject stores the body.
        Stored object = bucket.get(key);
        if(method.equals("POST") && query.containsKey("uploads")){
            String id = UUID.randomUUID().toString().replace("-","");
            uploads.put(id,new TreeMap<>());
            send(exchange,200,"<InitiateMultipartUploadResult><Bucket>"+escape(bucketName)+"</Bucket><Key>"+escape(key)
                    +"</Key><UploadId>"+id+"</UploadId></InitiateMultipartUploadResult>");
        }else if(method.equals("DELETE")){
            bucket.remove(key);
            send(exchange,204,"");
        }else if(object==null){
            send(exchange,404,error("NoSuchKey","The key does not exist."));
        }else if(method.equals("HEAD") || method.equals("GET")){
            int from = 0, to = object.data.length-1;
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.requestHeaders.get("Range")));
            boolean partial = range.matches();
            if(partial){
                from = Integer.parseInt(range.group(1));
                if(!range.group(2).isEmpty()) to = Math.min(to,Integer.parseInt(range.group(2)));
                exchange.headers.put("Content-Range","bytes "+from+"-"+to+"/"+object.data.length);
            }
            exchange.headers.put("ETag",object.etag);
            exchange.headers.put("Last-Modified",date("EEE, dd MMM yyyy HH:mm:ss 'GMT'",object.modified));
            exchange.headers.put("Content-Type","application/octet-stream");
            byte[] content = Arrays.copyOfRange(object.data,from,to+1);
            exchange.headers.put("Content-Length",String.valueOf(content.length));
            exchange.status = partial && method.equals("GET") ? 206 : 200;
            if(method.equals("GET")) exchange.content = content;
        }
    }

    private void listObjects(Exchange exchange, TreeMap<String,Stored> bucket, String bucketName, Map<String,String> query){
        String prefix = query.containsKey("prefix") ? query.get("prefix") : "";
        String marker = query.containsKey("marker") ? query.get("marker") : "";
        int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : 100;
        List<String> keys = new ArrayList<>();
        boolean truncated = false;
        // The delimiter parameter is ignored, so no CommonPrefixes are ever returned, while OSS
        // groups keys by the delimiter.
        for(String key : bucket.tailMap(marker,false).keySet()){
            if(!key.startsWith(prefix)) continue;
            if(keys.size()==maxKeys){
                truncated = true;
                break;
            }
            keys.add(key);
        }
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>").append(escape(bucketName)).append("</Name><Prefix>").append(escape(prefix))
                .append("</Prefix><Marker>").append(escape(marker)).append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys><IsTruncated>")
                .append(truncated).append("</IsTruncated>");
        if(truncated) xml.append("<NextMarker>").append(escape(keys.get(keys.size()-1))).append("</NextMarker>");
        for(String key : keys){
            Stored object = bucket.get(key);
            xml.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>").append(date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",object.modified)).append("</LastModified><ETag>")
                    .append(object.etag).append("</ETag><Type>Normal</Type><Size>").append(object.data.length).append("</Size><StorageClass>Standard</StorageClass></Contents>");
        }
        send(exchange,200,xml.append("</ListBucketResult>").toString());
    }

    private static void send(Exchange exchange, int status, String xml){
        exchange.status = status;
        exchange.content = xml.getBytes(StandardCharsets.UTF_8);
        if(!xml.isEmpty()) exchange.headers.put("Content-Type",xml.startsWith("{") ? "application/json" : "application/xml");
    }

    private static String error(String code, String message){
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>"+code+"</Code><Message>"+message+"</Message><RequestId>"
                +UUID.randomUUID()+"</RequestId><HostId>127.0.0.1</HostId></Error>";
    }

    private static List<String> all(String xml, String tag){ //取出xml中所有<tag>的文本
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("<"+tag+">(.*?)</"+tag+">").matcher(xml);
        while(matcher.find()) values.add(matcher.group(1).replace("&lt;","<").replace("&gt;",">").replace("&amp;","&"));
        return values;
    }

    private static String escape(String text){
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
    }

    public static String date(String pattern, Date date){ //UTC时间
        SimpleDateFormat format = new SimpleDateFormat(pattern,Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text.replace("+","%2B"),"UTF-8");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for(int c; (c = in.read())!='\n'; ){
            if(c<0) throw new IOException("connection closed");
            if(c!='\r') line.write(c);
        }
        return line.toString("UTF-8");
    }
}
