package com.lanmenex.marchenNocturneX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import tw.jalneto.sheng.GameLoginSDKL.HTTP.HttpsPostThread;

/**
 * Reads a page from the server: a GET, or a POST with params sent as a form.
 */
public class GetData {

    public static String getHtml(String url, String method, Map<String, String> params) throws IOException {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }
        return HttpsPostThread.request(url, method, form);
    }
}
