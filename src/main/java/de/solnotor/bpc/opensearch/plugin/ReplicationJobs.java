/*
 * Keeps the known replication jobs keyed by id and reconciles them with start and stop actions and
 * with freshly loaded job lists. Jobs come in from DTOs, from an "entries" map, or through add and
 * processReplicationJobs, and go out as JSON or a map in id order. updateWithStopActions and
 * updateWithStartActions first mark the targeted jobs stopped or running, then _update merges the
 * latest list. In that merge, existing jobs take its enabled flag and settings hash, new ones are
 * added as stopped, and missing ones are dropped. Most methods run under one static lock, and the
 * underscore-prefixed helpers expect the caller to already hold it.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.xcontent.XContentBuilder;
import org.opensearch.common.xcontent.XContentFactory;

public class ReplicationJobs implements Iterable<ReplicationJob>, OpenSearchPluginDTO {

  private static final Logger LOG = Loggers.getLogger(ReplicationJobs.class, "os-bpc-plugin");

  /**
   * A TreeMap keeps keys sorted, so iteration, the JSON entries and toString list jobs in id
   * order. Putting a job with an existing id replaces the old one.
   */
  private final Map<String, ReplicationJob> replicationJobs;


  /**
   * Guards every access to the replication jobs, so they can be modified and read by several threads.
   */
  private static final Object REPLICATION_JOBS_LOCK = new Object();


  public ReplicationJobs() {
    this.replicationJobs = new TreeMap<>();
  }

  public ReplicationJobs(ReplicationJobsDTO replicationJobsDTO) {
    this.replicationJobs = new TreeMap<>();

    if (replicationJobsDTO != null) {
      for (ReplicationJobDTO replicationJobDTO : replicationJobsDTO) {
        ReplicationJob job = new ReplicationJob(
          replicationJobDTO.getId(),
          replicationJobDTO.isEnabled(),
          replicationJobDTO.getSettingsHash());

        // A later DTO with the same id overwrites an earlier one.
        this.replicationJobs.put(job.getId(), job);
      }
    }
  }

  public ReplicationJobs(Map<String, Object> replicationJobsMap) {
    this.replicationJobs = new TreeMap<>();

    // A null result from createReplicationJobs (null map, or no list under "entries") leaves this
    // collection empty.
    Set<ReplicationJob> jobs = createReplicationJobs(replicationJobsMap);
    if (jobs != null) {
      for (ReplicationJob job : jobs) {
        this.replicationJobs.put(job.getId(), job);
      }
    }
  }

  public Map<String, Object> asMap() throws IOException {
    // The map is built by serialising to JSON and parsing it back, so it has the same "entries"
    // layout as asJsonString.
    return JsonUtil.asMap(asJsonString());
  }

  @Override
  public String asJsonString() throws IOException {
    LOG.debug("asJsonString");

    // The lock is static, so while the entries are written it also blocks callers working on any
    // other ReplicationJobs instance.
    synchronized (REPLICATION_JOBS_LOCK) {
      XContentBuilder builder = XContentFactory.jsonBuilder();
      builder
        .startObject()
        .startArray("entries");

      for (ReplicationJob replicationJob : replicationJobs.values()) {
        builder.map(replicationJob.asMap());
      }

      builder
        .endArray()
        .endObject();

      return JsonUtil.asJsonString(builder);
    }
  }

  /**
   * The ReplicationJob's are wrapped within a container under the key "entries".
   * @param replicationJobsMap the whole replication jobs map
   * @return a set of ReplicationJob's or null
   */
  @SuppressWarnings("unchecked")
  public Set<ReplicationJob> createReplicationJobs(Map<String, Object> replicationJobsMap) {
    LOG.debug("createReplicationJobs replicationJobsMap=" + replicationJobsMap);

    Set<ReplicationJob> result = null;

    if (replicationJobsMap != null) {
      Object entries = replicationJobsMap.get("entries");
      if (entries instanceof List) {
        // The constructors store the returned jobs by id, so at most one job per id is kept from
        // this set.
        result = new HashSet<>();

        for (Object listEntry : ((List) entries)) {
          // Non-map entries are skipped. A null map, or a non-list value under "entries", yields
          // null rather than an empty set.
          if (listEntry instanceof Map) {
            ReplicationJob replicationJob = new ReplicationJob((Map<String, Object>) listEntry);

            result.add(replicationJob);
          }
        }
      }
    }

    return result;
  }


  public void processReplicationJobs(Set<ReplicationJob> jobs) {
    LOG.debug("processReplicationJobs jobs=" + jobs);

    synchronized (REPLICATION_JOBS_LOCK) {
      // The whole content is replaced, and a null argument leaves the collection empty.
      replicationJobs.clear();
      if (jobs != null) {
        for (ReplicationJob job : jobs) {
          replicationJobs.put(job.getId(), job);
        }
      }
    }
  }

  public boolean isEmpty() {
    synchronized (REPLICATION_JOBS_LOCK) {
      return this.replicationJobs.isEmpty();
    }
  }

  public int size() {
    synchronized (REPLICATION_JOBS_LOCK) {
      return this.replicationJobs.size();
    }
  }

  public void clear() {
    synchronized (REPLICATION_JOBS_LOCK) {
      this.replicationJobs.clear();
    }
  }

  public void add(ReplicationJob replicationJob) {
    synchronized (REPLICATION_JOBS_LOCK) {
      // A null job is ignored. A job with an existing id replaces the stored one.
      if (replicationJob != null) {
        this.replicationJobs.put(replicationJob.getId(), replicationJob);
      }
    }
  }

  public ReplicationJob getById(String replicationJobId) {
    synchronized (REPLICATION_JOBS_LOCK) {
      // Returns null when no job has that id.
      return replicationJobs.get(replicationJobId);
    }
  }

  public Set<String> getReplicationJobIDs() {
    LOG.debug("getReplicationJobIDs");
    synchronized (REPLICATION_JOBS_LOCK) {
      // A copy is returned, so callers can iterate it after the lock is released without seeing
      // later changes.
      return new HashSet<>(replicationJobs.keySet());
    }
  }

  public Set<String> getUsedServerUUIDs() {
    LOG.debug("getUsedServerUUIDs");
    synchronized (REPLICATION_JOBS_LOCK) {
      return _getUsedServerUUIDs();
    }
  }

  /**
   * The caller must hold REPLICATION_JOBS_LOCK. Jobs without a server UUID are left out of the
   * result.
   */
  private Set<String> _getUsedServerUUIDs() {
    LOG.debug("_getUsedServerUUIDs");

    Set<String> result = new HashSet<>();

    for (ReplicationJob replicationJob : replicationJobs.values()) {
      String serverUUID = replicationJob.getServerUUID();

      if (serverUUID != null) {
        result.add(serverUUID);
      }
    }

    return result;
  }

  public Set<ReplicationJob> getReplicationJobsByServerUUIDs(Set<String> serverUUIDs) {
    LOG.debug("getReplicationJobsByServerUUIDs serverUUIDs=" + serverUUIDs);
    synchronized (REPLICATION_JOBS_LOCK) {
      return _getReplicationJobsByServerUUIDs(serverUUIDs);
    }
  }

  private Set<ReplicationJob> _getReplicationJobsByServerUUIDs(Set<String> serverUUIDs) {
    LOG.debug("_getReplicationJobsByServerUUIDs serverUUIDs=" + serverUUIDs);
    Set<ReplicationJob> result = new HashSet<>();

    // A null or empty set matches nothing and gives an empty result.
    if ((serverUUIDs != null) && (!serverUUIDs.isEmpty())) {
      for (ReplicationJob replicationJob : replicationJobs.values()) {
        if (serverUUIDs.contains(replicationJob.getServerUUID())) {
          result.add(replicationJob);
        }
      }
    }

    return result;
  }

  public Set<ReplicationJob> getReplicationJobsByServerUUID(String serverUUID) {
    LOG.debug("getReplicationJobsByServerUUID serverUUID=" + serverUUID);
    synchronized (REPLICATION_JOBS_LOCK) {
      Set<ReplicationJob> result = new HashSet<>();
      // A null or empty serverUUID gives an empty set. Jobs are matched by exact string equality.
      if (!StringUtil.isNullOrEmpty(serverUUID)) {
        for (ReplicationJob replicationJob : replicationJobs.values()) {
          if (serverUUID.equals(replicationJob.getServerUUID())) {
            result.add(replicationJob);
          }
        }
      }

      return result;
    }
  }

  /**
   * Retrieves all ReplicationJob's which are in the passed state.
   * @param state the wanted ReplicationJob state
   * @return all ReplicationJob's which are currently in the passed state
   */
  public List<ReplicationJob> getReplicationJobsByState(ReplicationJob.State state) {
    LOG.debug("getReplicationJobsByState state=" + state);
    synchronized (REPLICATION_JOBS_LOCK) {
      List<ReplicationJob> result = new ArrayList<>();

      for (ReplicationJob replicationJob : replicationJobs.values()) {
        if (replicationJob.getState() == state) {
          result.add(replicationJob);
        }
      }

      return result;
    }
  }

  public Set<String> evaluateRemovedServerUUIDs(Set<String> serverUUIDs) {
    LOG.debug("evaluateRemovedServerUUIDs serverUUIDs=" + serverUUIDs);
    synchronized (REPLICATION_JOBS_LOCK) {
      Set<String> currentlyUsedServerUUIDs = _getUsedServerUUIDs();
      Set<String> removedServerUUIDs = new HashSet<>();

      // Reports every server UUID used by some job but absent from the passed set. For example,
      // used {A, B} checked against passed {B, C} yields {A}, and a null argument reports every
      // used UUID.
      for (String currentlyUsedServerUUID : currentlyUsedServerUUIDs) {
        if ((serverUUIDs == null) || (!serverUUIDs.contains(currentlyUsedServerUUID))) {
          removedServerUUIDs.add(currentlyUsedServerUUID);
        }
      }

      return removedServerUUIDs;
    }
  }

  public void setThoseAsStoppedUsingServerUUIDs(Set<String> removedServerUUIDs) {
    LOG.debug("setThoseAsStoppedUsingServerUUIDs removedServerUUIDs=" + removedServerUUIDs);
    // A null or empty set returns at once without taking the lock.
    if ((removedServerUUIDs != null) && (!removedServerUUIDs.isEmpty())) {
      synchronized (REPLICATION_JOBS_LOCK) {
        Set<ReplicationJob> replicationJobsOfRemovedServerUUIDs = _getReplicationJobsByServerUUIDs(removedServerUUIDs);
        for (ReplicationJob replicationJob : replicationJobsOfRemovedServerUUIDs) {
          // Each job on a removed server is marked stopped, but the jobs stay in the collection.
          replicationJob.setAsStopped();
        }
      }
    }
  }

  /**
   * Marks the jobs of the passed stop actions as stopped and then applies the latest replication jobs.
   * @param stopActions the actions which have been used to stop the replication jobs
   * @param latestJobs the latest replication jobs
   */
  public void updateWithStopActions(ReplicationJobActions stopActions, ReplicationJobs latestJobs) {
    LOG.debug("updateWithStopActions stopActions=" + stopActions + ", latestJobs=" + latestJobs);
    synchronized (REPLICATION_JOBS_LOCK) {
      // Stop actions are applied before the merge, so only jobs already held here can be marked.
      // Action ids that are not found are ignored.
      if (stopActions != null) {
        for (ReplicationJobAction stopAction : stopActions) {
          _stopActionDone(stopAction);
        }
      }

      // _update calls getById on latestJobs, which synchronizes on the same static lock. Java
      // monitors are reentrant, so this nested call does not deadlock.
      _update(latestJobs);
    }
  }

  private void _stopActionDone(ReplicationJobAction jobAction) {
    LOG.debug("_stopActionDone jobAction=" + jobAction);
    if (jobAction != null) {
      // A job id not present here leaves the collection untouched.
      ReplicationJob stoppedReplicationJob = replicationJobs.get(jobAction.getReplicationJobId());

      if (stoppedReplicationJob != null) {
        stoppedReplicationJob.setAsStopped();
      }
    }
  }

  /**
   * Marks the jobs of the passed start actions as running on their servers and then applies the latest replication jobs.
   * @param startActions the actions which have been used to start the replication jobs
   * @param latestJobs the latest replication jobs
   */
  public void updateWithStartActions(ReplicationJobActions startActions, ReplicationJobs latestJobs) {
    LOG.debug("updateWithStartActions startActions=" + startActions + ", latestJobs=" + latestJobs);
    synchronized (REPLICATION_JOBS_LOCK) {
      if (startActions != null) {
        for (ReplicationJobAction startAction : startActions) {
          // Each started job is recorded as running on the server named in its action.
          _startActionDone(startAction);
        }
      }

      // The merge then sets only the enabled flag and settings hash on jobs held here, and removes
      // jobs that latestJobs lacks, including any just marked as running.
      _update(latestJobs);
    }
  }

  private void _startActionDone(ReplicationJobAction jobAction) {
    LOG.debug("_startActionDone jobAction=" + jobAction);
    if (jobAction != null) {
      ReplicationJob startedReplicationJob = replicationJobs.get(jobAction.getReplicationJobId());

      if (startedReplicationJob != null) {
        startedReplicationJob.setAsRunningOnServer(jobAction.getServerUUID());
      }
    }
  }

  private void _update(ReplicationJobs fromReplicationJobs) {
    LOG.debug("_update fromReplicationJobs=" + fromReplicationJobs);

    // A null source leaves the collection unchanged, so nothing is removed either.
    if (fromReplicationJobs != null) {
      // Update

      for (ReplicationJob fromJob : fromReplicationJobs) {
        ReplicationJob existingJob = this.replicationJobs.get(fromJob.getId());

        if (existingJob != null) {
          // Only these two values are copied, and the stored job object stays in place.
          existingJob.setEnabled(fromJob.isEnabled());
          existingJob.setSettingsHash(fromJob.getSettingsHash());
        } else {
          // Unknown job: add a copy of it marked as stopped

          ReplicationJob duplicatedFromJob = new ReplicationJob(fromJob);
          // A new ReplicationJob built from fromJob is stored rather than fromJob itself, so the
          // two collections do not share that object. The new job enters this collection marked as
          // stopped.
          duplicatedFromJob.setAsStopped();

          this.replicationJobs.put(duplicatedFromJob.getId(), duplicatedFromJob);
        }
      }

      // Remove

      for (String replicationJobId : new HashSet<>(this.replicationJobs.keySet())) {
        // The loop walks a copy of the keys, so removing entries from the TreeMap inside it does
        // not disturb the iteration. Any id that latestJobs lacks is dropped.
        if (fromReplicationJobs.getById(replicationJobId) == null) {
          this.replicationJobs.remove(replicationJobId);
        }
      }
    }
  }

  @Override
  public Iterator<ReplicationJob> iterator() {
    // The iterator walks the live map values in id order.
    return replicationJobs.values().iterator();
  }

  @Override
  public String toString() {
    return "ReplicationJobs{" +
            "replicationJobs=" + replicationJobs + '}';
  }
}
