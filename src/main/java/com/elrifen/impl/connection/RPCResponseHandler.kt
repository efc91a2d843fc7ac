package com.elrifen.impl.connection

import com.elrifen.impl.CacheImpl
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.ElriFenException
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.profile.ProfileIdManager

/**
 * Applies the server's answers to the commands of an RPC batch. An answer that is missing or
 * carries an "error" throws ElriFenException.
 */
internal object RPCResponseHandler {
    private val LOG = Logger.getInstance("BC_RPC_RESPONSE")

    private fun checked(response: ElriFenResponse?, command: String): ElriFenResponse {
        if (response == null) throw ElriFenException("No answer to $command")
        response.singleMap["error"]?.let { throw ElriFenException("$command failed: $it") }
        return response
    }

    /**
     * Takes the domain group and segments the server answers. Returns true when the server
     * answers another profile id than the stored one; that id is then stored, and the caller
     * reloads the profile.
     */
    fun handleGetProfileResponse(
        response: ElriFenResponse?,
        client: ElriFenClientImpl,
        hostName: String,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ): Boolean {
        val checkedResponse = checked(response, "getProfile")
        val result = checkedResponse.nestedMap["result"] ?: emptyMap()
        result["domainGroup"]?.let { cache.domainGroup = it }
        client.segments = checkedResponse.segments
        val profileId = result["profileId"] ?: return false
        val domainGroup = cache.domainGroup ?: "DEFAULT"
        if (profileId == profileIdManager.getProfileId(hostName, domainGroup)) {
            return false
        }
        LOG.info("Server answered profile id $profileId")
        profileIdManager.setProfileId(profileId, hostName, domainGroup)
        return true
    }

    /**
     * Stores the properties and labels the server answers, and its hash of the properties.
     */
    fun handleGetPropertiesResponse(response: ElriFenResponse?, cache: CacheImpl) {
        val checkedResponse = checked(response, "getProperties")
        for ((name, values) in checkedResponse.properties) {
            cache.setProperties(name, values)
        }
        cache.propertyLabels = checkedResponse.labels
        checkedResponse.nestedMap["result"]?.get("hash")?.let { cache.hash = it }
    }

    fun handleDeleteProfileResponse(response: ElriFenResponse?, hostName: String, profileIdManager: ProfileIdManager) {
        checked(response, "deleteProfile")
        LOG.info("Profile deleted on $hostName")
    }
}
