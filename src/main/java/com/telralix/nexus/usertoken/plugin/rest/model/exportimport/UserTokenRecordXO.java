/*
 * Represents one user token record for export and import: its two codes, an optional creation time
 * and the principals it belongs to. Bean Validation annotations require both codes to be non-null
 * and the principal map to be non-empty. These constraints take effect only when a validator
 * checks the object.
 */
package com.telralix.nexus.usertoken.plugin.rest.model.exportimport;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class UserTokenRecordXO
{
  @NotNull
  private String nameCode;

  @NotNull
  private String passCode;

  /**
   * created has no constraint, so a record without a date still passes validation.
   */
  private Date created;

  /**
   * NotEmpty rejects both a null map and an empty one; the lists inside the map are not checked.
   */
  @NotEmpty
  private Map<String, List<String>> principalCollection;

  public String getNameCode() {
    return nameCode;
  }

  public void setNameCode(String value) {
    this.nameCode = value;
  }

  public String getPassCode() {
    return passCode;
  }

  public void setPassCode(String value) {
    this.passCode = value;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date value) {
    this.created = value;
  }

  public Map<String, List<String>> getPrincipalCollection() {
    return principalCollection;
  }

  public void setPrincipalCollection(Map<String, List<String>> principalCollection) {
    this.principalCollection = principalCollection;
  }

  public UserTokenRecordXO withNameCode(String value) {
    setNameCode(value);
    return this;
  }

  public UserTokenRecordXO withPassCode(String value) {
    setPassCode(value);
    return this;
  }

  public UserTokenRecordXO withCreated(Date value) {
    setCreated(value);
    return this;
  }

  /**
   * Keeps the caller's map reference as it is, so later changes to that map show through this
   * object.
   */
  public UserTokenRecordXO withPrincipalCollection(Map<String, List<String>> principalCollection) {
    setPrincipalCollection(principalCollection);
    return this;
  }
}
