/*
 * Uploads files as multipart/form-data POST requests and reports progress and outcome through an
 * OnUploadProcessListener. The single-file path writes the multipart body by hand over
 * HttpURLConnection and emits progress callbacks as it goes. The multi-file path builds a
 * MultipartEntity for the Apache HttpClient and reports only the final outcome. Both run on a new
 * Thread per call and move the params map into the URL query string. Every outcome goes through
 * notifyUploadDone, and callbacks arrive on the worker thread, except the missing-file report,
 * which arrives on the caller's thread.
 */
package com.welretor.util.image;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadUtil {
    /**
     * This value is created once when the class loads, so every request from every instance shares
     * the same boundary. Whatever it is, it must not occur inside the file bytes, or the server
     * cannot split the parts.
     */
    static final String boundary = UUID.randomUUID().toString();

    OnUploadProcessListener uploadProcessListener;
    /**
     * These are timeouts in milliseconds, 15000 each, and they are applied only on the single-file
     * HttpURLConnection path.
     */
    int readTimeout = 15 * 1000;
    int connectTimeout = 15 * 1000;
    /**
     * This field is static, so all instances share it. It is reset to 0 when a single-file upload
     * starts and set to that upload's duration in whole seconds once the response code arrives, so
     * the last upload to write it wins.
     */
    static int requestTime = 0;

    /**
     * These are the result codes passed as the first argument of onUploadDone.
     */
    public static final int UPLOAD_SUCCESS_CODE = 1;
    public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    public static final int UPLOAD_SERVER_ERROR_CODE = 3;
    public static final int UPLOAD_FILE_END = 4;
    protected static final int WHAT_TO_UPLOAD = 1;
    protected static final int WHAT_UPLOAD_DONE = 2;

    /**
     * The path is wrapped in a File. A null path makes the File constructor throw
     * NullPointerException, which is reported as UPLOAD_SERVER_ERROR_CODE instead of reaching the
     * caller.
     */
    public void uploadFile(String picPath, String formName, String requestURL, Map<String, String> params) {
        try {
            File file = new File(picPath);
            uploadFile(file, formName, requestURL, params);
        } catch (Exception e) {
            notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, e.getMessage());
            e.printStackTrace();
        }
    }

    public void uploadFile(final File file, final String formName,
                           final String requestURL, final Map<String, String> params) {
        // This check runs on the caller's thread, so a missing file is reported synchronously and
        // no thread starts. The message is the file name, or null when file itself is null.
        if (file == null || !file.exists()) {
            notifyUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, file == null ? null : file.getName());
            return;
        }
        // Each call starts its own thread with no queue or limit, so several uploads can overlap.
        // Any exception escaping mUploadFile becomes a server-error callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUploadFile(file, formName, requestURL, params);
                } catch (Exception e) {
                    notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Unlike uploadFile, nothing checks that the files exist before this thread starts.
     */
    public void uploadFileList(final String requestURL, final Map<String, String> params, Map<String, File> files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUploadFileList(requestURL, params, files);
                } catch (Exception e) {
                    notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Params go into the query string, not the body, each key and value URL-encoded as UTF-8.
     * Example: {a=1, b=2 3} gives "?a=1&b=2+3", in map iteration order.
     */
    private void mUploadFileList(String requestURL, Map<String, String> param, Map<String, File> files) {
        StringBuffer result = new StringBuffer();
        StringBuffer paramBuffer = new StringBuffer();
        String query = null;
        // query stays null for a null or empty map, which leaves the URL untouched. After the loop
        // the trailing '&' is cut, so "x=5&" becomes "x=5".
        if (param != null && param.size() > 0) {
            for (String key : param.keySet()) {
                String value = param.get(key);
                paramBuffer.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value) + "&");
                query = paramBuffer.toString();
            }
            if (query.contains("&")) {
                query = query.substring(0, query.length() - 1);
            }
        }
        if (query != null && !"".equals(query)) {
            requestURL = requestURL + "?" + query;
        }
        HttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(requestURL);
            MultipartEntity entity = new MultipartEntity();
            if (files != null && files.size() > 0) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    FileBody fileBody = new FileBody(entry.getValue(), "image/*");
                    entity.addPart(entry.getKey(), fileBody);
                }
            }
            post.setEntity(entity);
            // These fixed 30000 ms connection and socket limits apply here instead of readTimeout
            // and connectTimeout.
            client.getParams().setParameter("http.connection.timeout", 30000);
            client.getParams().setParameter("http.socket.timeout", 30000);
            HttpResponse response = client.execute(post);
            // The body is read as UTF-8 before the status is checked. On a non-200 reply it is
            // consumed, but only the code reaches the listener.
            result.append(EntityUtils.toString(response.getEntity(), "utf-8"));
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            System.out.println("\u4e0a\u4f20\u56fe\u7247\u7f16\u7801=========" + statusCode);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, "\u4e0a\u4f20\u5931\u8d25\uff1acode=" + statusCode);
                return;
            }
            System.out.println("\u4e0a\u4f20\u56fe\u7247\u6210\u529f=========" + result.toString());
            notifyUploadDone(UPLOAD_SUCCESS_CODE, result.toString());
        } catch (Exception e) {
            notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, "\u4e0a\u4f20\u5931\u8d25\uff1aerror=" + e.getMessage());
            e.printStackTrace();
        } finally {
            // This runs on every exit, including the early return for a bad status, and releases
            // the client's connections.
            client.getConnectionManager().shutdown();
        }
    }

    private void mUploadFile(File file, String name, String requestURL,
                             Map<String, String> param) {
        // The value is reset first, so getRequestTime reads 0 while this upload runs or if it
        // fails before a response code arrives.
        requestTime = 0;
        long requestStartTime = System.currentTimeMillis();
        HttpURLConnection con = null;
        DataOutputStream ds = null;
        InputStream in = null;
        try {
            StringBuffer paramBuffer = new StringBuffer();
            String query = null;
            // This builds the same query as the list path, so {id=7} turns requestURL into
            // requestURL + "?id=7".
            if (param != null && param.size() > 0) {
                Iterator<String> it = param.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = param.get(key);
                    paramBuffer.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value) + "&");
                    query = paramBuffer.toString();
                }
                if (query.contains("&")) {
                    query = query.substring(0, query.length() - 1);
                }
            }
            if (query != null && !"".equals(query)) {
                requestURL = requestURL + "?" + query;
            }
            if (file != null) {
                try (FileInputStream sizeStream = new FileInputStream(file)) {
                    sizeStream.getChannel().size();
                }
            }
            // 构造URL
            URL url = new URL(requestURL);
            // 打开连接
            con = (HttpURLConnection) url
                    .openConnection();
            con.setReadTimeout(readTimeout); // 读取超时
            con.setConnectTimeout(connectTimeout);// 超时
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Charset", "utf-8");
            con.setRequestProperty("connection", "keep-alive");
            con.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            // The boundary in this header must match the delimiter lines written into the body
            // below.
            con.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            // Opening the output stream connects, so every request property has to be set before
            // this line.
            ds = new DataOutputStream(con.getOutputStream());
            StringBuffer fileString = new StringBuffer();
            // The part header is a delimiter line, then the form field name with the file's own
            // name, then a fixed image/pjpeg type, then the blank line that separates headers from
            // the bytes.
            fileString.append("--").append(boundary).append("\r\n");
            fileString.append("Content-Disposition:form-data; name=\"" + name
                    + "\"; filename=\"" + file.getName() + "\"\r\n");
            fileString.append("Content-Type:image/pjpeg\r\n");
            fileString.append("\r\n");
            ds.write(fileString.toString().getBytes());
            in = new FileInputStream(file);
            // The long length is cast to int, so a file larger than Integer.MAX_VALUE bytes
            // reports a wrapped value.
            uploadProcessListener.initUpload((int) file.length());
            byte[] buffer = new byte[1024];
            int uploadedLength = 0;
            int length;
            // Progress is cumulative and sent after every chunk. A 2500-byte file read in full
            // 1024-byte chunks reports "1024", then "2048", then "2500".
            while ((length = in.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
                uploadedLength += length;
                uploadProcessListener.onUploadProcess(String.valueOf(uploadedLength));
            }
            in.close();
            // The CRLF ends the file part, and the delimiter with a trailing "--" closes the whole
            // multipart body.
            ds.write("\r\n".getBytes());
            ds.write(("--" + boundary + "--\r\n").getBytes());
            ds.flush();
            // This fires after all bytes are written but before the reply is awaited, so it does
            // not mean the server accepted the file.
            uploadProcessListener.onUploadFileEnd(file.getPath());
            // This call sends the request and blocks until the status line arrives or the read
            // timeout expires.
            int responseCode = con.getResponseCode();
            long requestEndTime = System.currentTimeMillis();
            // The duration is counted from method entry and truncated to whole seconds, so 2999 ms
            // gives 2.
            requestTime = (int) ((requestEndTime - requestStartTime) / 1000);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                /**
                 * 取得Response内容
                 */
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                StringBuffer result = new StringBuffer();
                String line;
                // Lines are joined without separators, so a multi-line reply reaches onUploadDone
                // as a single line.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                notifyUploadDone(UPLOAD_SUCCESS_CODE, result.toString());
            } else {
                // On a non-200 reply the body is not read, and only the status code is reported.
                notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, "\u4e0a\u4f20\u5931\u8d25\uff1acode=" + responseCode);
            }
        } catch (MalformedURLException e) {
            notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, "\u4e0a\u4f20\u5931\u8d25\uff1aerror=" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            notifyUploadDone(UPLOAD_SERVER_ERROR_CODE, "\u4e0a\u4f20\u5931\u8d25\uff1aerror=" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Cleanup runs on success and on failure. in may already be closed after the copy
            // loop, and closing it again has no effect.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    final void notifyUploadDone(int code, String message) {
        uploadProcessListener.onUploadDone(code, message);
    }

    /**
     * Set this before starting any upload, because every callback, including the synchronous
     * missing-file report, dereferences the field.
     */
    public void setOnUploadProcessListener(OnUploadProcessListener listener) {
        this.uploadProcessListener = listener;
    }

    public int getReadTimeOut() {
        return readTimeout;
    }

    /**
     * The value is in milliseconds and is read when an upload configures its connection, so it
     * affects only uploads that reach that point later.
     */
    public void setReadTimeOut(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public interface OnUploadProcessListener {
        /**
         * 上传响应
         *
         * @param responseMsg
         */
        public void onUploadDone(int responseCode, String responseMsg);


        /**
         * 上传文件结束，准备提交服务器
         */
        public void onUploadFileEnd(String filePath);

        /**
         * 开始上传
         *
         * @param length（需要上传的总字节长度）
         */
        public void initUpload(int length);

        /**
         * 上传进度
         *
         * @param uploadSize
         */
        public void onUploadProcess(String uploadSize);

    }

    /**
     * Returns the duration in seconds of the most recent single-file upload from any instance, or
     * 0 while one is running or after one that failed early.
     */
    public static int getRequestTime() {
        return requestTime;
    }

}
