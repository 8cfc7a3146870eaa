// Stand-in for the outside cluster module, which can't be had here: the nodes of one group live in one JVM.
package com.calbeto.module.cluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of an in-process group. The first node that joins a group is its master; when the master
 * leaves, the next node in joining order takes over. A message sent by one node is delivered to the
 * receive listeners of every other node of the group.
 */
public class ClusterNode {
    private static final Map<String, List<ClusterNode>> groups = new HashMap<String, List<ClusterNode>>();

    private final String group;
    private final List<ReceiveListener> receiveListeners = new CopyOnWriteArrayList<ReceiveListener>();
    private final List<MasterChangeListener> masterChangeListeners = new CopyOnWriteArrayList<MasterChangeListener>();

    public ClusterNode(String group) {
        this.group = group;
        synchronized (groups) {
            List<ClusterNode> nodes = groups.get(group);
            if (nodes == null) {
                nodes = new ArrayList<ClusterNode>();
                groups.put(group, nodes);
            }
            nodes.add(this);
        }
    }

    public void addReceiveListener(ReceiveListener listener) {
        receiveListeners.add(listener);
    }

    public void addMasterChangeListener(MasterChangeListener listener) {
        masterChangeListeners.add(listener);
    }

    public boolean isMaster() {
        synchronized (groups) {
            List<ClusterNode> nodes = groups.get(group);
            return nodes != null && !nodes.isEmpty() && nodes.get(0) == this;
        }
    }

    public void send(Serializable message) {
        for (ClusterNode node : peers()) {
            if (node != this) {
                for (ReceiveListener listener : node.receiveListeners) {
                    listener.received(message);
                }
            }
        }
    }

    /**
     * Takes this node out of its group; if it was the master, the next node becomes master and its
     * listeners are told.
     */
    public void leave() {
        ClusterNode newMaster = null;
        synchronized (groups) {
            List<ClusterNode> nodes = groups.get(group);
            boolean wasMaster = isMaster();
            nodes.remove(this);
            if (wasMaster && !nodes.isEmpty()) {
                newMaster = nodes.get(0);
            }
        }
        if (newMaster != null) {
            for (MasterChangeListener listener : newMaster.masterChangeListeners) {
                listener.masterChanged(true);
            }
        }
    }

    private List<ClusterNode> peers() {
        synchronized (groups) {
            return new ArrayList<ClusterNode>(groups.get(group));
        }
    }
}
