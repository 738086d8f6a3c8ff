/*
 * Callback that receives the list of image entries once loading finishes.
 */
package com.zenlavik.util;

import com.zenlavik.ctrl.JsonProtocol;

import java.util.List;

public interface LoadStateInterface {
    void onLoadComplete(List<JsonProtocol.ImageRef> updateData);
}
