package de.solnebex.utils;

import android.os.AsyncTask;

import de.solnebex.appear2media.ResponseCode;

import java.net.URL;

/**
 * 
 * The StringReaderTask Reads a string from a URL and returns the string as a responseBody to the listener. 
 * This can be used to read xml data file etc.
 * 
 * Read String files behind the given url asynchronously and pass the result in case of OK to the
 * onFinishStringReaderTask method.
 *
 */
public class StringReaderTask extends AsyncTask<URL, Integer, String>
{
    public interface StringReaderTaskListener
    {
        /**
         * Called when the task has finished.
         * 
         * @param responseCode The responseCode of the task.
         * @param responseBody The string as response string. null, if failed.
         */
        void onFinishStringReaderTask( ResponseCode responseCode, String responseBody );
    }

    
    private static final String LOG_TAG = "STRING_READER";
    
    private StringReaderTaskListener listener = null;
    /**
     * This field is protected so subclasses can read or set the outcome passed to the listener.
     */
    protected ResponseCode responseCode = ResponseCode.NOT_STARTED;

    public StringReaderTask( StringReaderTaskListener listener )
    {
        this.listener = listener;
    }

    
    /**
     * Only the first URL is read; on error, null is returned with ERROR.
     */
    @Override
    protected String doInBackground( URL... stringListUrl )
    {
        String responseBody = null;
        responseCode = ResponseCode.NOT_STARTED;
        
        try {
            responseBody = HttpUtils.readString( stringListUrl[0] );
            responseCode = ResponseCode.OK;
        }
        catch (Exception e) {
            responseCode = ResponseCode.ERROR;
        }
        
        return responseBody;
    }
    
    
    @Override
    protected void onPostExecute( String result )
    {
        if ( listener != null ) {
            listener.onFinishStringReaderTask( responseCode, result );
        }
    }
}
