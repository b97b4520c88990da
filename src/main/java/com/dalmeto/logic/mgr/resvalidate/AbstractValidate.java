/*
 * Base for resource checks keyed by a content id: each subclass implements validate() for its own
 * files, and checkConfigFile lets them confirm that every name listed in a configuration has a
 * matching file on disk.
 */
package com.dalmeto.logic.mgr.resvalidate;

import java.io.File;
import java.util.List;

/**
 * @description: Abstract validate class.
 */
public abstract class AbstractValidate {
	
	protected String mContentId;
	
	public AbstractValidate(String contentId) {
		mContentId = contentId;
	}
	
	public String getContentId() {
		return mContentId;
	}
	
	public abstract boolean validate();
    
    /**
     * Checks that every item name has a file with the same base name (without extension).
     */
    protected boolean checkConfigFile(List<String> itemNames, File[] files) {
        // Null or empty inputs return false, so a configuration that lists no items never passes.
        if (null != itemNames && null != files && itemNames.size() > 0 && files.length > 0) {
            boolean sucess = false;
            String filename = null;
            final int fileslength = files.length;
            for(String item : itemNames) {
                sucess = false;
                for(int j = 0 ; j < fileslength ; j++) {
                    // The base name is cut at the last dot and compared case-sensitively: "frame1"
                    // matches "frame1.png", "a.b" matches "a.b.png", and a name without a dot is
                    // compared whole.
                    int pointIndex = files[j].getName().lastIndexOf(".");
                    if(-1 == pointIndex)
                    	filename = files[j].getName();
                    else
                    	filename = files[j].getName().substring(0, pointIndex);
                    if(filename.equals(item)) {
                        sucess = true;
                        break;
                    }
                }
                // The first unmatched item stops the scan with false, so true is returned only
                // when every item found a file.
                if(!sucess) {
                    break;
                }
            }
            
            return sucess;
        } else {
            return false;
        }
    }
}
