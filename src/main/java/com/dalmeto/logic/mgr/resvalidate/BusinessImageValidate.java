/*
 * Checks that a business image resource under the resource root is complete. It needs an image
 * folder with entries and a gif.xml file. It reads the pngItem names from gif.xml and requires a
 * same-named file for each one in the image folder. Any missing piece or parse failure yields
 * false instead of an exception.
 */
package com.dalmeto.logic.mgr.resvalidate;

import android.text.TextUtils;
import android.util.Xml;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class BusinessImageValidate extends AbstractValidate {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(BusinessImageValidate.class);

	
	public BusinessImageValidate(String contentId) {
		super(contentId);
	}

	@Override
	public boolean validate() {
		LOGGER.d("validate business image: " + mContentId);
		
		boolean ret = false;
		
		if (!TextUtils.isEmpty(mContentId)) {
			String rootDirPath = SystemStorage.getResourceRootPath() + mContentId;
			File imgFolder = new File(rootDirPath + "/image");
			File config = new File(rootDirPath + "/gif.xml");
			
	        // The image path must be a directory and the config a regular file, or the check fails
	        // before any file is opened.
	        if (!imgFolder.exists() || !config.exists() || imgFolder.isFile() || !config.isFile()) {
	            return ret;
	        } 
			
	        File[] files = imgFolder.listFiles();
	        // listFiles returns null for an I/O error or a non-directory, so both that and an
	        // empty folder fail here.
	        if (null == files || files.length == 0) {
	            return ret;
	        }
	        
	        FileInputStream fis = null;
	        
	        XmlPullParser parser = Xml.newPullParser();
	        
	        try {
	        	fis = new FileInputStream(config);
	        	
	        	parser.setInput(fis, "UTF-8");
	        	
	        	int eventType = parser.getEventType();
	        	List<String> itemNames = null;
	        	
	        	while (eventType != XmlPullParser.END_DOCUMENT) {
	        		switch (eventType) {
		    		case XmlPullParser.START_TAG:
		    			// A pngList start tag replaces the list, so only items after the last
		    			// pngList are kept; a pngItem seen before any pngList still gets a new
		    			// list.
		    			if ("pngList".equalsIgnoreCase(parser.getName())) {
		    				itemNames = new ArrayList<String>();
		    			} else if ("pngItem".equalsIgnoreCase(parser.getName())) {
		    				if (null == itemNames) {
		    					itemNames = new ArrayList<String>();
		    				}
		    				// nextText reads the element's text, so <pngItem>frame1</pngItem> adds
		    				// "frame1".
		    				itemNames.add(parser.nextText());
		    			}
		    			
		    			break;
		    		default:
		    			break;
		    		}
	        		
	        		eventType = parser.next();
	        	}
	        	
	        	if (null != itemNames && itemNames.size() >= 0) {
	        		LOGGER.d(itemNames.toString());
	        		if (checkConfigFile(itemNames, imgFolder.listFiles())) {
	        			LOGGER.d("validate business image success: " + mContentId);
	        			ret = true;
	        		}
	        	}
	        } catch(Exception e) {
	        	// Any parse or I/O failure is logged and leaves ret false.
	        	LOGGER.e("parser exception: ",e);
	        } finally {
	        	
	        	// Once opened, the stream is closed in finally; a failure to close is only logged.
	        	if (null != fis ) {
	        		try {
	        			fis.close();
	        		} catch (IOException e) {
	        			LOGGER.e("configure file exception: ",e);
	        		}
	        	}
	        }
		}
		
		return ret;
	}

}
