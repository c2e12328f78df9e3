/*
 * Carries three user-token settings between REST clients and the server. It binds to XML through
 * JAXB field access in the stated order and to JSON through Jackson property names. Each field has
 * a getter, a setter and a with-method that sets the field and returns this so calls can be
 * chained.
 */
package com.telralix.nexus.usertoken.plugin.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)

@XmlType(name = "settings", propOrder = {"enabled", "protectContent", "realmConfigured"})
@XmlRootElement(name = "settings")

public class SettingsXO
{
  @JsonProperty("enabled")
  private boolean enabled;

  @JsonProperty("protectContent")
  private boolean protectContent;

  // realmConfigured is a boxed Boolean, so it can be null; because the element is required and
  // nillable, JAXB writes an unset value as a nil element rather than leaving it out.
  @XmlElement(required = true, type = Boolean.class, nillable = true)
  @JsonProperty("realmConfigured")
  private Boolean realmConfigured;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  public boolean isProtectContent() {
    return protectContent;
  }

  public void setProtectContent(boolean value) {
    this.protectContent = value;
  }

  // Returns the boxed value, so unboxing the result throws NullPointerException when it was never
  // set.
  public Boolean isRealmConfigured() {
    return realmConfigured;
  }

  public void setRealmConfigured(Boolean value) {
    this.realmConfigured = value;
  }

  public SettingsXO withEnabled(boolean value) {
    setEnabled(value);
    return this;
  }

  public SettingsXO withProtectContent(boolean value) {
    setProtectContent(value);
    return this;
  }

  public SettingsXO withRealmConfigured(Boolean value) {
    setRealmConfigured(value);
    return this;
  }
}
