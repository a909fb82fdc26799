// Stand-in for the uni-app runtime (no registry serves it): the page's callback, which the host hands in.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
