/*
 * Answer of the status call: two flags serialized as "enabled" and "noPopUps" in JAXB XML and
 * Jackson JSON. Each flag is a primitive, so it reads false until it is set.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether user tokens are enabled, and whether clients should ask for no password pop-ups.
 */
@XmlAccessorType(XmlAccessType.FIELD)

@XmlType(name = "status", propOrder = {"enabled", "noPopUps"})
@XmlRootElement(name = "status")

public class StatusXO
{
  @JsonProperty("enabled")
  private boolean enabled;

  // Tells a client whether to avoid password prompts. In HostTest it comes back true once the
  // nexus.usertoken.noPopUps system property is set before boot.
  @JsonProperty("noPopUps")
  private boolean noPopUps;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  public boolean isNoPopUps() {
    return noPopUps;
  }

  public void setNoPopUps(boolean value) {
    this.noPopUps = value;
  }

  // Chainable setters that let both flags be filled in one expression.
  public StatusXO withEnabled(boolean value) {
    setEnabled(value);
    return this;
  }

  public StatusXO withNoPopUps(boolean value) {
    setNoPopUps(value);
    return this;
  }
}
