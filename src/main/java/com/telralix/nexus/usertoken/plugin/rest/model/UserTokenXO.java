/*
 * Holds a user token's name code, pass code and creation time for REST exchange. It binds to XML
 * in the order nameCode, passCode, created and to JSON under the same names. The with-methods
 * chain the setters by returning this.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)

@XmlType(name = "userToken", propOrder = {"nameCode", "passCode", "created"})
@XmlRootElement(name = "userToken")

public class UserTokenXO
{
  @XmlElement(required = true)
  @JsonProperty("nameCode")
  private String nameCode;

  @XmlElement(required = true)
  @JsonProperty("passCode")
  private String passCode;

  // Unlike created in UserTokenStatusXO, this date is required but not nillable, so the element is
  // declared as always present; it is turned into text by Iso8601DateAdapter.
  @XmlElement(required = true, type = String.class)
  @XmlJavaTypeAdapter(Iso8601DateAdapter.class)
  @XmlSchemaType(name = "dateTime")
  @JsonProperty("created")
  private Date created;

  public String getNameCode() {
    return nameCode;
  }

  public void setNameCode(String value) {
    this.nameCode = value;
  }

  // The pass code is kept and returned as the plain string it was set to; this class does no
  // masking or encoding.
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

  public UserTokenXO withNameCode(String value) {
    setNameCode(value);
    return this;
  }

  public UserTokenXO withPassCode(String value) {
    setPassCode(value);
    return this;
  }

  // Stores the given Date reference itself, so changing that Date later changes what this object
  // reports.
  public UserTokenXO withCreated(Date value) {
    setCreated(value);
    return this;
  }
}
