/*
 * Tracks the progress and outcome of a long-running job, with bookkeeping fields (logs, step
 * counters, forceStop) marked @JsonIgnore so they stay out of the JSON form. A caller sets
 * totalSteps and then calls markStepCompleted once per finished step, and percent follows
 * currentStep out of totalSteps through Utils.calculatePercentage. Log lines build up with
 * timestamps, and updateDetails joins them into details after masking each value reported by a
 * SensitiveDataHolder. Every setter and mutator returns this so that calls can be chained.
 */
package com.valnetra.gi_agent.model.representation;

import com.valnetra.gi_agent.model.SensitiveDataHolder;
import com.valnetra.gi_agent.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

public class GIStatus {
  private Status status;
  private int percent;
  private long diskSize;
  private long dbSize;
  private Date creation;
  private String oracleVersion;
  private String details;
  private String stageName;
  private Integer stagePercent;
  @JsonIgnore
  private List<String> logs = new ArrayList<>();
  @JsonIgnore
  private int currentStep = 1;
  @JsonIgnore
  private int totalSteps;
  @JsonIgnore
  private boolean forceStop = false;
  
  public GIStatus addLogMessage(String message) {
    logs.add(Utils.currentTimestampBlock(message));
    return this;
  }
  
  public GIStatus addLogMessage(String message, String level) {
    logs.add(Utils.currentTimestampBlock(message, level));
    return this;
  }
  
  /**
   * Rebuilds details from the whole log on each call, joining lines with CRLF, so an empty log
   * gives an empty string. A null holder leaves details as it was.
   */
  public GIStatus updateDetails(SensitiveDataHolder sensitiveDataHolder) {
    if (null != sensitiveDataHolder) {
      StringJoiner joiner = new StringJoiner("\r\n");
      for (int i = 0; i < logs.size(); i++) {
        joiner.add(Utils.replaceSensitiveData(logs.get(i), sensitiveDataHolder));
      }
      this.details = joiner.toString();
    }
    return this;
  }

  public GIStatus updatePercent(int completedStep) {
    // Values outside the range are ignored and the previous percent is kept. For example, with
    // totalSteps 4, completedStep 5 or -1 changes nothing.
    if ((totalSteps > 0) && (completedStep >= 0) && (completedStep <= totalSteps)) {
      this.percent = Utils.calculatePercentage(completedStep, totalSteps);
    }
    return this;
  }
  
  public GIStatus markStepCompleted() {
    if ((totalSteps > 0) && (currentStep >= 0) && (currentStep <= totalSteps)) {
      // The post-increment reports the current step first and then advances the counter. With
      // totalSteps 3, three calls pass 1, 2 and 3. A fourth call sees currentStep 4, which is
      // above 3, so percent stays at the 3-of-3 value.
      updatePercent(currentStep++);
    }
    return this;
  }
  
  /**
   * Sets the overall and stage percent to the same value, so stagePercent is no longer null after
   * this call.
   */
  public GIStatus setAllPercents(int percent) {
    this.percent = percent;
    this.stagePercent = percent;
    return this;
  }
  
  public Status getStatus() {
      return this.status;
  }
  
  public int getPercent() {
      return this.percent;
  }
  
  public long getDiskSize() {
      return this.diskSize;
  }
  
  public long getDbSize() {
      return this.dbSize;
  }
  
  public Date getCreation() {
      return this.creation;
  }
  
  public String getOracleVersion() {
      return this.oracleVersion;
  }
  
  public String getDetails() {
      return this.details;
  }
  
  public String getStageName() {
      return this.stageName;
  }
  
  public Integer getStagePercent() {
      return this.stagePercent;
  }
  
  public List<String> getLogs() {
      return this.logs;
  }
  
  public int getCurrentStep() {
      return this.currentStep;
  }
  
  public int getTotalSteps() {
      return this.totalSteps;
  }
  
  public boolean isForceStop() {
      return this.forceStop;
  }
  
  public GIStatus setStatus(final Status status) {
      this.status = status;
      return this;
  }
  
  public GIStatus setPercent(final int percent) {
      this.percent = percent;
      return this;
  }
  
  public GIStatus setDiskSize(final long diskSize) {
      this.diskSize = diskSize;
      return this;
  }
  
  public GIStatus setDbSize(final long dbSize) {
      this.dbSize = dbSize;
      return this;
  }
  
  public GIStatus setCreation(final Date creation) {
      this.creation = creation;
      return this;
  }
  
  public GIStatus setOracleVersion(final String oracleVersion) {
      this.oracleVersion = oracleVersion;
      return this;
  }
  
  public GIStatus setDetails(final String details) {
      this.details = details;
      return this;
  }
  
  public GIStatus setStageName(final String stageName) {
      this.stageName = stageName;
      return this;
  }
  
  public GIStatus setStagePercent(final Integer stagePercent) {
      this.stagePercent = stagePercent;
      return this;
  }
  
  @JsonIgnore
  public GIStatus setLogs(final List<String> logs) {
      this.logs = logs;
      return this;
  }
  
  @JsonIgnore
  public GIStatus setCurrentStep(final int currentStep) {
      this.currentStep = currentStep;
      return this;
  }
  
  @JsonIgnore
  public GIStatus setTotalSteps(final int totalSteps) {
      this.totalSteps = totalSteps;
      return this;
  }
  
  @JsonIgnore
  public GIStatus setForceStop(final boolean forceStop) {
      this.forceStop = forceStop;
      return this;
  }
  
  public GIStatus() {
  }
  
  /**
   * Stores the logs list exactly as given, so later addLogMessage calls write into the caller's
   * list.
   */
  public GIStatus(final Status status, final int percent, final long diskSize, final long dbSize, final Date creation, final String oracleVersion, final String details, final String stageName, final Integer stagePercent, final List<String> logs, final int currentStep, final int totalSteps, final boolean forceStop) {
      super();
      this.status = status;
      this.percent = percent;
      this.diskSize = diskSize;
      this.dbSize = dbSize;
      this.creation = creation;
      this.oracleVersion = oracleVersion;
      this.details = details;
      this.stageName = stageName;
      this.stagePercent = stagePercent;
      this.logs = logs;
      this.currentStep = currentStep;
      this.totalSteps = totalSteps;
      this.forceStop = forceStop;
  }
  
  @Override
  public String toString() {
      return "GIStatus(status=" + this.getStatus() + ", percent=" + this.getPercent() + ", diskSize=" + this.getDiskSize() + ", dbSize=" + this.getDbSize() + ", creation=" + this.getCreation() + ", oracleVersion=" + this.getOracleVersion() + ", details=" + this.getDetails() + ", stageName=" + this.getStageName() + ", stagePercent=" + this.getStagePercent() + ", logs=" + this.getLogs() + ", currentStep=" + this.getCurrentStep() + ", totalSteps=" + this.getTotalSteps() + ", forceStop=" + this.isForceStop() + ")";
  }
}
