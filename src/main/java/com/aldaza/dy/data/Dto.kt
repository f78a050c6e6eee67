/*
 * Defines the data types that Gson reads from and writes to the API, the process-wide login token,
 * and the player's end-of-video choice.
 */
package com.aldaza.dy.data

// Every field the server may leave out is nullable: Gson fills absent ones with null.
data class DyVideoDto(
    val id: Int,
    val name: String?,
    val desc: String?,
    val coverSrc: String?,
    val playSrc: String?,
    val rate: Float?,
)

data class DyAuthorDto(val id: Int, val name: String?, val rate: Float?)

/** One page of a list: the total on the server and this page's rows. */
data class DyPage<T>(val count: Int, val results: List<T>?)

data class RatePatchBody(val rate: Int)

data class LoginBody(val username: String, val password: String)

data class LoginResponse(val token: String)

/**
 * The token is written at startup and at login and read by the HTTP interceptor on network
 * threads, hence the volatile field.
 */
object AuthTokenHolder {
    /** Sent as `Authorization: Token <token>` on every request while set. */
    @Volatile
    var token: String? = null
}

/**
 * Stored by name, so renaming a constant makes a saved choice fall back to PLAY_NEXT.
 */
enum class VideoEndAction { REPLAY_CURRENT, PLAY_NEXT }
