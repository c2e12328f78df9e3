/*
 * Carries one ticket string under the short name "t" in JAXB XML, XStream and Jackson JSON alike.
 * A response therefore reads as <authTicket><t>…</t></authTicket> or as {"t": …}.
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
 * Authentication ticket handed out for a checked user name and password.
 */
@XmlAccessorType(XmlAccessType.FIELD)

@XmlType(name = "authTicket", propOrder = {"t"})
@XmlRootElement(name = "authTicket")
@XStreamAlias("authTicket")

public class AuthTicketXO
{
  @XmlElement(required = true)
  @JsonProperty("t")
  private String t;

  public String getT() {
    return t;
  }

  public void setT(String value) {
    this.t = value;
  }

  // Calls setT and then returns this same object, so a ticket can be built and returned in one
  // expression.
  public AuthTicketXO withT(String value) {
    setT(value);
    return this;
  }
}
