/*
 * Stores an account's properties in two concurrent maps, credentials and user data, where each
 * entry wraps a value with a modified flag. Subclasses own the keys: they read and write through
 * the protected typed helpers and implement the two clear hooks that the constructor runs through
 * clear(). merge pulls another instance's entries in, with modified ones winning, and
 * propertyEquals compares values only. The serialize methods produce Java-serialized Base64
 * strings that the matching deserialize methods merge back into the current maps.
 */
package com.draratro.snei.np.android.account;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AccountInfo {

    private static final String KEY_DIGEST = "digest";

    /**
     * ConcurrentHashMap rejects null values, which is why the setters skip null and every entry is
     * a Property wrapper.
     */
    private ConcurrentHashMap<String, Property> mCredentialMap = new ConcurrentHashMap<String, Property>();

    private ConcurrentHashMap<String, Property> mUserDataMap = new ConcurrentHashMap<String, Property>();

    public AccountInfo() {
        // Runs the subclass clear hooks before any subclass field initializer or constructor body,
        // so those hooks may use only this class's maps and constants.
        clear();
    }

    @SuppressWarnings("unused")
    protected abstract void clearCredentialProperties();

    @SuppressWarnings("unused")
    protected abstract void clearUserDataProperties();

    protected void clear() {
        clearCredentialProperties();
        clearUserDataProperties();
    }

    /**
     * Null is ignored. A modified source entry replaces the local one, while an unmodified one is
     * added only if the key is absent: local unmodified k=A plus source unmodified k=B keeps A,
     * but a modified k=B replaces it.
     */
    public void merge(AccountInfo info) {
        if (info == null) {
            return;
        }
        mergeCredentialProperties(info);
        mergeUserDataProperties(info);
    }

    /**
     * Writes values only and drops the modified flags, so the data reloads with every entry
     * unmodified.
     */
    public String serializeCredentialValue() throws IOException {
        return serializePropertyMap(mCredentialMap);
    }

    /**
     * Entries are added into the current map, overwriting keys already present and keeping the
     * rest.
     */
    public void deserializeCredentialValue(String inData) throws IOException,
            ClassNotFoundException {
        mCredentialMap.putAll(deserializePropertyMap(inData));
    }

    public String serializeUserDataValue() throws IOException {
        return serializePropertyMap(mUserDataMap);
    }

    public void deserializeUserDataValue(String inData) throws IOException,
            ClassNotFoundException {
        mUserDataMap.putAll(deserializePropertyMap(inData));
    }

    /**
     * Unlike serializeCredentialValue, this serializes the ConcurrentHashMaps of Property objects,
     * so modified flags survive. ':' is not in the Base64 alphabet, so it cleanly separates the
     * two parts.
     */
    public String serializeAll() throws IOException {
        return (serialize(mCredentialMap) + ":" + serialize(mUserDataMap));
    }

    public void deserializeAll(String inData) throws IOException, ClassNotFoundException {
        if (inData == null) {
            return;
        }

        // String.split drops trailing empty parts, so "abc:" gives one part; that case, like any
        // count other than two, is ignored and both maps stay as they were.
        final String[] sepData = inData.split(":");
        if (sepData == null || sepData.length != 2) {
            return;
        }

        // A part is merged only if it decodes to a ConcurrentHashMap; the cast of its contents is
        // unchecked.
        final Object userCredentialData = deserialize(sepData[0]);
        if (userCredentialData != null && userCredentialData instanceof ConcurrentHashMap) {
            mCredentialMap
                    .putAll((ConcurrentHashMap<String, Property>)(ConcurrentHashMap<?, ?>)userCredentialData);
        }
        final Object userData = deserialize(sepData[1]);
        if (userData != null && userData instanceof ConcurrentHashMap) {
            mUserDataMap.putAll((ConcurrentHashMap<String, Property>)(ConcurrentHashMap<?, ?>)userData);
        }
    }

    public String getDigest() {
        return getUserDataProperty(KEY_DIGEST, "");
    }

    /**
     * Stored as modified, so merge overwrites the target's digest; a null digest is not stored and
     * the old one is kept.
     */
    public void setDigest(String digest) {
        setUserDataProperty(KEY_DIGEST, digest, true);
    }

    /**
     * Modified flags are not compared, so instances that differ only in their flags count as
     * equal.
     */
    public boolean propertyEquals(AccountInfo info) {
        if (!propertyEquals(mCredentialMap, info.mCredentialMap)) {
            return false;
        }
        if (!propertyEquals(mUserDataMap, info.mUserDataMap)) {
            return false;
        }
        return true;
    }

    /**
     * A null value is dropped, so passing null never clears a key; removeCredentialProperty does
     * that. A non-null value replaces any existing entry.
     */
    protected void setCredentialProperty(String key, Object value, boolean modified) {

        if (value != null) {
            mCredentialMap.put(key, Property.create(value, modified));
        }
    }

    /**
     * The cast is unchecked and erased, so a value of another type, such as an Integer read with a
     * Long default, throws ClassCastException where the caller uses the result, not here. Missing
     * keys give defValue.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getCredentialProperty(String key, T defValue) {

        if (mCredentialMap.containsKey(key)) {
            final Property property = mCredentialMap.get(key);
            if (property != null) {

                return (T)property.getValue();
            }
        }
        return defValue;
    }

    protected void removeCredentialProperty(String key) {
        if (mCredentialMap.containsKey(key)) {
            mCredentialMap.remove(key);
        }
    }

    /**
     * Returns false for missing keys and for unmodified entries, such as those loaded by
     * deserializeCredentialValue.
     */
    protected boolean isCredentialModified(String key) {
        if (mCredentialMap.containsKey(key)) {
            final Property property = mCredentialMap.get(key);
            if (property != null) {
                return property.isModified();
            }
        }
        return false;
    }

    /**
     * Mirrors setCredentialProperty for the user-data map: null values are not stored.
     */
    protected void setUserDataProperty(String key, Object value, boolean modified) {

        if (value != null) {
            mUserDataMap.put(key, Property.create(value, modified));
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> T getUserDataProperty(String key, T defValue) {

        if (mUserDataMap.containsKey(key)) {
            final Property property = mUserDataMap.get(key);
            if (property != null) {
                return (T)property.getValue();
            }
        }

        return defValue;
    }

    protected void removeUserDataProperty(String key) {

        if (mUserDataMap.containsKey(key)) {
            mUserDataMap.remove(key);
        }
    }

    protected boolean isUserDataModified(String key) {

        if (mUserDataMap.containsKey(key)) {
            final Property property = mUserDataMap.get(key);
            if (property != null) {
                return property.isModified();
            }
        }
        return false;
    }

    /**
     * Each entry gets a new Property wrapper, so flag changes on one instance don't reach the
     * other, but the value object itself is shared. Empty keys are skipped.
     */
    protected void mergeCredentialProperties(AccountInfo info) {

        Set<Entry<String, Property>> set = info.mCredentialMap.entrySet();
        for (Entry<String, Property> entry : set) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Property prop = entry.getValue();
            if (prop == null) {
                continue;
            }
            if (prop.isModified()) {
                mCredentialMap.put(key, Property.create(prop));
            } else {
                mCredentialMap.putIfAbsent(key, Property.create(prop));
            }
        }
    }

    protected void mergeUserDataProperties(AccountInfo info) {

        Set<Entry<String, Property>> set = info.mUserDataMap.entrySet();
        for (Entry<String, Property> entry : set) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Property prop = entry.getValue();
            if (prop == null) {
                continue;
            }
            if (prop.isModified()) {
                mUserDataMap.put(key, Property.create(prop));
            } else {
                mUserDataMap.putIfAbsent(key, Property.create(prop));
            }
        }
    }

    /**
     * A null map throws InvalidParameterException. Entries with empty keys or null Properties are
     * left out of the HashMap of raw values.
     */
    private static String serializePropertyMap(ConcurrentHashMap<String, Property> srcMap)
            throws IOException {
        if (srcMap == null) {
            throw new InvalidParameterException();
        }

        Set<Entry<String, Property>> set = srcMap.entrySet();
        HashMap<String, Object> dstMap = new HashMap<String, Object>();

        for (Entry<String, Property> entry : set) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Property prop = entry.getValue();
            if (prop == null) {
                continue;
            }
            dstMap.put(key, prop.getValue());
        }

        return serialize(dstMap);
    }

    /**
     * Returns null unless the decoded object is a HashMap, so the ConcurrentHashMap parts of
     * serializeAll are not accepted here. Keys are cast to String, and empty ones are skipped.
     */
    private static ConcurrentHashMap<String, Property> deserializePropertyMap(String inData)
            throws ClassNotFoundException, IOException {
        Object data = deserialize(inData);
        if (data == null || !(data instanceof HashMap)) {
            return null;
        }

        Set<?> set = ((HashMap<?, ?>)data).entrySet();
        Iterator<?> it = set.iterator();
        ConcurrentHashMap<String, Property> dstMap = new ConcurrentHashMap<String, Property>();
        while (it.hasNext()) {
            Entry<?, ?> entry = (Entry<?, ?>)it.next();
            if (entry == null) {
                continue;
            }
            String key = (String)entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // Loaded values are unmodified, so merging this instance into another never overwrites
            // keys the target already has.
            dstMap.put(key, Property.create(entry.getValue(), false));
        }

        return dstMap;
    }

    /**
     * Null maps count as unequal. With equal sizes, finding every src key in dst means the key
     * sets match; each Property pair is then compared by value.
     */
    private static boolean propertyEquals(Map<String, Property> src, Map<String, Property> dst) {

        if (src == null || dst == null) {
            return false;
        }

        if (src.size() != dst.size()) {
            return false;
        }

        Set<Entry<String, Property>> set = src.entrySet();
        for (Entry<String, Property> entry : set) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            if (!dst.containsKey(key)) {
                return false;
            }
            Property srcProp = entry.getValue();
            Property dstProp = dst.get(key);

            if (srcProp == null || dstProp == null) {
                if (srcProp == null && dstProp == null) {
                    continue;
                }
                return false;
            }

            if (!srcProp.propertyEquals(dstProp)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Base64.DEFAULT may insert line breaks; deserialize decodes with the same flag, which accepts
     * them.
     */
    private static String serialize(Serializable obj) throws IOException {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.close();

            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which passes through
     * uncaught.
     */
    private static Object deserialize(String encoded)
            throws IOException, ClassNotFoundException {

        try {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);

            return ois.readObject();
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * serialVersionUID is fixed so that serializeAll strings still read back while the class shape
     * stays compatible.
     */
    public static final class Property implements Serializable {

        private static final long serialVersionUID = -5338658157615154763L;

        private Object mValue;

        public boolean mModified;

        public Property() {
            set(null, false);
        }

        public Property(Object value, boolean modified) {
            set(value, modified);
        }

        public void setValue(Object value) {
            mValue = value;
        }

        public Object getValue() {

            return mValue;
        }

        public void setModified(boolean modified) {
            mModified = modified;
        }

        public boolean isModified() {
            return mModified;
        }

        public void set(Object value, boolean modified) {
            setValue(value);
            setModified(modified);
        }

        public void modify(Object value) {
            set(value, true);
        }

        /**
         * Both null is equal; one null is not. Only Number, String, Character, Boolean and Void
         * pairs are compared, each with its own equals. So Integer 5 against Long 5 is unequal,
         * and any other type returns false even for the same object.
         */
        public boolean propertyEquals(Property property) {
            if (property == null) {
                return false;
            }
            Object prop = property.getValue();
            if (prop == null || mValue == null) {
                return (prop == null && mValue == null);
            }
            try {
                if ((mValue instanceof Number) && (prop instanceof Number)) {
                    return ((Number)mValue).equals(prop);
                } else if ((mValue instanceof String) && (prop instanceof String)) {
                    return ((String)mValue).equals(prop);
                } else if ((mValue instanceof Character) && (prop instanceof Character)) {
                    return ((Character)mValue).equals(prop);
                } else if ((mValue instanceof Boolean) && (prop instanceof Boolean)) {
                    return ((Boolean)mValue).equals(prop);
                } else if ((mValue instanceof Void) && (prop instanceof Void)) {
                    return true;
                }
            } catch (ClassCastException e) {
                return false;
            }
            return false;
        }

        @SuppressWarnings("unused")
        public static Property create(Object value, boolean modified) {
            return (new Property(value, modified));
        }

        @SuppressWarnings("unused")
        public static Property create(Property property) {
            return (new Property(property.getValue(), property.isModified()));
        }
    }

}
