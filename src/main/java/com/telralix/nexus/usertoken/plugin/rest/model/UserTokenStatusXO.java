/*
 * Reports whether a user token has been provisioned and when it was created, for XML through JAXB
 * and JSON through Jackson under the same property names. The with-methods set a field and return
 * this for chaining.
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

@XmlType(name = "userTokenStatus", propOrder = {"provisioned", "created"})
@XmlRootElement(name = "userTokenStatus")

public class UserTokenStatusXO
{
  @JsonProperty("provisioned")
  private boolean provisioned;

  // For XML, created is written as text through Iso8601DateAdapter and declared as a dateTime; as
  // a nillable element, a missing date can appear as nil instead of being absent.
  @XmlElement(required = true, type = String.class, nillable = true)
  @XmlJavaTypeAdapter(Iso8601DateAdapter.class)
  @XmlSchemaType(name = "dateTime")
  @JsonProperty("created")
  private Date created;

  public boolean isProvisioned() {
    return provisioned;
  }

  public void setProvisioned(boolean value) {
    this.provisioned = value;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date value) {
    this.created = value;
  }

  // Sets provisioned and returns this instance, not a copy, so chained calls all change one
  // object.
  public UserTokenStatusXO withProvisioned(boolean value) {
    setProvisioned(value);
    return this;
  }

  public UserTokenStatusXO withCreated(Date value) {
    setCreated(value);
    return this;
  }

}
