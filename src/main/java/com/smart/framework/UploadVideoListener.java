package com.smart.framework;

/**
 * Choice of the upload-video dialog: 0 = link a video, 1 = upload a file.
 */
public interface UploadVideoListener {

    void onClick(int position);
}
