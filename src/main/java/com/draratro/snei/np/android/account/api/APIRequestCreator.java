package com.draratro.snei.np.android.account.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.GuestAccountInfo;
import com.draratro.snei.np.android.account.UserAccountInfo;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.io.IOException;

/**
 * The API request data formatter class
 * 
 * 
 */
public class APIRequestCreator {
    /**
     * version API Version
     */
    private final int mVersion;
    
    
    
    /**
     * @param apiVersion the API version written into every request
     */
    public APIRequestCreator(int apiVersion) {
        // The version given here is written into every request built by this instance.
        super();
        mVersion = apiVersion;
    }

    /**
     * Creates and writes a {@link Bundle} holding request data
     * @return Bundle The Bundle instance
     */
    protected Bundle newBundle() {
        // Every request carries the API version under "w4p". The response parser reads the same
        // key, with -1 when it is absent.
        Bundle bundle = new Bundle();
        bundle.putInt("w4p", mVersion);
        return bundle;
    }

    /**
     * Creates a new request data for checking update.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle checkForUpdate() throws AccountManagerException {
        Bundle b = newBundle();
        // The API id under "PR2" selects the operation. getAPI_ID reads it back from responses.
        b.putInt("PR2", -2004877301);
        return b;
    }

    /**
     * Creates a new request.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle checkForUpdateWithCapability(int capabilityID) throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877296);
        // The capability id is passed through as given, with no range check.
        b.putInt("cEQ", capabilityID);
        return b;
    }
    
    /**
     * Creates a new request data for getting a user account digest.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle getUserAccountDigest() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877298);
        return b;
    }
    
    /**
     * Creates a new request data for getting a user account information.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle getUserAccount() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877311);
        return b;
    }

    /**
     * Creates a new request data for adding a user account.
     * @param accountInfo  The account information.
     * @return Returns a {@link Bundle} instance.
     * @throws AccountManagerException  Invalid parameter(s) input.
     */
    public Bundle addUserAccount(final UserAccountInfo accountInfo) throws AccountManagerException {
        // A null account is rejected before any Bundle is built, so no partial request escapes.
        if(accountInfo == null) {
            throw new AccountManagerException(-2013069310);
        }
        
        try {
            Bundle b = newBundle();
            // The serialised account travels in a nested Bundle under "Gbf", which is the layout
            // the parser's getData expects when reading "rDt".
            b.putInt("PR2", -2004877310);

            Bundle bb = new Bundle();
            bb.putString("rDt", accountInfo.serializeAll());
            b.putBundle("Gbf", bb);

            return b;
        } catch (IOException e) {
            // Any serialisation failure is reported under one code, and the IOException itself is
            // not kept.
            throw new AccountManagerException(-2013069311);
        }
    }
    
    /**
     * Creates a new request data for modifying a user account.
     * @param accountInfo  The account information.
     * @return Returns a {@link Bundle} instance.
     * @throws AccountManagerException  Invalid parameter(s) input.
     */
    public Bundle modifyUserAccount(final UserAccountInfo accountInfo) throws AccountManagerException {
    	// Same request layout as addUserAccount. Only the API id differs.
    	if(accountInfo == null) {
            throw new AccountManagerException(-2013069310);
        }
    	
    	try {
            Bundle b = newBundle();
            b.putInt("PR2", -2004877309);

            Bundle bb = new Bundle();
            bb.putString("rDt", accountInfo.serializeAll());
            b.putBundle("Gbf", bb);

            return b;
        } catch (IOException e) {
            throw new AccountManagerException(-2013069311);
        }
    }
    
    /**
     * Creates a new request data for removing user account information.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle removeUserAccount() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877308);
        return b;
    }
    
    /**
     * Creates a new request data for checking if the user account is registered.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle isUserAccountRegistered() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877307);
        return b;
    }
    
    /**
     * Creates a new request data for getting a guest account digest.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle getGuestAccountDigest() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877297);
        return b;
    }
    
    /**
     * Creates a new request data for getting a guest account information.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle getGuestAccount() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877306);
        return b;
    }
    
    /**
     * Creates a new request data for adding a guest account.
     * @return Returns a {@link Bundle} instance.
     * @throws AccountManagerException  Invalid parameter(s) input.
     */
    public Bundle addGuestAccount(final GuestAccountInfo guestAccountInfo) throws AccountManagerException {
    	// A null guest account is rejected in the same way as a null user account.
    	if(guestAccountInfo == null) {
            throw new AccountManagerException(-2013069310);
        }
    	
    	try {
            Bundle b = newBundle();
            b.putInt("PR2", -2004877305);

            Bundle bb = new Bundle();
            bb.putString("rDt", guestAccountInfo.serializeAll());
            b.putBundle("Gbf", bb);

            return b;
        } catch (IOException e) {
            throw new AccountManagerException(-2013069311);
        }
    }
    
    /**
     * Creates a new request data for modifying a guest account.
     * @return Returns a {@link Bundle} instance.
     * @throws AccountManagerException  Invalid parameter(s) input.
     */
    public Bundle modifyGuestAccount(final GuestAccountInfo guestAccountInfo)  throws AccountManagerException {
    	// Same request layout as addGuestAccount. Only the API id differs.
    	if(guestAccountInfo == null) {
            throw new AccountManagerException(-2013069310);
        }
    	
    	try {
            Bundle b = newBundle();
            b.putInt("PR2", -2004877304);

            Bundle bb = new Bundle();
            bb.putString("rDt", guestAccountInfo.serializeAll());
            b.putBundle("Gbf", bb);

            return b;
        } catch (IOException e) {
            throw new AccountManagerException(-2013069311);
        }
    }
    
    /**
     * Creates a new request data for removing guest account information.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle removeGuestAccount() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877303);
        return b;
    }
    
    /**
     * Creates a new request data for checking if guest account is registered.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle isGuestAccountRegistered() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877302);
        return b;
    }
    
    /**
     * Creates a new request data for getting auth result ticket data.
     * @return Returns a {@link Bundle} instance.
     * @throws AccountManagerException  Invalid parameter(s) input.
     */
    public Bundle getAuthResultTicketData(String groupLabel) throws AccountManagerException {
    	// Both null and empty labels are rejected.
    	if(TextUtils.isEmpty(groupLabel)) {
            throw new AccountManagerException(-2013069310);
        }
        
        Bundle b = newBundle();
        b.putInt("PR2", -2004877299);
        b.putString("hir", groupLabel);
        return b;
    }
    
    /**
     * Creates a new request data for getting NPAM capability.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle getNpamCapability() throws AccountManagerException {
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877295);
        return b;
    }
    
    /**
     * Creates a new request data for executing account authentication asynchronously.
     * @return Returns a {@link Bundle} instance.
     */
    public Bundle authenticateAsync(String accountID, String password,
            String reqParamData, String groupLabel, String labelData)
            throws AccountManagerException {
    	// None of the strings is checked, so a null argument is stored as a null value under its
    	// key.
    	Bundle b = newBundle();
        b.putInt("PR2", -2004877294);
        b.putString("BsO", accountID);
        b.putString("6vb", password);
        b.putString("NEU", reqParamData);
        b.putString("fjd", groupLabel);
        b.putString("BiT", labelData);
        return b;
    }

}
