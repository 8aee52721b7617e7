package com.dralavia.beautyselfiecamera.camera.model;

/**
 * A photo taken with the app's camera: its id and JPEG bytes.
 */
public class PhotoRecord {
    private long id;
    private byte[] data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
