package com.rf.api.library.v1.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A Class to hold upload parameters.
 */
    public class UploadBundle {
		
		/**
		 * type starts null, other fields default to null or zero, and both collections start
		 * empty.
		 */
		public String type = null;
		public String description;
		public float latitude;
		public float longitude;
		public String oldFilename;
		public String missionId; 
		
		public List<KeywordTag> keywordTags = new ArrayList<KeywordTag> ();
		public HashMap<String, String> userInfo = new HashMap<String, String>(); // Information to be passed along with the upload
    }
