package com.daltetra.mcmsdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.daltetra.mcmsdk.interfaces.ITranscoderFinish;
import com.daltetra.mcmsdk.parsers.TranscoderSAXParser;

/**
 * Tarea composer lanzada en segundo plano para obtener la configuración del MCM
 * El composer se descarga en un thread.
 *
 */
public class TranscoderConfigurationTask extends AsyncTask<Void, Void, Boolean> {

    public static final String TAG = TranscoderConfigurationTask.class.getSimpleName();
    /**
     * Clase pare parsear el xml
     */
    private TranscoderSAXParser mSaxParser;
    /**
     * Interfaz que se lanza cuando termina la descarga del transcoder
     */
    private ITranscoderFinish mTranscoderFinish;
    /**
     * Contexto de la aplicación
     */
    private Context mContext;

    /**
     * Constructor para obtener la configuración del composer
     *
     * @param context        Contexto de la aplicación
     * @param transcoder     Interfaz a la que se notifica el resultado del parseo del composer
     */
    public TranscoderConfigurationTask(Context context, ITranscoderFinish transcoder) {
        // The listener is called from onPostExecute on the UI thread and must not be null.
        this.mContext = context;
        this.mTranscoderFinish = transcoder;
    }

    /**
     * Método que descarga y parsea el composer; devuelve si se ha completado sin errores
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // Any exception from creating or running the parser is caught and turned into false, so
        // the listener is notified either way and never sees the exception.
        Boolean result;
        try {
            // A new parser is built on every run; onPostExecute reads its results, so it must be
            // assigned before parse() is called.
            mSaxParser = new TranscoderSAXParser(this.mContext);
            mSaxParser.parse();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Método que se llama cuando se ha parseado el Xml
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Unboxes the Boolean; doInBackground always returns true or false, never null.
        if(result) {
            mTranscoderFinish.onFinishParseTranscoder(mSaxParser.getTranscoder(), mSaxParser.getAlertVersionData());
        }else{
            // On failure the listener gets null for both the transcoder and the alert data and
            // must handle that.
            mTranscoderFinish.onFinishParseTranscoder(null, null);
        }
    }
}
