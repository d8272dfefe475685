/*
 * Tells other components the local node's name and whether the local node is the elected master,
 * reading both from the ClusterService obtained through the provider at call time. The static
 * instance is registered when the component starts, so code outside injection can reach it through
 * getInstance.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.component.AbstractLifecycleComponent;
import org.opensearch.common.inject.Inject;
import org.opensearch.common.inject.Provider;
import org.opensearch.common.logging.Loggers;

public class NodesInfo extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(NodesInfo.class, "os-bpc-plugin");


    private static NodesInfo INSTANCE = null;


    private final Provider<ClusterService> clusterServiceProvider;


    @Inject
    public NodesInfo(Provider<ClusterService> clusterServiceProvider) {
        LOG.debug("NodesInfo clusterServiceProvider=" + clusterServiceProvider);
        this.clusterServiceProvider = clusterServiceProvider;
    }

    public static NodesInfo getInstance() {
        return INSTANCE;
    }

    @Override
    protected void doStart() {
        INSTANCE = this;
    }

    @Override
    protected void doStop() {

    }

    @Override
    protected void doClose() throws IOException {

    }




    /**
     * Throws NullPointerException with a clear message when the cluster service, its local node or
     * the name is not yet available; an NPE raised by the chain itself is swallowed and replaced
     * by this one.
     */
    public String getLocalNodeName() throws NullPointerException {
        String thisNodeName = null;
        try {
            thisNodeName = clusterServiceProvider.get().localNode().getName();
        } catch (NullPointerException ex) {}
        if (thisNodeName == null) {
            throw new NullPointerException("Failed to get the name of the local node.");
        }
        return thisNodeName;
    }

    /**
     * A NullPointerException from getLocalNodeName is not caught here and reaches the caller.
     */
    public boolean isThisNodeTheMasterNode() {
        return isThisNodeTheMasterNode(getLocalNodeName());
    }

    /**
     * Compares node names. Returns false when no master is elected, when the names differ, or on
     * any error, which is logged; a null nodeName fails only when a master exists, and then also
     * yields false.
     */
    public boolean isThisNodeTheMasterNode(String nodeName) {
        try {
            // Read from this node's cluster state, so the check never waits on another node.
            DiscoveryNode masterNode = clusterServiceProvider.get().state().nodes().getMasterNode();
            if (masterNode != null && nodeName.equals(masterNode.getName())) {
                LOG.debug("isThisNodeTheMasterNode nodeName=" + nodeName + " : YES");
                return true;
            }
            LOG.debug("isThisNodeTheMasterNode nodeName=" + nodeName + " : NO");
            return false;
        } catch (Exception ex) {
            LOG.error("Failed to check if the current node is the master node.", ex);
        }
        return false;
    }



}
