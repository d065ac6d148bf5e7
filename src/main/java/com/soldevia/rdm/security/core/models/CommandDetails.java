/*
 * Plain mutable holder for one command's fields, filled through setters and read back through
 * matching getters. No method validates, converts or links fields: commandData and commandDataJSON
 * are stored separately, so setting one leaves the other as it was. Getters hand back the stored
 * references themselves, so a caller that changes the Map from getCommandDataJSON changes this
 * object's Map too.
 */
package com.soldevia.rdm.security.core.models;

import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.models.TelemetryErrors;

import java.util.Map;

public class CommandDetails {

  private String command;
  private String commandData;
  /**
   * Raw Map with no type arguments, so the compiler checks nothing about its keys or values and
   * readers must cast what they get.
   */
  private Map    commandDataJSON;
  private String commandId;
  private String deviceCode;
  private String encSessionKey;
  private ServerEnvironment environment;
  private TelemetryErrors   errors;
  private String            modelId;
  private String            priority;
  private String            rdServiceVersion;
  private String            serialNo;
  private String            signature;
  /**
   * Kept as text; nothing here parses or checks it, so any string, null included, is stored as
   * given.
   */
  private String            timestamp;

  public String getCommand() {
    return command;
  }

  public String getCommandData() {
    return commandData;
  }

  public Map getCommandDataJSON() {
    return commandDataJSON;
  }

  public String getCommandId() {
    return commandId;
  }

  public String getDeviceCode() {
    return deviceCode;
  }

  public String getEncSessionKey() {
    return encSessionKey;
  }

  public ServerEnvironment getEnvironment() {
    return environment;
  }

  public TelemetryErrors getErrors() {
    return errors;
  }

  public String getModelId() {
    return modelId;
  }

  public String getPriority() {
    return priority;
  }

  public String getRdServiceVersion() {
    return rdServiceVersion;
  }

  public String getSerialNo() {
    return serialNo;
  }

  public String getSignature() {
    return signature;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setCommand(String command) {
    this.command = command;
  }


  public void setCommandData(String commandData) {
    this.commandData = commandData;
  }

  /**
   * Stores the given Map itself, not a copy, so later changes by the caller show through
   * getCommandDataJSON.
   */
  public void setCommandDataJSON(Map commandDataJSON) {
    this.commandDataJSON = commandDataJSON;
  }

  public void setCommandId(String commandId) {
    this.commandId = commandId;
  }

  public void setDeviceCode(String deviceCode) {
    this.deviceCode = deviceCode;
  }

  public void setEncSessionKey(String encSessionKey) {
    this.encSessionKey = encSessionKey;
  }

  public void setEnvironment(ServerEnvironment environment) {
    this.environment = environment;
  }

  public void setErrors(TelemetryErrors errors) {
    this.errors = errors;
  }

  public void setModelId(String modelId) {
    this.modelId = modelId;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public void setRdServiceVersion(String rdServiceVersion) {
    this.rdServiceVersion = rdServiceVersion;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }
}
