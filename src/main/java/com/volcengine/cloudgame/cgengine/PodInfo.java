/*
 * Holds the pod and provider ids that identify where the engine runs; toString prints both for
 * logs.
 */
package com.volcengine.cloudgame.cgengine;

public class PodInfo {
    public String podId;
    public String providerId;

    public PodInfo(String podId, String providerId) {
        this.podId = podId;
        this.providerId = providerId;
    }

    @Override
    public String toString() {
        return "PodInfo{podId=" + podId + ", providerId=" + providerId + "}";
    }
}
