/*
 * Template for writing one XML file. save creates the directory and file at mXmlFilePath, opens a
 * new indented UTF-8 XmlSerializer, starts the document and lets the subclass emit elements in
 * writeObj, then flushes and closes in finally. writeAttrs lets subclasses put a JSON object's
 * fields on the open tag. mXmlFilePath must be set before save, and errors are printed rather than
 * thrown.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor.data;

import android.text.TextUtils;
import android.util.Xml;

import com.huawei.android.dsm.notepad.util.NPMonitor.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Basic implementation of an xml saver
 *
 */
public abstract class BaseSaver implements ISaver {

    /**
     * Non-null only while save runs; writeObj and writeAttrs rely on it being set.
     */
    protected XmlSerializer mXmlSerializer;// serializer

    protected String mXmlFilePath; // Xml path

    @Override
    public void save() {
        FileOutputStream fileos = null;
        try {
            Util.makeDir(mXmlFilePath);// create directory, if not exist
            File xmlFile = new File(mXmlFilePath);
            mXmlSerializer = Xml.newSerializer();
            // Writes only if the path is already a regular file or can be created; a directory at
            // that path leaves nothing written.
            if (xmlFile.isFile() || xmlFile.createNewFile()) {
                // Opened without append, so any old content is replaced.
                fileos = new FileOutputStream(xmlFile);
                mXmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                mXmlSerializer.setOutput(fileos, "UTF-8");
                mXmlSerializer.startDocument("UTF-8", null);
                writeObj();
                fileos.getFD().sync();
            }

        } catch (IOException iox) {
            iox.printStackTrace();
        } finally {
        	try {
				if(mXmlSerializer != null) {
					try {
						// Flushing before close pushes buffered serializer output into the stream;
						// its failure is caught on its own so the close below still runs.
						mXmlSerializer.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mXmlSerializer = null;
				}
				if(fileos != null) {
					fileos.close();
					fileos = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Writes every non-empty value of obj as an attribute of the current tag
     * @param obj
     * @throws JSONException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    protected void writeAttrs(JSONObject obj) throws JSONException, IllegalArgumentException,
            IllegalStateException, IOException {
        // Must be called while a start tag is open; keys become attribute names as they are, and
        // getString turns numbers into text.
        String key = null, value = null;
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            key = iterator.next();
            value = obj.getString(key);
            if (!TextUtils.isEmpty(value)) {// skip empty values
                mXmlSerializer.attribute(null, key, value);
            }
        }
    }

    protected abstract void writeObj();

}
