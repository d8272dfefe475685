package de.solnotor.bpc.opensearch.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

/**
 * Plans stop and start actions that move the current replication jobs toward an even spread over
 * the given servers. Only updateStateOfReplicationJobsOfNoLongerConnectedServers changes job
 * state; the other methods just return action lists.
 */
public class ReplicationJobsOrchestrator {
    private static final Logger LOG = Loggers.getLogger(ReplicationJobsOrchestrator.class, "os-bpc-plugin");

    private final ReplicationJobs currentReplicationJobs;

    public ReplicationJobsOrchestrator(ReplicationJobs currentReplicationJobs) {
        this.currentReplicationJobs = currentReplicationJobs;
    }

    /**
     * Marks the replication jobs of the servers which are no longer connected as stopped.
     */
    public void updateStateOfReplicationJobsOfNoLongerConnectedServers(Set<String> connectedServerUUIDs) {
        LOG.debug("updateStateOfReplicationJobsOfNoLongerConnectedServers connectedServerUUIDs=" + connectedServerUUIDs);
        // Removed servers are taken from the servers the jobs run on, so a server with no jobs
        // never shows up here. All jobs of any such server missing from the connected set are
        // marked stopped.
        Set<String> removedServerUUIDs = currentReplicationJobs.evaluateRemovedServerUUIDs(connectedServerUUIDs);
        currentReplicationJobs.setThoseAsStoppedUsingServerUUIDs(removedServerUUIDs);
    }

    /**
     * Validate the current distribution, if the (re-)balancing is finished
     */
    public boolean areJobsEquallyDistributed(Set<String> serverUUIDs) {
        LOG.debug("areJobsEquallyDistributed serverUUIDs=" + serverUUIDs);

        // (re-)balancing not finished, if any enabled replication job is stopped
        for (ReplicationJob job : currentReplicationJobs.getReplicationJobsByState(ReplicationJob.State.STOPPED)) {
            if (job.isEnabled()) {
                return false;
            }
        }

        // (re-)balancing not finished, if some jobs are running on servers which are not given
        if (!serverUUIDs.containsAll(currentReplicationJobs.getUsedServerUUIDs())) {
            return false;
        }

        ReplicationJobsComputator jobsComputator = new ReplicationJobsComputator(currentReplicationJobs, serverUUIDs);
        ReplicationJobsPerServerDistributor jobsDistributor = new ReplicationJobsPerServerDistributor(serverUUIDs, currentReplicationJobs);

        // -1 means no server has been seen yet. With an empty server set, both values stay -1, the
        // gap is 0 and the method returns true.
        int lowestNumberOfJobsOnServer = -1;
        int highestNumberOfJobsOnServer = -1;
        int processedServersWithMaxJobs = 0;

        for (String serverUUID : serverUUIDs) {
            int numberOfJobsOnServer = jobsDistributor.getNumberOfJobsOnServer(serverUUID);

            // apply for min value
            if (lowestNumberOfJobsOnServer == -1 || numberOfJobsOnServer < lowestNumberOfJobsOnServer) {
                lowestNumberOfJobsOnServer = numberOfJobsOnServer;
            }

            // apply for max value
            if (highestNumberOfJobsOnServer == -1 || numberOfJobsOnServer > highestNumberOfJobsOnServer) {
                highestNumberOfJobsOnServer = numberOfJobsOnServer;
            }

            // Each server may hold at most the max. At most getNumberOfServersWhichMustHaveMaxJobs
            // servers may hold exactly the max. The check returns as soon as one server breaks
            // either rule.
            if (numberOfJobsOnServer > jobsComputator.getMaxJobsPerServer()) {
                return false;
            }

            if (numberOfJobsOnServer == jobsComputator.getMaxJobsPerServer()) {
                processedServersWithMaxJobs++;
            }

            // For example, with max 3 and two servers allowed to hold it, a third server with 3
            // jobs raises the count to 3 and fails the check.
            if (processedServersWithMaxJobs > jobsComputator.getNumberOfServersWhichMustHaveMaxJobs()) {
                return false;
            }

        }

        // check if the difference of the mins and maxs values fulfills the condition of 1
        if (highestNumberOfJobsOnServer - lowestNumberOfJobsOnServer > 1) {
            return false;
        }

        return true;

    }

    /**
     * This method looks at the current replication jobs and tries to find actions, which need to be applied to stop
     * replication jobs of removed or maxed-out servers
     */
    public ReplicationJobActions getReplicationJobStopActions(Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStopActions serverUUIDs=" + serverUUIDs);
        ReplicationJobActions actions = new ReplicationJobActions();

        Set<String> currentlyUsedServerUUIDs = currentReplicationJobs.getUsedServerUUIDs();

        // A null or empty server set means no server may keep its jobs, so every job on every used
        // server gets a stop action.
        if (serverUUIDs == null || serverUUIDs.isEmpty()) {
            // Without any given servers, all jobs of the currently used servers must be stopped.
            for (String usedServerUUID : currentlyUsedServerUUIDs) {
                Set<ReplicationJob> replicationJobs = currentReplicationJobs.getReplicationJobsByServerUUID(usedServerUUID);
                for (ReplicationJob replicationJobToStop : replicationJobs) {
                    ReplicationJobAction stopAction = new ReplicationJobStopAction(replicationJobToStop.getId(), usedServerUUID);
                    LOG.info("The replication job with the ID '" + stopAction.getReplicationJobId() + "' belongs to a no longer existing server '" + stopAction.getServerUUID() + "' and must be stopped.");
                    actions.add(stopAction);
                }
            }
        } else {
            //
            //   S T O P    A C T I O N S    F O R    R E M O V E D    S E R V E R S
            //
            //
            // fetch removed server from current replication jobs
            Set<String> removedServerUUIDs = currentReplicationJobs.evaluateRemovedServerUUIDs(serverUUIDs);
            if (!removedServerUUIDs.isEmpty()) {
                for (String removedServerUUID : removedServerUUIDs) {
                    Set<ReplicationJob> replicationJobs = currentReplicationJobs.getReplicationJobsByServerUUID(removedServerUUID);

                    for (ReplicationJob replicationJobToStop : replicationJobs) {
                        ReplicationJobAction stopAction = new ReplicationJobStopAction(replicationJobToStop.getId(), removedServerUUID);
                        LOG.info("The replication job with the ID '" + stopAction.getReplicationJobId() + "' belongs to a stopped server '" + stopAction.getServerUUID() + "' and must be stopped.");
                        actions.add(stopAction);
                    }

                }
            }
            //
            //   S T O P    A C T I O N S    F O R    M A X E D - O U T    S E R V E R S
            //
            //
            // fetch jobs from the servers which are max out
            ReplicationJobsComputator jobsComputator = new ReplicationJobsComputator(currentReplicationJobs, serverUUIDs);
            int processedServersWithMaxJobs = 0;
            for (String serverUUID : serverUUIDs) {
                Set<ReplicationJob> replicationJobs = currentReplicationJobs.getReplicationJobsByServerUUID(serverUUID);

                int maxJobsOnServer = jobsComputator.getMaxJobsPerServer();

                // This works as a quota. The first servers found at or over the limit may keep the
                // full max. Once getNumberOfServersWhichMustHaveMaxJobs of them are counted, later
                // servers are capped at max - 1.
                if (processedServersWithMaxJobs >= jobsComputator.getNumberOfServersWhichMustHaveMaxJobs()) {
                    maxJobsOnServer = jobsComputator.getMaxJobsPerServer() - 1;
                }

                if (replicationJobs.size() > maxJobsOnServer) {
                    // For example, with max 3 and the quota used up, the limit is 2, so a server
                    // holding 5 jobs gets 5 - 2 = 3 stop actions.
                    int numberOfJobsToStop = replicationJobs.size() - maxJobsOnServer;
                    // The set is copied to a list so the first numberOfJobsToStop jobs can be
                    // taken by index. Which jobs those are follows the set's iteration order, so
                    // the code does not choose particular jobs to stop.
                    List<ReplicationJob> jobs = new ArrayList<>(replicationJobs);
                    for (int i = 0; i < numberOfJobsToStop; i++) {
                        ReplicationJob replicationJobToStop = jobs.get(i);
                        ReplicationJobAction stopAction = new ReplicationJobStopAction(replicationJobToStop.getId(), serverUUID);
                        LOG.info("The replication job with the ID '" + stopAction.getReplicationJobId() + "' belongs to a maxed-out server '" + stopAction.getServerUUID() + "' and must be stopped.");
                        actions.add(stopAction);
                    }
                    processedServersWithMaxJobs++;
                } else if (replicationJobs.size() == maxJobsOnServer) {
                    processedServersWithMaxJobs++;
                }

            }
        }

        return actions;
    }


    /**
     * This method looks at the current replication jobs and tries to find actions, which need to be applied relating to plugin cluster distribution
     */
    public ReplicationJobActions getReplicationJobStartActions(Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStartActions serverUUIDs=" + serverUUIDs);

        ReplicationJobActions actions = new ReplicationJobActions();

        if (serverUUIDs == null || serverUUIDs.isEmpty()) {
            // nothing to distribute to
            return actions;
        } else {

            //
            // START ACTIONS FOR STOPPED ENABLED JOBS
            //

            //
            // find replication jobs to start
            //
            List<ReplicationJob> replicationJobsToStart = new ArrayList<>();

            // find the stopped replication jobs independently on which server, by taking the current replication jobs into account
            List<ReplicationJob> stoppedReplicationJobs = currentReplicationJobs.getReplicationJobsByState(ReplicationJob.State.STOPPED);

            for (ReplicationJob stoppedReplicationJob : stoppedReplicationJobs) {
                if (stoppedReplicationJob.isEnabled()) {
                    replicationJobsToStart.add(stoppedReplicationJob);
                }
            }

            if (!replicationJobsToStart.isEmpty()) {

                // The distributor starts from the current per-server counts and adds one on every
                // pick. Consecutive starts therefore spread out instead of all landing on one
                // server. For example, with A=2 and B=0, the picks go to B, then B, then either
                // server.
                ReplicationJobsPerServerDistributor jobsPerServerDistributor = new ReplicationJobsPerServerDistributor(serverUUIDs, currentReplicationJobs);

                for (ReplicationJob replicationJobToStart : replicationJobsToStart) {
                    // serverUUIDs is non-empty here, so the distributor holds at least one server
                    // and always returns a UUID.
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor.getNextServerUuidWithFewestNumberOfJobs();

                    ReplicationJobAction startAction = new ReplicationJobStartAction(replicationJobToStart.getId(), serverUuidWithFewestNumberOfJobs);
                    LOG.info("The replication job with the ID '" + startAction.getReplicationJobId() + "' gets started on server '" + startAction.getServerUUID() + "'.");
                    actions.add(startAction);
                }
            }

        }

        return actions;
    }


    /**
     * This method compares the current with the latest replication jobs and tries to find actions, which need to be applied to stop
     * deleted, disabled or updated replication jobs and jobs of maxed-out servers
     */
    public ReplicationJobActions getReplicationJobStopActions(ReplicationJobs latestReplicationJobs, Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStopActions latestReplicationJobs=" + latestReplicationJobs + ", serverUUIDs=" + serverUUIDs);

        ReplicationJobActions stopActions = new ReplicationJobActions();

        // create sets of current and latest replication job IDs
        Set<String> currentJobIDs = currentReplicationJobs.getReplicationJobIDs();
        Set<String> latestJobIDs = latestReplicationJobs.getReplicationJobIDs();

        //
        //   S T O P    A C T I O N S    F O R    D E L E T E D    R E P L I C A T I O N    J O B S
        //
        // compute removed job IDs
        Set<String> removedJobIDs = new HashSet<>(currentJobIDs);
        removedJobIDs.removeAll(latestJobIDs);

        // create stop actions for each removed job ID
        for (String removedJobID : removedJobIDs) {
            // Each job gets at most one stop action. The disabled and updated phases skip IDs
            // already planned, so a job that is both gets stopped once.
            if (!stopActions.existsForReplicationJobId(removedJobID)) {

                ReplicationJob currentReplicationJob = currentReplicationJobs.getById(removedJobID);
                // Only a job that is running on some server needs a stop action.
                if (currentReplicationJob != null && currentReplicationJob.isRunningOnSomeServer()) {
                    ReplicationJobAction stopAction = new ReplicationJobStopAction(removedJobID, currentReplicationJob.getServerUUID());
                    LOG.info("The replication job with the ID '" + stopAction.getReplicationJobId() + "' does no longer exist and must be stopped on server '" + stopAction.getServerUUID() + "'.");
                    stopActions.add(stopAction);
                }
            }
        }

        //
        //   S T O P    A C T I O N S    F O R    D I S A B L E D    R E P L I C A T I O N    J O B S
        //
        for (String jobID : latestJobIDs) {
            if (!stopActions.existsForReplicationJobId(jobID)) {

                ReplicationJob currentReplicationJob = currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // enabled replica jobs which will be disabled
                if (currentReplicationJob != null && latestReplicationJob != null && currentReplicationJob.isEnabled() && !latestReplicationJob.isEnabled() && currentReplicationJob.isRunningOnSomeServer()) {

                    ReplicationJobAction stopAction = new ReplicationJobStopAction(jobID, currentReplicationJob.getServerUUID());
                    LOG.info("The replication job with the ID '" + stopAction.getReplicationJobId() + "' is now disabled and must be stopped on server '" + stopAction.getServerUUID() + "'.");
                    stopActions.add(stopAction);
                }
            }
        }

        //
        //   S T O P    A C T I O N S    F O R    U P D A T E D    R E P L I C A T I O N    J O B S
        //
        //
        // Iterate over all latest replication jobs and find out those, which are different compared to the current ones.
        for (String jobID : latestJobIDs) {

            // if a replication job IDs was already scheduled for events, don't do this twice and ignore here!
            if (!stopActions.existsForReplicationJobId(jobID)) {

                ReplicationJob currentReplicationJob = currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // Any difference in the settings hash counts as an update. The job is stopped
                // here, and the start-action method plans its restart with the new settings.
                if (currentReplicationJob != null && latestReplicationJob != null && currentReplicationJob.getSettingsHash() != latestReplicationJob.getSettingsHash() && currentReplicationJob.isRunningOnSomeServer()) {
                    // send stop request to actual server
                    ReplicationJobAction stopAction = new ReplicationJobStopAction(jobID, currentReplicationJob.getServerUUID());
                    LOG.info("The replication job with the ID '" + stopAction.getReplicationJobId() + "' has been updated and must be stopped on server '" + stopAction.getServerUUID() + "'.");
                    stopActions.add(stopAction);
                }

            }
        }


        //
        //   S T O P    A C T I O N S    F O R    M A X E D - O U T    S E R V E R S
        //
        if (stopActions.size() > 0) {

            //
            // Simulate a jobs state with applied stop actions, if we already have some stop actions, and compute stops for max-out servers on top
            //
            // create tmp. replication jobs
            ReplicationJobs tmpReplicationJobs = new ReplicationJobs();
            for (ReplicationJob job : currentReplicationJobs) {
                tmpReplicationJobs.add(new ReplicationJob(job));
            }
            tmpReplicationJobs.updateWithStopActions(stopActions, latestReplicationJobs);

            // fetch jobs from the servers which are max out
            ReplicationJobsComputator jobsComputator = new ReplicationJobsComputator(tmpReplicationJobs, serverUUIDs);
            int processedServersWithMaxJobs = 0;
            for (String serverUUID : serverUUIDs) {
                Set<ReplicationJob> replicationJobsByServerUUID = tmpReplicationJobs.getReplicationJobsByServerUUID(serverUUID);

                int maxJobsOnServer = jobsComputator.getMaxJobsPerServer();
                if (processedServersWithMaxJobs >= jobsComputator.getNumberOfServersWhichMustHaveMaxJobs()) {
                    maxJobsOnServer = jobsComputator.getMaxJobsPerServer() - 1;
                }

                // A server holding exactly max also uses up one of the full-max slots. After that
                // many servers have reached the limit, the rest are capped at max - 1.
                if (replicationJobsByServerUUID.size() > maxJobsOnServer) {
                    processedServersWithMaxJobs++;
                    // remove jobs
                    int numberOfJobsToStop = replicationJobsByServerUUID.size() - maxJobsOnServer;
                    List<ReplicationJob> jobs = new ArrayList<>(replicationJobsByServerUUID);
                    for (int i = 0; i < numberOfJobsToStop; i++) {
                        ReplicationJob replicationJobToStop = jobs.get(i);
                        ReplicationJobAction stopAction = new ReplicationJobStopAction(replicationJobToStop.getId(), serverUUID);
                        LOG.info("The replication job with the ID '" + stopAction.getReplicationJobId() + "' runs on a maxed-out server '" + stopAction.getServerUUID() + "' and must be stopped.");
                        stopActions.add(stopAction);
                    }
                } else if (replicationJobsByServerUUID.size() == maxJobsOnServer) {
                    processedServersWithMaxJobs++;
                }
            }
        }


        return stopActions;
    }

    /**
     * This method compares the current with the latest replication jobs and tries to find actions, which need to be applied to start
     * re-enabled, updated, new and stopped replication jobs.
     * <p>
     * Each job to start is assigned to the server with the least number of assigned jobs, so that many new jobs
     * are spread evenly across all servers (if possible).
     */
    public ReplicationJobActions getReplicationJobStartActions(ReplicationJobs latestReplicationJobs, Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStartActions latestReplicationJobs=" + latestReplicationJobs + ", serverUUIDs=" + serverUUIDs);
        ReplicationJobActions actions = new ReplicationJobActions();

        if (serverUUIDs == null || serverUUIDs.isEmpty()) {
            // nothing to distribute to
            return actions;
        } else {

            // create sets of current and latest replication job IDs
            Set<String> currentJobIDs = currentReplicationJobs.getReplicationJobIDs();
            Set<String> latestJobIDs = latestReplicationJobs.getReplicationJobIDs();

            //
            //   S T A R T    A C T I O N S    F O R    R E - E N A B L E D    A N D    U P D A T E D    J O B S
            //
            ReplicationJobsPerServerDistributor jobsPerServerDistributor = new ReplicationJobsPerServerDistributor(serverUUIDs, currentReplicationJobs);

            // re-enabled and updated ones
            for (String jobID : latestJobIDs) {

                ReplicationJob currentReplicationJob = currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // A re-enabled job is placed on the currently least-loaded server, not on the
                // server it had before.
                if (currentReplicationJob != null && latestReplicationJob != null && !currentReplicationJob.isEnabled() && latestReplicationJob.isEnabled()) {
                    // re-assign job to a server
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor.getNextServerUuidWithFewestNumberOfJobs();

                    ReplicationJobAction startAction = new ReplicationJobStartAction(jobID, serverUuidWithFewestNumberOfJobs);
                    LOG.info("The replication job with the ID '" + startAction.getReplicationJobId() + "' is now enabled and must be started on server '" + startAction.getServerUUID() + "'.");
                    actions.add(startAction);
                }

            }

            for (String jobID : latestJobIDs) {

                ReplicationJob currentReplicationJob = currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // Updated jobs are placed again on the least-loaded server, unless they are
                // disabled now or already placed as re-enabled. The matching stop comes from the
                // stop-action method.
                if (currentReplicationJob != null && latestReplicationJob != null && currentReplicationJob.getSettingsHash() != latestReplicationJob.getSettingsHash()
                        && latestReplicationJob.isEnabled() && !actions.existsForReplicationJobId(jobID)) {
                    // re-assign job to a server
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor.getNextServerUuidWithFewestNumberOfJobs();

                    ReplicationJobAction startAction = new ReplicationJobStartAction(jobID, serverUuidWithFewestNumberOfJobs);
                    LOG.info("The replication job with the ID '" + startAction.getReplicationJobId() + "' has been updated and must be started on server '" + startAction.getServerUUID() + "'.");
                    actions.add(startAction);
                }

            }


            //
            //   S T A R T    A C T I O N S    F O R    N E W L Y    C R E A T E D    J O B S
            //
            // new job IDs
            Set<String> newJobIDs = new HashSet<>(latestJobIDs);
            newJobIDs.removeAll(currentJobIDs);

            // create start actions for each new job ID
            for (String jobID : newJobIDs) {
                ReplicationJob replicationJob = latestReplicationJobs.getById(jobID);

                if (replicationJob.isEnabled()) {
                    // assign job to a server and only if it is enabled
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor.getNextServerUuidWithFewestNumberOfJobs();

                    ReplicationJobAction startAction = new ReplicationJobStartAction(jobID, serverUuidWithFewestNumberOfJobs);
                    LOG.info("The replication job with the ID '" + startAction.getReplicationJobId() + "' is new (+ enabled) and must be started on server '" + startAction.getServerUUID() + "'.");
                    actions.add(startAction);

                }

            }


            //
            //   S T A R T    A C T I O N S    F O R    S T O P P E D    J O B S
            //
            for (String jobID : currentJobIDs) {
                ReplicationJob replicationJob = currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // Re-enabled and updated jobs are placed above already, and a job that is deleted
                // in the latest jobs is not started. The enabled flag is taken from the latest jobs.
                if (actions.existsForReplicationJobId(jobID) || latestReplicationJob == null) {
                    continue;
                }
                if (latestReplicationJob.isEnabled()) {
                    // assign job to a server and only if it is enabled
                    if (replicationJob.getState() == ReplicationJob.State.STOPPED) {
                        String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor.getNextServerUuidWithFewestNumberOfJobs();
                        ReplicationJobAction startAction = new ReplicationJobStartAction(jobID, serverUuidWithFewestNumberOfJobs);
                        LOG.info("The replication job with the ID '" + startAction.getReplicationJobId() + "' is stopped (+ enabled) and must be started on server '" + startAction.getServerUUID() + "'.");
                        actions.add(startAction);
                    } else {
                        LOG.info("The replication job with the ID '" + replicationJob.getId() + "' is enabled and already running on server '" + replicationJob.getServerUUID() + "'.");
                    }
                } else {
                    LOG.info("The replication job with the ID '" + replicationJob.getId() + "' is disabled and must not be started on any server.");
                }

            }

        }
        return actions;
    }

}
