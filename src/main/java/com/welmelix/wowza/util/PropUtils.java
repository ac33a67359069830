/*
 * Holds a Properties set parsed from a string, such as the text returned by readFile, whose values
 * are JSON text. get parses the value under a key and returns one named field. keySearch picks the
 * wildcard key that matches a given name. Only the String constructor fills props, so the
 * no-argument instance serves just for reading files.
 */
package com.welmelix.wowza.util;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PropUtils {

	private WMSLogger logger = WMSLoggerFactory.getLogger(null);
	Properties props;

	public PropUtils() {}
	public String readMapFile(String welmelixMapFilePath) throws Exception {
		return readFile(welmelixMapFilePath);
	}
	
	/**
	 * Properties.load parses the string as key=value lines, one entry per line.
	 */
	public PropUtils(String maps) throws IOException{
		props = new Properties();
		props.load(new StringReader(maps));
	}
	
	public String toString() {
		try {
			return props.toString();
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Any exception while parsing the JSON or extracting the field is swallowed and gives null.
	 */
	public String get(String key, String prop)throws Exception {
		try {
			return JsonUtils.jsonNvl(JsonUtils.getStrToJson(props.getProperty(key)),prop);
		} catch(Exception e) {
			return null;
		}
	}
	
	public String keySearch(String key) throws Exception {
		String returnStr = null;

		Set<Object> keys = props.keySet();
		List keyList = Collections.list(Collections.enumeration(keys));
		// Sorting in natural String order makes the first match fixed: with keys li* and live*,
		// li* wins for LiveStream.
		Collections.sort(keyList);
		try{
			// first wildcard key (other than "*" alone) whose stem occurs in the given key, case-insensitive
			for(Object e : keyList){
				// A lone * is skipped because its stem would be empty, and every key contains the
				// empty string.
				if(!"*".equals(e.toString()) && e.toString().contains("*")){
					// Example: for key LiveStream1 and entry live*, the stem live is found in
					// livestream1, so live* is returned; with no match the result stays null.
					if( key.toLowerCase().contains(e.toString().replace("*","").toLowerCase())){
						returnStr = e.toString();
						break;
					}
	        	}
		    }
			return returnStr;
		} catch(Exception e) {
			throw new Exception("keySearch ::" + key + " > " + e.getMessage(), e);
		}
	}
	
	public static String readFile(String sFilePath) throws Exception {
        FileInputStream fis = null;
        byte[] ba = null;
       
        try {
            File f = new File(sFilePath);
            fis = new FileInputStream(f);
            
            // The buffer is sized to the file length and filled by a single read, then decoded as
            // UTF-8.
            long lLength = f.length();
            ba = new byte[(int) lLength];
            fis.read(ba);
        } finally {
            if (fis !=null) fis.close();
        }
        return new String(ba, "UTF-8");
    }
}
