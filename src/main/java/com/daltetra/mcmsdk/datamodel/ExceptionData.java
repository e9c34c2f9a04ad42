/*
 * Packages a caught exception's name, message and stack trace with the app, OS and device details
 * the Tracker holds, and writes everything out as an XML document. The constructor reads those
 * three detail objects from Tracker.getInstance(context) once. Callers then set the exception
 * fields and call serializeExceptionToXML, which returns the XML as a string.
 */
package com.daltetra.mcmsdk.datamodel;

import android.content.Context;
import android.util.Xml;

import com.daltetra.mcmsdk.controllers.Tracker;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ExceptionData {

    private String mStack;
    private String mMessage;
    private String mNameException;
    private Context mContext;

    private ApplicationClientData mApplicationClientData;
    private MobileSystemData mMobileSystemData;
    private DeviceFeaturesData mDeviceFeaturesData;



    /**
     * The Tracker's application, system and device objects are fetched here. A null from any of
     * these getters shows up later as a NullPointerException in serializeExceptionToXML.
     */
    public ExceptionData(Context context){
        this.mContext = context;
        mApplicationClientData = Tracker.getInstance(mContext).getmApplication();
        mMobileSystemData = Tracker.getInstance(mContext).getmSystem();
        mDeviceFeaturesData = Tracker.getInstance(mContext).getmDevice();
    }

    public String getmStack() {
        return mStack;
    }

    public void setmStack(String mStack) {
        this.mStack = mStack;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getmNameException() {
        return mNameException;
    }

    public void setmNameException(String mNameException) {
        this.mNameException = mNameException;
    }

    public String serializeExceptionToXML(){

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        try {
            serializer.setOutput(writer);

            // A null namespace writes every tag and attribute without a namespace prefix.
            String namespace = null;

            // The document declares UTF-8 and standalone="yes". It holds one exception element
            // containing app, os, device and details elements with attributes, followed by message
            // and stack elements with text content.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(namespace, "exception");
            //Etiqueta APP
            serializer.startTag(namespace, "app");
            serializer.attribute(namespace, "id", mApplicationClientData.getmAppId());
            // Appending "" turns a null value into the text "null" before it reaches the
            // serializer. The id attribute above and the platform attribute below are passed
            // without this step.
            serializer.attribute(namespace, "version", mApplicationClientData.getmAppVersion() + "");
            serializer.attribute(namespace, "package", mApplicationClientData.getmAppPackage() + "");
            serializer.endTag(namespace, "app");
            //Etiqueta OS
            serializer.startTag(namespace, "os");
            serializer.attribute(namespace, "platform", mMobileSystemData.getmOSPlatform());
            serializer.attribute(namespace, "version", mMobileSystemData.getmOSVersion() + "");
            serializer.attribute(namespace, "kernel", mMobileSystemData.getmOSKernel() + "");
            serializer.attribute(namespace, "build", mMobileSystemData.getmOSBuild() + "");
            serializer.attribute(namespace, "language", mMobileSystemData.getmOSLanguage() + "");
            serializer.endTag(namespace, "os");
            //Etiqueta Device
            serializer.startTag(namespace, "device");
            serializer.attribute(namespace, "brand", mDeviceFeaturesData.getmDeviceBrand() + "");
            serializer.attribute(namespace, "model", mDeviceFeaturesData.getmDeviceModel() + "");
            serializer.attribute(namespace, "udid", mDeviceFeaturesData.getmDeviceUDID() + "");
            serializer.endTag(namespace, "device");

            //Etiqueta Details
            serializer.startTag(namespace, "details");
            serializer.attribute(namespace, "name", mNameException + "");
            serializer.endTag(namespace, "details");
            //Etiqueta Message
            serializer.startTag(namespace, "message");
            serializer.text(mMessage + "");
            serializer.endTag(namespace, "message");
            //Etiqueta stack
            serializer.startTag(namespace, "stack");
            serializer.text(mStack + "");
            serializer.endTag(namespace, "stack");

            serializer.endTag(namespace, "exception");
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }
}
