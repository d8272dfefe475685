/*
 * Drives replication jobs on one node over REST while test servers are connected over websocket,
 * and checks the messages those servers receive. Posting the job list to /_bpc/replicationjobs
 * makes the node send StartJob and StopJob messages under the "ReplicationMessage:::" prefix;
 * jobAction picks out the next one for a given action and server. The first test follows one job
 * list through distribution, stats, disabling one job and a server leaving, in that order, since
 * each step relies on the state the previous one left. The other tests map each job command
 * endpoint to its message prefix and check that repeated restart commands answer quickly and all
 * arrive.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1;
import static de.solnotor.bpc.opensearch.plugin.Cluster.NODE_1_WEBSOCKET;
import static de.solnotor.bpc.opensearch.plugin.Cluster.await;
import static de.solnotor.bpc.opensearch.plugin.Cluster.awaitMessage;
import static de.solnotor.bpc.opensearch.plugin.Cluster.bodyIfOk;
import static de.solnotor.bpc.opensearch.plugin.Cluster.call;
import static de.solnotor.bpc.opensearch.plugin.Cluster.serverUUIDs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.stubs.BpcServerStandIn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Replication jobs spread over the servers, the job commands, and the servers' runtime stats.
 */
class ReplicationJobsIT {

    /**
     * Prefix of job action messages; jobAction strips it before parsing the JSON body.
     */
    private static final String JOB_ACTION = "ReplicationMessage:::";

    @BeforeAll
    static void startNode() throws Exception {
        Cluster.start(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void jobsAreSpreadStoppedAndMovedWhenAServerLeaves() throws Exception {
        try (BpcServerStandIn a = Cluster.server("jobs-a", NODE_1_WEBSOCKET, false);
             BpcServerStandIn b = Cluster.server("jobs-b", NODE_1_WEBSOCKET, false)) {
            // Waits until the node lists both servers, so the posted jobs are spread over two
            // servers and the two-and-two split below can hold.
            await("both servers", 10, () -> serverUUIDs(NODE_1).containsAll(List.of("jobs-a", "jobs-b")));

            assertEquals(200, call("POST", NODE_1, "/_bpc/replicationjobs", jobs(true)).status);
            Map<String, Set<String>> started = new HashMap<>(Map.of("jobs-a", new TreeSet<>(), "jobs-b", new TreeSet<>()));
            for (int i = 0; i < 4; i++) {
                // Reads four StartJob messages, alternating a for i = 0 and 2 and b for i = 1 and
                // 3, so two are awaited on each server; jobAction already requires the message's
                // serverUUID to be that server.
                Map<String, Object> action = jobAction(i % 2 == 0 ? a : b, "StartJob");
                started.get((String) action.get("serverUUID")).add((String) action.get("jobId"));
            }
            // The sets are TreeSets, so a job started twice on the same server collapses into one
            // entry and makes these size checks fail.
            assertEquals(2, started.get("jobs-a").size());
            assertEquals(2, started.get("jobs-b").size());
            // The master posts the start actions before it updates the job states.
            await("the jobs equally distributed", 10, () -> String.valueOf(bodyIfOk(NODE_1, "/_bpc/replicationjobs/details")).contains("\"equallyDistributed\":true"));

            // The stats come from each server's own endpoint.
            for (Map<String, Object> entry : (List<Map<String, Object>>) Cluster.getJson(NODE_1, "/_bpc/replicationjobs/stats").get("entries")) {
                // Collects the job ids each server reports in the stats and compares them with the
                // ids that server got StartJob messages for; sets make the order irrelevant.
                Set<String> reported = new TreeSet<>();
                for (Map<String, Object> job : (List<Map<String, Object>>) entry.get("replicationJobs")) {
                    reported.add((String) job.get("id"));
                }
                assertEquals(started.get((String) entry.get("serverUUID")), reported);
            }

            // Disabling j1 stops it where it runs.
            BpcServerStandIn holderOfJ1 = started.get("jobs-a").contains("j1") ? a : b;
            // Posts the same four jobs with only j1 disabled, so exactly one StopJob is expected,
            // sent to whichever server started j1.
            assertEquals(200, call("POST", NODE_1, "/_bpc/replicationjobs", jobs(false)).status);
            // Uses the default wait of 20 seconds.
            Map<String, Object> stop = jobAction(holderOfJ1, "StopJob");
            assertEquals("j1", stop.get("jobId"));

            // When b leaves, its enabled jobs start on a.
            Cluster.disconnect(b);
            // For every job b had except j1, which is already stopped, one StartJob must arrive on
            // a; each wait is 40 seconds, twice the default.
            Set<String> movedToA = new TreeSet<>();
            for (String job : started.get("jobs-b")) {
                if (!job.equals("j1")) {
                    movedToA.add((String) jobAction(a, "StartJob", 40).get("jobId"));
                }
            }
            // Removes j1 from b's set before comparing; if j1 ran on a, this does nothing.
            started.get("jobs-b").remove("j1");
            assertEquals(started.get("jobs-b"), movedToA);
            Cluster.disconnect(a);
        }
    }

    @Test
    void jobCommandsReachTheServers() throws Exception {
        try (BpcServerStandIn a = Cluster.server("commands-a", NODE_1_WEBSOCKET, false)) {
            // The single-job body names j7 and is used for endpoints under /job/; the other body
            // has no job id and is used for commands on all jobs.
            String job = "{\"replicationJobId\":\"j7\",\"initiatedOnServerUUID\":\"commands-a\",\"initiatedByUser\":\"tester\"}";
            String all = "{\"initiatedOnServerUUID\":\"commands-a\",\"initiatedByUser\":\"tester\"}";
            // Map.of gives no fixed iteration order, but each command waits for its own prefix, so
            // the order in which they run does not matter.
            Map<String, String> commands = Map.of(
                    "/_bpc/replicationjobs/job/forced_start", "ForcedStartOfReplicationJobMessage:::",
                    "/_bpc/replicationjobs/job/restart", "RestartOfReplicationJobMessage:::",
                    "/_bpc/replicationjobs/job/refresh_lookupjoins", "RefreshLookupJoinsOfReplicationJobMessage:::",
                    "/_bpc/replicationjobs/refresh_lookupjoins", "RefreshLookupJoinsOfAllReplicationJobsMessage:::",
                    "/_bpc/replicationjobs/clear_lookupjoin_caches", "ClearLookupJoinCachesOfReplicationJobsMessage:::");
            for (Map.Entry<String, String> command : commands.entrySet()) {
                String body = command.getKey().contains("/job/") ? job : all;
                assertEquals(200, call("POST", NODE_1, command.getKey(), body).status, command.getKey());
                String message = awaitMessage(a, m -> m.startsWith(command.getValue()), 10);
                // The user named in the request body must be carried into the message sent to the
                // server.
                assertTrue(message.contains("\"initiatedByUser\":\"tester\""), message);
                // The same endpoint without a body must be rejected with 400.
                assertEquals(400, call("POST", NODE_1, command.getKey(), null).status, command.getKey());
            }
        }
    }

    @Test
    void repeatedCommandsAnswerPromptlyAndAllReachTheServer() throws Exception {
        try (BpcServerStandIn a = Cluster.server("prompt-a", NODE_1_WEBSOCKET, false)) {
            String restart = "{\"replicationJobId\":\"j1\",\"initiatedOnServerUUID\":\"prompt-a\"}";
            // Twelve rounds of a restart command followed by GET /_bpc/servers, each round under
            // 5000 ms measured by wall clock.
            for (int i = 0; i < 12; i++) {
                long start = System.currentTimeMillis();
                assertEquals(200, call("POST", NODE_1, "/_bpc/replicationjobs/job/restart", restart).status);
                assertEquals(200, call("GET", NODE_1, "/_bpc/servers", null).status);
                long took = System.currentTimeMillis() - start;
                assertTrue(took < 5000, "restart and servers took " + took + " ms");
            }
            // Only after all rounds are the twelve restart messages awaited, one by one, so a
            // dropped command leaves the last wait without a match.
            for (int i = 0; i < 12; i++) {
                awaitMessage(a, m -> m.startsWith("RestartOfReplicationJobMessage:::"), 10);
            }
        }
    }

    /** Jobs j1 to j4, with j1 enabled or not. */
    private static String jobs(boolean j1Enabled) {
        // Four jobs with distinct settingsHash values; only j1's enabled flag changes between the
        // two bodies.
        return "{\"entries\":[{\"id\":\"j1\",\"enabled\":" + j1Enabled + ",\"settingsHash\":1},"
                + "{\"id\":\"j2\",\"enabled\":true,\"settingsHash\":2},{\"id\":\"j3\",\"enabled\":true,\"settingsHash\":3},"
                + "{\"id\":\"j4\",\"enabled\":true,\"settingsHash\":4}]}";
    }

    private static Map<String, Object> jobAction(BpcServerStandIn server, String action) throws Exception {
        // Default wait of 20 seconds.
        return jobAction(server, action, 20);
    }

    /** The next StartJob or StopJob message addressed to the server. */
    private static Map<String, Object> jobAction(BpcServerStandIn server, String action, int seconds) throws Exception {
        // Matches only messages with the prefix, the quoted action name and this server's UUID;
        // for StartJob on jobs-a it needs "\"StartJob\"" and "\"serverUUID\":\"jobs-a\"" in the
        // text, so actions for other servers are passed over.
        String message = awaitMessage(server, m -> m.startsWith(JOB_ACTION) && m.contains("\"" + action + "\"")
                && m.contains("\"serverUUID\":\"" + server.getServerUUID() + "\""), seconds);
        // Parses the JSON after the prefix into a map.
        return JsonUtil.asMap(message.substring(JOB_ACTION.length()));
    }
}
