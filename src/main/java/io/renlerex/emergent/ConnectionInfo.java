/*
 * Plain holder for network state (IP address, connection flag, network type and speed) that
 * Session takes from Connectivity and embeds in the JSON it posts.
 */
package io.renlerex.emergent;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holder for network information
 */

public class ConnectionInfo {

    /**
     * Each JSON name equals its field name, so Jackson and Gson emit the same keys; Gson, which
     * Session uses, reads the fields directly.
     */
    @JsonProperty("ipAddress")
    private String ipAddress;

    @JsonProperty("isConnected")
    private boolean isConnected;

    @JsonProperty("networkType")
    private String networkType;

    @JsonProperty("networkSpeed")
    private String networkSpeed;


    public void setNetworkType(String networkType) { this.networkType = networkType; }
    public void setIsConnected(boolean isConnected) { this.isConnected = isConnected; }
    public String getIpAddress() {
        return this.ipAddress;
    }
    public void setIpAddress(String IPAddress) {
        this.ipAddress = IPAddress;
    }
    public boolean getIsConnected() {
        return this.isConnected;
    }
    public String getNetworkType() { return this.networkType; }

    public String getNetworkSpeed() {
        return networkSpeed;
    }

    public void setNetworkSpeed(String networkSpeed) {
        this.networkSpeed = networkSpeed;
    }
}
