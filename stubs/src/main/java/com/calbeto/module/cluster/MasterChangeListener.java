// Stand-in for the outside cluster module, which can't be had here.
package com.calbeto.module.cluster;

/**
 * Hears when this node becomes the master of its group, or stops being it.
 */
public interface MasterChangeListener {
    void masterChanged(boolean isMaster);
}
