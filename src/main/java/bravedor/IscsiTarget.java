/*
 * Holds the name, portal, status and path of an iSCSI target together with an error counter that
 * callers raise and lower. Equality and hashing are based only on the four strings, so changing
 * the error count never changes whether two targets are equal or which hash bucket a target falls
 * into.
 */
package bravedor;

import java.util.Objects;

/**
 * Container class to store iSCSI target information
 */

public class IscsiTarget {
  
  private String targetName;
  private String targetPortal;
  private String targetStatus;
  private String targetPath;
  /**
   * Not set by the constructor, so it starts at the int default of 0.
   */
  private int targetErrorCount;
  
  public IscsiTarget(String targetName, String targetPortal, String targetStatus, String targetPath) {
    this.targetName = targetName;
    this.targetPortal = targetPortal;
    // Every colon is stripped, e.g. "connected:" becomes "connected"; a null status throws here.
    // setTargetStatus stores its argument without stripping.
    this.targetStatus = targetStatus.replace(":", "");
    this.targetPath = targetPath;
  }

  /**
   * @return the targetName
   */
  public String getTargetName() {
    return targetName;
  }

  /**
   * @return the targetPortal
   */
  public String getTargetPortal() {
    return targetPortal;
  }

  /**
   * @return the targetStatus
   */
  public String getTargetStatus() {
    return targetStatus;
  }

  /**
   * @return the targetPath
   */
  public String getTargetPath() {
    return targetPath;
  }

  /**
   * @param targetName the targetName to set
   */
  public void setTargetName(String targetName) {
    this.targetName = targetName;
  }

  /**
   * @param targetPortal the targetPortal to set
   */
  public void setTargetPortal(String targetPortal) {
    this.targetPortal = targetPortal;
  }

  /**
   * @param targetStatus the targetStatus to set
   */
  public void setTargetStatus(String targetStatus) {
    this.targetStatus = targetStatus;
  }

  /**
   * @param targetPath the targetPath to set
   */
  public void setTargetPath(String targetPath) {
    this.targetPath = targetPath;
  }

  /**
   * @return the targetErrorCount
   */
  public int getTargetErrorCount() {
    return targetErrorCount;
  }

  /**
   * @param targetErrorCount the targetErrorCount to set
   */
  public void setTargetErrorCount(int targetErrorCount) {
    this.targetErrorCount = targetErrorCount;
  }
  
  public void incTargetErrorCount() {
    this.targetErrorCount++;
  }
  
  public void decTargetErrorCount() {
    // The count floors at zero: 1 goes to 0, and 0 stays 0.
    if (targetErrorCount > 0) { this.targetErrorCount--; }
  }

  @Override
  public String toString() {
    return "IscsiTarget{" + "targetName=" + targetName + ", targetPortal=" + targetPortal + ", targetStatus=" + targetStatus + ", targetPath=" + targetPath + ", targetErrorCount=" + targetErrorCount + '}';
  }

  @Override
  public int hashCode() {
    // Multiplies by 41 before adding each field, so the same strings in a different field order
    // give a different hash; Objects.hashCode returns 0 for a null field.
    int hash = 3;
    hash = 41 * hash + Objects.hashCode(this.targetName);
    hash = 41 * hash + Objects.hashCode(this.targetPortal);
    hash = 41 * hash + Objects.hashCode(this.targetStatus);
    hash = 41 * hash + Objects.hashCode(this.targetPath);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Exact class comparison, so an instance of a subclass is never equal to a plain IscsiTarget.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final IscsiTarget other = (IscsiTarget) obj;
    // Objects.equals treats two null fields as equal; targetErrorCount is left out, matching
    // hashCode.
    if (!Objects.equals(this.targetName, other.targetName)) {
      return false;
    }
    if (!Objects.equals(this.targetPortal, other.targetPortal)) {
      return false;
    }
    if (!Objects.equals(this.targetStatus, other.targetStatus)) {
      return false;
    }
    if (!Objects.equals(this.targetPath, other.targetPath)) {
      return false;
    }
    return true;
  }
  
}
