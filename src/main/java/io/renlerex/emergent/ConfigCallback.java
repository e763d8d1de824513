package io.renlerex.emergent;

/**
 * Interface to relay information about our remote configuration
 */

public interface ConfigCallback {

    void onNewConfig(Config config);
}
