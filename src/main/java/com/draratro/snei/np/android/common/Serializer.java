package com.draratro.snei.np.android.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A serializer class. This class writes the serialized data to and reads the serialized data from a
 * byte array.
 * 
 */
public class Serializer {

    /**
     * Converts the specified object to a byte array.
     * <p>
     * The type of the specified object must implement {@link Serializable}.
     * 
     * @param obj an object to serialize into a byte array; must implement {@code Serializable}
     * @return the serialized byte array
     * @throws IOException object could not be written
     * @see ObjectOutputStream#writeObject(Object)
     */
    public static byte[] serialize(Serializable obj) throws IOException {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The object graph must be fully Serializable, or writeObject throws
        // NotSerializableException.
        new ObjectOutputStream(bo).writeObject(obj);
        return bo.toByteArray();
    }

    /**
     * Converts the specified byte array to an object.
     * 
     * @param data a byte array
     * @return an object
     * @throws IOException object could not be read
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        // A null array throws NullPointerException. ClassNotFoundException is thrown when a
        // serialized class is not on the classpath, and the caller must cast the returned object.
        final ByteArrayInputStream bi = new ByteArrayInputStream(data);
        return new ObjectInputStream(bi).readObject();
    }
}
