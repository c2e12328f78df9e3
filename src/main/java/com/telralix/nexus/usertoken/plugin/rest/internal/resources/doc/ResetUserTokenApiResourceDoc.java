/*
 * Describes, for Swagger, an operation that resets one user's token, picked by a user id and a
 * realm. Both are required and marked non-null for validation, and nothing is returned. The
 * documented outcomes are 204 on success and 400, 403, 404 or 422 for the listed failures.
 */
package com.telralix.nexus.usertoken.plugin.rest.internal.resources.doc;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.constraints.NotNull;

@Api("Security management: users")
public interface ResetUserTokenApiResourceDoc
{
  /**
   * The notes say the reset only invalidates the current token, and a new one is created later
   * when the token is next accessed.
   */
  @ApiOperation(value = "Reset the user token for the given user.", notes = "Resetting the user token will invalidate the" +
      " current token and force a new token to be created the next time it is accessed.")
  @ApiResponses({
      // 204 means no response body, which matches the void return of reset.
      @ApiResponse(code = 204, message = "User token successfully reset"),
      @ApiResponse(code = 400, message = "User tokens are not enabled"),
      @ApiResponse(code = 403, message = "Insufficient permissions to reset user token"),
      @ApiResponse(code = 404, message = "User not found"),
      @ApiResponse(code = 422, message = "Invalid realm")
  })
  void reset(
      @ApiParam(value = "The userId of the user to reset the token for", required = true)
      @NotNull 
      String userId,
      
      @ApiParam(value = "The realm of the user to reset the token for", required = true)
      @NotNull
      String realm);
}
