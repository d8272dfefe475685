/*
 * Unit tests of ReplicationJobsOrchestrator on in-memory ReplicationJobs, without a node. Most
 * scenarios run the same steps: build the current jobs, ask for stop actions and apply them to
 * current, then ask for start actions and apply those. The orchestrator is built on the same
 * current object that the updates change, which is why areJobsEquallyDistributed turns true after
 * them and why start actions are asked for only after the stops are applied. Results are checked
 * as sorted job counts per server, so it does not matter which server got which count.
 */
package de.solnotor.bpc.opensearch.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * How the orchestrator spreads the replication jobs over the servers.
 */
class ReplicationJobsOrchestratorTest {

    private static final Set<String> A_B_C = Set.of("A", "B", "C");

    @Test
    void aJoiningServerTakesJobsFromServersAtTheMaximum() {
        // Four running jobs, two on A and two on B, while C has none: counts 2, 2, 0 are not
        // equal.
        ReplicationJobs current = jobs(running("j1", "A"), running("j2", "A"), running("j3", "B"), running("j4", "B"));
        ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(current);
        assertFalse(orchestrator.areJobsEquallyDistributed(A_B_C));

        ReplicationJobActions stopActions = orchestrator.getReplicationJobStopActions(A_B_C);
        current.updateWithStopActions(stopActions, null);
        ReplicationJobActions startActions = orchestrator.getReplicationJobStartActions(A_B_C);
        current.updateWithStartActions(startActions, null);

        // Four jobs over three servers allow counts of 1 or 2, so one job is stopped on A or B and
        // started on C, giving 1, 1, 2.
        assertEquals(1, stopActions.size());
        assertEquals("C", startActions.getByReplicationJobId(stopActions.iterator().next().getReplicationJobId()).getServerUUID());
        assertTrue(orchestrator.areJobsEquallyDistributed(A_B_C));
        assertEquals(List.of(1, 1, 2), sortedCounts(current, A_B_C));
    }

    @Test
    void anOverloadedServerIsBroughtDownToAnEvenSpread() {
        // Seven jobs with A at 4, B at 3 and C at 0; seven over three servers gives at most 3 and
        // at least 2.
        ReplicationJobs current = jobs(running("j1", "A"), running("j2", "A"), running("j3", "A"), running("j4", "A"),
                running("j5", "B"), running("j6", "B"), running("j7", "B"));

        redistribute(current, A_B_C);

        // Only the sorted counts 2, 2, 3 are checked, not which job moved where.
        assertEquals(List.of(2, 2, 3), sortedCounts(current, A_B_C));
    }

    @Test
    void theJobsOfAServerThatLeftStartOnTheOthers() {
        ReplicationJobs current = jobs(running("j1", "A"), running("j2", "B"), running("j3", "C"));
        ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(current);
        Set<String> aAndB = Set.of("A", "B");

        // C is not in the connected set, so its job j3 is marked STOPPED before any
        // redistribution.
        orchestrator.updateStateOfReplicationJobsOfNoLongerConnectedServers(aAndB);
        assertEquals(ReplicationJob.State.STOPPED, current.getById("j3").getState());
        redistribute(current, aAndB);

        // Three jobs over A and B end as 1 and 2, with j3 running again on one of them.
        assertEquals(List.of(1, 2), sortedCounts(current, aAndB));
        assertTrue(current.getById("j3").isRunningOnSomeServer());
    }

    @Test
    void latestJobsStartNewOnesAndStopDisabledRemovedAndChangedOnes() {
        ReplicationJobs current = jobs(running("keep", "A"), running("disable", "A"), running("remove", "B"), running("change", "B"));
        // Against current: keep is unchanged, disable turns off, remove is absent, change gets 2
        // instead of 1 as third argument, and new is new.
        ReplicationJobs latest = jobs(new ReplicationJob("keep", true, 1), new ReplicationJob("disable", false, 1),
                new ReplicationJob("change", true, 2), new ReplicationJob("new", true, 1));
        ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(current);
        Set<String> aAndB = Set.of("A", "B");

        // Stop and start actions come from the latest list, and each update gets latest too, so
        // removed jobs can leave current.
        ReplicationJobActions stopActions = orchestrator.getReplicationJobStopActions(latest, aAndB);
        current.updateWithStopActions(stopActions, latest);
        ReplicationJobActions startActions = orchestrator.getReplicationJobStartActions(latest, aAndB);
        current.updateWithStartActions(startActions, latest);

        // A changed job is stopped as well as a disabled or removed one, each on the server it ran
        // on.
        assertEquals(Map.of("disable", "A", "remove", "B", "change", "B"), byJob(stopActions));
        assertEquals(Set.of("change", "new"), byJob(startActions).keySet());
        // After the stops A keeps keep and B has nothing; starting change and new puts three jobs
        // on two servers, so 1 and 2.
        assertEquals(List.of(1, 2), sortedCounts(current, aAndB));
        assertFalse(current.getById("disable").isRunningOnSomeServer());
        // The removed job is no longer in current after the update with latest.
        assertEquals(null, current.getById("remove"));
    }

    @Test
    void startActionsFollowTheLatestJobsWhenTheCurrentOnesAreNotUpdatedYet() {
        // These jobs have no server and no running state, standing for a current list that the
        // latest list has not been applied to yet.
        ReplicationJobs current = jobs(new ReplicationJob("disable", true, 1), new ReplicationJob("changeAndDisable", true, 1),
                new ReplicationJob("delete", true, 1), new ReplicationJob("reEnableAndChange", false, 1));
        ReplicationJobs latest = jobs(new ReplicationJob("disable", false, 1), new ReplicationJob("changeAndDisable", false, 2),
                new ReplicationJob("reEnableAndChange", true, 2), new ReplicationJob("new", true, 1));

        // Starts are chosen from latest: disable and changeAndDisable are now off and delete is
        // absent, leaving reEnableAndChange and new.
        Map<String, String> started = byJob(new ReplicationJobsOrchestrator(current).getReplicationJobStartActions(latest, Set.of("A", "B")));

        assertEquals(Set.of("reEnableAndChange", "new"), started.keySet());
        // With two servers and two starts, the jobs must go to different servers, so a job counted
        // for a server is not counted a second time.
        assertNotEquals(started.get("reEnableAndChange"), started.get("new"), "each job is counted once on its server");
    }

    @Test
    void withoutServersEveryRunningJobIsStopped() {
        ReplicationJobs current = jobs(running("j1", "A"), running("j2", "B"));

        // With no connected servers, each running job gets a stop action on its own server and no
        // job is started.
        ReplicationJobActions stopActions = new ReplicationJobsOrchestrator(current).getReplicationJobStopActions(Set.of());

        assertEquals(Map.of("j1", "A", "j2", "B"), byJob(stopActions));
        assertTrue(new ReplicationJobsOrchestrator(current).getReplicationJobStartActions(Set.of()).isEmpty());
    }

    /**
     * Applies stops, then starts, and checks the result is evenly spread.
     */
    private static void redistribute(ReplicationJobs current, Set<String> servers) {
        ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(current);
        current.updateWithStopActions(orchestrator.getReplicationJobStopActions(servers), null);
        current.updateWithStartActions(orchestrator.getReplicationJobStartActions(servers), null);
        assertTrue(orchestrator.areJobsEquallyDistributed(servers));
    }

    private static ReplicationJob running(String id, String serverUUID) {
        // An enabled job with 1 as third argument, running on the given server.
        return new ReplicationJob(id, true, 1, serverUUID, ReplicationJob.State.RUNNING);
    }

    private static ReplicationJobs jobs(ReplicationJob... jobs) {
        ReplicationJobs result = new ReplicationJobs();
        for (ReplicationJob job : jobs) {
            result.add(job);
        }
        return result;
    }

    private static Map<String, String> byJob(ReplicationJobActions actions) {
        // Keyed by job id in a TreeMap, so a second action for the same job would overwrite the
        // first server.
        Map<String, String> result = new TreeMap<>();
        for (ReplicationJobAction action : actions) {
            result.put(action.getReplicationJobId(), action.getServerUUID());
        }
        return result;
    }

    private static Map<String, Integer> jobsPerServer(ReplicationJobs jobs, Set<String> servers) {
        Map<String, Integer> result = new TreeMap<>();
        for (String server : servers) {
            // A server with no jobs is counted as 0, so an empty server still shows in the counts.
            result.put(server, jobs.getReplicationJobsByServerUUID(server).size());
        }
        return result;
    }

    private static List<Integer> sortedCounts(ReplicationJobs jobs, Set<String> servers) {
        List<Integer> counts = new ArrayList<>(jobsPerServer(jobs, servers).values());
        // Ascending order, so the result does not depend on which server holds which count.
        counts.sort(Integer::compare);
        return counts;
    }
}
