/*
 * Checks that a cartoon interaction resource is present. It looks only for a directory named by
 * the content id under the resource root that holds a non-empty cartoon.xml. The file's contents
 * are not parsed.
 */
package com.dalmeto.logic.mgr.resvalidate;

import android.text.TextUtils;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;

public class CartoonInteractionValidate extends AbstractValidate {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(CartoonInteractionValidate.class);
	
	public CartoonInteractionValidate(String contentId) {
		super(contentId);
	}

	@Override
	public boolean validate() {
		LOGGER.d("validate cartoon interaction: " + mContentId);
		boolean ret = false;
		
		if (!TextUtils.isEmpty(mContentId)) {
			String interactionPath = SystemStorage.getResourceRootPath() + mContentId;
			File interaction = new File(interactionPath);
			// The path must exist and not be a regular file, which means it must be a directory.
			if (interaction.exists() && !interaction.isFile()) {
				File config = new File(interactionPath + "/cartoon.xml");
				// A zero-length cartoon.xml counts as missing.
				if (config.exists() && config.isFile() && 0L != config.length()) {
					LOGGER.d("validate cartoon interaction success: " + mContentId);
					ret = true;
				}
			}
		}
		
		return ret;
	}

}
