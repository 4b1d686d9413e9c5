/*
 * Converts Parcelable objects, lists and Serializable objects to and from byte arrays through an
 * Android Parcel, in three matching pairs of methods. Each method obtains a pooled Parcel and
 * recycles it in a finally block. Any Throwable is logged, and the method returns null instead of
 * throwing. Bytes must be read back by the unmarshall method matching the marshall method that
 * wrote them, because each pair uses its own write format.
 */
package com.ixlalor.framework.db.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.List;

/**
 * Parcel工具类
 */
public class ParcelUtil {
    private static final String TAG = "ParcelUtil";

    /**
     * Null bytes return null without obtaining a Parcel. readParcelable needs a class loader that
     * can load the written class; with a null loader this class's own loader is used.
     */
    public static Parcelable unmarshallParcelable(byte[] bytes, ClassLoader loader) {
        if (bytes == null) {
            return null;
        }
        Parcelable parcelable = null;
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // After unmarshall the read position must be rewound to the start before anything can
            // be read.
            parcel.setDataPosition(0);
            parcelable = parcel.readParcelable(loader == null ? ParcelUtil.class.getClassLoader() : loader);
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
        }
        return parcelable;
    }

    public static byte[] marshallParcelable(Parcelable parcelable) {
        byte[] data = null;
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            parcel.writeParcelable(parcelable, 0);
            // marshall copies the whole parcel contents, which here is just the one value written.
            data = parcel.marshall();
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
        }
        return data;
    }

    public static List unmarshallList(byte[] bytes, ClassLoader loader) {
        if (bytes == null) {
            return null;
        }
        List list = null;
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            // Reads the format writeList produces, loading elements with the given or fallback
            // class loader.
            list = parcel.readArrayList(loader == null ? ParcelUtil.class.getClassLoader() : loader);
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
        }
        return list;
    }

    public static byte[] marshallList(List list) {
        byte[] data = null;
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            // Each element must be a type the Parcel can write; otherwise the error is logged and
            // null is returned.
            parcel.writeList(list);
            data = parcel.marshall();
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
        }
        return data;
    }

    public static Serializable unmarshallSerializable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Serializable serializable = null;
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            serializable = parcel.readSerializable();
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
        }
        return serializable;
    }

    public static byte[] marshallSerializable(Serializable serializable) {
        byte[] data = null;
        Parcel parcel = null;
        try {
            parcel = Parcel.obtain();
            parcel.setDataPosition(0);
            parcel.writeSerializable(serializable);
            data = parcel.marshall();
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (parcel != null) {
                parcel.recycle();
            }
        }
        return data;
    }

}
