// Stand-in for com.otaliastudios.cameraview.CameraListener (otaliastudios/CameraView 1.x API): only the members this app calls.
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    /** Called on the main thread with the JPEG of a picture taken by CameraView.capturePicture(). */
    public void onPictureTaken(byte[] jpeg) {
    }
}
