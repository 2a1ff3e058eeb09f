/*
 * Uploads one file plus a few text fields to the media server as a multipart/form-data POST, and
 * turns the reply into a UIFServiceData that holds a MediaEntity. uploadFile opens the connection,
 * writes the file part through addFileContent, writes the text fields through addFormField, adds
 * the closing delimiter, then reads the status and the body. Cancelling works through shared
 * state: cancelUploadFile sets canceled, and an InterruptThread started for each upload watches
 * that flag and disconnects the connection. reset must clear the flag before the next upload,
 * because uploadFile refuses to start while it is set. conn, monitor and progressListener are
 * fields of the singleton, so all uploads share them.
 */
package com.melvalor.msg.service;

import android.app.Activity;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.MediaEntity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class UploadFileServiceUtil {
    private static UploadFileServiceUtil instance = null;

    public static UploadFileServiceUtil getInstance(){
        if (instance == null){
            instance = new UploadFileServiceUtil();
        }
        return instance;
    }

    /**
     * Kept in a field so the finally block and the InterruptThread can both reach the same
     * connection.
     */
    HttpURLConnection conn = null;
    boolean isStarted = false;
    /**
     * Volatile because the thread calling cancelUploadFile writes it while InterruptThread reads
     * it in a loop on another thread.
     */
    volatile boolean canceled = false;
    InterruptThread monitor = null;

    /**
     * Receives the byte count of each chunk as it is written, not a running total.
     */
    ProgressListener progressListener = null;

    private UploadFileServiceUtil() {

    }

    public void reset() {
        // Must be called after a cancel before uploadFile will accept another upload.
        canceled = false;
    }

    /**
     * 設置Upload進度監控
     * @param p
     */
    public void setProgressListener(ProgressListener p) {
        progressListener = p;
    }
    /**
     * 取消UploadFile
     */
    public void cancelUploadFile() {
        canceled = true;
    }
    /**
     * upload 文件到server
     * @param filestream 文件流
     * @param filesize 文件大小
     * @param filename	文件名
     */
    public UIFServiceData uploadFile(InputStream filestream, long filesize, String filename,String title,String ftype,String sessionid) {
        // A pending cancel returns failure before any connection is opened.
        if(canceled) {
            return new UIFServiceData(UIFErrorManager.CODE_FAILURE,"新建收藏被中止",null);
        }
        DataOutputStream ds = null;
        InputStream is = null;
        OutputStream os = null;
        BufferedReader reader = null;
        int status = 0;

        UIFServiceData rtn = null;
        try {
            // Properties is a Hashtable, so the fields go into the body in its iteration order,
            // not the order of the put calls. A null ftype, title or sessionid makes put throw
            // NullPointerException, and the catch block below turns that into the error result.
            Properties formDataParams = new Properties();

            formDataParams.put("source", "test_source");
            formDataParams.put("ftype", ftype);
            formDataParams.put("title", title);
            formDataParams.put("sessionid", sessionid);

            Set<Map.Entry<Object, Object>> params = formDataParams.entrySet();

            URL url = new URL("http://media.example/iapi/media/");
            conn = (HttpURLConnection)url.openConnection();
            // This limit covers only setting up the connection; no read timeout is set, so the
            // wait for the response is bounded only by a cancel.
            conn.setConnectTimeout(1000*60*5); // 5分鐘過期
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "keep-alive");
            // Every part written later is separated by this same boundary string, so it must match
            // the one declared in this header.
            conn.setRequestProperty("Content-Type",
                    multipart_form_data + "; boundary=" + boundary);

            conn.setRequestProperty("ENCTYPE",
                    multipart_form_data);

            conn.setRequestProperty("Cookie", "sessionid=" + sessionid);
            //新增線程監控,取消時中斷Upload
            monitor = new InterruptThread(Thread.currentThread(),conn);
            // The monitor starts before connect, so a cancel made while the connection is being
            // set up also disconnects.
            monitor.start();
            conn.connect();


            CookieManager manager = new CookieManager();
            // This replaces the default CookieHandler for the whole process; the request already
            // carries the session through the Cookie header set above.
            CookieHandler.setDefault(manager);
            HttpCookie cookie = new HttpCookie("sessionid",sessionid);
            cookie.setDomain("media.example");
            cookie.setPath("/");
            manager.getCookieStore().add(new URI("http://media.example"), cookie);

            os = conn.getOutputStream();
            ds = new DataOutputStream(os);

            // The body is written in a fixed order: the file part, then the text fields, then the
            // closing delimiter with trailing hyphens.
            addFileContent(filestream,filesize,filename,ds);

            addFormField(params,ds);

            ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            ds.flush();

            // Asking for the response code completes the request body and waits for the server's
            // reply.
            status = conn.getResponseCode();
            System.out.println("-----------------------------------------------" +
                    " Upload  " + status + "  ");
            // For status 400 and above the body comes from the error stream, because
            // getInputStream throws for those codes.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                is = conn.getErrorStream();
            } else {
                is = conn.getInputStream();
            }

            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder strbuf = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is stored with a CRLF ending while buffering; the text is then used
                // only as JSON or as error text.
                strbuf.append(line).append(lineEnd);
            }
            System.out.println(strbuf);

            switch (status) {
                // Only status exactly 200 counts as success; 201 or any other 2xx code goes to
                // handleHttpError.
                case 200:
                    JSONObject json = new JSONObject(strbuf.toString());
                    MediaEntity mediaEntity = MediaEntity.buildMediaInstanceByJson(json);
                    rtn = new UIFServiceData(UIFErrorManager.CODE_SUCCESS, "上传文件成功", mediaEntity);
                    break;

                default:
                    rtn = ServiceErrorUtil.handleHttpError(status,(strbuf.toString()));
                    break;
            }
        } catch (Exception ex) {
            // Every failure lands here and becomes the error result: a disconnect after a cancel,
            // a JSON parse error, or an IOException that the helpers wrapped in a
            // RuntimeException.
            ex.printStackTrace();
            rtn = ServiceErrorUtil.handleServiceException(ex);
        } finally {
            // Streams are closed before the disconnect. An IOException while closing is ignored,
            // so the disconnect and the monitor shutdown still run.
            try {
                if(reader!=null) {
                    reader.close();
                }

                if (ds!=null) {
                    ds.close();
                }
                if (os!=null) {
                    os.close();
                }
            } catch (IOException e) {

            }
            // Always finish httpurlconnection
            if (conn != null) {
                conn.disconnect();
            }
            if (monitor != null) {
                // Setting end stops the monitor's polling loop; if end were never set, the thread
                // would keep running after the upload finished.
                monitor.end();
            }
        }
        return rtn;
    }

    /**
     * The body writers and getSize all build their framing from these constants, so changing one
     * changes every part.
     */
    static String multipart_form_data = "multipart/form-data";
    static String twoHyphens = "--";
    static String boundary = "****************fD4fH3gL0hK7aI6";
    static String lineEnd = "\r\n";

    /**
     * 根据文件名和属性值Set集合长度计算请求协议长度
     * @param filename
     * @param params
     * @return
     */
    private int getSize(String filename,Set<Map.Entry<Object, Object>> params) {
        // Counts the characters of all multipart framing, without the file bytes: the file part
        // header, each field part and the closing delimiter. It uses String lengths, so a
        // non-ASCII name or value counts one per char rather than its UTF-8 byte count.
        int size = 0;

        StringBuilder strbuf = new StringBuilder();

        strbuf.append(twoHyphens).append(boundary)
                .append(lineEnd);
        strbuf
                .append("Content-Disposition: form-data; name=\"imgFile\"; filename=\""
                        + filename + "\"" + lineEnd);
        strbuf
                .append("Content-Type: application/octet-stream"
                        + lineEnd);
        strbuf
                .append(lineEnd);
        size = size + strbuf.length();

        strbuf = new StringBuilder();
        for(Map.Entry<Object,Object> entry :params) {
            strbuf
                    .append(twoHyphens).append(boundary)
                    .append(lineEnd);
            strbuf
                    .append("Content-Disposition: form-data; name=\""
                            + entry.getKey() + "\"" + lineEnd);
            strbuf.append(lineEnd);
            strbuf.append(entry.getValue() + lineEnd);
        }
        strbuf
                .append(twoHyphens).append(boundary)
                .append(lineEnd);
        size = size + strbuf.length();

        strbuf = new StringBuilder();
        strbuf.append(twoHyphens);
        strbuf.append(boundary);
        strbuf.append(twoHyphens);
        strbuf.append(lineEnd);
        return (size + strbuf.length());
    }

    /**
     * 增加附件文件内容到流
     * @param is
     * @param bufferSize
     * @param filename
     * @param ds
     */
    private void addFileContent(InputStream is,long bufferSize,String filename,DataOutputStream ds) {
        // The filesize argument only sets the buffer size, capped at 8 KiB. For example, filesize
        // 3000 gives a 3000-byte buffer, and the loop still reads to the end of the stream.
        // Filesize 0 gives an empty buffer, so read returns 0 and no bytes are copied.
        int maxBufferSize = 8 * 1024;//8K

        long minLength = Math.min(bufferSize,maxBufferSize);

        StringBuilder strbuf = new StringBuilder();
        strbuf.append(twoHyphens).append(boundary)
                .append(lineEnd);
        strbuf
                .append("Content-Disposition: form-data; name=\"imgFile\"; filename=\""
                        + filename + "\"" + lineEnd);
        strbuf
                .append("Content-Type: application/octet-stream"
                        + lineEnd);
        strbuf
                .append(lineEnd);
        try {
            // 增加头信息
            ds.write(strbuf.toString().getBytes("UTF-8"));

            is.available();
            byte[] buffer = new byte[(int) minLength];
            // 读取文件
            int length = is.read(buffer, 0, (int) minLength);
            int i = 0;
            // The loop stops when read returns -1 at end of stream, and also on a return of 0.
            while (length > 0) {
                ds.write(buffer, 0, length);
                if (progressListener != null) progressListener.informProgress(length);
                length = is.read(buffer, 0, buffer.length);
                i++;
            }

            // This CRLF ends the file part before the next boundary line.
            ds.writeBytes(lineEnd);
        } catch (IOException e) {
            e.printStackTrace();
            // fatal error, need to throw it again
            throw new RuntimeException(e);
        }
    }

    /**
     * 增加自己定义属性参数
     * @param params
     * @param ds
     */
    private void addFormField(Set<Map.Entry<Object, Object>> params,DataOutputStream ds) {
        StringBuilder strbuf = new StringBuilder();
        // Each field becomes a boundary line, a Content-Disposition line naming the key, a blank
        // line and the value; string concatenation turns the value into text with toString.
        for(Map.Entry<Object,Object> entry :params) {
            strbuf
                    .append(twoHyphens).append(boundary)
                    .append(lineEnd);
            strbuf
                    .append("Content-Disposition: form-data; name=\""
                            + entry.getKey() + "\"" + lineEnd);
            strbuf.append(lineEnd);
            strbuf.append(entry.getValue() + lineEnd);
        }
        strbuf
                .append(twoHyphens).append(boundary)
                .append(lineEnd);
        try {
            ds.write(strbuf.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            // fatal error, need to throw it again
            throw new RuntimeException(e);
        }
    }

    public static String getUploadFileHtml(MediaEntity media,Activity context) {
        // Returns the HTML already stored in the entity, as it is.
        return media.mediaHtml;
    }
    /**
     * Runs beside the upload thread, and when canceled becomes true it disconnects the shared
     * connection to break off the upload in progress.
     */
    protected class InterruptThread extends Thread {
        volatile boolean end = false;
        Thread parent;
        HttpURLConnection con;
        public InterruptThread(Thread parent,HttpURLConnection con) {
            this.parent = parent;
            this.con = con;
            this.end = false;
        }

        @Override
        public void run() {
            // Polls without sleeping until end is set, either by end() or by this loop itself
            // after it disconnects once.
            while(end == false) {
                if(canceled) {
                    System.out.println("Timer thread forcing parent to quit connection");
                    con.disconnect();
                    System.out.println("Timer thread closed connection held by parent, exiting");
                    end = true;
                }
            }
        }

        public void end() {
            end = true;
        }
    }

}
