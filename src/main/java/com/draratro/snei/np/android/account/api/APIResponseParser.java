package com.draratro.snei.np.android.account.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.GuestAccountInfo;
import com.draratro.snei.np.android.account.UserAccountInfo;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.io.IOException;

/**
 * The class for parsing the response data from AccountManagerService.
 * 
 * 
 */
public class APIResponseParser {
    
    /**
     * @param apiVersion the API version (not used)
     */
    public APIResponseParser(int apiVersion) {
        // The version is accepted for symmetry with APIRequestCreator but is not stored.
        super();
    }
    
    
    /**
     * Returns the API ID
     * @param data The response data
     * @return Returns the API ID
     * @throws AccountManagerException The response data is invalid
     */
    public int getAPI_ID(Bundle data) throws AccountManagerException {
        if(data == null) {
            throw new AccountManagerException(-2013069310);
        }
        // A missing id reads as 0, which cannot be told apart from an id of 0 that was actually
        // sent.
        int id = data.getInt("PR2", 0);
        return id;
    }
    
    /**
     * Returns the request ID
     * @param data The response data
     * @return Returns the request ID
     * @throws AccountManagerException The response data is invalid
     */
    public int getRequestId(Bundle data) throws AccountManagerException {
        if(data == null) {
            throw new AccountManagerException(-2013069310);
        }
        // A missing request id also reads as 0.
        int id = data.getInt("HC8", 0);
        return id;
    }
    
    /**
     * Returns the response code
     * @param data The response data
     * @return Returns the response code
     * @throws AccountManagerException The response data is invalid
     */
    public int getResponseCode(Bundle data) throws AccountManagerException {
        if(data == null) {
            throw new AccountManagerException(-2013069310);
        }
        // When no code is present, this falls back to the same code the mandatory getters throw
        // for missing data.
        int id = data.getInt("qmR", -2013069057);
        return id;
    }
    
    /**
     * Returns the data bundle included in a response data
     * @param data The response data
     * @return Returns the data bundle
     * @throws AccountManagerException The response data is invalid
     */
    public Bundle getData(Bundle data) throws AccountManagerException {
        if(data == null) {
            throw new AccountManagerException(-2013069310);
        }
        // This may return null. Every getter below treats a null data Bundle as missing data.
        Bundle bb = data.getBundle("saV");
        return bb;
    }
    
    /**
     * Returns the data version included in a response data 
     * @param data The response data
     * @return Returns the data version
     * @throws AccountManagerException The response data is invalid
     */
    public int getVersion(Bundle data) throws AccountManagerException {
        if(data == null) {
            throw new AccountManagerException(-2013069310);
        }
        int version = data.getInt("w4p", -1);
        return version;
    }
    
    public UserAccountInfo getUserAccountInfo(Bundle data) throws AccountManagerException {
    	Bundle bb = getData(data);
    	
    	// No "rDt" entry means no account, and null is returned. An entry that is present but null
    	// or empty is treated as corrupt and throws instead.
    	if(bb != null && bb.containsKey("rDt")) {
    		String sdata = bb.getString("rDt");
    		if(TextUtils.isEmpty(sdata)) {
    			throw new AccountManagerException(-2013069311);
    		}
    		try {
	    		UserAccountInfo info = new UserAccountInfo();
	    		info.deserializeAll(sdata);
	    		return info;
    		} catch (ClassNotFoundException e) {
    			// Both deserialisation failures are mapped to one code, and the cause is not kept.
    			throw new AccountManagerException(-2013069311);
    		} catch (IOException e) {
    			throw new AccountManagerException(-2013069311);
    		}
    	}
    	return null;
   }
    
    public GuestAccountInfo getGuestAccountInfo(Bundle data) throws AccountManagerException {
    	Bundle bb = getData(data);
    	
    	if(bb != null && bb.containsKey("rDt")) {
    		String sdata = bb.getString("rDt");
    		if(TextUtils.isEmpty(sdata)) {
    			throw new AccountManagerException(-2013069311);
    		}
    		try {
    		    GuestAccountInfo info = new GuestAccountInfo();
    		    // This reads "rDt" a second time. The value is the same one already checked for
    		    // emptiness above.
    		    info.deserializeAll(bb.getString("rDt"));
    		    return info;
    		} catch (ClassNotFoundException e) {
    			throw new AccountManagerException(-2013069311);
    		} catch (IOException e) {
    			throw new AccountManagerException(-2013069311);
    		}
    	}
    	return null;
    }
    
    public boolean getMandatoryDataBoolean(Bundle data) throws AccountManagerException {
        Bundle bb = getData(data);
        // The key must be present. A missing data Bundle or a missing key throws rather than
        // defaulting to false.
        if(bb != null && bb.containsKey("booleanResult")) {
        	return bb.getBoolean("booleanResult");
        }
        throw new AccountManagerException(-2013069057);
    }
    
    public boolean getOptionalDataBoolean(Bundle data, boolean defValue) throws AccountManagerException {
        Bundle bb = getData(data);
        if(bb != null) {
        	// The default covers both a missing data Bundle and a missing key.
        	return bb.getBoolean("booleanResult", defValue);
        }
        return defValue;
    }
    
    public int getMandatoryDataInteger(Bundle data) throws AccountManagerException {
        Bundle bb = getData(data);
        // Checking containsKey first separates a missing value, which throws, from a stored 0.
        if(bb != null && bb.containsKey("KNI")) {
        	return bb.getInt("KNI");
        }
        throw new AccountManagerException(-2013069057);
    }

    public Bundle getMandatoryDataBundle(Bundle data) throws AccountManagerException {
        Bundle bb = getData(data);
        // If the key holds a null Bundle, null is returned rather than an exception.
        if(bb != null && bb.containsKey("TI9")) {
        	return bb.getBundle("TI9");
        }
        throw new AccountManagerException(-2013069057);
    }
    
    public int getOptionalDataInteger(Bundle data, int defValue) throws AccountManagerException {
        Bundle bb = getData(data);
        if(bb != null) {
        	// The default covers both a missing data Bundle and a missing key.
        	return bb.getInt("KNI", defValue);
        }
        return defValue;
    }
    
    public String getMandatoryDataString(Bundle data) throws AccountManagerException {
        Bundle bb = getData(data);
        
        if(bb != null && bb.containsKey("RAD")) {
        	return bb.getString("RAD");
        }
        
        throw new AccountManagerException(-2013069057);
    }
    
    public String getOptionalDataString(Bundle data, String defValue) throws AccountManagerException {
        Bundle bb = getData(data);
        
        // Only the key's presence is checked, so a stored null is returned as null, not as
        // defValue.
        if(bb != null && bb.containsKey("RAD")) {
        	return bb.getString("RAD");
        }
        
        return defValue;
    }
    
    public byte[] getAuthResultTicketData(Bundle data) throws AccountManagerException {
    	Bundle bb = getData(data);
    	if(bb != null && bb.containsKey("e7e")) {
    		// If the key holds a null array, null is returned.
    		return bb.getByteArray("e7e");
    	}
    	throw new AccountManagerException(-2013069057);
    }
    
    public Bundle getNpamCapability(Bundle data) throws AccountManagerException {
    	// The capability Bundle is read from the same "TI9" slot as any mandatory Bundle result.
    	return getMandatoryDataBundle(data);
    }
    
    public String getAuthAsyncAccountDigest(Bundle data) throws AccountManagerException {
    	Bundle bb = getData(data);
    	// The digest and the ticket data of an async authentication live under separate keys, and
    	// each one is mandatory on its own.
    	if(bb != null && bb.containsKey("CoQ")) {
    		return bb.getString("CoQ");
    	}
    	throw new AccountManagerException(-2013069057);
    }
    
    public byte[] getAuthAsyncTicketData(Bundle data) throws AccountManagerException {
    	Bundle bb = getData(data);
    	if(bb != null && bb.containsKey("Bdx")) {
    		return bb.getByteArray("Bdx");
    	}
    	throw new AccountManagerException(-2013069057);
    }
}
