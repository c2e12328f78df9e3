package com.telralix.nexus.usertoken.plugin.apikey.store;

import com.telralix.nexus.usertoken.plugin.UserToken;
import com.telralix.nexus.usertoken.plugin.UserTokenRecord;
import com.telralix.nexus.usertoken.plugin.store.DuplicateUserTokenException;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * Persists user token records keyed by their principals. Lookups that find nothing return null
 * rather than throwing. Every remove and clear returns how many records it deleted, so callers can
 * tell a no-op from a real deletion.
 */
public interface UserTokenStore
{
    /**
     * Add the given record to the store.
     * If the record already exists exception will be thrown
     */
    void add(UserTokenRecord record) throws DuplicateUserTokenException;

    /**
     * Add or replace the given record in the store.
     */
    void addOrReplace(UserTokenRecord record);

    /**
     * Remove all records with the given userName.
     *
     * @return number of records removed
     */
    int remove(String userName, String realm);

    /**
     * Remove all records with the given userName.
     *
     * @return number of records removed
     */
    int remove(String userName, Set<String> realms);

    /**
     * Removes all the records with matching principals
     * @return number of records removed
     */
    int remove(PrincipalCollection principals);

    /**
     * Retrieve a single record, or {@code null} when non exist.
     */
    UserTokenRecord get(String userName, String realm);

    /**
     * Retrieve a single record, or {@code null} when non exist.
     */
    UserTokenRecord get(PrincipalCollection principal);

    /**
     * Retrieve all records created after the given time
     */
    List<UserTokenRecord> get(OffsetDateTime createdSince);

    /**
     * Retrieve all records in the store.
     */
    Collection<UserTokenRecord> records();

    /**
     * Remove all records.
     *
     * @return number of records removed
     */
    int clear();

    /**
     * Number of records in the store.
     */
    int size();

    /**
     * Create a new record from the given user token.
     */
    default UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken token) {
        // Stamps the record with the current time, giving get(createdSince) and remove(before) a
        // date to compare against. Implementations may override this, as UserTokenStoreImpl does.
        return newUserTokenRecord(principals, token, OffsetDateTime.now());
    }

    /**
     * Create a new record from the given user token.
     */
    UserTokenRecord newUserTokenRecord(final PrincipalCollection principals, final UserToken token, final OffsetDateTime created);

    /**
     * Get the UserTokenRecord associated with the passed in UserToken
     */
    UserTokenRecord getByUserToken(final UserToken token);

    /**
     * Remove all records with date created earlier than the given date
     *
     * @return number of records removed
     */
    int remove(final OffsetDateTime before);

    /**
     * Updates the token record to be associated with a different user
     * @param from existing record to update
     * @param newPrincipal new principal to associate with the record
     */
    void update(final UserTokenRecord from, final PrincipalCollection newPrincipal);

    /**
     * Get the records with pagination. Pages are 0 indexed.
     */
    Collection<UserTokenRecord> recordsPaginated(int page, int pageSize);
}
