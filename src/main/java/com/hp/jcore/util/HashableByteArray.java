package com.hp.jcore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A hashable wrapper for a byte array.
 * Generate your own byte array, then pass it into this.
 */

public class HashableByteArray
    implements Serializable
{
    /**
     * The caller's array is kept, not copied. Changing it later alters equals but not the cached
     * hash code.
     */
    private byte[] m_bytes;
    private int m_hashCode;

    /**
     *  Constructor HashableByteArray
     *
     */
    public HashableByteArray(byte[] bytes)
    {
        // Null is rejected up front so hashCode and equals never see a null array.
        if (bytes == null) throw new NullPointerException();

        m_bytes = bytes;

        // Set the hashcode
        int hc = 0;

        for (int i = 0; i < m_bytes.length; i++)
        {
            // The hash is the sum of the signed bytes: {1, -1, 5} gives 5. Any permutation of the
            // same bytes gives the same hash.
            hc += (int)m_bytes[i];
        }

        m_hashCode = hc;
    }

    public int hashCode()
    {
        return (m_hashCode);
    }

    public boolean equals(Object o)
    {
        if (o instanceof HashableByteArray == false)
            return (false);

        // Check the hash codes
        if (m_hashCode != o.hashCode())
            return (false);

        // Check the length
        if (m_bytes.length !=
        	((HashableByteArray)o).m_bytes.length)
        	return (false);

        // Compare the bytes in the arrays
        byte[] bytes = ((HashableByteArray)o).m_bytes;

        for (int i = 0; i < m_bytes.length; i++)
        {
            if (m_bytes[i] != bytes[i]) return (false);
        }

        // At this point, the objects are equal
        return (true);
    }

    public String toString()
    {
        return ("com.hp.jcore.util.HashableByteArray:hashCode="+m_hashCode);
    }

    /**
     *  Deserializes the wrapped bytes into an object.
     *
     * @return    Object
     */
    public Object toObject()
        throws IOException, ClassNotFoundException, ClassCastException
    {
        return toObject(null);
    }

    /**
     *  Deserializes the wrapped bytes into an object of the classes the filter admits.
     *
     * @param filter   ObjectInputFilter, or null for none
     * @return         Object
     */
    public Object toObject(ObjectInputFilter filter)
        throws IOException, ClassNotFoundException, ClassCastException
    {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;

        // Initialize
        bais = new ByteArrayInputStream(m_bytes);
        // Building the ObjectInputStream reads the stream header, so bytes not produced by Java
        // serialization fail here with an IOException.
        ois = new ObjectInputStream(bais);
        if (filter != null) ois.setObjectInputFilter(filter);

        // Read in the object
        Object o = ois.readObject();

        // Close the input stream
        ois.close();

        // Return the object
        return (o);
    }

    /**
     *  Serializes an object and wraps the resulting bytes.
     *
     * @param o        Object
     * @return         HashableByteArray
     */
    public static HashableByteArray createFromObject(Object o)
        throws IOException
    {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        byte[] bytes = null;

        // Initialize
        baos = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(baos);

        // Write the object
        oos.writeObject(o);
        // Flushing pushes buffered data into baos before toByteArray takes its snapshot.
        oos.flush();

        // Create the bytes
        bytes = baos.toByteArray();
        
        oos.close();

        // Create and return the object
        return (new HashableByteArray(bytes));
    }
}
