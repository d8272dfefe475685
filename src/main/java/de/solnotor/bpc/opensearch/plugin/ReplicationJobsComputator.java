package de.solnotor.bpc.opensearch.plugin;

import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

/**
 * Derives how enabled jobs spread over servers: at most ceil(jobs / servers) per server, plus how
 * many servers carry that maximum.
 */
public class ReplicationJobsComputator {

  private static final Logger LOG = Loggers.getLogger(ReplicationJobsComputator.class, "os-bpc-plugin");

  private final int numberOfRunnableJobs;
  private final int maxJobsPerServer;
  private final int numberOfServersWhichMustHaveMaxJobs;


  public ReplicationJobsComputator(ReplicationJobs replicationJobs, Set<String> serverUUIDs) {
    this.numberOfRunnableJobs = computeNumberOfRunnableJobs(replicationJobs);
    this.maxJobsPerServer = computeMaxJobsPerServer(serverUUIDs, numberOfRunnableJobs);
    this.numberOfServersWhichMustHaveMaxJobs = computeNumberOfServersWhichMustHaveMaxJobs(serverUUIDs, numberOfRunnableJobs);
  }


  public int getNumberOfRunnableJobs() {
    return numberOfRunnableJobs;
  }

  public int getMaxJobsPerServer() {
    return maxJobsPerServer;
  }

  public int getNumberOfServersWhichMustHaveMaxJobs() {
    return numberOfServersWhichMustHaveMaxJobs;
  }


  /**
   * Only the replication jobs which are enabled count as runnable.
   *
   * @param replicationJobs the configured jobs
   * @return the number of enabled replication jobs
   */
  private static int computeNumberOfRunnableJobs(ReplicationJobs replicationJobs) {
    int result = 0;

    if (replicationJobs != null) {
      for (ReplicationJob replicationJob : replicationJobs) {
        if (replicationJob.isEnabled()) {
          result++;
        }
      }
    }

    return result;
  }

  /**
   * The maximum number of jobs per server: the runnable jobs divided by the number of servers, rounded up.
   *
   * @param serverUUIDs the IDs of all servers
   * @param numberOfRunnableJobs the number of runnable replication jobs
   * @return the maximum number of jobs per server, or 0 if there are no servers
   */
  private static int computeMaxJobsPerServer(Set<String> serverUUIDs, int numberOfRunnableJobs) {
    if ((serverUUIDs != null) && (!serverUUIDs.isEmpty())) {
      // Float division then ceiling. Example: 7 jobs on 3 servers gives 7 / 3 = 2.33, rounded up
      // to 3.
      return (int) Math.ceil((float) numberOfRunnableJobs / serverUUIDs.size());
    } else {
      // With no servers, both derived values are 0.
      return 0;
    }
  }

  /**
   * If the number of replication jobs can be distributed to all servers equally,
   * the result will be the number of servers.
   * @param serverUUIDs the IDs from all servers
   * @param numberOfRunnableJobs the number of replication jobs for a cluster
   * @return the number of servers who must have the maximum number of jobs
   */
  private static int computeNumberOfServersWhichMustHaveMaxJobs(Set<String> serverUUIDs, int numberOfRunnableJobs) {
    if ((serverUUIDs != null) && (!serverUUIDs.isEmpty())) {
      // Example: 7 % 3 = 1, so one server carries 3 jobs and two carry 2 (1*3 + 2*2 = 7). With 6
      // jobs, 6 % 3 = 0, so all 3 servers carry 2. With 0 jobs, all servers carry the maximum of
      // 0.
      int result = numberOfRunnableJobs % serverUUIDs.size();
      if (result == 0) {
        // Every server has the same amount of replication jobs
        result = serverUUIDs.size();
      }
      return result;
    } else {
      return 0;
    }
  }
}
