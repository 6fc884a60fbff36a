/*
 * Receives the shared OtherConfig once ConfigManager has finished loading.
 */
package com.mellador.common.callback;

import com.mellador.common.bean.OtherConfig;

public interface ConfigCallback {

    void onConfigLoaded(OtherConfig config);
}
