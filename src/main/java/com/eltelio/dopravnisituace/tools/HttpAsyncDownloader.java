/*
 * Runs one HTTP or HTTPS request on an AsyncTask background thread and reports the outcome to an
 * HttpDownloadListener. A constructor fixes the URL, method and optional JSON body, and
 * addRequestProperty collects headers; all of them must be set before execute. doInBackground
 * calls httpsGet, which returns a BasicMsg with code 0 and the body for HTTP 200, or the status
 * code and error body otherwise. Any exception makes httpsGet return null, which becomes code
 * 1100. onPostExecute then picks the success or error callback from the code.
 */
package com.eltelio.dopravnisituace.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class HttpAsyncDownloader extends AsyncTask<Object, Object, BasicMsg>
{

    private static final int CONN_TIMEOUT = 10000;
    /**
     * Stays null until the first addRequestProperty call; duplicates are kept and applied in
     * insertion order.
     */
    private ArrayList<RequestPropertyPair> _requestPropertyPair;

    public enum RequestMethodType
    {
        POST,
        GET,
        DELETE
    }

    String _url = null;
    HttpDownloadListener _listener = null;
    boolean _isHttps = false;
    RequestMethodType _requestMethod = RequestMethodType.POST;
    byte[] _postData = null;

    public HttpAsyncDownloader(String url)
    {
        _url = url;
        if(url.toLowerCase().startsWith("https://"))
        {
            _isHttps = true;
        }
        else
        {
            _isHttps = false;
        }
    }
    public HttpAsyncDownloader(String url, RequestMethodType requestMethod)
    {
        _url = url;
        if(url.toLowerCase().startsWith("https://"))
        {
            _isHttps = true;
        }
        else
        {
            _isHttps = false;
        }

        _requestMethod = requestMethod;
    }

    /**
     * A non-null body here switches the POST to a JSON content type in httpsGet.
     */
    public HttpAsyncDownloader(String url, byte[] postData)
    {
        _url = url;
        if(url.toLowerCase().startsWith("https://"))
        {
            _isHttps = true;
        }
        else
        {
            _isHttps = false;
        }

        _requestMethod = RequestMethodType.POST;
        _postData = postData;

    }

    public void addRequestProperty(String name, String value)
    {
        if(_requestPropertyPair == null)
        {
            _requestPropertyPair = new ArrayList<RequestPropertyPair>();
        }
        _requestPropertyPair.add(new RequestPropertyPair(name, value));
    }

    private class RequestPropertyPair
    {
        String name;
        String value;
        RequestPropertyPair(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Read in onPostExecute; if none is set, the result is dropped.
     */
    public void setListener(HttpDownloadListener listener)
    {
        _listener = listener;
    }

    @Override
    protected BasicMsg doInBackground(Object... params)
    {
        // httpsGet catches every exception and returns null, so the fallback code 1100 stands for
        // any failure without an HTTP status.
        BasicMsg msg = httpsGet(_url);

        if(msg == null)
        {
            msg = new BasicMsg(1100, "Nezn\u00e1m\u00e1 chyba.");
        }

        return msg;
    }

    @Override
    protected void onPostExecute(BasicMsg result)
    {
        if(_listener != null)
        {
            // HTTP status codes are never 0, so code 0 means only HTTP 200; every other status and
            // 1100 go to the error callback with the whole BasicMsg.
            if(result.get_code() == 0)
            {
                _listener.onDownloadComplet(result.get_msg());
            }
            else
            {
                _listener.onDownloadErr(result);
            }
        }
    }

    private BasicMsg httpsGet(String urlAddress)
    {
        BasicMsg result = null;
        try
        {
            String urlParameters = "";
            urlParameters = stringTransform(urlParameters, 41);

            // Content-Length is taken from the UTF-8 byte count, not the character count, so it
            // matches what is written.
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

            int postDataLength = postData.length;

            URL url = new URL(urlAddress);
            // HTTP or HTTPS CONN
            HttpURLConnection conn;
            if(_isHttps)
            {
                conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            }
            else
            {
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            }
            conn.setConnectTimeout(HttpAsyncDownloader.CONN_TIMEOUT);

            // Custom headers are set first, so on POST the Content-Type, charset and
            // Content-Length set below replace any caller values with the same names.
            if(_requestPropertyPair != null)
            {
                for(RequestPropertyPair requestPropertyPair : _requestPropertyPair)
                {
                    conn.setRequestProperty(requestPropertyPair.name, requestPropertyPair.value);
                }
            }

            // For GET nothing is set, leaving HttpURLConnection on its default GET method.
            if(_requestMethod == RequestMethodType.POST)
            {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                if(_postData == null)
                {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    conn.setUseCaches(false);

                    try(DataOutputStream wr = new DataOutputStream(conn.getOutputStream()))
                    {
                        wr.write(postData);
                    }
                }
                else
                {
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("charset", "utf-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(_postData.length));
                    conn.setUseCaches(false);

                    try(DataOutputStream wr = new DataOutputStream(conn.getOutputStream()))
                    {
                        wr.write(_postData);
                    }
                }
            }
            else if(_requestMethod == RequestMethodType.DELETE)
            {
                conn.setRequestMethod("DELETE");
            }

            // This call sends the request if it is not sent yet; connection failures or a connect
            // timeout throw here and end in the catch, giving a null result.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
                String strResponse = readStream(conn.getInputStream());
                result = new BasicMsg(0, strResponse);
                Log.d("API_V2", "Response:" + result);
            }
            else
            {
                // read error response; a status without a body has no error stream
                InputStream errorStream = conn.getErrorStream();
                String strResponse = errorStream != null ? readStream(errorStream) : "";

                Log.d("API_V2", "Response code:" + responseCode);
                Log.d("API_V2", "Err response:" + strResponse);

                result = new BasicMsg(responseCode, strResponse);
            }
        }

        catch(Exception e)
        {
        }

        return result;
    }

    public static String readStream(InputStream is)
    {
        // Lines are appended without their line terminators, so a multi-line body comes back
        // joined into one line; on an IOException the text read so far is returned.
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        String line = null;
        try
        {

            // InputStreamReader without a charset decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(br != null)
            {
                try
                {
                    br.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return  sb.toString();
    }

    /**
     * XORs every character of the key with the given value.
     **/
    static String stringTransform(String key, int byteShift)
    {
        // XOR is its own inverse: transforming twice with the same value gives back the input. For
        // example, 'A' (65) XOR 41 is 104, which is 'h'.
        char[] keyChar = key.toCharArray();

        for(int i = 0; i < keyChar.length; i++)
        {
            keyChar[i] ^= byteShift;
        }

        return String.valueOf(keyChar);
    }

    /**
     * Called from onPostExecute, so both callbacks run on the UI thread.
     */
    public interface HttpDownloadListener
    {
        void onDownloadComplet(String response);

        void onDownloadErr(BasicMsg msg);
    }
}
