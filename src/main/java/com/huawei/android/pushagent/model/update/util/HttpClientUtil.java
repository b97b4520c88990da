/*
 * Sends an HTTP POST with optional headers and a string body, returning the status code and
 * appending the UTF-8 response body to a caller's buffer. The client uses 30-second connect and
 * read timeouts. After every request, whether it succeeds or fails, the request is aborted, the
 * client is shut down and a fresh client replaces it, so one instance can call post repeatedly.
 * The method returns 1 when the url is empty or no response arrived.
 */
package com.huawei.android.pushagent.model.update.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil
{
    private Context mContext = null;
    private HttpClient httpClient = null;

    public HttpClientUtil(Context context)
    {
        this.mContext = context;
        this.httpClient = new DefaultHttpClient();

        // Both values are milliseconds: 30000 allows 30 seconds to connect and 30 seconds of
        // socket inactivity while reading.
        this.httpClient.getParams().setParameter("http.connection.timeout", Integer.valueOf(30000));
        this.httpClient.getParams().setParameter("http.socket.timeout", Integer.valueOf(30000));
    }

    /**
     * post 提交信息
     * 
     * @param httpheader 请求头
     * @param sendContent 需要发送的内容
     * @param backContent 返回的内容
     */
    public int post(String url, Map<String, String> httpheader, String sendContent, StringBuffer backContent)
    {
        if (TextUtils.isEmpty(url))
        {
            return 1;
        }

        String tempBackContent = null;
        HttpPost httpPost = new HttpPost(url);

        ProxyUtil proxyUtil = new ProxyUtil(this.mContext);

        proxyUtil.setHttpProxy(httpPost, this.httpClient, url);

        HttpResponse httpRsp = null;

        if ((httpheader != null) && (httpheader.size() > 0))
        {
            Set<Map.Entry<String, String>> headerSet = httpheader.entrySet();

            for (Map.Entry<String, String> entry : headerSet)
            {
                httpPost.setHeader((String)entry.getKey(), (String)entry.getValue());
            }
        }

        try
        {
            if (sendContent != null)
            {
                // The StringEntity is built without a charset argument, so the body uses that
                // class's default encoding rather than UTF-8.
                httpPost.setEntity(new StringEntity(sendContent));
            }

            httpRsp = this.httpClient.execute(httpPost);

            HttpEntity httpEntity = httpRsp.getEntity();
            // Any exception from execute or from this decoding is only printed, which leaves
            // tempBackContent null. If a response had already arrived, its status is still
            // returned.
            tempBackContent = EntityUtils.toString(httpEntity, "utf-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            Util.closeQuietly(httpPost);
            Util.closeQuietly(this.httpClient);
            // The old client was just shut down and can't be reused, so it is rebuilt here with
            // the same timeouts as the constructor.
            this.httpClient = new DefaultHttpClient();
            this.httpClient.getParams().setParameter("http.connection.timeout", Integer.valueOf(30000));
            this.httpClient.getParams().setParameter("http.socket.timeout", Integer.valueOf(30000));

            if ((httpRsp != null) && (httpRsp.getEntity() != null))
            {
                try
                {
                    httpRsp.getEntity().consumeContent();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // httpRsp is null only when execute threw, so 1 serves as the failure code; a real HTTP
        // status is always at least 100.
        if (httpRsp == null)
        {
            return 1;
        }

        if ((backContent != null) && (tempBackContent != null))
        {
            backContent.append(tempBackContent);
        }

        // For example, a 404 with a body returns 404 and still appends that body, so callers must
        // check the code and not just backContent.
        return httpRsp.getStatusLine().getStatusCode();
    }
    
}
