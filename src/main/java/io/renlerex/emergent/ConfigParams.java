/*
 * Holds the settings that Jackson binds from the remote YAML config, as ConfigTest does with an
 * ObjectMapper over a YAMLFactory; there are no setters, so that binding is the only way the
 * fields get values.
 */
package io.renlerex.emergent;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The fields of the remote YAML config.
 */
public class ConfigParams {

    @JsonProperty("apiAddr")
    private String apiAddr;

    /**
     * A Boolean rather than a boolean, so a YAML without this key leaves null here, not false; the
     * same holds for the other two flags.
     */
    @JsonProperty("enableLogging")
    private Boolean enableLogging;

    @JsonProperty("enableNetworkStats")
    private Boolean enableNetworkStats;

    @JsonProperty("enableExceptionReporting")
    private Boolean enableExceptionReporting;

    public String getApiAddr() {
        return apiAddr;
    }

    public Boolean getEnableLogging() {
        return enableLogging;
    }

    public Boolean getEnableNetworkStats() {
        return enableNetworkStats;
    }

    public Boolean getEnableExceptionReporting() {
        return enableExceptionReporting;
    }

    @Override
    public String toString() {
        return String.format("ConfigParams{apiAddr=%s, enableLogging=%s, enableNetworkStats=%s, enableExceptionReporting=%s}",
                apiAddr, enableLogging, enableNetworkStats, enableExceptionReporting);
    }
}
