// Stand-in for the outside cluster module, which can't be had here.
package com.calbeto.module.cluster;

import java.io.Serializable;

/**
 * Hears the messages that the other nodes of the group send.
 */
public interface ReceiveListener {
    void received(Serializable object);
}
