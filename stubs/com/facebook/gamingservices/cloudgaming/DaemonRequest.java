/*
 * Stand-in for the Facebook SDK's cloud-gaming DaemonRequest: only its Callback, through which the
 * cloud-gaming daemon answers a request.
 */
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public class DaemonRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
