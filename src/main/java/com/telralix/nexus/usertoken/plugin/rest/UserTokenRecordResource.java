/*
 * Exports and imports stored user-token records as JSON, with both codes of every record encrypted
 * under a password supplied by the caller. Both endpoints first pass ensureEnabled() and then
 * build a PbeCipher with createCipher, so export and import share the same salt and IV constants
 * and differ only in the password. Export reads records from getUserTokens() and converts each one
 * through fromUserTokenRecord. Import reverses that encoding for each record and inserts it,
 * collecting the records that fail instead of stopping.
 */
package com.telralix.nexus.usertoken.plugin.rest;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.internal.PbeCipherProvider;
import com.telralix.nexus.usertoken.plugin.internal.PbeCipherProvider.PbeCipher;
import com.telralix.nexus.usertoken.plugin.rest.model.exportimport.UserTokenRecordXO;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jetbrains.annotations.NonNls;
import org.sonatype.sisu.siesta.common.error.WebApplicationMessageException;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * User-token record export/import REST resource.
 */
@Named
@Singleton
@Path(UserTokenRecordResource.RESOURCE_URI)
public class UserTokenRecordResource
    extends UserTokenResourceSupport
{
  /**
   * Fixed salt, passed together with CIPHER_IV on every createCipher call in both directions.
   */
  private static final String CIPHER_SALT = "677275646765686f6c646572";

  private static final String CIPHER_IV = "0123456789ABCDEF";

  @NonNls
  public static final String RESOURCE_URI = "/usertoken/records";

  private final PbeCipherProvider cipherProvider;

  /**
   * Bound from the nexus.usertoken.restapi.enabled property and false when that is unset; both
   * endpoints refuse to work while it is false.
   */
  private final boolean enabled;

  @Inject
  public UserTokenRecordResource(final PbeCipherProvider cipherProvider, @Named("${nexus.usertoken.restapi.enabled:-false}") final boolean enabled) {
    this.cipherProvider = Preconditions.checkNotNull(cipherProvider);
    this.enabled = enabled;
  }

  @GET
  @RequiresAuthentication
  @RequiresPermissions({"nexus:*"})
  @Path("/export")
  @Produces({APPLICATION_JSON})
  public List<UserTokenRecordXO> exportTokens(
      final @QueryParam("since") Long since,
      final @QueryParam("encryptionPassword") String encryptionPassword
  )
  {
    // This check sits before the try block, so its FORBIDDEN error reaches the client as it is
    // instead of becoming the generic 500 below.
    ensureEnabled();
    try {
      PbeCipher cipher = createCipher(encryptionPassword);
      // since is in epoch milliseconds: since=0 becomes new Date(0), and an absent parameter
      // passes null on to the store.
      Date querySince = (since == null) ? null : new Date(since);
      List<UserTokenRecord> userTokenRecords = getUserTokens().get(querySince);
      List<UserTokenRecordXO> xos = new ArrayList<>();
      for (UserTokenRecord userTokenRecord : userTokenRecords) {
        xos.add(fromUserTokenRecord(userTokenRecord, cipher));
      }
      return xos;
    }
    catch (Exception e) {
      // Any failure, including cipher creation, is logged with its cause and replaced by a 500
      // with a generic message, so no partial list is ever returned.
      log.warn("Failed to export tokens, {}", e.getMessage(), e);
      throw new WebApplicationMessageException(Response.Status.INTERNAL_SERVER_ERROR,
          "Export tokens failed, see logs for details.");
    }
  }

  @POST
  @RequiresAuthentication
  @RequiresPermissions({"nexus:*"})
  @Path("/import")
  @Produces({APPLICATION_JSON})
  public Response importTokens(
      final List<UserTokenRecordXO> userTokenRecordXOs,
      @QueryParam("decryptionPassword") final String decryptionPassword,
      @QueryParam("overwrite") final boolean overwrite
  )
  {
    ensureEnabled();
    final List<String> failedUserTokens = new ArrayList<>();
    try {
      PbeCipher cipher = createCipher(decryptionPassword);
      // Each record is handled in its own try, so one bad record does not stop the rest. For
      // example, three records where the second is a duplicate and overwrite is false give 200
      // with a one-entry list holding that record's principal collection.
      userTokenRecordXOs.forEach(userTokenRecordXO -> {
        try {
          // Each code is Base64-decoded, decrypted and read as UTF-8, which undoes
          // fromUserTokenRecord; the plain values then replace the encrypted ones in the request
          // object before it is inserted.
          String decNameCode = new String(cipher.decrypt(Base64.getDecoder().decode(userTokenRecordXO.getNameCode())),
              StandardCharsets.UTF_8);
          String decPassCode = new String(cipher.decrypt(Base64.getDecoder().decode(userTokenRecordXO.getPassCode())),
              StandardCharsets.UTF_8);
          userTokenRecordXO.setNameCode(decNameCode);
          userTokenRecordXO.setPassCode(decPassCode);
          getUserTokens().insert(userTokenRecordXO, overwrite);
        }
        catch (DuplicateUserTokenException e) {
          // The duplicate case differs from other failures only in its log message; both add the
          // principal collection's string form to the failures.
          log.warn("overwrite is not enabled, and a duplicate record was found, will skip {}",
              userTokenRecordXO.getPrincipalCollection());
          failedUserTokens.add(userTokenRecordXO.getPrincipalCollection().toString());
        }
        catch (Exception e) {
          log.warn("Failed to import {}", userTokenRecordXO.getPrincipalCollection(), e);
          failedUserTokens.add(userTokenRecordXO.getPrincipalCollection().toString());
        }
      });
      // The status is 200 even when every record failed, so callers must read the returned list.
      return Response.ok().entity(failedUserTokens).build();
    }
    catch (Exception e) {
      // Reached when the cipher cannot be created or when the list itself is null, because forEach
      // on null throws NullPointerException.
      log.warn("Failed to import tokens, {}", e.getMessage(), e);
      return Response.serverError().entity("Import tokens failed, see logs for details.").build();
    }
  }

  private UserTokenRecordXO fromUserTokenRecord(
      final UserTokenRecord userTokenRecord,
      final PbeCipher cipher
  )
  {
    // Each code is turned into UTF-8 bytes, encrypted and Base64-encoded into a string; the char[]
    // pass code is first turned into a String.
    String encNameCode = new String(Base64.getEncoder().encode(cipher.encrypt(userTokenRecord.getNameCode().getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
    String encPassCode = new String(Base64.getEncoder().encode(cipher.encrypt(new String(userTokenRecord.getPassCode()).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
    // Principals are regrouped into a map from each realm name to an immutable copy of that
    // realm's principals.
    return new UserTokenRecordXO().withCreated(userTokenRecord.getCreated()).withNameCode(encNameCode).withPassCode(encPassCode).withPrincipalCollection(
        (Map) userTokenRecord.getPrincipals().getRealmNames().stream()
            .collect(Collectors.toMap(
                realmName -> realmName,
                realmName -> ImmutableList.copyOf(userTokenRecord.getPrincipals().fromRealm(realmName))
            ))
    );
  }

  private PbeCipher createCipher(final String password) throws Exception {
    return cipherProvider.create(password, CIPHER_SALT, CIPHER_IV);
  }

  private void ensureEnabled() {
    log.debug("User token REST API enabled: {}", enabled);
    if (!enabled) {
      throw new WebApplicationMessageException(Response.Status.FORBIDDEN, "feature is disabled");
    }
  }
}
