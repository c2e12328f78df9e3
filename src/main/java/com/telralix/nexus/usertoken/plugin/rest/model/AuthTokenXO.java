/*
 * Request body for the authenticate call: the user name goes in "u" and the password in "p". Both
 * use the same names in JAXB XML, XStream and Jackson JSON, and u is written before p in XML.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * User name and password for which an authentication ticket is asked.
 */
@XmlAccessorType(XmlAccessType.FIELD)

@XmlType(name = "authToken", propOrder = {"u", "p"})
@XmlRootElement(name = "authToken")
@XStreamAlias("authToken")

public class AuthTokenXO
{
  @XmlElement(required = true)
  @JsonProperty("u")
  private String u;

  // Marked required for JAXB, but the class itself checks nothing, so a field left out of the
  // input stays null.
  @XmlElement(required = true)
  @JsonProperty("p")
  private String p;

  public String getU() {
    return u;
  }

  public void setU(String value) {
    this.u = value;
  }

  public String getP() {
    return p;
  }

  public void setP(String value) {
    this.p = value;
  }

  // The with-methods set a field and return this, so both credentials can be filled in one chained
  // expression.
  public AuthTokenXO withU(String value) {
    setU(value);
    return this;
  }

  public AuthTokenXO withP(String value) {
    setP(value);
    return this;
  }
}
